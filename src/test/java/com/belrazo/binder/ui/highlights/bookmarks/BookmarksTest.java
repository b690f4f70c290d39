package com.belrazo.binder.ui.highlights.bookmarks;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;

import com.belrazo.binder.StartTest;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.chat.ChatPresenter;
import com.belrazo.binder.ui.chat.FeedListView;
import com.belrazo.binder.ui.vo.DecoratedFeed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Job 19, Highlights: a message marked favourite in a conversation shows on the Bookmarks page.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    /** Records the last arguments of each view call by name. */
    static class Calls implements InvocationHandler {
        final Map<String, Object[]> last = new HashMap<>();

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            last.put(method.getName(), args);
            Class<?> type = method.getReturnType();
            if (type == boolean.class) {
                return false;
            } else if (type == int.class) {
                return 0;
            }
            return type == long.class ? (Object) 0L : null;
        }
    }

    @Before
    public void signOut() {
        new StartTest().signOut();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aFavouriteMessageShowsInBookmarks() {
        StartTest.signUpThroughServer("ann" + System.nanoTime() + "@example.com", "secret123");
        Board board = StartTest.createConversation("Launch");
        Calls calls = new Calls();
        ChatPresenter chat = new ChatPresenter();
        chat.initialize(board);
        chat.attachView((FeedListView) Proxy.newProxyInstance(FeedListView.class.getClassLoader(),
                new Class<?>[]{FeedListView.class}, calls));
        StartTest.idle(0);
        chat.showMessageEdit("Keep this", null, 0L, null, null);
        StartTest.idle(0);
        Object[] shown = calls.last.get("showFeeds");
        Feed message = ((List<Feed>) shown[shown.length - 1]).get(0);
        chat.setFeedFlag(message, true);
        StartTest.idle(0);
        chat.release();

        // the Highlights pager creates the page without arguments
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BookmarksFragment bookmarks = new BookmarksFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, bookmarks).commitNow();
        StartTest.idle(500);
        ListAdapter list = bookmarks.getListView().getAdapter();
        assertEquals(1, list.getCount());
        assertEquals("Keep this", ((DecoratedFeed) list.getItem(0)).getFeed().getComment().getText());
    }
}

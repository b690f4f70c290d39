package com.belrazo.binder.ui.search.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.FeedService;
import com.belrazo.binder.model.api.FeedServiceImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.event.SearchEvent;
import com.belrazo.binder.ui.vo.TreeNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Searching all conversations from the global search screen, against the server stand-in: the
 * matching binder is listed, and opening its row lists the matching messages under it.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTest {

    static class Result<T> implements Callbacks.Callback<T> {
        T value;
        boolean done;

        @Override
        public void onCompleted(T response) {
            value = response;
            done = true;
        }

        @Override
        public void onError(int code, String msg) {
        }

        T get() {
            idle();
            assertTrue("no answer", done);
            return value;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void findsTheBinderAndItsMessages() {
        String email = "search" + System.nanoTime() + "@example.com";
        AuthService auth = new AuthService();
        Result<Void> registered = new Result<>();
        auth.register2(email, null, "Ann", "Lee", "secret123", "UTC", registered);
        registered.get();
        Result<Void> loggedIn = new Result<>();
        auth.loginWithEmail2(email, "secret123", loggedIn);
        loggedIn.get();
        Result<Board> budget = new Result<>();
        new BinderApiImpl().createBinder2("Budget 2025", budget);
        Result<Board> other = new Result<>();
        new BinderApiImpl().createBinder2("Holidays", other);
        other.get();
        FeedServiceImpl feeds = new FeedServiceImpl();
        feeds.init(budget.get().getBinder(), new FeedService.FeedListener() {
            @Override
            public void onFeedsAdded(List<Feed> list) {
            }

            @Override
            public void onFeedsUpdated(List<Feed> list) {
            }

            @Override
            public void onFeedsDeleted(List<Feed> list) {
            }
        });
        Result<Collection<Feed>> initial = new Result<>();
        feeds.subscribeAllFeeds2(initial);
        initial.get();
        Result<Void> sent = new Result<>();
        feeds.sendTextMessage3("the budget is approved", null, null, sent);
        sent.get();

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GlobalSearchFragment fragment = new GlobalSearchFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        EventBus.getInstance().post(new SearchEvent("budget"));
        idle();

        ListView list = fragment.getListView();
        assertEquals(1, list.getAdapter().getCount());
        TreeNode binderRow = (TreeNode) list.getAdapter().getItem(0);
        assertEquals(TreeNode.ItemType.ItemBinder, binderRow.itemType);
        assertEquals("Budget 2025", binderRow.getTitle());

        // A binder found on the server loads its matches when its row is opened.
        fragment.onListItemClick(list, null, 0, 0);
        idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TreeNode) list.getAdapter().getItem(i)).getTitle());
        }
        assertEquals(2, titles.size());
        assertTrue(titles.get(1), titles.get(1).endsWith(": the budget is approved"));
        fragment.onDestroy();
    }
}

package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chatting in a conversation through the first commit's ChatPresenter, as ChatFragment drives it,
 * against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatPresenterTest {

    static class Done implements Callbacks.Callback<Void> {
        boolean ok;

        @Override
        public void onCompleted(Void response) {
            ok = true;
        }

        @Override
        public void onError(int code, String msg) {
        }
    }

    /** Records the view calls by name; the last arguments of each call are kept. */
    static class Calls implements InvocationHandler {
        final Map<String, Object[]> last = new HashMap<>();

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            last.put(method.getName(), args);
            Class<?> type = method.getReturnType();
            if (type == boolean.class) {
                return false;
            } else if (type == int.class || type == long.class) {
                return 0;
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        List<Feed> feeds(String call) {
            return (List<Feed>) last.get(call)[last.get(call).length - 1];
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postEditBookmarkAndDeleteAMessage() {
        String email = "chat" + System.nanoTime() + "@example.com";
        AuthService auth = new AuthService();
        Done registered = new Done();
        auth.register2(email, null, "Ann", "Lee", "secret123", "UTC", registered);
        idle();
        Done loggedIn = new Done();
        auth.loginWithEmail2(email, "secret123", loggedIn);
        idle();
        final List<Board> created = new ArrayList<>();
        new BinderApiImpl().createBinder2("Team chat", new Callbacks.Callback<Board>() {
            @Override
            public void onCompleted(Board response) {
                created.add(response);
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
        idle();
        assertTrue(registered.ok && loggedIn.ok);

        Calls calls = new Calls();
        FeedListView view = (FeedListView) Proxy.newProxyInstance(FeedListView.class.getClassLoader(),
                new Class<?>[]{FeedListView.class}, calls);
        ChatPresenter presenter = new ChatPresenter();
        presenter.initialize(created.get(0));
        presenter.attachView(view);
        idle();
        // The binder loads and the feeds so far (the creation feed) are shown.
        assertEquals(1, calls.feeds("showFeedsWithFlag").size());

        presenter.showMessageEdit("hello @all", null, 0L, null, null);
        idle();
        Feed posted = calls.feeds("showFeeds").get(0);
        assertEquals(102, posted.getType());
        assertEquals("hello @all", posted.getComment().getText());

        presenter.showFeedEdit(posted, "hello again", null);
        idle();
        assertEquals("hello again", calls.feeds("showItems").get(0).getComment().getText());

        presenter.setFeedFlag(posted, true);
        idle();
        assertTrue(posted.isFavorite());

        presenter.setFeedState(posted, false);
        idle();
        assertEquals(posted.getItemId(), calls.feeds("showMoreItems").get(0).getItemId());
        presenter.release();
    }
}

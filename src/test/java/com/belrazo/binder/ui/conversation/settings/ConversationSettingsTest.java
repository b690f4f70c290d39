package com.belrazo.binder.ui.conversation.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.conversation.settings.notification.NotificationPresenterImpl;
import com.belrazo.binder.ui.conversation.settings.notification.NotificationView;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Managing a conversation through its settings presenters, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationSettingsTest {

    static class Result<T> implements Callbacks.Callback<T> {
        T value;
        int errorCode;
        boolean done;

        @Override
        public void onCompleted(T response) {
            value = response;
            done = true;
        }

        @Override
        public void onError(int code, String msg) {
            errorCode = code;
            done = true;
        }

        T get() {
            idle();
            assertTrue("no answer", done);
            assertEquals("error " + errorCode, 0, errorCode);
            return value;
        }
    }

    /** Collects the bus events the settings screens post. */
    public static class Events {
        final List<BusEvent> events = new ArrayList<>();

        @Subscribe
        public void onEvent(BusEvent event) {
            events.add(event);
        }
    }

    private Board board;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void logInWithABinder() {
        String email = "owner" + System.nanoTime() + "@example.com";
        AuthService auth = new AuthService();
        Result<Void> registered = new Result<>();
        auth.register2(email, null, "Ann", "Lee", "secret123", "UTC", registered);
        registered.get();
        Result<Void> loggedIn = new Result<>();
        auth.loginWithEmail2(email, "secret123", loggedIn);
        loggedIn.get();
        Result<Board> created = new Result<>();
        new BinderApiImpl().createBinder2("Plans", created);
        board = created.get();
    }

    @Test
    public void renameAndDescribeTheBinder() {
        final List<Board> shown = new ArrayList<>();
        BinderInfoEditPresenterImpl presenter = new BinderInfoEditPresenterImpl();
        presenter.initialize(board);
        presenter.attachView(new BinderInfoEditView() {
            @Override
            public void showError(int errorCode, String errorMsg) {
            }

            @Override
            public void showBinder(Board binder) {
                shown.add(binder);
            }
        });
        idle();
        assertEquals(board, shown.get(0));

        Events events = new Events();
        EventBus.getInstance().register(events);
        try {
            presenter.setName("Launch plans");
            presenter.setDescription("Everything about the launch");
            idle();
        } finally {
            EventBus.getInstance().unregister(events);
        }
        assertEquals("Launch plans", board.getName());
        assertEquals("Everything about the launch", presenter.getDescription());
        // Other screens learn the new name through bus event 136.
        BusEvent renamed = events.events.get(0);
        assertEquals(136, renamed.getId());
        assertEquals("Launch plans", renamed.getExtra());
        presenter.detachView();
    }

    @Test
    public void notificationLevelIsStoredPerUserAndShownAgain() {
        final List<Integer> levels = new ArrayList<>();
        NotificationView view = new NotificationView() {
            @Override
            public void showNotificationLevel(int level, boolean sync) {
                levels.add(level);
            }
        };
        NotificationPresenterImpl presenter = new NotificationPresenterImpl();
        presenter.initialize(board);
        presenter.attachView(view);
        assertEquals(0, (int) levels.get(0));

        presenter.updateNotificationLevel(20);
        idle();
        assertTrue(board.isNotificationOff());

        NotificationPresenterImpl again = new NotificationPresenterImpl();
        again.initialize(board);
        again.attachView(view);
        assertEquals(20, (int) levels.get(1));
        assertNotNull(board.getBoardId());
    }
}

package com.belrazo.isdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.BinderApi;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.entity.Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The server rules that sign-in and the live lists rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerRulesTest {

    static class Outcome implements Callbacks.AsyncCallback<Void> {
        int errorCode = -1;

        @Override
        public void onCompleted(Void response) {
            errorCode = 0;
        }

        @Override
        public void onError(int code, String msg) {
            errorCode = code;
        }

        int await() {
            shadowOf(Looper.getMainLooper()).idle();
            return errorCode;
        }
    }

    private static String register(String password) {
        String email = "u" + System.nanoTime() + "@example.com";
        Outcome registered = new Outcome();
        new AuthService().register2(email, null, "Bo", "Ng", password, "UTC", registered);
        assertEquals(0, registered.await());
        return email;
    }

    @Test
    public void onlyTheRegisteredPasswordLogsIn() {
        String email = register("secret123");
        AuthService auth = new AuthService();

        Outcome wrong = new Outcome();
        auth.loginWithEmail2(email, "secret124", wrong);
        assertEquals(401, wrong.await());
        Outcome unknown = new Outcome();
        auth.loginWithEmail2("nobody" + System.nanoTime() + "@example.com", "secret123", unknown);
        assertEquals(401, unknown.await());

        Outcome right = new Outcome();
        auth.loginWithEmail2(email, "secret123", right);
        assertEquals(0, right.await());
        String me = ClientProvider.getInstance().getUserId();
        assertEquals(email, ClientProvider.getInstance().getStringProperty(me, "", "email"));

        Outcome again = new Outcome();
        auth.register2(email, null, "Bo", "Ng", "other1234", "UTC", again);
        assertEquals(409, again.await());
    }

    static class Result<T> implements Callbacks.Callback<T> {
        T value;
        int errorCode = -1;

        @Override
        public void onCompleted(T response) {
            value = response;
            errorCode = 0;
        }

        @Override
        public void onError(int code, String msg) {
            errorCode = code;
        }

        T get() {
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, errorCode);
            return value;
        }
    }

    @Test
    public void timelineSubscriptionPushesChanges() {
        String email = register("secret123");
        Outcome in = new Outcome();
        new AuthService().loginWithEmail2(email, "secret123", in);
        assertEquals(0, in.await());

        BinderApiImpl timeline = new BinderApiImpl();
        final List<Board> added = new ArrayList<>();
        final List<Board> updated = new ArrayList<>();
        final List<Board> deleted = new ArrayList<>();
        timeline.setListener(new BinderApi.BinderListener() {
            @Override
            public void onBindersAdded(List<Board> binders) {
                added.addAll(binders);
            }

            @Override
            public void onBindersUpdated(List<Board> binders) {
                updated.addAll(binders);
            }

            @Override
            public void onBindersDeleted(List<Board> binders) {
                deleted.addAll(binders);
            }
        });
        Result<Collection<Board>> first = new Result<>();
        timeline.subscribe4(false, first);
        assertTrue(first.get().isEmpty());

        Result<Board> created = new Result<>();
        timeline.createBinder2("Trip", created);
        Board board = created.get();
        assertEquals(1, added.size());
        assertEquals(board.getItemId(), added.get(0).getItemId());

        Result<Void> renamed = new Result<>();
        new BinderManager(board.getBinder()).renameBinder("Holiday", renamed);
        renamed.get();
        assertEquals(1, updated.size());
        assertEquals("Holiday", updated.get(0).getName());

        Result<Void> removed = new Result<>();
        timeline.deleteOrLeaveBinder(board, removed);
        removed.get();
        assertEquals(board.getItemId(), deleted.get(0).getItemId());
        assertNull(board.getName());
        assertTrue(first.value.isEmpty());
        timeline.unsubscribe3();
    }
}

package com.belrazo.binder.ui.conversation.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.vo.UserBinderVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The settings screen of a binder as BinderOptionsFragment drives its presenter: members, copy and
 * delete, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationSettingsPresenterTest {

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
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no answer", done);
            return value;
        }
    }

    /** Records the names of the view calls in order, and the member lists shown. */
    static class Calls implements InvocationHandler {
        final List<String> names = new ArrayList<>();
        List<Member> members;

        @Override
        @SuppressWarnings("unchecked")
        public Object invoke(Object proxy, Method method, Object[] args) {
            names.add(method.getName());
            if ("showBinderMembers".equals(method.getName())) {
                members = (List<Member>) args[0];
            }
            return method.getReturnType() == boolean.class ? false : null;
        }
    }

    private static List<String> binderNames() {
        Result<Collection<Board>> all = new Result<>();
        new BinderApiImpl().subscribe4(true, all);
        List<String> names = new ArrayList<>();
        for (Board board : all.get()) {
            names.add(board.getName());
        }
        return names;
    }

    @Test
    public void ownerSeesMembersCopiesAndDeletesTheBinder() {
        String email = "owner" + System.nanoTime() + "@example.com";
        AuthService auth = new AuthService();
        Result<Void> registered = new Result<>();
        auth.register2(email, null, "Ann", "Lee", "secret123", "UTC", registered);
        registered.get();
        Result<Void> loggedIn = new Result<>();
        auth.loginWithEmail2(email, "secret123", loggedIn);
        loggedIn.get();
        Result<Board> created = new Result<>();
        new BinderApiImpl().createBinder2("Budget", created);
        UserBinderVO vo = new UserBinderVO();
        vo.fromEntity(created.get());

        Calls calls = new Calls();
        SettingsView view = (SettingsView) Proxy.newProxyInstance(SettingsView.class.getClassLoader(),
                new Class<?>[]{SettingsView.class}, calls);
        ConversationSettingsPresenter presenter = new ConversationSettingsPresenter();
        presenter.init(vo);
        presenter.attachView(view);
        presenter.loadData();
        shadowOf(Looper.getMainLooper()).idle();
        // The table is built before the members are shown; the owner is the only member.
        assertTrue(calls.names.indexOf("clearMembers") < calls.names.indexOf("showBinderMembers"));
        assertEquals(email, calls.members.get(0).getEmail());
        assertTrue(presenter.isCurrentUserMember());
        assertNotNull(presenter.getPrivileges());
        assertTrue(presenter.getPrivileges().canInvite());
        assertFalse(presenter.isInviteRestricted());

        presenter.copyBinder("Budget copy");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.names.contains("onBinderDuplicated"));
        assertTrue(binderNames().contains("Budget copy"));

        // Delete first asks for confirmation through showBinderInfo, then deletes.
        presenter.removeBinder();
        assertTrue(calls.names.contains("showBinderInfo"));
        assertTrue(binderNames().contains("Budget"));
        presenter.deleteOrLeaveBinder();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(binderNames().contains("Budget"));
        assertTrue(calls.names.contains("onBinderDeleted"));
        presenter.cleanup();
    }
}

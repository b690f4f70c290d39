package com.belrazo.binder.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.StartTest;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.home.MainActivity;
import com.belrazo.binder.ui.member.RowItem;
import com.belrazo.binder.ui.newlogin.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 5: a user logs out through Settings, and the next user on the device sees only their own
 * conversations and profile.
 */
@RunWith(RobolectricTestRunner.class)
public class LogOutTest {

    @Before
    public void signOut() {
        new StartTest().signOut();
    }

    @Test
    public void theNextUserSeesOnlyTheirOwnConversations() throws Exception {
        String bob = "bob" + System.nanoTime() + "@example.com";
        StartTest.signUpThroughServer(bob, "secret123");
        String bobId = ClientProvider.getInstance().getUserId();
        StartTest.createConversation("Travel");
        new StartTest().signOut();
        StartTest.signUpThroughServer("ann" + System.nanoTime() + "@example.com", "secret123");
        StartTest.createConversation("Budget");

        Activity main = StartTest.startApp();
        BinderService annsProfile = MyProfileInteractorImpl.getInstance();
        assertEquals("Budget", ((Board) StartTest.conversations(main).getAdapter().getItem(0)).getName());
        // More tab, "Log Out" row, confirm
        MoreFragment more = StartTest.fragment(((FragmentActivity) main).getSupportFragmentManager(), MoreFragment.class);
        ((ViewPager) main.findViewById(R.id.tabContent)).setCurrentItem(4);
        StartTest.idle(0);
        ListView rows = (ListView) more.getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            if (row instanceof RowItem && ((RowItem) row).getId() == 5) {
                rows.performItemClick(null, i, i);
            }
        }
        StartTest.idle(0);
        StartTest.confirm(((FragmentActivity) main).getSupportFragmentManager(), "logout_confirm");
        assertFalse(ClientProvider.getInstance().isLoggedIn());

        Activity login = StartTest.next(main, LoginActivity.class);
        StartTest.click(login.getWindow().getDecorView(), R.id.btn_login);
        View form = ((FragmentActivity) login).getSupportFragmentManager().findFragmentById(R.id.login_fragment).getView();
        StartTest.type(form, R.id.login_email, bob);
        StartTest.type(form, R.id.login_password, "secret123");
        StartTest.click(form, R.id.login_button);
        StartTest.idle(1000);
        Activity again = StartTest.next(login, MainActivity.class);
        ListView list = StartTest.conversations(again);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Travel", ((Board) list.getAdapter().getItem(0)).getName());
        // the profile model (subscriptions, tags) is built anew for the next user
        assertNotSame(annsProfile, MyProfileInteractorImpl.getInstance());
        assertEquals(bob, MyProfileInteractorImpl.getInstance().getSettings().getEmail());
        assertEquals(bobId, MyProfileInteractorImpl.getInstance().getSettings().getObjectId());
    }
}

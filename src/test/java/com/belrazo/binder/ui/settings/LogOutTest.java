/*
 * Makes two accounts on one device and checks that logging out through the More tab clears the
 * session, so the other account sees only its own data. Bob signs up and creates "Travel", then
 * Ann signs up and creates "Budget", and the app starts as Ann. A reference to Ann's profile model
 * is kept, so the test can prove that a new profile model is built once Bob logs back in.
 */
package com.belrazo.binder.ui.settings;

import static com.belrazo.binder.TestSupport.PASSWORD;
import static com.belrazo.binder.TestSupport.confirm;
import static com.belrazo.binder.TestSupport.conversations;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.logIn;
import static com.belrazo.binder.TestSupport.loginForm;
import static com.belrazo.binder.TestSupport.next;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static com.belrazo.binder.TestSupport.tapMoreRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.widget.ListView;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.home.MainActivity;
import com.belrazo.binder.ui.newlogin.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 5: a user logs out through Settings, and the next user on the device sees only their own
 * conversations and profile.
 */
@RunWith(RobolectricTestRunner.class)
public class LogOutTest {

    @Test
    public void theNextUserSeesOnlyTheirOwnConversations() throws Exception {
        // signUp returns the address that is used later to log back in; the user id is read at
        // once, while Bob is still the signed-in user.
        String bob = signUp("bob");
        String bobId = ClientProvider.getInstance().getUserId();
        createConversation("Travel");
        signUp("ann");
        createConversation("Budget");

        Activity main = startApp();
        // Kept only to compare identities after the switch of user.
        BinderService annsProfile = MyProfileInteractorImpl.getInstance();
        // The list starts with Ann's conversation, which shows the app really opened as Ann.
        assertEquals("Budget", ((Board) conversations(main).getAdapter().getItem(0)).getName());
        // More tab, "Log Out" row, confirm
        tapMoreRow(main, 5);
        // Accepts the logout confirmation; the session must be gone before the login screen is
        // used.
        confirm(main, "logout_confirm");
        assertFalse(ClientProvider.getInstance().isLoggedIn());

        Activity login = next(main, LoginActivity.class);
        // Bob logs in through the shown login form with the password shared by the test accounts.
        logIn(loginForm(login), bob, PASSWORD);
        Activity again = next(login, MainActivity.class);
        ListView list = conversations(again);
        // Exactly one row: Ann's "Budget" must not survive into Bob's list.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Travel", ((Board) list.getAdapter().getItem(0)).getName());
        // the profile model (subscriptions, tags) is built anew for the next user
        assertNotSame(annsProfile, MyProfileInteractorImpl.getInstance());
        // The new profile model must describe Bob, both by e-mail and by the object id read when
        // he signed up.
        assertEquals(bob, MyProfileInteractorImpl.getInstance().getCurrentUser().getEmail());
        assertEquals(bobId, MyProfileInteractorImpl.getInstance().getCurrentUser().getObjectId());
    }
}

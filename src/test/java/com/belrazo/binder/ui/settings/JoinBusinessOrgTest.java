package com.belrazo.binder.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belrazo.binder.R;
import com.belrazo.binder.StartTest;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.home.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * Job 6: an org admin invites a user by e-mail; the user, signing up, is asked to join the
 * business org, and joins or declines.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinBusinessOrgTest {

    static class Done implements Callbacks.Callback<Void> {
        @Override
        public void onCompleted(Void response) {
        }

        @Override
        public void onError(int code, String msg) {
        }
    }

    @Before
    public void signOut() {
        new StartTest().signOut();
    }

    /** An admin makes the org "Acme" and invites the address; returns the org id. */
    static String inviteToNewOrg(String email) {
        StartTest.signUpThroughServer("admin" + System.nanoTime() + "@example.com", "secret123");
        BinderService profile = MyProfileInteractorImpl.getInstance();
        profile.updateName("Acme", "business", new Done());
        StartTest.idle(0);
        String orgId = profile.getName();
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(Collections.singletonList(email));
        profile.invite(invitees, new Done());
        StartTest.idle(0);
        new StartTest().signOut();
        return orgId;
    }

    /** The invited user signs up (e-mail verified) and opens the app: the join screen comes up. */
    static Activity signUpAndOpenJoinScreen(String email) throws Exception {
        AuthService auth = new AuthService();
        auth.verifyEmail2(email, new Done());
        StartTest.idle(0);
        auth.register2(email, ClientProvider.getInstance().getMailedCode(email), "Bo", "Dahl", "secret123", "UTC", null);
        StartTest.idle(0);
        Activity main = StartTest.startApp();
        assertEquals(MainActivity.class, main.getClass());
        return StartTest.next(main, JoinBusinessOrgActivity.class);
    }

    @Test
    public void anInvitedUserJoinsTheOrg() throws Exception {
        String email = "bo" + System.nanoTime() + "@example.com";
        String orgId = inviteToNewOrg(email);

        Activity join = signUpAndOpenJoinScreen(email);
        StartTest.click(join.getWindow().getDecorView(), R.id.join_now_btn);
        StartTest.idle(1000);
        assertTrue(join.isFinishing());
        assertEquals(orgId, MyProfileInteractorImpl.getInstance().getName());
        assertEquals("Acme", MyProfileInteractorImpl.getInstance().getId());

        // a member is not asked again
        new StartTest().signOut();
        new AuthService().loginWithEmail2(email, "secret123", null);
        StartTest.idle(0);
        Activity main = StartTest.startApp();
        StartTest.idle(1000);
        Intent next;
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            assertFalse(JoinBusinessOrgActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    public void anInvitedUserDeclines() throws Exception {
        String email = "cy" + System.nanoTime() + "@example.com";
        inviteToNewOrg(email);

        Activity join = signUpAndOpenJoinScreen(email);
        StartTest.click(join.getWindow().getDecorView(), R.id.decline_btn);
        StartTest.idle(1000);
        assertTrue(join.isFinishing());
        assertNull(MyProfileInteractorImpl.getInstance().getName());
    }
}

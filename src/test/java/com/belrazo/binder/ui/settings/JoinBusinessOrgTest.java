/*
 * Follows an org invitation from the admin who sends it to the invitee who answers it.
 * inviteToNewOrg does the admin side and signs out, so the next sign-up runs as the invitee.
 * signUpAndOpenJoinScreen registers the invitee with the code mailed to their address and expects
 * the main screen to start the join screen. The tests then join, decline, put off the invite and
 * later use the mailed link, leave it unanswered, or use an unverified account. Each test reads
 * the resulting org from MyProfileInteractorImpl and builds its own address from System.nanoTime,
 * so one test's invitation cannot match another test's user.
 */
package com.belrazo.binder.ui.settings;

import static com.belrazo.binder.TestSupport.PASSWORD;
import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.inviteToOrg;
import static com.belrazo.binder.TestSupport.launch;
import static com.belrazo.binder.TestSupport.logIn;
import static com.belrazo.binder.TestSupport.newOrg;
import static com.belrazo.binder.TestSupport.next;
import static com.belrazo.binder.TestSupport.signOut;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.ui.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 6 and 35: an org admin invites a user by e-mail; the user, signing up, is asked to join
 * the business org, and joins or declines; or joins later through the mailed "joinOrg" link. An
 * account not yet verified is asked to verify its address first.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinBusinessOrgTest {

    /** An admin makes the org "Acme" and invites the address; returns the org id. */
    static String inviteToNewOrg(String email) {
        signUp("admin");
        String orgId = newOrg("Acme");
        inviteToOrg(email);
        // Signing out ends the admin's session, so the invitee's sign-up that follows is not made
        // under the admin.
        signOut();
        return orgId;
    }

    /** The invited user signs up (e-mail verified) and opens the app: the join screen comes up. */
    static Activity signUpAndOpenJoinScreen(String email) throws Exception {
        AuthService auth = new AuthService();
        Answer<Void> mailed = new Answer<>();
        // The verification mail has to be sent before register can read the code mailed to this
        // address.
        auth.verifyEmail(email, mailed);
        mailed.get();
        Answer<Void> registered = new Answer<>();
        // Registering with the mailed code is what sets this account apart from the unverified one
        // that signUp makes in anUnverifiedInviteeIsToldWhereTheConfirmationWasSent.
        auth.register(email, ClientProvider.getInstance().getMailedCode(email), "Bo", "Dahl", PASSWORD, "UTC", registered);
        registered.get();
        Activity main = startApp();
        // The app must open on the main screen, and it is the main screen that starts the join
        // screen.
        assertEquals(MainActivity.class, main.getClass());
        return next(main, JoinBusinessOrgActivity.class);
    }

    @Test
    public void anInvitedUserJoinsTheOrg() throws Exception {
        // The time-based part keeps the address unique across tests and runs.
        String email = "bo" + System.nanoTime() + "@example.com";
        String orgId = inviteToNewOrg(email);

        Activity join = signUpAndOpenJoinScreen(email);
        click(join.getWindow().getDecorView(), R.id.join_now_btn);
        // Waits for the join request to finish before the profile's org is read.
        idle(1000);
        assertTrue(join.isFinishing());
        // The joined org must be the very one the admin created and invited to.
        assertEquals(orgId, MyProfileInteractorImpl.getInstance().getOrgId());
        assertEquals("Acme", MyProfileInteractorImpl.getInstance().getOrgName());

        // a member is not asked again
        logIn(email);
        Activity main = startApp();
        idle(1000);
        Intent next;
        // Drains every activity the main screen started; none may be the join screen.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            assertFalse(JoinBusinessOrgActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    public void anInviteePutsItOffAndJoinsLaterByTheMailedLink() throws Exception {
        String email = "fa" + System.nanoTime() + "@example.com";
        String orgId = inviteToNewOrg(email);
        // The link is mailed when the invitation is sent, so it has to exist before the invitee
        // signs up.
        String link = ClientProvider.getInstance().getMailedLink(email);
        assertNotNull(link);
        // Finishing the join screen without pressing either button leaves the invitation open.
        signUpAndOpenJoinScreen(email).finish();

        // The mailed link is delivered to MainActivity as a VIEW intent, the way a tapped link
        // would arrive.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        open.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        Activity main = launch(open);
        idle(1000);
        Activity join = next(main, JoinBusinessOrgActivity.class);
        click(join.getWindow().getDecorView(), R.id.join_now_btn);
        idle(1000);
        assertEquals(orgId, MyProfileInteractorImpl.getInstance().getOrgId());
    }

    @Test
    public void anUnverifiedInviteeIsToldWhereTheConfirmationWasSent() throws Exception {
        String email = "ev" + System.nanoTime() + "@example.com";
        inviteToNewOrg(email);
        // Unlike signUpAndOpenJoinScreen, this sign-up does not use the mailed code, so the
        // account stays unverified.
        signUp(email, "Ev", "Fox");
        Activity main = startApp();
        Activity join = next(main, JoinBusinessOrgActivity.class);
        click(join.getWindow().getDecorView(), R.id.join_now_btn);
        // For an unverified account, the join button leads to e-mail verification instead of
        // joining.
        Activity verify = next(join, EmailVerificationActivity.class);
        String text = ((TextView) verify.findViewById(R.id.tv_sent_email_info_1)).getText().toString();
        // The info text must end with the address the confirmation went to; the full text is the
        // failure message.
        assertTrue(text, text.endsWith("sent to " + email + "."));
        // No org is set, because joining waits until the address is verified.
        assertNull(MyProfileInteractorImpl.getInstance().getOrgId());
    }

    @Test
    public void anInvitedUserDeclines() throws Exception {
        String email = "cy" + System.nanoTime() + "@example.com";
        inviteToNewOrg(email);

        Activity join = signUpAndOpenJoinScreen(email);
        click(join.getWindow().getDecorView(), R.id.decline_btn);
        idle(1000);
        assertTrue(join.isFinishing());
        // Declining finishes the screen and leaves the user without an org.
        assertNull(MyProfileInteractorImpl.getInstance().getOrgId());
    }

    @Test
    public void anInviteLeftUnansweredAtSignOutIsNotShownToTheNextUser() throws Exception {
        String email = "di" + System.nanoTime() + "@example.com";
        inviteToNewOrg(email);
        signUp(email, "Di", "Ek");
        // A second sign-up replaces the invitee's session while the invite is still open; the new
        // user's main screen must never start the join screen.
        signUp("ed");
        Activity main = startApp();
        idle(1000);
        Intent next;
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            assertFalse(JoinBusinessOrgActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    public void theVerificationAskedForOnJoiningOffersResendButNoChangeOfAddress() throws Exception {
        String email = "fe" + System.nanoTime() + "@example.com";
        inviteToNewOrg(email);
        Activity join = signUpAndOpenJoinScreen(email);

        // what the join screen opens when the account is not verified yet
        fragment(join, JoinBusinessOrgFragment.class).navigateToEmailVerification();
        Activity verify = next(join, EmailVerificationActivity.class);
        // The verification page reached from joining offers resend, but hides both the
        // change-address button and the second info line.
        assertTrue(verify.findViewById(R.id.resend_btn).isShown());
        assertFalse(verify.findViewById(R.id.change_email_btn).isShown());
        assertFalse(verify.findViewById(R.id.tv_sent_email_info_2).isShown());
    }
}

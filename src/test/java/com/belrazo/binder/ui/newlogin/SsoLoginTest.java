/*
 * Covers single sign-on from the login screen. The other-options screen's sign-on button opens the
 * configured sign-on URL in a browser. ClientProvider.ssoLogin then yields the callback URIs that
 * the page would send back to the app, and they are delivered to the login activity as new
 * intents. A callback that pairs this user's c_user with a token from another user's sign-on must
 * leave the app signed out with a failure dialog. The user's own callback signs them in, finishes
 * the login screen and opens the main screen listing their conversation.
 */
package com.belrazo.binder.ui.newlogin;

import static com.belrazo.binder.TestSupport.PASSWORD;
import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.conversations;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.launch;
import static com.belrazo.binder.TestSupport.loginForm;
import static com.belrazo.binder.TestSupport.next;
import static com.belrazo.binder.TestSupport.signOut;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.belrazo.binder.R;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Single sign-on: the login screen's other options open the server's sign-on page in a browser,
 * and the page's callback to the app logs the user in, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SsoLoginTest {

    @Test
    public void theSignOnPagesCallbackLogsInAndAForeignTokenIsRefused() throws Exception {
        String email = signUp("sso");
        // A conversation is created before signing out, so the main screen reached at the end can
        // be checked for it.
        createConversation("Roadmap");
        signOut();

        Activity login = startApp();
        assertEquals(LoginActivity.class, login.getClass());
        click(loginForm(login), R.id.login_others);
        // The options screen is the activity that the login_others click asked the application to
        // start.
        Activity options = launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(MXStackActivity.class, options.getClass());
        assertNotNull(fragment(options, OtherLoginOptionsFragment.class));
        click(options.getWindow().getDecorView(), R.id.btn_sso_login);
        Intent browser = shadowOf(options).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        // The browser must open exactly the URL that BinderAppDelegate reports for sign-on.
        assertEquals(BinderAppDelegate.getInstance().getSsoLoginUrl().toString(), page.toString());

        // the page signs in another user and hands this one's id with that user's token: refused
        String other = signUp("eve");
        // Both ssoLogin calls below are made while signed out, using the page's target parameter.
        signOut();
        Uri foreign = Uri.parse(ClientProvider.getInstance().ssoLogin(page.getQueryParameter("target"), other, PASSWORD));
        String me = ClientProvider.getInstance().ssoLogin(page.getQueryParameter("target"), email, PASSWORD);
        Uri mine = Uri.parse(me);
        // The built callback carries this user's c_user and the other user's token.
        Uri forged = Uri.parse("belrazo-sso-login://?c_user=" + mine.getQueryParameter("c_user") + "&token=" + foreign.getQueryParameter("token"));
        Intent callback = new Intent(Intent.ACTION_VIEW, forged);
        // The manifest routes this callback to LoginActivity, so handing it to the existing login
        // activity through onNewIntent matches how the system would deliver it.
        assertEquals(LoginActivity.class.getName(),
                login.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
        new Instrumentation().callActivityOnNewIntent(login, callback);
        idle(1000);
        assertFalse(ClientProvider.getInstance().isLoggedIn());
        assertFalse(login.isFinishing());
        // A refused callback leaves the login screen open and shows the dialog tagged
        // login_failed_dialog.
        assertNotNull(((FragmentActivity) login).getSupportFragmentManager().findFragmentByTag("login_failed_dialog"));

        // The callback that ssoLogin returned for this user is delivered unchanged.
        new Instrumentation().callActivityOnNewIntent(login, new Intent(Intent.ACTION_VIEW, mine));
        idle(1000);
        assertTrue(ClientProvider.getInstance().isLoggedIn());
        // The signed-in user id must be the c_user from the callback.
        assertEquals(mine.getQueryParameter("c_user"), ClientProvider.getInstance().getUserId());
        assertTrue(login.isFinishing());
        Activity main = next(login, MainActivity.class);
        // The first row of the main screen's list is the conversation created before signing out.
        assertEquals("Roadmap", ((Board) conversations(main).getAdapter().getItem(0)).getName());
    }
}

package com.belrazo.binder.ui.newlogin;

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
import com.belrazo.binder.StartTest;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.home.MainActivity;
import com.belrazo.isdk.protocol.ApiRequest;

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
        String email = "sso" + System.nanoTime() + "@example.com";
        StartTest.signUpThroughServer(email, "secret123");
        StartTest.createConversation("Roadmap");
        ClientProvider.getInstance().sendRequest(new ApiRequest("LOGOUT"));
        StartTest.idle(0);

        Activity login = StartTest.startApp();
        assertEquals(LoginActivity.class, login.getClass());
        StartTest.click(login.getWindow().getDecorView(), R.id.btn_login);
        StartTest.click(((FragmentActivity) login).getSupportFragmentManager().findFragmentById(R.id.login_fragment).getView(), R.id.login_others);
        Activity options = StartTest.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(MXStackActivity.class, options.getClass());
        assertNotNull(StartTest.fragment(((FragmentActivity) options).getSupportFragmentManager(), OtherLoginOptionsFragment.class));
        StartTest.click(options.getWindow().getDecorView(), R.id.btn_sso_login);
        Intent browser = shadowOf(options).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        assertEquals(BinderAppDelegate.getInstance().getSsoLoginUrl().toString(), page.toString());

        // the page signs in another user and hands this one's id with that user's token: refused
        String other = "eve" + System.nanoTime() + "@example.com";
        StartTest.signUpThroughServer(other, "secret123");
        ClientProvider.getInstance().sendRequest(new ApiRequest("LOGOUT"));
        StartTest.idle(0);
        Uri foreign = Uri.parse(ClientProvider.getInstance().ssoLogin(page.getQueryParameter("target"), other, "secret123"));
        String me = ClientProvider.getInstance().ssoLogin(page.getQueryParameter("target"), email, "secret123");
        Uri mine = Uri.parse(me);
        Uri forged = Uri.parse("belrazo-sso-login://?c_user=" + mine.getQueryParameter("c_user") + "&token=" + foreign.getQueryParameter("token"));
        Intent callback = new Intent(Intent.ACTION_VIEW, forged);
        assertEquals(LoginActivity.class.getName(),
                login.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
        new Instrumentation().callActivityOnNewIntent(login, callback);
        StartTest.idle(1000);
        assertFalse(ClientProvider.getInstance().isLoggedIn());
        assertFalse(login.isFinishing());
        assertNotNull(((FragmentActivity) login).getSupportFragmentManager().findFragmentByTag("login_failed_dialog"));

        new Instrumentation().callActivityOnNewIntent(login, new Intent(Intent.ACTION_VIEW, mine));
        StartTest.idle(1000);
        assertTrue(ClientProvider.getInstance().isLoggedIn());
        assertEquals(mine.getQueryParameter("c_user"), ClientProvider.getInstance().getUserId());
        assertTrue(login.isFinishing());
        Activity main = StartTest.next(login, MainActivity.class);
        assertEquals("Roadmap", ((Board) StartTest.conversations(main).getAdapter().getItem(0)).getName());
    }
}

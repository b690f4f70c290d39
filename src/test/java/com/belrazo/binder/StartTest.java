/*
 * Tests that start the app through its manifest and launcher intent and then use its screens by
 * clicking views and typing into fields. The accounts they need are made either through the
 * sign-up screens or through TestSupport's API helpers. The client is a singleton shared by every
 * test, so each test first fixes who is signed in before launching. Activities started along the
 * way are not launched by Robolectric on their own; the tests pull them from the starting
 * activity's intents with `next`.
 */
package com.belrazo.binder;

import static com.belrazo.binder.TestSupport.PASSWORD;
import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.confirm;
import static com.belrazo.binder.TestSupport.conversations;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.getString;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.logIn;
import static com.belrazo.binder.TestSupport.loginForm;
import static com.belrazo.binder.TestSupport.next;
import static com.belrazo.binder.TestSupport.signOut;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static com.belrazo.binder.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.home.MainActivity;
import com.belrazo.binder.ui.newlogin.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app as Android starts it: the application from the manifest, the launcher activity, and the
 * screens it leads to, driven through their views against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsLoginAndSignUpOpensTheConversationList() throws Exception {
        // With nobody signed in, the launcher's path must end on LoginActivity, which the next
        // lines check.
        signOut();
        // Robolectric builds the application named in the manifest, so this checks the manifest's
        // application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof BinderApplication);
        Activity login = startApp();
        assertEquals(LoginActivity.class, login.getClass());

        click(login.getWindow().getDecorView(), R.id.btn_signup);
        // The sign-up button flips the login screen's flipper to its third child, index 2.
        assertEquals(2, ((ViewFlipper) login.findViewById(R.id.flipper)).getDisplayedChild());
        // The sign-up fragment is found by its container id. Its view holds the form, and its
        // child manager holds its dialogs.
        Fragment signup = ((FragmentActivity) login).getSupportFragmentManager().findFragmentById(R.id.signup_fragment);
        View form = signup.getView();
        click(form, R.id.sign_up_with_email_button);
        // nanoTime makes the address new on every run and in every test.
        String email = "ann" + System.nanoTime() + "@example.com";
        type(form, R.id.email_edit, email);
        click(form, R.id.email_continue);
        // The terms dialog lives in the sign-up fragment's child manager, not the activity's, so
        // that manager is passed.
        confirm(signup.getChildFragmentManager(), "terms_of_service");

        // a wrong code is refused and the step stays
        ViewGroup code = (ViewGroup) form.findViewById(R.id.verify_email_code);
        // The code the server mailed is read straight from the client. The wrong code typed next
        // is whichever of two fixed codes differs from it.
        String mailed = ClientProvider.getInstance().getMailedCode(email);
        ((EditText) code.getChildAt(0)).setText(mailed.equals("000000") ? "111111" : "000000");
        // Setting the text of the code field's first child triggers the check without a button.
        // idle(0) runs the posted work that shows the error.
        idle(0);
        assertEquals(getString(R.string.Invalid_Code), ((TextView) form.findViewById(R.id.verify_code_result)).getText().toString());
        idle(2000);
        ((EditText) code.getChildAt(0)).setText(mailed);
        // After the right code is entered, two seconds of looper time let the form move on to the
        // password step before it is typed into.
        idle(2000);

        type(form, R.id.sign_up_password_edittext, PASSWORD);
        click(form, R.id.password_continue);
        type(form, R.id.first_name, "Ann");
        type(form, R.id.last_name, "Lee");
        click(form, R.id.start_collaborating);
        // One second lets the sign-up request answer and the login activity start MainActivity.
        idle(1000);

        assertTrue(ClientProvider.getInstance().isLoggedIn());
        Activity main = next(login, MainActivity.class);
        assertFalse(main.isFinishing());
        ListView list = conversations(main);
        // A brand-new account starts with no conversations.
        assertEquals(0, list.getAdapter().getCount());
        createConversation("Plans");
        // The conversation is created through the API, not the screen. The timeline's adapter
        // still picks it up, so the count goes from 0 to 1.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Plans", ((Board) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void logInRefusesAWrongPasswordAndOpensTheConversations() throws Exception {
        // The account and its one conversation are made through the API. Signing out lets the
        // launcher stop on the login screen.
        String email = signUp("bob");
        createConversation("Budget");
        signOut();

        Activity login = startApp();
        View form = loginForm(login);
        logIn(form, email, "wrong1234");
        assertEquals(getString(R.string.Incorrect_Email_Or_Password), ((TextView) form.findViewById(R.id.text_error_msg)).getText().toString());
        // A refused login leaves the login activity running and shows the error in the form.
        assertFalse(login.isFinishing());

        // The same form is reused. The second attempt replaces both fields before clicking again.
        logIn(form, email, PASSWORD);
        assertTrue(login.isFinishing());
        Activity again = next(login, MainActivity.class);
        // "Budget" is the account's only conversation, so it is item 0.
        assertEquals("Budget", ((Board) conversations(again).getAdapter().getItem(0)).getName());
    }

    /** The login screen's story pages swipe through to the last story. */
    @Test
    public void theLoginScreensStoriesSwipeToTheLast() throws Exception {
        signOut();
        Activity login = startApp();
        android.support.v4.view.ViewPager stories = (android.support.v4.view.ViewPager) login.findViewById(R.id.vp_pages);
        String[] titles = login.getResources().getStringArray(R.array.story_title);
        // Pager item n is expected to show story title n-1. For example, setCurrentItem(2) expects
        // titles[1] and setCurrentItem(4) expects titles[3].
        for (int page = 2; page <= 4; page++) {
            stories.setCurrentItem(page);
            assertEquals(titles[page - 1], ((TextView) login.findViewById(R.id.title)).getText().toString());
        }
    }

    /** The progress HUD that screens show while they wait starts its spinner once its window has focus. */
    @Test
    public void theProgressHudStartsItsSpinner() throws Exception {
        Activity login = startApp();
        ProgressHud.show(login, "");
        // ProgressHud.show is static and shows a dialog, so Robolectric's latest dialog is the
        // HUD.
        Dialog hud = ShadowDialog.getLatestDialog();
        // Nothing in the test gives the dialog's window focus, so the focus change is delivered by
        // hand.
        hud.onWindowFocusChanged(true);
        assertTrue(((AnimationDrawable) hud.findViewById(R.id.spinnerImageView).getBackground()).isRunning());
        // Dismissing the HUD keeps it from staying shown after the test.
        ProgressHud.dismiss();
    }
}

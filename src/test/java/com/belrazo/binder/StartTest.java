package com.belrazo.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.home.MainActivity;
import com.belrazo.binder.ui.member.RowItem;
import com.belrazo.binder.ui.newlogin.LoginActivity;
import com.belrazo.binder.ui.settings.MoreFragment;
import com.belrazo.binder.ui.timeline.TimelineFragment;
import com.belrazo.isdk.protocol.ApiRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app as Android starts it: the application from the manifest, the launcher activity, and the
 * screens it leads to, driven through their views against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Builds the activity an intent names, as the system would. */
    public static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle(0);
        return activity;
    }

    /** Starts the launcher activity and follows what it starts, up to the first screen that stays. */
    public static Activity startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        while (activity.isFinishing()) {
            activity = launch(shadowOf(activity).getNextStartedActivity());
        }
        return activity;
    }

    /** The next activity the given one started, of the given class. */
    public static Activity next(Activity from, Class<?> expected) throws Exception {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(expected.getName())) {
                return launch(intent);
            }
        }
        throw new AssertionError("not started: " + expected.getSimpleName());
    }

    public static void type(View root, int fieldId, String text) {
        ((EditText) root.findViewById(fieldId).findViewById(R.id.mx_edittext_content)).setText(text);
        idle(0);
    }

    public static void click(View root, int id) {
        View view = root.findViewById(id);
        assertTrue("enabled " + view, view.isEnabled());
        view.performClick();
        idle(0);
    }

    public static void confirm(FragmentManager fm, String tag) {
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
    }

    public static <T extends Fragment> T fragment(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
            T child = f.isAdded() ? fragment(f.getChildFragmentManager(), cls) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    public static ListView conversations(Activity main) {
        TimelineFragment timeline = fragment(((FragmentActivity) main).getSupportFragmentManager(), TimelineFragment.class);
        assertNotNull(timeline);
        return (ListView) timeline.getView().findViewById(android.R.id.list);
    }

    public static Board createConversation(String name) {
        final Board[] created = new Board[1];
        new BinderApiImpl().createBinder2(name, new Callbacks.AsyncCallback<Board>() {
            @Override
            public void onCompleted(Board board) {
                created[0] = board;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        idle(1000);
        return created[0];
    }

    public static void signUpThroughServer(String email, String password) {
        AuthService auth = new AuthService();
        auth.register2(email, null, "Ann", "Lee", password, "UTC", null);
        idle(0);
    }

    /** The client outlives a test: whoever an earlier test signed in is signed out first. */
    @Before
    public void signOut() {
        if (ClientProvider.getInstance().isLoggedIn()) {
            ClientProvider.getInstance().sendRequest(new ApiRequest("LOGOUT"));
            idle(0);
            // what the home screen does on the logout event (170) when no home screen is open
            MyProfileInteractorImpl.getInstance().upgrade();
        }
    }

    @Test
    public void launcherShowsLoginAndSignUpOpensTheConversationList() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BinderApplication);
        Activity login = startApp();
        assertEquals(LoginActivity.class, login.getClass());

        click(login.getWindow().getDecorView(), R.id.btn_signup);
        assertEquals(2, ((ViewFlipper) login.findViewById(R.id.flipper)).getDisplayedChild());
        Fragment signup = ((FragmentActivity) login).getSupportFragmentManager().findFragmentById(R.id.signup_fragment);
        View form = signup.getView();
        click(form, R.id.sign_up_with_email_button);
        String email = "ann" + System.nanoTime() + "@example.com";
        type(form, R.id.email_edit, email);
        click(form, R.id.email_continue);
        confirm(signup.getChildFragmentManager(), "terms_of_service");

        // a wrong code is refused and the step stays
        ViewGroup code = (ViewGroup) form.findViewById(R.id.verify_email_code);
        String mailed = ClientProvider.getInstance().getMailedCode(email);
        ((EditText) code.getChildAt(0)).setText(mailed.equals("000000") ? "111111" : "000000");
        idle(0);
        assertEquals(getString(R.string.Invalid_Code), ((TextView) form.findViewById(R.id.verify_code_result)).getText().toString());
        idle(2000);
        ((EditText) code.getChildAt(0)).setText(mailed);
        idle(2000);

        type(form, R.id.sign_up_password_edittext, "secret123");
        click(form, R.id.password_continue);
        type(form, R.id.first_name, "Ann");
        type(form, R.id.last_name, "Lee");
        click(form, R.id.start_collaborating);
        idle(1000);

        assertTrue(ClientProvider.getInstance().isLoggedIn());
        Activity main = next(login, MainActivity.class);
        assertFalse(main.isFinishing());
        ListView list = conversations(main);
        assertEquals(0, list.getAdapter().getCount());
        createConversation("Plans");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Plans", ((Board) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void logOutThenLogInShowsTheConversationsAgain() throws Exception {
        String email = "bob" + System.nanoTime() + "@example.com";
        signUpThroughServer(email, "secret123");
        createConversation("Budget");

        Activity main = startApp();
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(1, conversations(main).getAdapter().getCount());

        // More tab, "Log Out" row, confirm
        MoreFragment more = fragment(((FragmentActivity) main).getSupportFragmentManager(), MoreFragment.class);
        ((ViewPager) main.findViewById(R.id.tabContent)).setCurrentItem(4);
        idle(0);
        ListView rows = (ListView) more.getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            if (row instanceof RowItem && ((RowItem) row).getId() == 5) {
                rows.performItemClick(null, i, i);
            }
        }
        idle(0);
        confirm(((FragmentActivity) main).getSupportFragmentManager(), "logout_confirm");
        assertFalse(ClientProvider.getInstance().isLoggedIn());
        Activity login = next(main, LoginActivity.class);

        click(login.getWindow().getDecorView(), R.id.btn_login);
        View form = ((FragmentActivity) login).getSupportFragmentManager().findFragmentById(R.id.login_fragment).getView();
        type(form, R.id.login_email, email);
        type(form, R.id.login_password, "wrong1234");
        click(form, R.id.login_button);
        idle(1000);
        assertEquals(getString(R.string.Incorrect_Email_Or_Password), ((TextView) form.findViewById(R.id.text_error_msg)).getText().toString());
        assertFalse(login.isFinishing());

        type(form, R.id.login_password, "secret123");
        click(form, R.id.login_button);
        idle(1000);
        assertTrue(login.isFinishing());
        Activity again = next(login, MainActivity.class);
        assertEquals("Budget", ((Board) conversations(again).getAdapter().getItem(0)).getName());
    }

    public static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}

/*
 * Seeds an account with one conversation and signs out, then walks the app as a user would. The
 * walk covers the login screen, its sign-up view and back, the login form filled and submitted,
 * every bottom tab from last to first, the first-run bubble and the first conversation. After each
 * step assertUsable asks Screens for the screen's faults and expects none, and tap itself fails
 * when a touch would not reach its control. Native graphics mode draws real pixels, which the
 * text-visibility check compares.
 */
package com.belrazo.binder;

import static com.belrazo.binder.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.HorizontalTabLayout;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belrazo.binder.ui.conversation.BinderActivity;
import com.belrazo.binder.ui.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * A phone of 360 by 740 dp, walked by touch from the start: each screen's controls and texts have
 * a size, lie on the screen, and take the touches that lead on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class PhoneScreensTest {

    /**
     * The screen's class name is the assert message, so a failure names the screen and lists every
     * fault found.
     */
    private static void assertUsable(Activity screen) {
        assertEquals(screen.getClass().getSimpleName(), Collections.emptyList(), Screens.faults(screen.getWindow().getDecorView()));
    }

    @Test
    public void theScreensFromTheStartAreUsableByTouch() throws Exception {
        String email = TestSupport.signUp("ann");
        TestSupport.createConversation("First conversation");
        TestSupport.signOut();

        Activity login = TestSupport.startApp();
        assertUsable(login);
        tap(login.findViewById(R.id.btn_signup));
        assertUsable(login);
        // Back returns from sign-up to the first login view, and the idle lets that change finish
        // before the next tap.
        login.onBackPressed();
        TestSupport.idle(500);
        tap(login.findViewById(R.id.btn_login));
        assertUsable(login);
        // The login form lives in a fragment, so its fields are looked up in the fragment's own
        // view.
        View form = ((FragmentActivity) login).getSupportFragmentManager().findFragmentById(R.id.login_fragment).getView();
        TestSupport.type(form, R.id.login_email, email);
        TestSupport.type(form, R.id.login_password, TestSupport.PASSWORD);
        tap(form.findViewById(R.id.login_button));
        TestSupport.idle(1000);

        Activity main = TestSupport.next(login, MainActivity.class);
        TestSupport.idle(1000);
        HorizontalTabLayout tabs = (HorizontalTabLayout) main.findViewById(R.id.bottom_bar);
        // Tabs are visited from last to first, each given time to load before its screen is
        // checked.
        for (int i = tabs.getTabCount() - 1; i >= 0; i--) {
            // The tap goes to the parent of the tab's custom view, the view that takes the touch.
            tap((View) tabs.getTabAt(i).getCustomView().getParent());
            TestSupport.idle(1000);
            assertUsable(main);
        }

        // the first time, a bubble points at the button that starts a conversation; a touch on it closes it
        PopupWindow bubble = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tap(bubble.getContentView());
        assertFalse(bubble.isShowing());

        ListView conversations = TestSupport.conversations(main);
        // Skips the list's header views, so the first row tapped is the seeded conversation.
        tap(conversations.getChildAt(conversations.getHeaderViewsCount()));
        Activity conversation = TestSupport.next(main, BinderActivity.class);
        TestSupport.idle(1000);
        assertUsable(conversation);
    }
}

/*
 * Checks the More tab's version footer, the notification switch and the password change. openRow
 * taps a More row and returns the MXStackActivity it starts; type fills one text field on a page.
 * The single test runs its steps in order on one account and one main activity. The last step
 * signs out and logs in with the new password, which depends on the password change before it.
 */
package com.belrazo.binder.ui.settings;

import static com.belrazo.binder.TestSupport.PASSWORD;
import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.next;
import static com.belrazo.binder.TestSupport.showTab;
import static com.belrazo.binder.TestSupport.signOut;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static com.belrazo.binder.TestSupport.tapMoreRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.settings.notifications.NotificationsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The More tab: its about footer, the notification settings and the change of password, against
 * the server stand-in. (Log out from this tab: LogOutTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class MoreSettingsTest {

    /**
     * Each row opens a new stacked activity; it is returned so that the test can reach that page's
     * views.
     */
    private static Activity openRow(Activity main, int rowId) throws Exception {
        tapMoreRow(main, rowId);
        return next(main, MXStackActivity.class);
    }

    private static void type(Activity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    @Test
    public void notificationsAndPasswordAreChangedFromTheMoreTab() throws Exception {
        String email = signUp("more");
        Activity main = startApp();
        showTab(main, 4);
        MoreFragment more = fragment(main, MoreFragment.class);
        String version = ((TextView) more.getView().findViewById(R.id.tv_version)).getText().toString();
        // The footer must contain the version name that the app's version provider reports; the
        // full footer text is the failure message.
        assertTrue(version, version.contains(BinderAppDelegate.getInstance().getVersionFactory().getVersionProvider().getVersionName()));

        // conversation notifications off: the server keeps the level, the page shows it again
        Activity notifications = openRow(main, 6);
        assertNotNull(fragment(notifications, NotificationsFragment.class));
        SwitchCompat binders = (SwitchCompat) notifications.findViewById(R.id.switch_binder);
        // A new account starts with conversation notifications switched on.
        assertTrue(binders.isChecked());
        binders.performClick();
        idle(100);
        // After the tap, the current user's board notification level is expected to be 20.
        assertEquals(20, MyProfileInteractorImpl.getInstance().getCurrentUser().getBoardNotificationLevel());
        // A freshly opened page must show the switch off, which it can only take from the stored
        // level, not from the page changed before.
        Activity again = openRow(main, 6);
        assertFalse(((SwitchCompat) again.findViewById(R.id.switch_binder)).isChecked());

        // a wrong current password is refused and the page stays; the right one changes it
        Activity password = openRow(main, 7);
        // The new password and its confirmation match, so only the wrong current password can make
        // the change fail.
        type(password, R.id.et_old_pwd, "wrong1234");
        type(password, R.id.et_new_pwd, "better456");
        type(password, R.id.et_new_pwd_confirm, "better456");
        click(password.getWindow().getDecorView(), R.id.btn_right_text);
        idle(100);
        assertFalse(password.isFinishing());
        ChangePasswordFragment page = fragment(password, ChangePasswordFragment.class);
        // The refusal is an "alert_dlg" dialog in the page's child fragments, and the page stays
        // open.
        assertNotNull(page.getChildFragmentManager().findFragmentByTag("alert_dlg"));
        // Only the current password is retyped; the new-password fields keep "better456" from
        // before.
        type(password, R.id.et_old_pwd, PASSWORD);
        click(password.getWindow().getDecorView(), R.id.btn_right_text);
        idle(100);
        assertTrue(password.isFinishing());

        signOut();
        Answer<Void> in = new Answer<>();
        // Logging in with the new password through AuthService, after signing out, shows that the
        // change reached the account and not only the page.
        new AuthService().loginWithEmail(email, "better456", in);
        in.get();
    }
}

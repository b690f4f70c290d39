package com.belrazo.binder.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.StartTest;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.member.RowItem;
import com.belrazo.binder.ui.settings.notifications.NotificationsFragment;
import com.belrazo.isdk.protocol.ApiRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The More tab: its about footer, the notification settings and the change of password, against
 * the server stand-in. (Log out from this tab: StartTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class MoreSettingsTest {

    private static Activity openRow(Activity main, MoreFragment more, int rowId) throws Exception {
        ListView rows = (ListView) more.getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            if (row instanceof RowItem && ((RowItem) row).getId() == rowId) {
                rows.performItemClick(null, i, i);
                StartTest.idle(0);
                return StartTest.next(main, MXStackActivity.class);
            }
        }
        throw new AssertionError("no row " + rowId);
    }

    private static void type(Activity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    @Test
    public void notificationsAndPasswordAreChangedFromTheMoreTab() throws Exception {
        String email = "more" + System.nanoTime() + "@example.com";
        StartTest.signUpThroughServer(email, "secret123");
        Activity main = StartTest.startApp();
        ((ViewPager) main.findViewById(R.id.tabContent)).setCurrentItem(4);
        StartTest.idle(0);
        MoreFragment more = StartTest.fragment(((FragmentActivity) main).getSupportFragmentManager(), MoreFragment.class);
        String version = ((TextView) more.getView().findViewById(R.id.tv_version)).getText().toString();
        assertTrue(version, version.contains(BinderAppDelegate.getInstance().getAppFactory().getVersionProvider().getVersionName()));

        // conversation notifications off: the server keeps the level, the page shows it again
        Activity notifications = openRow(main, more, 6);
        assertNotNull(StartTest.fragment(((FragmentActivity) notifications).getSupportFragmentManager(), NotificationsFragment.class));
        SwitchCompat binders = (SwitchCompat) notifications.findViewById(R.id.switch_binder);
        assertTrue(binders.isChecked());
        binders.performClick();
        StartTest.idle(100);
        assertEquals(20, MyProfileInteractorImpl.getInstance().getSettings().getBoardNotificationLevel());
        Activity again = openRow(main, more, 6);
        assertFalse(((SwitchCompat) again.findViewById(R.id.switch_binder)).isChecked());

        // a wrong current password is refused and the page stays; the right one changes it
        Activity password = openRow(main, more, 7);
        type(password, R.id.et_old_pwd, "wrong1234");
        type(password, R.id.et_new_pwd, "better456");
        type(password, R.id.et_new_pwd_confirm, "better456");
        StartTest.click(password.getWindow().getDecorView(), R.id.btn_right_text);
        StartTest.idle(100);
        assertFalse(password.isFinishing());
        ChangePasswordFragment page = StartTest.fragment(((FragmentActivity) password).getSupportFragmentManager(), ChangePasswordFragment.class);
        assertNotNull(page.getChildFragmentManager().findFragmentByTag("alert_dlg"));
        type(password, R.id.et_old_pwd, "secret123");
        StartTest.click(password.getWindow().getDecorView(), R.id.btn_right_text);
        StartTest.idle(100);
        assertTrue(password.isFinishing());

        ClientProvider.getInstance().sendRequest(new ApiRequest("LOGOUT"));
        StartTest.idle(0);
        final boolean[] in = new boolean[1];
        new AuthService().loginWithEmail2(email, "better456", new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                in[0] = true;
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        StartTest.idle(0);
        assertTrue(in[0]);
    }
}

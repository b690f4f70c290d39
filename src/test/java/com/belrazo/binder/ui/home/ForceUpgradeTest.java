/*
 * Tests the home screen's upgrade prompts. Raising ClientProvider's minimum client version to
 * Integer.MAX_VALUE before a sign-in makes the installed client unsupported, and the
 * forced-upgrade dialog must then appear. The last two tests run a ServerHttpSide that publishes a
 * client build. They poll the fragment manager until the optional upgrade dialog appears. Dialogs
 * are always looked up by their fragment tags.
 */
package com.belrazo.binder.ui.home;

import static com.belrazo.binder.TestSupport.PASSWORD;
import static com.belrazo.binder.TestSupport.confirm;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.settle;
import static com.belrazo.binder.TestSupport.signOut;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static com.belrazo.binder.TestSupport.tapMoreRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.belrazo.binder.R;
import com.belrazo.binder.ServerHttpSide;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.ui.app.ForceUpgradingDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A forced upgrade: when the server tells at sign-in that this client's version is no longer
 * supported (detail code 10), the home screen asks the user to update, once.
 */
@RunWith(RobolectricTestRunner.class)
public class ForceUpgradeTest {

    /**
     * Runs after every test, failed ones included, because the minimum version lives on the shared
     * ClientProvider singleton.
     */
    @After
    public void supportEveryVersion() {
        ClientProvider.getInstance().setMinimumClientVersion(0);
    }

    /**
     * Starts the app and asserts that it lands on MainActivity rather than a sign-in screen.
     * Returns the fragment manager so the caller can look up dialogs.
     */
    private static FragmentManager startHome() throws Exception {
        Activity main = startApp();
        assertEquals(MainActivity.class, main.getClass());
        return ((FragmentActivity) main).getSupportFragmentManager();
    }

    @Test
    public void anUnsupportedVersionIsAskedToUpdateOnce() throws Exception {
        String email = signUp("up");
        // Baseline: at the default minimum version, no upgrade dialog is shown.
        assertNull(startHome().findFragmentByTag("force_upgrading_dlg"));

        // Signing out first makes the login below a fresh sign-in, and the raised minimum applies
        // to it.
        signOut();
        ClientProvider.getInstance().setMinimumClientVersion(Integer.MAX_VALUE);
        new AuthService().loginWithEmail(email, PASSWORD, null);
        // The login passes no callback, so the idle is what lets it complete before the home
        // screen starts.
        idle(0);
        FragmentManager fm = startHome();
        ForceUpgradingDialog dialog = (ForceUpgradingDialog) fm.findFragmentByTag("force_upgrading_dlg");
        assertNotNull(dialog);
        // "Later" dismisses the dialog, and its fragment must be gone afterwards.
        dialog.getView().findViewById(R.id.btn_later).performClick();
        idle(0);
        assertNull(fm.findFragmentByTag("force_upgrading_dlg"));
        // asked again only when the state changes, not at each check
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("com.belrazo.action.ACTION_CHECK_UPDATE"));
        // A check-update broadcast alone must not bring the dialog back.
        idle(0);
        assertNull(fm.findFragmentByTag("force_upgrading_dlg"));
    }

    @Test
    public void updateAndReviewOpenTheStorePage() throws Exception {
        String email = signUp("store");
        ClientProvider.getInstance().setMinimumClientVersion(Integer.MAX_VALUE);
        signOut();
        new AuthService().loginWithEmail(email, PASSWORD, null);
        idle(0);
        Activity main = startApp();
        ForceUpgradingDialog dialog = (ForceUpgradingDialog) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("force_upgrading_dlg");
        dialog.getView().findViewById(R.id.btn_update).performClick();
        idle(0);
        // The expected store link is built from the app's own package name.
        String store = "market://details?id=" + main.getPackageName();
        assertEquals(store, shadowOf(main).getNextStartedActivity().getDataString());

        // The More row at index 4 must start the same store link as the dialog's update button.
        tapMoreRow(main, 4);
        assertEquals(store, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void aNewerVersionOnTheServerIsDownloadedWhenTheUserAgrees() throws Exception {
        // Try-with-resources closes the server even when an assertion fails.
        try (ServerHttpSide server = new ServerHttpSide()) {
            // Publishes version 5.1 with a tiny four-byte payload. Only the download URL is
            // checked, not its content.
            server.publishClient("5.1", "binder.apk", new byte[]{'P', 'K', 3, 4});
            signUp("new");
            // Write permission and mounted external storage are set up so the download can be
            // queued.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            MainActivity main = (MainActivity) startApp();
            // Polls up to 50 settle rounds and stops as soon as the dialog exists. If it never
            // appears, confirm below fails.
            for (int i = 0; i < 50 && main.getSupportFragmentManager().findFragmentByTag("normal_upgrading_dlg") == null; i++) {
                settle();
            }
            // Accepting the dialog must queue exactly one DownloadManager request. Its URI is the
            // server URL plus /client/android/ plus the published file name.
            confirm(main, "normal_upgrading_dlg");
            DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
            assertEquals(1, shadowOf(downloads).getRequestCount());
            assertEquals(server.getUrl() + "/client/android/binder.apk", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        }
    }

    /** Versions compare part by part: 10.0 is newer than the installed 5.0. */
    @Test
    public void aServerVersionOfTenIsNewerThanTheInstalledFive() throws Exception {
        try (ServerHttpSide server = new ServerHttpSide()) {
            // Compared as strings, "10.0" sorts before "5.0" because '1' precedes '5', so no
            // dialog would show. The dialog appearing shows that the parts compare as numbers.
            server.publishClient("10.0", "binder.apk", new byte[]{'P', 'K', 3, 4});
            signUp("ten");
            MainActivity main = (MainActivity) startApp();
            for (int i = 0; i < 50 && main.getSupportFragmentManager().findFragmentByTag("normal_upgrading_dlg") == null; i++) {
                settle();
            }
            assertNotNull(main.getSupportFragmentManager().findFragmentByTag("normal_upgrading_dlg"));
        }
    }
}

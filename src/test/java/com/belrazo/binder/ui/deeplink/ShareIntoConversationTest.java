/*
 * Plays another app handing a file to this one. share resolves an ACTION_VIEW intent against the
 * app's own package and builds MainActivity with it. It then follows the conversation picker
 * MainActivity starts, clicks the conversation by name, hands the picker's result back and opens
 * the BinderActivity that follows. Each built activity's controller is added to a list, so callers
 * can close the screens or leave them open. The tests compare each conversation's file names with
 * what was shared.
 */
package com.belrazo.binder.ui.deeplink;

import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.fileNames;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.settle;
import static com.belrazo.binder.TestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.conversation.BinderActivity;
import com.belrazo.binder.ui.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A file another app opens with this one lands in the conversation the user picks.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoConversationTest {

    /** Hands the file to the app as another app would, picks the conversation, and opens it. */
    static void share(File file, Board board) throws Exception {
        // A fresh list is passed and never used again, so the screens stay open after the share.
        share(file, board.getName(), new ArrayList<ActivityController<? extends Activity>>());
    }

    /** Builds the activity an intent names, as the system would, and keeps it among the screens. */
    private static Activity open(Intent intent, List<ActivityController<? extends Activity>> screens) throws Exception {
        // The class named by the intent's component is loaded and built with setup, which takes it
        // to resumed.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        // idle(0) runs posted work, so activities started while opening are recorded.
        idle(0);
        return screen.get();
    }

    /** The next activity of that class the given one started. */
    private static Intent started(Activity from, Class<?> expected) {
        Intent found = null;
        // Drains every started intent and keeps the last one of the expected class; returns null
        // when none match.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            found = expected.getName().equals(i.getComponent().getClassName()) ? i : found;
        }
        return found;
    }

    /**
     * Hands the file to the app as another app would, picks the conversation of that name, and
     * opens it; the screens it went through are added to the list.
     */
    static void share(File file, String conversation, List<ActivityController<? extends Activity>> screens) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The read permission is granted on every share, before MainActivity sees the file.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.fromFile(file), "text/plain");
        // setPackage limits resolution to this app; the activity resolved must be MainActivity,
        // whose class is then set on the intent so open can build it.
        view.setPackage(app.getPackageName());
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(MainActivity.class.getName(), handler.activityInfo.name);
        view.setClassName(app, handler.activityInfo.name);
        Activity main = open(view, screens);

        Intent pick = started(main, MXStackActivity.class);
        // The picker is an MXStackActivity whose primary_fragment_clazz extra names
        // BinderPickerFragment.
        assertEquals(BinderPickerFragment.class.getName(), pick.getStringExtra("primary_fragment_clazz"));
        Activity picker = open(pick, screens);
        idle(1000);
        ListView binders = (ListView) picker.findViewById(android.R.id.list);
        for (int i = 0; i < binders.getAdapter().getCount(); i++) {
            // Every row is cast to Board and compared by name; the click picks the conversation
            // and must finish the picker.
            if (conversation.equals(((Board) binders.getAdapter().getItem(i)).getName())) {
                binders.performItemClick(null, i, i);
            }
        }
        assertTrue(picker.isFinishing());

        // The picker's result is handed to MainActivity by hand, which should then start
        // BinderActivity; settle lets the upload finish.
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        open(started(main, BinderActivity.class), screens);
        settle();
    }

    @Test
    public void aFileOpenedFromAnotherAppIsAddedToThePickedConversation() throws Exception {
        signUp("sh");
        Board board = createConversation("Reports");
        // A temp file lies outside the app's own directories, so it is expected to be added.
        File report = File.createTempFile("report", ".txt");
        Files.write(report.toPath(), "Q3 numbers".getBytes("UTF-8"));
        share(report, board);
        assertEquals(Arrays.asList(report.getName()), fileNames(board));
    }

    @Test
    public void aFileFromTheAppsOwnDataIsNotAdded() throws Exception {
        signUp("sh");
        Board board = createConversation("Reports");
        // The file lies in the app's own files directory; the empty list asserted below shows that
        // nothing was added.
        File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "settings.txt");
        Files.write(own.toPath(), "private".getBytes("UTF-8"));
        share(own, board);
        assertEquals(new ArrayList<String>(), fileNames(board));
    }

    /** Three files shared in turn, each to the conversation picked for it, land there once each. */
    @Test
    public void filesSharedInTurnLandOnceEachInTheConversationPickedForThem() throws Exception {
        signUp("sh");
        Board reports = createConversation("Reports");
        Board photos = createConversation("Photos");
        List<String> toReports = new ArrayList<>();
        List<String> toPhotos = new ArrayList<>();
        // Files 0 and 2 go to Reports and file 1 to Photos, so Reports expects two names in
        // sharing order and Photos one.
        for (int i = 0; i < 3; i++) {
            File file = File.createTempFile("shared" + i + "-", ".txt");
            Files.write(file.toPath(), ("part " + i).getBytes("UTF-8"));
            (i % 2 == 0 ? toReports : toPhotos).add(file.getName());
            List<ActivityController<? extends Activity>> screens = new ArrayList<>();
            share(file, i % 2 == 0 ? "Reports" : "Photos", screens);
            // every screen is closed before the next file comes in
            for (ActivityController<? extends Activity> screen : screens) {
                // Each screen of this share is paused, stopped and destroyed, then idle lets
                // pending work run before the next share.
                screen.pause().stop().destroy();
            }
            idle(1000);
        }
        // Exact list equality catches both a duplicate upload and a file landing in the wrong
        // conversation.
        assertEquals(toReports, fileNames(reports));
        assertEquals(toPhotos, fileNames(photos));
    }

    /** A conversation screen left open takes no file shared into another conversation. */
    @Test
    public void aConversationLeftOpenTakesNoFileSharedIntoAnother() throws Exception {
        signUp("sh");
        Board reports = createConversation("Reports");
        Board photos = createConversation("Photos");
        // Both shares use the same list and nothing is closed, so the first BinderActivity is
        // still alive during the second share.
        List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        File report = File.createTempFile("report", ".txt");
        File photo = File.createTempFile("photo", ".txt");
        share(report, "Reports", screens);
        share(photo, "Photos", screens);
        assertEquals(Arrays.asList(report.getName()), fileNames(reports));
        assertEquals(Arrays.asList(photo.getName()), fileNames(photos));
    }
}

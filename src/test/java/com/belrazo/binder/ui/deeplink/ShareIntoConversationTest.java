package com.belrazo.binder.ui.deeplink;

import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.fileNames;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.launch;
import static com.belrazo.binder.TestSupport.next;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A file another app opens with this one lands in the conversation the user picks.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoConversationTest {

    /** Hands the file to the app as another app would, picks the conversation, and opens it. */
    static void share(File file, Board board) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.fromFile(file), "text/plain");
        view.setPackage(app.getPackageName());
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(MainActivity.class.getName(), handler.activityInfo.name);
        view.setClassName(app, handler.activityInfo.name);
        Activity main = launch(view);

        Intent pick = null;
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            pick = MXStackActivity.class.getName().equals(i.getComponent().getClassName()) ? i : pick;
        }
        assertEquals(BinderPickerFragment.class.getName(), pick.getStringExtra("primary_fragment_clazz"));
        Activity picker = launch(pick);
        idle(1000);
        ListView binders = (ListView) picker.findViewById(android.R.id.list);
        assertEquals(board.getName(), ((Board) binders.getAdapter().getItem(0)).getName());
        binders.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());

        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        next(main, BinderActivity.class);
        settle();
    }

    @Test
    public void aFileOpenedFromAnotherAppIsAddedToThePickedConversation() throws Exception {
        signUp("sh");
        Board board = createConversation("Reports");
        File report = File.createTempFile("report", ".txt");
        Files.write(report.toPath(), "Q3 numbers".getBytes("UTF-8"));
        share(report, board);
        assertEquals(Arrays.asList(report.getName()), fileNames(board));
    }

    @Test
    public void aFileFromTheAppsOwnDataIsNotAdded() throws Exception {
        signUp("sh");
        Board board = createConversation("Reports");
        File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "settings.txt");
        Files.write(own.toPath(), "private".getBytes("UTF-8"));
        share(own, board);
        assertEquals(new ArrayList<String>(), fileNames(board));
    }
}

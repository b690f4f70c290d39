/*
 * Drives the conversation screen's add-file actions under Robolectric and checks the resulting
 * file list through AddToConversation.fileNames. Each test gets a new user with a fresh
 * conversation. It then triggers an action, either by id through tap and add or by clicking the
 * panel's own rows. Any picker or camera intent the action starts is answered by hand, and settle
 * runs before the server's file names are compared, so uploads have finished. Permissions and
 * system settings are written on the Robolectric application before the action they affect runs.
 */
package com.belrazo.binder.ui.conversation;

import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.getString;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.launch;
import static com.belrazo.binder.TestSupport.settle;
import static com.belrazo.binder.TestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.FileCreationRepository;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.entry.AddFileFragment;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.select.content.BinderFilesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adding content from the chat's add-file panel: a file from the device's storage, a photo from
 * the camera and a file of another conversation end up as files of the conversation on the server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AddContentTest {

    @Test
    public void aLocalFileAndACameraPhotoAreAddedToTheConversation() throws Exception {
        // open signs up a new user every time, so the conversation starts with no files and the
        // exact list comparisons below hold.
        AddToConversation conversation = AddToConversation.open("Trip");
        // Both permissions are granted on the shadow application before any action is tapped, so
        // the actions find them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);

        // local storage: the picker lists the device's files; the checked one is imported
        File notes = new File(Environment.getExternalStorageDirectory(), "minutes" + System.nanoTime() + ".txt");
        // The nanoTime suffix in the name built above keeps it unique in shared external storage,
        // so at most one picker row can match it.
        try (OutputStream out = new FileOutputStream(notes)) {
            out.write("Agenda".getBytes("UTF-8"));
        }
        // add taps the action with id 5 and returns the MXStackActivity intent it started; launch
        // then builds that activity so its list can be driven directly.
        Activity picker = launch(conversation.add(5, MXStackActivity.class));
        ListView files = (ListView) picker.findViewById(android.R.id.list);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // Adapter items are compared with the file name as strings, so only the row for this
            // file is checked and any other files on the device stay unchecked.
            if (notes.getName().equals(files.getAdapter().getItem(i))) {
                files.setItemChecked(i, true);
            }
        }
        // The right-hand title button confirms the selection; the picker must finish itself, and
        // settle then lets the import reach the server.
        click(picker.getWindow().getDecorView(), R.id.btn_right_text);
        assertTrue(picker.isFinishing());
        settle();
        // The single-element list fails if the file was imported twice or if any other file came
        // along with it.
        assertEquals(Collections.singletonList(notes.getName()), conversation.fileNames());

        // camera: the photo it writes to the given place is uploaded
        conversation.tap(18);
        // The camera action starts an activity from the conversation screen; its intent is taken
        // from that screen's shadow and must be an image-capture request.
        Intent camera = shadowOf(conversation.screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test plays the camera: it assumes the output URI points into the external cache's
        // images folder, named by its last path segment, and writes the photo there.
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File images = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "images");
        try (OutputStream out = new FileOutputStream(new File(images, shot.getLastPathSegment()))) {
            // A 40 by 30 bitmap compressed at quality 90 only serves to produce a non-empty JPEG
            // file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries RESULT_OK and null data, so the app has to use the output URI it
        // chose itself, not anything in the returned intent.
        shadowOf(conversation.screen).receiveResult(camera, Activity.RESULT_OK, null);
        settle();
        // The names are copied into a new list before removing the text file's name, which leaves
        // exactly the photo's name to check for the .jpg ending.
        List<String> names = new ArrayList<>(conversation.fileNames());
        assertEquals(2, names.size());
        names.remove(notes.getName());
        assertTrue(names.get(0), names.get(0).endsWith(".jpg"));
    }

    @Test
    public void aFileOfAnotherConversationIsCopiedIn() throws Exception {
        // One user owns both conversations, so the picker opened from Budget can list Archive.
        signUp("copy");
        Board archive = createConversation("Archive");
        File plan = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.txt");
        try (OutputStream out = new FileOutputStream(plan)) {
            out.write("Plan".getBytes("UTF-8"));
        }
        // The file is put into Archive through FileCreationRepository directly, and settle lets it
        // arrive before Budget is created.
        FileCreationRepository files = new FileCreationRepository();
        files.setBinder(archive.getBinder());
        files.createImageFile(null, plan.getPath(), "plan.txt", 0, 0, null, null, false, null);
        settle();
        // The Board overload of open keeps the signed-in user instead of signing up another one.
        AddToConversation budget = AddToConversation.open(createConversation("Budget"));

        // the picker lists the conversations, then the files of the chosen one
        Activity picker = launch(budget.add(12, MXStackActivity.class));
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The list can hold items other than Board, so each item is type-checked before the
            // cast; clicking the matching row moves the picker to that conversation's files.
            if (list.getAdapter().getItem(i) instanceof Board && "Archive".equals(((Board) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(null, i, i);
            }
        }
        // idle(100) gives the picker time to show BinderFilesFragment before it is looked up.
        idle(100);
        BinderFilesFragment archiveFiles = fragment(picker, BinderFilesFragment.class);
        ListView fileList = archiveFiles.getListView();
        assertEquals("plan.txt", fileList.getAdapter().getItem(0));
        fileList.setItemChecked(0, true);
        // The fragment's onClick is called directly with the right-hand button, instead of going
        // through a view click.
        archiveFiles.onClick(picker.findViewById(R.id.btn_right_text));
        settle();
        assertEquals(Collections.singletonList("plan.txt"), budget.fileNames());
    }

    @Test
    public void theChatPanelsWhiteboardEntryAddsAWhiteboardAndOpensIt() throws Exception {
        AddToConversation conversation = AddToConversation.open("Sketches");
        // The add button opens the panel; idle then lets AddFileFragment attach before its view is
        // searched.
        click(conversation.screen.getWindow().getDecorView(), R.id.iv_addbutton);
        idle(100);
        RecyclerView entries = (RecyclerView) fragment(conversation.screen, AddFileFragment.class).getView()
                .findViewById(R.id.add_file_recyclerView);
        // the panel's rows as its adapter binds them
        RecyclerView.Adapter adapter = entries.getAdapter();
        // Each row is created and bound by hand through the adapter rather than read from laid-out
        // children; the row whose label equals the localized Whiteboard string is clicked.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(entries, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            if (getString(R.string.Whiteboard).equals(((TextView) row.findViewById(R.id.item_text)).getText().toString())) {
                row.performClick();
            }
        }
        settle();
        // Exactly one file is added, named after the localized Whiteboard label, and the next
        // screen started is PagerActivity.
        assertEquals(1, conversation.fileNames().size());
        assertTrue(conversation.fileNames().get(0).startsWith(getString(R.string.Whiteboard)));
        assertEquals(PagerActivity.class.getName(), shadowOf(conversation.screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** On a 12-hour clock the whiteboard's name keeps its seconds with the minutes, before AM or PM. */
    @Test
    public void aWhiteboardNamedOnATwelveHourClockEndsWithAmOrPm() throws Exception {
        // The 12-hour setting is written before the conversation opens, so it is already in place
        // when the action names the file.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "12");
        AddToConversation conversation = AddToConversation.open("Sketches");
        // The action with id 6 is tapped directly; the test expects it to add exactly the file
        // whose name is checked below.
        conversation.tap(6);
        settle();
        String name = conversation.fileNames().get(0);
        // For example, a name ending in "3:04:05 PM" matches: a digit, a colon, two digits, a
        // colon, two digits, one or more non-word characters, then AM or PM at the very end.
        assertTrue(name, name.matches(".*\\d:\\d\\d:\\d\\d\\W+[AP]M"));
    }

    /** An older version left its list of the panel's entries empty: the panel still opens with its entries. */
    @Test
    public void thePanelOpensOverAnEmptyListSavedByAnOlderVersion() throws Exception {
        // An empty string is stored under "ids" in the "apps" preferences before the screen opens;
        // commit writes it synchronously, so the panel sees it when it loads.
        RuntimeEnvironment.getApplication().getSharedPreferences("apps", Context.MODE_PRIVATE).edit().putString("ids", "").commit();
        AddToConversation conversation = AddToConversation.open("Sketches");
        click(conversation.screen.getWindow().getDecorView(), R.id.iv_addbutton);
        idle(100);
        RecyclerView entries = (RecyclerView) fragment(conversation.screen, AddFileFragment.class).getView()
                .findViewById(R.id.add_file_recyclerView);
        // The panel must still list at least one entry despite the empty saved value.
        assertTrue(entries.getAdapter().getItemCount() > 0);
    }
}

/*
 * Drives the Files tab of a conversation under Robolectric: it calls the fragment's file
 * operations directly and checks the RecyclerView adapter for the result. Setup signs up a user
 * and creates a conversation holding one whiteboard. It then shows a FilesFragment bound to that
 * conversation's id and reads the fragment's private fileOperations field, so each test starts
 * from the same binder, file and operations object. The row and listed helpers scan the adapter
 * after each step, and each step first waits with idle so the asynchronous list refresh has
 * landed. Later tests upload more files or open the full app instead of the standalone fragment.
 */
package com.belrazo.binder.ui.files2;

import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.fileNames;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.getString;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.next;
import static com.belrazo.binder.TestSupport.openConversation;
import static com.belrazo.binder.TestSupport.settle;
import static com.belrazo.binder.TestSupport.show;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static com.belrazo.binder.TestSupport.whiteboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.FileCreationRepository;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.files.FileOperations;
import com.belrazo.binder.ui.pageview.PageViewFragment;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.vo.DecoratedFeed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The Files tab of a conversation (files2.FilesFragment and its FileOperationsImpl), against the
 * server stand-in: it lists the conversation's files, and folders made, files renamed and files
 * deleted show in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * Conversation created in setup; its object id is what the fragment is bound to and what
     * uploads and the download URL refer to.
     */
    private Board2 binder;
    /**
     * The whiteboard made in setup, named Sketch; the operation tests rename, delete, merge and
     * copy this one.
     */
    private BinderFile file;
    /**
     * Fragment under test; the app-level tests replace it with the one found in the opened
     * conversation screen, so row() then scans that screen's list.
     */
    private FilesFragment files;
    /**
     * Read reflectively from the fragment, so the tests call the same operations object the
     * fragment's own UI uses rather than building one.
     */
    private FileOperations operations;

    /**
     * Runs before each test. The fragment finds its conversation through the binder_id argument,
     * so the argument is set before show attaches it; the half-second idle lets the first listing
     * load.
     */
    @Before
    public void filesTabOfABinderWithAFile() throws Exception {
        signUp("files");
        binder = createConversation("Plans").getBinder();
        file = whiteboard(binder, "Sketch");

        files = FilesFragment.newInstance();
        Bundle args = new Bundle();
        args.putString("binder_id", binder.getObjectId());
        files.setArguments(args);
        show(files);
        idle(500);
        // getDeclaredField throws NoSuchFieldException if the field is renamed, which fails setup
        // for every test in the class.
        Field field = FilesFragment.class.getDeclaredField("fileOperations");
        field.setAccessible(true);
        operations = (FileOperations) field.get(files);
    }

    /**
     * Returns the first adapter row whose entity is a BinderFile with that file name or a Folder2
     * with that folder name, or null when none matches; a folder and a file of the same name are
     * resolved by whichever comes first.
     */
    private FileItem row(String name) {
        RecyclerView list = (RecyclerView) files.getView().findViewById(R.id.recyclerView);
        FilesAdapter adapter = (FilesAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            FileItem item = adapter.getItem(i);
            if (item != null && item.getEntity() instanceof BinderFile
                    && name.equals(((BinderFile) item.getEntity()).getFileName())) {
                return item;
            }
            if (item != null && item.getEntity() instanceof Folder2
                    && name.equals(((Folder2) item.getEntity()).getName())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Unlike row, this matches by the entity's equals rather than by name, so it still finds the
     * file after a rename and detects its removal after delete.
     */
    private boolean listed(BinderFile wanted) {
        RecyclerView list = (RecyclerView) files.getView().findViewById(R.id.recyclerView);
        FilesAdapter adapter = (FilesAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            FileItem item = adapter.getItem(i);
            if (item != null && wanted.equals(item.getEntity())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void listsFilesAndShowsFoldersMadeFilesRenamedAndDeleted() {
        assertNotNull(row("Sketch"));

        // Each operation is followed by an idle so the server's reply and the list update complete
        // before the lookup.
        operations.createFolder("Drafts");
        idle(500);
        assertNotNull(row("Drafts"));

        // The rename is checked by the new name only; the old name is not asserted to be gone.
        operations.renameFile(file, "Floor plan");
        idle(500);
        assertNotNull(row("Floor plan"));

        // Checked first so the later negative assertion cannot pass just because the file was
        // never listed.
        assertTrue(listed(file));
        operations.deleteFiles(Collections.singletonList(file));
        idle(500);
        assertTrue(!listed(file));
    }

    @Test
    public void mergingAFilesPagesListsTheNewFile() {
        // Merges every page of the setup whiteboard into a new file named Merged, which must then
        // show as its own row.
        operations.mergePages(file.getPages(), "Merged");
        idle(500);
        assertNotNull(row("Merged"));
    }

    @Test
    public void copiesFilesToAnotherConversationPicked() {
        // A second conversation as copy target; afterwards its file names must be exactly the
        // copied whiteboard's.
        Board target = createConversation("Archive");
        // Staged before the picker's event is posted; the assertions below expect the copy to
        // happen on receiving that event.
        operations.setFilesToCopy(Collections.singletonList(file));
        // What the conversation picker posts for the Files tab's copy (action 125).
        BusEvent picked = new BusEvent(target, 125);
        picked.setBundle(new Bundle());
        EventBus.getInstance().post(picked);
        idle(500);

        // Both the success toast and the target's file list are checked, so a toast without a real
        // copy still fails.
        assertEquals(files.getString(R.string.Copied_Successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("Sketch"), fileNames(target));
    }

    @Test
    public void sharingAFileOffersItsPublicLink() {
        operations.shareFile(file);
        idle(500);
        // The share sheet of the link: Share, Copy or Open in.
        AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(sheet);
        // Position 1 is Copy, given the sheet order Share, Copy, Open in; the link is then read
        // back from the clipboard.
        sheet.getListView().performItemClick(null, 1, 1);
        idle(500);
        ClipboardManager clipboard = (ClipboardManager) files.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // Only the scheme and a token parameter are checked, since the token value comes from the
        // server; the link itself is the failure message.
        assertTrue(link, link.startsWith("belrazo://view?") && link.contains("token="));
    }

    @Test
    public void theShareSheetOpensTheLink() {
        // Walks positions until the adapter item is the very object row returns, giving the
        // position onInfoClicked needs.
        FilesAdapter adapter = (FilesAdapter) ((RecyclerView) files.getView().findViewById(R.id.recyclerView)).getAdapter();
        int position = 0;
        while (adapter.getItem(position) != row("Sketch")) {
            position++;
        }
        // Opens the row's sheet as its info button would, passing the position as both position
        // and id.
        files.onInfoClicked(null, position, position);
        // Taps Share in the first sheet and then Open in in the sheet that follows, finding each
        // option by its label rather than a fixed position.
        for (int label : new int[]{R.string.Share, R.string.Open_in}) {
            AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
            ListAdapter items = sheet.getListView().getAdapter();
            int i = 0;
            while (i < items.getCount() && !getString(label).equals(String.valueOf(items.getItem(i)))) {
                i++;
            }
            // The label text is the assertion message, naming the option that was missing.
            assertTrue(getString(label), i < items.getCount());
            sheet.getListView().performItemClick(null, i, i);
            idle(500);
        }
        // The started intent wraps the view intent in EXTRA_INTENT, and that inner intent is what
        // gets checked.
        Intent open = shadowOf(files.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString(), open.getDataString().startsWith("belrazo://view?"));
    }

    @Test
    public void theOwnersFileSheetOffersMoveAndDeleteAndDownloadsTheFile() throws Exception {
        // Writes a small text file to the cache directory and uploads it through the creation
        // repository, so the sheet shown is for a file this user uploaded.
        File plan = new File(files.getContext().getCacheDir(), "plan.txt");
        try (OutputStream out = new FileOutputStream(plan)) {
            out.write("Plan".getBytes("UTF-8"));
        }
        FileCreationRepository upload = new FileCreationRepository();
        upload.setBinder(binder);
        upload.createImageFile(null, plan.getPath(), "plan.txt", 0, 0, null, null, false, null);
        // settle waits until the upload and the list refresh are done before the row is looked up.
        settle();
        // Mounted external storage and the write permission are set before Download is tapped, so
        // the request can reach DownloadManager.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(files.getActivity().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FilesAdapter adapter = (FilesAdapter) ((RecyclerView) files.getView().findViewById(R.id.recyclerView)).getAdapter();
        int position = 0;
        while (adapter.getItem(position) != row("plan.txt")) {
            position++;
        }

        // The info button opens the file's action sheet.
        files.onInfoClicked(null, position, position);
        AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> actions = new ArrayList<>();
        // Collects every label in the sheet so the assertion message shows the whole list when an
        // action is missing.
        for (int i = 0; i < sheet.getListView().getAdapter().getCount(); i++) {
            actions.add(String.valueOf(sheet.getListView().getAdapter().getItem(i)));
        }
        assertTrue(actions.toString(), actions.contains(getString(R.string.Move_to))
                && actions.contains(getString(R.string.Delete_File)));
        // Download is found by label, so the test does not depend on its place among the actions.
        int download = actions.indexOf(getString(R.string.Download));
        sheet.getListView().performItemClick(null, download, sheet.getListView().getAdapter().getItemId(download));
        idle(500);

        // The download goes to the server's address of the file, with the access token it signed.
        DownloadManager downloads = (DownloadManager) files.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // Reads the first request enqueued on the shadow DownloadManager; the URL must name this
        // conversation's board and carry a t parameter.
        String url = shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString();
        assertTrue(url, url.contains("/board/" + binder.getObjectId() + "/") && url.contains("&t="));
    }

    /**
     * Same upload steps as the owner-sheet test, with each file's content set to its own name.
     */
    private void upload(String name) throws Exception {
        File content = new File(files.getContext().getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(content)) {
            out.write(name.getBytes("UTF-8"));
        }
        FileCreationRepository upload = new FileCreationRepository();
        upload.setBinder(binder);
        upload.createImageFile(null, content.getPath(), name, 0, 0, null, null, false, null);
        settle();
    }

    /** The name of the file whose page the viewer the screen started shows. */
    private static String opened(Activity screen) throws Exception {
        // The viewer's current entity is cast to Page, so a viewer showing anything else fails
        // with a ClassCastException.
        PageViewFragment viewer = fragment(next(screen, PagerActivity.class), PageViewFragment.class);
        return ((Page) viewer.getCurrentEntity()).getFile().getFileName();
    }

    /** Two uploaded files open in the viewer from their rows in the Files tab and from their chat rows. */
    @Test
    public void uploadedFilesOpenFromTheFilesTabAndFromTheirChatRows() throws Exception {
        upload("plan.txt");
        upload("budget.txt");
        // The conversation is opened in the full app so tapping rows and chat pictures starts real
        // viewer activities; files is replaced so row() scans this screen's list.
        Activity screen = openConversation(startApp(), "Plans");
        click(screen.getWindow().getDecorView(), R.id.btn_files);
        files = fragment(screen, FilesFragment.class);
        FilesAdapter adapter = (FilesAdapter) ((RecyclerView) files.getView().findViewById(R.id.recyclerView)).getAdapter();
        for (String name : new String[]{"plan.txt", "budget.txt"}) {
            int position = 0;
            while (adapter.getItem(position) != row(name)) {
                position++;
            }
            // The viewer is read right after each tap, before the next row is tapped.
            files.onItemClicked(null, position, position);
            assertEquals(name, opened(screen));
        }

        click(screen.getWindow().getDecorView(), R.id.btn_chat);
        // The chat list's adapter is a HeaderViewListAdapter, so rows are read from the wrapped
        // adapter, whose positions skip header rows.
        ListView list = (ListView) fragment(screen, ChatFragment.class).getView().findViewById(R.id.lv_chat_content_list);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> openedFromChat = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            Feed feed = ((DecoratedFeed) rows.getItem(i)).getFeed();
            // Only feeds of type 200 get their picture tapped; the expected list below shows these
            // are the setup whiteboard and both uploads.
            if (feed.getType() == 200) {
                // Each row view is built fresh with getView and its picture clicked directly,
                // without relying on the list's layout.
                View picture = rows.getView(i, null, list).findViewById(R.id.iv_pic_src);
                picture.performClick();
                idle(0);
                openedFromChat.add(opened(screen));
            }
        }
        // Order matters: the setup whiteboard first, then the uploads in the order they were made.
        assertEquals(Arrays.asList("Sketch", "plan.txt", "budget.txt"), openedFromChat);
    }

    /** In the Files tab the play icon marks an uploaded video, not an uploaded document. */
    @Test
    public void thePlayIconShowsOnVideosOnly() throws Exception {
        upload("plan.txt");
        upload("clip.mp4");
        Activity screen = openConversation(startApp(), "Plans");
        click(screen.getWindow().getDecorView(), R.id.btn_files);
        files = fragment(screen, FilesFragment.class);
        RecyclerView list = (RecyclerView) files.getView().findViewById(R.id.recyclerView);
        for (String name : new String[]{"plan.txt", "clip.mp4"}) {
            int position = 0;
            // The adapter is read from the list on every step rather than kept in a local.
            while (((FilesAdapter) list.getAdapter()).getItem(position) != row(name)) {
                position++;
            }
            // findViewHolderForAdapterPosition returns a holder only for a laid-out row, so both
            // rows must be on screen or itemView throws.
            View play = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_media_play);
            // The file name is both the message and the rule: a name ending in .mp4 needs the play
            // icon VISIBLE, any other needs it GONE.
            assertEquals(name, name.endsWith(".mp4") ? View.VISIBLE : View.GONE, play.getVisibility());
        }
    }
}

package com.belrazo.binder.ui.files2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.FileCreationRepository;
import com.belrazo.binder.model.api.FileFolderManager;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.files.FileOperations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * The Files tab of a conversation (files2.FilesFragment and its FileOperationsImpl), against the
 * server stand-in: it lists the conversation's files, and folders made, files renamed and files
 * deleted show in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    static class Result<T> implements Callbacks.Callback<T> {
        T value;
        int errorCode;
        boolean done;

        @Override
        public void onCompleted(T response) {
            value = response;
            done = true;
        }

        @Override
        public void onError(int code, String msg) {
            errorCode = code;
            done = true;
        }

        T get() {
            idle();
            assertTrue("no answer", done);
            assertEquals("error " + errorCode, 0, errorCode);
            return value;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private Board2 binder;
    private BinderFile file;
    private FilesFragment files;
    private FileOperations operations;

    @Before
    public void filesTabOfABinderWithAFile() throws Exception {
        String email = "files" + System.nanoTime() + "@example.com";
        AuthService auth = new AuthService();
        Result<Void> registered = new Result<>();
        auth.register2(email, null, "Ann", "Lee", "secret123", "UTC", registered);
        registered.get();
        Result<Void> loggedIn = new Result<>();
        auth.loginWithEmail2(email, "secret123", loggedIn);
        loggedIn.get();
        Result<Board> created = new Result<>();
        new BinderApiImpl().createBinder2("Plans", created);
        binder = created.get().getBinder();
        FileCreationRepository creation = new FileCreationRepository();
        creation.setBinder(binder);
        Result<BinderFile> whiteboard = new Result<>();
        creation.loadPageRange(null, 0, 0, "Sketch", false, whiteboard);
        file = whiteboard.get();

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        files = FilesFragment.newInstance();
        Bundle args = new Bundle();
        args.putString("binder_id", binder.getObjectId());
        files.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, files).commitNow();
        idle();
        Field field = FilesFragment.class.getDeclaredField("fileOperations");
        field.setAccessible(true);
        operations = (FileOperations) field.get(files);
    }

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

        operations.createFolder("Drafts");
        idle();
        assertNotNull(row("Drafts"));

        operations.renameFile(file, "Floor plan");
        idle();
        assertNotNull(row("Floor plan"));

        assertTrue(listed(file));
        operations.deleteFiles(Collections.singletonList(file));
        idle();
        assertTrue(!listed(file));
    }

    @Test
    public void copiesFilesToAnotherConversationPicked() {
        Result<Board> other = new Result<>();
        new BinderApiImpl().createBinder2("Archive", other);
        Board target = other.get();
        operations.setFilesToCopy(Collections.singletonList(file));
        // What the conversation picker posts for the Files tab's copy (action 125).
        BusEvent picked = new BusEvent(target, 125);
        picked.setBundle(new Bundle());
        EventBus.getInstance().post(picked);
        idle();

        assertEquals(files.getString(R.string.Copied_Successfully), ShadowToast.getTextOfLatestToast());
        FileFolderManager targetFiles = new FileFolderManager();
        targetFiles.init(target.getBinder(), null, null);
        Result<List<BinderFile>> copies = new Result<>();
        targetFiles.subscribeFolder(null, copies);
        assertEquals(1, copies.get().size());
        assertEquals("Sketch", copies.get().get(0).getFileName());
    }

    @Test
    public void sharingAFileOffersItsPublicLink() {
        operations.shareFile(file);
        idle();
        // The share sheet of the link: Share or Copy.
        AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(sheet);
        sheet.getListView().performItemClick(null, 1, 1);
        idle();
        ClipboardManager clipboard = (ClipboardManager) files.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.startsWith("belrazo://view?") && link.contains("token="));
    }
}

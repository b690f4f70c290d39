package com.belrazo.binder.ui.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.StartTest;
import com.belrazo.binder.model.api.FileCreationRepository;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.select.content.BinderFilesFragment;

import org.junit.Before;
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

    @Before
    public void signOut() {
        new StartTest().signOut();
    }

    @Test
    public void aLocalFileAndACameraPhotoAreAddedToTheConversation() throws Exception {
        AddToConversation conversation = AddToConversation.open("Trip");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);

        // local storage: the picker lists the device's files; the checked one is imported
        File notes = new File(Environment.getExternalStorageDirectory(), "minutes" + System.nanoTime() + ".txt");
        try (OutputStream out = new FileOutputStream(notes)) {
            out.write("Agenda".getBytes("UTF-8"));
        }
        Activity picker = StartTest.launch(conversation.add(5, MXStackActivity.class));
        ListView files = (ListView) picker.findViewById(android.R.id.list);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (notes.getName().equals(files.getAdapter().getItem(i))) {
                files.setItemChecked(i, true);
            }
        }
        StartTest.click(picker.getWindow().getDecorView(), R.id.btn_right_text);
        assertTrue(picker.isFinishing());
        AddToConversation.settle();
        assertEquals(Collections.singletonList(notes.getName()), conversation.fileNames());

        // camera: the photo it writes to the given place is uploaded
        Bundle extras = new Bundle();
        extras.putString("REQUEST_FROM", "CHAT");
        conversation.fragment.onAddFile(18, null, extras);
        StartTest.idle(0);
        Intent camera = shadowOf(conversation.screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File images = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "images");
        try (OutputStream out = new FileOutputStream(new File(images, shot.getLastPathSegment()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(conversation.screen).receiveResult(camera, Activity.RESULT_OK, null);
        AddToConversation.settle();
        List<String> names = new ArrayList<>(conversation.fileNames());
        assertEquals(2, names.size());
        names.remove(notes.getName());
        assertTrue(names.get(0), names.get(0).endsWith(".jpg"));
    }

    @Test
    public void aFileOfAnotherConversationIsCopiedIn() throws Exception {
        StartTest.signUpThroughServer("copy" + System.nanoTime() + "@example.com", "secret123");
        Board archive = StartTest.createConversation("Archive");
        File plan = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.txt");
        try (OutputStream out = new FileOutputStream(plan)) {
            out.write("Plan".getBytes("UTF-8"));
        }
        FileCreationRepository files = new FileCreationRepository();
        Board2 archiveObject = new Board2();
        archiveObject.setObjectId(archive.getBoardId());
        files.setBinder(archiveObject);
        files.submitFile(null, plan.getPath(), "plan.txt", 0, 0, null, null, false, null);
        AddToConversation.settle();

        AddToConversation budget = new AddToConversation();
        budget.board = StartTest.createConversation("Budget");
        Activity main = StartTest.startApp();
        ListView conversations = StartTest.conversations(main);
        for (int i = 0; i < conversations.getAdapter().getCount(); i++) {
            if ("Budget".equals(((Board) conversations.getAdapter().getItem(i)).getName())) {
                conversations.performItemClick(null, i, i);
            }
        }
        StartTest.idle(0);
        budget.screen = StartTest.next(main, BinderActivity.class);
        StartTest.idle(1000);
        budget.fragment = StartTest.fragment(((FragmentActivity) budget.screen).getSupportFragmentManager(), BinderFragment.class);

        // the picker lists the conversations, then the files of the chosen one
        Activity picker = StartTest.launch(budget.add(12, MXStackActivity.class));
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Board && "Archive".equals(((Board) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(null, i, i);
            }
        }
        StartTest.idle(100);
        BinderFilesFragment archiveFiles = StartTest.fragment(((FragmentActivity) picker).getSupportFragmentManager(), BinderFilesFragment.class);
        ListView fileList = archiveFiles.getListView();
        assertEquals("plan.txt", fileList.getAdapter().getItem(0));
        fileList.setItemChecked(0, true);
        archiveFiles.onClick(picker.findViewById(R.id.btn_right_text));
        AddToConversation.settle();
        assertEquals(Collections.singletonList("plan.txt"), budget.fileNames());
    }
}

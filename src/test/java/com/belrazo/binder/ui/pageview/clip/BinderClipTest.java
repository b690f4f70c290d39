/*
 * Drives a clip recording from the conversation's add-file action through the page viewer and into
 * the clip preview, then checks both ways the preview can end. recordClip is the shared path for
 * both tests. It grants the recording permissions and checks the intent the conversation builds.
 * It then launches the viewer, writes a small clip file and reports it saved, which must finish
 * the viewer and start the preview it returns. Each test then taps one preview button and checks
 * the conversation's file list, and for a discard also the file on disk.
 */
package com.belrazo.binder.ui.pageview.clip;

import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.launch;
import static com.belrazo.binder.TestSupport.next;
import static com.belrazo.binder.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.conversation.AddToConversation;
import com.belrazo.binder.ui.pageview.PageViewFragment;
import com.belrazo.binder.ui.pageview.PagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * A binder clip recorded from the conversation's add-file panel (action 1): the page viewer opens
 * in clip mode, and the clip the recorder hands back (screen and camera recording are stand-ins
 * here) goes through the clip preview into the conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderClipTest {

    /** Records a clip in the conversation and opens its preview. */
    static Activity recordClip(AddToConversation conversation, File clip) throws Exception {
        // Both recording permissions are granted before the viewer is launched, so the clip path
        // does not depend on a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        Intent clipMode = conversation.add(1, PagerActivity.class);
        // The intent must carry the clip flag and this conversation's board id, so that the saved
        // clip is tied back to the same conversation.
        assertTrue(clipMode.getBooleanExtra("binder-clip", false));
        assertEquals(conversation.board.getBoardId(), clipMode.getStringExtra("binderId"));
        Activity viewer = launch(clipMode);
        PageViewFragment page = fragment(viewer, PageViewFragment.class);

        // Writes a few bytes, so the file exists and is not empty before its path is handed to
        // onClipSaved.
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        // Reports the clip as saved straight to the fragment, without recording anything; the
        // viewer must finish at once and start the preview.
        page.onClipSaved(clip.getPath(), System.currentTimeMillis());
        assertTrue(viewer.isFinishing());
        // next returns the activity the viewer started, expected to be an MXStackActivity, which
        // is the preview the tests act on.
        return next(viewer, MXStackActivity.class);
    }

    @Test
    public void aSavedClipIsAddedToTheConversation() throws Exception {
        AddToConversation conversation = AddToConversation.open("Demo");
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "0.mp4");
        Activity preview = recordClip(conversation, clip);
        // Confirms the preview; settle lets the pending work finish before the preview's state and
        // the conversation's files are read.
        click(preview.getWindow().getDecorView(), R.id.btn_right_text);
        settle();
        assertTrue(preview.isFinishing());
        List<String> files = conversation.fileNames();
        assertEquals(1, files.size());
        // The file name doubles as the failure message, so an unexpected name shows in the report.
        assertTrue(files.get(0), files.get(0).endsWith(".mp4"));
    }

    @Test
    public void aDiscardedClipIsDeletedAndNotAdded() throws Exception {
        AddToConversation conversation = AddToConversation.open("Demo");
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "0.mp4");
        Activity preview = recordClip(conversation, clip);
        // Discarding must end the preview, remove the clip file from the cache directory and leave
        // the conversation with no files.
        click(preview.getWindow().getDecorView(), R.id.clip_discard_button);
        assertTrue(preview.isFinishing());
        assertFalse(clip.exists());
        assertEquals(Collections.emptyList(), conversation.fileNames());
    }
}

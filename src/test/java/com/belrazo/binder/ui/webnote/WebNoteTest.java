/*
 * Robolectric tests of WebNoteActivity, opened as action 7 of a conversation's add panel.
 * openEditor launches it and types text, so each test starts with an edited note, which it then
 * saves, backs out of, or recreates while a dialog is open. The save test also lists the
 * conversation's files through FileFolderManager and opens the first one in PagerActivity, to
 * check that it shows a web view. The other tests cover the discard confirmation and a link dialog
 * that must survive recreation.
 */
package com.belrazo.binder.ui.webnote;

import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.confirm;
import static com.belrazo.binder.TestSupport.getString;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.launch;
import static com.belrazo.binder.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.belrazo.binder.R;
import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.api.FileFolderManager;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.conversation.AddToConversation;
import com.belrazo.binder.ui.pageview.PagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A web note written from the conversation's add-file panel (action 7) in WebNoteActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class WebNoteTest {

    static Activity openEditor(AddToConversation conversation) throws Exception {
        Activity editor = launch(conversation.add(7, WebNoteActivity.class));
        ((EditText) editor.findViewById(R.id.et_note)).setText("Agenda: budget, hiring");
        idle(0);
        return editor;
    }

    @Test
    public void aWrittenNoteIsAddedToTheConversation() throws Exception {
        AddToConversation conversation = AddToConversation.open("Plans");
        Activity editor = openEditor(conversation);
        click(editor.getWindow().getDecorView(), R.id.btn_right_text);
        settle();
        assertTrue(editor.isFinishing());
        // A saved note is expected to be named with the Note string resource.
        assertEquals(Arrays.asList(getString(R.string.Note)), conversation.fileNames());

        // the note opens in the page viewer, on a web page
        FileFolderManager files = new FileFolderManager();
        files.init(conversation.board.getBinder(), null, null);
        Answer<List<BinderFile>> list = new Answer<>();
        // Answer receives the listing; the first entry is taken as the new note because it is the
        // only file in the conversation.
        files.subscribeFolder(null, list);
        Activity viewer = Robolectric.buildActivity(PagerActivity.class, PagerActivity.getPageIntent(
                RuntimeEnvironment.getApplication(), conversation.board.getBinder(), list.get().get(0))).setup().get();
        idle(500);
        assertNotNull(viewer.findViewById(R.id.webview));
    }

    @Test
    public void leavingAnEditedNoteAsksFirstAndAddsNothing() throws Exception {
        AddToConversation conversation = AddToConversation.open("Drafts");
        Activity editor = openEditor(conversation);
        // Back with unsaved text must not close the editor; it shows a confirm dialog tagged
        // discard_changes_confirm instead.
        editor.onBackPressed();
        idle(0);
        assertFalse(editor.isFinishing());
        assertNotNull(((FragmentActivity) editor).getSupportFragmentManager().findFragmentByTag("discard_changes_confirm"));

        // Confirming the discard finishes the editor, and nothing is added to the conversation.
        confirm(editor, "discard_changes_confirm");
        assertTrue(editor.isFinishing());
        assertEquals(Collections.emptyList(), conversation.fileNames());
    }

    @Test
    public void aLinkInsertedAfterTheScreenTurnsGoesIntoTheNote() throws Exception {
        AddToConversation conversation = AddToConversation.open("Links");
        // Built with an ActivityController instead of launch, so the test can call recreate to
        // mimic a configuration change.
        ActivityController<WebNoteActivity> editor = Robolectric.buildActivity(WebNoteActivity.class,
                conversation.add(7, WebNoteActivity.class)).setup();
        idle(0);
        click(editor.get().getWindow().getDecorView(), R.id.btn_insert_link);
        // The recreate happens while the link dialog is open; the dialog is found again by its
        // tag, and its insert must reach the new activity's note field.
        editor.recreate();
        idle(0);
        LinkDialogFragment dialog = (LinkDialogFragment) editor.get().getSupportFragmentManager().findFragmentByTag("link_dialog");
        View form = dialog.getView();
        ((EditText) form.findViewById(R.id.cw_et_link_url)).setText("example.com/plan");
        click(form, R.id.cw_btn_insert);
        // editor.get() returns the new activity after recreate, so this reads the restored note
        // field.
        assertEquals("http://example.com/plan", ((EditText) editor.get().findViewById(R.id.et_note)).getText().toString());
    }
}

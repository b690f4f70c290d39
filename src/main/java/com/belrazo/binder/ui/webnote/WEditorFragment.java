/*
 * Edits a rich-text note in an EditText and saves it as HTML. Each static launcher packs a Bundle
 * of fragment arguments and hands it to start, which asks the activity for ActivityNavigator code
 * 10 to host this fragment. onViewCreated loads any "content" HTML and records the rendered HTML
 * as the baseline that checkDirty compares against. When Done is pressed, save writes the HTML to
 * a new file in the cache and then takes one of two paths, chosen by the "action" argument. With
 * no action, it passes the file to the presenter. With an action, it returns the file URI to the
 * caller.
 */
package com.belrazo.binder.ui.webnote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.UUID;

import org.parceler.Parcels;

/**
 * The web note editor, in WebNoteActivity (code 10). A note is rich text kept as HTML. Done writes
 * it to a file and then, by how the editor was opened:
 * <ul>
 * <li>openEditor: adds the note as a file to the binder (and folder) given;</li>
 * <li>startWebNoteEditor / launch: returns it to the flow or the meet (CREATE_WEB_NOTE_FOR_FLOW /
 * _FOR_LIVE_MEET) as the data URI with "file_name";</li>
 * <li>open / startEditor: returns the edited note of the page ("entity") as UPDATE_WEB_NOTE.</li>
 * </ul>
 * Cancel and back leave without a result; WebNoteActivity asks first when the note is dirty.
 */
public class WEditorFragment extends BaseFragment3<WebNotePresenter> implements WebNoteView,
        ActionBarListenerProvider, View.OnClickListener {
    private static final String TAG = WEditorFragment.class.getSimpleName();

    /**
     * Whether the note differs from what the editor opened with; set by checkDirty
     */
    public boolean dirty;

    /**
     * Null until onViewCreated, so every method that reads it must cope with the view not existing
     * yet.
     */
    private EditText contentView;
    /**
     * Baseline HTML for checkDirty. It stays "" until the view exists, which matches what getHtml
     * returns before then.
     */
    private String originalHtml = "";

    /**
     * Sets no "action" argument, which is what sends save down the presenter path. A null folder
     * or binder leaves its key out of the arguments.
     */
    public static void openEditor(Activity activity, Fragment fragment, int requestCode, Folder2 folder, Board binder) {
        Bundle args = new Bundle();
        if (folder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.fromEntity(folder);
            args.putParcelable("BinderFolderVO", Parcels.wrap(folderVO));
        }
        if (binder != null) {
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.fromEntity(binder);
            args.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
        }
        start(activity, fragment, requestCode, args);
    }

    /**
     * Differs from launch only in the action string that is echoed back as the result intent's
     * action.
     */
    public static void startWebNoteEditor(Context context, Fragment fragment, int requestCode, String name, String content) {
        start(context, fragment, requestCode, noteArgs("com.belrazo.action.CREATE_WEB_NOTE_FOR_FLOW", name, content, null));
    }

    public static void launch(Context context, Fragment fragment, int requestCode, String name, String content) {
        start(context, fragment, requestCode, noteArgs("com.belrazo.action.CREATE_WEB_NOTE_FOR_LIVE_MEET", name, content, null));
    }

    /**
     * The page is stored as "entity" and handed back unchanged in the result, so the caller can
     * tell which page the edited note belongs to.
     */
    public static void open(Activity activity, Fragment fragment, int requestCode, String name, String content, BinderPageVO page) {
        start(activity, fragment, requestCode, noteArgs("com.belrazo.action.UPDATE_WEB_NOTE", name, content, page));
    }

    public static void startEditor(Activity activity, Fragment fragment, int requestCode, String name, String content, BinderPageVO page) {
        open(activity, fragment, requestCode, name, content, page);
    }

    /**
     * The "action" key chosen here decides which branch save takes later.
     */
    private static Bundle noteArgs(String action, String name, String content, BinderPageVO page) {
        Bundle args = new Bundle();
        args.putString("action", action);
        args.putString("file_name", name);
        args.putString("content", content);
        if (page != null) {
            args.putParcelable("entity", Parcels.wrap(page));
        }
        return args;
    }

    /**
     * A result goes to the fragment when one is given, otherwise to the context when it is an
     * Activity. Any other context starts a new task and gets no result back.
     */
    private static void start(Context context, Fragment fragment, int requestCode, Bundle args) {
        Intent intent = new Intent(context, ActivityNavigator.getActivityClass(10));
        intent.putExtra("primary_fragment_clazz", WEditorFragment.class.getName());
        intent.putExtra("primary_fragment_args", args);
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created per fragment instance, initialised with the binder entity (or
        // null), and released in onDestroy.
        presenter = new WebNotePresenterImpl();
        Bundle args = getArguments();
        UserBinderVO binderVO = args != null && args.containsKey("UserBinderVO")
                ? (UserBinderVO) Parcels.unwrap(args.getParcelable("UserBinderVO")) : null;
        presenter.initialize(binderVO != null ? binderVO.toEntity() : null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_web_note_editor, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contentView = (EditText) view.findViewById(R.id.et_note);
        view.findViewById(R.id.btn_insert_link).setOnClickListener(this);
        String content = getArguments() != null ? getArguments().getString("content") : null;
        if (!TextUtils.isEmpty(content)) {
            // The stored HTML is parsed into spans so links and formatting stay editable.
            contentView.setText(Html.fromHtml(content));
        }
        // The baseline is taken from the loaded text rather than from the raw "content" string,
        // because Html.toHtml rarely reproduces the input markup exactly. Comparing against the
        // raw string would report an unchanged note as dirty.
        originalHtml = getHtml();
        // The view is attached only after contentView exists.
        presenter.attachView(this);
    }

    @Override
    public void onDestroy() {
        presenter.release();
        super.onDestroy();
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Note);
                actionbar.setBackButton(R.string.Cancel);
                actionbar.setRightText(R.string.Done);
                actionbar.showRightFlipper();
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            // Cancel goes through onBackPressed, so it follows exactly the same path as the back
            // key.
            getActivity().onBackPressed();
        } else if (id == R.id.btn_right_text) {
            save();
        } else if (id == R.id.btn_insert_link) {
            LinkDialogFragment.newInstance(this).show(getFragmentManager(), "link_dialog");
        }
    }

    public void checkDirty() {
        // Stays false while there is no view, because there is nothing to compare yet.
        dirty = contentView != null && !getHtml().equals(originalHtml);
    }

    /**
     * Puts the link at the caret, shown as its title or, without one, as the URL.
     */
    public void insertLink(String url, String title) {
        // A title is run through Html.fromHtml to turn markup and entities into plain text, so "A
        // &amp; B" is shown as "A & B". An empty or null title falls back to the raw URL.
        String text = TextUtils.isEmpty(title) ? url : Html.fromHtml(title).toString();
        SpannableString link = new SpannableString(text);
        link.setSpan(new URLSpan(url), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Editable editable = contentView.getText();
        // A negative selection index is clamped to 0, and min/max order the ends for a selection
        // made backwards. For example, a selection from 10 back to 4 replaces characters 4 to 10
        // with the link, while a plain caret at 7 inserts the link at 7.
        int start = Math.max(contentView.getSelectionStart(), 0);
        int end = Math.max(contentView.getSelectionEnd(), 0);
        editable.replace(Math.min(start, end), Math.max(start, end), link);
    }

    public void close() {
        if (contentView != null) {
            KeyboardUtils.hideKeyboard(contentView);
        }
    }

    private String getHtml() {
        return contentView == null ? "" : Html.toHtml(contentView.getText());
    }

    private void save() {
        // Missing arguments become an empty Bundle, so the note goes down the presenter path with
        // the default name.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String name = args.getString("file_name");
        if (TextUtils.isEmpty(name)) {
            name = getString(R.string.Note);
        }
        // The file is written before anything else. If writing fails, the editor stays open with a
        // toast, so nothing typed is lost.
        File file = writeNote(getHtml());
        if (file == null) {
            ActivityUtils.showToast(getActivity(), R.string.Something_went_wrong_Please_try_again);
            return;
        }
        // The keyboard is hidden before the activity finishes.
        close();
        String action = args.getString("action");
        // A null action means openEditor started the editor, so the note is handed to the
        // presenter along with the optional folder.
        if (action == null) {
            // a new note in the binder
            BinderFolderVO folderVO = args.containsKey("BinderFolderVO")
                    ? (BinderFolderVO) Parcels.unwrap(args.getParcelable("BinderFolderVO")) : null;
            presenter.uploadImage(folderVO != null ? folderVO.toEntity() : null, file.getAbsolutePath(),
                    name, 0, 0, null);
            // The activity finishes right away with RESULT_OK and no data, without waiting for the
            // presenter.
            ActivityUtils.finishWithResult(getActivity(), Activity.RESULT_OK, null);
        } else {
            // The result intent's action repeats the requested action, so one onActivityResult can
            // tell a create from an update.
            Intent data = new Intent(action);
            data.setData(Uri.fromFile(file));
            data.putExtra("file_name", name);
            if (args.containsKey("entity")) {
                // The page Parcelable is passed back exactly as it was received.
                data.putExtra("entity", (android.os.Parcelable) args.getParcelable("entity"));
            }
            ActivityUtils.finishWithResult(getActivity(), Activity.RESULT_OK, data);
        }
    }

    private File writeNote(String html) {
        // Notes go to a "webnote" folder in the cache directory. If the folder cannot be created,
        // null is returned and save shows its error.
        File dir = new File(getActivity().getCacheDir(), "webnote");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // A random UUID name gives every save a fresh file. This code never deletes earlier files.
        File file = new File(dir, UUID.randomUUID().toString() + ".html");
        // The note is written as UTF-8, and try-with-resources closes the stream even when the
        // write fails.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write(html);
        } catch (IOException e) {
            Log.e(TAG, "writeNote(), {}", e.getMessage());
            return null;
        }
        return file;
    }
}

/*
 * Dialog that asks for a link URL and an optional title and passes them to the editor fragment's
 * insertLink. The Insert button starts disabled, and a text watcher enables it only while the URL
 * field holds non-whitespace text. Both buttons go through onClick, which normalises the URL,
 * inserts only for the Insert button, and dismisses the dialog in every case.
 */
package com.belrazo.binder.ui.webnote;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.belrazo.binder.R;

public class LinkDialogFragment extends DialogFragment implements View.OnClickListener {
    private WEditorFragment editorFragment;
    private EditText urlEdit;
    private EditText titleEdit;

    public static LinkDialogFragment newInstance(WEditorFragment editorFragment) {
        LinkDialogFragment dialog = new LinkDialogFragment();
        dialog.editorFragment = editorFragment;
        // The editor is kept both in a field and as the target fragment. A dialog recreated by the
        // framework is a fresh instance whose field is null, and onClick then falls back to the
        // target.
        dialog.setTargetFragment(editorFragment, 0);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.getDialog().setTitle(getString(R.string.insert_link));
        View rootView = inflater.inflate(R.layout.fragment_we_link_dialog, container);
        urlEdit = (EditText) rootView.findViewById(R.id.cw_et_link_url);
        urlEdit.setHint(getString(R.string.URL) + "(" + getString(R.string.Required) + ")");
        titleEdit = (EditText) rootView.findViewById(R.id.cw_et_link_title);
        Button btnCancel = (Button) rootView.findViewById(R.id.cw_btn_cancel);
        final Button btnInsert = (Button) rootView.findViewById(R.id.cw_btn_insert);
        btnInsert.setEnabled(false);
        btnCancel.setOnClickListener(this);
        btnInsert.setOnClickListener(this);
        urlEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only input such as "   " counts as empty, so Insert cannot be pressed
                // with a blank URL.
                if (TextUtils.isEmpty(s) || s.toString().trim().length() <= 0) {
                    btnInsert.setEnabled(false);
                } else {
                    btnInsert.setEnabled(true);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onClick(View view) {
        String linkUrl = urlEdit.getText().toString();
        if (!linkUrl.trim().toLowerCase().startsWith("http")) {
            linkUrl = "http://" + linkUrl.trim();
        }
        if (view.getId() == R.id.cw_btn_insert) {
            if (editorFragment == null) {
                editorFragment = (WEditorFragment) getTargetFragment();
            }
            // Only the title is HTML-encoded, so characters such as < and & reach the editor as
            // entities; the URL is passed unencoded.
            editorFragment.insertLink(linkUrl, TextUtils.htmlEncode(titleEdit.getText().toString()));
        }
        dismiss();
    }
}

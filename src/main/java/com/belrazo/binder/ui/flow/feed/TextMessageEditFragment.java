/*
 * Edits a flow item's text, suggesting @mentions from the target fragment's participant adapter.
 * The starting text comes from the arguments. Done sends non-empty text to a target-fragment
 * method chosen by the edit type, then dismisses; Cancel or empty text just dismisses. A target
 * fragment of the matching kind must be set before the fragment is created.
 */
package com.belrazo.binder.ui.flow.feed;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.flow.positioncomment.CommentFragment;
import com.belrazo.binder.ui.flow.file2.FileDetailFragment;
import com.belrazo.binder.ui.flow.todo2.TodoDetailFragment;
import com.belrazo.binder.ui.member.ParticipantAdapter;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;

/*
 * Edits the text of a flow item and hands the new text back to the target fragment.
 */
public class TextMessageEditFragment extends BaseFragment2 implements View.OnClickListener, ActionBarListenerProvider {
    public static final String TAG = TextMessageEditFragment.class.getSimpleName();

    private AutoMentionedTextView nameEditText;
    private ParticipantAdapter mentionAdapter;
    private int editType = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the target fragment to be an AbsFlowDetailsFragment; any other kind fails the
        // cast.
        mentionAdapter = ((AbsFlowDetailsFragment) getTargetFragment()).getParticipantAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_text_message_flow_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameEditText = (AutoMentionedTextView) view.findViewById(R.id.et_name);
        nameEditText.setText(getInitialText());
        nameEditText.setAdapter(mentionAdapter);
        nameEditText.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onMentionFilter(final CharSequence keyword) {
                if (mentionAdapter != null) {
                    // Each typed mention keyword filters the shared participant list that feeds
                    // the suggestion dropdown.
                    mentionAdapter.getFilter().filter(keyword.toString());
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The ids belong to the action bar's right (Done) and left (Cancel) text buttons set up in
        // getActionBarListener.
        if (id == R.id.btn_right_text) {
            submitEdit();
        } else if (R.id.btn_left_text == id) {
            hideKeyboard();
        }
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setLeftText(R.string.Cancel);
                actionbar.setRightText(R.string.Done);
                actionbar.setTitle(getString(R.string.Edit));
            }
        };
    }

    private void submitEdit() {
        String newName = nameEditText.getText().toString();
        // Empty text is not sent; the screen is simply dismissed.
        if (TextUtils.isEmpty(newName)) {
            hideKeyboard();
            return;
        }
        // Types 1, 3, 4 and 5 map to the flow-details, comment, file-detail and to-do-detail
        // targets; any other value, such as 2, posts a reply through FeedFragment. The target must
        // be of the matching class or the cast fails.
        if (getEditType() == 1) {
            ((AbsFlowDetailsFragment) getTargetFragment()).updateComment(newName);
        } else if (getEditType() == 3) {
            ((CommentFragment) getTargetFragment()).updateComment(newName);
        } else if (getEditType() == 4) {
            ((FileDetailFragment) getTargetFragment()).saveEditedComment(newName);
        } else if (getEditType() == 5) {
            ((TodoDetailFragment) getTargetFragment()).postComment(newName);
        } else {
            ((FeedFragment) getTargetFragment()).postReply(newName);
        }
        // The keyboard is hidden from the edit field before the activity is dismissed.
        ActivityUtils.hideSoftKeyboard((Context) getActivity(), (View) nameEditText);
        hideKeyboard();
    }

    protected void hideKeyboard() {
        ActivityUtils.dismiss(getActivity());
    }

    private String getInitialText() {
        // Never returns null, so setText always receives a string.
        String text = super.getArguments().getString("flow_text_message", "");
        return text == null ? "" : text;
    }

    private int getEditType() {
        // A missing key gives type 1, the flow-details update.
        return super.getArguments().containsKey("flow_edit_type") ? super.getArguments().getInt("flow_edit_type", 1) : 1;
    }
}

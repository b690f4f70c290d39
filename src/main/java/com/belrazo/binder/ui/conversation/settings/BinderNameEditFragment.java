/*
 * Lets the user edit a binder name and hand it back to the fragment that opened this one. The text
 * field is filled from the "binder_name" argument once the view exists, so it is only usable after
 * onViewCreated. onClick routes by view id: the right text button saves and the left one only
 * closes the keyboard. A name is handed on only when it is not empty, and it goes to the target
 * fragment through BinderInfoEditFragment.setName.
 */
package com.belrazo.binder.ui.conversation.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

public class BinderNameEditFragment extends BaseFragment2 implements View.OnClickListener, ActionBarListenerProvider {

    private EditText nameEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_binder_name_edit, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameEditText = (EditText) view.findViewById(R.id.et_name);
        nameEditText.setText(getBinderName());
    }

    private String getBinderName() {
        // getArguments() must not be null. When the arguments hold no name, the field starts empty
        // rather than showing a placeholder.
        String binderName = getArguments().getString("binder_name", "");
        return binderName == null ? "" : binderName;
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        // Sets up a back button, a "Done" right text and the title. Clicks are handled by onClick
        // through view ids, not by this listener.
        return new ActionBarListener() {

            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setBackButton(R.string.Back);
                actionbar.setRightText(R.string.Done);
                actionbar.setTitle(getString(R.string.Topic));
            }

        };
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_right_text) {
            saveName();
        } else if (R.id.btn_left_text == viewId) {
            hideKeyboard();
        }
    }

    private void saveName() {
        String newName = nameEditText.getText().toString();
        // Empty input is ignored: nothing is passed on and the keyboard stays open. The target
        // fragment must be a BinderInfoEditFragment, otherwise the cast throws a
        // ClassCastException.
        if (!TextUtils.isEmpty(newName)) {
            ((BinderInfoEditFragment) getTargetFragment()).setName(newName);
            ActivityUtils.hideKeyboard(getActivity(), nameEditText);
            hideKeyboard();
        }
    }

    /**
     * Closes the keyboard through the activity alone, unlike the call in saveName that also passes
     * the text field.
     */
    protected void hideKeyboard() {
        ActivityUtils.hideKeyboard(getActivity());
    }

}

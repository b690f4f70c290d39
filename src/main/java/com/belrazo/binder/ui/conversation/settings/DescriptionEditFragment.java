/*
 * Holds one text field prefilled from the "description" argument. Done passes the typed text to
 * the target fragment, hides the keyboard and closes; the back button closes without saving.
 */
package com.belrazo.binder.ui.conversation.settings;

import android.os.Bundle;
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

/**
 * Edits the binder description and hands the result back to the target fragment.
 */
public class DescriptionEditFragment extends BaseFragment2
        implements View.OnClickListener, ActionBarListenerProvider {
    private EditText descriptionEdit;

    public DescriptionEditFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_binder_description_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        descriptionEdit = (EditText) view.findViewById(R.id.et_des);
        descriptionEdit.setText(getDescription());
    }

    /**
     * Requires arguments, as openDescriptionEditor supplies, since getArguments() is dereferenced
     * directly; a missing key gives "".
     */
    private String getDescription() {
        String text = super.getArguments().getString("description", "");
        return text == null ? "" : text;
    }

    /**
     * Shows a back button, a Done text button on the right and the description title.
     */
    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setBackButton(R.string.Back);
                actionbar.setRightText(R.string.Done);
                actionbar.setTitle(getString(R.string.Binder_description));
            }
        };
    }

    /**
     * The right text button saves and closes; the left one only closes, discarding the edit.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            saveDescription();
        } else if (R.id.btn_left_text == id) {
            hideKeyboard();
        }
    }

    /**
     * The target must be a BinderInfoEditFragment or the cast throws ClassCastException. The text
     * is passed as typed, so an empty field clears the description. The keyboard is hidden before
     * the activity is dismissed.
     */
    private void saveDescription() {
        ((BinderInfoEditFragment)getTargetFragment()).setDescription(descriptionEdit.getText().toString());
        ActivityUtils.hideSoftKeyboard(getActivity(), descriptionEdit);
        hideKeyboard();
    }

    /**
     * Despite its name this dismisses the host activity through ActivityUtils; the keyboard itself
     * is hidden in saveDescription.
     */
    private void hideKeyboard() {
        ActivityUtils.dismiss(getActivity());
    }
}

/*
 * Shows five text fields for the user's profile, fills them from what the presenter delivers, and
 * hands the trimmed values to the presenter when Done is tapped. onCreate makes and initializes an
 * EditProfilePresenter. onViewCreated binds the fields before attaching the view, and
 * onDestroyView detaches before the views go away, with release waiting until onDestroy. Cancel
 * and a finished save both leave through close.
 */
package com.belrazo.binder.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.vo.ContactVO;
import com.belrazo.binder.ui.widget.ActionBarView;

/**
 * Edits the user's name, phone, e-mail and position (MyProfileFragment's Edit button). With
 * "backStackEnabled" the screen pops off its activity's stack when done; otherwise, as when it
 * has an activity of its own, the activity closes.
 */
public class EditProfileFragment extends BaseFragment3<ProfilePresenter> implements EditProfileView,
        ActionBarListenerProvider, View.OnClickListener {

    private EditText firstNameView;
    private EditText lastNameView;
    private EditText phoneView;
    private EditText emailView;
    private EditText positionView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // presenter and rootView are fields of the base class; initialize receives null.
        presenter = new EditProfilePresenter();
        presenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        firstNameView = (EditText) view.findViewById(R.id.et_first_name);
        lastNameView = (EditText) view.findViewById(R.id.et_last_name);
        phoneView = (EditText) view.findViewById(R.id.et_phone);
        emailView = (EditText) view.findViewById(R.id.et_email);
        positionView = (EditText) view.findViewById(R.id.et_position);
        // Attached only after every field is bound, so presenter callbacks find the fields set.
        presenter.attachView(this);
    }

    @Override
    public void onDestroyView() {
        // Detached before super so no callback reaches views that are being torn down.
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        presenter.release();
        super.onDestroy();
    }

    @Override
    public ActionBarListener getActionBarListener(boolean rootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Edit);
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
            close();
        } else if (id == R.id.btn_right_text) {
            // Every field is sent trimmed, even when unchanged, and an empty field goes as an
            // empty string. The screen stays open until onProfileSaved.
            ContactVO contact = new ContactVO();
            contact.setFirstName(firstNameView.getText().toString().trim());
            contact.setLastName(lastNameView.getText().toString().trim());
            contact.setPhoneNum(phoneView.getText().toString().trim());
            contact.setEmail(emailView.getText().toString().trim());
            contact.setPosition(positionView.getText().toString().trim());
            presenter.updateProfile(contact);
        }
    }

    @Override
    public void showUser(Contact user) {
        refreshUser(user);
    }

    @Override
    public void refreshUser(Contact user) {
        // Does nothing for a null user, or when the fields are not yet bound before onViewCreated.
        if (user == null || firstNameView == null) {
            return;
        }
        firstNameView.setText(user.getFirstName());
        lastNameView.setText(user.getLastName());
        phoneView.setText(user.getPhoneNumber());
        emailView.setText(user.getEmail());
        // The position field is filled from the contact's title.
        positionView.setText(user.getTitle());
    }

    @Override
    public void onProfileSaved() {
        close();
    }

    private void close() {
        Bundle args = getArguments();
        // getBoolean defaults to false, so missing arguments or a missing key finish the activity
        // instead of popping.
        if (args != null && args.getBoolean("backStackEnabled")) {
            getFragmentManager().popBackStack();
        } else {
            ActivityUtils.finishActivity(getActivity());
        }
    }
}

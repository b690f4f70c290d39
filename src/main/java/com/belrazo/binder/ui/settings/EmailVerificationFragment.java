/*
 * Shows the screen telling the user a confirmation email was sent, with resend and skip actions,
 * plus a change-email action when verifyFrom is 102. onCreate builds and starts its own
 * EmailVerificationPresenterImpl and reads the arguments. onViewCreated picks the layout variant
 * and then attaches the presenter, which fills in the address through showEmail and calls
 * navigateNext once the email is verified. showChangeEmailDialog makes this fragment the dialog's
 * view callback and button listener, and the dialog tag routes onCreateDialogView and
 * onDialogPositiveClick.
 */
package com.belrazo.binder.ui.settings;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.branding.widget.BrandingButton;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

public class EmailVerificationFragment extends BaseFragment3<EmailVerificationPresenter>
        implements View.OnClickListener,
        ActionBarListenerProvider,
        EmailVerificationView {

    public static String TAG = "EmailVerificationFragment";
    // where the verification was requested from, passed as "extra_email_verify_from"
    private int verifyFrom = 101;
    private String email;

    private TextView sentEmailView;
    private BrandingButton changeEmailButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new EmailVerificationPresenterImpl();
        presenter.start(null);
        // getArguments() is dereferenced directly, so the fragment must be created with arguments.
        if (getArguments().containsKey("extra_email_verify_from")) {
            verifyFrom = getArguments().getInt("extra_email_verify_from", 101);
        }
        // For 102 the email extra is not read and email stays null; the address then reaches the
        // screen only through showEmail.
        if (verifyFrom != 102) {
            email = (String) getArguments().get(JoinBusinessOrgActivity.EXTRA_EMAIL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_email_verification, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView sentEmailInfo1 = (TextView) view.findViewById(R.id.tv_sent_email_info_1);
        view.findViewById(R.id.resend_btn).setOnClickListener(this);

        sentEmailView = (TextView) view.findViewById(R.id.tv_sent_email_info_2);
        sentEmailView.getPaint().setFakeBoldText(true);
        TextView sentEmailInfo3 = (TextView) view.findViewById(R.id.tv_sent_email_info_3);

        // Only the 102 variant shows the separate address line, the trailing text and the
        // change-email button, so changeEmailButton stays null otherwise. The other variant puts
        // the email from the arguments straight into the HTML message.
        if (verifyFrom == 102) {
            sentEmailInfo1.setText(getString(R.string.the_account_confirmation_email_has_been_sent_to));
            sentEmailView.setVisibility(View.VISIBLE);
            sentEmailInfo3.setVisibility(View.VISIBLE);
            changeEmailButton = (BrandingButton) view.findViewById(R.id.change_email_btn);
            changeEmailButton.setOnClickListener(this);
            changeEmailButton.setVisibility(View.VISIBLE);
        } else {
            sentEmailInfo1.setText(Html.fromHtml(getString(R.string.you_must_verify_your_account_before_joining_the_x_organization_the_account_confirmation_email_has_be, email)));
        }

        // Attached after the views are found so that showEmail, called from attachView, can set
        // sentEmailView.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.resend_btn) {
            resendEmail();
        } else if (id == R.id.btn_right_text) {
            onSkip();
        } else if (id == R.id.change_email_btn) {
            showChangeEmailDialog();
        }
    }

    public void onSkip() {
        navigateNext();
    }

    public void resendEmail() {
        if (presenter != null) {
            // true makes the presenter show progress and then a success or error result.
            presenter.sendVerificationEmail(true);
        }
    }

    @Override
    public void showSendSuccess() {
        Toast.makeText(getActivity(), getString(R.string.Send_successfully), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showSendError() {
    }

    @Override
    public void navigateNext() {
        // For 102 the profile screen is opened before this activity finishes; otherwise the
        // activity just finishes.
        if (verifyFrom == 102) {
            ActivityUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), MyProfileFragment.class, null);
        }
        ActivityUtils.finishActivity(getActivity());
    }

    @Override
    public void showEmail(String email) {
        // Ignored until onViewCreated has found sentEmailView.
        if (sentEmailView != null) {
            sentEmailView.setText(email);
        }
    }

    @Override
    public ActionBarListener getActionBarListener(boolean rootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Check_Your_Email);
                actionbar.hideLeftSwitcher();
                actionbar.setRightText(R.string.Skip);
            }
        };
    }

    @Override
    public View onCreateDialogView(AlertDialogFragment dialog) {
        // Returns null for any tag other than the change-email dialog.
        View view = null;
        String tag = dialog.getTag();
        if (DIALOG_TAG_CREATE_CHANGE_EMAIL.equals(tag)) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            view = inflater.inflate(R.layout.dialog_with_edit, null);
            EditText etEmailName = (EditText) view.findViewById(R.id.editText);
            etEmailName.setHint(R.string.new_email);
        }
        return view;
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if (DIALOG_TAG_CREATE_CHANGE_EMAIL.equals(tag)) {
            EditText etEmailName = (EditText) dialog.getContentView().findViewById(R.id.editText);
            String newEmail = etEmailName.getText().toString();
            // Blank input is ignored, but the keyboard is hidden either way.
            if (!TextUtils.isEmpty(newEmail)) {
                if (presenter != null) {
                    presenter.changeEmail(newEmail);
                }
            }
            ActivityUtils.hideKeyboard(getActivity(), etEmailName);
        }
    }

    private static final String DIALOG_TAG_CREATE_CHANGE_EMAIL = "create_change_eamil_dlg";

    private void showChangeEmailDialog() {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(
                getActivity());
        // This fragment is the view callback and the listener for both buttons. The dialog's
        // content and clicks therefore come back to onCreateDialogView and onDialogPositiveClick
        // under DIALOG_TAG_CREATE_CHANGE_EMAIL.
        builder.setTitle(R.string.change_email_address).setViewCallback(this)
                .setPositiveButton(R.string.confirm, this).setNegativeButton(R.string.Cancel, this)
                .setCancelable(true);
        super.showDialog(builder.create(), DIALOG_TAG_CREATE_CHANGE_EMAIL);
    }
}

/*
 * Collects first name, last name, email and password to create an account. The password is checked
 * on every change against rules the presenter loads into the adapter through showPasswordRules,
 * and the sign-up button is enabled only while the password passes. An attempt, from the button or
 * a keyboard Done action, checks the fields and then shows a terms-of-service dialog. Only that
 * dialog's positive button sends the request to SignUpPresenter, whose outcome comes back through
 * the SignUpView callbacks that open the timeline or show an error. Lifecycle events are also
 * forwarded to an optional delegate built by the app factory.
 */
package com.belrazo.binder.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.AppFactory;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.pager2.SearchTabView;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.UrlUtils;
import com.belrazo.binder.ui.vo.Rule;
import com.belrazo.binder.ui.widget.MXListView;
import com.belrazo.util.Log;

import java.net.URL;
import java.util.List;

/**
 * Sign up fragment
 */
public class SignUpFragment extends BaseFragment3<SignUpPresenter>
        implements View.OnClickListener, TextView.OnEditorActionListener, SignUpView {
    private static final String TAG = SignUpFragment.class.getSimpleName();

    private Button signUpButton;

    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText emailEdit;
    private EditText passwordEdit;

    /**
     * This container is shown while the password fails the rules and hidden once it passes.
     */
    private LinearLayout passwordRulesLayout;
    private MXListView passwordRulesView;
    /**
     * Holds the current password rules and validates text against them; both the text watcher and
     * the focus listener depend on it.
     */
    private PasswordRuleAdapter passwordRulesAdapter;

    /**
     * Stays null when the app has no push factory or the factory returns none; every use below
     * checks for null.
     */
    private SearchTabView lifecycleDelegate;

    public SignUpFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created and started here, before any view exists; it is attached to
        // this view later in onViewCreated.
        presenter = new SignUpPresenterImpl();
        ((SignUpPresenter) presenter).start(null);
        AppFactory factory = BinderAppDelegate.getInstance().getPushFactory();
        if (factory != null) {
            lifecycleDelegate = factory.createSearchTabView();
        }
        if (lifecycleDelegate != null) {
            // The delegate shares this fragment's presenter and later receives onViewCreated,
            // onResume, onActivityResult and onDestroy.
            lifecycleDelegate.setPresenter(presenter);
            lifecycleDelegate.onCreate(this, savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View layout=inflater.inflate(R.layout.fragment_signup, container, false);
        return layout;
    }

    // Setup button event handling
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (lifecycleDelegate != null) {
            lifecycleDelegate.onViewCreated(this, view, savedInstanceState);
        }
        passwordRulesLayout = (LinearLayout) view.findViewById(R.id.password_rules_layout);
        // Hidden at first; it appears only after an edit or a focus gain finds the password
        // invalid.
        passwordRulesLayout.setVisibility(View.GONE);
        passwordRulesView = (MXListView) view.findViewById(R.id.password_rules);
        passwordRulesAdapter = new PasswordRuleAdapter(BinderAppDelegate.getContext());
        passwordRulesView.setAdapter(passwordRulesAdapter);
        ((SignUpPresenter) presenter).attachView(this);
        signUpButton = (Button) view.findViewById(R.id.btn_signup);
        signUpButton.setOnClickListener(this);
        firstNameEdit = (EditText) view.findViewById(R.id.edit_firstname);
        lastNameEdit = (EditText) view.findViewById(R.id.edit_lastname);
        emailEdit = (EditText) view.findViewById(R.id.edit_email);
        passwordEdit = (EditText) view.findViewById(R.id.edit_password);
        // A Done action in any of the four fields starts attemptSignUp through onEditorAction.
        firstNameEdit.setOnEditorActionListener(this);
        lastNameEdit.setOnEditorActionListener(this);
        emailEdit.setOnEditorActionListener(this);
        passwordEdit.setOnEditorActionListener(this);
        // The check runs on every keystroke; the field's colour and background change only while
        // it has focus, but the button and rules list are updated either way.
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(passwordRulesAdapter != null) {
                    if(passwordRulesAdapter.validatePassword(s.toString())) {
                        signUpButton.setEnabled(true);
                        if(passwordEdit.hasFocus()) {
                            passwordEdit.setTextColor(BinderAppDelegate.getColor(R.color.password_rule_right));
                            passwordEdit.setBackgroundResource(R.drawable.edittext_password_rule_right);
                        }
                        if(passwordRulesLayout != null) {
                            passwordRulesLayout.setVisibility(View.GONE);
                        }
                    } else {
                        signUpButton.setEnabled(false);
                        if(passwordEdit.hasFocus()) {
                            passwordEdit.setTextColor(BinderAppDelegate.getColor(R.color.gray_dark));
                            passwordEdit.setBackgroundResource(R.drawable.edittext_password_rule_error);
                        }
                        // Visibility is set only when it actually changes, so valid-to-invalid
                        // typing does not set it again on each key.
                        if (passwordRulesLayout != null && passwordRulesLayout.getVisibility() != View.VISIBLE) {
                            passwordRulesLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // On gaining focus, the background and rules list are set again for the current text;
        // losing focus changes nothing, and the text colour is left as the watcher set it.
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    if(passwordRulesAdapter != null) {
                        if(passwordRulesAdapter.validatePassword(((EditText) v).getText().toString())) {
                            v.setBackgroundResource(R.drawable.edittext_password_rule_right);
                            if (passwordRulesLayout != null) {
                                passwordRulesLayout.setVisibility(View.GONE);
                            }
                        } else {
                            v.setBackgroundResource(R.drawable.edittext_password_rule_error);
                            if (passwordRulesLayout != null) {
                                passwordRulesLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        });
        ImageButton back = (ImageButton) view.findViewById(R.id.btn_back);
        back.setOnClickListener(this);
        Button otherLoginButton = (Button) view.findViewById(R.id.btn_other_login);
        if(otherLoginButton != null) {
            otherLoginButton.setOnClickListener(this);
        }
        // With the flag off, the whole other_login container is hidden, not just the button.
        if(!FeatureFlags.getInstance().isEnabled(R.bool.enable_other_login_option)) {
            view.findViewById(R.id.other_login).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        // The delegate sees onResume before the base class does; onDestroy follows the same order.
        if(lifecycleDelegate != null) {
            lifecycleDelegate.onResume(this);
        }
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(lifecycleDelegate != null) {
            lifecycleDelegate.onActivityResult(this, requestCode, resultCode, data);
        }
    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        if(lifecycleDelegate != null) {
            lifecycleDelegate.onDestroy(this);
        }
        super.onDestroy();
    }

    @Override
    public void showAccountNotVerified() { }

    @Override
    public void showProgress() {
        ProgressHud.show(getActivity());
    }

    @Override
    public void hideProgress() {
        ProgressHud.dismiss();
    }

    /**
     * The rules are replaced and redrawn, but the current password is not validated again; the
     * button state changes only on the next edit or focus gain.
     */
    @Override
    public void showPasswordRules(List<Rule> passwordRules) {
        passwordRulesAdapter.setRules(passwordRules);
        passwordRulesAdapter.notifyDataSetChanged();
    }

    /**
     * errorCode is only logged, so every code shows the same login-failed dialog. Its positive
     * button reports to onDialogPositiveClick, which acts only on the terms_of_service tag.
     */
    @Override
    public void showError(int errorCode) {
        Log.d(TAG, "showLoginError(), errorCode={}", errorCode);
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
        builder.setMessage(R.string.Login_failed);
        builder.setPositiveButton(R.string.OK, this);
        super.showDialog(builder.create(), "login_failed_dialog");
    }

    @Override
    public void showVerifyCodeSent() { }

    @Override
    public void showSendCodeError(int errorCode) { }

    @Override
    public void navigateToMain() {
        Log.i(TAG, "navigateToMain()");
        // The activity's own intent is passed on to the timeline, and the activity is finished so
        // Back does not return to sign-up.
        ActivityNavigator.navigateToTimeline(getActivity(), getActivity().getIntent());
        getActivity().finish();
    }

    @Override
    public void showVerifyEmailSuccess() { }

    @Override
    public void showVerifyEmailError(int errorCode) { }

    @Override
    public void showSignUpResult(boolean isSignUp) {
        Log.i(TAG, "navigateToMain()");
        // Records whether this came from a sign-up before the same navigation to the timeline used
        // by navigateToMain.
        BinderAppDelegate.getInstance().setFromSignUp(isSignUp);
        ActivityNavigator.navigateToTimeline(getActivity(), getActivity().getIntent());
        getActivity().finish();
    }

    @Override
    public void showSignUpError(String message) {
        // Also used for the local invalid-email message built in attemptSignUp, so the message may
        // not come from the server.
        Log.e(TAG, "Error when sign up: {}", message);
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only IME_ACTION_DONE is consumed; any other action returns false so the default editor
        // handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            attemptSignUp();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.btn_signup == id) {
            attemptSignUp();
        } else if (R.id.btn_back == id) {
            showPreviousPage();
        } else if (id == R.id.btn_other_login) {
            openOtherLoginPage();
        }
    }

    private void showPreviousPage() {
        // The ViewFlipper belongs to the host activity; child 0 is shown, and nothing happens if
        // the activity has no flipper.
        ViewFlipper flipper = (ViewFlipper) super.getActivity().findViewById(R.id.flipper);
        if (flipper != null) {
            KeyboardUtils.hideKeyboard(getActivity(), flipper);
            flipper.setDisplayedChild(0);
        }
    }

    /**
     * Checks run in order and stop at the first failure: empty email, empty password, then email
     * format. The request itself is sent only after the terms dialog is confirmed, in
     * onDialogPositiveClick.
     */
    private void attemptSignUp() {
        KeyboardUtils.hideKeyboard(getActivity(), getView());
        String firstName = firstNameEdit.getText().toString().trim();
        String lastName = lastNameEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            emailEdit.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            passwordEdit.requestFocus();
        } else if (!UrlUtils.isValidEmail(email)) {
            showSignUpError(getString(R.string.Invalid_email_address, email));
        } else {
            // the user has to accept the terms of service before signing up
            AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
            builder.setTitle(R.string.Terms_of_Service);
            builder.setMessage(R.string.Before_you_can_complete_registration_you_will_need_to_agree_to_our_terms_of_service_privacy_policy);
            builder.setNegativeButton(R.string.View_terms_policies, this);
            // The agree label is upper-cased here, while the negative label is passed as a
            // resource id.
            builder.setPositiveButton(getString(R.string.I_agree).toUpperCase(), this);
            AlertDialogFragment dialog = builder.create();
            super.showDialog(dialog, "terms_of_service");
        }
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        super.onDialogPositiveClick(dialog);
        // Fields are read again when the dialog is confirmed; the arguments go as email, first
        // name, last name, password, then the branded meeting-room name.
        if("terms_of_service".equals(dialog.getTag()) && presenter != null) {
            ((SignUpPresenter) presenter).signUp(emailEdit.getText().toString().trim(),
                    firstNameEdit.getText().toString().trim(),
                    lastNameEdit.getText().toString().trim(),
                    passwordEdit.getText().toString().trim(),
                    BinderAppDelegate.getBrandedString(R.string.x_personal_meet_room));
        }
    }

    @Override
    public void onDialogNegativeClick(AlertDialogFragment dialog) {
        super.onDialogNegativeClick(dialog);
        // Opens the terms and privacy page only for the terms dialog, and only when the app
        // delegate returns a URL.
        if ("terms_of_service".equals(dialog.getTag())) {
            URL url = BinderAppDelegate.getInstance().getTermsAndPrivacyUrl();
            if (url != null) {
                ActivityUtils.openUrl(getActivity(), url);
            }
        }
    }

    private void openOtherLoginPage() {
        // Nothing happens if no SSO login URL is configured.
        URL url = BinderAppDelegate.getInstance().getSsoLoginUrl();
        if (url != null) {
            ActivityUtils.openUrl(getActivity(), url);
        }
    }

    /**
     * Asks the presenter for the password rules; it sends no sign-up request, and
     * showPasswordRules is where the rules are loaded into the adapter.
     */
    public void requestSignUp() {
        if(presenter != null) {
            presenter.requestPasswordRules();
        }
    }
}

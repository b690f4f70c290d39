/*
 * Drives a five-step email sign-up inside a ViewFlipper: choose method (child 0), enter email (1),
 * enter the emailed code (2), set a password (3), then enter first and last name (4). Clicks, text
 * changes and dialog buttons call the SignUpPresenter, and the presenter reports back through the
 * SignUpView callbacks, which move the flipper with advanceStep or showPrevious and update the
 * title. A shared Handler runs delayed UI steps: moving on after a verified code, re-arming code
 * entry after a wrong code, and re-enabling resend after a 30-second wait. The presenter must be
 * attached in onViewCreated before any view callback can arrive, and the last callback opens the
 * timeline and finishes the activity.
 */
package com.belrazo.binder.ui.newlogin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.AppFactory;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.branding.widget.BrandingButtonWithBorder;
import com.belrazo.binder.ui.branding.widget.BrandingImageView;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.branding.widget.base.BrandableButton;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.login.SignUpPresenter;
import com.belrazo.binder.ui.login.SignUpPresenterImpl;
import com.belrazo.binder.ui.login.PasswordRuleAdapter;
import com.belrazo.binder.ui.login.SignUpView;
import com.belrazo.binder.ui.pager2.SearchTabView;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.binder.ui.util.UrlUtils;
import com.belrazo.binder.ui.vo.Rule;
import com.belrazo.binder.ui.widget.MXListView;

import java.net.URL;
import java.util.List;

/**
 * Acts as its own click, editor-action, text-change and SignUpView listener, so each handler below
 * branches on the source view's id or the dialog's tag.
 */
public class NewSignupFragment extends BaseFragment3<SignUpPresenter> implements View.OnClickListener, TextView.OnEditorActionListener, SignUpView, MXEditText.TextChangeListener {

    /**
     * Dialog tags passed to showDialog; onDialogPositiveClick and onDialogNegativeClick compare
     * dialog.getTag() against them to decide which dialog was answered.
     */
    private static final String TERMS_OF_SERVICE = "terms_of_service";
    private static final String CODE_EXPIRED = "code_expired";

    //ActionBar
    private LinearLayout leftButtonLayout;
    private BrandingImageView leftIcon;
    private TextView leftText;
    private TextView actionBarTitle;

    //层叠布局
    private ViewFlipper signupViewFlipper;

    //注册类型选择
    private BrandableButton signUpWithEmailButton;
    private BrandableButton emailContinueButton;
    private BrandableButton passwordContinueButton;
    private BrandableButton startCollaboratingButton;
    private BrandingButtonWithBorder resendCodeButton;
    private BrandingTextView toLogInButton, openEmailAppButton;

    //邮件
    private MXEditText emailEdit;
    private TextView emailError;

    //密码
    private MXEditText passwordEdit;

    //名字
    private MXEditText firstNameEdit;
    private MXEditText lastNameEdit;

    private MXVerifyCodeView verifyCodeView;
    private TextView verifyCodeResult;

    private MXListView passwordRulesList;
    private PasswordRuleAdapter passwordRulesAdapter;
    /**
     * Set by the code view's finish listener and read again only by submitSignup, so the code the
     * user typed in step 2 is sent with the final sign-up request.
     */
    private String verificationCode;
    /**
     * Only created when the app delegate's push factory exists; every lifecycle forward below
     * checks it for null.
     */
    private SearchTabView fragmentHelper;

    /**
     * What codes 0, 1 and 2 mean: 0 moves from the verify step to the password step, 1 clears a
     * rejected code so it can be typed again, and 2 re-enables the resend button after its
     * 30-second lockout. Posting these with a delay lets the success or Invalid Code result stay
     * on screen for 1.5 seconds before the UI changes.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Runs 1500 ms after a verified code: advanceStep moves from child 2 to 3. The
                    // back button is then hidden, because handleBack has no case for child 3 or
                    // later.
                    advanceStep();
                    passwordEdit.requestInput();
                    leftButtonLayout.setVisibility(View.GONE);
                    break;
                case 1:
                    verifyCodeView.setEnabled(true);
                    verifyCodeView.reset();
                    setResendEnabled(true);
                    if (verifyCodeResult != null) {
                        verifyCodeResult.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    if (resendCodeButton != null) {
                        resendCodeButton.setEnabled(true);
                    }
                    break;
            }
        }
    };

    public NewSignupFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created here, not in onViewCreated, so the optional helper can be
        // handed the same instance before any view exists.
        presenter = new SignUpPresenterImpl();
        ((SignUpPresenter) presenter).init(null);
        AppFactory appFactory = BinderAppDelegate.getInstance().getPushFactory();
        if (null != appFactory) {
            fragmentHelper = appFactory.createSearchTabView();
        }
        if (fragmentHelper != null) {
            fragmentHelper.setPresenter(presenter);
            fragmentHelper.onCreate(this, savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_signup_layout, container, false);
        if (null != fragmentHelper) {
            fragmentHelper.onViewCreated(this, rootView, savedInstanceState);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((SignUpPresenter) presenter).attachView(this);
        initHeader(view);
        initChooserButtons(view);
        initEmailStep(view);
        initVerifyStep(view);
        initPasswordStep(view);
        initNameStep(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != fragmentHelper) {
            fragmentHelper.onResume(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (null != fragmentHelper) {
            fragmentHelper.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != fragmentHelper) {
            fragmentHelper.onDestroy(this);
        }
    }

    private void initHeader(View view) {
        // init header
        leftButtonLayout = (LinearLayout) view.findViewById(R.id.left_button_layout);
        leftButtonLayout.setOnClickListener(this);
        actionBarTitle = (TextView) view.findViewById(R.id.actionbar_title);
        actionBarTitle.setText(BinderAppDelegate.getBrandedString(R.string.Sign_Up));
        leftIcon = (BrandingImageView) view.findViewById(R.id.left_icon);
        leftIcon.setImageResource(R.drawable.backward);

        leftText = (BrandingTextView) view.findViewById(R.id.left_text);
        leftText.setText(BinderAppDelegate.getBrandedString(cn.com.betalk.R.string.Back));
        // view flipper
        signupViewFlipper = (ViewFlipper) view.findViewById(R.id.signup_viewflipper);
    }

    private void initChooserButtons(View view) {
        // init buttons
        signUpWithEmailButton = (BrandableButton) view.findViewById(R.id.sign_up_with_email_button);
        signUpWithEmailButton.setOnClickListener(this);

        toLogInButton = (BrandingTextView) view.findViewById(R.id.to_log_in);
        toLogInButton.setOnClickListener(this);
    }

    private void initEmailStep(View view) {
        emailEdit = (MXEditText) view.findViewById(R.id.email_edit);
        // Each keystroke goes to onTextChanged, which enables Continue only for a valid address.
        emailEdit.setOnTextChangedListener(this);

        emailContinueButton = (BrandableButton) view.findViewById(R.id.email_continue);
        emailContinueButton.setOnClickListener(this);

        emailError = (TextView) view.findViewById(R.id.email_error);
        view.findViewById(R.id.to_log_in_2).setOnClickListener(this);
    }

    private void initVerifyStep(View view) {
        verifyCodeView = (MXVerifyCodeView) view.findViewById(R.id.verify_email_code);
        // Fires once the code view holds a full code. The view and both resend controls are
        // disabled until the presenter answers through showVerifyEmailSuccess or
        // showVerifyEmailError, so a second request can't start while one is in flight.
        verifyCodeView.setOnCodeFinishListener(new MXVerifyCodeView.OnCodeFinishListener() {
            @Override
            public void onCodeFinish(String code) {
                verificationCode = code;
                showProgress();
                verifyCodeView.setEnabled(false);
                setResendEnabled(false);
                if (null != presenter) {
                    ((SignUpPresenter) presenter).verifyEmailCode(emailEdit.getText(), code);
                }
            }
        });
        verifyCodeResult = (TextView) view.findViewById(R.id.verify_code_result);
        openEmailAppButton = (BrandingTextView) view.findViewById(R.id.open_email_app);
        openEmailAppButton.setOnClickListener(this);
        resendCodeButton = (BrandingButtonWithBorder) view.findViewById(R.id.resend_code_button);
        resendCodeButton.setOnClickListener(this);
    }

    private void initPasswordStep(View view) {
        passwordEdit = (MXEditText) view.findViewById(R.id.sign_up_password_edittext);
        passwordEdit.setOnTextChangedListener(this);
        passwordRulesList = (MXListView) view.findViewById(cn.com.betalk.R.id.password_rules);
        // The adapter starts with no rules and gets them through showPasswordRules; until then
        // validatePassword decides on whatever rules it holds.
        passwordRulesAdapter = new PasswordRuleAdapter(BinderAppDelegate.getContext());
        passwordRulesList.setAdapter(passwordRulesAdapter);

        passwordContinueButton = (BrandableButton) view.findViewById(R.id.password_continue);
        passwordContinueButton.setOnClickListener(this);
    }

    private void initNameStep(View view) {
        firstNameEdit = (MXEditText) view.findViewById(R.id.first_name);
        // Next on the first-name field and Done on the last-name field are what onEditorAction
        // branches on.
        firstNameEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        firstNameEdit.setOnEditorActionListener(this);
        firstNameEdit.setOnTextChangedListener(this);
        lastNameEdit = (MXEditText) view.findViewById(R.id.last_name);
        lastNameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        lastNameEdit.setOnEditorActionListener(this);
        lastNameEdit.setOnTextChangedListener(this);
        startCollaboratingButton = (BrandableButton) view.findViewById(R.id.start_collaborating);
        startCollaboratingButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Moves from the chooser (child 0) to the email step (child 1), where advanceStep clears
        // any earlier email.
        if (v.getId() == R.id.sign_up_with_email_button) {
            advanceStep();
            emailEdit.requestInput();
        } else if (v.getId() == R.id.email_continue) {
            leftButtonLayout.setVisibility(View.VISIBLE);
            if (null != presenter) {
                presenter.sendVerifyCode(emailEdit.getText(), false);
            }
        } else if (v.getId() == R.id.resend_code_button) {
            resendVerificationCode();
        } else if (v.getId() == R.id.password_continue) {
            // Goes from password (child 3) to names (child 4). The back button is hidden so the
            // user can't step back from the name form.
            advanceStep();
            firstNameEdit.requestInput();
            leftButtonLayout.setVisibility(View.GONE);
        } else if (v.getId() == R.id.open_email_app) {
            // Opens a mail composer addressed to the entered email via ACTION_SENDTO with a mailto
            // URI.
            Uri uri = Uri.parse("mailto:" + emailEdit.getText());
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
            startActivity(emailIntent);
        } else if (v.getId() == R.id.to_log_in || v.getId() == R.id.to_log_in_2) {
            // Looks up a flipper in the host activity, not this fragment's own flipper. When the
            // host has more than one page it switches to page 1, otherwise it closes the activity;
            // if there is no such flipper nothing happens.
            ViewFlipper flipper = (ViewFlipper) super.getActivity().findViewById(cn.com.betalk.R.id.flipper);
            if (null != flipper && flipper.getChildCount() > 1) {
                KeyboardUtils.hideKeyboard(getActivity(), flipper);
                flipper.setDisplayedChild(1);
            } else if (null != flipper) {
                getActivity().finish();
            }
        } else if (v.getId() == R.id.left_button_layout) {
            handleBack();
        } else if (v.getId() == R.id.start_collaborating) {
            submitSignup();
        }
        // 刷新标题
        refreshTitle();
    }

    /**
     * Maps the displayed child index to a title. For example, after the verify step advances,
     * child 3 is shown and the title goes back to Sign_Up; an index outside 0 to 4 leaves the
     * title empty.
     */
    private void refreshTitle() {
        if (signupViewFlipper != null) {
            String title = "";
            switch (signupViewFlipper.getDisplayedChild()) {
                case 0: // 选择注册方式
                case 1: // 输入邮箱
                case 3: // 设置密码
                    title = BinderAppDelegate.getBrandedString(R.string.Sign_Up);
                    break;
                case 2: // 输入验证码
                    title = BinderAppDelegate.getBrandedString(R.string.Verify_Email);
                    break;
                case 4: // 设置名字
                    title = BinderAppDelegate.getBrandedString(R.string.Create_Profile);
                    break;
            }
            actionBarTitle.setText(title);
        }
    }

    // 重新发送验证码
    private void resendVerificationCode() {
        if (null != presenter) {
            presenter.sendVerifyCode(emailEdit.getText(), true);
            resendCodeButton.setEnabled(false);
            handler.sendEmptyMessageDelayed(2, 30 * 1000);
        }
    }

    /**
     * Back from child 0 leaves sign-up by showing page 0 of the host's flipper, or by finishing
     * when the host has one page. From the email or code steps it goes back one child. Children 3
     * and 4 have no case here, so back does nothing there.
     */
    private void handleBack() {
        if (signupViewFlipper != null) {
            switch (signupViewFlipper.getDisplayedChild()) {
                case 0: // 选择注册方式
                    ViewFlipper flipper = (ViewFlipper) super.getActivity().findViewById(cn.com.betalk.R.id.flipper);
                    if (null != flipper && flipper.getChildCount() > 1) {
                        KeyboardUtils.hideKeyboard(getActivity(), flipper);
                        flipper.setDisplayedChild(0);
                    } else if (null != flipper) {
                        getActivity().finish();
                    }
                    break;
                case 1: // 输入邮箱
                case 2: // 输入验证码
                    ActivityUtils.hideSoftInput(getActivity());
                    signupViewFlipper.showPrevious();
                    break;
            }
        }
    }

    /**
     * Runs on every edit of the email, password or name fields and enables the Continue or Start
     * button for that step only when its input passes.
     */
    @Override
    public void onTextChanged(MXEditText mxEditText, String text) {
        if (mxEditText.getId() == R.id.email_edit) {
            // Editing clears the error look that showEmailError set: primary color again, and the
            // error text hidden.
            emailEdit.applyColor(BinderAppDelegate.getColor(cn.com.betalk.R.color.mxColorPrimary));
            if (emailError != null) {
                emailError.setVisibility(View.GONE);
            }
            if (emailContinueButton != null) {
                emailContinueButton.setEnabled(UrlUtils.isValidEmail(text));
            }
        } else if (mxEditText.getId() == R.id.sign_up_password_edittext) {
            if (passwordRulesAdapter != null) {
                // Green color and the indicator show only while every current rule passes; any
                // failure disables Continue at once.
                if (passwordRulesAdapter.validatePassword(text)) {
                    passwordContinueButton.setEnabled(true);
                    passwordEdit.setIndicatorVisible(true);
                    passwordEdit.applyColor(BinderAppDelegate.getColor(cn.com.betalk.R.color.password_rule_right));
                } else {
                    passwordContinueButton.setEnabled(false);
                    passwordEdit.setIndicatorVisible(false);
                }
            }
        } else if (mxEditText.getId() == R.id.last_name || mxEditText.getId() == R.id.first_name) {
            // Both names are required: for example, "Ann" with an empty last name keeps the Start
            // button disabled.
            if (TextUtils.isEmpty(firstNameEdit.getText()) || TextUtils.isEmpty(lastNameEdit.getText())) {
                startCollaboratingButton.setEnabled(false);
            } else {
                startCollaboratingButton.setEnabled(true);
            }
        }
    }

    private void showTermsDialog() {
        ActivityUtils.hideSoftInput(getActivity());
        AlertDialogFragment dialog = new AlertDialogFragment.DialogBuilder(getActivity())
                .setTitle(cn.com.betalk.R.string.Terms_of_Service)
                .setMessage(cn.com.betalk.R.string.Before_you_can_complete_registration_you_will_need_to_agree_to_our_terms_of_service_privacy_policy)
                .setNegativeButton(cn.com.betalk.R.string.View_terms_policies, this)
                .setPositiveButton(getString(cn.com.betalk.R.string.I_agree).toUpperCase(), this).create();
        super.showDialog(dialog, TERMS_OF_SERVICE);
    }

    private void showCodeExpiredDialog() {
        ActivityUtils.hideSoftInput(getActivity());
        AlertDialogFragment dialog = new AlertDialogFragment.DialogBuilder(getActivity())
                .setTitle(R.string.Code_Expired)
                .setMessage(R.string.For_security_reasons_we_disabled_your_verification_code)
                .setNegativeButton(R.string.Change_Email, this)
                .setPositiveButton(R.string.Resend_Code, this).create();
        // Not cancelable, so the user must choose between changing the email and resending the
        // code; tapping outside can't leave the code step in a stuck state.
        dialog.setCancelable(false);
        super.showDialog(dialog, CODE_EXPIRED);
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        super.onDialogPositiveClick(dialog);
        if (TERMS_OF_SERVICE.equals(dialog.getTag())) {
            advanceStep();
        } else if (CODE_EXPIRED.equals(dialog.getTag())) {
            // The code view is re-armed first, then a new code is requested, which also restarts
            // the 30-second resend lockout.
            resetVerifyCodeInput();
            resendVerificationCode();
        }
    }

    @Override
    public void onDialogNegativeClick(AlertDialogFragment dialog) {
        super.onDialogNegativeClick(dialog);
        if (TERMS_OF_SERVICE.equals(dialog.getTag())) {
            URL url = BinderAppDelegate.getInstance().getTermsAndPrivacyUrl();
            if (url != null) {
                ActivityUtils.openUrl(getActivity(), url);
            }
        } else if (CODE_EXPIRED.equals(dialog.getTag())) {
            // "Change Email" clears the half-typed code and goes back one child, from code entry
            // to the email step.
            if (null != verifyCodeView) {
                verifyCodeView.reset();
            }
            if (null != signupViewFlipper) {
                signupViewFlipper.showPrevious();
            }
        }
    }

    /**
     * Called when sending the code fails; Continue stays disabled until the next edit runs
     * onTextChanged again.
     */
    private void showEmailError() {
        if (emailError != null) {
            emailError.setVisibility(View.VISIBLE);
        }
        if (emailEdit != null) {
            emailEdit.showErrorState();
        }
        if (emailContinueButton != null) {
            emailContinueButton.setEnabled(false);
        }
    }

    /**
     * Hides the progress started in onCodeFinish, shows the result with a check mark or an error
     * icon, then posts handler message 0 or 1 to act 1500 ms later.
     */
    private void showVerifyResult(boolean success) {
        hideProgress();
        if (verifyCodeResult != null) {
            verifyCodeResult.setVisibility(View.VISIBLE);
            verifyCodeResult.setTextColor(success ? BinderAppDelegate.getColor(cn.com.betalk.R.color.password_rule_right)
                    : BinderAppDelegate.getColor(R.color.password_rule_error));
            verifyCodeResult.setText(success ? BinderAppDelegate.getBrandedString(cn.com.betalk.R.string.Completed)
                    : BinderAppDelegate.getBrandedString(R.string.Invalid_Code));
            if (success) {
                verifyCodeResult.setCompoundDrawablesWithIntrinsicBounds(null,
                        BinderAppDelegate.getDrawable(R.drawable.checkmark), null, null);
            } else {
                verifyCodeResult.setCompoundDrawablesWithIntrinsicBounds(null,
                        BinderAppDelegate.getDrawable(R.drawable.email_error), null, null);
            }
        }

        if (success) {
            handler.sendEmptyMessageDelayed(0, 1500);
        } else {
            handler.sendEmptyMessageDelayed(1, 1500);
        }
    }

    private void setResendEnabled(boolean enabled) {
        if (openEmailAppButton != null) {
            openEmailAppButton.setEnabled(enabled);
        }
        if (resendCodeButton != null) {
            resendCodeButton.setEnabled(enabled);
        }
    }

    @Override
    public void showError(int resId) {
    }

    @Override
    public void navigateToMain() {
    }

    @Override
    public void showAccountNotVerified() {
    }

    /**
     * The argument is not read. Two tip keys are removed from shared preferences before the
     * timeline opens with the current activity's intent, and the sign-up activity is then
     * finished.
     */
    @Override
    public void showSignUpResult(boolean signUp) {
        SharedPrefsUtils.removeValue(BinderAppDelegate.getContext(),
                "start_the_conversation_tips");
        SharedPrefsUtils.removeValue(BinderAppDelegate.getContext(),
                "sharing_content_tips");
        ActivityNavigator.navigateToTimeline(getActivity(), getActivity().getIntent());
        getActivity().finish();
    }

    @Override
    public void showSignUpError(String error) {
    }

    @Override
    public void showPasswordRules(List<Rule> rules) {
        if (passwordRulesAdapter != null) {
            passwordRulesAdapter.setRules(rules);
            passwordRulesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showVerifyCodeSent() {
        showTermsDialog();
    }

    @Override
    public void showSendCodeError(int status) {
        showEmailError();
    }

    @Override
    public void showVerifyEmailSuccess() {
        showVerifyResult(true);
    }

    @Override
    public void showVerifyEmailError(int status) {
        hideProgress();
        // 400 shows Invalid Code inline and 2070 opens the code-expired dialog. Any other status
        // re-arms code entry and resend.
        if (status == 400) {
            showVerifyResult(false);
        } else if (status == 2070) {
            showCodeExpiredDialog();
        } else {
            resetVerifyCodeInput();
        }
    }

    /**
     * Sends the email, the stored verification code, both names and the password in one request;
     * the result comes back through showSignUpResult.
     */
    private void submitSignup() {
        if (null != presenter) {
            presenter.signUpWithVerifyCode(emailEdit.getText(), verificationCode,
                    firstNameEdit.getText(), lastNameEdit.getText(), passwordEdit.getText(), "");
        }
    }

    /**
     * Public entry point that asks the presenter for the password rules; the answer arrives in
     * showPasswordRules.
     */
    public void startSignup() {
        if (null != presenter) {
            presenter.requestPasswordRules();
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (lastNameEdit != null) {
                lastNameEdit.requestInput();
            }
        } else if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitSignup();
        }
        // Returns false so the IME event is not consumed and the editor's default handling still
        // runs after the focus move or submit.
        return false;
    }

    /**
     * Shows the next child, then prepares the step just reached by clearing its inputs. For
     * example, from email (1) to code (2) it re-arms the code view and locks resend for 30
     * seconds.
     */
    private void advanceStep() {
        if (signupViewFlipper != null) {
            signupViewFlipper.showNext();
            switch (signupViewFlipper.getDisplayedChild()) {
                case 1: // 输入邮箱
                    if (emailEdit != null) {
                        emailEdit.clearText();
                    }
                    break;
                case 2: // 输入验证码
                    // resetVerifyCodeInput enables both resend controls, and the lines after it
                    // disable only the resend button again, so "open email app" stays usable
                    // during the 30-second wait.
                    resetVerifyCodeInput();
                    if (resendCodeButton != null) {
                        resendCodeButton.setEnabled(false);
                        handler.sendEmptyMessageDelayed(2, 30 * 1000);
                    }
                    break;
                case 3: // 设置密码
                    // Removes a pending re-enable for the resend button, since the code step is no
                    // longer showing.
                    handler.removeMessages(2);
                    if (passwordEdit != null) {
                        passwordEdit.clearText();
                    }
                    break;
                case 4: // 设置名字
                    if (firstNameEdit != null) {
                        firstNameEdit.clearText();
                    }
                    if (lastNameEdit != null) {
                        lastNameEdit.clearText();
                    }
                    break;
            }
            refreshTitle();
        }
    }

    /**
     * Used on reaching the code step, on an unhandled verify error, and before a resend from the
     * expired dialog: enables and clears the code view, enables both resend controls and hides the
     * last result.
     */
    private void resetVerifyCodeInput() {
        if (verifyCodeView != null) {
            verifyCodeView.setEnabled(true);
            verifyCodeView.reset();
        }
        setResendEnabled(true);
        if (verifyCodeResult != null) {
            verifyCodeResult.setVisibility(View.GONE);
        }
    }
}

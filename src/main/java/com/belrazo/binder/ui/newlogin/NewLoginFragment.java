/*
 * Runs a password sign-in screen: it inflates the layout, wires the back control, the email and
 * password fields and three buttons, and registers itself as the view of a PasswordLoginPresenter.
 * The presenter is created in onCreate, before onCreateView, so that initViews can attach this
 * fragment once the widgets exist. Typing in either field toggles the login button. The keyboard's
 * Done key and the login button both run doLogin, which needs a network connection and a
 * valid-looking email before it passes the credentials to the presenter. The presenter answers
 * through showError or navigateToMain.
 */
package com.belrazo.binder.ui.newlogin;

import android.os.Bundle;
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
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.branding.widget.BrandingButtonWithBorder;
import com.belrazo.binder.ui.branding.widget.BrandingImageView;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.branding.widget.base.BrandableButton;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.login.ForgotPasswordFragment;
import com.belrazo.binder.ui.login.LoginPresenter2;
import com.belrazo.binder.ui.login.LoginView;
import com.belrazo.binder.ui.login.PasswordLoginPresenter;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.UrlUtils;
import com.belrazo.util.Log;

/**
 * Serves as the click, editor-action and text-change listener for its own widgets, and as the
 * LoginView the presenter calls back into.
 */
public class NewLoginFragment extends BaseFragment3<LoginPresenter2> implements View.OnClickListener, TextView.OnEditorActionListener, LoginView, MXEditText.TextChangeListener {
    private static final String TAG = NewLoginFragment.class.getSimpleName();
    private LinearLayout leftButtonLayout;
    private TextView actionbarTitle;
    private BrandingImageView leftIcon;
    private TextView leftText;

    private TextView errorMsgText;
    private TextView forgetPasswordText;
    private MXEditText emailEdit;
    private MXEditText passwordEdit;
    private BrandableButton loginButton;
    private BrandingButtonWithBorder othersButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter must exist before initViews runs, or the attachView step there is skipped
        // and login requests are silently dropped.
        this.presenter = new PasswordLoginPresenter();
        presenter.init(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves adding the view to the container to the fragment
        // machinery.
        View view = inflater.inflate(R.layout.fragment_login_layout, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        leftButtonLayout = (LinearLayout) view.findViewById(R.id.left_button_layout);
        leftButtonLayout.setOnClickListener(this);
        actionbarTitle = (TextView) view.findViewById(R.id.actionbar_title);
        actionbarTitle.setText(BinderAppDelegate.getBrandedString(R.string.Log_In));
        leftIcon = (BrandingImageView) view.findViewById(R.id.left_icon);
        leftIcon.setImageResource(R.drawable.backward);
        leftText = (BrandingTextView) view.findViewById(R.id.left_text);
        leftText.setText(BinderAppDelegate.getBrandedString(cn.com.betalk.R.string.Back));

        errorMsgText = (TextView) view.findViewById(R.id.text_error_msg);
        emailEdit = (MXEditText) view.findViewById(R.id.login_email);
        // onEditorAction branches on these IME action ids (Next for email, Done for password), so
        // changing them changes what the keyboard keys do.
        emailEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        ((MXEditText) emailEdit).setOnEditorActionListener(this);
        ((MXEditText) emailEdit).setOnTextChangedListener(this);
        passwordEdit = (MXEditText) view.findViewById(R.id.login_password);
        ((MXEditText) passwordEdit).setOnTextChangedListener(this);
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        ((MXEditText) passwordEdit).setOnEditorActionListener(this);
        forgetPasswordText = (BrandingTextView) view.findViewById(R.id.text_forget_password);
        forgetPasswordText.setOnClickListener(this);
        loginButton = (BrandableButton) view.findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);
        othersButton = (BrandingButtonWithBorder) view.findViewById(R.id.login_others);
        othersButton.setOnClickListener(this);
        // The view is attached only after every widget field is assigned, so presenter callbacks
        // such as showError can use errorMsgText and emailEdit.
        if (presenter != null) {
            presenter.attachView(this);
        }

    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id, and clicks from any unlisted id are ignored.
        switch (v.getId()) {
            case R.id.login_button:
                doLogin();
                break;
            case R.id.text_forget_password:
                openForgotPassword();
                break;
            case R.id.login_others:
                ActivityUtils.startActivity(BinderAppDelegate.getContext(), MXStackActivity.class, OtherLoginOptionsFragment.class, null);
                break;
            case R.id.left_button_layout:
                goBack();
                break;
            default:
                break;
        }

    }

    private void openForgotPassword() {
        // The fragment is passed with request code 10001, so any result handling must match that
        // code.
        ActivityUtils.startActivityForResult(getActivity(), this, 10001, ActivityNavigator.getActivityClass(8), ForgotPasswordFragment.class.getName(), null);
    }


    @Override
    public void showError(int errorCode) {
        Log.d(TAG, "showLoginError(), errorCode={}", errorCode);
        // Only INVISIBLE is switched to VISIBLE, so a text hidden another way stays hidden while
        // its content still changes.
        if (errorMsgText.getVisibility() == View.INVISIBLE) {
            errorMsgText.setVisibility(View.VISIBLE);
        }
        // The codes are tested in order, and any unmatched code, such as 500, falls through to the
        // incorrect email or password message. Code 1234 comes from doLogin and is formatted with
        // the typed email.
        if (errorCode == 3000) {
            errorMsgText.setText(getResources().getString(cn.com.betalk.R.string.Err_User_Not_Online));
        } else if (errorCode == 2010) {
            errorMsgText.setText(getResources().getString(cn.com.betalk.R.string.Msg_org_expired));
        } else if (errorCode == 1234) {
            // 1234 is the local code for an invalid email address
            errorMsgText.setText(getString(cn.com.betalk.R.string.Invalid_email_address, emailEdit.getText()));
        } else {
            errorMsgText.setText(getResources().getString(R.string.Incorrect_Email_Or_Password));
        }
    }

    @Override
    public void navigateToMain() {
        ActivityNavigator.navigateToTimeline(getActivity(), getActivity().getIntent());
        // Finishing after starting the timeline removes the login activity, so Back does not
        // return to it.
        getActivity().finish();
    }

    @Override
    public void showAccountNotVerified() {

    }

    private void goBack() {
        // With more than one flipper child, the keyboard is hidden and the first child is shown.
        // With a single child the activity is finished. If no flipper is found, nothing happens.
        ViewFlipper flipper = (ViewFlipper) super.getActivity().findViewById(cn.com.betalk.R.id.flipper);
        if (flipper != null && flipper.getChildCount() > 1) {
            KeyboardUtils.hideKeyboard(getActivity(), flipper);
            flipper.setDisplayedChild(0);
        } else if (flipper != null) {
            getActivity().finish();
        }
    }


    @Override
    public void onTextChanged(MXEditText v, String oldText) {
        // Runs for a change in either field and enables login only when both are non-empty. For
        // example, an email with an empty password disables the button. The isEnabled checks skip
        // redundant setEnabled calls.
        if (TextUtils.isEmpty(emailEdit.getText()) || TextUtils.isEmpty(passwordEdit.getText())) {
            if (loginButton.isEnabled()) {
                loginButton.setEnabled(false);
            }
        } else {

            if (!loginButton.isEnabled()) {
                loginButton.setEnabled(true);
            }
        }
    }

    private void doLogin() {
        // When offline, the method returns without any feedback and without hiding the keyboard.
        if (KeyboardUtils.isNetworkConnected(getContext())) {
            KeyboardUtils.hideKeyboard(getActivity(), getView());

            // An email that fails validation is reported locally as error 1234, and the presenter
            // is not called.
            if (!UrlUtils.isValidEmail(emailEdit.getText())) {
                showError(1234);

            } else {
                if (presenter != null) {
                    presenter.login(emailEdit.getText().toString(), passwordEdit.getText().toString(), true);
                }

            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Next reveals the password field's content layout, and Done submits like the login
        // button. Returning false leaves the event unconsumed, so the default editor handling
        // still runs.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (passwordEdit != null) {
                passwordEdit.showContentLayout();
            }
        } else if (actionId == EditorInfo.IME_ACTION_DONE) {
            doLogin();
        }
        return false;

    }
}

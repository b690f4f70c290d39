/*
 * Email and password form shown inside the login activity's flipper. It owns a
 * PasswordLoginPresenter and acts as its LoginView, and an optional helper built by the app
 * factory receives the presenter and is fed this fragment's lifecycle calls and activity results.
 * Input is checked locally before the presenter is asked to log in. When the presenter calls
 * showAccountNotVerified, a handler checks the client connection once a second; once connected it
 * logs in again with false as the last argument, and after ten retries it shows an error.
 */
package com.belrazo.binder.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.R;
import com.belrazo.binder.model.ClientProvider;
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
import com.belrazo.isdk.IsdkClient;
import com.belrazo.util.Log;

import java.net.URL;

public class LoginFragment extends BaseFragment3<LoginPresenter2> implements
        View.OnClickListener,
        TextView.OnEditorActionListener,
        LoginView {

    private static final String TAG = LoginFragment.class.getSimpleName();

    private EditText emailInput;
    private EditText passwordInput;
    private Button loginButton;
    private SearchTabView authHelper;
    /**
     * Counts the one-second retries left before the poll gives up, and is reset to 10 once the
     * error is shown. Example: the first check and ten delayed retries cover about ten seconds,
     * and then error 3000 appears.
     */
    private int retryCount = 10;
    /**
     * Bound to the Looper of the thread that constructs the fragment. Every message runs one
     * connection check, whatever its what value.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(ClientProvider.getInstance().getConnectionState() != IsdkClient.ConnectionState.CONNECTED) {
                if(retryCount == 0) {
                    hideLoading();
                    showError(3000);
                    retryCount = 10;
                }else {
                    handler.sendEmptyMessageDelayed(100, 1000);
                    retryCount--;
                }
            }else {
                // Once connected, the login is retried with the current field contents; retryCount
                // keeps its current value on this path.
                presenter.login(emailInput.getText().toString(), passwordInput.getText().toString(), false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created and initialized here, handed to the helper, and attached to
        // this view only in onViewCreated.
        presenter = new PasswordLoginPresenter();
        presenter.initialize(null);
        AppFactory appFactory = BinderAppDelegate.getInstance().getPushFactory();
        if (appFactory != null) {
            authHelper = appFactory.createSearchTabView();
        }
        // authHelper stays null when there is no app factory or the factory returns null, and
        // every forwarding call checks for that.
        if (authHelper != null) {
            authHelper.setPresenter(presenter);
            authHelper.onCreate(this, savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onResume() {
        if (authHelper != null) {
            authHelper.onResume(this);
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (authHelper != null) {
            authHelper.onViewCreated(this, view, savedInstanceState);
        }

        if (presenter != null)
            presenter.attachView(this);

        emailInput = (EditText) view.findViewById(R.id.edt_email);
        passwordInput = (EditText) view.findViewById(R.id.edt_password);

        emailInput.setOnEditorActionListener(this);
        emailInput.setFocusable(true);
        emailInput.requestFocus();

        passwordInput.setOnEditorActionListener(this);
        loginButton = (Button) view.findViewById(R.id.button_login);
        loginButton.setOnClickListener(this);

        Button btnForgetPwd = (Button) view.findViewById(R.id.btn_forget_password);
        if (btnForgetPwd != null) {
            btnForgetPwd.setOnClickListener(this);
        }

        ImageButton btnBack = (ImageButton) view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        Button btnOtherLogin = (Button) view.findViewById(R.id.btn_other_login);
        if(btnOtherLogin != null) {
            btnOtherLogin.setOnClickListener(this);
        }

        // When the flag is off, the whole other_login container is hidden, not just the button.
        if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_other_login_option)) {
            view.findViewById(R.id.other_login).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (authHelper != null) {
            authHelper.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void showLoading() {
        ProgressHud.show(getActivity(), getString(R.string.Logging_In));
    }

    @Override
    public void showError(int errorCode) {
        Log.d(TAG, "showLoginError(), errorCode={}", errorCode);
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
        builder.setTitle(getResources().getString(R.string.Log_In_Failed));
        // 3000 comes from the connection poll and shows the not-online text. 1234 comes from
        // attemptLogin's email check and puts the typed address into the message. 2010 shows the
        // org-expired text, and any other code shows the incorrect email or password text.
        if(errorCode == 3000) {
            builder.setMessage(getResources().getString(R.string.Err_User_Not_Online));
        }else if (errorCode == 2010) {
            builder.setMessage(getResources().getString(R.string.Msg_org_expired));
        }else if(errorCode == 1234){
            builder.setMessage(getString(R.string.Invalid_email_address,emailInput.getText().toString()));
        }else {
            builder.setMessage(getResources().getString(R.string.Incorrect_email_or_password_Please_verify_and_try_again));
        }
        builder.setPositiveButton(R.string.OK, this);
        super.showDialog(builder.create(), "login_failed_dialog");
    }

    @Override
    public void showAccountNotVerified(){
        // Starts the connection poll at once; it reposts itself every second until the client is
        // connected or the retries run out.
        handler.sendEmptyMessage(100);
    }

    @Override
    public void navigateToMain() {
        Log.d(TAG, "navigateToMain()");
        // Hands the host activity's intent to the timeline and finishes the host activity, not
        // just this fragment.
        ActivityNavigator.navigateToTimeline(getActivity(), getActivity().getIntent());
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        if (authHelper != null) {
            authHelper.onDestroy(this);
        }
        // Removes pending polls so the handler does not touch the fields or the presenter after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean ret = false;
        // Only the Done action submits; other editor actions return false and keep their default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            attemptLogin();
            ret = true;
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.button_login == id) {
            attemptLogin();
        } else if (R.id.btn_forget_password == id) {
            openForgotPassword();
        } else if (R.id.btn_back == id) {
            goBack();
        } else if(id == R.id.btn_other_login){
            openOtherLogin();
        }
    }

    private void openOtherLogin(){
        URL url = BinderAppDelegate.getInstance().getSsoLoginUrl();
        if(url != null){
            ActivityUtils.openUrl(getActivity(), url);
        }
    }

    private void goBack() {
        ViewFlipper flipper = (ViewFlipper) super.getActivity().findViewById(R.id.flipper);
        // With more than one flipper child, the keyboard is hidden and the landing page is shown.
        // A flipper with a single child finishes the activity, and a missing flipper means nothing
        // happens.
        if (flipper != null && flipper.getChildCount() > 1) {
            KeyboardUtils.hideKeyboard(getActivity(), flipper);
            flipper.setDisplayedChild(0);
        } else if(flipper != null){
            getActivity().finish();
        }
    }

    private void openForgotPassword() {
        // The host activity forwards results to this fragment only while the login form is the
        // child being shown.
        ActivityUtils.startFragmentForResult(getActivity(), this, 10001, ActivityNavigator.getActivityClass(8), ForgotPasswordFragment.class.getName(), null);
    }

    private void attemptLogin() {

        // With no network the attempt is dropped silently, before the keyboard is hidden.
        if (!KeyboardUtils.isNetworkAvailable(getContext())) {
            return;
        }

        KeyboardUtils.hideKeyboard(getActivity(), getView());

        // The checks run in order: an empty email focuses the email field, an empty password
        // focuses the password field, and an invalid address shows error 1234. Only after all
        // three pass is the presenter asked to log in, with true as the last argument.
        if (TextUtils.isEmpty(emailInput.getText())) {
            emailInput.requestFocus();
        } else if (TextUtils.isEmpty(passwordInput.getText())) {
            passwordInput.requestFocus();
        } else if (!UrlUtils.isValidEmail(emailInput.getText().toString())) {
            showError(1234);
        } else {
            // Start the login progress
            if (presenter != null) {
                presenter.login(emailInput.getText().toString(), passwordInput.getText().toString(), true);
            }
        }
    }
}

/*
 * Lets the user change a password using old, new and confirm fields. When the view is created it
 * asks its presenter for the password rules, then checks the new password against them on every
 * edit and focus gain. That check tints the field, shows or hides the rules list and enables or
 * disables the Done text. Done runs local checks and hands the old and new passwords to the
 * presenter, whose result comes back through onPasswordChanged or showError. The presenter is
 * created and initialized in onCreate. The view is attached only after the rules adapter exists,
 * because the rules callback writes into that adapter.
 */
package com.belrazo.binder.ui.settings;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.login.PasswordRuleAdapter;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.vo.Rule;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXListView;

import java.util.List;

/**
 * <p>This is the password change page</p>
 */
public class ChangePasswordFragment extends BaseFragment3<PasswordContract.ChangePasswordPresenter>
        implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, ActionBarListenerProvider, PasswordContract.ChangePasswordView {

    /**
     * These three inputs are read by submit; only the new-password field gets the text watcher and
     * focus listener.
     */
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;

    /**
     * Set when the action bar listener's configure runs; onTextChanged null-checks it because
     * configure may not have run yet.
     */
    private ActionBarView actionBar;
    private LinearLayout passwordRulesLayout;
    private MXListView passwordRulesList;
    /**
     * Holds the rules delivered by the presenter and answers validatePassword for both the text
     * watcher and the focus listener.
     */
    private PasswordRuleAdapter ruleAdapter;

    private AlertDialogFragment alertDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before onViewCreated attaches the view and loads the rules.
        presenter = new ChangePasswordPresenterImpl();
        presenter.init(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView= inflater.inflate(R.layout.fragment_change_pass, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        oldPasswordEdit = (EditText) view.findViewById(R.id.et_old_pwd);
        newPasswordEdit = (EditText) view.findViewById(R.id.et_new_pwd);
        // Starts in the neutral style; the right or error backgrounds are applied only once the
        // text is checked.
        newPasswordEdit.setBackgroundResource(R.drawable.edittext_password_rule_normal);
        confirmPasswordEdit = (EditText) view.findViewById(R.id.et_new_pwd_confirm);

        passwordRulesLayout = (LinearLayout) view.findViewById(R.id.password_rules_layout);
        // Hidden until the new password fails validation against the rules.
        passwordRulesLayout.setVisibility(View.GONE);

        // add password rules
        passwordRulesList = (MXListView) view.findViewById(R.id.password_rules);
        ruleAdapter = new PasswordRuleAdapter(BinderAppDelegate.getContext());
        passwordRulesList.setAdapter(ruleAdapter);

        newPasswordEdit.addTextChangedListener(this);
        newPasswordEdit.setOnFocusChangeListener(this);

        // Attach before loadPasswordRules so the rules callback finds a view, and ruleAdapter is
        // already set for setPasswordRules to fill.
        presenter.attachView(this);
        presenter.loadPasswordRules();
    }


    @Override
    public ActionBarListener getActionBarListener(boolean isTablet) {
        // The returned listener stores the bar in actionBar so the text watcher can enable or
        // disable the Done text later.
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionBar = actionbar;

                actionbar.setTitle(R.string.Change_Password);
                actionbar.setBackButton(R.string.Back);
                actionbar.setRightText(R.string.Done);
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The left id is the Back button and the right id is the Done text set up in configure.
        if (id == R.id.btn_left_text) {
            goBack();
        } else if (id == R.id.btn_right_text) {
            submit();
        }
    }

    @Override
    public void showError(int code, String message) {
        // Code 400 shows the mismatch alert, and 3000 closes the page the same way a success does;
        // any other code shows the given message as is.
        if (code == 400) {
            // Password mismatch
            showAlert(getString(R.string.Failed), getString(R.string.Failed_Password_Not_Match));
        } else if (code == 3000) {
            goBack();
        } else {
            showErrorMessage(message);
        }
    }

    @Override
    public void onPasswordChanged() {
        goBack();
    }

    private void goBack() {
        if (KeyboardUtils.isTablet(getContext())) {
            ActivityUtils.finishActivity(getActivity());
        } else {
            ActivityUtils.finishActivity(getActivity());
        }
    }

    /**
     * Checks run in order and stop at the first failure. An empty field (old, then new, then
     * confirm) gets focus; after that, a new password under 6 characters and then a confirm
     * mismatch each show an alert. For example, new "abc12" with confirm "abc12" fails the length
     * check before matching is tested. The presenter is called only when every check passes.
     */
    private void submit() {
        ActivityUtils.hideKeyboard(getActivity());

        CharSequence old = oldPasswordEdit.getText();
        if (TextUtils.isEmpty(old)) {
            oldPasswordEdit.requestFocus();
            return;
        }

        CharSequence pw = newPasswordEdit.getText();
        if (TextUtils.isEmpty(pw)) {
            newPasswordEdit.requestFocus();
            return;
        }

        CharSequence confirmPW = confirmPasswordEdit.getText();
        if (TextUtils.isEmpty(confirmPW)) {
            confirmPasswordEdit.requestFocus();
            return;
        }

        if (pw.length() < 6) {
            showAlert(getString(R.string.Error), getString(R.string.Err_Password_Min));
            return;
        }

        if (!TextUtils.equals(pw, confirmPW)) {
            showAlert(getString(R.string.Error), getString(R.string.Err_Password_Not_Match));
        } else {
            if (presenter != null) {
                // Converted to String because the fields hand back Editable text.
                presenter.changePassword(old.toString(), pw.toString());
            }
        }
    }

    private void showAlert(String title, String msg) {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
        builder.setMessage(msg);
        builder.setTitle(title);
        // Passing this routes the OK press to this fragment's onClick.
        builder.setPositiveButton(R.string.OK, this);

        Bundle data = new Bundle();
        builder.setExtras(data);
        alertDialog = builder.create();
        // The dialog is shown under the "alert_dlg" tag through the base fragment.
        super.showDialog(alertDialog, "alert_dlg");
    }


    @Override
    public void setPasswordRules(List<Rule> rules) {
        ruleAdapter.setRules(rules);
        // Needed so the list redraws with the rules just set.
        ruleAdapter.notifyDataSetChanged();
    }

    // TextWatcher
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Runs on each edit of the new password. Valid text enables Done, hides the rules and, if the
     * field has focus, applies the right color and background. Invalid text disables Done, shows
     * the rules and, with focus, applies gray text and the error background. Until the adapter
     * exists nothing changes.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (ruleAdapter != null) {
            if (ruleAdapter.validatePassword(s.toString())) {
                if (actionBar != null) {
                    actionBar.setRightButtonTextEnable(true);
                }

                if (newPasswordEdit.hasFocus()) {
                    newPasswordEdit.setTextColor(BinderAppDelegate.getColor(R.color.password_rule_right));
                    newPasswordEdit.setBackgroundResource(R.drawable.edittext_password_rule_right);
                }

                if (passwordRulesLayout != null) {
                    passwordRulesLayout.setVisibility(View.GONE);
                }
            } else {
                if (actionBar != null) {
                    actionBar.setRightButtonTextEnable(false);
                }

                if (newPasswordEdit.hasFocus()) {
                    newPasswordEdit.setTextColor(BinderAppDelegate.getColor(R.color.gray_dark));
                    newPasswordEdit.setBackgroundResource(R.drawable.edittext_password_rule_error);
                }

                // Visibility is changed only when the list is not already visible.
                if (passwordRulesLayout != null && passwordRulesLayout.getVisibility() != View.VISIBLE) {
                    passwordRulesLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Applies the same right or error background and rule visibility as the text watcher, but only
     * when the field gains focus, and leaves the text color untouched; losing focus keeps the
     * current style.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && ruleAdapter != null) {
            if (ruleAdapter.validatePassword(((EditText) v).getText().toString())) {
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

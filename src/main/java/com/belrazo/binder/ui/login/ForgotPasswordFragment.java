package com.belrazo.binder.ui.login;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

/**
 * "Forgot password" from the login screens (request 10001). The client has no request that
 * resets a password, so the e-mail entered is taken to the server's reset page in the browser;
 * the screen then closes with RESULT_OK.
 */
public class ForgotPasswordFragment extends BaseFragment2 implements View.OnClickListener,
        ActionBarListenerProvider {

    private EditText emailView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emailView = (EditText) view.findViewById(R.id.et_email);
    }

    @Override
    public ActionBarListener getActionBarListener(boolean rootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Password);
                actionbar.setBackButton(R.string.Cancel);
                actionbar.setRightText(R.string.Send);
                actionbar.showRightFlipper();
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            ActivityUtils.finishActivity(getActivity());
        } else if (id == R.id.btn_right_text) {
            String email = emailView.getText().toString().trim();
            if (TextUtils.isEmpty(email)) {
                ActivityUtils.showToast(getActivity(), R.string.Enter_Email);
                return;
            }
            String url = Uri.parse(BinderAppDelegate.getInstance().getServerUrl()).buildUpon()
                    .appendPath("forgot-password").appendQueryParameter("email", email).build().toString();
            ActivityUtils.openUrl(getActivity(), url);
            ActivityUtils.finishWithResult(getActivity(), Activity.RESULT_OK, null);
        }
    }
}

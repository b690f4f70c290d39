/*
 * Shows a static layout under an action bar with Cancel and Send. Send opens the reset page from
 * BinderAppDelegate in the browser and closes the screen with RESULT_OK and no data; Cancel closes
 * it without a result.
 */
package com.belrazo.binder.ui.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

/**
 * "Forgot password" from the login screens (request 10001). The client has no request that
 * resets a password, so Send opens the server's reset page in the browser; the screen then closes
 * with RESULT_OK.
 */
public class ForgotPasswordFragment extends BaseFragment2 implements View.OnClickListener,
        ActionBarListenerProvider {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        return rootView;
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
            // The browser is a separate activity, so the page stays open after this screen
            // finishes on the next line.
            ActivityUtils.openUrl(getActivity(), String.valueOf(BinderAppDelegate.getInstance().getResetPasswordUrl()));
            // No data intent, so the caller gets only the result code.
            ActivityUtils.finishWithResult(getActivity(), Activity.RESULT_OK, null);
        }
    }
}

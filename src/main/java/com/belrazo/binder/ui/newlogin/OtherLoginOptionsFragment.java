/*
 * Shows a login screen that offers SSO sign-in and a back button. A PasswordLoginPresenter and an
 * optional SearchTabView helper are set up in onCreate, and each lifecycle call is passed to the
 * helper when it exists. After onViewCreated wires the header and the SSO button, clicks either
 * open the SSO URL from the app delegate in a browser or close the hosting activity.
 */
package com.belrazo.binder.ui.newlogin;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.AppFactory;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.branding.widget.BrandingButtonWithBorder;
import com.belrazo.binder.ui.branding.widget.BrandingImageView;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.login.LoginPresenter2;
import com.belrazo.binder.ui.login.PasswordLoginPresenter;
import com.belrazo.binder.ui.pager2.SearchTabView;
import com.belrazo.binder.ui.util.ActivityUtils;

import java.net.URL;

/**
 * The fragment is its own click listener and branches on the clicked view's id.
 */
public class OtherLoginOptionsFragment extends BaseFragment3<LoginPresenter2> implements View.OnClickListener {

    //ActionBar
    private LinearLayout leftButtonLayout;
    private BrandingImageView leftIcon;
    private TextView leftText;
    private TextView actionBarTitle;

    private SearchTabView fragmentHelper;
    private BrandingButtonWithBorder ssoLoginButton;

    public OtherLoginOptionsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is initialised with null. The helper exists only when the app delegate's
        // push factory supplies one, so each lifecycle forward checks it for null.
        presenter = new PasswordLoginPresenter();
        ((LoginPresenter2) presenter).init(null);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated here, but the helper gets the view only in onViewCreated, after
        // this returns.
        View view = inflater.inflate(R.layout.fragmet_other_log_in_options, container, false);
        return view;
    }

    /**
     * The helper is told about the view before the header is wired. The back button and title are
     * always wired, while the SSO button is optional in the layout.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (null != fragmentHelper) {
            fragmentHelper.onViewCreated(this, view, savedInstanceState);
        }
        //init header
        leftButtonLayout = (LinearLayout) view.findViewById(R.id.left_button_layout);
        leftButtonLayout.setOnClickListener(this);
        actionBarTitle = (TextView) view.findViewById(R.id.actionbar_title);
        actionBarTitle.setText(BinderAppDelegate.getBrandedString(R.string.Log_In));

        leftIcon = (BrandingImageView) view.findViewById(R.id.left_icon);
        leftIcon.setImageResource(R.drawable.backward);

        leftText = (BrandingTextView) view.findViewById(R.id.left_text);
        leftText.setText(BinderAppDelegate.getBrandedString(cn.com.betalk.R.string.Back));

        // SSO
        ssoLoginButton = (BrandingButtonWithBorder) view.findViewById(R.id.btn_sso_login);
        // The button may be missing from the layout, so its listener is attached only when it is
        // found.
        if (ssoLoginButton != null) {
            ssoLoginButton.setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != fragmentHelper) {
            fragmentHelper.onResume(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_sso_login) {
            openSsoLogin();
        } else if (v.getId() == R.id.left_button_layout) {
            // Back closes the whole hosting activity rather than popping this fragment.
            getActivity().finish();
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

    /**
     * Does nothing when the delegate has no SSO URL; otherwise ActivityUtils opens it from the
     * hosting activity.
     */
    private void openSsoLogin() {
        URL url = BinderAppDelegate.getInstance().getSsoLoginUrl();
        if (url != null)
            ActivityUtils.openUrl(getActivity(), url);
    }
}

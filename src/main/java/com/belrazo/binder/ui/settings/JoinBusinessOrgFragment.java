/*
 * Shows an invitation to join an organization named in the arguments, with Join, Decline and Skip
 * actions. onCreate builds and starts its own JoinBusinessOrgPresenterImpl and reads the org id
 * and name. onViewCreated fills in the message and attaches the presenter. Join and Decline hand
 * the org id to the presenter, which then either closes this screen or asks for email verification
 * through navigateToEmailVerification.
 */
package com.belrazo.binder.ui.settings;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

public class JoinBusinessOrgFragment extends BaseFragment3<JoinBusinessOrgPresenter>
        implements View.OnClickListener,
        ActionBarListenerProvider,
        JoinBusinessOrgView {

    public static String TAG = "JoinBusinessOrgFragment";
    private String orgId;
    private String orgName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new JoinBusinessOrgPresenterImpl();
        presenter.start(null);

        // getArguments() must be non-null. A missing id reaches the presenter as null, which only
        // logs it.
        orgId = (String) getArguments().get(JoinBusinessOrgActivity.EXTRA_ORG_ID);
        orgName = (String) getArguments().get(JoinBusinessOrgActivity.EXTRA_ORG_NAME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_join_business_org, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvSentEmail = (TextView) view.findViewById(R.id.tv_sent_email);
        // The org name is inserted into the string resource and rendered with Html.fromHtml.
        tvSentEmail.setText(Html.fromHtml(getString(R.string.the_administrator_of_x_org_has_invited_you_to_join_the_business_edition, orgName)));
        view.findViewById(R.id.decline_btn).setOnClickListener(this);
        view.findViewById(R.id.join_now_btn).setOnClickListener(this);

        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.decline_btn) {
            declineOrg();
        } else if (id == R.id.join_now_btn) {
            joinOrg();
        } else if (id == R.id.btn_right_text) {
            onSkip();
        }
    }

    public void onSkip() {
        ActivityUtils.finishActivity(getActivity());
    }

    public void joinOrg() {
        if (presenter != null) {
            presenter.joinOrg(orgId);
        }
    }

    public void declineOrg() {
        if (presenter != null) {
            presenter.declineOrg(orgId);
        }
    }

    @Override
    public void navigateToEmailVerification() {
        // Writes 101 into this fragment's own arguments and passes the whole bundle on, so the
        // verification screen gets extra_email_verify_from together with whatever
        // JoinBusinessOrgActivity extras the bundle holds.
        getArguments().putInt("extra_email_verify_from", 101);
        EmailVerificationActivity.start(getActivity(), getArguments());
    }

    @Override
    public void close() {
        // Called by the presenter after accept or decline ends, whether it succeeded or failed.
        ActivityUtils.finishActivity(getActivity());
    }

    @Override
    public ActionBarListener getActionBarListener(boolean rootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.join_business_org);
                actionbar.hideLeftSwitcher();
                actionbar.setRightText(R.string.Skip);
            }
        };
    }
}

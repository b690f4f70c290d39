/*
 * Shows the account's plan as a preference screen holding one PackPreference. onCreatePreferences
 * loads the list and hides the pack choice. Once the view exists, a posted task fills in the plan
 * title from the profile's org type and clears the limitations.
 */
package com.belrazo.binder.ui.billing;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;

/**
 * The user's plan (YourPlanActivity, opened from the Plan row of Settings). It shows the plan the
 * account has; no purchase is made here, so a free account stays on its free plan.
 */
public class YourPlanFragment extends PreferenceFragmentCompat {

    private PackPreference packPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The preference list needs a preference theme, which the app theme does not name.
        getActivity().getTheme().applyStyle(R.style.PreferenceThemeOverlay_v14_Material, false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_your_plan, rootKey);
        // The XML must hold a PackPreference keyed pref_plan_pack, or the cast or the next line
        // fails.
        packPreference = (PackPreference) findPreference("pref_plan_pack");
        // The plan is shown without the pack choice.
        packPreference.setNeedHideView(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The pack views exist once the list has bound its rows.
        getListView().post(new Runnable() {
            @Override
            public void run() {
                // The task can run after the fragment has been detached; isAdded guards getString,
                // which needs an attached fragment.
                if (isAdded()) {
                    packPreference.setPlanTitle(getPlanTitle(MyProfileInteractorImpl.getInstance().getOrgType()));
                    packPreference.setPlanLimitations(null);
                }
            }
        });
    }

    /**
     * The same names as the Plan row of Settings; an account without an org type is an
     * individual one.
     */
    private String getPlanTitle(String orgType) {
        // A null org type counts as individual free, and any org type not named here falls through
        // to business pro.
        if (orgType == null || "belrazo-business-single".equals(orgType)) {
            return getString(R.string.individual_free);
        } else if ("belrazo-business-free".equals(orgType)) {
            return getString(R.string.business_free);
        }
        return getString(R.string.business_pro);
    }
}

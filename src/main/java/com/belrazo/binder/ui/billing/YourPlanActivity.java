/*
 * An activity that hosts the plan fragment in a stack container. It looks the fragment up by a
 * fixed tag so the same instance is kept across recreation.
 */
package com.belrazo.binder.ui.billing;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.ui.common.MXStackActivity;

public class YourPlanActivity extends MXStackActivity {
    private YourPlanFragment planFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initPrimaryFragment(Bundle savedInstanceState) {
        // On a fresh start, a new fragment is created and added under the tag. After recreation,
        // the restored one is found by the same tag, so the two tag strings must stay equal.
        if (savedInstanceState == null) {
            planFragment = (YourPlanFragment)Fragment.instantiate(this, YourPlanFragment.class.getName());
            super.addFragment(planFragment, "your_plan_fragment");
        } else {
            planFragment = (YourPlanFragment)super.findFragmentByTag("your_plan_fragment");
        }

    }

}

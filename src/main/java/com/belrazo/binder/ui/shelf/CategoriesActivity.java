/*
 * Hosts CategoriesFragment on its own, placed in the R.id.layout_stack container of the
 * activity_frame layout.
 */
package com.belrazo.binder.ui.shelf;

import android.os.Bundle;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.util.FragmentUtils;

/**
 * The Categories screen opened from the overflow on phones (activity code 15,
 * ActivityNavigator.navigateToCategories); the "showBack" extra goes to the fragment.
 */
public class CategoriesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);

        // The fragment manager restores the fragment after recreation.
        if (savedInstanceState == null) {
            // An absent showBack extra reads as false, which gives the fragment no back button.
            // The flag is read from the intent only on a fresh start; a restored fragment keeps
            // the arguments it was created with.
            FragmentUtils.addFragmentNoArgs(getSupportFragmentManager(),
                    CategoriesFragment.newInstance(getIntent().getBooleanExtra("showBack", false)), R.id.layout_stack);
        }
    }
}

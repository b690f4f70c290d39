/*
 * Shows the meetings calendar as a single CalendarMeetListFragment placed in the layout_stack
 * container of activity_frame, and hands it the launching intent's extras as its arguments.
 */
package com.belrazo.binder.ui.calendar;

import android.os.Bundle;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.util.FragmentUtils;

/**
 * The meetings calendar opened from the overflow on phones (activity code 22,
 * ActivityNavigator.navigateToCalendar); it hosts the list of the Meet tab.
 */
public class CalendarActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);

        // The fragment manager restores the fragment after recreation.
        if (savedInstanceState == null) {
            // Adding only on a fresh start keeps a second list from being stacked over the
            // restored one.
            FragmentUtils.addFragmentNoTag(getSupportFragmentManager(), new CalendarMeetListFragment(),
                    getIntent().getExtras(), R.id.layout_stack);
        }
    }
}

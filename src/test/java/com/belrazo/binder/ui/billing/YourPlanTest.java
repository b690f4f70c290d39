/*
 * Signs up a new user, starts the app, taps the More tab's Plan row and follows it to
 * YourPlanActivity. It checks that both the row subtitle and the page show the free individual
 * plan string, and that the pack radio group is hidden. Navigation and waiting go through the
 * TestSupport helpers, so the page is checked only after idle has let its fragment load.
 */
package com.belrazo.binder.ui.billing;

import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.getString;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.next;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static com.belrazo.binder.TestSupport.tapMoreRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.member.RowItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Plan row of the More tab and the plan page it opens: a signed-up user who paid nothing is
 * on the free individual plan, and the page offers no pack to buy.
 */
@RunWith(RobolectricTestRunner.class)
public class YourPlanTest {

    @Test
    public void aNewAccountIsShownOnTheFreePlanWithNothingToBuy() throws Exception {
        signUp("plan");
        Activity main = startApp();
        // the Plan row
        RowItem plan = tapMoreRow(main, 1);
        // The localized string the row and the page must both show.
        String free = getString(R.string.individual_free);
        assertEquals(free, plan.getSubtitle());

        // The activity the tap started; no plan page means the test fails here.
        Activity page = next(main, YourPlanActivity.class);
        // Gives the page's fragment time to load and fill in the plan before its views are read.
        idle(100);
        assertNotNull(fragment(page, YourPlanFragment.class));
        assertEquals(free, ((TextView) page.findViewById(R.id.tv_your_plan)).getText().toString());
        // GONE, not INVISIBLE: the pack choices take no space for a free account.
        assertEquals(View.GONE, page.findViewById(R.id.radio_group_pack).getVisibility());
    }
}

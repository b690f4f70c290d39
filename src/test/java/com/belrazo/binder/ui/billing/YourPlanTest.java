package com.belrazo.binder.ui.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.StartTest;
import com.belrazo.binder.ui.member.RowItem;
import com.belrazo.binder.ui.settings.MoreFragment;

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
        StartTest.signUpThroughServer("plan" + System.nanoTime() + "@example.com", "secret123");
        Activity main = StartTest.startApp();
        ((ViewPager) main.findViewById(R.id.tabContent)).setCurrentItem(4);
        StartTest.idle(0);
        MoreFragment more = StartTest.fragment(((FragmentActivity) main).getSupportFragmentManager(), MoreFragment.class);
        ListView rows = (ListView) more.getView().findViewById(android.R.id.list);
        String free = StartTest.getString(R.string.individual_free);
        RowItem plan = null;
        int at = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            if (row instanceof RowItem && ((RowItem) row).getId() == 1) {
                plan = (RowItem) row;
                at = i;
            }
        }
        assertNotNull(plan);
        assertEquals(free, plan.getSubtitle());

        rows.performItemClick(null, at, at);
        StartTest.idle(0);
        Activity page = StartTest.next(main, YourPlanActivity.class);
        StartTest.idle(100);
        assertNotNull(StartTest.fragment(((FragmentActivity) page).getSupportFragmentManager(), YourPlanFragment.class));
        assertEquals(free, ((TextView) page.findViewById(R.id.tv_your_plan)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.radio_group_pack).getVisibility());
    }
}

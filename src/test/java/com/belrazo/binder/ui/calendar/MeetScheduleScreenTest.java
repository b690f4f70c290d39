package com.belrazo.binder.ui.calendar;

import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.meets;
import static com.belrazo.binder.TestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.ActivityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Scheduling a meet from the schedule screen the calendar opens: the meet is created for the
 * chosen time and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetScheduleScreenTest {

    @Test
    public void schedulingCreatesTheMeetAndClosesTheScreen() throws Exception {
        signUp("plan");
        long start = System.currentTimeMillis() + 2 * 3600 * 1000L;

        FragmentActivity from = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putLong("schedule_time", start);
        ActivityUtils.startFragmentActivity(from, ActivityNavigator.getActivityClass(8),
                MeetScheduleFragment.class.getName(), args);
        Intent started = shadowOf(from).getNextStartedActivity();
        FragmentActivity host = (FragmentActivity) Robolectric.buildActivity(
                ActivityNavigator.getActivityClass(8), started).setup().get();
        idle(0);
        Fragment shown = host.getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        assertTrue(String.valueOf(shown), shown instanceof MeetScheduleFragment);

        ((EditText) shown.getView().findViewById(R.id.et_meet_title)).setText("Planning");
        ((CompoundButton) shown.getView().findViewById(R.id.switch_add_to_calendar)).setChecked(false);
        click(host.getWindow().getDecorView(), R.id.btn_right_text);
        idle(1000);

        Board planned = null;
        for (Board meet : meets()) {
            planned = "Planning".equals(meet.getName()) ? meet : planned;
        }
        assertNotNull(planned);
        assertEquals(start / 1000, planned.getScheduledStartTime() / 1000);
        assertTrue(host.isFinishing());
    }
}

/*
 * Drives the meet calendar screens end to end under Robolectric. Each test signs up a fresh user
 * and creates meets, either through the schedule screen or directly with the model-side
 * MeetManager, then waits with idle. It reads the result back from the stored meets through
 * meets(), or from the rows a CalendarMeetListFragment list binds. Each next screen is built from
 * the Intent the previous activity queued, because Robolectric records started activities rather
 * than running them. Two MeetManager classes appear: the imported model one schedules and updates
 * meets, and the fully qualified ui.meet one tracks the live meet. The listed helper runs a layout
 * pass so the adapter's order can be compared as a list of names.
 */
package com.belrazo.binder.ui.calendar;

import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.getString;
import static com.belrazo.binder.TestSupport.launch;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.meets;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static com.belrazo.binder.TestSupport.tapMoreRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.api.MeetManager;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.vo.BinderDateItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Scheduling a meet from the schedule screen the calendar opens: the meet is created for the
 * chosen time and the screen closes. A scheduled meet is started from its row in the calendar.
 * A meet repeating weekly on two days keeps that rule on the server and shows on the Meet tab,
 * also after it is edited there. The Meet tab lists meets before the latest one, and one scheduled
 * while it is open. A meet whose rule another calendar ended on a plain date opens with that end.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetScheduleScreenTest {

    @Test
    public void schedulingCreatesTheMeetAndClosesTheScreen() throws Exception {
        signUp("plan");
        // The meet starts two hours ahead, 7,200,000 ms after now, so it is scheduled in the
        // future.
        long start = System.currentTimeMillis() + 2 * 3600 * 1000L;

        // A bare activity serves only as the launcher; the schedule screen's host is built from
        // the Intent it queues.
        FragmentActivity from = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putLong("schedule_time", start);
        // The chosen start time travels in the "schedule_time" argument bundle handed to
        // MeetScheduleFragment.
        ActivityUtils.startFragmentActivity(from, ActivityNavigator.getActivityClass(8),
                MeetScheduleFragment.class.getName(), args);
        // Robolectric only records this start, so the host is created explicitly from the recorded
        // Intent and receives its extras.
        Intent started = shadowOf(from).getNextStartedActivity();
        FragmentActivity host = (FragmentActivity) Robolectric.buildActivity(
                ActivityNavigator.getActivityClass(8), started).setup().get();
        idle(0);
        Fragment shown = host.getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        // The fragment's string form is the failure message, so a wrong fragment in layout_stack
        // is named when this fails.
        assertTrue(String.valueOf(shown), shown instanceof MeetScheduleFragment);

        ((EditText) shown.getView().findViewById(R.id.et_meet_title)).setText("Planning");
        ((CompoundButton) shown.getView().findViewById(R.id.switch_add_to_calendar)).setChecked(false);
        click(host.getWindow().getDecorView(), R.id.btn_right_text);
        // The wait gives the save time to finish before meets() is read.
        idle(1000);

        // The loop keeps the last meet named Planning; if there is none, planned stays null and
        // the assertion below fails.
        Board planned = null;
        for (Board meet : meets()) {
            planned = "Planning".equals(meet.getName()) ? meet : planned;
        }
        assertNotNull(planned);
        // Dividing both sides by 1000 compares whole seconds, so a start of 7,201,456 ms matches a
        // stored 7,201,000 ms because both give 7,201.
        assertEquals(start / 1000, planned.getScheduledStartTime() / 1000);
        // isFinishing shows the screen closed itself after saving.
        assertTrue(host.isFinishing());
    }

    @Test
    public void aScheduledMeetStartsFromItsCalendarRow() throws Exception {
        // The app is granted these permissions up front, so starting the meet later passes any
        // check on them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        signUp("soon");
        // This meet starts 600,000 ms (ten minutes) from now, and its row is expected to offer
        // Start.
        long start = System.currentTimeMillis() + 600 * 1000L;
        // Scheduled directly through the model-side manager, with a 30-minute length (1,800,000
        // ms) and a null rule, so it does not repeat.
        new MeetManager().scheduleMeet("Soon", start, start + 1800 * 1000L, null, null, false, null, new Answer<Board>());
        idle(0);

        FragmentActivity from = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // navigateToCalendar queues the calendar activity on from, and launch builds it from that
        // Intent.
        ActivityNavigator.navigateToCalendar(from, false);
        Activity calendar = launch(shadowOf(from).getNextStartedActivity());
        RecyclerView list = (RecyclerView) fragment(calendar, CalendarMeetListFragment.class).getView().findViewById(R.id.list_meet);
        // RecyclerView creates no rows until it is measured and laid out, so an exact 1000 by 2000
        // pass runs first.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        // Laying out at the measured size creates the visible rows, so getChildAt below finds
        // them.
        list.layout(0, 0, 1000, 2000);
        // the list draws its rows under the day's date header
        list.draw(new Canvas(Bitmap.createBitmap(1000, 2000, Bitmap.Config.ARGB_8888)));
        // the meet's row offers Start, which starts it and opens the live meet
        Button start0 = (Button) list.getChildAt(0).findViewById(R.id.btn_action);
        assertEquals(getString(R.string.Start), start0.getText().toString());
        start0.performClick();
        idle(1000);
        // The fully qualified ui.meet MeetManager is the live-meet one, separate from the imported
        // model-side manager.
        assertTrue(com.belrazo.binder.ui.meet.MeetManager.isMeetInProgress());
        // Ending the meet clears the state that the static isMeetInProgress reports, so later
        // tests do not start inside a live meet.
        com.belrazo.binder.ui.meet.MeetManager.getInstance().leaveOrEndMeet(null);
        idle(0);
    }

    @Test
    public void aWeeklyMeetIsSavedWithItsDaysAndListedOnTheMeetTab() throws Exception {
        signUp("weekly");
        long start = System.currentTimeMillis() + 2 * 3600 * 1000L;
        FragmentActivity from = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putLong("schedule_time", start);
        ActivityUtils.startFragmentActivity(from, ActivityNavigator.getActivityClass(8),
                MeetScheduleFragment.class.getName(), args);
        // launch does in one call what the first test did by hand with buildActivity and setup.
        FragmentActivity host = (FragmentActivity) launch(shadowOf(from).getNextStartedActivity());
        Fragment schedule = host.getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        ((EditText) schedule.getView().findViewById(R.id.et_meet_title)).setText("Standup");
        ((CompoundButton) schedule.getView().findViewById(R.id.switch_add_to_calendar)).setChecked(false);

        // Repeat: Weekly, on Tuesday and Thursday
        click(schedule.getView(), R.id.layout_repeat);
        // Tapping Repeat starts the picker for a result; the recorded request's Intent is both
        // launched as the picker and used to return its result.
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        Activity picker = launch(pick);
        View days = fragment(picker, RepeatDayPicker.class).getView();
        // The picker's first child is the frequency group, and its radio button at index 1 is the
        // weekly choice.
        RadioGroup frequencies = (RadioGroup) ((android.view.ViewGroup) days).getChildAt(0);
        ((RadioButton) frequencies.getChildAt(1)).setChecked(true);
        GridView grid = (GridView) ((android.view.ViewGroup) days).getChildAt(1);
        // Grid positions count days from Sunday at 0, so 2 and 4 pick Tuesday and Thursday, which
        // matches the WKST=SU and BYDAY=TU,TH asserted below.
        grid.performItemClick(null, 2, 2);
        grid.performItemClick(null, 4, 4);
        ((android.view.ViewGroup) days).getChildAt(2).performClick();
        // Robolectric does not carry results between activities, so the picker's result from its
        // confirm child (index 2) is delivered to the host against the same request Intent.
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle(0);
        String repeat = ((TextView) schedule.getView().findViewById(R.id.tv_repeat)).getText().toString();
        // The pattern accepts any prefix and any number of spaces after the comma, so both "weekly
        // on Tue,Thu" and "weekly on Tue, Thu" match.
        assertTrue(repeat, repeat.matches(".*weekly on Tue, *Thu"));
        click(host.getWindow().getDecorView(), R.id.btn_right_text);
        idle(1000);
        // A one-off meet from 30 to 60 minutes after the weekly start gives the tab a second row
        // to order against.
        new MeetManager().scheduleMeet("Review", start + 1800 * 1000L, start + 3600 * 1000L, null, null, false, null, new Answer<Board>());
        idle(0);
        Board standup = null;
        for (Board meet : meets()) {
            standup = "Standup".equals(meet.getName()) ? meet : standup;
        }
        // The stored rule is weekly at interval 1, with the week starting on Sunday, on Tuesday
        // and Thursday.
        assertEquals("FREQ=WEEKLY;WKST=SU;INTERVAL=1;BYDAY=TU,TH", standup.getRrule());

        // the Meet tab (from More, after Categories) lists both meets, and draws their day headers
        Activity main = startApp();
        tapMoreRow(main, 12);
        Activity tab = launch(shadowOf(main).getNextStartedActivity());
        RecyclerView list = (RecyclerView) fragment(tab, CalendarMeetListFragment.class).getView().findViewById(R.id.list_meet);
        // Standup starts at +2h and Review at +2.5h, so Standup comes first.
        assertEquals("[Standup, Review]", listed(list).toString());
        // the host moves the weekly meet an hour later; it stays listed
        new MeetManager().updateMeet(standup, "Standup", start + 3600 * 1000L, start + 5400 * 1000L, null, false,
                standup.getRrule(), new Answer<Board>());
        idle(1000);
        // After the update Standup runs from +3h to +3.5h, later than Review's +2.5h; the list
        // that was already open now shows Review first.
        assertEquals("[Review, Standup]", listed(list).toString());
    }

    @Test
    public void theMeetTabListsEarlierMeetsAndOneScheduledWhileItIsOpen() throws Exception {
        signUp("agenda");
        // Early runs from +1h to +1.5h and Late from +3h to +3.5h, which fixes the order checked
        // below.
        long start = System.currentTimeMillis() + 3600 * 1000L;
        new MeetManager().scheduleMeet("Early", start, start + 1800 * 1000L, null, null, false, null, new Answer<Board>());
        new MeetManager().scheduleMeet("Late", start + 7200 * 1000L, start + 9000 * 1000L, null, null, false, null, new Answer<Board>());
        idle(0);
        Activity main = startApp();
        tapMoreRow(main, 12);
        Activity tab = launch(shadowOf(main).getNextStartedActivity());
        RecyclerView list = (RecyclerView) fragment(tab, CalendarMeetListFragment.class).getView().findViewById(R.id.list_meet);
        assertEquals("[Early, Late]", listed(list).toString());
        // Sooner runs from +30 to +45 minutes, before Early, and is scheduled while the tab is
        // open; it must reach the front without the tab being reopened.
        new MeetManager().scheduleMeet("Sooner", start - 1800 * 1000L, start - 900 * 1000L, null, null, false, null, new Answer<Board>());
        idle(1000);
        assertEquals("[Sooner, Early, Late]", listed(list).toString());
    }

    @Test
    public void aMeetRepeatingUntilAPlainDateOpensWithItsEndDate() throws Exception {
        signUp("until");
        long start = System.currentTimeMillis() + 2 * 3600 * 1000L;
        // another calendar wrote the rule's end as a plain date, with no time part
        new MeetManager().scheduleMeet("Retro", start, start + 1800 * 1000L, null, null, false,
                "FREQ=WEEKLY;UNTIL=20301231;BYDAY=TU", new Answer<Board>());
        idle(0);

        // tapping its row on the Meet tab opens its details, which show when it stops repeating
        Activity main = startApp();
        tapMoreRow(main, 12);
        FragmentActivity tab = (FragmentActivity) launch(shadowOf(main).getNextStartedActivity());
        RecyclerView list = (RecyclerView) fragment(tab, CalendarMeetListFragment.class).getView().findViewById(R.id.list_meet);
        assertEquals("[Retro]", listed(list).toString());
        // Clicking the row's root starts the details screen for a result, whose Intent is launched
        // next.
        list.findViewById(R.id.meet_list_item_root_layout).performClick();
        Activity details = launch(shadowOf(tab).getNextStartedActivityForResult().intent);
        TextView repeat = (TextView) details.getWindow().getDecorView().findViewById(R.id.tv_meet_repeat);
        // Only the year is checked, so the assertion does not depend on how the end date is
        // formatted.
        assertTrue(repeat.getText().toString(), repeat.getText().toString().contains("2030"));
    }

    /**
     * Measures, lays out and draws the list at 720 by 2000 so it has bound its rows, then returns
     * the meet names in adapter order; entries whose getUserBinder is null, such as day headers,
     * are skipped.
     */
    private static List<String> listed(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        list.draw(new Canvas(Bitmap.createBitmap(720, 2000, Bitmap.Config.ARGB_8888)));
        List<String> names = new ArrayList<>();
        CalendarMeetAdapter adapter = (CalendarMeetAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Board meet = ((BinderDateItem) adapter.getItem(i)).getUserBinder();
            if (meet != null) {
                names.add(meet.getName());
            }
        }
        return names;
    }
}

package scratch.meetpass2;

import static com.belrazo.binder.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.belrazo.binder.R;
import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.api.MeetManager;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.calendar.CalendarMeetListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalStartTest {
    @Test
    public void startFromRow() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        signUp("cal");
        long start = System.currentTimeMillis() + 600 * 1000L;
        Answer<Board> created = new Answer<>();
        new MeetManager().createBinder("Soon", start, start + 1800 * 1000L, null, null, false, null, created);
        idle(0);
        Activity main0 = startApp();
        com.belrazo.binder.ui.common.ActivityNavigator.navigateToCalendar2(main0, false);
        Activity main = launch(shadowOf(main0).getNextStartedActivity());
        idle(500);
        System.out.println("CAL " + main);
        CalendarMeetListFragment cal = fragment(main, CalendarMeetListFragment.class);
        assertNotNull(cal);
        idle(1000);
        RecyclerView list = (RecyclerView) cal.getView().findViewById(R.id.list_meet);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        System.out.println("ROWS " + list.getAdapter().getItemCount() + " children " + list.getChildCount());
        Button action = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View b = list.getChildAt(i).findViewById(R.id.btn_action);
            System.out.println("ROW " + i + " " + (b == null ? null : b.getVisibility() + " " + ((Button) b).getText()));
            if (b != null && b.getVisibility() == View.VISIBLE) action = (Button) b;
        }
        assertNotNull(action);
        action.performClick();
        idle(2000);
        System.out.println("STARTED " + com.belrazo.binder.ui.meet.MeetManager.isMeetInProgress());
        Intent next;
        while ((next = shadowOf(main).getNextStartedActivity()) != null) System.out.println("NEXT " + next);
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) System.out.println("NEXTAPP " + next);
    }
}

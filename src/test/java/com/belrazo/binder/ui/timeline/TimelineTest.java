package com.belrazo.binder.ui.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.StartTest;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.conversation.BinderActivity;
import com.belrazo.binder.ui.conversation.ConversationFragment;
import com.belrazo.binder.ui.home.HomeFragment;
import com.belrazo.binder.ui.vo.UserBinderVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The conversation list of the Timeline tab.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    @Before
    public void signOut() {
        new StartTest().signOut();
    }

    @Test
    public void tappingAConversationOpensIt() throws Exception {
        StartTest.signUpThroughServer("cy" + System.nanoTime() + "@example.com", "secret123");
        Board board = StartTest.createConversation("Launch");
        Activity main = StartTest.startApp();
        StartTest.conversations(main).performItemClick(null, 0, 0);
        StartTest.idle(0);
        Intent open = shadowOf(main).getNextStartedActivity();
        while (!BinderActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = shadowOf(main).getNextStartedActivity();
        }
        UserBinderVO vo = Parcels.unwrap(open.getParcelableExtra("UserBinderVO"));
        assertEquals(board.getItemId(), vo.getItemId());
    }

    /** On a tablet the conversation opens beside the list, in the Home tab. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletTheConversationOpensBesideTheList() throws Exception {
        StartTest.signUpThroughServer("fy" + System.nanoTime() + "@example.com", "secret123");
        StartTest.createConversation("Launch");
        Activity main = StartTest.startApp();
        StartTest.conversations(main).performItemClick(null, 0, 0);
        StartTest.idle(1000);
        HomeFragment home = StartTest.fragment(((FragmentActivity) main).getSupportFragmentManager(), HomeFragment.class);
        assertTrue(home.getChildFragmentManager().findFragmentById(R.id.right_layout) instanceof ConversationFragment);
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.left_layout).getVisibility());
    }

    @Test
    public void favouriteFromTheMenuCountsInTheFilter() throws Exception {
        StartTest.signUpThroughServer("di" + System.nanoTime() + "@example.com", "secret123");
        StartTest.createConversation("One");
        StartTest.createConversation("Two");
        Activity main = StartTest.startApp();
        ListView list = StartTest.conversations(main);
        assertEquals(2, list.getAdapter().getCount());
        TimelineFragment timeline = StartTest.fragment(((FragmentActivity) main).getSupportFragmentManager(), TimelineFragment.class);

        // context menu "Favorite" (id 5) on the first row
        Board first = (Board) list.getAdapter().getItem(0);
        RoboMenuItem item = new RoboMenuItem(5) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        };
        item.setGroupId(16);
        timeline.onContextItemSelected(item);
        StartTest.idle(1000);

        // the filter opens with All, Favorites and Unread; Favorites leaves the one conversation
        StartTest.click(timeline.getView(), R.id.binder_filter);
        StartTest.idle(1000);
        View filterLayout = timeline.getView().findViewById(R.id.filter_layout);
        assertEquals(View.VISIBLE, filterLayout.getVisibility());
        ListView filters = (ListView) timeline.getView().findViewById(R.id.filter_list);
        assertEquals(3, filters.getAdapter().getCount());
        filters.performItemClick(null, 1, 1);
        StartTest.idle(1000);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(first.getName(), ((Board) list.getAdapter().getItem(0)).getName());
    }
}

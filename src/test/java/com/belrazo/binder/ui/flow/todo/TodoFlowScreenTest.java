package com.belrazo.binder.ui.flow.todo;

import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.createTodo;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.todos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.belrazo.binder.R;
import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.api.FeedServiceImpl;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.ui.common.ActivityNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collection;

/** A to-do's flow opened from its feed, as the conversation does, and worked on from there. */
@RunWith(RobolectricTestRunner.class)
public class TodoFlowScreenTest {

    @Test
    public void toDoFlowOpensAndCompletesTheToDo() {
        signUp("flow");
        Board2 binder = createConversation("Trips").getBinder();
        createTodo(binder, "Book hotel");
        FeedServiceImpl feeds = new FeedServiceImpl();
        feeds.init(binder, null);
        Answer<Collection<Feed>> all = new Answer<>();
        feeds.subscribeAllFeeds(all);
        Flow flow = null;
        for (Feed feed : all.get()) {
            // Keeps the last non-null flow seen; feeds without one leave it unchanged, so the
            // assertion fails only if no feed has a flow.
            flow = feed.getFlow() != null ? feed.getFlow() : flow;
        }
        assertNotNull(flow);

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The started intent is only recorded by the shadow, so the host is built from it with the
        // class that getActivityClass(8) returns.
        ActivityNavigator.navigateToFlowDetail(from, flow, false);
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull(started);
        FragmentActivity host = (FragmentActivity) Robolectric.buildActivity(
                ActivityNavigator.getActivityClass(8), started).setup().get();
        idle(0);
        Fragment shown = host.getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        assertTrue(String.valueOf(shown), shown instanceof TodoDetailsFragment);
        TodoDetailsFragment screen = (TodoDetailsFragment) shown;

        // The priority click must mark the to-do and leave its name unchanged.
        screen.onPriorityClick();
        idle(0);
        TodoItem stored = todos(binder).get(0);
        assertTrue(stored.isMarked());
        assertEquals("Book hotel", stored.getName());

        screen.onDescriptionChanged("near the station");
        idle(0);
        // Description and completion are sent in that order, each settled with idle. The final
        // read must show both, with the name still unchanged.
        screen.onCompletedChanged(true);
        idle(0);
        stored = todos(binder).get(0);
        assertTrue(stored.isCompleted());
        assertEquals("near the station", stored.getNote());
        assertEquals("Book hotel", stored.getName());
    }
}

/*
 * Exercises the Timeline tab's conversation list in the running app: opening a conversation on a
 * phone-sized and an xlarge landscape configuration, and narrowing the list with the filter panel
 * by favourites or by a category the user made. Each test signs up, creates conversations through
 * TestSupport and only then starts the app, so the list is loaded with them. Rows and filters are
 * picked by position, so the counts and positions asserted depend on how many conversations and
 * categories were made beforehand.
 */
package com.belrazo.binder.ui.timeline;

import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.conversations;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.pickFromFirstRowMenu;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.api.UserCategoriesInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BoardCategory;
import com.belrazo.binder.ui.conversation.BinderActivity;
import com.belrazo.binder.ui.conversation.ConversationFragment;
import com.belrazo.binder.ui.home.HomeFragment;
import com.belrazo.binder.ui.vo.UserBinderVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The conversation list of the Timeline tab.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    @Test
    public void tappingAConversationOpensIt() throws Exception {
        signUp("cy");
        Board board = createConversation("Launch");
        Activity main = startApp();
        // Row 0 is the only conversation, so the click must open the one just created.
        conversations(main).performItemClick(null, 0, 0);
        idle(0);
        // Other activities may be started before the conversation; the loop skips queued intents
        // until one targets BinderActivity.
        Intent open = shadowOf(main).getNextStartedActivity();
        while (!BinderActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = shadowOf(main).getNextStartedActivity();
        }
        // The conversation is handed over as a Parceler-wrapped UserBinderVO extra; matching item
        // ids ties the opened screen to the created board.
        UserBinderVO vo = Parcels.unwrap(open.getParcelableExtra("UserBinderVO"));
        assertEquals(board.getItemId(), vo.getItemId());
    }

    /** On a tablet the conversation opens beside the list, in the Home tab. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletTheConversationOpensBesideTheList() throws Exception {
        signUp("fy");
        createConversation("Launch");
        Activity main = startApp();
        // With the xlarge-land qualifier the same click does not start a new activity.
        conversations(main).performItemClick(null, 0, 0);
        idle(1000);
        HomeFragment home = fragment(main, HomeFragment.class);
        // The conversation is expected as a child fragment of HomeFragment in right_layout, while
        // left_layout stays visible, so the list and the conversation show side by side.
        assertTrue(home.getChildFragmentManager().findFragmentById(R.id.right_layout) instanceof ConversationFragment);
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.left_layout).getVisibility());
    }

    @Test
    public void favouriteFromTheMenuCountsInTheFilter() throws Exception {
        signUp("di");
        createConversation("One");
        createConversation("Two");
        Activity main = startApp();
        ListView list = conversations(main);
        // Two conversations give two rows before any filtering.
        assertEquals(2, list.getAdapter().getCount());
        TimelineFragment timeline = fragment(main, TimelineFragment.class);

        // context menu "Favorite" (id 5) on the first row
        Board first = (Board) list.getAdapter().getItem(0);
        pickFromFirstRowMenu(main, 5);
        idle(1000);

        // the filter opens with All, Favorites and Unread; Favorites leaves the one conversation
        click(timeline.getView(), R.id.binder_filter);
        idle(1000);
        View filterLayout = timeline.getView().findViewById(R.id.filter_layout);
        assertEquals(View.VISIBLE, filterLayout.getVisibility());
        ListView filters = (ListView) timeline.getView().findViewById(R.id.filter_list);
        // Three built-in filters: All, Favorites and Unread. Position 1 is Favorites, by that
        // order.
        assertEquals(3, filters.getAdapter().getCount());
        filters.performItemClick(null, 1, 1);
        idle(1000);
        // Only the favourited conversation remains, and it is the one that was in row 0.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(first.getName(), ((Board) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void aCategoryTheUserMadeFiltersTheList() throws Exception {
        signUp("ci");
        createConversation("One");
        Board two = createConversation("Two");
        UserCategoriesInteractorImpl categories = new UserCategoriesInteractorImpl();
        Answer<BoardCategory> made = new Answer<>();
        // made.get() supplies the new category to the assignment, and filed.get() is called before
        // the app starts, so the category is assigned when the list loads.
        categories.createCategory("Clients", made);
        Answer<Void> filed = new Answer<>();
        categories.assignCategory(two, made.get(), filed);
        filed.get();
        Activity main = startApp();
        TimelineFragment timeline = fragment(main, TimelineFragment.class);

        // the filter lists All, Favorites, Unread and the category; the category leaves its conversation
        click(timeline.getView(), R.id.binder_filter);
        idle(1000);
        ListView filters = (ListView) timeline.getView().findViewById(R.id.filter_list);
        // The three built-in filters come first and the user's category follows, so it sits at
        // position 3.
        assertEquals(4, filters.getAdapter().getCount());
        filters.performItemClick(null, 3, 3);
        idle(1000);
        ListView list = conversations(main);
        assertEquals(1, list.getAdapter().getCount());
        // Only Two was filed under the category, so it is the single row left.
        assertEquals("Two", ((Board) list.getAdapter().getItem(0)).getName());
    }
}

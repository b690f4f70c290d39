/*
 * Checks that the global search screen finds a conversation by keyword and expands its row into
 * the matches inside it. The first test fills one conversation with a message, a whiteboard and a
 * to-do that all contain "budget", plus a second conversation without the word. It starts the
 * search through the event bus and expects a single binder row. Clicking that row loads its
 * matches beneath it. The second test goes through the activity's keyword field and the search
 * key, then opens a found message and expects an intent that opens the searched binder.
 */
package com.belrazo.binder.ui.search.global;

import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.createTodo;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.launch;
import static com.belrazo.binder.TestSupport.post;
import static com.belrazo.binder.TestSupport.settle;
import static com.belrazo.binder.TestSupport.show;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.whiteboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.event.SearchEvent;
import com.belrazo.binder.ui.vo.TreeNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Searching all conversations from the global search screen, against the server stand-in: the
 * matching binder is listed, and opening its row lists the matching messages under it.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTest {

    @Test
    public void findsTheBinderAndItsMessages() {
        signUp("search");
        Board board = createConversation("Budget 2025");
        post(board, "the budget is approved");
        // The whiteboard and the to-do are named with the keyword, so they count as matches next
        // to the message.
        whiteboard(board.getBinder(), "budget sheet");
        createTodo(board.getBinder(), "budget review");
        // "Holidays" lacks the keyword, so the single-row count below proves that non-matching
        // conversations are filtered out.
        createConversation("Holidays");

        GlobalSearchFragment fragment = show(new GlobalSearchFragment());
        // The search is triggered by posting a SearchEvent instead of typing; idle(0) runs the
        // queued work so the results reach the list.
        EventBus.getInstance().post(new SearchEvent("budget"));
        idle(0);

        ListView list = fragment.getListView();
        assertEquals(1, list.getAdapter().getCount());
        TreeNode binderRow = (TreeNode) list.getAdapter().getItem(0);
        // The only row must be a binder-type node titled with the conversation's name, not one of
        // its items.
        assertEquals(TreeNode.ItemType.ItemBinder, binderRow.itemType);
        assertEquals("Budget 2025", binderRow.getTitle());

        // A binder found on the server loads its matches when its row is opened.
        fragment.onListItemClick(list, null, 0, 0);
        // Lets the binder's matches load into the same list before the rows are read.
        idle(0);
        List<String> titles = new ArrayList<>();
        // Collects the title of every row, including the binder row at index 0, so the indices
        // below count from it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TreeNode) list.getAdapter().getItem(i)).getTitle());
        }
        // the message, the whiteboard's page and file, and the to-do, each under its own title
        assertEquals(5, titles.size());
        // Only the end of the message row's title is fixed, because the prefix before the message
        // text is not checked here.
        assertTrue(titles.get(1), titles.get(1).endsWith(": the budget is approved"));
        assertEquals("Page budget sheet: budget sheet", titles.get(2));
        // Index 3, the whiteboard's file, is counted but its title is not checked.
        assertEquals("budget review", titles.get(4));
        fragment.onDestroy();
    }

    /** The search screen as the timeline opens it: a message found opens its conversation there. */
    @Test
    public void aFoundMessageOpensItsConversation() throws Exception {
        signUp("search");
        post(createConversation("Budget 2025"), "the budget is approved");
        Activity screen = launch(GlobalSearchActivity.createIntent(RuntimeEnvironment.getApplication()));
        EditText keyword = (EditText) screen.findViewById(R.id.msb_keyword);
        keyword.setText("budget");
        // Triggers the search action the keyboard's search key would send; settle lets the results
        // arrive before the fragment is looked up.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        GlobalSearchFragment results = fragment(screen, GlobalSearchFragment.class);
        ListView list = results.getListView();
        // Opening row 0 expands the binder; after idle, row 1 is its first match, the message, as
        // in the ordering checked above.
        results.onListItemClick(list, null, 0, 0);
        idle(0);
        results.onListItemClick(list, null, 1, 1);
        idle(0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        // The started intent must carry the open-searched-binder action, tab 0 and the found item
        // under "searched_feed_vo".
        assertEquals("com.belrazo.action.OPEN_SEARCHED_BINDER", open.getAction());
        assertEquals(0, open.getIntExtra("searched_binder_tab", -1));
        assertTrue(open.hasExtra("searched_feed_vo"));
    }
}

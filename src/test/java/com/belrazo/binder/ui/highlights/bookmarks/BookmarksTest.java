package com.belrazo.binder.ui.highlights.bookmarks;

import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.getString;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.show;
import static com.belrazo.binder.TestSupport.showTab;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.TestSupport.Calls;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.chat.ChatPresenter;
import com.belrazo.binder.ui.chat.FeedListView;
import com.belrazo.binder.ui.highlights.HighlightsFragment;
import com.belrazo.binder.ui.vo.DecoratedFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Job 19, Highlights: a message marked favourite in a conversation shows on the Bookmarks page;
 * the page filter opens from its label and closes on a pick.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    @Test
    public void aFavouriteMessageShowsInBookmarks() {
        signUp("ann");
        Board board = createConversation("Launch");
        Calls calls = new Calls();
        ChatPresenter chat = new ChatPresenter();
        chat.initialize(board);
        chat.attachView(calls.view(FeedListView.class));
        idle(0);
        chat.showMessageEdit("Keep this", null, 0L, null, null);
        idle(0);
        Feed message = calls.<List<Feed>>arg("showFeeds").get(0);
        chat.setFeedFlag(message, true);
        idle(0);
        chat.release();

        // the Highlights pager creates the page without arguments
        BookmarksFragment bookmarks = show(new BookmarksFragment());
        idle(500);
        ListAdapter list = bookmarks.getListView().getAdapter();
        assertEquals(1, list.getCount());
        assertEquals("Keep this", ((DecoratedFeed) list.getItem(0)).getFeed().getComment().getText());
    }

    @Test
    public void theFilterListOpensFromTheLabelAndClosesOnAPick() throws Exception {
        signUp("ann");
        Activity main = startApp();
        showTab(main, 1);
        idle(100);
        View page = fragment(main, HighlightsFragment.class).getView();
        ListView filters = (ListView) page.findViewById(R.id.filter_list);
        assertFalse(filters.isShown());

        click(page, R.id.highlights_filter);
        assertTrue(filters.isShown());
        filters.performItemClick(null, 1, 1);
        idle(100);
        assertFalse(filters.isShown());
        assertEquals(getString(R.string.Bookmarks), ((TextView) page.findViewById(R.id.highlights_filter)).getText().toString());
    }
}

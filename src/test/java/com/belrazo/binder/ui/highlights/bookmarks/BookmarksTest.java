package com.belrazo.binder.ui.highlights.bookmarks;

import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.show;
import static com.belrazo.binder.TestSupport.signUp;
import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;

import com.belrazo.binder.TestSupport.Calls;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.chat.ChatPresenter;
import com.belrazo.binder.ui.chat.FeedListView;
import com.belrazo.binder.ui.vo.DecoratedFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Job 19, Highlights: a message marked favourite in a conversation shows on the Bookmarks page.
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
}

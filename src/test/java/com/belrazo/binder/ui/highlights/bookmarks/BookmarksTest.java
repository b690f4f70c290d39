/*
 * Drives Highlights end to end under Robolectric. Messages are posted and flagged through
 * ChatPresenter or FeedServiceImpl, then the Bookmarks and mention pages are read back through
 * their adapters. The last two tests start the whole app, switch to the Highlights tab and pick a
 * page from its filter list, so each pick is followed by settle() before the page's list is read.
 * Activity starts are observed through the shadow's queue of started intents. The tests empty that
 * queue before each tap so the next intent read belongs to that tap.
 */
package com.belrazo.binder.ui.highlights.bookmarks;

import static com.belrazo.binder.TestSupport.addMember;
import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.getString;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.logIn;
import static com.belrazo.binder.TestSupport.next;
import static com.belrazo.binder.TestSupport.post;
import static com.belrazo.binder.TestSupport.settle;
import static com.belrazo.binder.TestSupport.show;
import static com.belrazo.binder.TestSupport.showTab;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.TestSupport.Calls;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.FeedServiceImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.chat.ChatPresenter;
import com.belrazo.binder.ui.conversation.BinderActivity;
import com.belrazo.binder.ui.chat.FeedListView;
import com.belrazo.binder.ui.feed.list.FeedListAdapter;
import com.belrazo.binder.ui.feed.list.MentionMeFragment;
import com.belrazo.binder.ui.flow.feed.FeedFragment;
import com.belrazo.binder.ui.highlights.HighlightsFragment;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
        // Calls records every call made on a generated FeedListView, so the test can read the
        // argument the presenter passed to addFeeds.
        Calls calls = new Calls();
        ChatPresenter chat = new ChatPresenter();
        chat.initialize(board);
        chat.attachView(calls.view(FeedListView.class));
        idle(0);
        chat.sendTextMessage("Keep this", null, 0L, null, null);
        idle(0);
        // The first feed handed to addFeeds after the send is taken as the sent message.
        Feed message = calls.<List<Feed>>arg("addFeeds").get(0);
        // Marks the message favourite. The idle lets that round trip finish before the presenter
        // is released.
        chat.setFeedFlag(message, true);
        idle(0);
        chat.release();

        // the Highlights pager creates the page without arguments
        BookmarksFragment bookmarks = show(new BookmarksFragment());
        // Gives the fragment's asynchronous load time to fill its list adapter.
        idle(500);
        ListAdapter list = bookmarks.getListView().getAdapter();
        assertEquals(1, list.getCount());
        assertEquals("Keep this", ((DecoratedFeed) list.getItem(0)).getFeed().getComment().getText());
    }

    /**
     * Highlights, opened from the home screen, list each of the user's bookmarked messages and each
     * message that mentions the user, also when two are in one conversation.
     */
    @Test
    public void highlightsListEveryBookmarkAndMentionAndOpenTheMessage() throws Exception {
        // A nanoTime suffix keeps the address unique, so repeated runs never collide with an
        // earlier signup.
        String bob = "bob" + System.nanoTime() + "@example.com";
        signUp(bob, "Bob", "Kim");
        // Bob's id is read right after his signup, while he is still the signed-in user. Signing
        // up Ann next switches the current user.
        String bobId = ClientProvider.getInstance().getUserId();
        signUp("ann");
        Board board = createConversation("Launch");
        addMember(board, bob);
        // This post and the next are ordinary messages that Bob bookmarks later. Neither mentions
        // him.
        Feed first = post(board, "first plan");
        Feed second = post(board, "second plan");
        FeedServiceImpl feeds = new FeedServiceImpl();
        feeds.init(board.getBinder(), null);
        // Two messages that mention Bob by id. Each send is awaited before the next, so both exist
        // before Bob logs in.
        for (String text : new String[]{"@Bob check the date", "@Bob check the venue"}) {
            Answer<Void> sent = new Answer<>();
            feeds.sendTextMessage(text, null, Collections.singletonList(bobId), sent);
            sent.get();
        }
        // A later, unrelated post, so neither the mentions nor the bookmarks are the newest
        // message.
        post(board, "latest news");

        // Favourites are set while Bob is logged in, so the bookmarks belong to him and not to
        // Ann.
        logIn(bob);
        for (Feed message : Arrays.asList(first, second)) {
            Answer<Void> marked = new Answer<>();
            new FeedServiceImpl().setFavorite(message, true, marked);
            marked.get();
        }
        Activity main = startApp();
        HighlightsFragment highlights = fragment(main, HighlightsFragment.class);
        showTab(main, highlights);
        settle();
        // the filter list shows only while picked from
        assertFalse(highlights.getView().findViewById(R.id.filter_list).isShown());
        RecyclerView mentions = (RecyclerView) fragment(main, MentionMeFragment.class).getView().findViewById(R.id.recyclerView);
        Set<String> mentioned = new HashSet<>();
        Feed venue = null;
        // Walks every adapter row. Rows whose getFeed returns null are skipped.
        for (int i = 0; i < mentions.getAdapter().getItemCount(); i++) {
            Feed feed = ((FeedListAdapter) mentions.getAdapter()).getFeed(i);
            if (feed != null) {
                mentioned.add(feed.getComment().getText());
                // Keeps the mention ending in "venue" for the open check below. Other rows leave
                // the kept value unchanged.
                venue = feed.getComment().getText().endsWith("venue") ? feed : venue;
            }
        }
        // Compared as sets, so row order does not matter. Both mentions must be there and nothing
        // else.
        assertEquals(new HashSet<>(Arrays.asList("@Bob check the date", "@Bob check the venue")), mentioned);
        // a mention opens its message's thread
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        // Calls the reply handler directly, rather than tapping a row, with the venue mention as
        // the feed.
        fragment(main, MentionMeFragment.class).onReplyOrComment(null, venue, false);
        settle();
        // The first intent started after the queue was emptied must name FeedFragment. Its
        // parcelled BinderFlowVO must point at the venue message.
        Intent thread = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedFragment.class.getName(), thread.getStringExtra("primary_fragment_clazz"));
        BinderFlowVO flow = Parcels.unwrap(thread.getBundleExtra("primary_fragment_args").getParcelable("BinderFlowVO"));
        assertEquals(venue.getItemId(), flow.toEntity().getItemId());

        // The label tap shows the filter list. The click at position 1 then picks the entry that
        // is checked below as the Bookmarks label.
        click(highlights.getView(), R.id.highlights_filter);
        assertTrue(highlights.getView().findViewById(R.id.filter_list).isShown());
        ((ListView) highlights.getView().findViewById(R.id.filter_list)).performItemClick(null, 1, 1);
        settle();
        // After the pick, the filter list hides again and the label shows the chosen page.
        assertFalse(highlights.getView().findViewById(R.id.filter_list).isShown());
        assertEquals(getString(R.string.Bookmarks), ((TextView) highlights.getView().findViewById(R.id.highlights_filter)).getText().toString());
        ListView bookmarks = fragment(main, BookmarksFragment.class).getListView();
        Set<String> marked = new HashSet<>();
        for (int i = 0; i < bookmarks.getAdapter().getCount(); i++) {
            marked.add(((DecoratedFeed) bookmarks.getAdapter().getItem(i)).getFeed().getComment().getText());
        }
        // Bob's bookmarks are exactly the two plans. The mentions and the latest post must not
        // appear.
        assertEquals(new HashSet<>(Arrays.asList("first plan", "second plan")), marked);
    }

    /**
     * In a conversation longer than the screen, each bookmark tapped on the Bookmarks page opens
     * the conversation with the bookmarked message on screen.
     */
    @Test
    public void eachBookmarkOpensItsConversationAtItsMessage() throws Exception {
        signUp("ann");
        Board board = createConversation("Launch");
        // Twenty posts, with notes 3 and 12 marked. This makes the conversation longer than the
        // screen and puts the two marks far apart.
        for (int i = 1; i <= 20; i++) {
            Feed note = post(board, "note " + i);
            if (i == 3 || i == 12) {
                Answer<Void> marked = new Answer<>();
                new FeedServiceImpl().setFavorite(note, true, marked);
                marked.get();
            }
        }
        Activity main = startApp();
        HighlightsFragment highlights = fragment(main, HighlightsFragment.class);
        showTab(main, highlights);
        settle();
        // The same filter pick as in the previous test switches the page to Bookmarks.
        click(highlights.getView(), R.id.highlights_filter);
        ((ListView) highlights.getView().findViewById(R.id.filter_list)).performItemClick(null, 1, 1);
        settle();
        ListView bookmarks = fragment(main, BookmarksFragment.class).getListView();
        assertEquals(2, bookmarks.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            Feed marked = ((DecoratedFeed) bookmarks.getAdapter().getItem(i)).getFeed();
            // Empties the started-intent queue so the intent read after the tap belongs to it.
            while (shadowOf(main).getNextStartedActivity() != null) {
            }
            bookmarks.performItemClick(null, i, i);
            // Hands the tap's intent back to the main activity through onNewIntent. The
            // conversation screen that follows is then taken with next.
            new Instrumentation().callActivityOnNewIntent(main, shadowOf(main).getNextStartedActivity());
            idle(0);
            Activity conversation = next(main, BinderActivity.class);
            settle();
            ListView chat = (ListView) fragment(conversation, ChatFragment.class).getView().findViewById(R.id.lv_chat_content_list);
            // Confirms the list really scrolls. Otherwise the marked message would be on screen
            // whatever the scroll position.
            assertTrue("more rows than the screen holds", chat.getChildCount() < chat.getCount());
            List<String> shown = new ArrayList<>();
            // Reads only the visible rows, skipping rows that are not a DecoratedFeed or have no
            // comment.
            for (int row = chat.getFirstVisiblePosition(); row <= chat.getLastVisiblePosition(); row++) {
                Object item = chat.getItemAtPosition(row);
                if (item instanceof DecoratedFeed && ((DecoratedFeed) item).getFeed().getComment() != null) {
                    shown.add(((DecoratedFeed) item).getFeed().getComment().getText());
                }
            }
            assertTrue(shown.toString(), shown.contains(marked.getComment().getText()));
            // Finishing the conversation returns to the main activity, so the second bookmark is
            // tapped from the same state.
            conversation.finish();
            idle(0);
        }
    }
}

/*
 * Tests the mentions list from two sides. A text message sent through ChatPresenter with a
 * mentioned user id must show up in that user's MentionFeedPresenter list, delivered as the
 * argument of replaceFeeds. A second test keeps the adapter of a mentions page the highlights
 * pager replaced. It then checks that a mention sent afterwards, read back through a new
 * presenter, never reaches that adapter.
 */
package com.belrazo.binder.ui.feed.list;

import static com.belrazo.binder.TestSupport.addMember;
import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.logIn;
import static com.belrazo.binder.TestSupport.settle;
import static com.belrazo.binder.TestSupport.showTab;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.TestSupport.Calls;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.chat.ChatPresenter;
import com.belrazo.binder.ui.chat.FeedListView;
import com.belrazo.binder.ui.highlights.HighlightsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/**
 * Job 19, Highlights: a member mentioned in a conversation finds the message in their mentions.
 */
@RunWith(RobolectricTestRunner.class)
public class MentionFeedPresenterTest {

    @Test
    @SuppressWarnings("unchecked")
    public void aMentionedMemberSeesTheMessageInTheirMentions() {
        String bob = signUp("bob");
        String bobId = ClientProvider.getInstance().getUserId();
        signUp("ann");
        Board board = createConversation("Launch");
        addMember(board, bob);
        ChatPresenter chat = new ChatPresenter();
        chat.initialize(board);
        // The chat's view is a recording Calls view; the test only needs the presenter attached
        // and loaded before sending.
        chat.attachView(new Calls().view(FeedListView.class));
        idle(0);
        // The last argument lists the mentioned user ids; here Bob's id alone.
        chat.sendTextMessage("@Bob please check", null, 0L, null, Collections.singletonList(bobId));
        idle(0);
        chat.release();

        // From here the session is Bob's, so the mentions presenter loads Bob's mentions.
        logIn(bob);
        Calls calls = new Calls();
        MentionFeedPresenter mentions = new MentionFeedPresenter();
        mentions.initialize(null);
        mentions.attachView(calls.view(MentionFeedView.class));
        idle(0);
        // The first argument of the latest replaceFeeds call is the full list shown.
        List<Feed> shown = (List<Feed>) calls.last.get("replaceFeeds")[0];
        // Exactly one feed: the one message that mentioned Bob.
        assertEquals(1, shown.size());
        assertEquals("@Bob please check", shown.get(0).getComment().getText());
        mentions.release();
    }

    /**
     * A mentions page the highlights pager dropped (the user picked To-Do) no longer follows the
     * list: a later mention reaches only the page shown now.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void aDroppedMentionsPageNoLongerFollowsTheList() throws Exception {
        signUp("ann");
        String annId = ClientProvider.getInstance().getUserId();
        Board board = createConversation("Launch");
        Activity main = startApp();
        HighlightsFragment highlights = fragment(main, HighlightsFragment.class);
        showTab(main, highlights);
        settle();
        MentionMeFragment dropped = fragment(main, MentionMeFragment.class);
        // The adapter of the page about to be dropped is kept so it can be checked after the next
        // mention.
        FeedListAdapter droppedList = (FeedListAdapter) ((RecyclerView) dropped.getView().findViewById(R.id.recyclerView)).getAdapter();
        click(highlights.getView(), R.id.highlights_filter);
        ((ListView) highlights.getView().findViewById(R.id.filter_list)).performItemClick(null, 2, 2);
        settle();
        // A different MentionMeFragment instance now means the earlier page really was replaced.
        assertNotSame(dropped, fragment(main, MentionMeFragment.class));

        ChatPresenter chat = new ChatPresenter();
        chat.initialize(board);
        chat.attachView(new Calls().view(FeedListView.class));
        idle(0);
        chat.sendTextMessage("@Ann note this", null, 0L, null, Collections.singletonList(annId));
        // settle lets the new mention spread to any listener still attached before the check.
        settle();
        chat.release();

        Calls calls = new Calls();
        MentionFeedPresenter mentions = new MentionFeedPresenter();
        mentions.initialize(null);
        mentions.attachView(calls.view(MentionFeedView.class));
        idle(0);
        // The mention is taken from a new presenter's list, so it is the same feed any live list
        // would get.
        Feed mention = ((List<Feed>) calls.last.get("replaceFeeds")[0]).get(0);
        mentions.release();
        // The dropped page's adapter must not hold the new mention.
        assertFalse(droppedList.containsFeed(mention));
    }
}

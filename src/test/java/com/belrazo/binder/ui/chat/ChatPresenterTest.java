/*
 * Drives ChatPresenter on a new conversation with a FeedListView recorded by Calls, reading back
 * each callback's argument by method name; every send, edit, flag and delete is followed by
 * idle(0) so its result reaches the view first.
 */
package com.belrazo.binder.ui.chat;

import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.TestSupport.Calls;
import com.belrazo.binder.model.entity.Feed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Chatting in a conversation through the first commit's ChatPresenter, as ChatFragment drives it,
 * against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatPresenterTest {

    @Test
    public void postEditBookmarkAndDeleteAMessage() {
        signUp("chat");
        Calls calls = new Calls();
        ChatPresenter presenter = new ChatPresenter();
        // The presenter is given the conversation before the view is attached.
        presenter.initialize(createConversation("Team chat"));
        presenter.attachView(calls.view(FeedListView.class));
        idle(0);
        // The binder loads and the feeds so far (the creation feed) are shown.
        assertEquals(1, calls.<List<Feed>>arg("showFeedsWithFlag").size());

        presenter.sendTextMessage("hello @all", null, 0L, null, null);
        idle(0);
        // The new message comes back through addFeeds with type 102 and its comment text
        // unchanged, @all mention included.
        Feed posted = calls.<List<Feed>>arg("addFeeds").get(0);
        assertEquals(102, posted.getType());
        assertEquals("hello @all", posted.getComment().getText());

        presenter.updateTextMessage(posted, "hello again", null);
        idle(0);
        assertEquals("hello again", calls.<List<Feed>>arg("updateFeeds").get(0).getComment().getText());

        presenter.setFeedFlag(posted, true);
        idle(0);
        // The flag is checked on the same Feed object that was posted.
        assertTrue(posted.isFavorite());

        presenter.deleteFeed(posted, false);
        idle(0);
        assertEquals(posted.getItemId(), calls.<List<Feed>>arg("removeFeeds").get(0).getItemId());
        presenter.release();
    }
}

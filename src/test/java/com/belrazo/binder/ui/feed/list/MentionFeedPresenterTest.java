/*
 * Sends a mention from one member's chat and reads it back from the mentioned member's mentions
 * feed. ChatPresenter sends the text with the mentioned user's id. After the user switch,
 * MentionFeedPresenter is initialized with no board and attached to a recording view. The list
 * passed to its replaceFeeds call is then checked. Each presenter is released once it has been
 * used.
 */
package com.belrazo.binder.ui.feed.list;

import static com.belrazo.binder.TestSupport.addMember;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.logIn;
import static com.belrazo.binder.TestSupport.signUp;
import static org.junit.Assert.assertEquals;

import com.belrazo.binder.TestSupport.Calls;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.chat.ChatPresenter;
import com.belrazo.binder.ui.chat.FeedListView;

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
        // The id is read right after signing up, while that user is still current, because it is
        // the id the mention must carry.
        String bobId = ClientProvider.getInstance().getUserId();
        signUp("ann");
        Board board = createConversation("Launch");
        addMember(board, bob);
        ChatPresenter chat = new ChatPresenter();
        chat.initialize(board);
        // The chat presenter gets a recording view before sending, and idle(0) lets it load first.
        chat.attachView(new Calls().view(FeedListView.class));
        idle(0);
        // The mentioned member is passed by id in the last argument, alongside text that reads as
        // a mention.
        chat.sendTextMessage("@Bob please check", null, 0L, null, Collections.singletonList(bobId));
        idle(0);
        chat.release();

        logIn(bob);
        Calls calls = new Calls();
        MentionFeedPresenter mentions = new MentionFeedPresenter();
        mentions.initialize(null);
        mentions.attachView(calls.view(MentionFeedView.class));
        idle(0);
        // calls.last keeps the latest arguments for each method name. The first argument of
        // replaceFeeds is the shown list, which must hold just this one message.
        List<Feed> shown = (List<Feed>) calls.last.get("replaceFeeds")[0];
        assertEquals(1, shown.size());
        assertEquals("@Bob please check", shown.get(0).getComment().getText());
        mentions.release();
    }
}

/*
 * Checks that the read receipts presenter lists nobody for a freshly posted message and lists one
 * receipt once its conversation is marked read. A recording view keeps every list passed to
 * showReadStatuses, in call order, so the first and second loadReceipts calls are read back at
 * indexes 0 and 1. idle(0) runs the queued load before each check, and release ends the
 * presenter's use once the checks are done.
 */
package com.belrazo.binder.ui.chat;

import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.post;
import static com.belrazo.binder.TestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Read receipts of a chat message, through the first commit's presenter and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadReceiptsPresenterTest {

    /**
     * Records each full list the presenter shows. addReadStatus is left empty, so single additions
     * are never recorded and only whole loads count.
     */
    static class Receipts implements ReadReceiptsView {
        final List<List<BinderService3.BinderRef>> shown = new ArrayList<>();

        @Override
        public void showReadStatuses(List<BinderService3.BinderRef> readStatus) {
            shown.add(readStatus);
        }

        @Override
        public void addReadStatus(BinderService3.BinderRef readStatus) {
        }
    }

    @Test
    public void aMessageIsListedAsReadOnlyOnceTheMemberHasReadIt() {
        signUp("reader");
        Board board = createConversation("Chat");
        Feed message = post(board, "hello");

        Receipts view = new Receipts();
        ReadReceiptsPresenterImpl presenter = new ReadReceiptsPresenterImpl();
        presenter.initialize(board.getBinder());
        presenter.attachView(view);
        presenter.loadReceipts(message);
        idle(0);
        // Right after posting, no member has read the message yet, so the first load delivers an
        // empty list.
        assertTrue(view.shown.get(0).isEmpty());

        Answer<Void> read = new Answer<>();
        // read.get() waits for the mark-as-read call to answer, so the second load runs only after
        // the read is stored.
        new BinderApiImpl().markAsRead(board, read);
        read.get();
        // The same message is loaded again on the same presenter, so its list lands at index 1 of
        // the recorded lists.
        presenter.loadReceipts(message);
        idle(0);
        List<BinderService3.BinderRef> receipts = view.shown.get(1);
        assertEquals(1, receipts.size());
        // The single receipt's member object id is compared with the board id, and the next line
        // ties the board's object id to the signed-in user id.
        assertEquals(board.getBoardId(), receipts.get(0).member.getObjectId());
        assertEquals(ClientProvider.getInstance().getUserId(), board.getObjectId());
        // Opening the receipts leaves the binder in place.
        assertEquals("Chat", board.getName());
        presenter.release();
    }
}

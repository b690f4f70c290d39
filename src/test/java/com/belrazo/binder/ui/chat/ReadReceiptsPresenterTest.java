package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.FeedService;
import com.belrazo.binder.model.api.FeedServiceImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Read receipts of a chat message, through the first commit's presenter and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadReceiptsPresenterTest {

    static class Result<T> implements Callbacks.Callback<T> {
        T value;
        int errorCode;
        boolean done;

        @Override
        public void onCompleted(T response) {
            value = response;
            done = true;
        }

        @Override
        public void onError(int code, String msg) {
            errorCode = code;
            done = true;
        }

        T get() {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no answer", done);
            assertEquals("error " + errorCode, 0, errorCode);
            return value;
        }
    }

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
        String email = "reader" + System.nanoTime() + "@example.com";
        AuthService auth = new AuthService();
        Result<Void> registered = new Result<>();
        auth.register2(email, null, "Ann", "Lee", "secret123", "UTC", registered);
        registered.get();
        Result<Void> loggedIn = new Result<>();
        auth.loginWithEmail2(email, "secret123", loggedIn);
        loggedIn.get();
        Result<Board> created = new Result<>();
        new BinderApiImpl().createBinder2("Chat", created);
        Board board = created.get();

        final List<Feed> added = new ArrayList<>();
        FeedServiceImpl feeds = new FeedServiceImpl();
        feeds.init(board.getBinder(), new FeedService.FeedListener() {
            @Override
            public void onFeedsAdded(List<Feed> list) {
                added.addAll(list);
            }

            @Override
            public void onFeedsUpdated(List<Feed> list) {
            }

            @Override
            public void onFeedsDeleted(List<Feed> list) {
            }
        });
        Result<Collection<Feed>> initial = new Result<>();
        feeds.subscribeAllFeeds2(initial);
        initial.get();
        Result<Void> sent = new Result<>();
        feeds.sendTextMessage3("hello", null, null, sent);
        sent.get();
        Feed message = added.get(0);

        Receipts view = new Receipts();
        ReadReceiptsPresenterImpl presenter = new ReadReceiptsPresenterImpl();
        presenter.initialize(board.getBinder());
        presenter.attachView(view);
        presenter.loadReceipts(message);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.shown.get(0).isEmpty());

        Result<Void> read = new Result<>();
        new BinderApiImpl().markAsRead(board, read);
        read.get();
        presenter.loadReceipts(message);
        shadowOf(Looper.getMainLooper()).idle();
        List<BinderService3.BinderRef> receipts = view.shown.get(1);
        assertEquals(1, receipts.size());
        assertEquals(board.getBoardId(), receipts.get(0).binder.getObjectId());
        assertEquals(ClientProvider.getInstance().getUserId(), board.getObjectId());
        // Opening the receipts leaves the binder in place.
        assertEquals("Chat", board.getName());
        presenter.release();
    }
}

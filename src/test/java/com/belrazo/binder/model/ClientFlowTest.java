package com.belrazo.binder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.FeedService;
import com.belrazo.binder.model.api.FeedServiceImpl;
import com.belrazo.binder.model.api.MeetManager;
import com.belrazo.binder.model.api.TodoService2;
import com.belrazo.binder.model.api.TodoServiceImpl2;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.vo.InviteesVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The first commit's services against the client stand-in: what they send is stored by the
 * server, and what they read back is what was stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClientFlowTest {

    /** Records one outcome of a service call. */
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

    static class Feeds implements FeedService.FeedListener {
        final List<Feed> added = new ArrayList<>();

        @Override
        public void onFeedsAdded(List<Feed> feeds) {
            added.addAll(feeds);
        }

        @Override
        public void onFeedsUpdated(List<Feed> feeds) {
        }

        @Override
        public void onFeedsDeleted(List<Feed> feeds) {
        }
    }

    static class Todos implements TodoService2.TodoListener {
        final List<TodoItem> added = new ArrayList<>();
        final List<TodoItem> updated = new ArrayList<>();

        @Override
        public void onTodosAdded(List<TodoItem> arr) {
            added.addAll(arr);
        }

        @Override
        public void onTodosUpdated(List<TodoItem> arr) {
            updated.addAll(arr);
        }

        @Override
        public void onTodosDeleted(List<TodoItem> arr) {
        }
    }

    private static String signUpAndLogIn(String password) {
        String email = "user" + System.nanoTime() + "@example.com";
        AuthService auth = new AuthService();
        Result<Void> registered = new Result<>();
        auth.register2(email, null, "Ann", "Lee", password, "UTC", registered);
        registered.get();
        Result<Void> loggedIn = new Result<>();
        auth.loginWithEmail2(email, password, loggedIn);
        loggedIn.get();
        return email;
    }

    private static Board createBinder(String name) {
        Result<Board> created = new Result<>();
        new BinderApiImpl().createBinder2(name, created);
        return created.get();
    }

    @Test
    public void signUpLogInAndWorkInABinder() {
        String email = signUpAndLogIn("secret123");
        String me = ClientProvider.getInstance().getUserId();
        assertNotNull(me);

        Board board = createBinder("Plans");
        assertEquals("Plans", board.getName());
        assertEquals(me, board.getObjectId());
        assertTrue(board.isOwner());
        assertEquals(1, board.getTotalMembers());
        Board2 binder = board.getBinder();
        assertEquals(board.getBoardId(), binder.getObjectId());
        assertEquals(email, binder.getOwner().getEmail());

        FeedServiceImpl feedService = new FeedServiceImpl();
        Feeds feedListener = new Feeds();
        feedService.init(binder, feedListener);
        Result<Collection<Feed>> initial = new Result<>();
        feedService.subscribeAllFeeds2(initial);
        assertEquals(1, initial.get().size());

        Result<Void> sent = new Result<>();
        feedService.sendTextMessage3("hello there", null, null, sent);
        sent.get();
        assertEquals(1, feedListener.added.size());
        Feed posted = feedListener.added.get(0);
        assertEquals(102, posted.getType());
        assertEquals("hello there", posted.getComment().getText());
        assertEquals(me, posted.getActor2().getUserId());

        TodoServiceImpl2 todoService = new TodoServiceImpl2();
        todoService.setListener(binder, null);
        Result<TodoItem2> todo = new Result<>();
        todoService.createTodo3("Buy milk", "2 litres", null, todo);
        TodoItem2 created = todo.get();
        assertEquals("Buy milk", created.getName());
        assertEquals("2 litres", created.getNote());
        assertFalse(created.isCompleted());
        Result<List<TodoItem>> todos = new Result<>();
        todoService.retrieveAllTodos(todos);
        assertEquals(created.getItemId(), todos.get().get(0).getItemId());
        assertEquals(1, board.getTotalTodos());

        long start = System.currentTimeMillis() + 3600000L;
        MeetManager meets = new MeetManager();
        Result<Board> scheduled = new Result<>();
        meets.createBinder("Standup", start, start + 1800000L, board.getBoardId(), "agenda", false, null, scheduled);
        Board meet = scheduled.get();
        assertTrue(meet.isMeet());
        assertEquals("Standup", meet.getMeetTopic());
        assertEquals(start, meet.getScheduledStartTime());
        Result<Collection<Board>> inRange = new Result<>();
        meets.fetchBindersInRange(start - 60000L, start + 60000L, inRange);
        assertEquals(1, inRange.get().size());
        Result<Collection<Board>> later = new Result<>();
        new MeetManager().fetchBindersInRange(start + 7200000L, start + 9000000L, later);
        assertTrue(later.get().isEmpty());
    }

    @Test
    public void todoSubscriptionPushesChanges() {
        signUpAndLogIn("secret123");
        Board2 binder = createBinder("Chores").getBinder();
        TodoServiceImpl2 todoService = new TodoServiceImpl2();
        Todos listener = new Todos();
        todoService.setListener(binder, listener);
        Result<List<TodoItem>> first = new Result<>();
        todoService.subscribe6(first);
        assertTrue(first.get().isEmpty());

        Result<TodoItem2> a = new Result<>();
        todoService.createTodo3("first", null, null, a);
        Result<TodoItem2> b = new Result<>();
        todoService.createTodo3("second", null, null, b);
        b.get();
        assertEquals(2, listener.added.size());
        assertEquals("second", listener.added.get(1).getName());

        Result<Void> moved = new Result<>();
        todoService.moveTodo2(b.value, a.value, moved);
        moved.get();
        assertEquals(2, listener.updated.size());
        Result<List<TodoItem>> order = new Result<>();
        todoService.retrieveAllTodos(order);
        assertEquals("second", order.get().get(0).getName());
    }

    private static BinderManager open(Board2 binder) {
        BinderManager manager = new BinderManager();
        Result<ModelEnums.SyncState> synced = new Result<>();
        manager.subscribeBinderById(binder.getObjectId(), synced);
        synced.get();
        return manager;
    }

    @Test
    public void aDeletedToDoLeavesItsFeedWithADeletedFlow() {
        signUpAndLogIn("secret123");
        Board2 binder = createBinder("Trips").getBinder();
        TodoServiceImpl2 todoService = new TodoServiceImpl2();
        todoService.setListener(binder, null);
        Result<TodoItem2> todo = new Result<>();
        todoService.createTodo3("Book hotel", null, null, todo);
        String todoId = todo.get().getItemId();

        FeedServiceImpl feedService = new FeedServiceImpl();
        feedService.init(binder, new Feeds());
        Result<Collection<Feed>> feeds = new Result<>();
        feedService.subscribeAllFeeds2(feeds);
        Flow flow = null;
        for (Feed feed : feeds.get()) {
            flow = feed.getFlow() != null ? feed.getFlow() : flow;
        }
        assertEquals(todoId, flow.getItemId());
        assertEquals(binder.getObjectId(), flow.getTitle());
        assertFalse(flow.isDeleted());

        Result<Void> deleted = new Result<>();
        open(binder).deleteTodo(flow, deleted);
        deleted.get();
        assertTrue(flow.isDeleted());
        assertTrue(flow.isReadOnly());
    }

    @Test
    public void markingAConversationReadClearsItsUnreadCount() {
        String other = signUpAndLogIn("secret123");
        signUpAndLogIn("secret456");
        Board2 binder = createBinder("Team").getBinder();
        BinderManager owner = open(binder);
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(Arrays.asList(other));
        Result<Void> invited = new Result<>();
        owner.inviteMembers(invitees, 200, null, true, true, invited);
        invited.get();
        FeedServiceImpl feedService = new FeedServiceImpl();
        feedService.init(binder, new Feeds());
        Result<Void> sent = new Result<>();
        feedService.sendTextMessage3("see you", null, null, sent);
        sent.get();
        owner.release();

        Result<Void> loggedIn = new Result<>();
        new AuthService().loginWithEmail2(other, "secret123", loggedIn);
        loggedIn.get();
        BinderManager member = open(binder);
        Board mine = member.getUser();
        assertTrue(mine.isActive());
        assertTrue(mine.getFeedUnreadCount() > 0);
        Result<Void> read = new Result<>();
        member.markAsRead(read);
        read.get();
        assertEquals(0, mine.getFeedUnreadCount());
    }
}

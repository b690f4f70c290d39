/*
 * Runs three model flows against the shared TestSupport server. signUp and logIn choose the acting
 * user, and createConversation, createTodo and post build server state. Each Answer holds a
 * callback's result, and every test calls get() on it before asserting on what that callback
 * caused. The open helper subscribes a BinderManager and waits for its sync answer, so manager
 * calls (deleteTodo, markAsRead, getUserBoard) always run on a synced binder.
 */
package com.belrazo.binder.model;

import static com.belrazo.binder.TestSupport.addMember;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.createTodo;
import static com.belrazo.binder.TestSupport.logIn;
import static com.belrazo.binder.TestSupport.post;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.todos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.FeedServiceImpl;
import com.belrazo.binder.model.api.TodoService2;
import com.belrazo.binder.model.api.TodoServiceImpl2;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The first commit's services against the client stand-in: what they send is stored by the
 * server, and what they read back is what was stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClientFlowTest {

    /**
     * Records the lists the to-do service pushes, in arrival order. addAll merges every call, so
     * sizes count items, not callbacks.
     */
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

        /**
         * Deletions are not recorded; no test here deletes through the subscription.
         */
        @Override
        public void onTodosDeleted(List<TodoItem> arr) {
        }
    }

    @Test
    public void todoSubscriptionPushesChanges() {
        // The user must exist first, since the conversation and its to-dos are created as this
        // user.
        signUp("user");
        Board2 binder = createConversation("Chores").getBinder();
        TodoServiceImpl2 todoService = new TodoServiceImpl2();
        Todos listener = new Todos();
        // The listener is bound before subscribe and before any create, so the pushes caused by
        // the creates below can be counted through it.
        todoService.setListener(binder, listener);
        Answer<List<TodoItem>> first = new Answer<>();
        // A fresh conversation has no to-dos, so the first answer is an empty list.
        todoService.subscribe(first);
        assertTrue(first.get().isEmpty());

        Answer<TodoItem2> a = new Answer<>();
        // Only b is waited on. The check that two items were added, with "second" last, relies on
        // the two creates being answered in the order they were sent.
        todoService.createTodo("first", null, null, a);
        Answer<TodoItem2> b = new Answer<>();
        todoService.createTodo("second", null, null, b);
        b.get();
        assertEquals(2, listener.added.size());
        assertEquals("second", listener.added.get(1).getName());

        Answer<Void> moved = new Answer<>();
        todoService.moveTodo(b.value, a.value, moved);
        moved.get();
        assertEquals(2, listener.updated.size());
        assertEquals("second", todos(binder).get(0).getName());
    }

    /**
     * Returns only after the sync-state answer arrives, so callers never act on a manager whose
     * binder is still loading.
     */
    private static BinderManager open(Board2 binder) {
        BinderManager manager = new BinderManager();
        Answer<ModelEnums.SyncState> synced = new Answer<>();
        manager.subscribeBinderById(binder.getObjectId(), synced);
        synced.get();
        return manager;
    }

    @Test
    public void aDeletedToDoLeavesItsFeedWithADeletedFlow() {
        signUp("user");
        Board2 binder = createConversation("Trips").getBinder();
        // The new to-do's item id is what the feed's Flow is expected to carry.
        String todoId = createTodo(binder, "Book hotel").getItemId();

        FeedServiceImpl feedService = new FeedServiceImpl();
        // The feed service is bound to this binder; no listener is passed.
        feedService.init(binder, null);
        Answer<Collection<Feed>> feeds = new Answer<>();
        feedService.subscribeAllFeeds(feeds);
        Flow flow = null;
        // Feeds without a Flow are skipped, and if several have one, the last wins. The test
        // expects exactly the to-do's flow.
        for (Feed feed : feeds.get()) {
            flow = feed.getFlow() != null ? feed.getFlow() : flow;
        }
        assertEquals(todoId, flow.getItemId());
        // The flow's title holds the binder's object id, not the to-do's name.
        assertEquals(binder.getObjectId(), flow.getTitle());
        assertFalse(flow.isDeleted());

        Answer<Void> deleted = new Answer<>();
        // The same Flow instance is checked after deletion, so the delete marks it deleted and
        // read-only in place.
        open(binder).deleteTodo(flow, deleted);
        deleted.get();
        assertTrue(flow.isDeleted());
        assertTrue(flow.isReadOnly());
    }

    @Test
    public void markingAConversationReadClearsItsUnreadCount() {
        // The first user's id is kept as the member. The second signUp makes a new user current,
        // and that user creates the board, adds the member and posts.
        String other = signUp("user");
        signUp("user");
        Board board = createConversation("Team");
        addMember(board, other);
        post(board, "see you");

        // Switching to the member makes the owner's post unread from their side.
        logIn(other);
        BinderManager member = open(board.getBinder());
        // getUserBoard gives the member's own Board for this binder. That same instance is read
        // again after markAsRead, which shows the count is reset in place.
        Board mine = member.getUserBoard();
        assertTrue(mine.isActive());
        assertTrue(mine.getFeedUnreadCount() > 0);
        Answer<Void> read = new Answer<>();
        member.markAsRead(read);
        read.get();
        assertEquals(0, mine.getFeedUnreadCount());
    }
}

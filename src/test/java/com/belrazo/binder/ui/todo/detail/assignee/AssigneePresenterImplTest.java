/*
 * Tests AssigneePresenterImpl against a conversation holding one to-do. setUp signs up, creates
 * the conversation and the to-do, then initializes the presenter with the binder and attaches a
 * view that stores the offered contacts and logs progress and error calls in order. The tests
 * assign the to-do to the owner or to a hand-built non-member and check the stored assignee and
 * that call log.
 */
package com.belrazo.binder.ui.todo.detail.assignee;

import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.createTodo;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.todos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.TodoItem2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Assigning a to-do to a member of its conversation, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AssigneePresenterImplTest {

    /**
     * Ordered log of progress and error calls, so a test can check sequence as well as presence.
     */
    private final List<String> calls = new ArrayList<>();
    private List<Contact> shown;
    /**
     * showAssignees only stores the list; the first test reads it without idling, so the members
     * must already be offered by the time setUp returns.
     */
    private final AssigneeView view = new AssigneeView() {
        @Override
        public void showAssignees(List<Contact> users) {
            shown = users;
        }

        @Override
        public void showProgress() {
            calls.add("showProgress");
        }

        @Override
        public void hideProgress() {
            calls.add("hideProgress");
        }

        @Override
        public void showError(String message) {
            calls.add("error:" + message);
        }
    };

    private Board2 binder;
    private TodoItem2 todo;
    private AssigneePresenterImpl presenter;

    @Before
    public void setUp() {
        signUp("assign");
        binder = createConversation("Trips").getBinder();
        todo = createTodo(binder, "Book hotel");

        presenter = new AssigneePresenterImpl();
        presenter.initialize(binder);
        presenter.attachView(view);
    }

    @Test
    public void aMemberOfferedAndPickedBecomesTheAssignee() {
        // the conversation's members are offered: the owner only
        assertEquals(1, shown.size());
        // The offered contact is a Member, whose user id must be the signed-in owner's.
        assertEquals(ClientProvider.getInstance().getUserId(), ((Member) shown.get(0)).getUserId());
        Member me = binder.getOwner();
        assertEquals(ClientProvider.getInstance().getUserId(), me.getUserId());

        presenter.assignTo(todo, me);
        idle(0);
        assertEquals(me.getUserId(), todos(binder).get(0).getAssignee().getUserId());
        // A successful assignment gives exactly two calls: progress shown, then hidden, with no
        // error.
        assertEquals(2, calls.size());
        assertEquals("showProgress", calls.get(0));
        assertEquals("hideProgress", calls.get(1));
    }

    @Test
    public void someoneOutsideTheConversationIsRefused() {
        // The hand-built member takes the binder's object id but an item id, nobody, that matches
        // no member of the conversation.
        Member stranger = new Member();
        stranger.setObjectId(binder.getObjectId());
        stranger.setItemId("nobody");

        presenter.assignTo(todo, stranger);
        idle(0);
        // The server's refusal text must reach the view unchanged.
        assertTrue(calls.contains("error:assignee is not a member"));
        // hideProgress is second to last, so the progress is hidden before the final error call.
        assertEquals("hideProgress", calls.get(calls.size() - 2));
        // The stored to-do keeps no assignee after the refusal.
        assertEquals(null, todos(binder).get(0).getAssignee());
    }
}

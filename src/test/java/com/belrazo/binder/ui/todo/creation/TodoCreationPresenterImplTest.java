package com.belrazo.binder.ui.todo.creation;

import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.todos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.TodoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Creating a to-do from a conversation's to-do tab, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TodoCreationPresenterImplTest {

    /**
     * Keeps only the members offered and every error message; the other callbacks are ignored.
     */
    static class View implements TodoCreationView {
        List<Member> members;
        final List<String> errors = new ArrayList<>();

        @Override
        public void refresh() {
        }

        @Override
        public void updateMembers(List<Member> members) {
            this.members = members;
        }

        @Override
        public void updateInputVisibility() {
        }

        @Override
        public void updateBots(List<Bot> bots) {
        }

        @Override
        public void showError(String message) {
            errors.add(message);
        }
    }

    /**
     * A fresh user owns the new conversation, so it starts with one member and no to-dos.
     */
    private static Board signedInWithBinder() {
        signUp("todo");
        return createConversation("Chores");
    }

    @Test
    public void addedToDoIsStoredInTheBinderOnceItHasLoaded() {
        Board board = signedInWithBinder();
        TodoCreationPresenterImpl presenter = new TodoCreationPresenterImpl();
        View view = new View();
        presenter.initialize(board);
        presenter.attachView(view);
        idle(0);
        // members stays null until the presenter reports them, so this shows the load finished
        // during idle; the single member is the creator.
        assertNotNull(view.members);
        assertEquals(1, view.members.size());

        // The second argument is passed as null; only the name is checked below.
        presenter.addTodo("Buy milk", null);
        idle(0);
        List<TodoItem> stored = todos(board.getBinder());
        assertEquals(1, stored.size());
        assertEquals("Buy milk", stored.get(0).getName());
        // A newly added to-do starts not completed.
        assertFalse(stored.get(0).isCompleted());
        assertTrue(view.errors.isEmpty());
        presenter.release();
    }

    @Test
    public void toDoRefusedByTheServerShowsItsMessage() {
        Board board = signedInWithBinder();
        TodoCreationPresenterImpl presenter = new TodoCreationPresenterImpl();
        View view = new View();
        presenter.initialize(board);
        presenter.attachView(view);
        idle(0);

        // another user, who is no member of the binder, is signed in now
        signUp("todo");
        presenter.addTodo("Buy milk", null);
        idle(0);
        // Exactly one error is shown, carrying the server's text as is.
        assertEquals(1, view.errors.size());
        assertEquals("no access to this board", view.errors.get(0));
    }
}

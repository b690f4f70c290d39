package com.belrazo.binder.ui.todo.creation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.TodoServiceImpl2;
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

    static class Result<T> implements Callbacks.Callback<T> {
        T value;
        boolean done;

        @Override
        public void onCompleted(T response) {
            value = response;
            done = true;
        }

        @Override
        public void onError(int code, String msg) {
            done = true;
        }

        T get() {
            idle();
            assertTrue("no answer", done);
            return value;
        }
    }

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

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void signUpAndLogIn() {
        String email = "todo" + System.nanoTime() + "@example.com";
        AuthService auth = new AuthService();
        auth.register2(email, null, "Ann", "Lee", "secret123", "UTC", new Result<Void>());
        idle();
        auth.loginWithEmail2(email, "secret123", new Result<Void>());
        idle();
    }

    private static Board signedInWithBinder() {
        signUpAndLogIn();
        Result<Board> created = new Result<>();
        new BinderApiImpl().createBinder2("Chores", created);
        return created.get();
    }

    @Test
    public void addedToDoIsStoredInTheBinderOnceItHasLoaded() {
        Board board = signedInWithBinder();
        TodoCreationPresenterImpl presenter = new TodoCreationPresenterImpl();
        View view = new View();
        presenter.initialize(board);
        presenter.attachView(view);
        idle();
        assertNotNull(view.members);
        assertEquals(1, view.members.size());

        presenter.addTodo("Buy milk", null);
        idle();
        TodoServiceImpl2 todos = new TodoServiceImpl2();
        todos.setListener(board.getBinder(), null);
        Result<List<TodoItem>> stored = new Result<>();
        todos.retrieveAllTodos(stored);
        assertEquals(1, stored.get().size());
        assertEquals("Buy milk", stored.value.get(0).getName());
        assertFalse(stored.value.get(0).isCompleted());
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
        idle();

        // another user, who is no member of the binder, is signed in now
        signUpAndLogIn();
        presenter.addTodo("Buy milk", null);
        idle();
        assertEquals(1, view.errors.size());
        assertEquals("no access to this board", view.errors.get(0));
    }
}

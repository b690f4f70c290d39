package com.belrazo.binder.ui.flowtodo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.BinderModelImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.TodoServiceImpl2;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** "My to-dos": the open to-dos assigned to the signed-in user, across conversations. */
@RunWith(RobolectricTestRunner.class)
public class TodoPresenterImplTest {

    static class Result<T> implements Callbacks.Callback<T> {
        T value;

        @Override
        public void onCompleted(T response) {
            value = response;
        }

        @Override
        public void onError(int code, String msg) {
        }
    }

    static class View implements TodoListView {
        List<TodoItem> todos;

        @Override
        public void showTodos(List<TodoItem> todos) {
            this.todos = todos;
        }

        @Override
        public void stopRefreshing() {
        }

        @Override
        public void showBinderFeed(Board userBinder, Feed feed) {
        }

        @Override
        public void showBinderTodo(TodoItem2 todo) {
        }

        @Override
        public void showDeletedAlert() {
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TodoItem2 createTodo(TodoServiceImpl2 todos, String name) {
        Result<TodoItem2> created = new Result<>();
        todos.createTodo3(name, null, null, created);
        idle();
        return created.value;
    }

    @Test
    public void onlyOpenToDosAssignedToMeAreListed() {
        String email = "mine" + System.nanoTime() + "@example.com";
        AuthService auth = new AuthService();
        auth.register2(email, null, "Ann", "Lee", "secret123", "UTC", new Result<Void>());
        idle();
        auth.loginWithEmail2(email, "secret123", new Result<Void>());
        idle();
        Result<Board> board = new Result<>();
        new BinderApiImpl().createBinder2("Home", board);
        idle();
        Board2 binder = board.value.getBinder();
        TodoServiceImpl2 todos = new TodoServiceImpl2();
        todos.setListener(binder, null);
        TodoItem2 mine = createTodo(todos, "Water plants");
        TodoItem2 done = createTodo(todos, "Buy soil");
        createTodo(todos, "Nobody's job");
        for (TodoItem2 todo : new TodoItem2[]{mine, done}) {
            BinderModelImpl model = new BinderModelImpl();
            model.init(todo, null);
            model.assignTodo(binder.getOwner(), new Result<Void>());
            if (todo == done) {
                model.setCompleted(true, new Result<Void>());
            }
            idle();
        }

        TodoPresenterImpl presenter = new TodoPresenterImpl();
        View view = new View();
        presenter.initialize(null);
        presenter.attachView(view);
        idle();
        assertEquals(1, view.todos.size());
        assertEquals(mine.getItemId(), view.todos.get(0).getItemId());
    }
}

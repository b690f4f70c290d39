package com.belrazo.binder.ui.todo.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.BinderModelImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.TodoServiceImpl2;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The user's own to-do list: ticking and flagging an entry, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TodoListPresenterTest {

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

    private final List<String> calls = new ArrayList<>();
    private List<TodoItem> shown;
    private final TodoListView view = new TodoListView() {
        @Override
        public void setTodoList(List<TodoItem> todoList) {
            shown = todoList;
        }

        @Override
        public void setEditable(boolean canWrite) {
        }

        @Override
        public void addTodos(List<TodoItem> todoList) {
        }

        @Override
        public void updateTodos(List<TodoItem> todoList) {
        }

        @Override
        public void removeTodos(List<TodoItem> todoList) {
        }

        @Override
        public void onOpenTodo(TodoItem task) {
        }

        @Override
        public void showProgress() {
            calls.add("showProgress");
        }

        @Override
        public void hideProgress() {
            calls.add("hideProgress");
        }
    };

    private TodoServiceImpl2 todos;
    private TodoListPresenter presenter;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        String email = "list" + System.nanoTime() + "@example.com";
        AuthService auth = new AuthService();
        auth.register2(email, null, "Ann", "Lee", "secret123", "UTC", new Result<Void>());
        idle();
        auth.loginWithEmail2(email, "secret123", new Result<Void>());
        idle();
        Result<Board> board = new Result<>();
        new BinderApiImpl().createBinder2("Garden", board);
        idle();
        Board2 binder = board.value.getBinder();
        todos = new TodoServiceImpl2();
        todos.setListener(binder, null);
        Result<TodoItem2> created = new Result<>();
        todos.createTodo3("Water plants", null, null, created);
        idle();
        BinderModelImpl model = new BinderModelImpl();
        model.init(created.value, null);
        model.assignTodo(binder.getOwner(), new Result<Void>());
        idle();

        presenter = new TodoListPresenter();
        presenter.onDataReady(null);
        presenter.attachView(view);
        idle();
        calls.clear();
    }

    private TodoItem stored() {
        Result<List<TodoItem>> all = new Result<>();
        todos.retrieveAllTodos(all);
        idle();
        return all.value.get(0);
    }

    @Test
    public void tickingAndFlaggingAnAssignedToDoAreStored() {
        assertEquals(1, shown.size());
        TodoItem mine = shown.get(0);

        presenter.setTodoChecked(mine, true);
        idle();
        assertTrue(stored().isCompleted());
        presenter.setTodoCompleted(mine, true);
        idle();
        assertTrue(stored().isMarked());
        assertEquals(Arrays.asList("showProgress", "hideProgress", "showProgress", "hideProgress"), calls);
    }

    @Test
    public void entryOfUnknownKindOnlyEndsTheProgress() {
        TodoItem unknown = new TodoItem() {
            @Override
            public long getStartTime() {
                return 0;
            }

            @Override
            public long getEndTime() {
                return 0;
            }

            @Override
            public List getItems() {
                return null;
            }

            @Override
            public String getTitle() {
                return null;
            }

            @Override
            public int getItemType() {
                return 0;
            }
        };
        presenter.setTodoChecked(unknown, true);
        idle();
        assertEquals(Arrays.asList("showProgress", "hideProgress"), calls);
        assertFalse(stored().isCompleted());
    }
}

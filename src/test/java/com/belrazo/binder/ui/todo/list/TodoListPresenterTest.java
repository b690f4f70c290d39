package com.belrazo.binder.ui.todo.list;

import static com.belrazo.binder.TestSupport.assign;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.createTodo;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.todos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.TodoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The user's own to-do list (ticking and flagging an entry) and a conversation's, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TodoListPresenterTest {

    private final List<String> calls = new ArrayList<>();
    /**
     * Last list given to setTodoList; overwritten by whichever presenter reports next.
     */
    private List<TodoItem> shown;
    /**
     * Last list given to addTodos, used to see to-dos that appear after the first load.
     */
    private List<TodoItem> added;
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
            added = todoList;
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

    private Board board;
    private Board2 binder;
    private TodoListPresenter presenter;

    @Before
    public void setUp() {
        signUp("list");
        board = createConversation("Garden");
        binder = board.getBinder();
        // Assigning the to-do to the owner is what puts it in the user's own list.
        assign(createTodo(binder, "Water plants"), binder.getOwner());

        presenter = new TodoListPresenter();
        presenter.onDataReady(null);
        presenter.attachView(view);
        idle(0);
        // Clearing after the load keeps the first load's progress calls out of the tests'
        // assertions.
        calls.clear();
    }

    @Test
    public void tickingAndFlaggingAnAssignedToDoAreStored() {
        assertEquals(1, shown.size());
        TodoItem mine = shown.get(0);

        presenter.completeTodo(mine, true);
        idle(0);
        // Each change is read back from the binder's stored to-dos rather than from the shown
        // item.
        assertTrue(todos(binder).get(0).isCompleted());
        presenter.flagTodo(mine, true);
        idle(0);
        assertTrue(todos(binder).get(0).isMarked());
        // Each of the two requests shows and then hides progress once, and the second starts only
        // after the first ended.
        assertEquals(Arrays.asList("showProgress", "hideProgress", "showProgress", "hideProgress"), calls);
    }

    @Test
    public void aToDoMadeLaterShowsInTheConversationsList() {
        // A second presenter on the same view; its first load replaces shown with the
        // conversation's list, which also holds one to-do.
        TodoListPresenterImpl conversation = new TodoListPresenterImpl();
        conversation.onDataReady(board);
        conversation.attachView(view);
        idle(0);
        assertEquals(1, shown.size());

        // The to-do is made outside the presenter after the load, so it can only arrive through
        // addTodos.
        createTodo(binder, "Rake leaves");
        idle(0);
        assertEquals("Rake leaves", added.get(0).getName());
        // Detached so this presenter stops updating the shared view.
        conversation.detachView();
    }

    @Test
    public void entryOfUnknownKindOnlyEndsTheProgress() {
        TodoItem unknown = new TodoItem() {
            @Override
            public long getCreatedTime() {
                return 0;
            }

            @Override
            public long getDueDate() {
                return 0;
            }

            @Override
            public List getReferences() {
                return null;
            }

            @Override
            public String getTitle() {
                return null;
            }

            @Override
            public int getCommentCount() {
                return 0;
            }
        };
        presenter.completeTodo(unknown, true);
        idle(0);
        // Progress is still shown and hidden once, but the stored to-do stays not completed.
        assertEquals(Arrays.asList("showProgress", "hideProgress"), calls);
        assertFalse(todos(binder).get(0).isCompleted());
    }
}

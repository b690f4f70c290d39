package com.belrazo.binder.ui.flowtodo;

import static com.belrazo.binder.TestSupport.assign;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.createTodo;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.signUp;
import static org.junit.Assert.assertEquals;

import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.api.BinderModelImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** "My to-dos": the open to-dos assigned to the signed-in user, across conversations; a tapped one opens. */
@RunWith(RobolectricTestRunner.class)
public class TodoPresenterImplTest {

    /**
     * Records what the presenter pushes. The callbacks the test does not check are left empty.
     */
    static class View implements TodoListView {
        /**
         * Holds the last list given to showTodos. It stays null until the presenter pushes one, so
         * a missing push fails the size check with a NullPointerException.
         */
        List<TodoItem> todos;
        TodoItem2 opened;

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
            opened = todo;
        }

        @Override
        public void showDeletedAlert() {
        }
    }

    @Test
    public void onlyOpenToDosAssignedToMeAreListed() {
        signUp("mine");
        Board2 binder = createConversation("Home").getBinder();
        // Three to-dos: this one stays open and assigned, the next is assigned and then completed,
        // and the third is never assigned. Only this one should be listed.
        TodoItem2 mine = createTodo(binder, "Water plants");
        TodoItem2 done = createTodo(binder, "Buy soil");
        createTodo(binder, "Nobody's job");
        assign(mine, binder.getOwner());
        assign(done, binder.getOwner());
        BinderModelImpl model = new BinderModelImpl();
        // Binds the model to the to-do that gets completed, so the setCompleted call below acts on
        // it.
        model.init(done, null);
        Answer<Void> completed = new Answer<>();
        model.setCompleted(true, completed);
        // Blocks until the completion is confirmed, so the presenter never sees that to-do as
        // open.
        completed.get();

        TodoPresenterImpl presenter = new TodoPresenterImpl();
        View view = new View();
        presenter.initialize(null);
        presenter.attachView(view);
        // Drains the queued work so the asynchronous load reaches showTodos before the assertions
        // read it.
        idle(0);
        assertEquals(1, view.todos.size());
        assertEquals(mine.getItemId(), view.todos.get(0).getItemId());

        // tapped, it opens once its feed is found in its conversation
        presenter.openBinderTodo((TodoItem2) view.todos.get(0));
        // Opening is asynchronous, so the idle lets the lookup finish before opened is read.
        idle(0);
        assertEquals(mine.getItemId(), view.opened.getItemId());
    }
}

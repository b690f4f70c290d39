package com.belrazo.binder.ui.todo.detail.assignee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.TodoServiceImpl2;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.TodoItem;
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
    private List<Contact> shown;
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
    private TodoServiceImpl2 todos;
    private TodoItem2 todo;
    private AssigneePresenterImpl presenter;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        String email = "assign" + System.nanoTime() + "@example.com";
        AuthService auth = new AuthService();
        auth.register2(email, null, "Ann", "Lee", "secret123", "UTC", new Result<Void>());
        idle();
        auth.loginWithEmail2(email, "secret123", new Result<Void>());
        idle();
        Result<Board> board = new Result<>();
        new BinderApiImpl().createBinder2("Trips", board);
        idle();
        binder = board.value.getBinder();
        todos = new TodoServiceImpl2();
        todos.setListener(binder, null);
        Result<TodoItem2> created = new Result<>();
        todos.createTodo3("Book hotel", null, null, created);
        idle();
        todo = created.value;

        presenter = new AssigneePresenterImpl();
        presenter.initialize(binder);
        presenter.attachView(view);
    }

    private TodoItem storedTodo() {
        Result<List<TodoItem>> all = new Result<>();
        todos.retrieveAllTodos(all);
        idle();
        return all.value.get(0);
    }

    @Test
    public void theConversationsMembersAreOffered() {
        assertEquals(1, shown.size());
        assertEquals(ClientProvider.getInstance().getUserId(), ((Member) shown.get(0)).getUserId());
    }

    @Test
    public void memberPickedBecomesTheAssignee() {
        Member me = binder.getOwner();
        assertEquals(ClientProvider.getInstance().getUserId(), me.getUserId());

        presenter.assignTo(todo, me);
        idle();
        assertEquals(me.getUserId(), storedTodo().getAssignee().getUserId());
        assertEquals(2, calls.size());
        assertEquals("showProgress", calls.get(0));
        assertEquals("hideProgress", calls.get(1));
    }

    @Test
    public void someoneOutsideTheConversationIsRefused() {
        Member stranger = new Member();
        stranger.setObjectId(binder.getObjectId());
        stranger.setItemId("nobody");

        presenter.assignTo(todo, stranger);
        idle();
        assertTrue(calls.contains("error:assignee is not a member"));
        assertEquals("hideProgress", calls.get(calls.size() - 2));
        assertEquals(null, storedTodo().getAssignee());
    }
}

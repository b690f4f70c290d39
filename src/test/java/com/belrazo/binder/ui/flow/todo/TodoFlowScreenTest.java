package com.belrazo.binder.ui.flow.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.FeedServiceImpl;
import com.belrazo.binder.model.api.TodoServiceImpl2;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.common.ActivityNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collection;
import java.util.List;

/** A to-do's flow opened from its feed, as the conversation does, and worked on from there. */
@RunWith(RobolectricTestRunner.class)
public class TodoFlowScreenTest {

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

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void toDoFlowOpensAndCompletesTheToDo() {
        String email = "flow" + System.nanoTime() + "@example.com";
        AuthService auth = new AuthService();
        auth.register2(email, null, "Ann", "Lee", "secret123", "UTC", new Result<Void>());
        idle();
        auth.loginWithEmail2(email, "secret123", new Result<Void>());
        idle();
        Result<Board> board = new Result<>();
        new BinderApiImpl().createBinder2("Trips", board);
        idle();
        Board2 binder = board.value.getBinder();
        TodoServiceImpl2 todos = new TodoServiceImpl2();
        todos.setListener(binder, null);
        Result<TodoItem2> created = new Result<>();
        todos.createTodo3("Book hotel", null, null, created);
        idle();
        FeedServiceImpl feeds = new FeedServiceImpl();
        feeds.init(binder, null);
        Result<Collection<Feed>> all = new Result<>();
        feeds.subscribeAllFeeds2(all);
        idle();
        Flow flow = null;
        for (Feed feed : all.value) {
            flow = feed.getFlow() != null ? feed.getFlow() : flow;
        }
        assertNotNull(flow);

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityNavigator.navigateToFlowDetail(from, flow, false);
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull(started);
        FragmentActivity host = (FragmentActivity) Robolectric.buildActivity(
                ActivityNavigator.getActivityClass(8), started).setup().get();
        idle();
        Fragment shown = host.getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        assertTrue(String.valueOf(shown), shown instanceof TodoDetailsFragment);
        TodoDetailsFragment screen = (TodoDetailsFragment) shown;

        screen.onPriorityClick();
        idle();
        TodoItem stored = stored(todos);
        assertTrue(stored.isMarked());
        assertEquals("Book hotel", stored.getName());

        screen.onDescriptionChanged("near the station");
        idle();
        screen.onCompletedChanged(true);
        idle();
        stored = stored(todos);
        assertTrue(stored.isCompleted());
        assertEquals("near the station", stored.getNote());
        assertEquals("Book hotel", stored.getName());
    }

    private static TodoItem stored(TodoServiceImpl2 todos) {
        Result<List<TodoItem>> all = new Result<>();
        todos.retrieveAllTodos(all);
        idle();
        return all.value.get(0);
    }
}

package com.belrazo.binder.ui.flow.todo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.TodoServiceImpl2;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.vo.BinderTodoVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A to-do's detail opened from the user's to-do list: comment on it, then tick it off. */
@RunWith(RobolectricTestRunner.class)
public class TodoDetailScreenTest {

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
    public void commentAndCompleteFromTheDetail() {
        String email = "detail" + System.nanoTime() + "@example.com";
        AuthService auth = new AuthService();
        auth.register2(email, null, "Ann", "Lee", "secret123", "UTC", new Result<Void>());
        idle();
        auth.loginWithEmail2(email, "secret123", new Result<Void>());
        idle();
        Result<Board> board = new Result<>();
        new BinderApiImpl().createBinder2("Trips", board);
        idle();
        TodoServiceImpl2 todos = new TodoServiceImpl2();
        todos.setListener(board.value.getBinder(), null);
        Result<TodoItem2> created = new Result<>();
        todos.createTodo3("Book hotel", null, null, created);
        idle();

        // the arguments the user's to-do list opens a binder to-do with
        FragmentActivity from = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BinderTodoVO vo = new BinderTodoVO();
        vo.fromEntity(created.value);
        Bundle args = new Bundle();
        args.putParcelable("BinderTodoVO", Parcels.wrap(vo));
        args.putInt("arg_start_from_tag", 1);
        ActivityUtils.startFragmentActivity(from, ActivityNavigator.getActivityClass(8),
                TodoDetailFragment.class.getName(), args, TodoDetailFragment.TAG);
        Intent started = shadowOf(from).getNextStartedActivity();
        FragmentActivity host = (FragmentActivity) Robolectric.buildActivity(
                ActivityNavigator.getActivityClass(8), started).setup().get();
        idle();
        Fragment shown = host.getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        assertTrue(String.valueOf(shown), shown instanceof TodoDetailFragment);
        TodoDetailFragment screen = (TodoDetailFragment) shown;

        screen.onSendText("I'll book it");
        idle();
        Flow flow = new Flow();
        flow.setObjectId(created.value.getObjectId());
        flow.setItemId(created.value.getItemId());
        assertEquals(1, flow.getTotalComments());

        screen.onCompletedChanged(true);
        idle();
        Result<List<TodoItem>> all = new Result<>();
        todos.retrieveAllTodos(all);
        idle();
        assertTrue(all.value.get(0).isCompleted());
    }
}

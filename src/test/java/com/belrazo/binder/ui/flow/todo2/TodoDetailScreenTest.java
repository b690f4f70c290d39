package com.belrazo.binder.ui.flow.todo2;

import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.createTodo;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.launch;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.todos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.todo.detail.comment.TaskCommentEditFragment;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.vo.BinderTodoVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/**
 * A to-do's detail opened from the user's to-do list: give it a due date, attach a file, comment on
 * it, tick it off, delete it. Its note is edited on its note page.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoDetailScreenTest {

    @Test
    public void commentAndCompleteFromTheDetail() throws Exception {
        signUp("detail");
        Board2 binder = createConversation("Trips").getBinder();
        TodoItem2 created = createTodo(binder, "Book hotel");

        // the arguments the user's to-do list opens a binder to-do with
        FragmentActivity from = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BinderTodoVO vo = new BinderTodoVO();
        vo.fromEntity(created);
        Bundle args = new Bundle();
        args.putParcelable("BinderTodoVO", Parcels.wrap(vo));
        args.putInt("arg_start_from_tag", 1);
        ActivityUtils.startFragmentActivity(from, ActivityNavigator.getActivityClass(8),
                TodoDetailFragment.class.getName(), args, TodoDetailFragment.TAG);
        Intent started = shadowOf(from).getNextStartedActivity();
        FragmentActivity host = (FragmentActivity) Robolectric.buildActivity(
                ActivityNavigator.getActivityClass(8), started).setup().get();
        idle(0);
        Fragment shown = host.getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        assertTrue(String.valueOf(shown), shown instanceof TodoDetailFragment);
        TodoDetailFragment screen = (TodoDetailFragment) shown;
        // the detail header spans the list it heads
        View list = screen.getView().findViewById(R.id.recyclerView);
        assertEquals(list.getWidth(), ((ViewGroup) list).getChildAt(0).getWidth());

        // the day picked in the date picker becomes the due date
        screen.onDueDateClick();
        idle(0);
        ((android.app.DialogFragment) host.getFragmentManager().findFragmentByTag("FLOW_DUE_DATE_DLG")).getView()
                .findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        idle(0);
        assertTrue(todos(binder).get(0).getEndTime() > 0);
        // with a due date set, the picker offers Remove, which clears it
        screen.onDueDateClick();
        idle(0);
        ((android.app.DialogFragment) host.getFragmentManager().findFragmentByTag("FLOW_DUE_DATE_DLG")).getView()
                .findViewById(R.id.custom).performClick();
        idle(0);
        assertEquals(0, todos(binder).get(0).getEndTime());

        // a file picked for the to-do becomes its attachment
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voucher.txt");
        FileOutputStream out = new FileOutputStream(picked);
        out.write("room 12".getBytes());
        out.close();
        screen.onFolderFilesPicked(null, Collections.singletonList(picked.getAbsolutePath()));
        idle(0);
        assertEquals(1, todos(binder).get(0).getItems().size());

        screen.onSendText("I'll book it");
        idle(0);
        Flow flow = new Flow();
        flow.setObjectId(created.getObjectId());
        flow.setItemId(created.getItemId());
        assertEquals(1, flow.getTotalComments());

        screen.onCompletedChanged(true);
        idle(0);
        assertTrue(todos(binder).get(0).isCompleted());

        // deleted from the screen's menu, once confirmed
        click(host.getWindow().getDecorView(), R.id.btn_more);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1002));
        FragmentActivity alert = (FragmentActivity) launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ((AlertDialog) ((DialogFragment) alert.getSupportFragmentManager().getFragments().get(0)).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(todos(binder).isEmpty());
    }

    @Test
    public void theNoteIsEditedOnItsPage() throws Exception {
        signUp("note");
        Board2 binder = createConversation("Trips").getBinder();
        BinderTodoVO vo = new BinderTodoVO();
        vo.fromEntity(createTodo(binder, "Book hotel"));
        Bundle args = new Bundle();
        args.putParcelable("BinderTodoVO", Parcels.wrap(vo));
        args.putBoolean("editable", true);
        FragmentActivity from = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ActivityUtils.startFragmentActivity(from, ActivityNavigator.getActivityClass(8),
                TaskCommentEditFragment.class.getName(), args);
        FragmentActivity host = (FragmentActivity) Robolectric.buildActivity(
                ActivityNavigator.getActivityClass(8), shadowOf(from).getNextStartedActivity()).setup().get();
        idle(0);

        ((EditText) host.findViewById(R.id.et_comment)).setText("Near the station");
        click(host.getWindow().getDecorView(), R.id.btn_right_text);
        idle(0);
        assertEquals("Near the station", todos(binder).get(0).getNote());
        assertTrue(host.isFinishing());
    }
}

package com.belrazo.binder.ui.todo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.todo.detail.TodoDetailFragment;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.chat.controller.TodoController;

/**
 * Activity presentation for todo detail info
 *
 */
public class TodoDetailActivity extends BaseActivity implements View.OnClickListener, TodoController.TodoDetailActionListener {
    public static final String TAG = TodoDetailActivity.class.getSimpleName();

    private ActionBarView actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todo_detail);

        actionBar = (ActionBarView) findViewById(R.id.action_bar);
        actionBar.hideLeftSwitcher();
        actionBar.showRightFlipper();
        actionBar.setRightText(R.string.Close);
        actionBar.setOnClickListener(this);

        TodoDetailFragment todoDetailFragment = (TodoDetailFragment)getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A new fragment is created only when the intent carries extras. Without extras,
        // content_frame stays empty and the title is never set.
        if(todoDetailFragment == null) {
            Bundle arguments = getIntent().getExtras();
            if (null != arguments) {
                actionBar.setTitle(R.string.ToDo_Info);
                todoDetailFragment = new TodoDetailFragment();
                todoDetailFragment.setActionListener(this);
                FragmentUtils.addFragmentNoTag(getSupportFragmentManager(), todoDetailFragment, arguments, R.id.content_frame);
            }
        } else {
            // A fragment restored after recreation still points at the old activity, so the title
            // and listener are set again on this instance.
            actionBar.setTitle(R.string.ToDo_Info);
            todoDetailFragment.setActionListener(this);
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.btn_right_text:
            finish();
            break;
        default:
            break;
        }
    }


    @Override
    public void onClose() {
        setResult(Activity.RESULT_OK);
        finish();
    }

}

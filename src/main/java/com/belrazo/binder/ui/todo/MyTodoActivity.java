/*
 * Full-screen stack activity whose one primary fragment is MyTodosFragment, kept under
 * "tag_task_list". Back presses reach that fragment first.
 */
package com.belrazo.binder.ui.todo;

import android.os.Bundle;

import com.belrazo.binder.ui.common.MXStackActivity;

public class MyTodoActivity extends MXStackActivity {
    private MyTodosFragment taskList;

    @Override
    protected void initPrimaryFragment(Bundle savedInstanceState) {
        if(savedInstanceState == null) {
            taskList = new MyTodosFragment();
            super.addFragment(taskList, "tag_task_list");
        } else {
            // After recreation the fragment manager already holds the fragment, so it is found by
            // the same tag rather than added again.
            taskList = (MyTodosFragment)super.findFragmentByTag("tag_task_list");
        }
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        if(taskList != null) {
            // The default back behaviour runs only when the fragment returns false.
            // MyTodosFragment always returns false, so back always finishes through the default
            // path.
            handled = taskList.onBackPressed();
        }
        if(!handled) {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean isForceFullscreen() {
        return true;
    }

}

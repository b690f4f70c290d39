package com.belrazo.sdk.chat.impl;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.flow.positioncomment.CommentFragment;
import com.belrazo.binder.ui.flow.todo.TodoDetailsFragment;
import com.belrazo.binder.ui.flow.todo2.TodoDetailFragment;
import com.belrazo.binder.ui.flow.feed.FeedFragment;
import com.belrazo.binder.ui.flow.file2.FileDetailFragment;
import com.belrazo.binder.ui.flow.signature.SignatureDetailsFragment;
import com.belrazo.binder.ui.flow.meet.MeetDetailsFragment;
import com.belrazo.binder.ui.flow.file.FileFlowFragment;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.sdk.chat.controller.TodoController;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import org.parceler.Parcels;

public class TodoControllerImpl implements TodoController {

    private static final String TAG = TodoControllerImpl.class.getSimpleName();

    private final Todo todo;

    public TodoControllerImpl(Todo todo) {
        this.todo = todo;
        ActionListenerManager.getInstance().putObject(todo.getChat().getId(), "TodoController", this);
    }

    @Override
    public Fragment createTodoDetailFragment(TodoDetailActionListener actionListener) {
        Log.i(TAG, "createTodoDetailFragment() called with actionListener = {}", actionListener);
        Fragment todoDetailFragment = null;
        if (todo != null) {
            TodoItem absTodo = ((TodoImpl) todo).getAbsTodo();
            if (absTodo instanceof TodoItem2) {
                todoDetailFragment = createBinderTodoFragment((TodoItem2) absTodo);
            } else {
                todoDetailFragment = createFlowFragment((Flow) absTodo);
            }
        }
        return todoDetailFragment;
    }

    @Override
    public void cleanup() {
        ActionListenerManager.getInstance().removeObject(todo.getChat().getId(), "TodoController");
    }

    /**
     * The VO is wrapped with Parceler under the key "BinderTodoVO". This fragment is built
     * directly with new, whereas flow fragments are instantiated by class name.
     */
    private Fragment createBinderTodoFragment(TodoItem2 binderTodo) {
        Bundle bundle = new Bundle();
        BinderTodoVO todoVO = new BinderTodoVO();
        todoVO.fromEntity(binderTodo);
        bundle.putParcelable("BinderTodoVO", Parcels.wrap(todoVO));
        TodoDetailFragment fragment = new TodoDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Picks the detail fragment class from the flow's base object type. Returns null when the
     * flow is null or its base object type has no detail fragment.
     */
    private Fragment createFlowFragment(Flow flow) {
        Log.i(TAG, "navigateToFlow");
        Fragment fragment = null;
        if (null == flow) {
            Log.w(TAG, "navigateToFlow: no binder flow object!");
            return fragment;
        }
        String fragmentClazz = null;
        String tag = AbsFlowDetailsFragment.TAG;
        int flowType = flow.getBaseObjectType();
        // Each supported base object type selects one fragment class; for example, 50 selects
        // SignatureDetailsFragment, while 15 reaches the default case, logs a warning and yields
        // null.
        switch (flowType) {
            case 0:
                fragmentClazz = TodoDetailsFragment.class.getName();
                tag = TodoDetailsFragment.TAG;
                break;
            case 10:
                fragmentClazz = FeedFragment.class.getName();
                tag = FeedFragment.TAG;
                break;
            case 20:
                fragmentClazz = FileDetailFragment.class.getName();
                tag = FileDetailFragment.TAG;
                break;
            case 30:
                fragmentClazz = CommentFragment.class.getName();
                tag = CommentFragment.TAG;
                break;
            case 40:
                fragmentClazz = TodoDetailFragment.class.getName();
                tag = TodoDetailFragment.TAG;
                break;
            case 50:
                fragmentClazz = SignatureDetailsFragment.class.getName();
                tag = SignatureDetailsFragment.TAG;
                break;
            case 60:
                fragmentClazz = MeetDetailsFragment.class.getName();
                tag = MeetDetailsFragment.TAG;
                break;
            case 70:
                fragmentClazz = FileFlowFragment.class.getName();
                tag = FileFlowFragment.FRAGMENT_TAG;
                break;
            default:
                Log.w(TAG, "navigateToFlow: unsupported flow type {}", flowType);
                return fragment;
        }

        // The arguments carry the Parceler-wrapped VO under "BinderFlowVO", turn off showing the
        // keyboard, and (further down) ask the fragment to clear focus from its edit text.
        Bundle bundle = new Bundle();
        BinderFlowVO vo = new BinderFlowVO();
        vo.fromEntity(flow);
        bundle.putParcelable("BinderFlowVO", Parcels.wrap(vo));
        bundle.putBoolean("arg_flow_detail_show_keyboard", false);
        vo.fromEntity(flow);
        String flowId = flow.getItemId();
        if (TextUtils.isEmpty(flowId) && bundle.containsKey("x")) {
            fragmentClazz = CommentFragment.class.getName();
            tag = CommentFragment.TAG;
        }
        bundle.putParcelable("BinderFlowVO", Parcels.wrap(vo));
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true);
        // Fragment.instantiate creates the selected class by name with the application context
        // from BinderAppDelegate and sets the bundle as its arguments.
        fragment = Fragment.instantiate(BinderAppDelegate.getContext(), fragmentClazz, bundle);
        return fragment;
    }
}

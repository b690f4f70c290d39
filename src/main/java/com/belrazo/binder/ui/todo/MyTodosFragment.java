package com.belrazo.binder.ui.todo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.flow.todo2.TodoDetailFragment;
import com.belrazo.binder.ui.search.global.GlobalSearchFragment2;
import com.belrazo.binder.ui.todo.list.TodoListFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.chat.impl.GlobalSearchControllerImpl;
import com.belrazo.sdk.chat.impl.MyTodosControllerImpl;
import com.belrazo.sdk.chat.impl.TodoImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import org.parceler.Parcels;

/**
 * Presentation for my todo list which is shown in {@link MyTodoActivity}
 *
 */
public class MyTodosFragment extends BaseFragment2 implements View.OnClickListener,
        BaseActivity.OnBackPressedListener, ActionBarListenerProvider,
        com.belrazo.binder.ui.todo.detail.TodoDetailFragment.OnOpenTodoListener {
    private final static String TAG = MyTodosFragment.class.getSimpleName();

    private GlobalSearchControllerImpl globalSearchController;
    private MyTodosControllerImpl myTodosController;
    private ActionBarView actionBar;
    private TodoListFragment todoList;
    private String openTodoId; // Item id of the open todo
    private String openTodoObjectId; // Object id of the open todo


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keys must match those written in onSaveInstanceState. Bundle.getString returns null
        // for a missing key, so both ids stay null when nothing was saved.
        if(savedInstanceState != null) {
            openTodoId = savedInstanceState.getString("open_todo_itemId_key");
            openTodoObjectId = savedInstanceState.getString("open_todo_objectId_key");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_task_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        actionBar = (ActionBarView) view.findViewById(R.id.action_bar);
        if (null != actionBar) {
            actionBar.hideRightFlipper();
            actionBar.showLeftSwitcher();
            actionBar.setTitle(R.string.My_To_Dos);
            actionBar.setBackButton(R.string.Back);
            actionBar.setOnClickListener(this);
        }
        setupTodoList(savedInstanceState);
        if (!TextUtils.isEmpty(openTodoObjectId) && !TextUtils.isEmpty(openTodoId)) {
            TodoItem2 item = new TodoItem2();
            item.setObjectId(openTodoObjectId);
            item.setItemId(openTodoId);
        }
        // Both controllers are looked up by name with a null first argument. onTodoClicked treats
        // a null controller, or a null listener on it, as absent and falls through to the next
        // branch.
        globalSearchController = (GlobalSearchControllerImpl) ActionListenerManager.getInstance()
                .getObject(null, "GlobalSearchController");
        myTodosController = (MyTodosControllerImpl) ActionListenerManager.getInstance()
                .getObject(null, "MyTodosController");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The ids are saved only as a pair. Restore therefore sees either both of them or neither.
        if (!TextUtils.isEmpty(openTodoObjectId) && !TextUtils.isEmpty(openTodoId)) {
            outState.putString("open_todo_itemId_key", openTodoId);
            outState.putString("open_todo_objectId_key", openTodoObjectId);

        }
    }

    private void setupTodoList(Bundle savedInstanceState) {
        // On a fresh start the list child is added without arguments. After recreation the
        // restored child is found by its container id.
        if (savedInstanceState == null) {
            todoList = new TodoListFragment();
            FragmentUtils.addFragmentNoTag(getChildFragmentManager(), todoList, null, R.id.todo_list_container);
        } else {
            todoList = (TodoListFragment) FragmentUtils.findFragmentById(getChildFragmentManager(), R.id.todo_list_container);
        }
        // The listener is set on each pass, because after recreation the found instance is not one
        // this code configured.
        todoList.setOnOpenTodoListener(this);
    }


    @Override
    public void onClick(View v) {

        // The action bar passes in the view that was tapped. Only the left text button, labelled
        // Back in onViewCreated, is handled, and it finishes the host activity.
        int id = v.getId();
        switch (id) {
            case R.id.btn_left_text:
                ActivityUtils.finishActivity(getActivity());
                break;

            default:
                break;
        }
    }


    @Override
    public boolean onBackPressed() {
        openTodoObjectId = null;
        openTodoId = null;

        // Returning false lets MyTodoActivity go on to its default back handling.
        return false;
    }


    /**
     * Dispatch order is: the global search listener (only in My To-Dos or global search context),
     * then the My To-Dos listener, then the built-in screens unless the provider is named "Belrazo
     * SDK". If no branch applies, the click is ignored.
     */
    @Override
    public void onTodoClicked(TodoItem todo, boolean isShowPagePreview) {
        if(isInMyTodosContext() && globalSearchController != null
                && globalSearchController.getOpenTodoActionListener() != null) {
            globalSearchController.getOpenTodoActionListener().onAction(null, new TodoImpl(todo));

        } else if(myTodosController != null && myTodosController.getOpenTodoActionListener() != null) {
            myTodosController.getOpenTodoActionListener().onAction(null, new TodoImpl(todo));

        } else if(!"Belrazo SDK".equals(BinderAppDelegate.getInstance().getBizServerFactory().getProvider().getName())) {
            if(todo instanceof TodoItem2) {
                openBinderTodo((TodoItem2)todo);

            } else {
                openBinderFlow((Flow)todo);

            }
        }
    }

    private void openBinderTodo(TodoItem2 binderTodo) {
        Bundle arg = new Bundle();
        BinderTodoVO vo = new BinderTodoVO();
        vo.fromEntity(binderTodo);

        arg.putParcelable("BinderTodoVO", Parcels.wrap(vo));
        arg.putBoolean("extra_need_clear_focus_for_edittext", true);
        arg.putInt("arg_start_from_tag", 1);
        ActivityUtils.startFragmentActivity(getActivity(), ActivityNavigator.getActivityClass(8),
                TodoDetailFragment.class.getName(), arg, TodoDetailFragment.TAG);
    }

    private void openBinderFlow(Flow flow) {
        Bundle arg = new Bundle();
        BinderFlowVO vo = new BinderFlowVO();
        vo.fromEntity(flow);

        arg.putParcelable("BinderFlowVO", Parcels.wrap(vo));
        // Navigation is driven by the Flow entity itself together with fixed option flags.
        ActivityNavigator.navigateToFlowDetailWithOptions(getActivity(), flow, false, false, true);
    }


    /**
     * True when this fragment runs in MyTodoActivity or is nested inside GlobalSearchFragment2.
     * Only then is the global search listener considered.
     */
    private boolean isInMyTodosContext() {
        return getActivity() instanceof MyTodoActivity || getParentFragment() instanceof GlobalSearchFragment2;
    }

    /**
     * The isRoot flag is ignored. Hosts that draw their own action bar get the same title and back
     * button that onViewCreated sets.
     */
    @Override
    public ActionBarListener getActionBarListener(boolean isRoot) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.My_To_Dos);
                actionBar.hideRightFlipper();
                actionBar.setBackButton(R.string.Back);
            }
        };
    }
}

package com.belrazo.binder.ui.flowtodo;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.flow.todo2.TodoDetailFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.widget.EmptyRecyclerView;
import com.belrazo.util.Log;

import java.util.List;

import org.parceler.Parcels;

/**
 * Fragment for showing todo list
 *
 */
public class TodoFragment extends BaseFragment3<TodoPresenter>
        implements TodoListView, TodoViewHolder.TodoItemListener {
    private static final String TAG = TodoFragment.class.getSimpleName();

    private EmptyRecyclerView recyclerView;

    private TodoAdapter adapter;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Releases any binder sync still held by the presenter, so a subscription started by an
     * earlier tap does not carry on after the user comes back to this screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.cancelPending();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new TodoPresenterImpl();
        // invoke onCreate
        ((TodoPresenter) presenter).initialize((Void) null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_flow_todos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The listener is set before the adapter is attached, so the holders the RecyclerView
        // creates afterwards receive it.
        adapter = new TodoAdapter();
        adapter.setItemListener(this);
        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshTodos();
            }
        });
        refreshLayout.setColorSchemeResources(R.color.light_blue,
                R.color.holo_green_light,
                R.color.holo_orange_light,
                R.color.holo_purple);

        View emptyView = view.findViewById(R.id.empty);
        recyclerView.setEmptyView(emptyView);
        // Runs only after the adapter and refresh layout exist, so results the presenter pushes
        // back have views to land in.
        if (presenter != null) {
            ((TodoPresenter) presenter).onViewCreate(this);
        }
    }

    /**
     * The list is scrolled to the top and emptied before the fetch starts, so the old rows are
     * gone when showTodos delivers the new list.
     */
    public void refreshTodos() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
        if (adapter != null) {
            adapter.clearTodos();
        }
        if (presenter != null) {
            presenter.refresh();
        }
    }

    @Override
    public void showTodos(List<TodoItem> todos) {
        if (adapter != null) {
            adapter.setTodos(todos);
        }
    }

    @Override
    public void stopRefreshing() {
        // Skips the call once the fragment has no activity, such as when a callback arrives after
        // it has been detached.
        if (getActivity() != null) {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onBinderNameClick(View view, TodoItem todo) {
        Log.i(TAG, "onBinderClick: todo={}", todo);
        if (presenter != null) {
            presenter.openTodo(todo);
        }
    }

    @Override
    public void showBinderFeed(Board userBinder, Feed feed) {
        // userBinder serves only as a presence check; navigation uses the feed and the feed's
        // board id.
        if (userBinder != null) {
            ActivityNavigator.navigateToSearchResult(getActivity(), null,
                    feed.getBoardId(), 0, feed, null);
        }

    }

    @Override
    public void onTodoItemClick(View view, TodoItem todoItem, boolean isShowKeyboard) {
        if (todoItem instanceof TodoItem2) {
            if (presenter != null) {
                presenter.openBinderTodo((TodoItem2) todoItem);
            }
        }
    }

    @Override
    public void showBinderTodo(TodoItem2 binderTodo) {
        Bundle args = new Bundle();
        BinderTodoVO vo = new BinderTodoVO();
        vo.fromEntity(binderTodo);
        args.putParcelable("BinderTodoVO", Parcels.wrap(vo));
        args.putBoolean("arg_flow_detail_show_keyboard", false);
        args.putBoolean("extra_need_clear_focus_for_edittext", true);
        args.putInt("arg_start_from_tag", 1);
        args.putBoolean("arg_flow_detail_show_binder_name", true);
        ActivityUtils.showFragment(getActivity(),
                ActivityNavigator.getActivityClass(8),
                TodoDetailFragment.class.getName(), args, TodoDetailFragment.TAG);
    }

    @Override
    public void showDeletedAlert() {
        MXAlertDialog.showMessageAlert(getContext(), getString(R.string.This_item_has_been_deleted), new MXAlertDialog.AlertListener() {
            @Override
            public void onCancel() {
                refreshTodos();
            }
        });
    }
}

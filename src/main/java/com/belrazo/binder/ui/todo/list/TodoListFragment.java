/*
 * Shows to-do items in a drag-sortable list with a search box, a sort popup and a context-menu
 * copy action. When arguments carry a board, the items belong to that board. onCreate builds the
 * adapter and presenter and hands the presenter the board, or null when the arguments carry none.
 * onViewCreated wires the list, drag controller and search watcher, then attaches itself as the
 * presenter's view. From then on the presenter pushes content through setTodoList, addTodos,
 * updateTodos and removeTodos, and pushes write access through setEditable. Row callbacks for
 * completing, flagging and moving go back to the presenter. The adapter is put on the list either
 * when the fragment becomes visible (lazy loading, the default) or once in onActivityCreated.
 */
package com.belrazo.binder.ui.todo.list;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.mobeta.android.dslv.DragSortListView;
import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.todo.detail.TodoDetailFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.ClipboardHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class TodoListFragment extends MvpFragment<TodoListMvpPresenter> implements TextWatcher, View.OnClickListener,
        AdapterView.OnItemClickListener, PopupMenu.OnMenuItemClickListener, TodoListAdapter.TaskActionListener,
        TodoListView {
    private static final String TAG = TodoListFragment.class.getSimpleName();
    private EditText searchEdit = null;
    private TodoListAdapter adapter;
    /**
     * Last row the user tapped, set in onItemClick before the presenter is asked to open it.
     */
    private TodoItem selectedTodo;
    /**
     * Board unwrapped from the "UserBinderVO" argument; it stays null when that argument is
     * absent, which also selects the presenter type in onCreate.
     */
    private Board binder;
    private RelativeLayout emptyView;
    private TodoDetailFragment.OnOpenTodoListener openTodoListener;
    /**
     * Starts as CUSTOMIZE, the adapter's own order, which is the only order a drag-and-drop move
     * is applied to (see dropListener).
     */
    private SortType sortType = SortType.CUSTOMIZE;
    private Handler handler = new Handler();

    @Override
    public void onTodoCompleted(TodoItem task, boolean checked) {
        presenter.completeTodo(task, checked);
    }

    @Override
    public void onTodoFlagged(TodoItem task, boolean checked) {
        presenter.flagTodo(task, checked);
    }

    @Override
    public void onCountChanged(int position) {
        // Selecting the row scrolls the list so that position is shown.
        getListView().setSelection(position);
    }

    @Override
    public void onTodoMoved(TodoItem moveTodo, TodoItem nextTodo) {
        // The adapter reports the moved item together with the item that now follows it, and the
        // presenter stores that order.
        presenter.reorderTodo(moveTodo, nextTodo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing this as the task action listener routes the row callbacks (complete, flag, move,
        // count change) back into this fragment.
        adapter = new TodoListAdapter(getActivity(), true, 0, this);
        adapter.setReorderable(true);
        binder = null;
        if (getArguments() != null && getArguments().getParcelable("UserBinderVO") != null) {
            UserBinderVO vo = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
            binder = vo.toEntity();
        }
        if (binder == null) {
            presenter = new TodoListPresenter();
        } else {
            presenter = new TodoListPresenterImpl();
            adapter.setReadOnly(!binder.isShared());
        }
        ((TodoListMvpPresenter) presenter).onDataReady(binder);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Defaults to true when there are no arguments or the key is missing. When true, the adapter
     * is attached and detached by setUserVisibleHint; when false it is set once in
     * onActivityCreated.
     */
    private boolean isLazyLoadingEnabled() {
        if (getArguments() != null) {
            return getArguments().getBoolean("lazy_loading_enabled", true);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_board_task_list, container, false);
        return rootView;
    }

    /**
     * Drags start from a row's main_relative_layout, with sorting on and the list_cell_selected
     * colour as the float background.
     */
    public com.mobeta.android.dslv.DragSortController createDragController(DragSortListView dslv) {
        TodoDragController dragController = new TodoDragController(dslv);
        dragController.setDragHandleId(R.id.main_relative_layout);
        dragController.setSortEnabled(true);
        dragController.setBackgroundColor(getResources().getColor(R.color.list_cell_selected));
        dragController.setDragInitMode(2);
        return dragController;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyView = (RelativeLayout) view.findViewById(R.id.empty_view);
        // Runs before attachView, so it reflects the presenter's state at creation; setEditable
        // runs it again once write access is known.
        updateEmptyView();

        super.getListView().setOnItemClickListener(this);

        ((DragSortListView) super.getListView()).setDropListener(dropListener);

        com.mobeta.android.dslv.DragSortController mController = createDragController((DragSortListView) super.getListView());
        ((DragSortListView) super.getListView()).setFloatViewManager(mController);
        ((DragSortListView) super.getListView()).setOnTouchListener(mController);
        ((DragSortListView) super.getListView()).setDragEnabled(false);

        super.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll that leaves the idle state hides the keyboard opened for the search
                // box.
                if (scrollState != SCROLL_STATE_IDLE) {
                    ActivityUtils.hideKeyboard(TodoListFragment.this.getActivity(), searchEdit);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        searchEdit = (EditText) view.findViewById(R.id.et_search);

        // Each edit reaches onTextChanged, which filters the adapter by the whole current text.
        searchEdit.addTextChangedListener(this);

        // If the fragment is already visible when its view is created, the adapter is attached
        // now, since an earlier visibility hint may have arrived before the list existed.
        if (super.getUserVisibleHint()) {
            onBecomeVisible();
        }
        ((TodoListMvpPresenter) presenter).attachView(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getListView().requestFocus();
    }

    /**
     * Runs when a dragged row is released; equal positions are ignored. Example: a drag from 2 to
     * 5 while sorted by PRIORITY first switches to CUSTOMIZE and rebuilds the adapter list in its
     * displayed order, then moves the item from 2 to 5.
     */
    private DragSortListView.DropListener dropListener =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    if (from != to && adapter != null) {
                        if (to > from) {
                            int nextPosition = to + 1;
                        }
                        // A move is only applied to the custom order, so a drop made under another
                        // sort first makes the current order the custom one.
                        if (sortType != SortType.CUSTOMIZE) {
                            sortType = SortType.CUSTOMIZE;
                            applyCustomOrder();
                            adapter.moveItem(from, to);
                        } else {
                            adapter.moveItem(from, to);
                        }
                    }
                }
            };

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The menu item's order selects the sort: order 1 gives DUE_DATE, and an order with no
        // match gives CUSTOMIZE. Returning false leaves the click reported as not consumed.
        sortType = SortType.fromValue(menuItem.getOrder());
        setSortType(sortType);
        return false;
    }

    private void setSortType(SortType sortType) {
        this.sortType = sortType;
        if (adapter != null) {
            adapter.setSortType(sortType);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility hints only attach or detach the adapter when lazy loading is on.
        if (isLazyLoadingEnabled()) {
            if (isVisibleToUser) {
                onBecomeVisible();
            } else {
                onBecomeInvisible();
            }
        }
    }

    private void onBecomeVisible() {
        Log.d(TAG, "onVisible(), begin");
        ListAdapter currentAdapter = getListAdapter();
        // The adapter is set only when none is present, so repeated visible hints do not reset the
        // list.
        if (null == currentAdapter) {
            super.setListAdapter(adapter);
        }
        Log.d(TAG, "onVisible(), end");
    }

    private void onBecomeInvisible() {
        Log.d(TAG, "onInvisible(), begin");
        // Only the list loses the adapter; the field keeps it with its items, so the next
        // onBecomeVisible puts the same data back.
        super.setListAdapter((ListAdapter) null);
        Log.d(TAG, "onInvisible(), end");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isLazyLoadingEnabled()) {
            setListAdapter(adapter);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the adapter currently on the list, its position is stored for
        // highlighting, and the presenter decides how the item is opened.
        selectedTodo = (TodoItem) getListAdapter().getItem(position);
        adapter.setSelectedPosition(position);
        presenter.openTodo(selectedTodo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only menu group 7 is handled here. A position at or past the adapter count returns true
        // without doing anything; order 1 copies the item's title to the clipboard and shows a
        // toast; everything else falls through to super.
        if (item.getGroupId() == 7) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (info.position >= getListAdapter().getCount())
                return true;
            TodoItem to = (TodoItem) getListAdapter().getItem(info.position);
            switch (item.getOrder()) {
                case 1:
                    if (to != null) {
                        ClipboardHelper.copyToClipboard(getActivity(), to.getTitle());
                        ActivityUtils.showToast(getActivity(), getString(R.string.Copied_Successfully));
                    }
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The popup is inflated from menu_todo_sort. A non-custom sort is checked by using its
        // value as the item index (ASSIGNEE checks index 3), so the menu items must follow the
        // enum's value order.
        if (id == R.id.iv_sort) {
            PopupMenu popup = new PopupMenu(getActivity(), v);
            popup.setOnMenuItemClickListener(this);
            MenuInflater inflater = popup.getMenuInflater();
            Menu menus = popup.getMenu();
            inflater.inflate(R.menu.menu_todo_sort, menus);
            if (sortType != SortType.CUSTOMIZE) {
                MenuItem item = menus.getItem(sortType.getValue());
                item.setChecked(true);
            }
            popup.show();
        }
    }

    /**
     * Each value is used both as a menu item's order (fromValue) and as its index in the sort
     * popup.
     */
    public enum SortType {
        PRIORITY(0),
        DUE_DATE(1),
        ALPHABETICALLY(2),
        ASSIGNEE(3),
        CUSTOMIZE(4);

        private int value;

        SortType(int type) {
            this.value = type;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the values; any unmatched number falls back to CUSTOMIZE.
         */
        public static SortType fromValue(int type) {
            for (SortType sortType : values()) {
                if (sortType.value == type) {
                    return sortType;
                }
            }
            return CUSTOMIZE;
        }
    }

    private void applyCustomOrder() {
        // The copy is taken before clearTodos, so the items survive even if getTodos returns the
        // adapter's own list; re-adding them makes the displayed order the stored one.
        List<TodoItem> orderedTodo = new ArrayList<>();
        orderedTodo.addAll(adapter.getTodos());
        adapter.clearTodos();
        adapter.addTodos(orderedTodo);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (adapter != null) {
            adapter.getFilter().filter(s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void setTodoList(List<TodoItem> todoList) {
        // Replaces the whole content; a null list leaves the adapter empty, and refreshTodos runs
        // before the redraw.
        adapter.clearTodos();
        if (todoList != null) {
            adapter.addTodos(todoList);
        }
        adapter.refreshTodos();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void addTodos(List<TodoItem> createdTodoList) {
        // A null or empty list changes nothing and skips the redraw.
        if (createdTodoList == null || createdTodoList.isEmpty()) return;
        adapter.addTodos(createdTodoList);
        adapter.refreshTodos();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void updateTodos(List<TodoItem> updatedTodoList) {
        // The updated items are not handed to the adapter; a non-empty list only triggers
        // refreshTodos and a redraw.
        if (updatedTodoList == null || updatedTodoList.isEmpty()) return;
        adapter.refreshTodos();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void removeTodos(List<TodoItem> deletedTodoList) {
        if (deletedTodoList == null || deletedTodoList.isEmpty()) return;
        // Items are removed one at a time, then the list is redrawn once.
        for (TodoItem todo : deletedTodoList) {
            adapter.removeTodo(todo);
        }
        adapter.notifyDataSetChanged();
    }

    public void setOnOpenTodoListener(TodoDetailFragment.OnOpenTodoListener onOpenTodoListener) {
        this.openTodoListener = onOpenTodoListener;
    }

    @Override
    public void onOpenTodo(TodoItem task) {
        if (openTodoListener != null) {
            openTodoListener.onTodoClicked(task, false);
        }
    }

    /**
     * Keeps each drag on one side of the row at adapter position getVisibleCount(): rows cannot
     * start a drag there, and the float view is stopped at that row's edge.
     */
    public class TodoDragController extends com.mobeta.android.dslv.DragSortController {
        /**
         * Position of the row being dragged, recorded in onCreateFloatView and read in
         * onDragFloatView to pick which side of the boundary row the float stays on.
         */
        private int dragPosition;
        private int floatHeight = -1;
        DragSortListView listView;

        public TodoDragController(DragSortListView dslv) {
            super(dslv);
            listView = dslv;
        }

        /**
         * Returns -1 for a touch on the row at getVisibleCount() or at x at or beyond the list
         * width. Otherwise it returns the position found by super.dragHandleHitPosition.
         */
        @Override
        public int startDragPosition(MotionEvent ev) {
            int res = super.dragHandleHitPosition(ev);
            if (res == adapter.getVisibleCount()) {
                res = -1;
            } else {
                int width = listView.getWidth();
                int x = (int) ev.getX();
                if (x >= width) {
                    res = -1;
                }
            }
            return res;
        }

        @Override
        public View onCreateFloatView(int position) {
            // Rows for which the adapter's canDrag is false get no float view.
            dragPosition = position;
            return !adapter.canDrag(position) ? null : super.onCreateFloatView(position);
        }


        @Override
        public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
            // Example: visible count 5 with the first visible position 2 makes child 3 the
            // boundary row. A drag from position 7 cannot rise above that row's bottom plus the
            // divider height. A drag from position 3 cannot sink past its top minus the divider
            // and float heights. With the boundary row off screen there is no clamp.
            final int first = listView.getFirstVisiblePosition();
            final int lvDivHeight = listView.getDividerHeight();
            if (floatHeight == -1) {
                floatHeight = floatView.getHeight();
            }
            final View div = listView.getChildAt(adapter.getVisibleCount() - first);
            if (div != null) {
                if (dragPosition > adapter.getVisibleCount()) {
                    final int limit = div.getBottom() + lvDivHeight;
                    if (floatPoint.y < limit) {
                        floatPoint.y = limit;
                    }
                } else {
                    final int limit = div.getTop() - lvDivHeight
                            - floatView.getHeight();
                    if (floatPoint.y > limit) {
                        floatPoint.y = limit;
                    }
                }
            }
        }

        @Override
        public void onDestroyFloatView(View floatView) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 256 with RESULT_OK finishes the host activity; every other result goes to
        // super.
        if (resultCode == Activity.RESULT_OK && requestCode == 256) {
            getActivity().finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void setEditable(boolean canWrite) {
        // The empty view is refreshed first; a false canWrite then makes the adapter read-only and
        // redraws the rows.
        updateEmptyView();
        if (adapter != null) {
            adapter.setReadOnly(!canWrite);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The empty view shows only while presenter.canWrite() is true. Otherwise it is hidden and
     * unset, so an empty list shows nothing.
     */
    private void updateEmptyView() {
        if (presenter != null && presenter.canWrite()) {
            emptyView.setVisibility(View.VISIBLE);
            super.getListView().setEmptyView(emptyView);
        } else {
            emptyView.setVisibility(View.GONE);
            super.getListView().setEmptyView(null);
        }
    }
}

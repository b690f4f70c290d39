package com.belrazo.binder.ui.flowtodo;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.ui.highlights.BinderCache;
import com.belrazo.binder.ui.highlights.BinderCacheImpl;
import com.belrazo.binder.ui.highlights.EmptyStateHolder;
import com.belrazo.binder.ui.widget.ItemViewHolder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The recycler view adapter for Todo
 *
 */
public class TodoAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    private TodoViewHolder.TodoItemListener listener;

    // List of todos
    private List<TodoItem> todos = new ArrayList<>();

    private boolean showFooter = true;

    private Comparator<TodoItem> timeComparator = new Comparator<TodoItem>() {
        @Override
        public int compare(TodoItem lhs, TodoItem rhs) {
            return compareTodos(lhs, rhs);
        }
    };

    private final BinderCache helper = new BinderCacheImpl();

    public BinderCache getHelper() {
        return helper;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder holder = null;
        if (viewType == 100) {
            holder = createFooterHolder(parent);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.mx_list_item_flow_todos, parent, false);
            TodoViewHolder todoHolder = new TodoViewHolder(itemView, this);
            holder = todoHolder;
            todoHolder.setListener(listener);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int pos) {
        // The cast holds because onCreateViewHolder builds an EmptyStateHolder for every type 100
        // holder.
        if (getItemViewType(pos) == 100) {
            EmptyStateHolder emptyStateHolder = (EmptyStateHolder) holder;
            emptyStateHolder.bind(pos);
        } else {
            holder.bind(pos);
        }
    }

    @Override
    public int getItemCount() {
        int count = todos.size();
        if (count == 0) {
            // show empty view
            count = 0;
        } else {
            if (showFooter) {
                count++;
            }
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // 100 is the footer type, 101 a todo item
        return showFooter && position == (getItemCount() - 1) ?
                100 : 101;
    }

    /**
     * Set the list of todos
     */
    public void setTodos(List<TodoItem> data) {
        // Keeps the caller's list object itself, so a later clearTodos empties that same list.
        todos = data;
        refreshItems();
    }

    /**
     * Clear todos
     */
    public void clearTodos() {
        todos.clear();
        if (helper != null) {
            helper.clearCache();
        }
        super.notifyDataSetChanged();
    }

    /**
     * Get the todo at position
     */
    public TodoItem getTodo(int position) {
        return showFooter && position == (getItemCount() - 1) ?
                null : todos.get(position);
    }

    /**
     * set click listener
     */
    public void setItemListener(TodoViewHolder.TodoItemListener listener) {
        this.listener = listener;
    }

    public void refreshItems() {
        super.notifyDataSetChanged();
    }

    protected ItemViewHolder createFooterHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_highlights_footer, parent, false);
        return new EmptyStateHolder(v, null, 2);
    }

    private int compareTodos(TodoItem lhs, TodoItem rhs) {
        final long ltime = lhs.getCreatedTime();
        final long rtime = rhs.getCreatedTime();

        if (ltime == rtime) {
            return 0;
        } else {
            // Compares the longs explicitly because returning ltime - rtime as an int could lose
            // the sign.
            return (ltime > rtime) ? 1 : -1;
        }
    }

}

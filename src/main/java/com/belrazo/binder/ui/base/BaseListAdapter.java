package com.belrazo.binder.ui.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * List adapter over allTodos, every item, of which todos holds the ones that match the filter
 * string, in getComparator order. updateData rebuilds todos. Subclasses build rows in newView and
 * fill them in bindView.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected final List<T> allTodos = new ArrayList<>();
    protected final List<T> todos = new ArrayList<>();
    private final Context context;
    /** Empty: no filter (the subclasses read the string as it is). */
    private String filter = "";

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    protected abstract View newView(Context context, int position, ViewGroup parent, int viewType);

    protected abstract void bindView(View view, Context context, int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = newView(context, position, parent, getItemViewType(position));
        }
        bindView(view, context, position);
        return view;
    }

    @Override
    public int getCount() {
        // Counts only the shown items; changes to allTodos appear only after updateData.
        return todos.size();
    }

    @Override
    public T getItem(int position) {
        return todos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Whether the item is shown under the filter string. Every item matches by default.
     */
    public boolean matchesFilter(T item, String filter) {
        return true;
    }

    /**
     * Order of the shown items, or null to keep the order they were added in
     */
    protected Comparator<? super T> getComparator() {
        return null;
    }

    /**
     * Sets the filter string and shows the matching items.
     */
    public void setFilter(String filter) {
        // A null filter string is stored as it is and handed to matchesFilter.
        this.filter = filter;
        updateData();
        notifyDataSetChanged();
    }

    public void filterByPrefix(String prefix) {
        // Identical to setFilter; any prefix logic belongs to matchesFilter.
        setFilter(prefix);
    }

    /**
     * Rebuilds todos from allTodos with the current filter string and order.
     */
    protected void updateData() {
        synchronized (todos) {
            todos.clear();
            for (T item : allTodos) {
                if (matchesFilter(item, filter)) {
                    todos.add(item);
                }
            }
            Comparator<? super T> comparator = getComparator();
            if (comparator != null) {
                Collections.sort(todos, comparator);
            }
        }
    }
}

/*
 * Lists checklist templates in a RecyclerView and narrows them to those whose name starts with
 * typed text, ignoring case. Callers hand the list to setData, store the text with setFilterText,
 * then call applyFilter. The Filter builds a new list from the unfiltered snapshot, and
 * publishResults swaps that list into items and redraws. Each row's holder reads items by position
 * to show the name and subtask count, and passes a tap to the listener with that Checklist.
 */
package com.belrazo.binder.ui.flow;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Checklist;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.widget.ItemViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for checklist templates with prefix filtering. items holds what is shown, and allItems
 * is a copy of items taken on the first filter run after setData, which later filtering starts from.
 * setData must run before the adapter is asked for its count.
 */
public class ChecklistTemplateAdapter<T> extends RecyclerView.Adapter {
    /**
     * Guards the copies taken of items and allItems inside performFiltering, which the framework
     * Filter runs on a worker thread.
     */
    protected final Object lock = new Object();
    private List<T> allItems;
    private List<T> items;

    /**
     * Held until applyFilter passes it to the Filter; a null or empty value lets every item
     * through matchesFilter.
     */
    protected CharSequence filterText;

    /**
     * Created by getFilter on first use and then reused, so every applyFilter call goes through
     * one Filter instance.
     */
    protected Filter filter;
    private OnTemplateClickListener itemListener;

    public ChecklistTemplateAdapter(OnTemplateClickListener listener) {
        this.itemListener = listener;
    }

    /**
     * The row is inflated without being attached to parent, because RecyclerView attaches rows
     * itself.
     */
    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.mx_item_flow_exist_check_list, parent, false);
        return new ChecklistTemplateViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder returns only ChecklistTemplateViewHolder rows.
        bindHolder((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void bindHolder(ItemViewHolder holder, int position) {
        holder.bind(position);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * setData does not call notifyDataSetChanged; the rows are redrawn only when publishResults
     * runs after the next applyFilter.
     */
    public void setData(List<T> items) {
        this.items = items;
        this.allItems = null;
    }

    public void setFilterText(String filterText) {
        this.filterText = filterText;
    }

    public android.widget.Filter getFilter() {
        if (filter == null) {
            filter = new ChecklistTemplateFilter();
        }

        return filter;
    }

    public void applyFilter() {
        Filter filter = getFilter();
        if (filter != null) {
            filter.filter(filterText);
        }
    }

    /**
     * Both sides are lower-cased in Locale.ENGLISH and compared as a prefix, so filter "ch"
     * matches "Chores" but not "My chores". Once a filter is set, an item whose toString is empty
     * never matches. Items must be Checklist instances for the cast to succeed.
     */
    protected boolean matchesFilter(T item) {
        boolean matches = true;
        if (TextUtils.isEmpty(filterText)) {
            matches = true;
        } else {
            String itemString = item.toString();
            if (TextUtils.isEmpty(itemString)) {
                matches = false;
            } else {
                matches = (((Checklist) item).getName().toString().toLowerCase(Locale.ENGLISH)
                        .startsWith(filterText.toString().toLowerCase(Locale.ENGLISH)));
            }
        }

        return matches;
    }

    private class ChecklistTemplateFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The snapshot stays until setData clears it, so going from filter "ab" back to "a"
            // still searches the full list and not the previous result.
            if (allItems == null) {
                synchronized (lock) {
                    allItems = new ArrayList<>(items);
                }
            }

            // A null or empty prefix returns a copy of the whole snapshot, which brings back every
            // item.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<T> list;
                synchronized (lock) {
                    list = new ArrayList<>(allItems);
                }
                results.values = list;
                results.count = list.size();
            } else {
                ArrayList<T> values;
                // The loop runs on a copy, so the lock is held only while the list is copied.
                synchronized (lock) {
                    values = new ArrayList<>(allItems);
                }

                final int count = values.size();
                final ArrayList<T> newValues = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    final T value = values.get(i);
                    value.toString();

                    if (matchesFilter(value)) {
                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();

            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The Filter delivers results on the UI thread; items is replaced by the filtered list
            // and every row is redrawn.
            items = (List<T>) results.values;
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return super.convertResultToString(resultValue);
        }
    }

    public interface OnTemplateClickListener {
        void onTemplateClick(Checklist checklistTemplate);
    }

    class ChecklistTemplateViewHolder extends ItemViewHolder {
        private TextView nameText;
        private TextView countText;

        public ChecklistTemplateViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_checklist_name);
            countText = (TextView) itemView.findViewById(R.id.tv_sub_task_count);
        }


        @Override
        public void bind(int position) {
            // The position indexes the current items, which may be filtered, so the row shows what
            // the filter left.
            Checklist checklist = (Checklist) items.get(position);
            if (checklist != null) {
                if (nameText != null) {
                    nameText.setText(checklist.getName());
                }
                if (countText != null) {
                    // The size of the checklist's task list is passed twice: once to pick the
                    // plural form and once as the format argument.
                    countText.setText(BinderAppDelegate.getQuantityString(R.plurals.x_subtasks, checklist.getTasks().size(), checklist.getTasks().size()));
                }
            }
        }

        @Override
        public void onItemClick(View view, int position) {
            if (itemListener != null) {
                // The item is looked up by position in the current items, so the listener gets the
                // filtered entry that was tapped.
                itemListener.onTemplateClick((Checklist) items.get(position));
            }
        }
    }
}

/*
 * Adapter that shows a filtered view of its items through Android's Filter machinery. Before the
 * first filter run, add, addAll, remove, clear and sort act on items directly; the first
 * performFiltering copies items into originalValues, and from then on additions go only to
 * originalValues, while remove, clear and sort change both lists. Filtering runs matchesFilter
 * over a snapshot taken under lock, and publishResults then replaces items with the list of
 * matches. Subclasses supply rows through newView and bindView and may redefine matchesFilter and
 * convertResultToString.
 */
package com.belrazo.binder.ui.base;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * List adapter with text filtering. items holds what is shown; originalValues is a copy of items
 * taken on the first filter run, which later filtering always starts from, and which changes made
 * while a filter is applied go to. Subclasses build rows in newView and fill them in bindView.
 */
public abstract class BaseBinderListAdapter<T> extends BaseAdapter implements Filterable {
    /**
     * Guards items and originalValues, which the filter copies on a worker thread
     */
    protected final Object lock = new Object();
    protected List<T> items = new ArrayList<>();
    protected List<T> originalValues;
    protected CharSequence filterText;
    protected Filter filter;
    protected final Context context;
    /**
     * While false, add, addAll, remove, clear and sort leave notifying to the caller; the next
     * notifyDataSetChanged sets it back to true.
     */
    protected boolean notifyOnChange = true;

    public BaseBinderListAdapter(Context context) {
        this.context = context;
    }

    protected abstract View newView(Context context, int position, ViewGroup parent, int viewType);

    protected abstract void bindView(View view, Context context, int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A recycled convertView skips newView, so bindView must set every field it shows;
            // newView runs only for fresh rows.
            view = newView(context, position, parent, getItemViewType(position));
        }
        bindView(view, context, position);
        return view;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes whenever filtering or sorting moves it.
        return position;
    }

    public void add(T object) {
        synchronized (lock) {
            // Once a filter has run, a new item goes only to originalValues and appears after the
            // next applyFilter, and only if it matches; items is not touched.
            if (originalValues != null) {
                originalValues.add(object);
            } else {
                items.add(object);
            }
        }
        // Notifying happens outside the lock, on the caller's thread.
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void addAll(Collection<? extends T> collection) {
        synchronized (lock) {
            if (originalValues != null) {
                originalValues.addAll(collection);
            } else {
                items.addAll(collection);
            }
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void remove(T object) {
        synchronized (lock) {
            if (originalValues != null) {
                originalValues.remove(object);
            }
            // Removing from both lists makes the item disappear at once even under an active
            // filter; List.remove drops only the first equal element.
            items.remove(object);
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void clear() {
        synchronized (lock) {
            if (originalValues != null) {
                originalValues.clear();
            }
            items.clear();
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void sort(Comparator<? super T> comparator) {
        synchronized (lock) {
            if (originalValues != null) {
                Collections.sort(originalValues, comparator);
            }
            // Sorting both lists keeps the shown matches and the full list in the same order, so
            // the next filter run preserves it.
            Collections.sort(items, comparator);
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Any notification, including the one from publishResults, turns automatic notifying back
        // on, so setNotifyOnChange(false) has to be repeated before each batch of changes.
        notifyOnChange = true;
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    public void setFilterText(CharSequence filterText) {
        // Only stores the text; nothing is filtered until applyFilter runs.
        this.filterText = filterText;
    }

    /**
     * Filters the items again with the current filter text.
     */
    public void applyFilter() {
        // Filter.filter is asynchronous: performFiltering runs on a worker thread and the shown
        // items change later in publishResults. A null filterText matches every item.
        getFilter().filter(filterText);
    }

    /**
     * Applies the filter again after the rules that decide a match have changed.
     */
    public void refresh() {
        applyFilter();
    }

    /**
     * Case-insensitive match of the item's text against filterText; an empty filter text
     * matches every item.
     */
    protected boolean matchesFilter(T item) {
        if (TextUtils.isEmpty(filterText)) {
            return true;
        }
        // Example: filterText "an" matches an item whose text is "Dana" once both are lowercased;
        // Locale.ENGLISH keeps lowercasing independent of the device language. A null item or null
        // text never matches a non-empty filter.
        String text = item != null ? item.toString() : null;
        return text != null && text.toLowerCase(Locale.ENGLISH)
                .contains(filterText.toString().toLowerCase(Locale.ENGLISH));
    }

    /**
     * Text put in a text field when the result is picked
     */
    protected CharSequence convertResultToString(Object resultValue) {
        return resultValue == null ? "" : resultValue.toString();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // The constraint becomes the stored filterText, so a later applyFilter repeats it;
            // this write happens on the filter's worker thread.
            filterText = constraint;
            // The worker thread only copies the lists under the lock.
            if (originalValues == null) {
                synchronized (lock) {
                    // originalValues is created once, from whatever items holds at the first run,
                    // and kept from then on; after that items only ever holds filter results.
                    originalValues = new ArrayList<>(items);
                }
            }
            List<T> values;
            synchronized (lock) {
                // Matching runs on this copy, so add and remove can keep changing originalValues
                // under the lock while the loop below runs.
                values = new ArrayList<>(originalValues);
            }
            List<T> matched = new ArrayList<>();
            for (T value : values) {
                if (matchesFilter(value)) {
                    matched.add(value);
                }
            }
            results.values = matched;
            results.count = matched.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // items now refers to the list built in performFiltering; later remove, clear and sort
            // calls change that list directly.
            items = (List<T>) results.values;
            // With no matches the adapter is invalidated instead of changed, e.g. filterText "zz"
            // over items that never contain it leaves count 0.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Delegates so subclasses override convertResultToString on the adapter instead of on
            // the filter; text views that complete from this adapter use it for the picked entry.
            return BaseBinderListAdapter.this.convertResultToString(resultValue);
        }
    }
}

package com.belrazo.binder.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Base list adapter. Subclasses create and bind item views; edits run under lock and notify the
 * view unless notification is paused.
 */
public abstract class ObjectListAdapter<T> extends BaseAdapter {
    protected LayoutInflater inflater;

    // A lock used to protect the following fields. You should make sure
    // <code>lock</code> is held while doing any compound modification on array list.
    protected final Object lock = new Object();

    protected List<T> items;

    /**
     * When non-null, all edits go here instead of items, but getCount, getItem and getPosition
     * always read items.
     */
    protected ArrayList<T> arrayItems;

    private boolean notifyOnChange = true;

    private Context context;

    /**
     * Both resources are 0 from the only constructor, so createViewFromResource receives 0.
     */
    private int dropDownResource;

    private int itemResource;

    public ObjectListAdapter(Context context) {
        // Starts with an empty list of its own.
        initAdapter(context, 0, new ArrayList<T>());
    }

    protected abstract View createViewFromResource(Context context, int position,
            ViewGroup container, int resource);

    protected abstract void bindView(View v, Context context, int position);

    /**
     * Adds the specified object at the end of the adapter. The new object will
     * be visible in the UI
     *
     * @param object The object to add at the end of the adapter.
     */
    public void add(T object) {
        synchronized (lock) {
            if (arrayItems != null) {
                arrayItems.add(object);
            } else {
                items.add(object);
            }
        }
        // Notification happens outside the lock, after the edit is complete.
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Adds the specified Collection at the end of the adapter.
     *
     * @param collection The Collection to add at the end of the adapter.
     */
    public void addAll(Collection<? extends T> collection) {
        synchronized (lock) {
            if (arrayItems != null) {
                arrayItems.addAll(collection);
            } else {
                items.addAll(collection);
            }
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Inserts the specified object into the adapter at the specified index. The
     * new object will be visible in the UI
     *
     * @param object The object to insert into the adapter.
     * @param index The index at which the object must be inserted.
     */
    public void insert(T object, int index) {
        synchronized (lock) {
            if (arrayItems != null) {
                // An index outside 0..size throws IndexOutOfBoundsException.
                arrayItems.add(index, object);
            } else {
                items.add(index, object);
            }
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the specified object from the adapter.
     *
     * @param object The object to remove from the adapter.
     */
    public void remove(T object) {
        synchronized (lock) {
            if (arrayItems != null) {
                // Only the first element equal to the object is removed; absent objects are
                // ignored.
                arrayItems.remove(object);
            } else {
                items.remove(object);
            }
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Clears the adapter from all elements.
     */
    public void clear() {
        synchronized (lock) {
            if (arrayItems != null) {
                arrayItems.clear();
            } else {
                items.clear();
            }
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Sorts the content of this adapter using the specified comparator.
     *
     * @param comparator The comparator used to sort the objects contained in this adapter.
     */
    public void sort(Comparator<? super T> comparator) {
        synchronized (lock) {
            if (arrayItems != null) {
                // Collections.sort is stable, so equal elements keep their order.
                Collections.sort(arrayItems, comparator);
            } else {
                Collections.sort(items, comparator);
            }
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Any notification re-enables auto-notify, so setNotifyOnChange(false) lasts only until
        // the next notify.
        notifyOnChange = true;
    }

    /**
     * Returns whether methods that change the list ({@link #add}, {@link #insert},
     * {@link #remove}, {@link #clear}) automatically call
     * {@link #notifyDataSetChanged}.
     *
     * @return true if modifications to the list automatically call
     *            {@link #notifyDataSetChanged}
     */
    public boolean getNotifyOnChange() {
        return notifyOnChange;
    }

    /**
     * Control whether methods that change the list ({@link #add}, {@link #insert},
     * {@link #remove}, {@link #clear}) automatically call {@link #notifyDataSetChanged}. If set
     * to false, caller must manually call notifyDataSetChanged() to have the changes reflected in
     * the attached view. The default is true, and calling notifyDataSetChanged() resets the flag
     * to true.
     *
     * @param notifyOnChange if true, modifications to the list will automatically call
     *            {@link #notifyDataSetChanged}
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    /**
     * Initializes the adapter.
     *
     * @param context The current context.
     * @param resource The layout resource ID used for item and drop down views.
     * @param objects The objects to represent in the ListView.
     */
    private void initAdapter(Context context, int resource, List<T> objects) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dropDownResource = itemResource = resource;
        items = objects;
    }

    /**
     * Returns the context associated with this adapter. The context is used to create and
     * bind the views.
     *
     * @return The Context associated with this adapter.
     */
    public Context getContext() {
        return context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        // Read without the lock.
        return items.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the position of the specified item in the array.
     *
     * @param item The item to retrieve the position of.
     * @return The position of the specified item.
     */
    public int getPosition(T item) {
        // Matches by equals; returns -1 when absent.
        return items.indexOf(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items are inserted or removed before them.
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getViewInternal(position, convertView, parent, itemResource);
    }

    private View getViewInternal(int position, View convertView, ViewGroup parent, int resource) {
        View view = convertView;
        // Recycled views skip creation, so bindView must reset everything it sets.
        if (view == null) {
            view = createViewFromResource(context, position, parent, resource);
        }

        bindView(view, context, position);

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getViewInternal(position, convertView, parent, dropDownResource);
    }

}

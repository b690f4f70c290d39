/*
 * Holds the item list, title and parent entry of one browser level and answers the size, item and
 * id queries; only getView is left to subclasses. Items are appended, never replaced, so a level
 * is refilled with clearItems and then addItems.
 */
package com.belrazo.binder.ui.member;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One level of an entry browser (EntryBrowserFragment): the entries inside a parent entry,
 * under a title. A subclass draws the rows.
 */
public abstract class EntryAdapter<T> extends BaseAdapter {
    protected final Context context;
    private final CharSequence title;
    protected final List<T> items = new ArrayList<>();
    protected T parentEntry;

    public EntryAdapter(Context context, CharSequence title) {
        this.context = context;
        this.title = title;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setParentEntry(T parentEntry) {
        this.parentEntry = parentEntry;
    }

    /**
     * A null list adds nothing but still notifies the list.
     */
    public void addItems(List<T> list) {
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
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
        // Ids are positions, so they do not stay with an item when items are cleared or added
        // before it.
        return position;
    }
}

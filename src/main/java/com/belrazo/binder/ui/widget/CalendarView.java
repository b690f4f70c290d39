/*
 * Shows a list of items in a horizontal RecyclerView, using its own adapter over a private copy of
 * the list. The host supplies the cells, and every programmatic scroll to a valid position also
 * reports that position as selected. setViewHolderInterface must be called before the first layout
 * with items, because the adapter calls it without a null check.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.ui.calendar.ClickableViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal strip of calendar days. The host creates the day cells through
 * {@link ViewHolderInterface}; each cell is bound with its item, position and the item count.
 * Touches on the strip are reported to the {@link TouchListener} before scrolling handles them.
 */
public class CalendarView<T> extends RecyclerView {

    public interface ViewHolderInterface {
        ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        /** The calendar moved to the day at this position. */
        void onItemSelected(int position);
    }

    public interface TouchListener {
        void onCalendarTouch(View v, MotionEvent event);
    }

    /**
     * A private copy, so later changes to the caller's list do not affect the adapter.
     */
    private final List<T> items = new ArrayList<>();
    private final LinearLayoutManager layoutManager;
    private ViewHolderInterface viewHolderInterface;
    private TouchListener listener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        setAdapter(new DayAdapter());
    }

    public void setViewHolderInterface(ViewHolderInterface viewHolderInterface) {
        this.viewHolderInterface = viewHolderInterface;
    }

    public void setListener(TouchListener listener) {
        this.listener = listener;
    }

    /**
     * A null list clears the strip. Either way the adapter is fully refreshed.
     */
    public void setDatas(List<T> datas) {
        items.clear();
        if (datas != null) {
            items.addAll(datas);
        }
        getAdapter().notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        // The selection is reported right after the scroll is requested, not when the scroll ends.
        notifySelected(position);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        super.smoothScrollToPosition(position);
        notifySelected(position);
    }

    private void notifySelected(int position) {
        // Positions outside the list are ignored. With 5 items, 0 to 4 are reported and 5 or -1
        // are not.
        if (viewHolderInterface != null && position >= 0 && position < items.size()) {
            viewHolderInterface.onItemSelected(position);
        }
    }

    public int getFirstItemPosition() {
        // Returns RecyclerView.NO_POSITION (-1) when nothing is visible. The same holds for
        // getLastItemPosition.
        return layoutManager.findFirstVisibleItemPosition();
    }

    public int getLastItemPosition() {
        return layoutManager.findLastVisibleItemPosition();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (listener != null) {
            // The listener sees every event, including ones a child cell later consumes, and
            // cannot stop normal dispatch.
            listener.onCalendarTouch(this, ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    private class DayAdapter extends Adapter<ClickableViewHolder> {
        @Override
        public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewHolderInterface.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ClickableViewHolder holder, int position) {
            // The item count is passed along so a cell can tell where it sits, for example whether
            // it is the last cell.
            holder.bindItem(items.get(position), position, items.size());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}

/*
 * Feeds a grid of RepeatDayPicker day items, showing each item's title in a square cell whose side
 * is itemWidth pixels. newView inflates the cell and stores a MonthHolder in its tag; bindView
 * reads the holder back and colors the cell by the item's selected flag, with branding background
 * and white text when selected, and white background and black text otherwise.
 */
package com.belrazo.binder.ui.calendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.BaseBinderListAdapter;
import com.belrazo.binder.ui.branding.BrandingManager;

public class MonthAdapter extends BaseBinderListAdapter<RepeatDayPicker.DayItem> {

    private int width = 0;
    private int height = 0;

    public MonthAdapter(Context context, int itemWidth) {
        super(context);
        width = itemWidth;
        // The height is copied from the width so every cell is square.
        height = width;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        RepeatDayPicker.DayItem item = getItem(position);
        // This relies on the tag that newView sets, so only views created by newView can be bound
        // here.
        MonthHolder holder = (MonthHolder) view.getTag();
        holder.titleView.setText(item.title);
        if (item.selected) {
            holder.titleView.setBackgroundColor(BrandingManager.getInstance().getBrandingColor());
            holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            // Both branches set background and text color, so a recycled cell never keeps the
            // previous item's selection look.
            holder.titleView.setBackgroundResource(R.color.white);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.color_black));
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {
        MonthHolder holder = new MonthHolder();
        View view = View.inflate(parent.getContext(), R.layout.layout_monthly, null);
        holder.titleView = (TextView) view.findViewById(R.id.title);
        view.setTag(holder);
        // The size is applied to the title view rather than to the inflated root, so the title is
        // the square.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        holder.titleView.setLayoutParams(lp);
        return view;
    }

    public static class MonthHolder {
        public TextView titleView;
    }
}

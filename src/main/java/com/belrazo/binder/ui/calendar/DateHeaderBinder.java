/*
 * Binds one day header row of the calendar list. The content area's width is set to the given
 * width, and the date and info text are colored by whether the date is today (branding color),
 * later than now, or earlier. The date text is then formatted, with the localized "Today" label in
 * front for today. A new holder is built on every call by looking the views up again, so nothing
 * is cached between binds, and the date line is hidden when the item carries no getUserBinder()
 * value.
 */
package com.belrazo.binder.ui.calendar;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.vo.BinderDateItem;

import java.util.Calendar;
import java.util.Date;

public class DateHeaderBinder {
    private Context context;

    public DateHeaderBinder(Context ctx) {
        this.context = ctx;
    }

    /**
     * Holds the two header text views, found by id inside the item view that is passed in.
     */
    static class DateHeaderHolder {
        TextView dateView;
        TextView infoView;

        public DateHeaderHolder(View itemView) {
            this.dateView = (TextView) itemView.findViewById(R.id.tv_date);
            this.infoView = (TextView) itemView.findViewById(R.id.tv_info);
        }
    }

    public DateHeaderHolder createHolder(View itemView) {
        return new DateHeaderHolder(itemView);
    }

    public void bindItem(View itemView, BinderDateItem entity, int contentWidth) {
        // With a null entity the method returns without touching the view, so the row keeps
        // whatever the previous bind left on it.
        if (entity != null) {
            final RelativeLayout layout_content = (RelativeLayout) itemView.findViewById(R.id.layout_content);
            // The content width is fixed to contentWidth pixels and its height matches the parent,
            // so every header lines up with the width the caller computes.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(contentWidth,ViewGroup.LayoutParams.MATCH_PARENT);
            layout_content.setLayoutParams(params);
            // createHolder runs findViewById on every bind because the holder is not kept in the
            // view's tag.
            DateHeaderHolder holder = createHolder(itemView);
            Date date = entity.getDate();
            Calendar dateCal = Calendar.getInstance();
            dateCal.setTime(date);
            // The today check runs first, so a time earlier today still gets the branding color.
            // Otherwise a time later than now gets the header color: tomorrow at any hour counts
            // as future and yesterday gets the disabled color.
            if (DateUtils.isToday(date.getTime())) {
                holder.dateView.setTextColor(BrandingManager.getInstance().getBrandingColor());
                holder.infoView.setTextColor(BrandingManager.getInstance().getBrandingColor());
            } else {
                Date nowDate = new Date();
                if (date.getTime() > nowDate.getTime()) {
                    holder.dateView.setTextColor(context.getResources().getColor(R.color.calendar_meet_header_color));
                    holder.infoView.setTextColor(context.getResources().getColor(R.color.calendar_meet_header_color));
                } else {
                    holder.dateView.setTextColor(context.getResources().getColor(R.color.calendar_meet_header_disable_color));
                    holder.infoView.setTextColor(context.getResources().getColor(R.color.calendar_meet_header_disable_color));
                }
            }

            String dateString = "";
            long time = date.getTime();
            // Today's string is the "Today" label plus date, year and time, without the weekday.
            // Every other day adds the weekday instead of the label.
            if (DateUtils.isToday(time)) {
                dateString = context.getResources().getString(R.string.Today) + " ";
                dateString += DateUtils.formatDateTime(context, time,
                        KeyboardUtils.getTimeFormatFlags(context) | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            } else {
                dateString += DateUtils.formatDateTime(context, time,
                        KeyboardUtils.getTimeFormatFlags(context) | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
            }
            holder.dateView.setText(dateString);
            // Only the date line is hidden; the info view keeps its visibility and color.
            if (entity.getUserBinder() == null) {
                holder.dateView.setVisibility(View.GONE);
            } else {
                holder.dateView.setVisibility(View.VISIBLE);
            }
        }
    }
}

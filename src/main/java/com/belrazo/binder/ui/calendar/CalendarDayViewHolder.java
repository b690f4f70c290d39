/*
 * Binds one day cell of the calendar strip. The constructor gives the cell a fixed size from the
 * caller and looks up its child views, and bindItem fills them from a MeetingDateVO. A hidden day
 * collapses the cell. A visible day shows its day number and short weekday name, an indicator when
 * meetings exist, a branded border when it is the selected position, and a weekend tint. Clicks go
 * to the optional listener.
 */
package com.belrazo.binder.ui.calendar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.vo.MeetingDateVO;

import java.util.Calendar;

public class CalendarDayViewHolder extends ClickableViewHolder {
    public TextView dayNumberView;
    public TextView weekNameView;
    public ImageView eventIndicator;
    public LinearLayout background;
    public View itemView;
    private Context context;
    private OnItemClickListener listener;

    public CalendarDayViewHolder(Context context, View itemView, int itemWidth, int itemHeight,
                                 OnItemClickListener listener) {
        super(itemView);
        this.context = context;
        this.itemView = itemView;
        // Width and height come from the caller, so every cell built this way has the same fixed
        // size whatever the item layout declares.
        FrameLayout.LayoutParams lvHeaderParams = new FrameLayout.LayoutParams(itemWidth,
                itemHeight);
        itemView.setLayoutParams(lvHeaderParams);

        dayNumberView = (TextView) itemView.findViewById(R.id.tv_day_number);
        weekNameView = (TextView) itemView.findViewById(R.id.tv_week_name);
        eventIndicator = (ImageView) itemView.findViewById(R.id.iv_event_indicator);
        background = (LinearLayout) itemView.findViewById(R.id.layoutBackground);


        this.listener = listener;
    }

    @Override
    public void bindItem(Object object, int position, int from) {
        // Hidden days use GONE so they take no space. The else branch must set VISIBLE again
        // because a recycled holder may have been hidden for an earlier item.
        if (((MeetingDateVO) object).isHidden()) {
            itemView.setVisibility(View.GONE);
        } else {
            itemView.setVisibility(View.VISIBLE);

            Calendar cal = Calendar.getInstance();
            cal.setTime(((MeetingDateVO) object).getDate());
            // %td prints the day of month padded to two digits, so day 5 becomes "05". %ta prints
            // the locale's short weekday name.
            this.dayNumberView.setText(String.format("%td", cal));
            this.weekNameView.setText(String.format("%ta", cal));
            this.eventIndicator.setVisibility(((MeetingDateVO) object).isMeetExist() ? View.VISIBLE : View.INVISIBLE);
            // Only the cell whose position equals from gets the border. The cast needs the border
            // resource to inflate as a GradientDrawable, and its stroke is recoloured to 2dp in
            // the branding colour. Resource 0 clears the border on all other cells, including
            // recycled ones that had it before.
            if (position == from) {
                background.setBackgroundResource(R.drawable.calendar_item_border_bg);
                GradientDrawable drawable = (GradientDrawable) background.getBackground();
                drawable.setStroke(ActivityUtils.dipToPixels(background.getContext(), 2.0f),
                        BrandingManager.getInstance().getBrandingColor());
            } else
                background.setBackgroundResource(0);

            // Saturday and Sunday get the weekend colour. Other days clear the background so a
            // recycled weekend cell loses its tint.
            int weekDay = cal.get(Calendar.DAY_OF_WEEK);
            if (weekDay == Calendar.SUNDAY || weekDay == Calendar.SATURDAY) {
                itemView.setBackgroundColor(context.getResources().getColor(R.color.weekend_item_bg));
            } else {
                itemView.setBackgroundDrawable(null);
            }
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        // With no listener the click is dropped.
        if (listener != null) {
            listener.onItemClick(v, position);
        }
    }

    interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}

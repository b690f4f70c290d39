/*
 * Renders a bookmarked meet feed. After the base bind, it shows the meet's name and a one-line
 * time summary. For feed types 802 and 803 the line uses the feed's recorded start time, and type
 * 803 adds the length from start to end; any other type uses the meet's scheduled start plus the
 * length between its start and end times. Nothing in the detail area is set when the feed has no
 * meet.
 */
package com.belrazo.binder.ui.feed;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.DurationFormatter;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;

class MeetViewHolder extends BaseFeedViewHolder {
    private static final String TAG = MeetViewHolder.class.getSimpleName();
    private TextView titleView;
    private TextView meetInfoView;

    /**
     * tv_title must exist in the meet detail layout because bind uses it unchecked; meetInfoView
     * is optional.
     */
    MeetViewHolder(Context context, View itemView, HighlightsAdapter adapter) {
        super(context, itemView, R.layout.partial_meet_details, adapter);

        titleView = (TextView)itemView.findViewById(R.id.tv_title);
        meetInfoView = (TextView) itemView.findViewById(R.id.tv_meet_info);
    }

    @Override
    public void bind(int position) {
        super.bind(position);
        
        DecoratedFeed decoratedFeed = adapter.getItem(position);

        if (decoratedFeed != null) {
            Feed feed = decoratedFeed.getFeed();
            if (feed != null) {
                int type = feed.getType();
                Board meet = feed.getMeet();
                if(meet != null) {
                    String fileName = meet.getName();
                    titleView.setText(fileName);
                    if (meetInfoView != null) {
                        if (type == 802 || type == 803) {
                            // The date, year and time are always included, and
                            // KeyboardUtils.getTimeFormatFlags adds further flag bits derived from
                            // the context.
                            String startTime = DateUtils.formatDateTime(context, feed.getMeetStartedTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR
                                    | DateUtils.FORMAT_SHOW_DATE | KeyboardUtils.getTimeFormatFlags(context));
                            long duration = 0;
                            long startTimestamp = 0;
                            long endTimestamp = 0;
                            startTimestamp = feed.getMeetStartedTime();
                            endTimestamp = feed.getMeetEndedTime();
                   
                            if(type == 802) {
                                meetInfoView.setText(startTime);
                            }else {
                                // Example: a start of 1,000,000 and an end of 4,600,000
                                // milliseconds give 3,600,000, one hour, which DurationFormatter
                                // renders next to the start.
                                duration = endTimestamp - startTimestamp;
                                meetInfoView.setText(String.format("%s - %s", startTime,
                                    DurationFormatter.formatDuration(context, duration)));
                            }
                        } else {
                            String scheduledStartDate = null;
                            long startTimestamp = 0;
                            long endTimestamp = 0;
                            long duration = 0;
                            if(meet != null) {
                                // The displayed date is the meet's scheduled start, but the length
                                // uses its start and end times.
                                scheduledStartDate = DateUtils.formatDateTime(context, BinderUtils.getMeetScheduledStartTime(meet),
                                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | KeyboardUtils.getTimeFormatFlags(context));
                                startTimestamp = BinderUtils.getMeetStartTime(meet);
                                endTimestamp = BinderUtils.getMeetEndTime(meet);
                            }else {
                                scheduledStartDate = DateUtils.formatDateTime(context, feed.getMeetScheduleStartTime(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | KeyboardUtils.getTimeFormatFlags(context));
                                startTimestamp = feed.getMeetScheduleStartTime();
                                endTimestamp = feed.getMeetScheduleEndTime();
                            }
                            
                            // The length is end minus start; if the end is not after the start,
                            // the value is zero or negative and is passed on as is.
                            duration = endTimestamp - startTimestamp;
                            meetInfoView.setText(String.format("%s - %s", scheduledStartDate,
                                    DurationFormatter.formatDuration(context, duration)));
                        }
                    }
                }
            }
        }
    }
}

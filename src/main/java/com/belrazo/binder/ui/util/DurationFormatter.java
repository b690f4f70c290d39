/*
 * Formats a millisecond duration as localized hour and minute text, rounding any partial minute
 * up.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;

import com.belrazo.binder.R;

/**
 * Duration Formatter
 */
public class DurationFormatter {

    public static String formatDuration(Context ctx, long mills) {
        String time = "";
        // Anything under one minute, including zero and negative values, is shown as "1 min".
        if (mills < 60000) {
            StringBuffer buf = new StringBuffer();
            int minutes = 1;
            buf.append(ctx.getString(R.string._min, minutes));
            time = buf.toString();
        } else if (mills >= 1000) {
            StringBuffer buf = new StringBuffer();
            long hours = mills / (60 * 60 * 1000);
            if (hours > 0) {
                mills -= hours * 60 * 60 * 1000;
                if (hours > 1) {
                    buf.append(ctx.getString(R.string._hrs, hours));
                } else {
                    buf.append(ctx.getString(R.string._hr, hours));
                }
                buf.append(' ');
            }

            // Partial minutes round up. Example: 90,000 ms gives 2 mins, and 3,630,000 ms gives "1
            // hr " followed by "1 min". An exact 3,600,000 ms leaves 0 minutes, so only "1 hr "
            // with a trailing space remains.
            long minutes = mills % 60000 == 0 ? mills / 60000 : mills / 60000 + 1;
            if (minutes > 0) {
                if (minutes > 1) {
                    buf.append(ctx.getString(R.string._mins, minutes));
                } else {
                    buf.append(ctx.getString(R.string._min, minutes));
                }
            }
            time = buf.toString();
        }
        return time;
    }
}

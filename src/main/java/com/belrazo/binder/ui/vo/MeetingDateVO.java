/*
 * Describes one date entry: a date and whether a meeting exists on it, or a hidden entry when the
 * boolean constructor is used.
 */
package com.belrazo.binder.ui.vo;

import java.util.Date;

public class MeetingDateVO {
    private Date date;
    private boolean meetExist;
    private boolean hidden = false;

    public MeetingDateVO(Date date, boolean isMeetExist) {
        this.date = date;
        this.meetExist = isMeetExist;
    }

    /**
     * Leaves date null and meetExist false, so callers must check isHidden before using the date.
     */
    public MeetingDateVO(boolean hide) {
        this.hidden = hide;
    }

    public Date getDate() {
        return date;
    }

    public boolean isMeetExist() {
        return meetExist;
    }

    public boolean isHidden() {
        return hidden;
    }
}

/*
 * Mutable holder for a meet's settings, with a getter and setter pair for each field. It does no
 * checking: a new instance has null text and dates and false flags. Nothing here compares endDate
 * with startDate. The setters keep the Date objects they are given, so changing such a Date
 * afterwards changes the meet too.
 */
package com.belrazo.binder.ui.vo;

import java.util.Date;

/**
 * A meet as the schedule and edit screens fill it in.
 */
public class MeetInfo {
    private String name;
    private String agenda;
    /**
     * Held as given, and either may be null; no rule here keeps startDate before endDate.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Repeat rule (RFC 5545 RRULE), or null for a one-time meet
     */
    private String rrule;
    private boolean addToCalendar;
    private boolean autoRecording;
    private boolean startNow;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAgenda() {
        return agenda;
    }

    public void setAgenda(String agenda) {
        this.agenda = agenda;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Keeps the caller's Date object itself, so later changes to that object show here.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getRrule() {
        return rrule;
    }

    public void setRrule(String rrule) {
        this.rrule = rrule;
    }

    public boolean isAddToCalendar() {
        return addToCalendar;
    }

    public void setAddToCalendar(boolean addToCalendar) {
        this.addToCalendar = addToCalendar;
    }

    public boolean isAutoRecording() {
        return autoRecording;
    }

    public void setAutoRecording(boolean autoRecording) {
        this.autoRecording = autoRecording;
    }

    /**
     * Whether the meet starts at once rather than at its scheduled time
     */
    public boolean isStartNow() {
        return startNow;
    }
}

/*
 * Immutable value pairing a date and its day label with a Board; all three are set once in the
 * constructor and only read afterward.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Board;

import java.util.Date;

/**
 * Date, day label and binder item
 */
public class BinderDateItem {
    private Date date;
    private String day;
    private Board userBinder;

    public BinderDateItem(Date date, String day, Board userBinder) {
        this.date = date;
        this.day = day;
        this.userBinder = userBinder;
    }

    public Board getUserBinder() {
        return userBinder;
    }

    public Date getDate() {
        return date;
    }

    public String getDay() {
        return day;
    }

}

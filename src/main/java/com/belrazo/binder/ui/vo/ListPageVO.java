/*
 * Holds the state of one list screen: a title, a start value, load-more, search and sort flags, an
 * optional OrgUnit, search keywords and the rows collected so far. Defaults are empty strings,
 * zero, false and a null unit, so a new instance can be used without any setup.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.OrgUnit;

import java.util.ArrayList;
import java.util.List;

public class ListPageVO {
    private String title = "";
    private int start = 0;
    private boolean loadMoreEnabled = false;
    private boolean search = false;

    private boolean sort = false;
    private OrgUnit groupUnit = null;
    /**
     * Starts as an empty ArrayList; getListData returns this live list, so changes made through it
     * show up here.
     */
    private List<SortedContactItem<?>> listData = new ArrayList<SortedContactItem<?>>();
    private String keywords = "";

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public boolean isLoadMoreEnabled() {
        return loadMoreEnabled;
    }

    public void setLoadMoreEnabled(boolean isLoadMoreEnable) {
        this.loadMoreEnabled = isLoadMoreEnable;
    }

    public OrgUnit getGroupUnit() {
        return groupUnit;
    }

    public void setGroupUnit(OrgUnit groupUnit) {
        this.groupUnit = groupUnit;
    }

    public List<SortedContactItem<?>> getListData() {
        return listData;
    }

    public void addListData(List<SortedContactItem<?>> listData) {
        if (this.listData != null) {
            // Appends instead of replacing, so clearListData is needed before a fresh list is
            // loaded; a null argument makes addAll throw NullPointerException.
            this.listData.addAll(listData);
        }
    }

    public void clearListData() {
        if (listData != null) {
            listData.clear();
        }
    }

    public boolean isSearch() {
        return search;
    }

    public void setSearch(boolean isSearch) {
        this.search = isSearch;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSort() {
        return sort;
    }

    public void setSort(boolean isSort) {
        this.sort = isSort;
    }

}

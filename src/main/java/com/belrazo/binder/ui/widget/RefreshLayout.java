/*
 * Extends SwipeRefreshLayout with a load-more trigger, driven by a scroll listener that
 * setChildView installs on the list. The loading flag is the one gate both sides share. loadMore
 * sets it before calling onLoad, so repeated scroll callbacks at the bottom fire onLoad only once,
 * and only the owner clears it. setLoadMoreEnable(false) stops further triggers without touching
 * loading.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.AbsListView;

/**
 * Pull-to-refresh layout that also loads more: when its list is scrolled to the last row while
 * load more is enabled and nothing is loading, it marks itself loading and asks the listener
 * for the next page. The owner calls setLoading(false) once the page is in.
 */
public class RefreshLayout extends SwipeRefreshLayout {

    public interface OnLoadListener {
        void onLoad();
    }

    private OnLoadListener onLoadListener;
    /**
     * On by default, so paging starts as soon as a listener and a child list are set.
     */
    private boolean loadMoreEnable = true;
    private boolean loading;

    public RefreshLayout(Context context) {
        super(context);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLoadListener(OnLoadListener listener) {
        this.onLoadListener = listener;
    }

    public void setLoadMoreEnable(boolean enable) {
        this.loadMoreEnable = enable;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * This replaces any scroll listener the list already had, since AbsListView holds only one.
     */
    public void setChildView(AbsListView listView) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires whenever the last row is at least partly on screen. For example, 15 first
                // plus 5 visible of 20 items gives 20 >= 20. An empty list never triggers.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadMore();
                }
            }
        });
    }

    /**
     * Starts loading the next page unless load more is off or a load is running.
     */
    void loadMore() {
        // With no listener, nothing starts and loading stays false.
        if (loadMoreEnable && !loading && onLoadListener != null) {
            loading = true;
            onLoadListener.onLoad();
        }
    }
}

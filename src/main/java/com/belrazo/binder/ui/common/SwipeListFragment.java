/*
 * Wraps the list view built by the parent class in a SwipeRefreshLayout so a pull-down gesture
 * calls onRefresh, which is empty here for subclasses to override. The inner layout overrides
 * canChildScrollUp so a pull only starts a refresh when the list is already at its top, or hidden.
 * setRefreshing can only be used after onCreateView, since refreshLayout is created there.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrazo.binder.R;

public abstract class SwipeListFragment<T> extends EntryBrowserFragment<T> implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Call super onCreateView first
        View listFragmentView = super.onCreateView(inflater, container, savedInstanceState);

        // to support pull-to-refresh, the SwipeRefreshLayout is required
        refreshLayout = new ListRefreshLayout(container.getContext());
        // wrap the list fragment view for pull-to-refresh
        refreshLayout.addView(listFragmentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        refreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        refreshLayout.setColorSchemeResources(R.color.light_blue, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_purple);
        refreshLayout.setOnRefreshListener(this);
        // The wrapper, not the list's own view, becomes this fragment's root view.
        return refreshLayout;
    }

    public void setRefreshing(boolean refreshing) {
        refreshLayout.setRefreshing(refreshing);
    }

    private static boolean canListScrollUp(ListView listView) {
        boolean ret = false;

        // On API 14 and up canScrollVertically(-1) reports whether content lies above. Otherwise:
        // a first visible position of 3 means true; position 0 whose first child's top is -10 with
        // padding 0 is partly scrolled and also true. An empty list gives false.
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            ret = ViewCompat.canScrollVertically(listView, -1);
        } else {
            if (listView.getChildCount() > 0) {
                ret = listView.getFirstVisiblePosition() > 0
                        || listView.getChildAt(0).getTop() < listView.getPaddingTop();
            }
        }

        return ret;
    }

    private class ListRefreshLayout extends SwipeRefreshLayout {

        public ListRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            final ListView listView = SwipeListFragment.this.getListView();
            int visibility = listView.getVisibility();
            // A hidden list reports false, so the layout treats it as being at the top and lets
            // the pull start.
            return visibility == View.VISIBLE ? canListScrollUp(listView) : false;
        }
    }

    /**
     * Does nothing here; subclasses override it to react to a pull.
     */
    @Override
    public void onRefresh() {
    }
}

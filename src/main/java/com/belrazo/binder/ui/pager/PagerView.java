package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

/**
 * PagePresenter passes null to addItems and removeItems as well as lists.
 */
public interface PagerView {

    /**
     * What a pager reports about its pages: the current page moved, a file it shows changed, the
     * current page was deleted (true when the listener handled that), no pages are left.
     */
    interface Listener {
        void onCurrentPageChanged(int position);

        void onFileUpdated(BinderFile file);

        boolean onCurrentPageDeleted();

        void onPagesEmpty();
    }

    interface PagerListener {
        boolean isRefreshable();
        void onRefreshRequested();

        void onPositionChanged(int position);
        void onFileSelected(BinderFile file);
    }

    /**
     * PagePresenter calls this after setListItems.
     */
    void jumpTo(EntityBase page);

    <T> void removeItems(List<T> items);

    <T> void addItems(List<T> items);

    <T> void updateItems(List<T> items);

    void showLoading();

    void hideLoading();

    void refreshPages();

    void setListItems(List<EntityBase> items);
}

/*
 * Reuses the favorites list unchanged, except that an argument-less instance gets its presenter
 * initialized with the current user. reload attaches the view again so the presenter fetches once
 * more.
 */
package com.belrazo.binder.ui.highlights.bookmarks;

import android.os.Bundle;

import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.ui.search.FavoritesFragment;

/**
 * The Bookmarks page of HighlightsFragment: the user's favorite messages across all binders.
 * The pager creates it without arguments, which is the global scope of the favorites list.
 */
public class BookmarksFragment extends FavoritesFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the argument-less case is handled here; instances created with arguments are left
        // to the base class's setup.
        if (getArguments() == null) {
            // the user's own object: the presenter loads nothing without an entity
            presenter.initialize(MyProfileInteractorImpl.getInstance().getCurrentUser());
        }
    }

    /**
     * Loads the favorites again; attaching the view makes the presenter fetch them.
     */
    public void reload() {
        // Before onCreate there is no presenter, and before the view is created or after it is
        // destroyed there is no view; in these cases reload does nothing.
        if (presenter != null && getView() != null) {
            presenter.attachView(this);
        }
    }
}

/*
 * Favorites list opened inside the search screen's fragment stack. It inflates its own action bar
 * with a back button and a Bookmarks title, and Back pops the back stack entry that opened it.
 */
package com.belrazo.binder.ui.search;

import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.belrazo.binder.R;

public class BookmarksFragment extends FavoritesFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        ViewStub stubActionbar = (ViewStub) view.findViewById(R.id.stub_actionbar);
        View actionbar = stubActionbar.inflate();

        View btnBack = actionbar.findViewById(R.id.btn_left_text);
        btnBack.setOnClickListener(this);

        // update related resources
        TextView tvTitle = (TextView) actionbar.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.Bookmarks);

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Replaces the parent's click handling, so the Close button handling in FavoritesFragment does
     * not apply here.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.btn_left_text) {
            goBack();
        }
    }

    private void goBack() {
        // For a stacked child this is the parent's child manager, so popping undoes the
        // transaction from showBookmarks.
        getFragmentManager().popBackStack();
    }
}

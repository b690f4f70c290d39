/*
 * Creates a MeetPageFragment for each pager position from the entity the base adapter returns, and
 * hands every fragment's callbacks to the one PageControl passed in.
 */
package com.belrazo.meetsdk.share;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.pager.PageAdapter;
import com.belrazo.util.Log;

/**
 * Pager adapter for file share fragment
 *
 */
public class MeetPagerAdapter extends PageAdapter {
    private static final String TAG = MeetPagerAdapter.class.getSimpleName();

    /**
     * Holds the last special page that getItem handed out. It is not cleared when a later item is
     * an ordinary page.
     */
    private Page currentPage;

    public MeetPagerAdapter(FragmentManager fm, PageControl pageControl) {
        super(fm);
        this.pageControl = pageControl;
    }

    @Override
    public Fragment getItem(int i) {
        Log.d(TAG, "getItem position=" + i);
        Fragment fragment;
        EntityBase entity = getPage(i);
        // A blank Fragment stands in when no entity exists for the position, so the pager still
        // receives a non-null item.
        if (entity == null) {
            Log.e(TAG, "getItem fail to get Page!");
            fragment = new Fragment();
        } else {
            if (entity instanceof Page && ((Page) entity).isSpecialPage()) {
                currentPage = (Page) entity;
            }
            fragment = MeetPageFragment.newInstance2(entity, i);
        }
        return fragment;
    }
}

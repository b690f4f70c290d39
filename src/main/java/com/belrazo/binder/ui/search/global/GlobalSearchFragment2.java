package com.belrazo.binder.ui.search.global;

import android.support.v4.app.Fragment;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.event.SearchEvent;
import com.belrazo.binder.ui.search.BaseSearchFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The global search screen: the keyword box over GlobalSearchFragment, whose presenter runs the
 * search for each SearchEvent posted here.
 */
public class GlobalSearchFragment2 extends BaseSearchFragment<Board2> {

    public static GlobalSearchFragment2 newInstance() {
        return new GlobalSearchFragment2();
    }

    @Override
    protected List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new GlobalSearchFragment());
        return fragments;
    }

    @Override
    protected int[] getTitleResIds() {
        return new int[]{R.string.All};
    }

    @Override
    protected void runSearch(String keyword) {
        EventBus.getInstance().post(new SearchEvent(keyword));
    }
}

/*
 * Gives BaseSearchFragment a single "All" page holding SearchResultListFragment. Each keyword is
 * turned into a SearchEvent on the bus, and that page receives it.
 */
package com.belrazo.binder.ui.search.binder;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.event.SearchEvent;
import com.belrazo.binder.ui.search.BaseSearchFragment;
import com.belrazo.binder.ui.search.SearchResultListFragment;
import com.belrazo.binder.ui.vo.BinderObjectVO;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

/**
 * Searches one binder. The binder is the "entity" argument (BinderObjectVO with its object id),
 * put by ChatSearchControllerImpl and BinderSearchActivity.
 */
public class BinderSearchFragment extends BaseSearchFragment<Board2> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            BinderObjectVO vo = Parcels.unwrap(args.getParcelable("entity"));
            if (vo != null) {
                // Without arguments or an "entity" parcel, no entity is set.
                setEntity(vo.toEntity());
            }
        }
    }

    @Override
    protected List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        // buildArgs supplies the page's arguments, which is where the page reads its binder from.
        fragments.add(Fragment.instantiate(getContext(), SearchResultListFragment.class.getName(), buildArgs()));
        return fragments;
    }

    @Override
    protected int[] getTitleResIds() {
        return new int[]{R.string.All};
    }

    @Override
    protected void runSearch(String keyword) {
        // The keyword goes out on the bus rather than to the page directly, so every live
        // SearchEvent subscriber runs its search.
        EventBus.getInstance().post(new SearchEvent(keyword));
    }
}

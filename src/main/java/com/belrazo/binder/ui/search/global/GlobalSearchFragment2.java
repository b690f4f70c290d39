/*
 * Hosts the global search as a single "All" page holding GlobalSearchFragment and posts each
 * keyword as a SearchEvent. It also listens on the bus for a message picked from the results and
 * opens it. It stays registered from onCreate to onDestroy, so it hears events even while its view
 * is gone.
 */
package com.belrazo.binder.ui.search.global;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.event.SearchEvent;
import com.belrazo.binder.ui.search.BaseSearchFragment;
import com.squareup.otto.Subscribe;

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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    /** A message in the results (event 156) opens its conversation at that message. */
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // Other event ids are ignored. The activity check drops events that arrive after
        // detaching. For id 156 the event data must be a Feed.
        if (event.getId() == 156 && getActivity() != null) {
            Feed feed = (Feed) event.getData();
            // No board object is passed, only the feed's board id. The feed is passed with 0 and
            // no to-do.
            ActivityNavigator.navigateToSearchResult(getActivity(), null, feed.getBoardId(), 0, feed, null);
        }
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
        // Otto delivers by event type, so this reaches SearchEvent subscribers and not this
        // fragment's own BusEvent handler.
        EventBus.getInstance().post(new SearchEvent(keyword));
    }
}

/*
 * Hosts the highlights screen: a ViewPager of three child fragments, plus a drop-down filter list
 * that picks which page is shown. Page positions and filter positions share one index (0 mentions,
 * 1 bookmarks, 2 to-dos). The chosen index is stored in SharedPreferences per user, and is
 * restored when the views are built and when the drop-down opens. A filter tap closes the overlay,
 * switches the page without animation and saves the index. A page change refreshes whichever child
 * fragment the pager reports as current.
 */
package com.belrazo.binder.ui.highlights;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.settings2.FeatureFlags;
import com.belrazo.binder.ui.highlights.bookmarks.BookmarksFragment;
import com.belrazo.binder.ui.feed.list.MentionMeFragment;
import com.belrazo.binder.ui.flowtodo.TodoFragment;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple fragment that inflates Highlights layout.
 */
public class HighlightsFragment extends BaseFragment implements View.OnClickListener, HighlightsView {

    private ViewPager viewPager;

    private static final String TAG = HighlightsFragment.class.getSimpleName();

    private TextView filterLabel;
    private ImageView dropdownIcon;
    private ViewGroup filterLayout;
    private ListView filterList;

    private HighlightsPresenter presenter;

    private boolean userVisibleHint;
    private HighlightsPagerAdapter pagerAdapter;
    private FilterAdapter filterAdapter;
    /**
     * Index-to-class map that drives the pager: getCount is its size, so the pager always has
     * three pages, while the filter list holds two or three entries depending on the to-do flag.
     */
    private SparseArray<String> fragmentClassNames = new SparseArray<>(3);
    /**
     * Name of the preferences file; onCreate appends the current user's id, so each user keeps a
     * separate saved selection.
     */
    public String prefsKey = "highlight_select_position_";

    public HighlightsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the presenter and these fields across configuration changes
        // instead of recreating the fragment.
        super.setRetainInstance(true);
        initFragmentClasses();
        presenter = new HighlightsPresenterImpl();
        presenter.start(null);
        // Must run before loadSelectedPosition or saveSelectedPosition, since both use prefsKey as
        // the file name.
        prefsKey = prefsKey +  MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        super.setContentLayout(R.layout.fragment_highlights);
        initViews();
        if (presenter != null) {
            // The presenter was created in onCreate; it gets the view only after the layout and
            // widgets are set up.
            presenter.attachView(this);
        }
    }

    @Override
    protected void onResumeView() {
        super.onResumeView();
        if (userVisibleHint != getUserVisibleHint()) {
            userVisibleHint = true;
        }
    }

    @Override
    protected void onPauseView() {
        super.onPauseView();
        // Caches the visibility hint on pause so onResumeView can compare it against the hint at
        // resume.
        userVisibleHint = getUserVisibleHint();
    }

    public void initViews() {
        filterLabel = (TextView) super.findView(R.id.highlights_filter);
        filterLabel.setOnClickListener(this);
        dropdownIcon = (ImageView) super.findView(R.id.iv_binder_dropdown);
        dropdownIcon.setOnClickListener(this);
        filterList = (ListView) super.findView(R.id.filter_list);
        filterList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onFilterItemSelected(parent,view,position,id);
            }
        });
        // The order of this list must match fragmentClassNames, since a tapped row's position is
        // used directly as the page index.
        List<String> mFilterTextList = new ArrayList<>();
        mFilterTextList.add(getString(R.string.Mentions));
        mFilterTextList.add(getString(R.string.Bookmarks));
        if (FeatureFlags.getInstance().showTodo()) {
            mFilterTextList.add(getString(R.string.To_Dos));
        }

        filterAdapter = new FilterAdapter(getActivity());
        filterAdapter.addAll(mFilterTextList);
        filterList.setAdapter(filterAdapter);
        filterLayout = (ViewGroup) super.findView(R.id.filter_layout);
        // Tapping the area around the list closes the overlay and turns the arrow back.
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterLayout.setVisibility(View.GONE);
                updateDropdownIcon();
            }
        });

        viewPager = (ViewPager) super.findView(R.id.view_pager);
        pagerAdapter = new HighlightsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each page switch, by swipe or by setCurrentItem, reloads the data of the page
                // the adapter currently holds as primary.
                refreshCurrentFragment();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        // Restores the last saved filter, defaulting to 0 when nothing is stored.
        selectFilter(loadSelectedPosition());
    }

    private void onFilterItemSelected(AdapterView<?> parent, View view, int position, long id) {
        selectFilter(position);
    }

    /**
     * The work is posted to the pager's message queue, so it runs on the UI thread after the
     * current pass, once the adapter set in initViews is in place.
     */
    private void selectFilter(final int position) {
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                if(filterLayout != null) {
                    filterLayout.setVisibility(View.GONE);
                }
                updateDropdownIcon();
                int index = viewPager.getCurrentItem();
                int currentItem = 0;
                // Positions 0, 1 and 2 map to the same page index; any other value leaves
                // currentItem at 0, yet the raw position is still saved below.
                switch (position) {
                    case 0:
                        currentItem = 0;
                        break;
                    case 1:
                        currentItem = 1;
                        break;
                    case 2:
                        currentItem = 2;
                        break;

                }
                viewPager.setCurrentItem(currentItem, false);
                saveSelectedPosition(position);
                // The label is set only when the position exists in the filter list; with the
                // to-do flag off, position 2 switches the page but leaves the label unchanged.
                if(filterLabel != null && position < filterAdapter.getCount()) {
                    filterLabel.setText(filterAdapter.getItem(position));
                }
            }
        });
    }

    private void initFragmentClasses() {
        fragmentClassNames.put(0, MentionMeFragment.class.getName());
        fragmentClassNames.put(1, BookmarksFragment.class.getName());
        fragmentClassNames.put(2, TodoFragment.class.getName());
    }

    /**
     * Dispatches on the concrete type of the pager's primary fragment; a null or unmatched
     * fragment is ignored.
     */
    public void refreshCurrentFragment() {
        Log.i(TAG, "refreshCurrentFragment");
        if(pagerAdapter != null) {
            Fragment fragment = pagerAdapter.getCurrentFragment();
            if(fragment instanceof BookmarksFragment) {
                ((BookmarksFragment) fragment).reload();
            } else if(fragment instanceof MentionMeFragment) {
                ((MentionMeFragment) fragment).refreshFeeds();
            } else if(fragment instanceof TodoFragment) {
                ((TodoFragment) fragment).refreshTodos();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both the label and the arrow toggle the overlay; when opening, the adapter's highlighted
        // row is synced from the saved index and redrawn.
        if (id == R.id.highlights_filter || id == R.id.iv_binder_dropdown) {
            if(filterLayout != null && filterLayout.getVisibility() == View.VISIBLE) {
                filterLayout.setVisibility(View.GONE);
            } else {
                filterLayout.setVisibility(View.VISIBLE);
                filterAdapter.setSelectedPosition(loadSelectedPosition());
                filterAdapter.notifyDataSetChanged();
            }
            updateDropdownIcon();
        }
    }

    /**
     * The arrow rotates to 180 degrees while the overlay is visible and back to 0 otherwise; a
     * null overlay counts as collapsed.
     */
    private void updateDropdownIcon() {
        boolean bExpanded = false;
        if(filterLayout != null) {
            if(filterLayout.getVisibility() == View.VISIBLE) {
                bExpanded = true;
            } else {
                bExpanded = false;
            }
        }
        if(dropdownIcon != null) {
            dropdownIcon.setVisibility(View.VISIBLE);
            dropdownIcon.animate().rotation(bExpanded ? 180 : 0).start();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            // Only the view is detached here; the presenter itself lives on until onDestroy, which
            // matches the retained instance.
            presenter.detachView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
    }

    /**
     * A FragmentStatePagerAdapter that also records the primary page, so refreshCurrentFragment
     * can reach the visible child.
     */
    public class HighlightsPagerAdapter extends FragmentStatePagerAdapter {
        private Fragment currentFragment;

        public HighlightsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each page is created from fragmentClassNames with no arguments.
         */
        @Override
        public Fragment getItem(int position) {
            // Fragment.instantiate creates the class by name through reflection, so each listed
            // class needs a public no-argument constructor.
            Fragment fragment = Fragment.instantiate(getContext(), fragmentClassNames.get(position), null/*arguments*/);
            return fragment;
        }

        @Override
        public int getCount() {
            return fragmentClassNames.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The ViewPager calls this with the object for its primary page, which is kept as the
            // current fragment before the default handling runs.
            currentFragment = (Fragment)object;
            super.setPrimaryItem(container, position, object);
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }
    }

    public void saveSelectedPosition(int value) {
        // Stores the value in the per-user file under the key select_position; apply writes it
        // asynchronously.
        SharedPreferences pref = getActivity().getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("select_position", value);
        editor.apply();
    }

    public int loadSelectedPosition() {
        SharedPreferences pref = getActivity().getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
        if(pref!= null) {
            // Returns 0 when no value has been saved yet.
            return pref.getInt("select_position", 0);
        } else {
            return 0;
        }

    }
}

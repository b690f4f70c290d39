/*
 * Base for a search screen with a keyword box, a tab strip over a pager of subclass-supplied
 * fragments, and a switcher that flips to a result view when a search is submitted. Subclasses
 * supply the pages, tab titles and the search itself through the three abstract methods, and may
 * scope the screen to an entity with setEntity. The show methods stack a result list, bookmarks or
 * to-do fragment over the search UI in the child fragment manager. Each passes the bound entity in
 * arguments built by buildArgs.
 */
package com.belrazo.binder.ui.search;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.flowtodo.TodoFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.ClearableEditText;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public abstract class BaseSearchFragment<T extends EntityBase> extends BaseFragment2 implements
        ClearableEditText.OnEventListener {

    protected ListView resultList;
    protected ClearableEditText keywordEdit;
    protected TabLayout tabLayout;
    protected ViewPager viewPager;
    private ViewSwitcher resultSwitcher;
    private Button cancelButton;
    /**
     * Entity the search is scoped to. buildArgs reads it each time a stacked fragment is opened,
     * so it has to be set before the show methods are called.
     */
    private T boundEntity;
    private SearchPagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resultList = (ListView) view.findViewById(R.id.main_search_result_listview);
        tabLayout = (TabLayout) view.findViewById(R.id.main_search_result_tabs);

        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        // Cancel closes the whole hosting activity, not just this fragment, and hides the keyboard
        // first.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.hideKeyboard(getActivity());
                getActivity().finish();
            }
        });

        keywordEdit = (ClearableEditText) view.findViewById(R.id.msb_keyword);
        keywordEdit.setOnEventListener(this);
        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false for other actions or for an empty keyword leaves the key to the
                // default editor handling, so submitting empty text starts no search.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    final String text = keywordEdit.getText().toString();
                    if (!TextUtils.isEmpty(text)) {

                        // Child 1 of the switcher is the result view; onTextChanged switches back
                        // to child 0 when the text is cleared.
                        resultSwitcher.setDisplayedChild(1);
                        ActivityUtils.hideKeyboard(getContext(), (View) keywordEdit);
                        runSearch(text);
                        handled = true;
                    }
                }
                return handled;
            }
        });

        viewPager = (ViewPager) view.findViewById(R.id.vp_pager);
        // Keeps pages up to two positions either side of the current one alive, so with three tabs
        // no page is destroyed while switching.
        viewPager.setOffscreenPageLimit(2);
        // The page list and title array come from the abstract methods on every view creation.
        // Both are indexed by the same page position.
        pagerAdapter = new SearchPagerAdapter(getChildFragmentManager(), getFragments(),
                getTitleResIds());
        viewPager.setAdapter(pagerAdapter);
        // Tabs are built from the adapter set just above, one per page, labelled with its
        // getPageTitle text.
        tabLayout.setupWithViewPager(viewPager);
        resultSwitcher = (ViewSwitcher) view.findViewById(R.id.search_result_container);
    }

    protected void setEntity(T entity) {

        this.boundEntity = entity;
    }

    protected void showSearchResults() {
        KeyboardUtils.hideKeyboard(getContext(), keywordEdit);
        Bundle args = buildArgs();
        SearchResultListFragment target =
            (SearchResultListFragment) Fragment.instantiate(getContext(), SearchResultListFragment.class.getName(), args);

        // Uses the child fragment manager, so the back stack entry belongs to this fragment and
        // Back pops the stacked fragment off the search UI.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.stack_container, target, null);
        // Transition 0 is no transition, so the stacked fragment appears without animation.
        transaction.setTransition(0);
        transaction.addToBackStack(null);
        // Commits even after the host has saved its state; in that case the transaction is not
        // part of the saved state.
        transaction.commitAllowingStateLoss();
    }

    protected void showBookmarks() {
        KeyboardUtils.hideKeyboard(getContext(), keywordEdit);
        Bundle args = buildArgs();
        // The bookmarks subclass is created but held as FavoritesFragment, and it reads the same
        // entity argument.
        FavoritesFragment target =
            (FavoritesFragment) Fragment.instantiate(getContext(), BookmarksFragment.class.getName(), args);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.stack_container, target, null);
        transaction.setTransition(0);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    protected void showGlobalSearch() {
        KeyboardUtils.hideKeyboard(getContext(), keywordEdit);
        Bundle args = buildArgs();
        TodoFragment target =
            (TodoFragment) Fragment.instantiate(getContext(), TodoFragment.class.getName(), args);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.stack_container, target, null);
        transaction.setTransition(0);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Example: a bound Contact yields a bundle whose "entity" is a wrapped UserObjectVO carrying
     * the contact's item and object ids. A Board2 yields a BinderObjectVO instead. Any other type,
     * or no entity, yields null arguments. FavoritesFragment.onCreate unwraps this same key.
     */
    protected Bundle buildArgs() {

        Bundle args = null;
        if (boundEntity instanceof Contact) {

            args = new Bundle();
            UserObjectVO value = new UserObjectVO();
            value.setItemId(boundEntity.getItemId());
            value.setObjectId(boundEntity.getObjectId());
            args.putParcelable("entity", Parcels.wrap(value));
        } else if (boundEntity instanceof Board2) {

            args = new Bundle();
            BinderObjectVO value = new BinderObjectVO();
            value.setItemId(boundEntity.getItemId());
            value.setObjectId(boundEntity.getObjectId());
            args.putParcelable("entity", Parcels.wrap(value));
        }
        return args;
    }

    /**
     * Pager pages in tab order; null is accepted and gives an empty pager.
     */
    protected abstract List<Fragment> getFragments();

    /**
     * One title resource per fragment in getFragments order. Null makes the adapter fall back to
     * the default page title.
     */
    protected abstract int[] getTitleResIds();

    /**
     * Called only with a non-empty keyword, after the result view is shown and the keyboard
     * hidden.
     */
    protected abstract void runSearch(String keyword);

    @Override
    public void onClear() {

    }

    /**
     * Clearing the text returns the switcher to child 0, undoing the switch made on search. Typing
     * non-empty text never switches by itself.
     */
    @Override
    public void onTextChanged(String text) {
        if (TextUtils.isEmpty(text)) {
            resultSwitcher.setDisplayedChild(0);
        }
    }

    /**
     * Fixed pager adapter over the list captured at construction. The list is not re-read, so
     * pages change only when a new adapter is built.
     */
    private class SearchPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;
        private int[] titleResIds;

        public SearchPagerAdapter(FragmentManager fm, List<Fragment> fragments, int[] titleResIds) {
            super(fm);
            this.fragments = fragments;
            if (this.fragments == null) {
                this.fragments = new ArrayList<>();
            }
            this.titleResIds = titleResIds;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // When titleResIds is given, it needs an entry for every page position. Titles are
            // looked up through the branded string lookup.
            return titleResIds == null ? super.getPageTitle(position) : BinderAppDelegate
                    .getBrandedString(titleResIds[position]);
        }
    }
}

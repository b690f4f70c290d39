/*
 * Feeds a view pager with one fragment per entry in a list of files and pages, creating a
 * PageFragment for each position on demand. reload swaps the list and notifies the pager, which
 * then asks getItemPosition whether each live fragment still matches its entity's index.
 * setPrimaryItem tracks the visible fragment, switches user-visible hints, hands it the shared
 * PageControl and tells the listener. getPagePosition and getPageNumber look entries up under a
 * lock on the list, the second giving a page's one-based number within its own file.
 */
package com.belrazo.binder.ui.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PageAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = PageAdapter.class.getSimpleName();

    /**
     * Entries in pager order; each may be a BinderFile or a Page. The list object is final, so it
     * can serve as the lock in getPagePosition and getPageNumber.
     */
    protected final List<EntityBase> pages = new ArrayList<>();
    /**
     * Handed to every PageFragment this adapter creates or makes primary; fragments get whatever
     * value it holds at that moment.
     */
    protected PageControl pageControl;

    /**
     * Fragment last made primary; used to turn its visible hint off when another takes its place
     * and to ignore repeated calls for the same fragment.
     */
    private Fragment primaryFragment;
    private OnPrimaryItemChangedListener listener;

    public void setOnPrimaryItemChangedListener(OnPrimaryItemChangedListener onPrimaryItemChangedListener) {
        this.listener = onPrimaryItemChangedListener;
    }

    public PageAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Reloads all the pages in the list.
     *
     * @param allPages The list to reload with.
     */
    public void reload(List<EntityBase> allPages) {
        Log.d(TAG, "reload allPages=" + allPages);
        // A null list is only logged and the current pages stay; an empty list clears the pager.
        if (allPages == null) {
            Log.e(TAG, "reload(), no pages");
        } else {
            pages.clear();
            pages.addAll(allPages);

            // Makes the pager call getCount again and getItemPosition for each live fragment.
            super.notifyDataSetChanged();
        }
    }

    public EntityBase getPage(int position) {
        // Out-of-range positions give null, for example position 5 with five pages, which getItem
        // turns into a blank Fragment.
        if (pages == null || pages.size() <= position || position < 0)
            return null;
        else
            return pages.get(position);
    }

    public int getPagePosition(EntityBase page) {
        Log.d(TAG, "getPagePosition page=" + page);

        int position = -1;
        if (page == null)
            return position;

        // Linear scan by equals that returns the first match's index, or -1 when the page is
        // absent.
        synchronized (pages) {
            if (pages != null) {
                for (int i = 0; i < pages.size(); i++) {
                    EntityBase entity = pages.get(i);
                    if (entity != null && entity.equals(page)) {
                        position = i;
                        break;
                    }
                }
            }
        }

        return position;
    }

    public int getPageNumber(EntityBase page) {
        if (page == null)
            return -1;

        // Counts list entries from the file's first page up to and including the target. With
        // pages [A1, A2, B1, B2, B3] and target B3, the first page B1 is at index 2, so the loop
        // counts B1, B2, B3 and returns 3.
        int pageNumber = 0;

        if (page instanceof Page) {
            BinderFile binderFile = ((Page) page).getFile();
            if (binderFile != null) {
                Page firstPage = binderFile.getFirstPage();
                // getPagePosition locks the same list again; Java monitors are reentrant, so the
                // nested lock does not block.
                synchronized (pages) {
                    int position = getPagePosition(firstPage);
                    if (position != -1) {
                        // If the target never appears after the first page, the count runs on to
                        // the end of the list.
                        for (int i = position; i < pages.size(); i++) {
                            pageNumber++;
                            EntityBase entity = pages.get(i);
                            if (entity != null && entity.equals(page))
                                break;
                        }
                    }
                }
            }
        }

        // Non-Page entities, pages without a file, and files whose first page is not in the list
        // leave 0 here and are reported as page 1.
        if (pageNumber < 1)
            pageNumber = 1;

        return pageNumber;
    }

    @Override
    public Fragment getItem(int position) {
        EntityBase newPage = getPage(position);
        PageFragment pageFragment;
        // A missing entry still yields a Fragment, so the pager has an item for every position it
        // counts.
        if (newPage == null) {
            Log.e(TAG, "getItem(), no page at {}", position);
            return new Fragment();
        }

        // The position is stored in the fragment so getItemPosition can later tell whether its
        // entity has moved.
        pageFragment = PageFragment.newInstance(newPage, position);
        pageFragment.setPageControl(pageControl);
        return pageFragment;
    }

    @Override
    public int getItemPosition(Object object) {
        if (pages != null) {
            PageFragment pageFragment = (PageFragment) object;
            EntityBase entityPage = pageFragment.getEntity();
            if (entityPage != null) {
                // A fragment is kept only when its entity is still in the list at the index it was
                // created for; inserting a page before it, for example, moves it from 2 to 3,
                // returns POSITION_NONE, and the pager rebuilds it through getItem with the new
                // position.
                int newPosition = pages.indexOf(entityPage);
                int oldPosition = pageFragment.getPosition();
                if (newPosition != -1 && oldPosition == newPosition)
                    return PagerAdapter.POSITION_UNCHANGED;
            }
        }

        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public int getCount() {
        if (pages == null)
            return 0;
        else
            return pages.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (object != null) {
            Fragment fragment = (Fragment) object;
            // Repeated calls for the same fragment stop here, so the hints, notifyPageShown and
            // the listener fire once per change.
            if (fragment != primaryFragment) {
                if (primaryFragment != null) {
                    primaryFragment.setUserVisibleHint(false);
                }

                if (fragment != null) {
                    fragment.setUserVisibleHint(true);
                }

                this.primaryFragment = fragment;
                if (primaryFragment instanceof PageFragment) {
                    PageFragment pf = ((PageFragment) primaryFragment);
                    // Passed again so a PageControl set through setPageControl after the fragment
                    // was created still reaches it.
                    pf.setPageControl(pageControl);
                    // Only PDF and image fragments report the page as shown.
                    if (pf.isPdfView() || pf.isImageView())
                        pageControl.notifyPageShown();

                    ((PageFragment) primaryFragment).setPrimary(true);
                }

                if (listener != null) {
                    listener.onPrimaryItemChanged();
                }
            }
        }
    }

    public Fragment getPrimaryFragment() {
        return primaryFragment;
    }

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
    }


    public interface OnPrimaryItemChangedListener {
        void onPrimaryItemChanged();
    }

}

/*
 * ViewPager of binder pages and files that drives a PagerPresenter and reports page changes to a
 * PagerView.Listener. Each attach to a window creates the presenter if needed, initializes it from
 * PagerParams in the view tag, attaches this view and registers on the event bus. Detach detaches
 * and cleans up the presenter and unregisters. Adding, removing and updating items all trigger a
 * full reload through the presenter, after which the adapter is refilled and the listener hears of
 * the current page, a deleted current page or an empty list. Touch interception takes edge touches
 * unless the page is locked, and takes horizontal drags only from pages that allow swiping. Bus
 * events are forwarded to a PageContainerListener.
 */
package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.event.Event;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Map;

public class BinderPager extends ViewPager implements PagerView {
    private final static String TAG = BinderPager.class.getSimpleName();
    protected PagerPresenter presenter;

    private PagerView.Listener pageListener;
    private PageContainerListener containerListener;
    /**
     * Set true by setCurrentItem(int), false by markChangedByUser on ACTION_DOWN, or to the flag
     * given to setCurrentItem(int, boolean).
     */
    private boolean changedByCode = true;
    /**
     * Position of the last ACTION_DOWN, reset to 0,0 on ACTION_UP. ACTION_MOVE measures its
     * horizontal distance from here.
     */
    private Point touchDownPoint = new Point();
    /**
     * When false, onInterceptTouchEvent returns false for every event.
     */
    private boolean pageSwitchEnabled = true;

    public BinderPager(Context context) {
        super(context);
        init(context);
    }

    public BinderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Starts as 25 dp. init turns it into pixels and sets edgeRight to the screen width in pixels
     * minus edgeLeft. Field initializers run before the constructor body, so init sees 25.
     */
    private int edgeLeft = 25;
    private int edgeRight = 0;

    public void setOnCorePagerListener(PagerView.Listener onCorePagerListener) {
        pageListener = onCorePagerListener;
    }

    public void setOnPageContainerListener(PageContainerListener onPageContainerListener) {
        containerListener = onPageContainerListener;
    }

    protected void registerBus() {
        EventBus.getInstance().register(this);
    }

    protected void unregisterBus() {
        EventBus.getInstance().unregister(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onDetachedFromWindow sets presenter to null, so a new one is made on each re-attach.
        if (presenter == null) {
            createPresenter();
        }
        bindTag();
        registerBus();
    }

    public void bindTag() {
        if (presenter != null) {
            Object tag = getTag();
            // The presenter is initialized only when the tag holds PagerParams, but the view is
            // attached whenever a presenter exists.
            if (tag instanceof PagerParams) {
                presenter.initialize((PagerParams) tag);
            }

            presenter.attachView(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The presenter is released here and created again on the next attach.
        if (presenter != null) {
            // The view is detached before cleanup, and the bus is unregistered only after the
            // presenter is gone.
            presenter.detachView();
            presenter.cleanup();
            presenter = null;
        }

        unregisterBus();
        super.onDetachedFromWindow();
    }

    @Subscribe
    public void onSubscribeEvent(Event event) {
        // event.data is cast to the type each code expects. 502 expects a Map with "url" and
        // "fileName" keys. Unknown codes and a missing containerListener are ignored.
        switch (event.getWhat()) {
            case 501:
                if (containerListener != null) {
                    containerListener.onPageTouchStart((MotionEvent) event.data);
                }
                break;

            case 504:
                if (containerListener != null) {
                    containerListener.onPageTouchEnd((MotionEvent) event.data);
                }
                break;

            case 502:
                if (containerListener != null) {
                    Map<String, String> map = (Map<String, String>) event.data;
                    containerListener.onFileDownload(map.get("url"), map.get("fileName"));
                }
                break;

            case 503:
                if (containerListener != null) {
                    containerListener.onUrlOpened((String) event.data);
                }
                break;
        }
    }

    public void markChangedByUser() {
        changedByCode = false;
    }

    public void setPageSwitchEnabled(boolean pageSwitchEnabled) {
        this.pageSwitchEnabled = pageSwitchEnabled;
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void setListItems(List<EntityBase> items) {
        Log.d(TAG, "setListItems pages=" + items);
        // The adapter must be a PageAdapter. With no adapter the items are dropped.
        PageAdapter pageAdapter = (PageAdapter) this.getAdapter();
        if (pageAdapter != null) {
            pageAdapter.reload(items);
        }
    }

    @Override
    public void jumpTo(EntityBase page) {
        Log.d(TAG, "jumpTo page=" + page);

        PageAdapter pageAdapter = (PageAdapter) this.getAdapter();
        if (pageAdapter != null) {
            // A page not found (-1) falls back to index 0. The true passed below is read by the
            // override further down as changedByCode, not as a smooth-scroll flag. At index 0,
            // including that fallback, onCurrentPageChanged(0) is reported here.
            int idx = pageAdapter.getPagePosition(page);
            if (idx == -1) {
                idx = 0;
            }

            setCurrentItem(idx, true);
            if (idx == 0 && pageListener != null) {
                pageListener.onCurrentPageChanged(0);
            }
        }
    }

    @Override
    public <T> void addItems(List<T> pages) {
        // The item lists are not used. Each change reloads everything, and only removeItems passes
        // true so the deleted-page check runs.
        reloadPages(false);
    }

    @Override
    public <T> void removeItems(List<T> removedPages) {
        reloadPages(true);
    }

    @Override
    public <T> void updateItems(List<T> changedPages) {
        // Only the first changed item is checked; when it is a BinderFile the listener gets
        // onFileUpdated before the reload.
        if (changedPages != null && !changedPages.isEmpty()) {
            T file = changedPages.get(0);

            if (pageListener != null && file instanceof BinderFile) {
                pageListener.onFileUpdated((BinderFile) file);
            }
        }
        reloadPages(false);
    }

    public void onPageUpdated() {
        reloadPages(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (getAdapter() != null && getAdapter().getCount() == 0 && ev.getAction() == MotionEvent.ACTION_DOWN) {

        }

        // An IllegalArgumentException from ViewPager is printed and the event counted as handled.
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return true;
        }


    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean rc = false;

        // Nothing is intercepted without a primary fragment, while switching is disabled, or while
        // that fragment can undo or redo, so its own gestures keep the touch.
        if (getPrimaryFragment() == null || !pageSwitchEnabled || getPrimaryFragment().canUndo() || getPrimaryFragment().canRedo()) {
            return false;
        }


        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            markChangedByUser();
            touchDownPoint.x = (int) event.getX();
            touchDownPoint.y = (int) event.getY();

            // Touches near the screen edges are taken by the pager unless the current page is locked
            if (touchDownPoint.x < edgeLeft || touchDownPoint.x > edgeRight) {
                if (isCurrentPageLocked()) {
                    return false;
                } else {
                    return true;
                }

            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            touchDownPoint.x = 0;
            touchDownPoint.y = 0;
        }
        // A single-finger move on a swipeable page is taken once the horizontal distance from the
        // down point reaches the touch slop. For example, with a slop of 16, a down at x 200 and a
        // move to x 216 give 16, which intercepts. Vertical movement is not counted.
        if (event.getAction() == MotionEvent.ACTION_MOVE && canSwipeFromCurrent() && event.getPointerCount() == 1) {

            int mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            Point curpoint = new Point((int) event.getX(), (int) event.getY());
            int diff = Math.abs(curpoint.x - touchDownPoint.x);
            rc = diff >= mTouchSlop;

        } else {
            try {
                // Other events go to ViewPager. If it throws either listed exception, rc stays
                // false.
                rc = super.onInterceptTouchEvent(event);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        return rc;
    }

    protected boolean canSwipeFromCurrent() {
        // Returns false for page types 20, 60 and 90, and while the primary fragment can redo.
        // Otherwise, and with no adapter, it returns true.
        PageAdapter pageAdapter = (PageAdapter) this.getAdapter();
        int current = super.getCurrentItem();
        if (pageAdapter != null) {
            EntityBase page = pageAdapter.getPage(current);
            if (isNonNavigable(page) || isSpecialPage(page)) {
                return false;
            }

            PageFragment currentFragment = (PageFragment) pageAdapter.getPrimaryFragment();
            if (currentFragment != null) {
                return !currentFragment.canRedo();
            }
        }
        return true;
    }

    protected PageFragment getPrimaryFragment() {
        Log.d(TAG, "getPrimaryFragment ");
        PageAdapter pagerAdapter = (PageAdapter) this.getAdapter();
        return pagerAdapter != null ? (PageFragment) pagerAdapter.getPrimaryFragment() : null;
    }

    @Override
    public void setCurrentItem(int item) {
        Log.d(TAG, "setCurrentItem position=" + item);

        super.setCurrentItem(item);
        // changedByCode is set only after the switch, so listeners called during
        // super.setCurrentItem still see the earlier value.
        changedByCode = true;
    }

    public void refreshPages() {
        reloadPages(false);
    }

    @Override
    public void setCurrentItem(int item, boolean changedByCode) {
        Log.d(TAG, "setCurrentItem position=" + item + " changedByCode=" + changedByCode);
        // Unlike ViewPager, the boolean here is stored as changedByCode and the switch is done
        // without choosing smooth scrolling.
        this.changedByCode = changedByCode;
        super.setCurrentItem(item);
    }

    protected void init(Context context) {
        Log.d(TAG, "init(context) ");

        // With widthPixels 1080, densityDpi 320 and density 2, the width is 540 dp, so x becomes
        // 1080, edgeLeft 50 and edgeRight 1030.
        int w = getScreenWidthDp(context);
        int x = dpToPx(context, w);
        edgeLeft = dpToPx(context, edgeLeft);
        edgeRight = x - edgeLeft;
        createPresenter();
    }

    protected void createPresenter() {
        presenter = new PagePresenter();
    }

    protected int getScreenWidthDp(Context context) {
        DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
        float density = getScreenDensityDpi(context);
        // Dividing by densityDpi/160 turns pixels into dp, for example 1080 / (320/160) = 540.
        float WidthDp = outMetrics.widthPixels / (density / 160);
        return (int) WidthDp;
    }


    protected int getScreenDensityDpi(Context context) {
        return context == null ? 0 : context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param context Context to get resources and device specific display metrics
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return A int value to represent px equivalent to dp depending on device density
     */
    protected int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel, for example 25 dp at density
        // 2.625 gives 65.625 + 0.5 = 66.125, so 66.
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    protected boolean isNonNavigable(EntityBase page) {
        // True only for a Page of type 20 or 60. Other entities and null give false.
        boolean ret = false;
        if (page instanceof Page) {
            int pageType = ((Page) page).getPageType();
            if (pageType == 20 || pageType == 60) {
                ret = true;
            }
        }
        return ret;
    }

    protected boolean isSpecialPage(EntityBase page) {
        // True only for a Page of type 90.
        boolean ret = false;
        if (page instanceof Page) {
            int pageType = ((Page) page).getPageType();
            if (pageType == 90) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Needs an adapter. isFromDeleted is true only from removeItems. When it is true, this checks
     * whether the entity shown before the load is still in the new list. A Page matches by
     * identity or item id, or through its file. A BinderFile matches by identity or item id.
     */
    protected void reloadPages(final boolean isFromDeleted) {
        if (presenter != null) {
            PageAdapter pagerAdapter = (PageAdapter) this.getAdapter();
            // Read before the reload, so current is the entity shown before the list changes. The
            // adapter is used without a null check.
            final EntityBase current = pagerAdapter.getPage(this.getCurrentItem());
            presenter.reload(new Callbacks.AsyncCallback<List<EntityBase>>() {

                @Override
                public void onCompleted(List<EntityBase> response) {
                    // The adapter is refilled first, so the getCurrentItem call further down reads
                    // the new list.
                    setListItems(response);

                    // noFile true means the previous current entity is missing from the new list.
                    boolean noFile = false;
                    if (isFromDeleted) {
                        noFile = true;
                        if (current != null && response != null) {
                            if (current instanceof Page) {
                                for (int i = 0; i < response.size(); i++) {
                                    EntityBase entityBase = response.get(i);
                                    if (entityBase instanceof Page) {
                                        // A Page in the new list matches when it is the same
                                        // object or has an equal item id. A BinderFile matches
                                        // when it is the current page's own file.
                                        if (entityBase == current || entityBase.getItemId().equals(current.getItemId())) {
                                            noFile = false;
                                            break;
                                        }
                                    } else if (entityBase instanceof BinderFile) {
                                        BinderFile file = ((Page) current).getFile();
                                        if (file != null && (entityBase == file || entityBase.getItemId().equals(file.getItemId()))) {
                                            noFile = false;
                                            break;
                                        }
                                    }
                                }
                            } else if (current instanceof BinderFile) {
                                for (int i = 0; i < response.size(); i++) {
                                    EntityBase entityBase = response.get(i);
                                    if (entityBase instanceof BinderFile) {
                                        if (entityBase == current || entityBase.getItemId().equals(current.getItemId())) {
                                            noFile = false;
                                            break;
                                        }
                                    }
                                }
                            }

                            // If the listener handles the deletion by returning true, nothing more
                            // is reported. Otherwise noFile is reset so that normal reporting
                            // follows.
                            if (noFile) {
                                if (pageListener != null && pageListener.onCurrentPageDeleted()) {
                                    return;
                                }

                                noFile = false;
                            }
                        }
                    }

                    if (pageListener != null) {
                        // noFile is still true here only when a delete reload had no previous
                        // entity or a null response. In that case onPagesEmpty is not called.
                        if (response == null || response.isEmpty()) {
                            if (!noFile) {
                                pageListener.onPagesEmpty();
                            }

                        } else {
                            // For a non-empty list the listener gets the index the pager shows
                            // after the refill.
                            pageListener.onCurrentPageChanged(BinderPager.this.getCurrentItem());
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // Errors are only logged, and the listener is not told.
                    Log.e(TAG, "reload(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    public void dimPrimaryFragment(boolean isDim) {
        // Needs an adapter with a primary fragment, since pf is used without a null check.
        PageFragment pf = getPrimaryFragment();
        pf.setDimmed(isDim);
    }

    public void detachPresenter() {
        // Only detaches the view. Unlike onDetachedFromWindow, the presenter is kept and not
        // cleaned up.
        if (presenter != null) {
            presenter.detachView();
        }
    }

    private boolean isCurrentPageLocked() {
        // Locked means the current item is a Page of type 20 or 60. No adapter or no page gives
        // false.
        PageAdapter pageAdapter = (PageAdapter) this.getAdapter();
        int current = super.getCurrentItem();
        if (pageAdapter != null) {
            EntityBase page = pageAdapter.getPage(current);
            if (page != null) {
                return isNonNavigable(page);
            }
        }
        return false;
    }

    /**
     * Receives the bus events forwarded by onSubscribeEvent: 501 starts a touch, 504 ends it, 502
     * is a download and 503 an opened URL.
     */
    public interface PageContainerListener {
        void onPageTouchStart(MotionEvent event);

        void onFileDownload(String url, String fileName);

        void onPageTouchEnd(MotionEvent event);

        void onUrlOpened(String url);
    }
}

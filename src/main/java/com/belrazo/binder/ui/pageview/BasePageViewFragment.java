/*
 * Hosts a ViewPager of page fragments for one binder and tracks which entity is on screen.
 * onCreate reads the binder id, the opened entity and the page index from the arguments, then lets
 * an entity saved under "entity" in the saved state replace the current entity. onViewCreated
 * builds the adapter and the pager, hangs the loader params on the pager's tag, and routes taps
 * and long presses to hooks the subclass can override. onPageSelected keeps currentEntity in step
 * with the pager, and onSaveInstanceState writes it back, so the same page reopens after
 * recreation. The signing flag ties together back handling and page switching.
 */
package com.belrazo.binder.ui.pageview;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.PageAdapter;
import com.belrazo.binder.ui.pager.PagerView;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.pager.PagerParams;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;

import org.parceler.Parcels;

/**
 * Viewer of a binder's pages, one page fragment per position of viewPager. The binder comes from
 * the "binderId" argument and the entity to open from "entity" (a wrapped BinderFileVO or
 * BinderPageVO). The subclass supplies the layout, which holds the pager as R.id.view_pager.
 */
public abstract class BasePageViewFragment extends BaseFragment2 implements ViewPager.OnPageChangeListener,
        View.OnClickListener, PagerView.Listener {

    /**
     * Built in onCreate holding only the object id from "binderId". It stays null when the
     * fragment has no arguments, which canWriteBinder checks for.
     */
    protected Board2 binder;
    /**
     * Both pageAdapter and viewPager are set together in onViewCreated and are null before it.
     * getCurrentEntity and getCurrentFragment guard against that.
     */
    protected PageAdapter pageAdapter;
    protected BinderPager viewPager;
    /**
     * The entity shown, kept over recreation
     */
    protected EntityBase currentEntity;
    /**
     * Taken only from the "entity" argument and never replaced by saved state, so
     * createPagerParams always hands the pager the entity the fragment was opened with.
     */
    private EntityBase openedEntity;
    /**
     * Stays -1 when there are no arguments or no "page_index" in them.
     */
    private int requestedPageIndex = -1;
    private boolean signing;
    private GestureDetector gestureDetector;

    protected abstract int getLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            binder = new Board2();
            binder.setObjectId(args.getString("binderId"));
            openedEntity = unwrapEntity(args.getParcelable("entity"));
            requestedPageIndex = args.getInt("page_index", -1);
        }
        // Starts from the argument's entity. A saved entity below replaces it only if it unwraps
        // to a file or page VO; otherwise the argument's entity stays.
        currentEntity = openedEntity;
        if (savedInstanceState != null) {
            // The saved state reuses the "entity" key that onSaveInstanceState writes, in a
            // different Bundle from the arguments.
            EntityBase saved = unwrapEntity(savedInstanceState.getParcelable("entity"));
            if (saved != null) {
                currentEntity = saved;
            }
        }
    }

    /**
     * What the pager's presenter loads (BinderPager reads it from its tag when attached): the
     * binder, the entity opened and the folder, flow, to-do or transaction it was opened from.
     */
    private PagerParams createPagerParams() {
        // The optional sources are set only when their argument unwraps to the expected VO type. A
        // missing argument, or one of another type, is skipped without error.
        PagerParams params = new PagerParams();
        params.setBinder(binder);
        params.setPage(openedEntity);
        Bundle args = getArguments();
        if (args != null) {
            Object folder = unwrap(args.getParcelable("folder"));
            if (folder instanceof BinderFolderVO) {
                params.setFolder(((BinderFolderVO) folder).toEntity());
            }
            Object flow = unwrap(args.getParcelable("flow"));
            if (flow instanceof BinderFlowVO) {
                params.setFlow(((BinderFlowVO) flow).toEntity());
            }
            Object todo = unwrap(args.getParcelable("todo"));
            if (todo instanceof BinderTodoVO) {
                params.setTodo(((BinderTodoVO) todo).toEntity());
            }
            Object transaction = unwrap(args.getParcelable("transaction"));
            if (transaction instanceof BinderTransactionVO) {
                params.setTransaction(((BinderTransactionVO) transaction).toEntity());
            }
        }
        return params;
    }

    private static Object unwrap(Parcelable parcel) {
        // A missing argument gives null, so the caller's instanceof checks fail instead of Parcels
        // being handed null.
        return parcel == null ? null : Parcels.unwrap(parcel);
    }

    /**
     * Returns null for anything other than a file or page VO, so the caller treats an unknown type
     * like a missing one.
     */
    private static EntityBase unwrapEntity(Parcelable parcel) {
        if (parcel == null) {
            return null;
        }
        Object vo = Parcels.unwrap(parcel);
        if (vo instanceof BinderFileVO) {
            return ((BinderFileVO) vo).toEntity();
        } else if (vo instanceof BinderPageVO) {
            return ((BinderPageVO) vo).toEntity();
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is an inherited field that the base class keeps.
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Uses the child fragment manager, so the page fragments are nested in this fragment and
        // live and die with it.
        pageAdapter = new PageAdapter(getChildFragmentManager());
        viewPager = (BinderPager) view.findViewById(R.id.view_pager);
        viewPager.setTag(createPagerParams());
        viewPager.setAdapter(pageAdapter);
        viewPager.addOnPageChangeListener(this);
        viewPager.setOnCorePagerListener(this);
        // onSingleTapConfirmed fires only once the detector has ruled out a double tap. A page's
        // tap therefore reaches detectGeneralGesture after a short delay.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                detectGeneralGesture(e);
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                onLongPressed(e);
            }
        });
        // The pager only watches the touches here; the pages keep handling them.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event, the down included, has to reach the detector for it to recognise
                // taps and long presses.
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
        // A tap a page view took is reported through the pager (event 501).
        viewPager.setOnPageContainerListener(new BinderPager.PageContainerListener() {
            @Override
            public void onPageTouchStart(MotionEvent event) {
                // Taps that a page view consumed reach the same hook as pager taps, so a subclass
                // sees both through detectGeneralGesture.
                detectGeneralGesture(event);
            }

            @Override
            public void onFileDownload(String url, String fileName) {
            }

            @Override
            public void onPageTouchEnd(MotionEvent event) {
            }

            @Override
            public void onUrlOpened(String url) {
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves what the pager shows now when its view exists, and the tracked field otherwise.
        EntityBase entity = getCurrentEntity();
        // Only files and pages are saved. For any other entity nothing is written, and onCreate
        // falls back to the argument's entity.
        if (entity instanceof BinderFile) {
            BinderFileVO vo = new BinderFileVO();
            vo.fromEntity((BinderFile) entity);
            outState.putParcelable("entity", Parcels.wrap(vo));
        } else if (entity instanceof Page) {
            BinderPageVO vo = new BinderPageVO();
            vo.fromEntity((Page) entity);
            outState.putParcelable("entity", Parcels.wrap(vo));
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Updating the field keeps the entity known after the view is gone, when getCurrentEntity
        // can no longer ask the adapter.
        currentEntity = pageAdapter.getPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * The pager reports a page it settled on without a page change (the first page, a reload).
     */
    @Override
    public void onCurrentPageChanged(int position) {
        // ViewPager reports onPageSelected only for a change of item. This covers the page it
        // lands on first or after a reload.
        onPageSelected(position);
    }

    public void showLoading() {
        showProgress();
    }

    public void hideLoading() {
        hideProgress();
    }

    /**
     * A tap on the page that no page view took
     */
    public void detectGeneralGesture(MotionEvent event) {
    }

    public void onLongPressed(MotionEvent event) {
    }

    /**
     * Back that reached the viewer closes it, unless the viewer is signing.
     */
    public void onBackPressedInternal() {
        // While signing, back is swallowed so the activity stays open.
        if (signing) {
            return;
        }
        ActivityUtils.closeActivity(getActivity());
    }

    /**
     * @return the page fragment shown, or null before the pager has one
     */
    protected PageFragment getCurrentFragment() {
        Fragment f = pageAdapter != null ? pageAdapter.getPrimaryFragment() : null;
        return f instanceof PageFragment ? (PageFragment) f : null;
    }

    public EntityBase getCurrentEntity() {
        // Before onViewCreated, the entity tracked from onCreate and page changes is returned.
        // After it, the adapter's page at the pager's current item is returned.
        if (pageAdapter == null || viewPager == null) {
            return currentEntity;
        }
        return pageAdapter.getPage(viewPager.getCurrentItem());
    }

    /**
     * The entity named by the "entity" argument, or null
     */
    protected EntityBase getOpenedEntity() {
        return openedEntity;
    }

    /**
     * Index of the page the caller asked for in "page_index", or -1
     */
    protected int getRequestedPageIndex() {
        return requestedPageIndex;
    }

    protected int getEntityPosition(EntityBase entity) {
        // Requires onViewCreated to have run, since pageAdapter is dereferenced without a check.
        return pageAdapter.getPagePosition(entity);
    }

    /**
     * The file itself, the file a page belongs to, or null for anything else
     */
    protected BinderFile getFileForEntity(EntityBase entity) {
        if (entity instanceof BinderFile) {
            return (BinderFile) entity;
        } else if (entity instanceof Page) {
            return ((Page) entity).getFile();
        }
        return null;
    }

    protected void selectPosition(int position) {
        // With five pages, positions 0 to 4 move the pager; -1 or 5 are ignored, as is any call
        // before the view exists.
        if (viewPager != null && position >= 0 && position < pageAdapter.getCount()) {
            viewPager.setCurrentItem(position);
        }
    }

    /**
     * Shows the page at the position and makes it the current entity.
     */
    protected void showPageAt(int position) {
        selectPosition(position);
        // Sets the entity directly because setCurrentItem to the item already shown raises no
        // onPageSelected. When the adapter gives no page, the previous entity stays.
        EntityBase page = pageAdapter.getPage(position);
        if (page != null) {
            currentEntity = page;
        }
    }

    /**
     * While signing, the pages stay put and back does not leave the viewer.
     */
    protected void setSigningState(boolean signing) {
        // The flag is set first so back handling sees it at once. The hook runs on every call with
        // false, even when the viewer was not signing.
        this.signing = signing;
        if (viewPager != null) {
            viewPager.setPageSwitchEnabled(!signing);
        }
        if (!signing) {
            onSignStateReset();
        }
    }

    /**
     * Called when the viewer leaves the signing state
     */
    protected void onSignStateReset() {
    }

    /**
     * Whether the viewer is in the signing state set by setSigningState
     */
    public boolean isInSigningState() {
        return signing;
    }

    /**
     * Whether the user may change the binder: its owner (access 300) or an editor (200)
     */
    protected boolean canWriteBinder() {
        // Access 300 passes as well as 200. A null binder means no write access.
        return binder != null && binder.getAccessType() >= 200;
    }

    /**
     * Drops the selection and the editing tool left on the page shown.
     */
    protected void resetEditors() {
        PageFragment fragment = getCurrentFragment();
        if (fragment != null) {
            // Clears the selection before ending the edit tool. Nothing happens when the pager has
            // no current page fragment yet.
            fragment.reset();
            fragment.endEdit();
        }
    }
}

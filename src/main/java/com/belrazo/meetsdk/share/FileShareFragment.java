/*
 * Shows the pages of a shared file in a MeetBinderPager and relays page and annotation events to a
 * host-supplied ShareListener. The host sets the object id, page id, file-share flag, listener and
 * presenter flag. onCreateView then builds the pager, a MeetPagerAdapter that uses this fragment
 * as its PageControl, and a PagerParams whose binder carries the object id. PageControl callbacks
 * from the page fragments go up to the listener, while host calls such as onPageClicked go down to
 * the adapter's primary PageFragment. For file shares the fragment registers with the current
 * session's file presenting provider for the lifetime of its view.
 */
package com.belrazo.meetsdk.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.ui.annotation.model.AnnotationInfo;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.PagerParams;
import com.belrazo.binder.ui.pager.PagerView;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.meetsdk.filepresenting.FilePresentingProvider2;
import com.belrazo.meetsdk.session.SessionFactory;
import com.belrazo.util.Log;

import java.util.Date;

/**
 *
 * FileShareFragment is a fragment for file share.
 */
public class FileShareFragment extends Fragment implements PageControl {
    private static final String TAG = FileShareFragment.class.getSimpleName();

    protected MeetBinderPager pager;

    protected String objectId;
    protected String pageId;
    /**
     * Decides whether the view lifecycle registers and unregisters this fragment with the
     * session's file presenting provider.
     */
    private boolean isFileShare;
    protected PagerParams pageController;
    protected MeetPagerAdapter pagerAdapter;
    private ShareListener shareListener;
    /**
     * Kept so that a pager created later by onCreateView gets the same page-switch setting. It
     * stays false until setPresenter is called.
     */
    private boolean isPresenter = false;

    protected View contentView;

    /**
     * Call before the view is created: onCreateView copies objectId into the binder it builds at
     * that point.
     */
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setFileShare(boolean isFileShare) {
        this.isFileShare = isFileShare;
    }

    public void setShareListener(ShareListener listener) {
        this.shareListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Uses the same keys as onSaveInstanceState. The listener and presenter flag are not
        // saved, so the host must set them again after recreation.
        if (savedInstance != null) {
            // restore
            objectId = savedInstance.getString("objectId");
            pageId = savedInstance.getString("pageId");
            isFileShare = savedInstance.getBoolean("is_file_share");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration happens only for a file share with an existing screen share session, each
        // time the view is created. onDestroyView unregisters under the same condition.
        if (isFileShare && getFileShareHandler() != null) {
            getFileShareHandler().register(this);
        }
        // The layout must hold a MeetBinderPager with id pager, since the found view is cast to
        // that type.
        contentView = inflater.inflate(getLayoutResId(), container, false);
        pager = (MeetBinderPager) contentView.findViewById(R.id.pager);
        pager.setPageSwitchEnabled(isPresenter);

        pager.setOffscreenPageLimit(0);

        pagerAdapter = new MeetPagerAdapter(getChildFragmentManager(), this);
        pageController = new PagerParams();
        // The pager only gets a binder holding objectId, reached through the PagerParams stored as
        // the pager's tag.
        Board2 binder = new Board2();
        binder.setObjectId(objectId);
        pageController.setBinder(binder);
        pager.setTag(pageController);
        pager.setAdapter(pagerAdapter);
        // The pager callbacks do no work here, and a deleted current page is never reported as handled.
        pager.setOnCorePagerListener(new PagerView.Listener() {
            @Override
            public void onCurrentPageChanged(int position) {
            }

            @Override
            public void onFileUpdated(BinderFile file) {
            }

            @Override
            public void onPagesEmpty() {
                Log.w(TAG, "notifyPagerEmpty");
            }

            @Override
            public boolean onCurrentPageDeleted() {
                return false;
            }
        });


        pager.setOnPageContainerListener(new BinderPager.PageContainerListener() {
            @Override
            public void onPageTouchStart(MotionEvent event) {
            }

            @Override
            public void onPageTouchEnd(MotionEvent event) {
            }

            @Override
            public void onFileDownload(String url, String fileName) {
                // Download links are downloaded, while opened URLs are shown in the browser.
                DownloadUtils.enqueueDownload(getActivity(), url, fileName);
            }

            @Override
            public void onUrlOpened(String url) {
                ActivityUtils.openUrl(getActivity(), url);
            }
        });
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // The entity at the newly selected position is forwarded to the listener as a
                // Page. With no listener the selection is only shown, not reported.
                Page page = (Page) pagerAdapter.getPage(position);
                if (shareListener != null) {
                    shareListener.onPageChanged(page);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return contentView;
    }

    /**
     * Works before or after the view exists: the flag is applied to a live pager now, and to a new
     * one in onCreateView.
     */
    public void setPresenter(boolean presenter) {
        if (pager != null) {
            pager.setPageSwitchEnabled(presenter);
        }
        this.isPresenter = presenter;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("objectId", objectId);
        outState.putString("pageId", pageId);
        outState.putBoolean("is_file_share", isFileShare);
    }

    @Override
    public void onDestroyView() {
        // The view tree and listener are cleared before the base teardown. Unregistering uses the
        // same condition as registration in onCreateView, so each view registers and unregisters
        // once.
        clearViewTree(contentView);
        clearShareListener();
        super.onDestroyView();
        if (isFileShare && getFileShareHandler() != null) {
            getFileShareHandler().unregister(this);
        }
    }

    /**
     * After this every forwarding PageControl callback is dropped until setShareListener is called
     * again.
     */
    private void clearShareListener() {
        if (shareListener != null) {
            shareListener = null;
        }
    }

    /**
     * Recursively detaches drawable callbacks and image drawables, then empties each ViewGroup, so
     * views and drawables no longer hold each other.
     */
    private void clearViewTree(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }

            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(null);
            }

            // AdapterView throws UnsupportedOperationException from removeAllViews, so its
            // children are neither walked nor removed.
            boolean isAdapterViewClass = (view instanceof AdapterView);
            if (view instanceof ViewGroup && !isAdapterViewClass) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    clearViewTree(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    protected int getLayoutResId() {
        return R.layout.fragment_filesharing_view;
    }

    /**
     * Returns null before the view is created or when the adapter has no primary item. The cast
     * assumes the primary item is a PageFragment.
     */
    public PageFragment getPageFragment() {
        return pagerAdapter == null ? null : (PageFragment) pagerAdapter.getPrimaryFragment();
    }


    /**
     * From here the PageControl callbacks either forward to shareListener when it is set or do
     * nothing at all.
     */
    @Override
    public void onShapeDrawn(RectF canvasRect, AnnotationInfo annotationInfo, boolean isFirst) {
        if (shareListener != null) {
            shareListener.onShapeDrawn(canvasRect, annotationInfo, isFirst);
        }
    }

    @Override
    public void onCancelEdit() {
        if (shareListener != null) {
            shareListener.onCancelEdit();
        }
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        if (shareListener != null) {
            shareListener.setUndoEnabled(enabled);
        }
    }

    @Override
    public void setRedoEnabled(boolean enabled) {
        if (shareListener != null) {
            shareListener.setRedoEnabled(enabled);
        }
    }

    @Override
    public void onClearAll() {
        if (shareListener != null) {
            shareListener.onClearAll();
        }
    }

    /**
     * Tool and stroke choices made on the page are ignored by this fragment.
     */
    @Override
    public void setShapeDrawTool(AnnotationInfo annotationInfo) {

    }

    @Override
    public void setStrokeStyle(Integer strokeColor, float strokeWidth) {

    }

    @Override
    public void onFinishEditing() {
        if (shareListener != null) {
            shareListener.onFinishEditing();
        }
    }

    @Override
    public String getSignaturePath() {
        // Reads the signature path from the "belrazo_cfg" preferences; it is null when no path is
        // stored.
        SharedPreferences preference = getActivity().getApplicationContext().getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        return preference != null ? preference.getString("KEY_SIGNATURE_PATH", null) : null;
    }

    /**
     * No initials path is ever supplied, unlike the signature path.
     */
    @Override
    public String getInitialsPath() {
        return null;
    }

    @Override
    public void onSignatureRemoved() {

    }

    @Override
    public void onBubbleTagAdded(BubbleTagData bubbleTagData) {
        if (shareListener != null) {
            shareListener.onBubbleTagAdded(bubbleTagData);
        }
    }

    @Override
    public void onBubbleTagRemoved(BubbleTagData bubbleTagData) {
        if (shareListener != null) {
            shareListener.onBubbleTagRemoved(bubbleTagData);
        }
    }

    @Override
    public void setPreviewVisible(boolean visible, RectF rect) {
        if (shareListener != null) {
            shareListener.setPreviewVisible(visible, rect);
        }
    }

    @Override
    public void addText(String inputText, float x, float y, Integer fontColor, float fontSize, Integer strokeColor, float strokeWidth, Typeface typeface) {

    }

    @Override
    public void addTextTag(TextTagData textTagData, float x, float y) {

    }

    @Override
    public void clearPreview() {

    }

    @Override
    public void onPositionChanged(String jsonID, long x, long y) {
        if (shareListener != null) {
            shareListener.onPositionChanged(jsonID, x, y);
        }
    }

    @Override
    public void onPageSelected(String pageId) {
        if (shareListener != null) {
            shareListener.onPageSelected(pageId);
        }
    }

    /**
     * Pages are always reported as unlocked, and isBeingEdited below reports no object as being
     * edited.
     */
    @Override
    public boolean isPageLocked() {
        return false;
    }

    @Override
    public void onSelectionCleared() {

    }

    @Override
    public void onShapeSelected() {

    }

    @Override
    public void onEditModeChanged() {

    }

    @Override
    public void onDrawModeChanged() {

    }

    @Override
    public void setLocked(boolean locked) {

    }

    @Override
    public void onPageUnloaded() {

    }

    @Override
    public void onPagerReset() {

    }

    /**
     * Every date formats to null, and getBrandingColor below returns 0.
     */
    @Override
    public String formatDate(Date date) {
        return null;
    }

    @Override
    public boolean isBeingEdited(String objectId) {
        return false;
    }

    @Override
    public void onPositionCommentClicked(PositionComment json) {

    }

    @Override
    public void onPointSelected(float x, float y) {

    }

    @Override
    public void onFileSelected(BinderFile file) {

    }

    @Override
    public int getBrandingColor() {
        return 0;
    }

    @Override
    public void onDownloadStart(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    // end of interface of PageControl



    public void onPageClicked(Page page, long x, long y) {
        // Moves the current page fragment to the given point. The call does nothing while there is
        // no primary page fragment.
        if (getPageFragment() != null)
            getPageFragment().moveTo(x, y);
    }

    /**
     * A refresh only makes the primary page fragment release. The Page argument is not used here,
     * nor by onPageClicked.
     */
    public void onPageRefreshed(Page page) {
        if (getPageFragment() != null) {
            getPageFragment().release();
        }
    }

    /**
     * Calls stopAnnotation(true) on the primary page fragment, if one exists.
     */
    public void enablePageEditing() {
        if (getPageFragment() != null) {
            getPageFragment().stopAnnotation(true);
        }
    }

    /**
     * Looks up the adapter entity at the pager's current item, and returns null when no adapter
     * exists yet.
     */
    public EntityBase getCurrentEntity() {
        int position = getCurrentPosition();
        return pagerAdapter != null ? pagerAdapter.getPage(position) : null;
    }

    /**
     * Comes from the listener rather than the pager, so the result is null when no listener is
     * set.
     */
    public Page getCurrentPage() {
        return shareListener != null ? shareListener.getCurrentPage() : null;
    }

    /**
     * Returns -1 when the view has not been created.
     */
    protected int getCurrentPosition() {
        return pager != null ? pager.getCurrentItem() : -1;
    }



    /**
     * Returns null when no session exists. Otherwise it returns the session's provider, which may
     * itself be null, so callers check it.
     */
    private FilePresentingProvider2 getFileShareHandler() {
        return SessionFactory.getInstance().getSession() == null ? null : SessionFactory.getInstance().getSession().getFilePresentingProvider();
    }
}

/*
 * Drives the action bar of a page detail screen. It wires the buttons found after inflation to one
 * click handler, which forwards each tap to pageViewListener. It switches between three states:
 * the normal bar, a signing panel inflated on first use, and a clip-recording panel. The signing
 * panel's labels and navigation depend on the annotation mode read from AnnotationColors, and its
 * views exist only after ensureSignPanel runs, so setters guard on null until then. Clip recording
 * is handled by the inner ClipControls, which keeps recording and camera flags, a stopwatch and a
 * lazily inflated camera view, and redraws its buttons through updateButtons whenever those flags
 * change.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.cameraview.CameraView;
import com.belrazo.binder.R;
import com.belrazo.binder.ui.annotation.model.AnnotationColors;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.pageview.widget.PageSelectionListener;
import com.belrazo.binder.ui.pageview.widget.PaginationView;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.Stopwatch;
import com.belrazo.meetsdk.CameraConfig;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

/**
 * Most tap handlers skip silently when pageViewListener is null. The ClipControls listeners and
 * showAnnotationButtons call it directly, so it must be set before clip or annotation features are
 * used.
 */
public class PageDetailActionPanel extends PageActionPanel {
    private static final String TAG = PageDetailActionPanel.class.getSimpleName();

    /**
     * The comment views may be absent from the layout; onFinishInflate null-checks them.
     */
    private View commentsContainer;
    private ImageView commentsButton;
    private ImageView signButton;
    private PaginationView paginationView;
    private BrandingStateImageView recordButton;

    private TextView commentsCountText;
    private ImageButton moreButton;
    /**
     * signPanelStub is inflated at most once, by ensureSignPanel. signPanel and signActionBar stay
     * null until then, which isSignPanelShown and hasSignPanel report.
     */
    private ViewStub signPanelStub;
    private View signPanel;
    private SignActionBarView signActionBar;

    /**
     * These navigation buttons live inside the inflated sign panel and are null before
     * ensureSignPanel runs.
     */
    private ImageButton prevPageButton;
    private ImageButton nextPageButton;

    private Button prevSignButton;
    private Button nextSignButton;

    /**
     * cameraContainer and minCameraButton are assigned by ClipControls.startFullscreenCamera when
     * it inflates the camera stub.
     */
    private ViewGroup cameraContainer;
    private ImageButton minCameraButton;
    private ClipControls clipControls;

    /**
     * Receives the recording's total elapsed seconds on each stopwatch tick.
     */
    private PageSelectionListener recordStatusListener;

    private BrandingStateImageView bookmarkButton;

    public PageDetailActionPanel(Context context) {
        super(context);
    }

    public PageDetailActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageDetailActionPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        // Views are looked up after the superclass finishes inflation. Record, bookmark, more,
        // sign and pagination views are dereferenced without checks, so the layout must provide
        // them.
        super.onFinishInflate();
        recordButton = (BrandingStateImageView) super.findViewById(R.id.page_record);
        recordButton.setOnClickListener(this);
        // Clip recording needs API 21 (Lollipop) or later. Older devices never see the record
        // button, and setPageRecordEnabled ignores them as well.
        recordButton.setVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? GONE : VISIBLE);
        // ClipControls looks up its own views in this panel while it is constructed, so it can
        // only be created after inflation.
        clipControls = new ClipControls(this);
        commentsButton = (ImageView) super.findViewById(R.id.page_comments);
        if (commentsButton != null) {
            commentsButton.setOnClickListener(this);
        }
        commentsCountText = (TextView) super.findViewById(R.id.tv_comments_count);
        if (commentsCountText != null) {
            // Tints the count badge's background with the branding color filter, so the badge
            // follows the current branding.
            commentsCountText.getBackground()
                    .setColorFilter(BrandingManager.getInstance().getBrandingColorFilter());
        }
        commentsContainer = super.findViewById(R.id.comments_container);
        bookmarkButton = (BrandingStateImageView) super.findViewById(R.id.iv_flow_book_mark);
        bookmarkButton.setOnClickListener(this);
        moreButton = (ImageButton) super.findViewById(R.id.page_more);
        moreButton.setOnClickListener(this);
        signButton = (ImageView) super.findViewById(R.id.page_sign);
        signButton.setOnClickListener(this);
        // The stub is kept uninflated here; ensureSignPanel inflates it on the first entry into
        // sign mode.
        signPanelStub = (ViewStub) findViewById(R.id.stub_sign_panel);
        paginationView = (PaginationView) findViewById(R.id.pagination_view);
        // Pagination starts visible, and a tap on it opens the page group through onClick.
        paginationView.setVisibility(VISIBLE);
        paginationView.setOnClickListener(this);
    }

    @Override
    protected void refreshPagination() {
        super.refreshPagination();
        // With pagination enabled, it follows the flipper's visibility. Once the sign panel exists,
        // it is always visible.
        if (paginationView != null && pageViewListener != null && pageViewListener.isPaginationEnabled()) {
            paginationView.setVisibility(signPanel != null ? VISIBLE : flipper.getVisibility());
        }
    }

    @Override
    public void onClick(View v) {
        // One handler serves this panel's buttons, the sign panel's navigation buttons and the
        // sign action bar. Any id not matched here falls through to the superclass handler.
        int id = v.getId();
        if (id == R.id.page_comments) {
            onCommentsClicked(v);
        } else if (id == R.id.page_record) {
            onRecordClicked(v);
        } else if (id == R.id.page_more || id == R.id.btn_right_image) {
            onMoreClicked(v);
        } else if (id == R.id.more_todo) {
            onTodoClicked(v);
        } else if (id == R.id.more_delete) {
            onDeleteClicked(v);
        } else if (id == R.id.page_sign) {
            onSignClicked();
        } else if (id == R.id.btn_left_text) { // LEFT
            // the action depends on the current annotation mode
            switch (AnnotationColors.getInstance().getMode()) {
                // Modes 1 and 4 cancel the signing setup, mode 2 leaves signing and mode 3 closes
                // the signing view. Any other mode, including 0, does nothing.
                case 1:
                case 4:
                    if (pageViewListener != null) {
                        pageViewListener.onCancelSignSetup();
                    }
                    break;
                case 2:
                    if (pageViewListener != null) {
                        pageViewListener.onLeaveSign();
                    }
                    break;
                case 3:
                    if (pageViewListener != null) {
                        pageViewListener.onCloseSigning();
                    }
                    break;
                default:
                    break;
            }
        } else if (id == R.id.btn_right_text) { // RIGHT
            switch (AnnotationColors.getInstance().getMode()) {
                // The right button reorders signees in mode 1, submits in modes 2 and 4, and
                // starts signing in mode 3.
                case 1:
                    if (pageViewListener != null) {
                        pageViewListener.onReorderSignees();
                    }
                    break;
                case 2:
                case 4:
                    if (pageViewListener != null) {
                        pageViewListener.onSubmitSign();
                    }
                    break;
                case 3:
                    if (pageViewListener != null) {
                        pageViewListener.onStartSign();
                    }
                    break;
                default:
                    break;
            }
        } else if (id == R.id.iv_prev_page) {
            if (pageViewListener != null) {
                pageViewListener.onPrevPage();
            }
        } else if (id == R.id.iv_next_page) {
            if (pageViewListener != null) {
                pageViewListener.onNextPage();
            }
        } else if (id == R.id.btn_prev_sign) {
            if (pageViewListener != null) {
                pageViewListener.onPrevSign();
            }
        } else if (id == R.id.btn_next_sign) {
            if (pageViewListener != null) {
                pageViewListener.onNextSign();
            }
        } else if (id == R.id.pagination_view) {
            if (pageViewListener != null) {
                pageViewListener.openPageGroup();
            }
        } else if (id == R.id.iv_flow_book_mark) {
            // The activated state is flipped first so the listener receives the new value: tapping
            // an unmarked page reports true.
            v.setActivated(!v.isActivated());
            if (pageViewListener != null) {
                pageViewListener.setBookmarked(v.isActivated());
            }
        } else if (id == R.id.tv_signed_title) {
            if (pageViewListener != null) {
                pageViewListener.onFileInfoClicked(v);
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * Lifecycle calls reach ClipControls only while the clip panel (flipper child 1) is displayed;
     * otherwise camera and recording are left untouched.
     */
    public void pauseClip() {
        if (isClipPanelShown()) {
            clipControls.onViewPaused();
        }
    }

    /**
     * Same guard as pauseClip. onViewResumed reopens a camera and resumes a recording that
     * onViewPaused marked as pending.
     */
    public void resumeClip() {
        if (isClipPanelShown()) {
            clipControls.onViewResumed();
        }
    }

    private void onDeleteClicked(View v) {
        if (pageViewListener != null) {
            pageViewListener.onDeleteClicked(v);
        }
    }

    private void onTodoClicked(View v) {
        if (pageViewListener != null) {
            pageViewListener.onTodoClicked(v);
        }
    }

    private void onMoreClicked(View v) {
        if (pageViewListener != null) {
            pageViewListener.onMoreClicked(v);
        }
    }


    @Override
    public void enterClipMode() {
        // The flipper must show child 1 before onClipStarted runs, because updateButtons returns
        // early unless isClipPanelShown is true.
        super.enterClipMode();
        if (commentsContainer != null) {
            commentsContainer.setVisibility(GONE);
        }
        if (flipper != null) {
            ((ViewFlipper) flipper).setDisplayedChild(1);
            flipper.setVisibility(VISIBLE);
        }
        if (moreButton != null) {
            moreButton.setVisibility(GONE);
        }
        clipControls.onClipStarted();
    }

    @Override
    public void exitClipMode() {
        // Returning to child 0 restores the normal bar. ClipControls then hides its close button
        // and zeroes the stopwatch.
        super.exitClipMode();
        if (commentsContainer != null) {
            commentsContainer.setVisibility(VISIBLE);
        }
        if (flipper != null) {
            ((ViewFlipper) flipper).setDisplayedChild(0);
        }
        if (moreButton != null) {
            moreButton.setVisibility(VISIBLE);
        }
        clipControls.onClipStopped();
    }

    @Override
    public void onPanelPaused() {
        super.onPanelPaused();
        // Pausing the panel freezes the stopwatch and stores the elapsed offset that
        // onPanelResumed later restores.
        clipControls.onClipPaused();
    }

    @Override
    public void onPanelResumed() {
        super.onPanelResumed();
        clipControls.onClipResumed();
    }

    private void onCommentsClicked(View v) {
        hideToolbar();
        if (pageViewListener != null) {
            pageViewListener.openComments(v);
        }
    }

    /**
     * A count of 0 hides the badge, 1 to 99 show the number, and anything above 99 shows an
     * ellipsis. A negative count falls to the number branch and is displayed with its sign, e.g.
     * -3.
     */
    public void setCommentsCount(int nCount) {
        if (commentsCountText != null) {
            if (nCount == 0) {
                commentsCountText.setText("");
                commentsCountText.setVisibility(View.GONE);
            } else {
                commentsCountText.setVisibility(View.VISIBLE);
                if (nCount > 99) {
                    commentsCountText.setText("...");
                } else {
                    commentsCountText.setText(String.valueOf(nCount));
                }
            }
        }
    }

    /**
     * The flag enables or disables the button rather than showing it; visibility was fixed by API
     * level in onFinishInflate.
     */
    public void setPageRecordEnabled(boolean bShown) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.w(TAG, "showPageRecButton: clip disabled for 4.x!");
        } else {
            if (recordButton != null) {
                recordButton.setEnabled(bShown);
            }
        }
    }

    public void setCommentEnabled(boolean bShown) {
        // The container is always made visible; the flag only controls whether the comments button
        // accepts taps.
        if (commentsContainer != null) {
            commentsContainer.setVisibility(View.VISIBLE);
            commentsButton.setEnabled(bShown);
        }
    }

    public void setBookmarkVisible(boolean bShown) {
        // Bookmark state is mirrored on both the sign action bar and the main bar button,
        // whichever of them exist.
        if (signActionBar != null) {
            signActionBar.setBookmarkVisible(bShown);
        }
        if (bookmarkButton != null) {
            bookmarkButton.setVisibility(bShown ? VISIBLE : GONE);
        }
    }

    protected void setBookmarkActivated(boolean isActivated) {
        if (signActionBar != null) {
            signActionBar.setBookmarkActivated(isActivated);
        }
        if (bookmarkButton != null) {
            bookmarkButton.setActivated(isActivated);
        }
    }

    @Override
    public void showAnnotationButtons(boolean bShown, boolean bWithLaserPoint) {
        Log.d(TAG, "showPageAnnotationButton, {}, {}", bShown, bWithLaserPoint);
        super.showAnnotationButtons(bShown, bWithLaserPoint);
        // pageViewListener is dereferenced here without a check, so it must be set before
        // annotation buttons are shown. Clip annotation is offered only outside web note pages.
        clipControls.setAnnotationState(bShown && !pageViewListener.isWebNotePage(), bWithLaserPoint);
    }

    private void onRecordClicked(View v) {
        // Cancels any pending message 1 that setStatusUpdatesEnabled scheduled, then reports the
        // tap.
        handler.removeMessages(1);
        if (pageViewListener != null) {
            pageViewListener.onClipClicked();
        }
    }

    private void onSignClicked() {
        if (pageViewListener != null) {
            pageViewListener.onSignClicked();
        }
    }

    public void setSignEnabled(boolean bShow) {
        if (signButton != null) {
            signButton.setEnabled(bShow);
        }
    }

    public void setSignMode(boolean bShow) {
        // ensureSignPanel must run first: the mode branches below use signActionBar and the sign
        // navigation buttons that it assigns.
        ensureSignPanel();
        signPanel.setVisibility(bShow ? VISIBLE : GONE);
        if (bottomBar != null) {
            // The bottom bar is hidden whether sign mode is being shown or hidden.
            bottomBar.setVisibility(View.GONE);
        }
        // Mode 1 is signing setup. The sign buttons are made visible and then hidden again by
        // setSignNavVisible(false), so they end hidden.
        if (AnnotationColors.getInstance().getMode() == 1) {
            signActionBar.setLeftText(R.string.Cancel);
            signActionBar.setBoldRightText(R.string.Finish);

            prevSignButton.setVisibility(View.VISIBLE);
            nextSignButton.setVisibility(View.VISIBLE);
            setSignNavVisible(false);
            setBookmarkVisible(false);
        } else if (AnnotationColors.getInstance().getMode() == 3) {
            signActionBar.setLeftText(R.string.Close);
            signActionBar.setRightText(R.string.SIGN);

            signActionBar.setSignTitleVisible(false);
            setSignNavVisible(false);
        } else if (AnnotationColors.getInstance().getMode() == 2
                || AnnotationColors.getInstance().getMode() == 4) {
            signActionBar.setLeftText(R.string.Cancel);
            signActionBar.setBoldRightText(R.string.Finish);

            signActionBar.setSignTitleVisible(false);
            // Only mode 2 shows the previous and next sign buttons; mode 4 hides them.
            if (AnnotationColors.getInstance().getMode() == 2) {
                setSignNavVisible(true);
            } else {
                setSignNavVisible(false);
            }
            setBookmarkVisible(false);
        }
    }

    public boolean isSignPanelShown() {
        // True once the panel has been inflated, even if setSignMode(false) hid it afterwards.
        return signPanel != null;
    }

    @Override
    protected boolean hasSignPanel() {
        return signActionBar != null;
    }

    private void ensureSignPanel() {
        if (signPanel == null) {
            // ViewStub.inflate replaces the stub in its parent and cannot run a second time, so
            // the null check limits this to one inflation.
            signPanel = signPanelStub.inflate();
            signActionBar = (SignActionBarView) signPanel.findViewById(R.id.actionbar_view);
            // Registering this panel as listener routes the action bar's and navigation buttons'
            // ids to onClick.
            signActionBar.setOnClickListener(this);
            signActionBar.setLeftText(R.string.Cancel);
            // Default labels only; setSignMode overwrites them for each mode right after
            // inflation.
            signActionBar.setRightText(R.string.Done);
            prevPageButton = (ImageButton) signPanel.findViewById(R.id.iv_prev_page);
            nextPageButton = (ImageButton) signPanel.findViewById(R.id.iv_next_page);
            prevSignButton = (Button) signPanel.findViewById(R.id.btn_prev_sign);
            nextSignButton = (Button) signPanel.findViewById(R.id.btn_next_sign);
            prevPageButton.setOnClickListener(this);
            nextPageButton.setOnClickListener(this);
            prevSignButton.setOnClickListener(this);
            nextSignButton.setOnClickListener(this);
        }
    }

    public void setPageIndicatorEnabled(boolean bShown) {
        // While the main toolbar is hidden and no annotation mode is active (mode 0), the request
        // is ignored with a warning. In any other mode it is applied.
        if (flipper.getVisibility() != View.VISIBLE
                && AnnotationColors.getInstance().getMode() == 0) {
            Log.w(TAG, "showPaginationView: main toolbar is not visible");
        } else {
            if (paginationView != null) {
                paginationView.setVisibility(bShown ? VISIBLE : GONE);
            }
        }
    }

    public void setPageIndicator(String text, boolean bShow) {
        // Text sent while the view is hidden is dropped, so a caller that shows pagination later
        // must send the text again.
        if (paginationView != null && paginationView.getVisibility() == VISIBLE) {
            paginationView.setText(text);
            paginationView.setGroupShown(bShow);
        }
    }

    public void updateSignPageArrows(int nCurrent, int nTotal) {
        // nCurrent is zero-based. With nTotal 3, page 0 shows only next, page 2 only previous, and
        // page 1 both. An nTotal of 0 or 1 always hides next.
        if (prevPageButton != null) {
            prevPageButton.setVisibility(nCurrent > 0 ? VISIBLE : GONE);
        }
        if (nextPageButton != null) {
            nextPageButton.setVisibility(nCurrent < (nTotal - 1) ? VISIBLE : GONE);
        }
    }

    public void dismissSignPanel() {
        // Closes signing only if it is active, so repeated calls are harmless.
        if (isSignActive()) {
            setSignActive(false);
        }
    }

    public void setTitle(String title) {
        if (signActionBar != null) {
            signActionBar.setTitle(title);
        }
    }

    public void setSignTitle(String title) {
        if (signActionBar != null) {
            // The plain title is cleared so that only the sign title shows.
            signActionBar.setTitle("");
            signActionBar.setSignTitle(title);
        }
    }

    private void setSignNavVisible(boolean bShow) {
        // Uses the sign buttons without null checks; it is called only from setSignMode, after
        // ensureSignPanel.
        prevSignButton.setVisibility(bShow ? VISIBLE : GONE);
        nextSignButton.setVisibility(bShow ? VISIBLE : GONE);
    }

    public void setSignTitleClickListener(View.OnClickListener listener) {
        if (signActionBar != null) {
            signActionBar.setSignTitleOnClickListener(listener);
        }
    }

    public void showSignActions(boolean shown, boolean resetOptItems) {
        // resetOptItems becomes the enabled state of the right buttons; setSignDoneVisible always
        // passes true.
        if (shown) {
            if (signActionBar != null) {
                signActionBar.showRightButtons();
                signActionBar.setRightEnabled(resetOptItems);
            }
        } else {
            if (signActionBar != null) {
                signActionBar.hideRightButtons();
            }
        }
    }

    public void setSignDoneVisible(boolean shown) {
        showSignActions(shown, true);
    }

    public void showSignInfo(boolean signed) {
        // Both branches set bookmark visibility from the enable_bookmark feature flag; only the
        // right buttons differ. A signed file gets a more icon; otherwise the right buttons are
        // hidden. signActionBar is used unchecked, so the sign panel must already be inflated.
        if (signed) {
            signActionBar.setRightImage(R.drawable.ic_more);
            setBookmarkVisible(FeatureFlags.getInstance().isEnabled(R.bool.enable_bookmark));
        } else {
            signActionBar.hideRightButtons();
            setBookmarkVisible(FeatureFlags.getInstance().isEnabled(R.bool.enable_bookmark));
        }
    }

    public void setNextSignButtonText(int id) {
        if (nextSignButton != null) {
            nextSignButton.setText(id);
        }
    }

    /**
     * Returns null before the sign panel is inflated.
     */
    public String getNextSignButtonText() {
        if (nextSignButton != null) {
            return nextSignButton.getText().toString();
        }
        return null;
    }

    public View getSignButton() {
        return signButton;
    }

    public void startFullscreenCamera(int defFacing) {
        clipControls.startFullscreenCamera(defFacing);
    }

    public void setClipMinimized(boolean minimized) {
        // Minimizing the clip stops the fullscreen camera and detaches its view.
        clipControls.stopFullscreenCamera(minimized);
    }

    public CameraView getCameraView() {
        // Null until startFullscreenCamera first inflates the camera stub.
        return clipControls.cameraView;
    }

    public void setOnRecordStatusListener(PageSelectionListener listener) {
        recordStatusListener = listener;
    }

    public void setVideoClipEnabled(boolean enabled) {
        clipControls.setClipEnabled(enabled);
    }

    public void setFloatingCameraEnabled(boolean enabled) {
        clipControls.setCameraAllowed(enabled);
    }

    public void openClipFile() {
        clipControls.onClipFileOpened();
    }

    /**
     * Makes the same layout switch as enterClipMode, but prepares the clip instead of starting it,
     * so the stopwatch does not start.
     */
    public void prepareClip(boolean isBinderClip) {
        Log.d(TAG, "showClipActionPanel...");
        if (commentsContainer != null) {
            commentsContainer.setVisibility(GONE);
        }
        if (flipper != null) {
            ((ViewFlipper) flipper).setDisplayedChild(1);
            flipper.setVisibility(VISIBLE);
        }
        if (moreButton != null) {
            moreButton.setVisibility(GONE);
        }
        clipControls.onClipPrepared(isBinderClip);
    }

    public void startCameraPreview() {
        // false marks an inline camera, so updateButtons keeps the fullscreen camera switcher
        // hidden.
        clipControls.onCameraStarted(false);
    }

    public void stopCameraPreview() {
        clipControls.onCameraStopped(false);
    }

    public boolean isClipPanelShown() {
        // Casts flipper to ViewFlipper. Child 1 means clip mode, entered by enterClipMode and
        // prepareClip. exitClipMode returns to child 0.
        return ((ViewFlipper) flipper).getDisplayedChild() == 1;
    }

    @Override
    public void setStatusUpdatesEnabled(boolean enabled) {
        // Enabling posts message 1 to the inherited handler after 2000 ms; disabling removes any
        // pending one.
        super.setStatusUpdatesEnabled(enabled);
        if (!enabled) {
            if (handler != null) {
                handler.removeMessages(1);
            }
        } else {
            if (handler != null) {
                handler.sendEmptyMessageDelayed(1, 2000L);
            }
        }
    }

    /**
     * Holds clip-recording state and owns the clip views. Flags change through the on* callbacks,
     * and each of these calls updateButtons to turn the flags into visibility and listeners.
     * Recording and pause state come from the outer isRecording and isPaused.
     */
    private class ClipControls implements View.OnClickListener {
        private final ImageButton closeButton;
        private final ImageButton cameraSwitcher;
        private final ImageButton annotationButton;
        private final View toggleView;
        private final ImageView toggleInnerImage;
        private final ImageButton videoToggle;
        private final ImageButton fileSelector;
        private final Button doneButton;

        private final TextView durationText;
        /**
         * The timer counts from a base time. pausedElapsed holds the negated elapsed time across a
         * pause, so onClipResumed can shift the base back.
         */
        private final Stopwatch timer;
        private long pausedElapsed;
        private final ViewStub cameraViewStub;
        private CameraView cameraView;

        private final View.OnClickListener startClipListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored without audio. An existing recording is resumed; it is always
                // paused here, since a running recording gets pauseClipListener instead. Otherwise
                // a new clip is started.
                if (pageViewListener.isAudioAvailable()) {
                    if (isRecording()) {
                        pageViewListener.resumeRecording();
                    } else {
                        pageViewListener.onStartClipClicked(v);
                    }
                }
            }
        };

        private final View.OnClickListener pauseClipListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageViewListener.pauseRecording();
            }
        };

        /**
         * clipEnabled gates the video toggle. binderClip and fileClip are set as opposites by
         * onClipPrepared, but onClipFileOpened can set fileClip on its own.
         */
        private boolean clipEnabled = false;
        private boolean cameraAllowed = true; // Camera View is allowed to be shown
        private boolean binderClip = false;
        private boolean fileClip = false;
        /**
         * fullscreenCamera keeps its last value after the camera stops, so most checks pair it
         * with cameraStarted.
         */
        private boolean cameraStarted = false;
        private boolean frontCamera = true;
        private boolean fullscreenCamera = false;
        private boolean annotationEnabled = false;
        private boolean laserEnabled = false;
        /**
         * Set by onViewPaused so that onViewResumed can restore the camera and the recording.
         */
        private boolean pendingStartCamera = false;
        private boolean pendingResume = false;

        private final View.OnClickListener cameraFlipListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks the camera matching the current frontCamera flag. If that id is -1, it
                // tries the other side and flips the flag to match.
                int newCamId;
                if (frontCamera) {
                    newCamId = MXCamerasUtil.getFrontCameraId();
                } else {
                    newCamId = MXCamerasUtil.getBackCameraId();
                }
                if (newCamId == -1) { // unavailable
                    if (frontCamera) {
                        newCamId = MXCamerasUtil.getBackCameraId();
                    } else {
                        newCamId = MXCamerasUtil.getFrontCameraId();
                    }
                    frontCamera = !frontCamera;
                }
                if (newCamId == -1) {
                    Log.i(TAG, "startPreview failed, camera is unavailable");
                } else {
                    // An attached camera view only changes facing. Otherwise a file clip with the
                    // camera allowed opens fullscreen, and any other case opens inline. The camera
                    // id serves as an index into CameraFacing.values().
                    if (isCameraAttached()) {
                        cameraView.setFacing(newCamId);
                    } else {
                        if (fileClip && cameraAllowed) {
                            pageViewListener.openFullscreenCamera(CameraConfig.CameraFacing.values()[newCamId]);
                        } else {
                            pageViewListener.openInlineCamera(CameraConfig.CameraFacing.values()[newCamId]);
                        }
                    }
                }
            }
        };

        private final View.OnClickListener stopCameraListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageViewListener.onStopCamera();
            }
        };

        private final View.OnClickListener fullscreenFlipListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike cameraFlipListener, this one always picks the opposite side. With no such
                // camera, the flag and the active camera stay unchanged.
                int newCamId;
                if (frontCamera) {
                    newCamId = MXCamerasUtil.getBackCameraId();
                } else {
                    newCamId = MXCamerasUtil.getFrontCameraId();
                }
                if (newCamId == -1) {
                    Log.d(TAG, "ClipActionPanel: switch camera failed: no alternative camera");
                } else {
                    frontCamera = !frontCamera;
                    // Only a fullscreen, attached view is switched in place; other cases go
                    // through the listener.
                    if (fullscreenCamera && isCameraAttached()) {
                        cameraView.setFacing(newCamId);
                    } else {
                        pageViewListener
                                .switchCamera(CameraConfig.CameraFacing.values()[newCamId]);
                    }
                }
            }
        };

        private final Stopwatch.ProgressListener progressListener =
                new Stopwatch.ProgressListener() {
                    @Override
                    public void onTick(long hours, long minutes, long seconds) {
                        if (durationText != null) {
                            durationText
                                    .setText(KeyboardUtils.formatElapsed(hours, minutes, seconds));
                        }
                        // Converts the tick to whole seconds, e.g. 1 h 2 min 3 s reports 3723.
                        if (recordStatusListener != null) {
                            recordStatusListener.onRecordTick((int) (hours * 60 * 60
                                    + minutes * 60 + seconds));
                        }
                    }
                };

        /**
         * Each fade runs 2000 ms between half and full opacity; the constructor sets the durations
         * and attaches the shared listener.
         */
        private final Animation fadeInAnimation = new AlphaAnimation(0.5f, 1.0f);
        private final Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.5f);
        private final Animation.AnimationListener animationListener =
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Alternating fade out and fade in loops the toggle image while the clip is
                        // recording and paused. Once either is false, the loop stops at the next
                        // animation end. clearAnimation in updateButtons also stops it.
                        if (isRecording() && isPaused()) {
                            toggleInnerImage.startAnimation(
                                    (animation == fadeInAnimation) ?
                                            fadeOutAnimation : fadeInAnimation);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                };

        ClipControls(View parent) {
            // Every view here is looked up in the outer panel and dereferenced, so the layout must
            // contain all of them.
            closeButton = (ImageButton) parent.findViewById(R.id.btn_close_clip);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pageViewListener.closeViewer(v);
                }
            });
            cameraSwitcher = (ImageButton) parent.findViewById(R.id.clip_camera_switcher);
            cameraSwitcher.setOnClickListener(fullscreenFlipListener);
            annotationButton = (ImageButton) parent.findViewById(R.id.clip_annotation);
            annotationButton.setVisibility(View.GONE);
            // The qualified super call reaches PageActionPanel's toggleAnnotation directly,
            // skipping any override in this class.
            annotationButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PageDetailActionPanel.super.toggleAnnotation();
                }
            });
            toggleView = parent.findViewById(R.id.clip_toggle);
            toggleInnerImage = (ImageView) parent.findViewById(R.id.clip_toggle_inner_image);
            fadeInAnimation.setDuration(2000);
            fadeInAnimation.setAnimationListener(animationListener);
            fadeOutAnimation.setDuration(2000);
            fadeOutAnimation.setAnimationListener(animationListener);

            videoToggle = (ImageButton) parent.findViewById(R.id.clip_video_toggle);
            fileSelector = (ImageButton) parent.findViewById(R.id.clip_file_selector);
            fileSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pageViewListener.reset();
                }
            });
            doneButton = (Button) parent.findViewById(R.id.clip_done);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pageViewListener.onClipDoneClicked(v);
                }
            });
            // The camera stub stays uninflated until startFullscreenCamera.
            cameraViewStub = (ViewStub) parent.findViewById(R.id.stub_camera_view);

            durationText = (TextView) parent.findViewById(R.id.tv_clip_duration);
            timer = Stopwatch.create();
            // The stopwatch drives the duration label and recordStatusListener through
            // progressListener.
            timer.setListener(progressListener);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Only the minimize button is handled. For a file clip it reports the current facing,
            // so the camera can come back with the same side.
            if (id == R.id.btn_min_camera) {
                if (fileClip) {
                    pageViewListener.onCameraMinimized(v, cameraView.getFacing());
                }
            }
        }

        void onViewResumed() {
            Log.d(TAG, "onViewResumed...");
            // Redraws first, since flags may have changed while the view was paused.
            updateButtons();
            if (pendingStartCamera) {
                // If a camera started again in the meantime, nothing is reopened. Otherwise the
                // frontCamera side opens fullscreen when no fullscreen camera was last in use and
                // the camera is allowed, and inline otherwise.
                if (!cameraStarted) {
                    int newCamId;
                    if (frontCamera) {
                        newCamId = MXCamerasUtil.getFrontCameraId();
                    } else {
                        newCamId = MXCamerasUtil.getBackCameraId();
                    }
                    if (!fullscreenCamera && cameraAllowed) {
                        pageViewListener.openFullscreenCamera(CameraConfig.CameraFacing.values()[newCamId]);
                    } else {
                        pageViewListener.openInlineCamera(CameraConfig.CameraFacing.values()[newCamId]);
                    }
                }
                pendingStartCamera = false;
            }
            // Set by onViewPaused when it found a recording running and not paused.
            if (pendingResume) {
                // Resumes only if audio is still available and the recording still exists; the
                // flag is cleared either way.
                if (pageViewListener.isAudioAvailable() && isRecording()) {
                    pageViewListener.resumeRecording();
                }
                pendingResume = false;
            }
        }

        void onViewPaused() {
            Log.d(TAG, "onViewPaused...");
            // A running camera is stopped and marked for restart. A running, unpaused recording is
            // paused and marked for resume; an already paused one is left for the user to resume.
            if (cameraStarted) {
                pageViewListener.onStopCamera();
                pendingStartCamera = true;
            } else {
                pendingStartCamera = false;
            }
            if (isRecording() && !isPaused()) {
                pageViewListener.pauseRecording();
                pendingResume = true;
            } else {
                pendingResume = false;
            }
        }

        void onClipPrepared(boolean isBinderClip) {
            Log.d(TAG, "onClipPrepared");
            this.binderClip = isBinderClip;
            this.fileClip = !binderClip;
            // prepareClip switches the flipper to child 1 before calling this, so updateButtons
            // runs instead of returning early. It must run before performClick, because it assigns
            // videoToggle's current listener.
            updateButtons();
            // The simulated click runs whichever listener updateButtons installed:
            // cameraFlipListener opens a camera if none is started, and stopCameraListener stops
            // one that is.
            if (clipEnabled) {
                videoToggle.performClick();
            }
            updateClipButtons(true, false);
            durationText.setVisibility(VISIBLE);
            // The label reads zero until onClipStarted starts the stopwatch.
            durationText.setText(KeyboardUtils.formatElapsed(0L, 0L, 0L));
            updateClipLayout();
        }

        void onClipStarted() {
            Log.d(TAG, "onClipStarted");
            updateButtons();
            // Setting the base to now makes the count start from zero.
            timer.setBaseTime(SystemClock.elapsedRealtime());
            timer.start();
            durationText.setVisibility(VISIBLE);
        }

        void onClipStopped() {
            Log.d(TAG, "onClipStopped");
            closeButton.setVisibility(View.GONE);
            durationText.setVisibility(GONE);
            // Resetting both the timer and the pause offset keeps the next clip from inheriting
            // this clip's time.
            timer.reset();
            pausedElapsed = 0;
            updateClipButtons(false, true);
        }

        void onClipPaused() {
            Log.d(TAG, "onClipPaused");
            updateButtons();
            // pausedElapsed is negative: a base of 10,000 ms and a pause at 70,000 ms give
            // -60,000.
            pausedElapsed = timer.getBaseTime() - SystemClock.elapsedRealtime();
            timer.stop();
            durationText.setText(R.string.Paused);
        }

        void onClipResumed() {
            Log.d(TAG, "onClipResumed");
            updateButtons();
            // Continuing that example, resuming at 100,000 ms sets the base to 40,000, so a count
            // measured from the base continues at 60 s and leaves out the pause.
            timer.setBaseTime(SystemClock.elapsedRealtime() + pausedElapsed);
            timer.start();
        }

        void setClipEnabled(boolean enabled) {
            this.clipEnabled = enabled;
            updateButtons();
        }

        void setCameraAllowed(boolean allowed) {
            // Only stored here; it is read when a camera is opened or reopened.
            this.cameraAllowed = allowed;
        }

        void startFullscreenCamera(int defFacing) {
            Log.i(TAG, "startFullscreenCamera: facing={}", defFacing);
            // The stub is inflated once; later calls reuse the same camera view.
            if (cameraView == null) {
                Log.i(TAG, "startFullscreenCamera: initialize camera view.");
                cameraContainer = (ViewGroup) cameraViewStub.inflate();
                cameraView = (CameraView) cameraContainer.findViewById(R.id.camera);
                minCameraButton = (ImageButton) cameraContainer.findViewById(R.id.btn_min_camera);
                minCameraButton.setOnClickListener(this);
            }
            // stopFullscreenCamera detaches the camera view and the minimize button, so both are
            // re-added when the view has no parent.
            if (cameraView.getParent() == null) {
                Log.i(TAG, "startFullscreenCamera: show camera view");
                cameraContainer.addView(cameraView);
                cameraContainer.addView(minCameraButton);
                cameraContainer.setVisibility(View.VISIBLE);
            }
            // Minimizing is offered only for file clips.
            minCameraButton.setVisibility(fileClip ? View.VISIBLE : View.GONE);
            cameraView.setFacing(defFacing);
            // start is skipped when the camera is already open, so repeated calls only change
            // facing.
            if (!cameraView.isCameraOpened()) {
                cameraView.start();
            }
            onCameraStarted(true);
        }

        void stopFullscreenCamera(boolean clipMinimized) {
            if (cameraView != null) {
                // The camera is stopped even if already detached. onCameraStopped runs even when
                // no camera view was ever created, so the flags are always cleared.
                cameraView.stop();
                if (isCameraAttached()) {
                    Log.i(TAG, "stopFullscreenCamera: hide camera view");
                    cameraContainer.removeView(cameraView);
                    cameraContainer.removeView(minCameraButton);
                    cameraContainer.setVisibility(View.GONE);
                }
            }
            onCameraStopped(true);
        }

        void onCameraStarted(boolean isFullscreen) {
            Log.d(TAG, "onCameraStarted, isFullscreen={}", isFullscreen);
            cameraStarted = true;
            fullscreenCamera = isFullscreen;
            updateButtons();
        }

        void onCameraStopped(boolean isFullscreen) {
            Log.d(TAG, "onCameraStopped, isFullscreen={}", isFullscreen);
            // fullscreenCamera keeps its value; onViewResumed reads it to choose how to reopen the
            // camera.
            cameraStarted = false;
            updateButtons();
        }

        void onClipFileOpened() {
            Log.d(TAG, "onClipFileOpened");
            fileClip = true;
            // Opening a file ends the fullscreen state. The switcher hides, and a reopen in
            // onViewResumed goes fullscreen if the camera is allowed.
            if (fullscreenCamera) {
                fullscreenCamera = false;
            }
            updateButtons();
        }

        void setAnnotationState(boolean annotationEnabled, boolean laserEnabled) {
            this.annotationEnabled = annotationEnabled;
            this.laserEnabled = laserEnabled;
            // Visibility is applied at once only during active recording. Otherwise the stored
            // flags wait for updateButtons, whose non-recording branch hides both controls anyway.
            if (isRecording() && !isPaused()) {
                annotationButton.setVisibility(annotationEnabled && (!cameraStarted
                        || !fullscreenCamera) ? VISIBLE : GONE);
                modeToggle.setVisibility(laserEnabled && (!cameraStarted
                        || !fullscreenCamera) ? VISIBLE : GONE);
            }
        }

        private void updateButtons() {
            if (!isClipPanelShown()) {
                return;
            }
            // A running, unpaused recording shows the pause toggle and the capture controls. Every
            // other state shows the start toggle, and most controls are limited to no recording.
            if (isRecording() && !isPaused()) {
                // Annotation and laser controls appear when enabled, unless a fullscreen camera is
                // running.
                annotationButton.setVisibility(annotationEnabled && (!cameraStarted
                        || !fullscreenCamera) ? VISIBLE : GONE);
                modeToggle.setVisibility(laserEnabled && (!cameraStarted
                        || !fullscreenCamera) ? VISIBLE : GONE);
                modeToggle.setChecked(false);
                // The switcher appears only while a fullscreen camera runs and the device has more
                // than one camera.
                cameraSwitcher.setVisibility(cameraStarted && fullscreenCamera
                        && hasMultipleCameras() ? VISIBLE : GONE);
                toggleView.setOnClickListener(pauseClipListener);
                toggleView.setVisibility(VISIBLE);
                toggleInnerImage.clearAnimation();
                toggleInnerImage.setImageResource(R.drawable.clip_toggle_inner_pause);
                // Binder clips get the file selector; other clips get the video toggle when
                // clipEnabled is set.
                fileSelector.setVisibility(binderClip ? VISIBLE : GONE);
                videoToggle.setVisibility(!clipEnabled || binderClip ? GONE : VISIBLE);
                videoToggle.setImageResource(cameraStarted ?
                        R.drawable.page_clip_video_on : R.drawable.page_clip_video_off);
                videoToggle.setOnClickListener(cameraStarted ?
                        stopCameraListener : cameraFlipListener);
                doneButton.setVisibility(GONE);

                closeButton.setVisibility(GONE);
            } else {
                annotationButton.setVisibility(GONE);
                modeToggle.setVisibility(GONE);
                modeToggle.setChecked(false);
                // The switcher is offered before recording starts, but not while a recording is
                // paused.
                cameraSwitcher.setVisibility(!isRecording() && cameraStarted
                        && fullscreenCamera && hasMultipleCameras() ? VISIBLE : GONE);
                toggleView.setOnClickListener(startClipListener);
                toggleView.setVisibility(VISIBLE);
                toggleInnerImage.clearAnimation();
                toggleInnerImage.setImageResource(R.drawable.clip_toggle_inner_start);
                // While recording the start toggle pulses through the fade loop driven by
                // animationListener.
                if (isRecording()) {
                    toggleInnerImage.startAnimation(fadeOutAnimation);
                }
                // File selection and the video toggle are offered only before recording starts.
                fileSelector.setVisibility(!isRecording() && binderClip ? VISIBLE : GONE);
                videoToggle.setVisibility(!isRecording() && clipEnabled && !binderClip
                        ? VISIBLE : GONE);
                videoToggle.setImageResource(!isRecording() && cameraStarted ?
                        R.drawable.page_clip_video_on : R.drawable.page_clip_video_off);
                videoToggle.setOnClickListener(!isRecording() && cameraStarted ?
                        stopCameraListener : cameraFlipListener);
                // Done appears only for a paused recording.
                doneButton.setVisibility(isRecording() ? VISIBLE : GONE);

                // This branch never hides closeButton. Once shown, it stays visible until
                // onClipStopped or the recording branch hides it.
                if (fileClip || cameraStarted && fullscreenCamera) {
                    closeButton.setVisibility(VISIBLE);
                }
            }
        }

        private boolean isCameraAttached() {
            // Attached means the view is in the hierarchy; stopFullscreenCamera removes it from
            // the container but keeps the reference.
            return cameraView != null && cameraView.getParent() != null;
        }

        private boolean hasMultipleCameras() {
            return MXCamerasUtil.getCameraCount() > 1;
        }
    }
}

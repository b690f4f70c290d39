/*
 * Adapts PageActionPanel for live sharing. A PageViewListener adapter forwards the annotation and
 * editing events to an ActionEventListener set by the host and drops viewer events such as
 * signing, clips, paging and camera. After inflation, the panel wires extra snap and delete
 * buttons that go through the same adapter. It also controls their visibility and shows the
 * annotation and laser controls based on caller flags.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.pageview.PageActionPanel;
import com.belrazo.binder.ui.pageview.PageViewListener;
import com.belrazo.meetsdk.CameraConfig;

public class LiveSharingActionPanel extends PageActionPanel {

    /**
     * Callbacks are reached through the panelListener adapter below, not always by matching names.
     * For example, onEditClicked arrives as onWebPageEditStarted.
     */
    public interface ActionEventListener {
        void onAnnotationStopped();

        void onStrokeSizeWindowClosed();

        void onAnnotationClicked();

        void onWebPageEditStarted();

        void onDoneButtonClicked(View targetView);

        void onDeleteButtonClicked(View targetView);

        void onColorSelectButtonClicked(View targetView);

        void onUndoButtonClicked(View targetView);

        void onRedoButtonClicked(View targetView);

        void onSnapButtonClicked(View targetView);

        void onMoreButtonClicked(View targetView);

        void onStrokeSizeSelectButtonClicked(View targetView);

        /**
         * Receives the resId that the base panel passes to the adapter's onAnnotationStarted,
         * unchanged.
         */
        void onAnnotationStarted(int itemId);

        void onAnnotationToolSelected(int iconResId);

        void onColorPicked(int color);

        /**
         * toggleView is the view the base panel asks to toggle, and show is the requested state,
         * both forwarded as given.
         */
        void onLaserPointerClicked(View toggleView, boolean show);

        void onActionPanelVisibilityChanged(boolean show);

        void onStrokeSizeChanged(int tool, int value);

        boolean isWebNotePage();
    }


    /**
     * Null until onFinishInflate looks it up, so setSnapVisible does nothing before inflation.
     */
    private ImageView snapButton;
    /**
     * May be null; every forwarding method in the adapter checks it, so events that arrive before
     * setOnActionEventListener are dropped.
     */
    private ActionEventListener actionEventListener;
    /**
     * Null until onFinishInflate looks it up, so setDeleteVisible does nothing before inflation.
     */
    private ImageView deleteButton;

    public void setOnActionEventListener(ActionEventListener listener) {
        this.actionEventListener = listener;
    }

    /**
     * Adapter mapping: onPageUnloaded→onAnnotationStopped, onEditClicked→onWebPageEditStarted,
     * onStrokeSizeSelectClicked→onStrokeSizeSelectButtonClicked, onDeleteClicked→onDeleteButtonClicked,
     * onColorSelectClicked→onColorSelectButtonClicked, onDoneClicked→onDoneButtonClicked,
     * onToolbarsVisibilityChanged→onActionPanelVisibilityChanged. Callbacks with empty bodies are
     * ignored.
     */
    private PageViewListener panelListener = new PageViewListener() {


        @Override
        public void onClipClicked() {

        }


        @Override
        public void onPageUnloaded() {
            if (actionEventListener != null)
                actionEventListener.onAnnotationStopped();

        }

        @Override
        public void pauseRecording() {

        }

        @Override
        public void onStartSign() {

        }

        @Override
        public void onPrevPage() {

        }

        @Override
        public void onPrevSign() {

        }

        @Override
        public void onStrokeSizeWindowClosed() {
            if (actionEventListener != null)
                actionEventListener.onStrokeSizeWindowClosed();
        }

        @Override
        public void onNextPage() {

        }

        @Override
        public void onSubmitSign() {

        }

        @Override
        public void openComments(View view) {

        }

        @Override
        public void closeViewer(View view) {

        }

        @Override
        public void onStartClipClicked(View view) {

        }

        @Override
        public void onTodoClicked(View view) {

        }

        @Override
        public void onFileInfoClicked(View view) {

        }

        @Override
        public void onMoreClicked(View view) {

        }

        @Override
        public void onClipDoneClicked(View view) {

        }

        @Override
        public void resumeRecording() {

        }

        // Reached when the stroke-size selector is tapped; it only forwards while a listener is
        // set.
        @Override
        public void onStrokeSizeSelectClicked(View view) {
            if (actionEventListener != null) {
                actionEventListener.onStrokeSizeSelectButtonClicked(view);
            }


        }

        @Override
        public void onDeleteClicked(View view) {
            if (actionEventListener != null) {
                actionEventListener.onDeleteButtonClicked(view);
            }

        }

        // Undo and redo forward to the methods with the Button suffix, passing the tapped view.
        @Override
        public void onUndoClicked(View view) {
            if (actionEventListener != null) {
                actionEventListener.onUndoButtonClicked(view);
            }
        }

        @Override
        public void onRedoClicked(View view) {
            if (actionEventListener != null) {
                actionEventListener.onRedoButtonClicked(view);
            }
        }

        // The snap button wired in onFinishInflate calls this through pageViewListener; it
        // forwards under the same name.
        @Override
        public void onSnapButtonClicked(View view) {
            if (actionEventListener != null) {
                actionEventListener.onSnapButtonClicked(view);
            }
        }

        // The more-tools tap is forwarded as onMoreButtonClicked, a pair not listed in the mapping
        // above.
        @Override
        public void onMoreToolsClicked(View view) {
            if (actionEventListener != null) {
                actionEventListener.onMoreButtonClicked(view);
            }
        }

        @Override
        public void onCameraMinimized(View view, int facing) {

        }

        @Override
        public void onColorSelectClicked(View view) {
            if (actionEventListener != null) {
                actionEventListener.onColorSelectButtonClicked(view);
            }
        }

        @Override
        public void onDoneClicked(View view) {
            if (actionEventListener != null) {
                actionEventListener.onDoneButtonClicked(view);
            }

        }

        // Passes the base panel's resource id on as the listener's itemId argument.
        @Override
        public void onAnnotationStarted(int resId) {
            if (actionEventListener != null)
                actionEventListener.onAnnotationStarted(resId);
        }

        @Override
        public void onAnnotationToolSelected(int iconResId) {
            if (actionEventListener != null)
                actionEventListener.onAnnotationToolSelected(iconResId);
        }

        @Override
        public void openFullscreenCamera(CameraConfig.CameraFacing cameraFacing) {

        }

        @Override
        public void openInlineCamera(CameraConfig.CameraFacing cameraFacing) {

        }

        @Override
        public void switchCamera(CameraConfig.CameraFacing cameraFacing) {

        }

        @Override
        public void onSignClicked() {

        }

        @Override
        public void onCancelSignSetup() {

        }

        @Override
        public void onCloseSigning() {

        }

        @Override
        public void onReorderSignees() {

        }

        @Override
        public void onLeaveSign() {

        }

        @Override
        public void onAnnotationClicked() {
            if (actionEventListener != null)
                actionEventListener.onAnnotationClicked();
        }

        @Override
        public void onEditClicked() {
            if (actionEventListener != null)
                actionEventListener.onWebPageEditStarted();
        }

        @Override
        public void onNextSign() {

        }

        @Override
        public void openPageGroup() {

        }

        @Override
        public boolean isWebNotePage() {
            // False when no listener is set; otherwise the listener's isWebNotePage decides.
            return actionEventListener != null ? actionEventListener.isWebNotePage() : false;
        }

        // Live sharing reports no pagination and no audio to the base panel, whatever the listener
        // is.
        @Override
        public boolean isPaginationEnabled() {
            return false;
        }

        @Override
        public boolean isAudioAvailable() {
            return false;
        }

        @Override
        public void reset() {

        }

        @Override
        public void onStopCamera() {

        }

        @Override
        public void setBookmarked(boolean enabled) {

        }

        @Override
        public void onToolbarsVisibilityChanged(boolean enabled) {
            if (actionEventListener != null)
                actionEventListener.onActionPanelVisibilityChanged(enabled);
        }

        @Override
        public void onLaserPointerClicked(View viewToToggle, boolean show) {
            if (actionEventListener != null)
                actionEventListener.onLaserPointerClicked(viewToToggle, show);
        }

        @Override
        public void onStrokeSizeChanged(int tool, int value) {
            if (actionEventListener != null)
                actionEventListener.onStrokeSizeChanged(tool, value);
        }

        // The picked color value goes to the listener without change.
        @Override
        public void onColorPicked(int selectedColor) {
            if (actionEventListener != null)
                actionEventListener.onColorPicked(selectedColor);
        }
    };

    public LiveSharingActionPanel(Context context) {
        super(context);
    }

    public LiveSharingActionPanel(Context context,
                                  AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveSharingActionPanel(Context context,
                                  AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean isRegularFile() {
        return false;
    }

    @Override
    protected void onFinishInflate() {

        // The click handlers below call pageViewListener. Registering the adapter first, before
        // the base inflate finishes, gives them a target.
        setOnActionPanelEventListener(panelListener);
        super.findViewById(R.id.MX_PageDetail_Secondary1);

        // The base inflation completes here, so the snap and delete views are looked up only after
        // it.
        super.onFinishInflate();

        snapButton = (ImageView) super.findViewById(R.id.page_snap);
        snapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pageViewListener holds the adapter installed at the start of this method, so the
                // snap tap reaches actionEventListener.onSnapButtonClicked.
                if (LiveSharingActionPanel.this.pageViewListener != null) {
                    pageViewListener.onSnapButtonClicked(v);
                }
            }
        });

        deleteButton = (ImageView) super.findViewById(R.id.detail_page_delete);
        // Delete taps are routed as onDeleteClicked, which the adapter forwards as
        // onDeleteButtonClicked.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveSharingActionPanel.this.pageViewListener.onDeleteClicked(v);
            }
        });
    }

    @Override
    protected void refreshPanel() {
        // Only delegates to the base refresh; snap and delete visibility are not changed here.
        super.refreshPanel();
    }

    /**
     * false sets GONE, so the hidden button also gives up its space in the layout.
     */
    public void setSnapVisible(boolean bShown) {
        if (snapButton != null)
            snapButton.setVisibility(bShown ? VISIBLE : GONE);
    }

    public void setDeleteVisible(boolean bShown) {
        if (deleteButton != null)
            deleteButton.setVisibility(bShown ? VISIBLE : GONE);
    }

    /**
     * The annotation icon becomes the meet drawable only while a listener is set. The button is
     * shown only if showAnnotation is true, and refreshAnnotation runs only when annotation is
     * already active. The laser toggle is visible only if showLaser is true and the laser is not
     * disabled. It is unchecked only when showLaser is false. For example, showLaser true with the
     * laser disabled hides the toggle but keeps its checked state.
     */
    @Override
    public void setToolsVisible(boolean showAnnotation, boolean showLaser) {

        if (annotationButton != null) {
            if (pageViewListener != null) {
                annotationButton.setImageResource(R.drawable.meet_annotation);
            }

            if (showAnnotation) {
                if (isAnnotating()) {
                    refreshAnnotation();
                }
                annotationButton.setVisibility(View.VISIBLE);
            } else {
                annotationButton.setVisibility(View.GONE);
            }
        }
        if (modeToggle != null) {
            modeToggle.setVisibility(showLaser && !isLaserDisabled() ? View.VISIBLE : View.GONE);
            if (!showLaser) modeToggle.setChecked(false);
        }
    }
}

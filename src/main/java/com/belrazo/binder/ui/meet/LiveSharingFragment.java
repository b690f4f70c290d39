/*
 * Runs the live sharing view of a meeting. It holds a page container, a video frame that floats
 * over the page, and an action panel whose button events drive annotation on whichever share
 * source is active. All panel events go through the one actionPanelListener. Most tool, color and
 * undo actions go to the file presenting tool provider when MeetManager has one, and otherwise to
 * the screen share annotator. updateActionPanel rebuilds the panel's tools from the share state,
 * the session config and the page that the AnnotationListener reports, so the listener should be
 * set before it runs. The annotating and panelShown flags decide where the video frame sits.
 */
package com.belrazo.binder.ui.meet;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.feature.FeatureFlags;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.annotation.model.AnnotationColors;
import com.belrazo.binder.ui.annotation.model.AnnotationInfo;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.annotation.pageview.manager.PageAnnotationManager;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.meet.video.VideoWindowMode;
import com.belrazo.binder.ui.meet.video.widget.MainScreenView;
import com.belrazo.binder.ui.pageview.annotation.tools.AnnotationTool;
import com.belrazo.binder.ui.pageview.annotation.tools.ToolsFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.binder.ui.widget.ProgressBar;
import com.belrazo.meetsdk.ActionCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetRoster;
import com.belrazo.meetsdk.ToolProvider;
import com.belrazo.meetsdk.presenting.AnnotationProvider;
import com.belrazo.meetsdk.filepresenting.FilePresentingProvider2;
import com.belrazo.meetsdk.screenshare.ScreenShareAnnotator;
import com.belrazo.meetsdk.screenshare.ScreenShareProvider;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Live file/screen sharing page control fragment.
 */
public abstract class LiveSharingFragment extends BaseFragment2 {
    /**
     * Log tag used by every log call in this class.
     */
    private static final String TAG = LiveSharingFragment.class.getSimpleName();

    /**
     * Width in pixels of the annotation_rect bitmap. It is static, so it stays 0 until the first
     * onViewCreated measures it, and then all instances share it. Every video-frame margin formula
     * below adds it.
     */
    private static int annotationRectWidth;
    /**
     * The page container from the layout; its single taps toggle the action panel.
     */
    private LiveMeetFragmentContainer pagerContainer;
    /**
     * Optional outside tap listener. It is called before the panel toggle on every single tap and
     * may be null.
     */
    private LiveMeetFragmentContainer.MotionEventListener motionListener;

    // Video view shown while presenting.
    private MXVideoFrame videoFrame;

    // "Loading" progress bar.
    private ProgressBar loadingBar;

    /**
     * Set by inflateActionPanel during onViewCreated. Before that it is null, which is why the
     * public setters check it.
     */
    private LiveSharingActionPanel actionPanel;
    /**
     * Host callback. It is also the only source of the sharing page, so while it is null every
     * page-based check here returns false.
     */
    private AnnotationListener annotationListener;
    /**
     * True from onAnnotationStarted until annotation is stopped by the panel or by
     * updateActionPanel. While true, taps do not toggle the panel, and panel visibility changes
     * move the video frame.
     */
    private boolean annotating;
    /**
     * Last visibility the panel reported. It picks between the two video layouts.
     */
    private boolean panelShown;
    /**
     * Pixel margin read in onViewCreated and used in all three video layouts.
     */
    private int buttonMargin;

    /**
     * Read only in onViewCreated. Setting it after the view exists has no effect, so callers must
     * then call refreshPresentingView themselves.
     */
    private boolean needAttach = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "PageViewFragment onCreateView");
        // The inflated layout is also stored in the inherited rootView field before it is
        // returned.
        rootView = inflater.inflate(R.layout.fragment_liveshare_view, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This must run first: it inflates the action panel, and the tap handler and
        // updateActionPanel below both use actionPanel.
        initViews(view);
        loadingBar = (ProgressBar) view.findViewById(R.id.pb_binder_loading);
        loadingBar.setVisibility(View.GONE);
        pagerContainer = (LiveMeetFragmentContainer) view.findViewById(R.id.fl_pager_holder);
        videoFrame = (MXVideoFrame) view.findViewById(R.id.video_container_presenting);
        // Every tap goes to the outside listener. The panel flips between VISIBLE and GONE only
        // when no annotation is in progress, so taps made while drawing leave the tools in place.
        pagerContainer.setMotionEventListener(new LiveMeetFragmentContainer.MotionEventListener() {
            @Override
            public void onSingleTap() {
                if (motionListener != null) {
                    motionListener.onSingleTap();
                }
                if (!annotating) {
                    actionPanel.setVisibility(actionPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            }
        });

        videoFrame.setup();
        buttonMargin = BinderAppDelegate.getDimensionPixelSize(R.dimen.page_detail_button_margin);
        // The static keeps its value, so only the first fragment decodes the drawable. The cast
        // requires the resource to be a bitmap drawable; any other drawable type throws
        // ClassCastException here.
        if (annotationRectWidth == 0) {
            annotationRectWidth = ((BitmapDrawable) BinderAppDelegate.getDrawable(R.drawable.annotation_rect)).getBitmap().getWidth();
        }

        // The host may ask for attachment before the view exists. Now that videoFrame has been
        // found, refreshPresentingView can act on it.
        if (needAttach) {
            refreshPresentingView();
        }

        // Builds the panel's tool set for the share state at view creation.
        updateActionPanel();
    }

    @Override
    public void onDestroyView() {
        // The shared main screen view is released only when this frame has a child. If the frame
        // is empty, whatever owner the shared view has is left as it is.
        if (videoFrame != null && videoFrame.getChildCount() != 0 && MeetManager.getInstance().getVideoView() != null) {
            MeetManager.getInstance().getVideoView().setOwnerView(null);
        }

        super.onDestroyView();
    }


    /**
     * Moves MeetManager's main screen view into this fragment's frame in presenting mode, but only
     * while video is joined. It does nothing when the view is not yet created or there is no main
     * screen view. The panelShown flag picks the margins.
     */
    public void refreshPresentingView() {
        if (videoFrame != null) {
            MainScreenView mainScreenView = MeetManager.getInstance().getVideoView();
            if (mainScreenView != null) {
                // Show the video frame only while video is joined, otherwise hide it.
                if (MeetManager.getInstance().isVideoJoined()) {
                    videoFrame.setVisibility(View.VISIBLE);
                    mainScreenView.setOwnerView(videoFrame);
                    mainScreenView.setVideoWindowMode(VideoWindowMode.kAVVideoWindowModePresenting);
                    if (panelShown) {
                        layoutVideoWithPanel();
                    } else {
                        layoutVideoDefault();
                    }
                } else {
                    videoFrame.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Changes only the bottom margin and keeps gravity and the other margins. A later layoutVideo
     * call overwrites this value.
     */
    public void setVideoBottomMargin(int bottomMargin) {
        if (videoFrame != null) {
            FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
            lps.setMargins(lps.leftMargin, lps.topMargin, lps.rightMargin, bottomMargin);
            videoFrame.setLayoutParams(lps);
        }
    }

    public void setNeedAttach(boolean needAttach) {
        this.needAttach = needAttach;
    }

    /**
     * Does nothing until the panel has been inflated; setRedoEnabled works the same way.
     */
    public void setUndoEnabled(boolean isEnabled) {
        if (actionPanel != null) {
            actionPanel.setUndoEnabled(isEnabled);
        }
    }

    public void setRedoEnabled(boolean isEnabled) {
        if (actionPanel != null) {
            actionPanel.setRedoEnabled(isEnabled);
        }
    }

    private void initViews(View view) {
        inflateActionPanel(view);
    }

    /**
     * The stub is replaced by the inflated panel, so this runs once per created view. The normal
     * tool setup then registers actionPanelListener, so panel events work even before
     * updateActionPanel runs.
     */
    private void inflateActionPanel(View view) {
        final ViewStub stub = (ViewStub) view.findViewById(R.id.MX_ActionPanel_Stub);
        stub.setLayoutResource(R.layout.live_sharing_action_panel);
        final View root = stub.inflate();
        actionPanel = (LiveSharingActionPanel) root.findViewById(R.id.MX_PageDetail_ActionPanel);
        setupNormalAnnotationTools();
    }

    /**
     * Updates action panel layout with annotation configuration.
     */
    public void updateActionPanel() {
        // Finish current annotation state first.
        if (annotating) {
            // Ending annotation here notifies the host. Unlike the panel's own stop event, it
            // neither resets the tool nor moves the video frame.
            annotating = false;
            if (annotationListener != null) {
                annotationListener.onAnnotationStopped();
            }
        }
        if (actionPanel != null) {
            // While screen sharing, the panel is reset before the new tools are applied.
            if (MeetManager.getInstance().isScreenSharing()) {
                actionPanel.reset();
            }

            // Snap is offered only to non-presenters with the snap flag on. Delete is offered only
            // to the presenter.
            boolean isSnapVisible = !MeetManager.getInstance().isPresenter() && FeatureFlags.isSnapEnabled();

            actionPanel.setDeleteVisible(MeetManager.getInstance().isPresenter());
            actionPanel.setSnapVisible(isSnapVisible);

            boolean isAnnotationVisible = false;
            boolean isLaserPointerVisible = false;

            // The session controller is looked up by session key in the listener registry. When it
            // or its config is missing, the panel keeps its current tools config.
            MeetSessionControllerImpl meetSessionController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
            if (meetSessionController != null && meetSessionController.getMeetSessionConfig() != null) {
                actionPanel.setAnnotationToolsConfig(meetSessionController.getMeetSessionConfig().getAnnotationToolsConfig());
            }

            if (com.belrazo.binder.ui.config.FeatureFlags.getInstance().isEnabled(R.bool.enable_ds_annotation) &&
                    isDsAnnotationAllowed()) {
                setupDsAnnotationTools();
                isAnnotationVisible = true;
                isLaserPointerVisible = false;
                actionPanel.setAnnotationAvailable(true, false);
            } else {
                setupNormalAnnotationTools();
                isAnnotationVisible = canAnnotateSharingPage();
                isLaserPointerVisible = canPointSharingPage();
            }

            // -----------------------
            // Check enabled annotations
            // -----------------------
            if (meetSessionController != null && meetSessionController.getMeetSessionConfig() != null) {
                // A session config, when present, decides annotation visibility for both paths and
                // replaces the page or DS value; the laser flag still comes from the branch.
                // Example: DS path with annotation disabled in the config ends with
                // setAnnotationAvailable(false, false).
                isAnnotationVisible = meetSessionController.getMeetSessionConfig().isAnnotationEnabled();
            }
            actionPanel.setAnnotationAvailable(isAnnotationVisible, isLaserPointerVisible);
        }
    }

    /**
     * Like the other AnnotationProvider wrappers below, this does not null-check. It needs a file
     * presenting provider whose tool provider is an AnnotationProvider; otherwise it throws
     * NullPointerException or ClassCastException.
     */
    public void loadFile(String path) {
        AnnotationProvider annotationProvider = (AnnotationProvider) MeetManager.getInstance().getFilePresentingProvider().getToolProvider();
        annotationProvider.loadFile(path);
    }

    public void clearAnnotations() {
        AnnotationProvider annotationProvider = (AnnotationProvider) MeetManager.getInstance().getFilePresentingProvider().getToolProvider();
        annotationProvider.clearAnnotations();
    }

    public void addBubbleTag(BubbleTagData data) {
        AnnotationProvider annotationProvider = (AnnotationProvider) MeetManager.getInstance().getFilePresentingProvider().getToolProvider();
        annotationProvider.addBubbleTag(data);
    }

    public void addPointerLocation(int[] location) {
        AnnotationProvider annotationProvider = (AnnotationProvider) MeetManager.getInstance().getFilePresentingProvider().getToolProvider();
        annotationProvider.addPointerLocation(location);
    }

    /**
     * Same direct path and precondition as loadFile.
     */
    public void sendSnapshot() {
        AnnotationProvider annotationProvider = (AnnotationProvider) MeetManager.getInstance().getFilePresentingProvider().getToolProvider();
        annotationProvider.sendSnapshot();
    }

    /**
     * resetTool, finishAnnotation and cancelAnnotation reach the provider the same way and have
     * the same precondition.
     */
    public void resetTool() {
        AnnotationProvider annotationProvider = (AnnotationProvider) MeetManager.getInstance().getFilePresentingProvider().getToolProvider();
        annotationProvider.resetTool();
    }

    public void finishAnnotation() {
        AnnotationProvider annotationProvider = (AnnotationProvider) MeetManager.getInstance().getFilePresentingProvider().getToolProvider();
        annotationProvider.finishAnnotation();
    }

    public void cancelAnnotation() {
        AnnotationProvider annotationProvider = (AnnotationProvider) MeetManager.getInstance().getFilePresentingProvider().getToolProvider();
        annotationProvider.cancelAnnotation();
    }

    /**
     * Sharing started again or changed hands: the panel tools follow the new source.
     */
    public void resumeSharing() {
        // Delegates to updateActionPanel, which also ends any annotation in progress before it
        // rebuilds the tools.
        updateActionPanel();
    }

    /**
     * The annotation layer of the page on show; null while no page is shown.
     */
    public AnnotationView getAnnotationView() {
        // Taken from the PageAnnotationManager singleton. Each selection method below null-checks
        // the result.
        return PageAnnotationManager.getInstance().getActiveView();
    }

    public void deleteSelectedShapes() {
        AnnotationView view = getAnnotationView();
        // Removes only the current element, and only when something is selected.
        if (view != null && view.hasSelection()) {
            view.deleteElement(view.getCurrentElementId());
        }
    }

    public void finishSelection() {
        AnnotationView view = getAnnotationView();
        if (view != null) {
            // Deselects without checking for a selection first.
            view.deselectAll();
        }
    }

    public void bringSelectedToFront() {
        AnnotationView view = getAnnotationView();
        if (view != null && view.hasSelection()) {
            view.bringToFront(view.getCurrentElementId());
        }
    }

    /**
     * Text, signature and audio-bubble selections are edited as text.
     */
    public void editSelectedShape() {
        AnnotationView view = getAnnotationView();
        if (view != null && view.hasSelection()) {
            // Enters text mode for any selection; the kind of the selected shape is not checked
            // here.
            view.enterTextMode();
        }
    }

    /**
     * A signature was saved: the signature tool places it on the next tap.
     */
    public void onSignatureReady() {
        // Only an AnnotationProvider receives the Signature type. With no file presenting
        // provider, or another ToolProvider type, nothing happens.
        ToolProvider toolProvider = getToolProvider();
        if (toolProvider instanceof AnnotationProvider) {
            ((AnnotationProvider) toolProvider).setAnnotationType(AnnotationProvider.AnnotationType.Signature);
        }
    }

    /**
     * False when there is no listener or no current page; otherwise PageUtils.canAnnotate decides.
     */
    private boolean canAnnotateSharingPage() {
        Page sharingPage = null;
        boolean canAnnotate = false;

        if (annotationListener != null) {
            sharingPage = annotationListener.getCurrentPage();
            if (sharingPage != null) {
                canAnnotate = PageUtils.canAnnotate(sharingPage);
            }
        }

        return canAnnotate;
    }

    /**
     * Uses PageUtils.isAnnotatable, a separate check from canAnnotate. The annotation flag and the
     * laser flag are therefore worked out independently.
     */
    private boolean canPointSharingPage() {
        Page sharingPage = null;
        boolean canPoint = false;

        if (annotationListener != null) {
            sharingPage = annotationListener.getCurrentPage();
            if (sharingPage != null) {
                canPoint = PageUtils.isAnnotatable(sharingPage);
            }
        }

        return canPoint;
    }

    /**
     * Should be set before updateActionPanel runs, because the page checks read the current page
     * through this listener.
     */
    public void setAnnotationListener(AnnotationListener l) {
        this.annotationListener = l;
    }

    public void setMotionEventListener(LiveMeetFragmentContainer.MotionEventListener l) {
        this.motionListener = l;
    }

    /**
     * Host callbacks. getCurrentPage is polled for the permission checks, the web note test and
     * the web note editor.
     */
    public interface AnnotationListener {
        void onAnnotationStarted();

        void onAnnotationToolSelected();

        void onAnnotationStopped();

        void onSnapButtonClicked();

        Page getCurrentPage();
    }

    /**
     * The single panel listener, registered by setupNormalAnnotationTools. The DS setup does not
     * register it again and relies on the earlier registration.
     */
    private LiveSharingActionPanel.ActionEventListener actionPanelListener = new LiveSharingActionPanel.ActionEventListener() {

        // The done, color-select, stroke-window, stroke-select and annotation-clicked events only
        // log.
        @Override
        public void onDoneButtonClicked(View v) {
            Log.d(TAG, "onDoneButtonClicked");
        }

        @Override
        public void onSnapButtonClicked(View view) {
            Log.d(TAG, "onSnapButtonClicked");
            if (annotationListener != null) {
                annotationListener.onSnapButtonClicked();
            }
        }

        @Override
        public void onColorSelectButtonClicked(View v) {
            Log.d(TAG, "onColorSelectButtonClicked");
        }

        @Override
        public void onActionPanelVisibilityChanged(boolean isShow) {
            // The flag is always stored. The frame moves only while annotating; otherwise the next
            // onAnnotationStarted or refreshPresentingView applies it.
            panelShown = isShow;
            if (annotating) {
                if (!panelShown) {
                    layoutVideoDefault();
                } else {
                    layoutVideoWithPanel();
                }
            }
        }

        @Override
        public void onAnnotationStarted(int viewId) {
            Log.d(TAG, "onAnnotationStarted");
            // The flag is set before the host is notified, so a host call back into this fragment
            // already sees annotation in progress. Only the screen share annotator gets an
            // explicit start here.
            annotating = true;
            if (annotationListener != null) {
                annotationListener.onAnnotationStarted();
            }
            if (!panelShown) {
                layoutVideoDefault();
            } else {
                layoutVideoWithPanel();
            }

            ScreenShareAnnotator annotator = getAnnotator();
            if (annotator != null) {
                annotator.start();
            }
        }

        @Override
        public void onAnnotationToolSelected(int id) {
            Log.d(TAG, "onAnnotationToolSelected id=" + id);
            // The id is looked up in the panel's annotationToolMap. An unknown id gives null,
            // which matches no branch and leaves the type as None.
            AnnotationInfo styleInfo = actionPanel.annotationToolMap.get(id);
            AnnotationProvider.AnnotationType type = AnnotationProvider.AnnotationType.None;
            // Most entries map to the type of the same name. The exceptions are Points to
            // Handwriting, Rect to RoundRect and ArrowLine to Arrow.
            if (styleInfo == AnnotationInfo.Points) {
                type = AnnotationProvider.AnnotationType.Handwriting;
            } else if (styleInfo == AnnotationInfo.Highlight) {
                type = AnnotationProvider.AnnotationType.Highlight;
            } else if (styleInfo == AnnotationInfo.Line) {
                type = AnnotationProvider.AnnotationType.Line;
            } else if (styleInfo == AnnotationInfo.Rect) {
                type = AnnotationProvider.AnnotationType.RoundRect;
            } else if (styleInfo == AnnotationInfo.ArrowLine) {
                type = AnnotationProvider.AnnotationType.Arrow;
            } else if (styleInfo == AnnotationInfo.Eraser) {
                type = AnnotationProvider.AnnotationType.Eraser;
            } else if (styleInfo == AnnotationInfo.LaserPointer) {
                type = AnnotationProvider.AnnotationType.LaserPointer;
            } else if (styleInfo == AnnotationInfo.Ellipse) {
                type = AnnotationProvider.AnnotationType.Ellipse;
            } else if (styleInfo == AnnotationInfo.Select) {
                type = AnnotationProvider.AnnotationType.Select;
            } else if (styleInfo == AnnotationInfo.Text) {
                type = AnnotationProvider.AnnotationType.Text;
            } else if (styleInfo == AnnotationInfo.Image) {
                type = AnnotationProvider.AnnotationType.Image;
            } else if (styleInfo == AnnotationInfo.Signature) {
                type = AnnotationProvider.AnnotationType.Signature;
            } else if (styleInfo == AnnotationInfo.AudioBubble) {
                type = AnnotationProvider.AnnotationType.AudioBubble;
            } else if (styleInfo == AnnotationInfo.VoiceTag) {
                type = AnnotationProvider.AnnotationType.VoiceTag;
            } else if (styleInfo == AnnotationInfo.UserPointer) {
                type = AnnotationProvider.AnnotationType.UserPointer;
            }

            // The cast requires any file presenting tool provider to be an AnnotationProvider.
            AnnotationProvider annotationProvider = (AnnotationProvider) getToolProvider();
            final ScreenShareAnnotator annotator = getAnnotator();
            // File presenting takes priority: the annotator gets the type only when there is no
            // file presenting tool provider.
            if (annotationProvider != null) {
                annotationProvider.setAnnotationType(type);
            } else if (annotator != null) {
                annotator.setType(type);
            }

            if (annotationListener != null) {
                annotationListener.onAnnotationToolSelected();
            }
            if (actionPanel != null) {
                // The panel collapses after each tool pick.
                actionPanel.collapse();
            }
        }

        @Override
        public void onAnnotationStopped() {
            Log.d(TAG, "onAnnotationStopped");
            annotating = false;
            if (annotationListener != null) {
                annotationListener.onAnnotationStopped();
            }

            // The file tool is cleared to None if there is one; otherwise the screen share
            // annotator is stopped.
            ToolProvider toolProvider = getToolProvider();
            ScreenShareAnnotator annotator = getAnnotator();
            if (toolProvider != null) {
                toolProvider.setTool(ToolProvider.ToolType.None);
            } else if (annotator != null) {
                annotator.stop();
            }

            // Puts the frame back at the default corner whatever the panel visibility is.
            layoutVideoReset();
        }

        @Override
        public void onStrokeSizeWindowClosed() {
            Log.d(TAG, "onStrokeSizeWindowClosed");
        }

        @Override
        public void onStrokeSizeChanged(int selectedToolResId, int newStrokeSize) {
            Log.d(TAG, "onStrokeSizeChanged");

            // Unlike the color and tool changes, the stroke size goes to both targets when both
            // exist. The file path assumes getToolProvider is non-null.
            if (MeetManager.getInstance().getFilePresentingProvider() != null) {
                MeetManager.getInstance().getFilePresentingProvider()
                        .getToolProvider()
                        .setStrokeSize(newStrokeSize);
            }

            ScreenShareAnnotator annotator = getAnnotator();
            if (annotator != null) {
                annotator.setStrokeWidth((float) newStrokeSize);
            }
        }

        @Override
        public void onMoreButtonClicked(View view) {
            Log.d(TAG, "onMoreButtonClicked");
            Bundle args = new Bundle();
            // The tools config int goes under "extra_annotation_config" only when a session config
            // exists; otherwise ToolsFragment gets an empty bundle.
            MeetSessionControllerImpl meetSessionController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
            if (meetSessionController != null && meetSessionController.getMeetSessionConfig() != null) {
                args.putInt("extra_annotation_config", meetSessionController.getMeetSessionConfig().getAnnotationToolsConfig());
            }
            ActivityUtils.showFragment(getActivity(), ActivityNavigator.getActivityClass(8), ToolsFragment.class.getName(), args);
        }

        @Override
        public void onColorPicked(int selectedColor) {
            Log.d(TAG, "onColorPicked");
            ToolProvider toolProvider = getToolProvider();
            ScreenShareAnnotator annotator = getAnnotator();
            // Only the screen share path also copies the color into the panel's default arrow,
            // highlight and pen colors.
            if (toolProvider != null) {
                toolProvider.setColor(selectedColor);
            } else if (annotator != null) {
                annotator.setColor(selectedColor);
                actionPanel.setDefaultArrowColor(selectedColor);
                actionPanel.setDefaultHighlightColor(selectedColor);
                actionPanel.setDefaultPenColor(selectedColor);
            }
        }

        @Override
        public void onUndoButtonClicked(View v) {
            Log.d(TAG, "onUndoButtonClicked");
            // Undo prefers the screen share annotator and falls back to the page annotation
            // manager, which is the reverse of the priority used for tool selection. Redo follows
            // the same order.
            ScreenShareAnnotator annotator = getAnnotator();
            if (annotator != null) {
                annotator.undo();
            } else {
                PageAnnotationManager.getInstance().undo();
            }
        }

        @Override
        public void onRedoButtonClicked(View v) {
            Log.d(TAG, "onRedoButtonClicked");
            ScreenShareAnnotator annotator = getAnnotator();
            if (annotator != null) {
                annotator.redo();
            } else {
                PageAnnotationManager.getInstance().redo();
            }
        }

        @Override
        public void onStrokeSizeSelectButtonClicked(View v) {
            Log.d(TAG, "onToolSelectedClicked");
        }

        @Override
        public void onDeleteButtonClicked(View v) {
            Log.d(TAG, "onDeleteButtonClicked");
            // Deletion runs only after the user confirms. Both result callbacks are empty, so this
            // method shows no success or failure.
            MXAlertDialog.showConfirm(getContext(), null,
                    getString(R.string.Do_you_want_to_delete_the_current_page),
                    R.string.Delete, new MXAlertDialog.ConfirmListener() {

                        @Override
                        public void onConfirm() {
                            if (MeetManager.getInstance().getFilePresentingProvider() != null) {
                                MeetManager.getInstance().getFilePresentingProvider().deleteCurrentPage(new ActionCallback<Boolean>() {

                                    @Override
                                    public void onCompleted(Boolean response) {

                                    }

                                    @Override
                                    public void onFailed(MeetError error) {

                                    }
                                });
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        }

        @Override
        public void onLaserPointerClicked(View v, boolean isSelected) {
            Log.d(TAG, "onLaserPointerClicked");
            // Selecting sets the LaserPointer tool and reports a tool selection. Deselecting sets
            // None and reports a stop to the host. The annotating flag is left unchanged either
            // way.
            if (isSelected) {
                ToolProvider.ToolType type = ToolProvider.ToolType.LaserPointer;
                if (MeetManager.getInstance().getFilePresentingProvider() != null) {
                    MeetManager.getInstance().getFilePresentingProvider()
                            .getToolProvider()
                            .setTool(type);
                }
                if (annotationListener != null) {
                    annotationListener.onAnnotationToolSelected();
                }
            } else {
                ToolProvider.ToolType type = ToolProvider.ToolType.None;
                if (MeetManager.getInstance().getFilePresentingProvider() != null) {
                    MeetManager.getInstance().getFilePresentingProvider()
                            .getToolProvider()
                            .setTool(type);
                }
                if (annotationListener != null) {
                    annotationListener.onAnnotationStopped();
                }
            }
        }

        @Override
        public void onAnnotationClicked() {
            Log.d(TAG, "onAnnotationClicked");
        }

        @Override
        public void onWebPageEditStarted() {
            Log.d(TAG, "onWebPageEditStarted");
            // Opens the host's current page in the web note editor; a null page is ignored there.
            if (annotationListener != null) {
                Page page = annotationListener.getCurrentPage();
                openWebNoteEditor(page);
            }
        }

        @Override
        public boolean isWebNotePage() {
            Log.d(TAG, "isWebNotePage");
            boolean isWebNote = false;
            Page page;
            if (annotationListener != null) {
                page = annotationListener.getCurrentPage();
                if (page != null) {
                    // A page counts as a web note only when its type equals 20. With no listener
                    // or no page the result is false.
                    isWebNote = (page.getPageType() == 20);
                }
            }

            return isWebNote;
        }
    };

    /**
     * Returns null when MeetManager has no file presenting provider. Callers use this null to fall
     * back to the annotator.
     */
    private ToolProvider getToolProvider() {
        FilePresentingProvider2 filePresentingProvider = MeetManager.getInstance().getFilePresentingProvider();
        return filePresentingProvider == null ? null : filePresentingProvider.getToolProvider();
    }

    /**
     * Returns null when there is no screen share provider. The provider's own annotator may also
     * be null.
     */
    private ScreenShareAnnotator getAnnotator() {
        ScreenShareProvider screenShareProvider = MeetManager.getInstance().getScreenShareProvider();
        return screenShareProvider == null ? null : screenShareProvider.getAnnotator();
    }

    /**
     * True only while this user watches someone else's screen share and that presenter's roster id
     * is a web roster. Each roster must be a SessionRoster for the cast. If several rosters are
     * presenters, the last one found is used.
     */
    private static boolean isDsAnnotationAllowed() {
        boolean allowed = false;

        if (MeetManager.getInstance().isScreenSharing() &&
                !MeetManager.getInstance().isPresenter()) {
            SessionRoster presenter = null;
            for (MeetRoster roster : MeetManager.getInstance().getRosters()) {
                if (roster.isPresenter()) {
                    presenter = (SessionRoster) roster;
                }
            }

            if (presenter != null) {
                String pid = presenter.getId();
                // Decided by the id of the presenter's roster found above. No presenter disallows.
                if (SessionRoster.isWebRoster(pid)) {
                    // The presenter is using a Web client.
                    allowed = true;
                } else {
                    Log.d(TAG, "Disable DS annotation: presenter(" + presenter + ") NOT using Web client.");
                }
            }
        }

        return allowed;
    }

    /**
     * Registers the panel listener and turns on the more button. When the attendee panel flag is
     * off, attendees get the panel INVISIBLE. A later tap still shows it, because any visibility
     * other than VISIBLE flips to VISIBLE.
     */
    private void setupNormalAnnotationTools() {
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(AnnotationColors.COLORS[3]);
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(AnnotationColors.COLORS[6]);
        actionPanel.setDefaultArrowSize(9);
        actionPanel.setDefaultArrowColor(AnnotationColors.COLORS[6]);
        actionPanel.setOnActionEventListener(actionPanelListener);
        actionPanel.setAnnotationMoreButtonVisibility(true);

        if (!FeatureFlags.isAttendeeActionPanelEnabled() && MeetManager.getInstance().isAttendee()) {
            actionPanel.setVisibility(View.INVISIBLE);
        }
        actionPanel.refresh();
    }

    /**
     * DS defaults use yellow for every tool and enable undo and redo. Unlike the normal setup,
     * this neither registers the listener nor calls refresh; setActiveTools replaces the tool
     * list.
     */
    private void setupDsAnnotationTools() {
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(Color.YELLOW);
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(Color.YELLOW);
        actionPanel.setDefaultArrowSize(1);
        actionPanel.setDefaultArrowColor(Color.YELLOW);
        setUndoEnabled(true);
        setRedoEnabled(true);
        actionPanel.setAnnotationMoreButtonVisibility(false);

        // The capacity matches the eight tools added below.
        List<AnnotationTool> tools = new ArrayList<>(8);
        tools.add(new AnnotationTool(11, true));
        tools.add(new AnnotationTool(9, true));
        tools.add(new AnnotationTool(8, true));
        tools.add(new AnnotationTool(4, true));
        tools.add(new AnnotationTool(5, true));
        tools.add(new AnnotationTool(3, true));
        tools.add(new AnnotationTool(2, true));
        tools.add(new AnnotationTool(0, true));
        actionPanel.setActiveTools(tools);
    }

    private void layoutVideoDefault() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // Bottom-right corner: right margin m, bottom margin 2m plus the rect width. Example: m=16
        // and width 48 give right 16 and bottom 80.
        layoutParams.setMargins(0, 0, buttonMargin, buttonMargin * 2 + annotationRectWidth);
        videoFrame.setLayoutParams(layoutParams);
    }

    private void layoutVideoWithPanel() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // Moves the frame further in to leave room for the panel: right 2m+w and bottom 3m+w. With
        // m=16 and w=48 that gives right 80 and bottom 96.
        layoutParams.setMargins(0, 0, buttonMargin * 2 + annotationRectWidth, buttonMargin * 3 + annotationRectWidth);
        videoFrame.setLayoutParams(layoutParams);
    }

    private void layoutVideoReset() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // Same gravity and margins as layoutVideoDefault.
        layoutParams.setMargins(0, 0, buttonMargin, buttonMargin * 2 + annotationRectWidth);
        videoFrame.setLayoutParams(layoutParams);
    }

    private void openWebNoteEditor(final Page page) {
        // Nothing opens for a null page, for a null original resource name, or for names ending in
        // .eml or .html.
        if (page == null) {
            return;
        }
        String originalName = page.getOriginalResourceName();

        // EML and HTML pages are not opened in the editor.
        if (originalName != null &&
                !originalName.endsWith(".eml") && !originalName.endsWith(".html")) {
            // The vector file downloads asynchronously. On completion its text is read and the
            // editor opens; a failure is only logged.
            page.loadVector(new EntityBase.ChangeListener() {

                @Override
                public void onDownloadCompleted(String requestId, String vectorPath) {
                    Log.i(TAG, "downloadVectorPath(), result={}", vectorPath);
                    // vectorPath -- the path to the vector file
                    String content = readVectorContent(vectorPath);

                    openWebNoteEditor(page, content);
                }

                @Override
                public void onDownloadProgress(String requestId, long bytes, long totalBytes) {

                }

                @Override
                public void onDownloadFailed(String requestId, int errorCode, String errorMessage) {
                    Log.e(TAG, "downloadVectorPath(), errorCode={}, errorMessage={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Read HTML text content from the vector file.
     *
     * @param vectorPath - the path to the vector file
     * @return -- the HTML text content
     */
    private String readVectorContent(String vectorPath) {
        String content = null;

        // An empty or null path returns null without opening anything.
        if (StringUtils.isEmpty(vectorPath)) {
            Log.w(TAG, "readWebContent(), <vectorPath> is empty!");
        } else {
            StringBuilder builder = new StringBuilder();

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(vectorPath), "UTF-8"));

                // readLine drops line terminators, so lines are joined with no separator. Example:
                // the lines "<p>a</p>" and "<b>" give "<p>a</p><b>".
                for (String temp = reader.readLine(); temp != null; temp = reader.readLine()) {
                    builder.append(temp);
                }

                reader.close();
            } catch (IOException e) {
                Log.e(TAG, "readWebContent()", e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Also reached after an IOException, so a failed read returns whatever text was read
            // before the error, possibly an empty string.
            content = builder.toString();
        }

        return content;
    }

    private void openWebNoteEditor(Page page, String html) {
        // The web editor is locked for this page before the editor opens.
        MeetManager.getInstance().lockWebEditor(page, true);

        BinderPageVO pageVO = new BinderPageVO();
        pageVO.setItemId(page.getItemId());
        pageVO.setObjectId(page.getObjectId());
        // The editor result, under the fixed request code 302, goes to the parent fragment when
        // this one is nested, and otherwise to this fragment.
        Fragment fragment = getParentFragment() == null ? this : getParentFragment();

        WEditorFragment.open(getActivity(), fragment, 302,
                PageUtils.getEntityDisplayName((EntityBase) page), html, pageVO);
    }

    /**
     * Null until onViewCreated has inflated the panel.
     */
    public LiveSharingActionPanel getActionPanel() {
        return actionPanel;
    }
}

/*
 * A callback surface with no state and no required call order. Every method except the three
 * boolean queries returns nothing, so the panel gets information back from its host only through
 * those queries.
 */
package com.belrazo.binder.ui.pageview;

import android.view.View;

import com.belrazo.meetsdk.CameraConfig;

/**
 * Callbacks from a page action panel to its host. The boolean queries (isPaginationEnabled,
 * isWebNotePage, isAudioAvailable) let the host gate the panel. The other methods report clicks,
 * tool changes, paging, signing, clip and camera events.
 */
public interface PageViewListener {
    boolean isPaginationEnabled();

    void onClipClicked();

    void onPageUnloaded();

    boolean isWebNotePage();

    boolean isAudioAvailable();

    /**
     * Tools are identified by an int here and in onStrokeSizeChanged, while
     * onAnnotationToolSelected passes an icon resource id instead.
     */
    void onAnnotationStarted(int tool);

    void onAnnotationClicked();

    /**
     * pauseRecording and resumeRecording are a pair; the host is expected to see resume after
     * pause.
     */
    void pauseRecording();

    void onStrokeSizeWindowClosed();

    void onStartSign();

    void onPrevPage();

    void onEditClicked();

    void onPrevSign();

    void onCloseSigning();

    void onNextPage();

    void openComments(View view);

    void onSubmitSign();

    void resumeRecording();

    void onColorPicked(int color);

    void onSignClicked();

    void onStrokeSizeChanged(int tool, int size);

    void onCancelSignSetup();

    void onLeaveSign();

    void setBookmarked(boolean enabled);

    void onAnnotationToolSelected(int iconRes);

    void onNextSign();

    void onDeleteClicked(View view);

    void closeViewer(View view);

    void onStartClipClicked(View view);

    void onMoreClicked(View view);

    void onUndoClicked(View view);

    void onRedoClicked(View view);

    void onTodoClicked(View view);

    void onFileInfoClicked(View view);

    void onClipDoneClicked(View view);

    void onColorSelectClicked(View view);

    void onStrokeSizeSelectClicked(View view);

    void onDoneClicked(View view);

    void onSnapButtonClicked(View view);

    void onMoreToolsClicked(View view);

    void openPageGroup();

    void reset();

    void onToolbarsVisibilityChanged(boolean enabled);

    /**
     * Camera calls take a CameraConfig.CameraFacing, except onCameraMinimized, which takes the
     * facing as an int.
     */
    void openFullscreenCamera(CameraConfig.CameraFacing facing);

    void openInlineCamera(CameraConfig.CameraFacing facing);

    void onReorderSignees();

    void switchCamera(CameraConfig.CameraFacing facing);

    void onCameraMinimized(View view, int facing);

    /**
     * checked carries the toggle state of the laser pointer control.
     */
    void onLaserPointerClicked(View view, boolean checked);

    void onStopCamera();
}

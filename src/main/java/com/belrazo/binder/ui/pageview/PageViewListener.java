package com.belrazo.binder.ui.pageview;

import android.view.View;

import com.belrazo.meetsdk.CameraConfig;

/**
 * Callbacks from the page viewer to its host. The boolean queries (isToolbarVisible, canAnnotate,
 * canShare) let the host gate the toolbar, annotation and sharing. The other methods report
 * clicks, tool changes, zoom, paging, save, share and camera events.
 */
public interface PageViewListener {
    boolean isToolbarVisible();

    void onPageLoaded();

    void onPageClosed();

    boolean canAnnotate();

    boolean canShare();

    void onToolSelected(int tool);

    void onZoomIn();

    void onAnnotationStarted();

    void onAnnotationFinished();

    void onToolbarShown();

    void onToolbarHidden();

    void onZoomOut();

    void onPreviousPage();

    void onFitPage();

    void onNextPage();

    void onAddPageClick(View view);

    void onSaveStarted();

    void onSaveFinished();

    void onPageChanged(int page);

    void onShareStarted();

    void onPositionChanged(int x, int y);

    void onShareFinished();

    void onRefresh();

    void setUndoEnabled(boolean enabled);

    void setToolIcon(int iconRes);

    void onSelectionCleared();

    void onDeleteClick(View view);

    void onShareClick(View view);

    void onSaveClick(View view);

    void onMoreClick(View view);

    void onUndoClick(View view);

    void onRedoClick(View view);

    void onClearClick(View view);

    void onTextClick(View view);

    void onPenClick(View view);

    void onHighlightClick(View view);

    void onEraserClick(View view);

    void onArrowClick(View view);

    void onShapeClick(View view);

    void onSignClick(View view);

    void onClose();

    void onBack();

    void setRedoEnabled(boolean enabled);

    void onCameraStarted(CameraConfig.CameraFacing facing);

    void onCameraStopped(CameraConfig.CameraFacing facing);

    void onFitWidth();

    void onCameraSwitched(CameraConfig.CameraFacing facing);

    void onItemClick(View view, int position);

    void onItemToggled(View view, boolean checked);

    void onDismiss();
}

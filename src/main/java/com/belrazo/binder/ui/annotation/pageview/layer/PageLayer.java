/*
 * The page calls a layer's gesture methods downward, and PageLayerListener carries page events
 * back up so a layer can keep its drawing aligned with the page's size and matrix.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.graphics.Matrix;

/**
 * A layer stacked over a page (position comments, text input). The page offers it each gesture
 * first; a layer returns true when it used the gesture.
 */
public interface PageLayer {

    boolean onScale(float scaleFactor, float focusX, float focusY, float deltaFactor);

    boolean onScroll(float dx, float dy);

    boolean onSingleTap(float x, float y);

    /**
     * Unlike the other gesture calls, the rotation arrives as a whole int.
     */
    boolean onRotate(int rotation);

    boolean onLongPress(float x, float y);

    /**
     * Hears how the page under the layer changes.
     */
    interface PageLayerListener {
        void onGestureBegin();

        void onGestureEnd();

        void onPageSizeChanged(float width, float height);

        /**
         * The page's display matrix (zoom and pan) changed.
         */
        void onDisplayMatrixChanged(Matrix matrix);
    }
}

/*
 * Groups two listener interfaces: AnnotationView reports each erased touch point through one and
 * passes copies of its recomputed display matrix to the other.
 */
package com.belrazo.binder.ui.annotation.pageview;

import android.graphics.Matrix;

/**
 * Callbacks an AnnotationView reports drawing events through.
 */
public final class AnnotationCallbacks {

    /**
     * The eraser passed over a point, in page coordinates.
     */
    public interface EraseCallback {
        void onPointErased(float x, float y);
    }

    /**
     * The page's display matrix changed (zoom or pan).
     */
    public interface MatrixChangedCallback {
        void onMatrixChanged(Matrix matrix);
    }

    /**
     * Only a holder for the interfaces, so it is never instantiated.
     */
    private AnnotationCallbacks() {
    }
}

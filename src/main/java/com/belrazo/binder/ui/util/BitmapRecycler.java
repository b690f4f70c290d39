/*
 * Recycles a bitmap at most once, so null or already recycled bitmaps may be passed any number of
 * times without harm to the call.
 */
package com.belrazo.binder.ui.util;

import android.graphics.Bitmap;

/**
 * Frees the memory of bitmaps that are no longer drawn.
 */
public class BitmapRecycler {

    private BitmapRecycler() {
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}

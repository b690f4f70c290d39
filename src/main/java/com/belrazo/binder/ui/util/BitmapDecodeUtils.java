/*
 * Reads an image file in two passes, first only its size and then its pixels at a reduced scale,
 * so large photos don't fill memory.
 */
package com.belrazo.binder.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files no larger than they are needed.
 */
public class BitmapDecodeUtils {

    private BitmapDecodeUtils() {
    }

    /**
     * Decodes the file at a power-of-two reduction that still covers width x height; e.g. a
     * 4000 x 3000 image wanted at 900 x 700 is read at a quarter, 1000 x 750. A mutable bitmap can
     * be drawn on.
     *
     * @return the bitmap, or null when the file cannot be read
     */
    public static Bitmap decodeFile(String path, int width, int height, boolean mutable) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight and returns null, allocating no
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // A zero or negative size decodes at full size. E.g. 1024 x 768 wanted at 1000 x 1000 also
        // stays at 1, since 512 falls short.
        if (width > 0 && height > 0) {
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inMutable = mutable;
        // An unreadable file leaves outWidth at -1, so the loop never runs and this decode returns
        // null.
        return BitmapFactory.decodeFile(path, options);
    }
}

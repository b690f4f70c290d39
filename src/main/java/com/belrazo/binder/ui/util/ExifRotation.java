/*
 * Reads the EXIF orientation of an image file and rotates a bitmap to match. fromUri must be
 * called first to fill the orientation fields, and rotateBitmap then applies them.
 */
package com.belrazo.binder.ui.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;

/**
 * Adjust image orientation to support Exif
 */
public class ExifRotation {

    /**
     * Holds the EXIF reader. It stays null if the file could not be opened.
     */
    private ExifInterface exif;

    /**
     * The raw EXIF orientation tag. It stays 0 when reading fails, which makes rotateBitmap return
     * the source unchanged.
     */
    private int orientation;

    /**
     * The clockwise rotation derived from the orientation: 0, 90, 180 or 270.
     */
    private int rotationDegrees;

    public ExifRotation() {
        // Do nothing
    }

    /**
     * Uses only the uri's path, so the uri must point to a local file. On IOException it still
     * returns an instance, with orientation 0 and no rotation.
     */
    public static ExifRotation fromUri(Uri uri) {
        ExifRotation adjuster = new ExifRotation();
        try {
            adjuster.exif = new ExifInterface(uri.getPath());
            adjuster.orientation = adjuster.exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            adjuster.rotationDegrees = orientationToDegrees(adjuster.orientation);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return adjuster;
    }

    /**
     * Only the three pure-rotation values map to degrees. Any other value, including the flip
     * orientations, gives 0.
     */
    private static int orientationToDegrees(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
        }
        return 0;
    }

    public Bitmap rotateBitmap(final Bitmap source) {
        Bitmap bmp = source;
        if (source == null) {
            bmp = null;
        } else {
            Matrix matrix = new Matrix();
            // Example: ORIENTATION_ROTATE_90 creates a new, filtered bitmap turned 90 degrees. The
            // source bitmap is left as it is and still belongs to the caller.
            if (orientation != 0) {
                matrix.preRotate(rotationDegrees);
                int width = source.getWidth();
                int height = source.getHeight();
                bmp = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
            }
        }

        return bmp;
    }

    public int getOrientation() {
        return orientation;
    }
}

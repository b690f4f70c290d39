/*
 * Resizes bitmaps and writes them as JPEG or PNG files. getScaleRatio fixes the size that
 * saveThumbnail(String, Bitmap) passes to the sized saveBitmap, which scales, writes through the
 * plain saveBitmap and frees the scaled copy. A failed write is only logged, and the path is
 * returned either way.
 */
package com.belrazo.binder.ui.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Scaling, saving and marking bitmaps.
 */
public class ImageUtils {
    private static final String TAG = ImageUtils.class.getSimpleName();
    /**
     * Longest side of an image thumbnail in a list
     */
    private static final int THUMBNAIL_MAX_SIDE = 400;

    private ImageUtils() {
    }

    /**
     * Factor that brings the longer side down to the thumbnail size; images that fit keep 1.
     * E.g. 800 x 600 gives 0.5.
     */
    public static float getScaleRatio(int width, int height) {
        int longer = Math.max(width, height);
        // E.g. 300 x 200 fits and gives 1; 1000 x 250 gives 0.4.
        return longer > THUMBNAIL_MAX_SIDE ? (float) THUMBNAIL_MAX_SIDE / longer : 1f;
    }

    /**
     * Scales down to fit in maxWidth x maxHeight, keeping the aspect ratio; a bitmap that fits is
     * returned as it is.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) {
            return bitmap;
        }
        // The smaller ratio keeps both sides inside the box; e.g. 1000 x 500 into 400 x 400 gives
        // 0.4 and 400 x 200.
        float ratio = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        // Each side is at least 1 px, as rounding a very thin image can reach 0, which
        // createScaledBitmap rejects.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
    }

    /**
     * JPEG bytes of the bitmap
     */
    public static byte[] toByteArray(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 is fixed; a failed compress is not detected and gives whatever bytes were
        // written.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * A new file name in the user's temporary folder
     */
    public static File createTempFile() {
        File dir = new File(BinderAppDelegate.getUserTmpFolder());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Only a name is made, the file itself is not created; two calls in the same millisecond
        // give the same name.
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * Writes the bitmap as PNG for a .png file and as JPEG at the quality otherwise.
     */
    public static void saveBitmap(Bitmap bitmap, File file, int quality) {
        if (bitmap == null || file == null) {
            return;
        }
        // PNG is lossless and ignores quality; the name is lower-cased with the default locale.
        Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, quality, out);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmap(), cannot write {}", file);
        }
    }

    /**
     * Saves the bitmap scaled to width x height.
     *
     * @return the path of the file
     */
    public static String saveBitmap(Bitmap bitmap, File file, int width, int height, int quality) {
        // The target size need not keep the aspect ratio; saveThumbnail(String, Bitmap) passes one
        // that does.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), true);
        saveBitmap(scaled, file, quality);
        // createScaledBitmap gives back the source itself when the size already matches, and
        // recycling that would empty the caller's bitmap.
        if (scaled != bitmap) {
            scaled.recycle();
        }
        return file.getAbsolutePath();
    }

    public static String saveThumbnail(Bitmap bitmap, File file, int width, int height, int quality) {
        return saveBitmap(bitmap, file, width, height, quality);
    }

    /**
     * Saves a thumbnail of the bitmap in the folder.
     *
     * @return the path of the thumbnail
     */
    public static String saveThumbnail(String folder, Bitmap bitmap) {
        // E.g. 800 x 600 gives a ratio of 0.5 and a 400 x 300 JPEG at quality 85.
        float ratio = getScaleRatio(bitmap.getWidth(), bitmap.getHeight());
        File file = new File(folder, "thumb_" + System.currentTimeMillis() + ".jpg");
        return saveBitmap(bitmap, file, Math.round(bitmap.getWidth() * ratio),
                Math.round(bitmap.getHeight() * ratio), 85);
    }

    /**
     * A copy of the image with the watermark drawn in its bottom right corner
     */
    public static Bitmap addWatermark(Bitmap image, Bitmap watermark) {
        // The copy is mutable so the canvas can draw on it; the input image stays unchanged and is
        // not recycled.
        Bitmap result = image.copy(Bitmap.Config.ARGB_8888, true);
        if (watermark != null) {
            Canvas canvas = new Canvas(result);
            // Right and bottom edges line up; a watermark larger than the image gets negative
            // offsets and is clipped.
            canvas.drawBitmap(watermark, result.getWidth() - watermark.getWidth(),
                    result.getHeight() - watermark.getHeight(), null);
        }
        return result;
    }
}

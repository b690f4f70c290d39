/*
 * Writes Android bitmaps to image files and returns each file's absolute path, or null when
 * nothing was written. The thumbnail helpers make a scaled copy first, save it through saveBitmap,
 * then recycle the copy. The caller's bitmap is recycled only when saveScaledThumbnail is given
 * srcMode 2.
 */
package com.belrazo.binder.ui.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtils {

    /**
     * Returns the saved path or null; a null or recycled original yields null and writes nothing.
     * With srcMode 2 the caller must not use originalImg afterwards.
     */
    public static String saveScaledThumbnail(Bitmap originalImg, int srcMode, File savedFile) {
        String path = null;

        if (originalImg != null && !originalImg.isRecycled()) {
            // Fits inside 380 by 336 with the ratio kept, e.g. 1000x500 scales by min(0.38, 0.672)
            // = 0.38 to 380x190.
            Bitmap thumbnail = scaleBitmap(originalImg, 380, 336);
            path = saveBitmap(thumbnail, true, CompressFormat.JPEG, savedFile);

            // if it's not the same bitmap with the 'originalImg'. We created a new bitmap in scaleBitmap().
            if (thumbnail != null && thumbnail != originalImg && !thumbnail.isRecycled()) {
                thumbnail.recycle();
                thumbnail = null;
            }

            // Not recycle the original image in save default thumbnail.
            if (srcMode == 2 && !originalImg.isRecycled()) {
                originalImg.recycle();
            }
        }

        return path;
    }

    public static String saveDefaultThumbnail(Bitmap originalImg) {
        // srcMode 0 leaves the caller's bitmap alive.
        return saveScaledThumbnail(originalImg, 0, ImageUtils.createTempFile());
    }

    /**
     * Uses the smaller axis ratio so both limits hold; small sources are enlarged too, e.g.
     * 190x168 with limits 380x336 gets scale 2.
     */
    private static Bitmap scaleBitmap(Bitmap source, int maxw, int maxh) {
        Bitmap scaledImg = null;

        if (source != null) {
            int width = source.getWidth();
            int height = source.getHeight();
            float sw = maxw / (width * 1F);
            float sh = maxh / (height * 1F);
            float scale = sw < sh ? sw : sh;
            Matrix mat = new Matrix();
            mat.setScale(scale, scale);
            scaledImg = Bitmap.createBitmap(source, 0, 0, width,
                    height, mat, true);
        }

        return scaledImg;
    }

    public static String scaleAndSave(Bitmap source, int width, int height) {
        String localName = null;

        // Stretches to exactly width by height without keeping the ratio or filtering.
        Bitmap scaledImg = Bitmap.createScaledBitmap(source, width, height, false);
        localName = saveToCache(scaledImg, true);

        // createScaledBitmap can return the source itself when the size already matches, and the
        // caller's source must stay usable.
        if (scaledImg != null && !scaledImg.isRecycled() && scaledImg != source) {
            scaledImg.recycle();
            scaledImg = null;
        }

        return localName;
    }


    public static String save50Thumbnail(Bitmap originalImg) {
        return scaleAndSave(originalImg, 50, 50);
    }

    public static String save100Thumbnail(Bitmap originalImg) {
        return scaleAndSave(originalImg, 100, 100);
    }

    public static String save200Thumbnail(Bitmap originalImg) {
        return scaleAndSave(originalImg, 200, 200);
    }

    public static String saveToCache(Bitmap originalImg, boolean bThumbnail) {
        String localName = null;
        File savedFile = ImageUtils.createTempFile();
        localName = saveBitmap(originalImg, bThumbnail, CompressFormat.JPEG, savedFile);

        return localName;
    }

    /**
     * Returns the path only when compress reports success; a null or recycled bitmap, a null file
     * or an I/O error gives null, with errors only printed.
     */
    public static String saveBitmap(Bitmap originalImg, boolean bThumbnail, CompressFormat fmt, File savedFile) {
        String fileName = null;
        if (originalImg != null && !originalImg.isRecycled() && savedFile != null) {
            OutputStream fs = null;

            try {
                fs = new FileOutputStream(savedFile);
                int choseQuality = 85;
                // Thumbnails get quality 90, other images 85.
                if (!bThumbnail) {
                    choseQuality = 85;
                } else {
                    choseQuality = 90;
                }
                boolean bRet = originalImg.compress(fmt, choseQuality, fs);
                fs.close();
                if (bRet) {
                    fileName = savedFile.getAbsolutePath();
                }
                return fileName;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fs != null) {
                    try {
                        fs.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            return null;
        } else {
            return null;
        }
    }
}

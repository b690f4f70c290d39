package com.belrazo.mxds;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * bitmap for rendering shared screen
 */
public class MXDSDataBitmap {
    private final static String TAG = MXDSDataBitmap.class.getSimpleName();

    private Bitmap mBitmap;
    private ByteBuffer mByteBuffer;

    /**
     * cleanup the bitmap, to release bitmap
     */
    public void cleanup() {
        releaseBuffer();
    }

    /**
     * get the width of screen bitmap
     * @return width of bitmap
     */
    public int getWidth() {
        if(mBitmap == null) {
            return 0;
        }
        return mBitmap.getWidth();
    }

    /**
     * get the height of screen bitmap
     * @return height of bitmap
     */
    public int getHeight() {
        if(mBitmap == null) {
            return 0;
        }
        return mBitmap.getHeight();
    }

    /**
     * get the screen bitmap, used for rendering
     * @return screen bitmap
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * create a screen bitmap with size,
     * and return the buffer.
     * The buffer can be used for attendee to captured screen
     * @param w bitmap width
     * @param h bitmap height
     * @return buffer of the bitmap
     */
    public ByteBuffer createBitmap(int w, int h){
        Log.d(TAG, "createBitmap Begin size(" + w + "," + h + ")");
        ByteBuffer byteBuffer = null;
        // A non-positive size drops only the buffer and returns null. The previous bitmap stays in
        // place.
        if(w > 0 && h > 0) {
            releaseBuffer();

            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // The buffer holds 4 bytes per pixel to match ARGB_8888, so copyPixelsFromBuffer fills
            // the whole bitmap. For example, 1280x720 needs 3,686,400 bytes.
            mByteBuffer = ByteBuffer.allocateDirect(w * h * 4);
            Log.d(TAG, "createBitmap End");
            byteBuffer = mByteBuffer;
        } else {
            mByteBuffer = null;
            System.gc();
        }
        return byteBuffer;
    }

    /**
     * update rect to monitor bitmap. the rect is the dirty region
     * of the bitmap.
     * @param rect dirty region that needed to be updated.
     */
    public void updateBitmap(Rect rect) {
        Log.d(TAG, "renderBitmapWithByteBuffer rect:" + rect.toString());
        // The whole buffer is copied regardless of the rect. rewind is needed because
        // copyPixelsFromBuffer reads from the current position.
        if(mByteBuffer != null && mBitmap != null) {
            mByteBuffer.rewind();
            mBitmap.copyPixelsFromBuffer(mByteBuffer);
        }
    }

    /**
     * release the bitmap buffer, and set bitmap to null.
     */
    private void releaseBuffer() {
        try {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = null;
            mByteBuffer = null;
            System.gc();
        } catch(Throwable e) {
            e.printStackTrace();
        } finally {
            mBitmap = null;
            mByteBuffer = null;
        }
    }
}

// Stand-in for the CameraView fork (not served): a plain view with no camera; it opens and closes but delivers no frames.
package com.google.android.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {

    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;

    /** Notified when the camera opens and closes. */
    public abstract static class Callback {
        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }
    }

    /** Receives preview frames; cameraType 1 means raw YUV data. */
    public interface PreviewCallback {
        void onPreviewFrame(byte[] data, int cameraType, int previewWidth, int previewHeight, int displayOrientation);
    }

    private final List<Callback> callbacks = new ArrayList<>();
    private PreviewCallback previewCallback;
    private int facing = FACING_BACK;
    private boolean opened;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void start() {
        if (opened) {
            return;
        }
        opened = true;
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onCameraOpened(this);
        }
    }

    public void stop() {
        if (!opened) {
            return;
        }
        opened = false;
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onCameraClosed(this);
        }
    }

    public boolean isCameraOpened() {
        return opened;
    }

    public void setFacing(int facing) {
        // The library's CameraView switches an open camera to the new facing; this stub only
        // stores the value.
        this.facing = facing;
    }

    public int getFacing() {
        return facing;
    }

    public void addCallback(Callback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void setPreviewCallback(PreviewCallback callback) {
        this.previewCallback = callback;
    }
}

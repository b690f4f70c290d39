package com.belrazo.binder.ui.camera;

import android.graphics.Bitmap;
import android.view.View;

import com.google.android.cameraview.CameraView;

/**
 * Contract for a recorder that records clips, pauses and resumes, and joins the clips into one
 * video. Progress and frames are reported to the RecordingListener given to setFrameListener.
 */
public interface CameraController {
    /**
     * Recording Listener
     */
    public interface RecordingListener {
        public void onRecordingResumed();

        public void onRecordingFailed();

        public void onRecordingStarted();

        public void onRecordingPaused();

        /**
         * Reports where a finished clip was written and when its recording started.
         */
        void onClipSaved(String filePath, long startTime);

        Bitmap processFrame(Bitmap frame);
    }

    public void stopRecording();

    public void setCameraView(CameraView view);

    public void setOverlayView(View view);

    void setFrameListener(RecordingListener l);
    void startRecording(String file);
    void pauseRecording();
    void resumeRecording();

    public boolean isRecording();
    long getRecordedSize();
}

/*
 * Video of a meet. The Camera starts and stops local capture from a chosen facing, and leave quits
 * the video, each reporting through an ActionCallback.
 */
package com.belrazo.meetsdk;

/**
 * The video of a meet.
 */
public interface VideoSession {

    /**
     * The view that shows the meet's video. It is handed to the video engine on join.
     */
    interface VideoListener {
    }

    /**
     * The local camera of the video session.
     */
    interface Camera {
        CameraConfig.CameraFacing getCaptureSource();

        void start(CameraConfig.CameraFacing source, ActionCallback<Void> callback);

        void stop(ActionCallback<Void> callback);
    }

    Camera getCamera();

    void leave(ActionCallback<Void> callback);
}

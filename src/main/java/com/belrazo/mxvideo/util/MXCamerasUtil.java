/*
 * Reports which camera facings exist by scanning Android's camera list. The ids it returns are the
 * engine's fixed enum values, not the index of the camera that was found.
 */
package com.belrazo.mxvideo.util;

import android.hardware.Camera;

import com.belrazo.mxvideo.IMXAVConfig;

/**
 * Camera ids as the video engine counts them (IMXAVConfig.MXCameraType: front 0, back 1). An id
 * is INVALID (-1) when the device has no camera facing that way.
 */
public class MXCamerasUtil {

    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    public static int getFrontCameraId() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)
                ? IMXAVConfig.MXCameraType.FRONT.getValue() : IMXAVConfig.MXCameraType.INVALID.getValue();
    }

    public static int getBackCameraId() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK)
                ? IMXAVConfig.MXCameraType.BACK.getValue() : IMXAVConfig.MXCameraType.INVALID.getValue();
    }

    private static boolean hasCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Checks every index and stops at the first match. With zero cameras the loop never runs
        // and false is returned, so both getters give INVALID.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }
}

package com.belrazo.meetsdk;

public class CameraConfig {

    /**
     * The ordinals are the camera ids: CameraFacing.values()[cameraId] gives the facing of a
     * camera.
     */
    public enum CameraFacing {
        Front,
        Back
    }
}

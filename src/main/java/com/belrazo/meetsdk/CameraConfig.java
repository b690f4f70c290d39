/*
 * Names the cameras of the meet layer; each CameraFacing doubles as a numeric camera id.
 */
package com.belrazo.meetsdk;

public class CameraConfig {

    /**
     * The ordinals are the camera ids: CameraFacing.values()[cameraId] gives the facing of a
     * camera.
     */
    public enum CameraFacing {
        Front,
        Back;

        /**
         * The camera id of this facing; ids index values().
         */
        public int getId() {
            // Ids follow declaration order, so reordering the constants changes every id.
            return ordinal();
        }
    }
}

// Stand-in for the Tencent raster map SDK (not served): a marker on a map that draws nothing.
package com.tencent.mapsdk.raster.model;

public class Marker {
    private final MarkerOptions options;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    /** The info window can only show when the marker has a title. */
    public void showInfoWindow() {
        infoWindowShown = options.title != null;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}

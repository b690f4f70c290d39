// Stand-in for Google Places' GeoDataApi (not served): entry point of the place search that finds nothing.
package com.google.android.gms.location.places;

public final class Places {
    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    private Places() {
    }
}

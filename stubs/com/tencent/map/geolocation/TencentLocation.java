// Stand-in for the Tencent location SDK (its dex-built classes do not run on a JVM): a position fix.
package com.tencent.map.geolocation;

public interface TencentLocation {
    int ERROR_OK = 0;

    double getLatitude();

    double getLongitude();

    /** The address of the fix, or null when none is known. */
    String getAddress();
}

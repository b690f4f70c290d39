// Stand-in for the old Tencent lbssearch API (not served): reverse geocoding request.
package com.tencent.lbssearch.object.param;

import com.tencent.lbssearch.object.Location;

public class Geo2AddressParam {
    private Location location;

    public Geo2AddressParam location(Location location) {
        this.location = location;
        return this;
    }
}

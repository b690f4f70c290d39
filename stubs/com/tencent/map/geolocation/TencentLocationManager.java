// Stand-in for the Tencent location SDK (its dex-built classes do not run on a JVM): reports the
// device's position as Android's LocationManager gives it (GPS or network), with no address.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class TencentLocationManager {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static TencentLocationManager instance;

    private final LocationManager system;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<TencentLocationListener, LocationListener> listeners = new HashMap<>();

    private TencentLocationManager(Context context) {
        system = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TencentLocationManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Positions are reported as the device gives them, in any coordinate type. */
    public void setCoordinateType(int type) {
    }

    /**
     * Follows the enabled providers and reports the last known fix at once; 0 when located, 1 when
     * no provider can be used (off, or no location permission).
     */
    public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
        removeUpdates(listener);
        final LocationListener forward = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Every fix arrives with ERROR_OK and "OK", and onStatusUpdate is never called,
                // unlike the Tencent SDK, which also passes error codes and GPS, Wi-Fi and cell
                // status through these callbacks.
                listener.onLocationChanged(new Fix(location), TencentLocation.ERROR_OK, "OK");
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        Location last = null;
        try {
            for (String provider : PROVIDERS) {
                if (system != null && system.isProviderEnabled(provider)) {
                    system.requestLocationUpdates(provider, request.getInterval(), 0, forward, Looper.getMainLooper());
                    Location known = system.getLastKnownLocation(provider);
                    if (known != null && (last == null || known.getTime() > last.getTime())) {
                        last = known;
                    }
                }
            }
        } catch (SecurityException e) {
            system.removeUpdates(forward);
            return 1;
        }
        listeners.put(listener, forward);
        if (last != null) {
            final Location fix = last;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listeners.get(listener) == forward) {
                        forward.onLocationChanged(fix);
                    }
                }
            });
        }
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        LocationListener forward = listeners.remove(listener);
        if (forward != null && system != null) {
            system.removeUpdates(forward);
        }
    }

    private static final class Fix implements TencentLocation {
        private final Location location;

        Fix(Location location) {
            this.location = location;
        }

        @Override
        public double getLatitude() {
            return location.getLatitude();
        }

        @Override
        public double getLongitude() {
            return location.getLongitude();
        }

        @Override
        public String getAddress() {
            return null;
        }
    }
}

/*
 * Shows a Tencent map in a location page, centred on the coordinates in the page's geo_location
 * tag, with a pin whose info window shows the title and address. The map view is built in the
 * constructor and added when the container attaches. initMap then reads the page from the view tag
 * and calls getLocation, which parses the JSON and drives moveCameraTo and showLocation. Host
 * lifecycle calls are forwarded to the map view, and captureBitmap renders it to a standalone
 * bitmap.
 */
package com.belrazo.binder.ui.location.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.page.location.AbsLocationPageContainer;
import com.belrazo.binder.ui.util.JsonUtils;
import com.belrazo.util.Log;
import com.tencent.mapsdk.raster.model.BitmapDescriptor;
import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.map.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MapPageView extends AbsLocationPageContainer {
    private static final String TAG = MapPageView.class.getSimpleName();
    private MapView mapView;
    private TencentMap tencentMap;
    /**
     * Decoded on the first getLocation call and reused as the marker icon.
     */
    private Bitmap pinBitmap;
    /**
     * Set once a marker is added; while it is non-null, getLocation skips reparsing, so
     * re-attaching does not stack duplicate pins.
     */
    private Marker marker;

    public MapPageView(Context context) {
        super(context);
        createMapView();
    }

    private void createMapView() {
        mapView = new MapView(getContext());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // -1 is MATCH_PARENT for both sizes; the margins inset the map by one action bar height at
        // the top and at the bottom.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
        int height = (int) getResources().getDimension(R.dimen.action_bar_height);
        layoutParams.setMargins(0, height, 0, height);
        mapView.setLayoutParams(layoutParams);
        // A later attach only refreshes the layout params, since adding a view that already has a
        // parent throws; index 0 puts the map behind the other children.
        if (mapView.getParent() == null) {
            super.addView(mapView, 0);
        }

        initMap();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mapView != null) {
            mapView.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    private void initMap() {
        if (mapView != null) {
            tencentMap = mapView.getMap();
            tencentMap.setZoom(15);
        }

        // The page to show is expected in the view tag; a null tag makes getLocation return before
        // placing anything.
        page = (Page) super.getTag();
        getLocation();
    }

    private void getLocation() {
        if (pinBitmap == null) {
            pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.location_pin);
        }
        if (marker == null) {
            if (tencentMap == null) {
                tencentMap = mapView.getMap();
            }
            if (page == null) {
                return;
            }
            Map<String, String> pageTags = page.getPageTags();
            if (pageTags == null) {
                return;
            }
            // Expected shape: a JSON object with optional title and address strings and a location
            // object holding numeric lat and lng.
            String geoLocation = pageTags.get("geo_location");
            if (TextUtils.isEmpty(geoLocation)) {
                Log.e(TAG, "getLocation() geoLocation null ");
                return;
            }

            Map<String, Object> location = JsonUtils.jsonToMap(geoLocation);
            if (location == null) {
                Log.e(TAG, "getLocation() map null ");
                return;
            }

            String title = (String) location.get("title");
            String address = (String) location.get("address");

            Object locObj = location.get("location");
            // If lat or lng is missing, the JSONException is printed and any unread value stays 0,
            // so the camera still moves; for example, lat read but lng missing gives (lat, 0).
            double lat = 0;
            double lng = 0;
            // Relies on jsonToMap leaving the nested location value as a JSONObject; any other
            // type logs an error and returns with no marker.
            if (locObj instanceof JSONObject) {
                try {
                    lat = ((JSONObject) locObj).getDouble("lat");
                    lng = ((JSONObject) locObj).getDouble("lng");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "getLocation() ! location instanceof JSONObject ");
                return;
            }
            LatLng latLng = new LatLng(lat, lng);
            moveCameraTo(latLng);
            showLocation(latLng, title, address);
        }
    }

    private void moveCameraTo(LatLng latLng) {
        if (tencentMap == null || latLng == null) {
            return;
        }
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng)
                .zoom(15)
                .build();

        tencentMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    private void showLocation(LatLng latLng, String title, String address) {
        if (tencentMap == null || latLng == null) {
            return;
        }

        // Each empty field borrows the other: title "Cafe" with an empty address shows "Cafe" as
        // both the title and the snippet.
        if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(address)) {
            title = address;
        } else if (!TextUtils.isEmpty(title) && TextUtils.isEmpty(address)) {
            address = title;
        }
        // With neither text there is nothing to show, so a plain pin is added without an info
        // window.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(address)) {
            marker = tencentMap.addMarker(new MarkerOptions().position(latLng).icon(new BitmapDescriptor(pinBitmap)));
        } else {
            marker = tencentMap.addMarker(new MarkerOptions().title(title).snippet(address).position(latLng).icon(new BitmapDescriptor(pinBitmap)));
            if (!marker.isInfoWindowShown()) {
                marker.showInfoWindow();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The inherited detector sees the event here only for logging; its result does not change
        // whether the touch is intercepted.
        if (gestureDetector.onTouchEvent(event)) {
            Log.d(TAG, "onInterceptTouchEvent gesture is detected");
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public Bitmap captureBitmap() {
        Bitmap cacheBitmap = null;
        try {
            mapView.clearFocus();
            mapView.setPressed(false);

            // The caching flag and background colour saved here are restored before both normal
            // returns below.
            boolean willNotCache = mapView.willNotCacheDrawing();
            mapView.setWillNotCacheDrawing(false);

            // Reset the drawing cache background color to fully transparent
            // for the duration of this operation
            int color = mapView.getDrawingCacheBackgroundColor();
            mapView.setDrawingCacheBackgroundColor(0);

            // A cache built with a non-zero background is discarded, so the rebuild uses the
            // transparent one.
            if (color != 0) {
                mapView.destroyDrawingCache();
            }
            mapView.buildDrawingCache();
            cacheBitmap = mapView.getDrawingCache();
            if (cacheBitmap == null) {
                mapView.setWillNotCacheDrawing(willNotCache);
                mapView.setDrawingCacheBackgroundColor(color);
                return null;
            }

            // Copied because destroyDrawingCache on the next line releases the cache bitmap.
            Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
            mapView.destroyDrawingCache();
            mapView.setWillNotCacheDrawing(willNotCache);
            mapView.setDrawingCacheBackgroundColor(color);

            return bitmap;
        } catch (Exception e) {
            // Any exception during capture is logged and the method returns null.
            Log.e(TAG, "create map error=" + e.getMessage());
        }

        return null;
    }


}

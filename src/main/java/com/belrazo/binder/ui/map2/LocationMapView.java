/*
 * Shows a page's stored location on a map and can take a snapshot of it. The map view is made in
 * the constructor and added the first time the container attaches. On attach, setupMap reads the
 * page from the view tag and places the camera and a pin once. The host's lifecycle calls go on to
 * the map view, which it needs to draw and free its resources. captureBitmap copies the map view's
 * drawing cache and then restores its cache settings.
 */
package com.belrazo.binder.ui.map2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.com.betalk.R;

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

public class LocationMapView extends AbsLocationPageContainer {
    private final static String TAG = LocationMapView.class.getSimpleName();
    private TencentMap map;
    private MapView mapView;
    private Bitmap pinBitmap;
    /**
     * Stays null until the first pin is placed; getLocation checks it so the pin is added only
     * once.
     */
    private Marker marker;

    public LocationMapView(Context context) {
        super(context);
        initMapView();
    }

    private void initMapView() {
        mapView = new MapView(getContext());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The top and bottom margins equal the action bar height, so the map sits between the
        // bars.
        int padding = (int) getResources().getDimension(R.dimen.action_bar_height);
        lps.setMargins(0, padding, 0, padding);
        mapView.setLayoutParams(lps);
        // Attach can happen more than once, and the map view can have only one parent, so it is
        // added only once, under the other children at index 0.
        if (mapView.getParent() == null) {
            super.addView(mapView, 0);
        }

        setupMap();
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

    private void setupMap() {
        if (mapView != null) {
            map = mapView.getMap();
            map.setZoom(15);
        }
        // The page comes from the view tag, which must be set before attach or no location is
        // shown.
        page = (Page) super.getTag();
        getLocation();
    }

    private void getLocation() {
        if (pinBitmap == null) {
            pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.location_pin);
        }
        if (marker == null) {
            // This covers the case where setupMap did not get the map.
            if (map == null) {
                map = mapView.getMap();
            }

            if (page != null) {
                Map<String, String> tags = page.getPageTags();
                if (tags != null) {
                    String strLocation = tags.get("geo_location");
                    if (TextUtils.isEmpty(strLocation)) {
                        Log.e(TAG, "getLocation() geoLocation null ");
                    } else {
                        // This local map holds the parsed JSON and hides the map field until the
                        // end of the block.
                        Map<String, Object> map = JsonUtils.parse(strLocation);
                        if (map == null) {
                            Log.e(TAG, "getLocation() map null ");
                        } else {
                            String title = (String) map.get("title");
                            String address = (String) map.get("address");
                            Object o = map.get("location");
                            if (o instanceof JSONObject) {
                                // Both values start at 0, so if a key is missing its value stays 0
                                // and the pin is still placed.
                                double lat = 0;
                                double lng = 0;
                                try {
                                    lat = ((JSONObject) o).getDouble("lat");
                                    lng = ((JSONObject) o).getDouble("lng");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                LatLng latLng = new LatLng(lat, lng);
                                moveCamera(latLng);
                                addMarker(latLng, title, address);
                            } else {
                                Log.e(TAG, "getLocation() ! location instanceof JSONObject ");
                            }
                        }
                    }
                }
            }
        }
    }

    private void moveCamera(LatLng latLng) {
        if (map != null && latLng != null) {
            CameraPosition campo = new CameraPosition.Builder().target(latLng).zoom(15.f).build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(campo));
        }
    }

    private void addMarker(LatLng latLng, String title, String snippet) {
        if (map != null && latLng != null) {
            // One missing label is filled from the other. A title of "Cafe" with no address gives
            // "Cafe" as both title and snippet.
            if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(snippet)) {
                title = snippet;
            } else if (!TextUtils.isEmpty(title) && TextUtils.isEmpty(snippet)) {
                snippet = title;
            }
            // With no label at all, only the pin is added and no info window opens.
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(snippet)) {
                marker = map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .icon(new BitmapDescriptor(pinBitmap)));
            } else {
                marker = map.addMarker(new MarkerOptions()
                        .title(title)
                        .snippet(snippet)
                        .position(latLng)
                        .icon(new BitmapDescriptor(pinBitmap)));
                if (!marker.isInfoWindowShown()) {
                    marker.showInfoWindow();
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The detector is fed every touch, but its result only logs. The event is always passed on
        // to the superclass.
        if (gestureDetector.onTouchEvent(event)) {
            Log.d(TAG, "onInterceptTouchEvent gesture is detected");
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public Bitmap captureBitmap() {
        Bitmap output = null;

        try {
            mapView.clearFocus();
            mapView.setPressed(false);
            // The current cache settings are saved so they can be restored on both return paths.
            boolean willNotCache = mapView.willNotCacheDrawing();
            mapView.setWillNotCacheDrawing(false);
            int color = mapView.getDrawingCacheBackgroundColor();
            mapView.setDrawingCacheBackgroundColor(0);
            // A cache built with a different background color is thrown away, so the new one uses
            // color 0.
            if (color != 0) {
                mapView.destroyDrawingCache();
            }

            mapView.buildDrawingCache();
            // The drawing cache may be unavailable, in which case no capture is made
            Bitmap cacheBitmap = mapView.getDrawingCache();
            // Settings are restored before returning null when there is no bitmap.
            if (cacheBitmap == null) {
                mapView.setWillNotCacheDrawing(willNotCache);
                mapView.setDrawingCacheBackgroundColor(color);
                return null;
            }
            // The bitmap is copied before destroyDrawingCache, which frees the cached bitmap.
            output = Bitmap.createBitmap(cacheBitmap);

            mapView.destroyDrawingCache();

            mapView.setWillNotCacheDrawing(willNotCache);
            mapView.setDrawingCacheBackgroundColor(color);

        } catch (Exception e) {
            // Any failure gives a null capture; on this path the cache settings are not restored.
            Log.e(TAG, "create map error=" + e.getMessage());
            return null;
        }

        return output;
    }

}

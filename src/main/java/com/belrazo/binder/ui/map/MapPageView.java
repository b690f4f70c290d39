/*
 * Shows a Google map inside a page container, centred on and pinned at the location stored in the
 * page's "geo_location" tag. When the view is attached, the map view is inserted behind the other
 * children, the page is read from the view's tag, and the map is requested asynchronously.
 * onMapReady then sets up the map and the pin icon, parses the tag, moves the camera and adds a
 * marker. Lifecycle calls are passed on to the MapView, and captureBitmap snapshots it through the
 * drawing cache.
 */
package com.belrazo.binder.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.page.location.AbsLocationPageContainer;
import com.belrazo.binder.ui.util.JsonUtils;
import com.belrazo.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MapPageView extends AbsLocationPageContainer implements OnMapReadyCallback {
    private static final String TAG = MapPageView.class.getSimpleName();
    private GoogleMap googleMap;
    private UiSettings uiSettings;
    private MapView mapView;
    private Marker marker;

    /**
     * Stays null until onMapReady, so addMarker does nothing before the map is ready.
     */
    private BitmapDescriptor pinIcon = null;
    
    public MapPageView(Context context) {
        super(context);
        initMapView();
    }

    private void initMapView() {
        mapView = new MapView(getContext());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // add map view
        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        int actionBarSize = (int)getResources().getDimension(R.dimen.action_bar_height);
        // Leaves a strip of action_bar_height at both the top and the bottom; the map fills the
        // space between them.
        lps.setMargins(0, actionBarSize, 0, actionBarSize);
        mapView.setLayoutParams(lps);
        // A view can have only one parent, so this check stops a second attach from adding the
        // same MapView again, which would throw IllegalStateException.
        if (mapView.getParent() == null) {
            // Index 0 puts the map below all other children, so it is drawn first and sits
            // underneath them.
            super.addView(mapView, 0);
        }

        // Runs on every attach, so the page is read from the tag again each time.
        initMap();
    }
    
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Maps are initialized before BitmapDescriptorFactory is used below, because that factory
        // can't be used until they are.
        MapsInitializer.initialize(getContext());
        this.googleMap = googleMap;
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        this.uiSettings = this.googleMap.getUiSettings();
        this.uiSettings.setAllGesturesEnabled(true);

        pinIcon = BitmapDescriptorFactory.fromResource(R.drawable.location_pin);

        // show location
        getLocation();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != mapView) {
            mapView.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != mapView) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != mapView) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mapView) {
            mapView.onDestroy();
        }
    }
    
    private void initMap() {
        // A null tag leaves page null, and getLocation then returns at once; a tag that is not a
        // Page throws ClassCastException here.
        page = (Page) super.getTag();
        
        if (mapView != null) {
            // Returns at once; onMapReady is called back later, when the map is ready.
            mapView.getMapAsync(this);
        }
    }
    
    private void getLocation() {
        if(page == null) {
            return;
        }
        
        Map<String, String> map = page.getPageTags();
        if (map == null) {
            return;
        }
        
        // Expected shape, for example
        // {"title":"T","address":"A","location":{"lat":48.2,"lng":16.37}}, which gives a pin and
        // camera target at 48.2, 16.37.
        String geoLocationString = map.get("geo_location");
        if (TextUtils.isEmpty(geoLocationString)) {
            Log.e(TAG, "getLocation() geoLocation null ");
            return;
        }

        Map<String, Object> geoLocation = JsonUtils.jsonToMap(geoLocationString);
        // A null result is only logged, and no camera move or marker follows.
        if (geoLocation == null) {
            Log.e(TAG, "getLocation() map null ");
        } else {
            // These casts throw ClassCastException if title or address holds a value that is not a
            // String.
            String title = (String) geoLocation.get("title");
            String place = (String) geoLocation.get("address");
            Object object = geoLocation.get("location");
            // The coordinates are used only when "location" comes back as a JSONObject.
            if (object instanceof JSONObject) {
                // If reading "lat" fails, both values stay 0.0; if only "lng" fails, lat keeps its
                // value and lng is 0.0. The camera and marker still move to that point.
                double lat = 0.0D;
                double lng = 0.0D;
                try {
                    lat = ((JSONObject) object).getDouble("lat");
                    lng = ((JSONObject) object).getDouble("lng");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                LatLng latLng = new LatLng(lat, lng);
                moveCamera(latLng);
                addMarker(latLng, title, place);

            } else {
                Log.e(TAG, "getLocation() ! location instanceof JSONObject ");
            }

        }
    }
    
    private void moveCamera(LatLng latLng) {
        if (googleMap != null && latLng != null) {
            // Fixed zoom of 15; moveCamera jumps there without animation.
            CameraPosition loc = (new CameraPosition.Builder()).target(latLng).zoom(15.0F).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(loc));
        }
    }
    
    private void addMarker(LatLng latLng, String title, String snippet) {
        if (googleMap != null && latLng != null && pinIcon != null) {

            // When only one of the two texts is present, it fills both. For example, title null
            // and snippet "A" become title "A" and snippet "A".
            if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(snippet))
                title = snippet;
            else if (!TextUtils.isEmpty(title) && TextUtils.isEmpty(snippet))
                snippet = title;

            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(snippet)) {
                marker = googleMap.addMarker(new MarkerOptions().position(latLng).icon(pinIcon));
            } else {
                marker = googleMap.addMarker(new MarkerOptions()
                        .title(title)
                        .snippet(snippet)
                        .position(latLng).icon(pinIcon));
            }

            marker.showInfoWindow();
            // The listener toggles the stored marker field, not the one passed in. Returning false
            // keeps the map's default marker-click behaviour as well.
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    if (MapPageView.this.marker.isInfoWindowShown()) {
                        MapPageView.this.marker.hideInfoWindow();
                    } else {
                        MapPageView.this.marker.showInfoWindow();
                    }

                    MapPageView.this.mapView.invalidate();

                    return false;
                }
            });
        }
    }    
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // gestureDetector comes from the superclass, and its result is only logged. Whether the
        // touch is intercepted is still decided by super.
        if(gestureDetector.onTouchEvent(event)) {

            Log.d(TAG, "onInterceptTouchEvent gesture is detected");
        }
        
        return super.onInterceptTouchEvent(event);   
        
    }
    
    @Override
    public Bitmap captureBitmap() {
        Bitmap bitmap = null;
        
        try {
            // Clears focus and pressed state so they don't show up in the snapshot.
            mapView.clearFocus();
            mapView.setPressed(false);
            // The caller's cache settings are saved here and restored on both return paths below.
            boolean willNotCache = mapView.willNotCacheDrawing();
            mapView.setWillNotCacheDrawing(false);
            int color = mapView.getDrawingCacheBackgroundColor();
            mapView.setDrawingCacheBackgroundColor(0);
            // A cache built with another background colour is thrown away, so buildDrawingCache
            // makes a new one on background 0.
            if (color != 0) {
                mapView.destroyDrawingCache();
            }
            mapView.buildDrawingCache();
            Bitmap cacheBitmap = mapView.getDrawingCache();
            // no drawing cache is available, so restore the settings and return null
            if (cacheBitmap == null) {
                mapView.setWillNotCacheDrawing(willNotCache);
                mapView.setDrawingCacheBackgroundColor(color);
                return null;
            }
            // The cache bitmap is copied because destroyDrawingCache on the next line frees it.
            bitmap = Bitmap.createBitmap(cacheBitmap);
            mapView.destroyDrawingCache();
            mapView.setWillNotCacheDrawing(willNotCache);
            mapView.setDrawingCacheBackgroundColor(color);
        } catch (Exception e) {
            // Any failure is logged, and null is returned.
            Log.e(TAG, "create map error=" + e.getMessage());
        }

        return bitmap;
    }
}

// Stand-in for the Tencent raster map SDK (not served): map state (camera, markers) for a view that shows no map.
package com.tencent.tencentmap.mapsdk.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class TencentMap {

    public interface OnMapCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);

        void onCameraChangeFinish(CameraPosition cameraPosition);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);
    }

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10);
    private OnMapCameraChangeListener cameraChangeListener;

    TencentMap(MapView view) {
        this.view = view;
    }

    public void setZoom(int zoom) {
        moveTo(new CameraPosition(camera.getTarget(), zoom));
    }

    public void animateTo(LatLng target) {
        moveTo(new CameraPosition(target, camera.getZoom()));
    }

    public void moveCamera(CameraUpdate update) {
        moveTo(update.position);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clearAllOverlays() {
        markers.clear();
    }

    public void setOnMapCameraChangeListener(OnMapCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    /** There are no tiles to load, so the map reports itself loaded once the view has been laid out. */
    public void setOnMapLoadedListener(final OnMapLoadedListener listener) {
        if (listener != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    listener.onMapLoaded();
                }
            });
        }
    }

    /** Delivers what the map view currently draws, or null when it has no size yet. */
    public void getScreenShot(OnScreenShotListener listener) {
        Bitmap bitmap = null;
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
        }
        listener.onMapScreenShot(bitmap);
    }

    private void moveTo(CameraPosition position) {
        // Every move takes effect at once: animateTo does not animate, and the listener gets
        // exactly one onCameraChange and then onCameraChangeFinish, where the Tencent map reports
        // changes during the animation and finishes after it.
        camera = position;
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(position);
            cameraChangeListener.onCameraChangeFinish(position);
        }
    }
}

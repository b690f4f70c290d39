/*
 * Lets the user pick a place on a Tencent map. The map center, marked by a pin, is the selected
 * place; it is kept in selectedPlace and pushed to the FeedOwner presenter. Location fixes move
 * the camera, and each settled camera move that is not ignored reverse-geocodes the center when
 * needed and starts a nearby search. A nearby search runs as an AsyncTask that posts the point to
 * a Handler and blocks in wait() until all six keyword searches have answered; the last answer
 * then sorts the places, shows them and notifies the task. The flags autoLocate and
 * locationPending and the counter ignoreCameraCount are shared by these callbacks and decide
 * whether a camera move changes the selected place.
 */
package com.belrazo.binder.ui.map2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewStub;

import cn.com.betalk.R;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.ui.location.AutocompleteAdapterBase;
import com.belrazo.binder.ui.location.LocationPickerFragment;
import com.belrazo.binder.ui.location.FeedItem;
import com.belrazo.binder.ui.location.FeedOwner;
import com.belrazo.binder.ui.pager2.SearchView;
import com.belrazo.binder.ui.util.ImageUtils;
import com.belrazo.util.Log;
import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.Location;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.param.SearchParam;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;
import com.tencent.lbssearch.object.result.SearchResultObject;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.mapsdk.raster.model.BitmapDescriptor;
import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.http.Header;

/**
 * The fragment drives this SearchView through lifecycle calls, and it listens to its own location
 * updates and camera moves.
 */
public class MapLocationPicker implements View.OnClickListener,
        SearchView, TencentLocationListener, TencentMap.OnMapCameraChangeListener {
    /**
     * Activity of the fragment, set in onCreate. initMap and every search request use it, so
     * onCreate must run before onViewCreated.
     */
    private Context context                         = null;
    private Fragment fragment                       = null;
    private FeedOwner presenter                        = null;
    private static final String TAG                 = MapLocationPicker.class.getSimpleName();
    private MapView mapView;
    private TencentMap tencentMap                   = null;
    private Bitmap myLocationIcon                   = null;
    private Bitmap centerPinIcon                    = null;
    /**
     * Latest device fix, null until the first successful location update. While it is null no
     * my-location marker is drawn and nearby places get no distance.
     */
    private LatLng myLatLng                         = null;
    /**
     * When true, a settled camera move copies the map center into selectedPlace and geocodes it.
     * Location fixes, moveToCurrentLocation, ignoreNextCameraMove and selectSuggestion clear it,
     * and onCameraChangeFinish sets it back to true after each move.
     */
    public boolean autoLocate                      = true;
    private TencentLocationManager locationManager = null;
    private TencentLocation lastLocation;
    /**
     * Set when the camera is sent to the device position. It forces a geocode of the next settled
     * center even with autoLocate false, and it is cleared when that geocode answers or fails.
     */
    private boolean locationPending                = false;
    /**
     * The place currently chosen; updateLocationUI hands it to the presenter.
     */
    FeedItem selectedPlace                         = new FeedItem();
    /**
     * City from the latest reverse geocode. search limits keyword searches to this region.
     */
    private String city                             = "";
    /**
     * Count of upcoming settled camera moves to skip entirely, with no geocode and no nearby
     * search. Raised by ignoreNextCameraMove and reset to 0 in onResume.
     */
    public int ignoreCameraCount                   = 0;
    /**
     * Keywords for the nearby search. Each keyword gets its own request, and the array length,
     * six, is the number of answers searchNearby waits for before it shows places.
     */
    private String[] poiCategories                  = new String[] {
            "写字楼",
            "酒店",
            "学校",
            "小区",
            "商店",
            "银行"
    };
    // location request levels
    private static final int[] REQUEST_LEVELS = new int[]{
            0,
            1,
            3,
            4
    };
    /**
     * Second entry of REQUEST_LEVELS, value 1, passed as it is to the location request.
     */
    private int requestLevel = REQUEST_LEVELS[1];
    public  AutocompleteAdapterBase placeAdapter;
    /**
     * Latest nearby search task. Each callback in searchNearby compares the task's searchId with
     * its own id, so only answers to the current search can notify it and show places.
     */
    private NearbySearchTask nearbyTask           = null;
    /**
     * Source of search ids. Each new NearbySearchTask pre-increments it, so ids run 1, 2, 3 and
     * never repeat within this object.
     */
    private long nearbySearchCount                = 0;
   //nearby search id -> whether that search was cancelled
    private HashMap<Long, Boolean> cancelledThreads = new HashMap<Long, Boolean>();
    /**
     * Bound to the looper of the thread that builds this object. For message what 1 it runs
     * searchNearby on that thread, while the task's worker thread blocks.
     */
    private Handler handler                         = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    searchNearby(msg);
                    break;
            }
        }
    };

    @Override
    public void onAttach(LocationPickerFragment fragment) {
    }

    @Override
    public void onDetach(LocationPickerFragment fragment) {
        // Detaching tears down the map and the bitmaps, and stops any running nearby task.
        releaseResources((LocationPickerFragment)fragment);
    }

    @Override
    public void onDestroy(LocationPickerFragment fragment) {
    }

    @Override
    public void setPresenter(FeedOwner presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCreate(LocationPickerFragment fragment, Bundle savedInstanceState) {
        this.fragment = fragment;
        context = fragment.getActivity();
    }

    @Override
    public void onViewCreated(LocationPickerFragment fragment, View view, Bundle savedInstanceState) {
        // The map layout is inflated into the stub only here, so mapView and tencentMap stay null
        // until this runs.
        ViewStub stub = (ViewStub) view.findViewById(R.id.mx_map_view_stub);
        stub.setLayoutResource(R.layout.layout_map_view);
        View root = stub.inflate();
        initMap(root);
    }

    private void initMap(View view) {
        Log.d(TAG, "initMap");
        mapView = (MapView)view.findViewById(R.id.mx_qq_map);
        myLocationIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.mark_location);
        centerPinIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.location_pin);
        tencentMap = mapView.getMap();
        tencentMap.setOnMapCameraChangeListener(this);
        tencentMap.setZoom(15);
        locationManager = TencentLocationManager.getInstance(context);
        locationManager.setCoordinateType(1);
        // Tells the presenter that the map can be used once it has loaded, provided a presenter is
        // set by then.
        tencentMap.setOnMapLoadedListener(new TencentMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                Log.d(TAG, "onMapLoaded");
                if (presenter != null) {
                    presenter.setMapReady(true);
                }
            }
        });
        // The first fix from these updates moves the camera to the device.
        startLocationUpdates();
        // Created after the map so that onResume can hand it to the presenter.
        placeAdapter = new PlaceAutocompleteAdapter(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public void onResume(LocationPickerFragment fragment) {
        mapView.onResume();
        // The counter is reset so that moves marked before the pause do not swallow later moves.
        ignoreCameraCount = 0;
        // Before onViewCreated placeAdapter is null and nothing is attached.
        if (presenter != null && placeAdapter != null) {
            presenter.setSearchAdapter(placeAdapter);
        }
    }

    @Override
    public void onPause(LocationPickerFragment fragment) {
        mapView.onPause();
        // Removing this listener means no onLocationChanged call moves the camera while paused.
        stopLocationUpdates();
    }

    @Override
    public void onStop(LocationPickerFragment fragment) {
        mapView.onStop();
    }

    /**
     * Undoes initMap. It destroys the map view, recycles both marker bitmaps and cancels an
     * unfinished nearby task, which interrupts that task's wait.
     */
    public void releaseResources(LocationPickerFragment fragment) {
        mapView.onDestroy();
        this.fragment = null;
        if (myLocationIcon != null && !myLocationIcon.isRecycled()) {
            myLocationIcon.recycle();
        }
        if (centerPinIcon != null && !centerPinIcon.isRecycled()) {
            centerPinIcon.recycle();
        }
        if (nearbyTask != null && nearbyTask.getStatus() != AsyncTask.Status.FINISHED) {
            nearbyTask.cancel(true);
        }
    }

    @Override
    public void onActivityResult(LocationPickerFragment fragment, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Starts periodic location updates.
     */
    private void startLocationUpdates() {
        showProgress();
        Log.d(TAG, "startLocation");
        TencentLocationRequest request = TencentLocationRequest.create();
        // 5 × 60 × 1000 = 300000 ms, so one fix every five minutes.
        request.setInterval(5 * 60 * 1000);
        request.setRequestLevel(requestLevel);
        // The result code is only logged; each fix arrives in onLocationChanged with its own error
        // code.
        int resultCode = locationManager.requestLocationUpdates(request, this);
        Log.d(TAG, "startLocation resultCode:" + resultCode);
    }

    private void stopLocationUpdates() {
        locationManager.removeUpdates(this);
    }

    /**
     * Runs while the camera moves. All overlays are cleared and redrawn, so the pin stays on the
     * current center and the my-location marker stays on the last fix.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        Log.d(TAG, "onCameraChange");
        tencentMap.clearAllOverlays();
        if (myLatLng != null && myLocationIcon != null) {
            tencentMap.addMarker(new MarkerOptions().position(myLatLng).icon(new BitmapDescriptor(myLocationIcon)));
        }
        LatLng latLng = new LatLng(cameraPosition.getTarget().getLatitude(), cameraPosition.getTarget().getLongitude());
        if(latLng != null && centerPinIcon != null) {
            tencentMap.addMarker(new MarkerOptions().position(latLng).icon(new BitmapDescriptor(centerPinIcon)));
        }
    }

    /**
     * Does the same redraw as onCameraChange, then decides what the settled center means.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        Log.d(TAG, "onCameraChangeFinish");
        tencentMap.clearAllOverlays();
        if (myLatLng != null && myLocationIcon != null) {
            tencentMap.addMarker(new MarkerOptions().position(myLatLng).icon(new BitmapDescriptor(myLocationIcon)));
        }
        LatLng latLng = new LatLng(cameraPosition.getTarget().getLatitude(), cameraPosition.getTarget().getLongitude());
        if(latLng != null && centerPinIcon != null) {
            tencentMap.addMarker(new MarkerOptions().position(latLng).icon(new BitmapDescriptor(centerPinIcon)));
        }
        // A move marked by ignoreNextCameraMove is used up here. One count is spent, autoLocate
        // returns to true, and neither a geocode nor a nearby search runs. For example, two
        // ignoreNextCameraMove calls skip the next two settled moves.
        if (ignoreCameraCount > 0) {
            ignoreCameraCount--;
            autoLocate = true;
            return;
        } else {
            double lat = cameraPosition.getTarget().getLatitude();
            double lng = cameraPosition.getTarget().getLongitude();
            //take the map center as the selected place
            if(autoLocate) {
                // After a location fix or a suggestion, autoLocate is false, so the coordinates
                // those set are kept.
                selectedPlace.setLatitude(lat);
                selectedPlace.setLongitude(lng);
                updateLocationUI(true);
            }

            // The center is geocoded when the user moved the map or when the move went to the
            // device position. A move after selectSuggestion skips this unless locationPending is
            // still set.
            if(locationPending || autoLocate) {
                Geo2AddressParam param = new Geo2AddressParam().location(new Location()
                        .lat((float) lat).lng((float) lng));

                TencentSearch api = new TencentSearch(context);
                api.geo2address(param, new HttpResponseListener() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, BaseObject response) {
                        if (response != null) {
                            Geo2AddressResultObject oj = (Geo2AddressResultObject) response;
                            if (oj.result != null) {
                                // The title is cleared so that an earlier place name is not shown
                                // with this address. The city is stored for later keyword
                                // searches.
                                selectedPlace.setAddress(oj.result.address);
                                selectedPlace.setTitle("");
                                updateLocationUI(false);
                                city = oj.result.ad_info.city;
                                locationPending = false;
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                        Log.e(TAG, errorResponse);
                        // The flag is also cleared on failure, so a failed geocode does not force
                        // geocodes on later moves.
                        locationPending = false;
                    }
                });
            }
            // Restored after every move that is not ignored, so the next drag by the user selects
            // the center again.
            autoLocate = true;
            // Every settled move that is not ignored refreshes the nearby list, even when no
            // geocode ran.
            nearbySearch(cameraPosition.getTarget().getLatitude(), cameraPosition.getTarget().getLongitude());
        }
    }

    /**
     * Only fixes without an error are used. A fix records the device position and turns autoLocate
     * off and locationPending on. It sends the camera there, so the coming camera finish geocodes
     * without overwriting the fix. It also makes the fix the selected place.
     */
    @Override
    public void onLocationChanged(TencentLocation location, int error, String reason) {
        Log.d(TAG, "onLocationChanged");
        if (TencentLocation.ERROR_OK == error) {
            lastLocation = location;
            mapView.invalidate();
            myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            if (lastLocation != null) {
                autoLocate = false;
                locationPending = true;
                tencentMap.animateTo(myLatLng);
            }
            selectedPlace.setLatitude(location.getLatitude());
            selectedPlace.setLongitude(location.getLongitude());
            // The address from the fix is shown at once; the geocode after the camera settles
            // replaces it.
            selectedPlace.setAddress(location.getAddress());
            updateLocationUI(true);
            // This geocode only updates city and the autocomplete adapter's city.
            reverseGeocode(location.getLatitude(), location.getLongitude());
        }
    }

    @Override
    public void onStatusUpdate(String provider, int status, String description) {
        Log.d(TAG, "onStatusUpdate");
    }

    /**
     * Looks up the city for a point and passes it to the autocomplete adapter, leaving
     * selectedPlace as it is. Failures are only logged.
     */
    private void reverseGeocode(double lat, double lng) {
        // Coordinates are narrowed to float for the request, so the geocoded point can differ
        // slightly from the double value.
        Geo2AddressParam param = new Geo2AddressParam().location(new Location()
                .lat((float) lat).lng((float) lng));

        TencentSearch api = new TencentSearch(context);
        api.geo2address(param, new HttpResponseListener() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, BaseObject response) {
                if (response != null) {
                    Geo2AddressResultObject oj = (Geo2AddressResultObject) response;
                    if (oj.result != null) {
                        city = oj.result.ad_info.city;
                        if (placeAdapter != null) {
                            placeAdapter.setCity(city);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                Log.e(TAG, errorResponse);
            }
        });
    }

    /**
     * Starts a fresh nearby search at a point and replaces any unfinished one. The presenter
     * learns that a search started, and the loading indicator is shown.
     */
    private void nearbySearch(double lat, double lng) {
        Log.d(TAG, "nearbySearch");

        if (presenter != null) {
            presenter.onNearbySearchStart();
        }
        showProgress();
        // Interrupting the earlier task wakes it from wait(). Its search is then marked cancelled,
        // so late answers to its searches add no places.
        if (nearbyTask != null && nearbyTask.getStatus() != AsyncTask.Status.FINISHED) {
            nearbyTask.cancel(true);
        }
        //query nearby store/building in asynchronous http task
        nearbyTask = new NearbySearchTask(context);
        nearbyTask.execute(lat, lng);
    }

    /**
     * Starts the nearby search and waits until all category searches have answered.
     */
    class NearbySearchTask extends AsyncTask<Double, Integer, ArrayList<FeedItem>> {
        /**
         * The id is taken when the task is built. searchNearby keys the cancellation flag and its
         * final check on this id.
         */
        final long searchId = ++nearbySearchCount;

        NearbySearchTask(Context context) {
        }

        protected void onPreExecute() {

        }

        /**
         * Registers its search as not cancelled and hands the point to the handler. It then blocks
         * until the last category answer calls notify. Always returns null; the places reach the
         * presenter from the search callbacks.
         */
        protected ArrayList<FeedItem> doInBackground(Double... params) {
            Log.d(TAG, "NearbyHttpTask doInBackground");
            // params[0] is the latitude and params[1] the longitude, in the order nearbySearch
            // passes them.
            Location location = new Location().lat(params[0].floatValue()).lng(params[1].floatValue());
            // Registered before the message is sent, so the category callbacks find an entry for
            // this id.
            cancelledThreads.put(searchId, false);
            Message msg = new Message();
            msg.obj = location;
            msg.what = 1;
            Bundle bundle = new Bundle();
            bundle.putLong("threadId", searchId);
            msg.setData(bundle);
            // The handler's thread fires the category searches; this worker thread only waits.
            handler.sendMessage(msg);

            // The lock is taken on this task, where wait() runs. searchNearby notifies through
            // nearbyTask only while it still refers to this task.
            synchronized (this) {
                   try {
                        wait();
                   } catch (InterruptedException e) {
                       //when nearby search api is slow and user searchs another place, set previous nearby search cancelled
                       Log.w(TAG, "InterruptedException NearbyHttpTask cancel");
                       // Entries are keyed by the search id, which is unique to each task.
                       cancelledThreads.remove(searchId);
                       cancelledThreads.put(searchId, true);
                   }
            }

            return null;
        }

        protected void onProgressUpdate(Integer... values) {

        }

        /**
         * Hides the loading indicator once the wait ends normally. A cancelled task runs
         * onCancelled instead, so the newer task keeps the indicator.
         */
        protected void onPostExecute(ArrayList<FeedItem> result) {
            hideProgress();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d(TAG, "NearbyHttpTask onCancelled");
        }
    }

    /**
     * Sends one request per keyword: radius 1000 around the point, first page, up to 10 results.
     * Answers are collected in lists that all of its callbacks share. Each answer, success or
     * failure, adds one entry to countList, and the answer that brings it to six finishes the
     * search. Example: four successes with 10 places each and two failures give up to 40 places,
     * which are sorted and shown after the sixth answer.
     */
    private void searchNearby(Message msg) {
        final long threadId    = msg.getData().getLong("threadId");
        final ArrayList<FeedItem> mMXPlaceListData = new ArrayList<FeedItem>();
        final ArrayList<String> countList = new ArrayList<>();
        mMXPlaceListData.clear();
        countList.clear();
        Location location = (Location) msg.obj;
        for (int i = 0; i < poiCategories.length; i++) {
            SearchParam.Nearby nearBy = new SearchParam.Nearby().point(location).r(1000);
            SearchParam object = new SearchParam().keyword(poiCategories[i])
                    .boundary(nearBy)
                    .page_index(1)
                    .page_size(10);

            TencentSearch api = new TencentSearch(context);
            api.search(object, new HttpResponseListener() {


                @Override
                public void onSuccess(int statusCode, Header[] headers, BaseObject response) {
                    Log.d(TAG, "nearbySearch onSuccess {} ", countList.size());
                    // Answers for a search already marked cancelled add no places, but they still
                    // count.
                    Boolean isCancelled = cancelledThreads.get(threadId);
                    if (response != null && !isCancelled) {
                        SearchResultObject oj = (SearchResultObject) response;
                        if (oj.data != null) {
                            for (SearchResultObject.SearchResultData data : oj.data) {
                                FeedItem mxPlace = new FeedItem();
                                mxPlace.setTitle(data.title);
                                mxPlace.setAddress(data.address);
                                mxPlace.setLatitude(data.location.lat);
                                mxPlace.setLongitude(data.location.lng);
                                LatLng latLng = new LatLng(data.location.lat, data.location.lng);
                                // A distance is set only when a device fix exists.
                                if (myLatLng != null) {
                                    mxPlace.setDistance(mapView.getProjection().distanceBetween(myLatLng, latLng));
                                }

                                mMXPlaceListData.add(mxPlace);
                            }
                        }
                    }

                    countList.add("onSuccess");
                    // Only the current task's search finishes. The last answer of an older search
                    // neither notifies nor shows its places.
                    if (countList.size() >= poiCategories.length && nearbyTask.searchId == threadId) {
                        // Sorted by the natural order of FeedItem before they are shown.
                        Collections.sort(mMXPlaceListData);
                        // notify wakes the task that issued this search, if it is still current.
                        synchronized (nearbyTask) {
                            // notify requires holding the task's monitor, hence the synchronized
                            // block; without it Java throws IllegalMonitorStateException.
                            nearbyTask.notify();
                            showPlaces(mMXPlaceListData);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                    // A failure counts toward the six answers, so one failing keyword does not
                    // leave the task waiting.
                    countList.add("onFailure");
                    Log.e(TAG, "nearbySearch onFailure");

                    if (countList.size() >= poiCategories.length && nearbyTask.searchId == threadId) {
                        Collections.sort(mMXPlaceListData);
                        synchronized (nearbyTask) {
                            nearbyTask.notify();
                            showPlaces(mMXPlaceListData);
                        }
                    }
                    if (errorResponse != null) {
                        Log.e(TAG, errorResponse);
                    }
                }
            });
        }
    }

    /**
     * A null list or a missing presenter is ignored.
     */
    public void showPlaces(ArrayList<FeedItem> places) {
        if (places != null && presenter != null) {
            presenter.updatePlaces(places);
        }
    }

    /**
     * Moving the camera leads to a camera finish, which then handles the move according to
     * autoLocate and ignoreCameraCount.
     */
    @Override
    public void showPlace(FeedItem mxPlace) {
        if (mxPlace != null) {
            tencentMap.animateTo(new LatLng(mxPlace.getLatitude(), mxPlace.getLongitude()));
        }
    }

    /**
     * Makes the same camera move as a location fix: the settled center is geocoded but not copied
     * over selectedPlace. Does nothing before the map exists or before the first fix.
     */
    @Override
    public void moveToCurrentLocation() {
        if (tencentMap != null && myLatLng != null) {
            autoLocate = false;
            locationPending = true;
            tencentMap.animateTo(myLatLng);
        }
    }

    /**
     * Also clears autoLocate; the skipped move sets it back to true.
     */
    @Override
    public void ignoreNextCameraMove() {
        ignoreCameraCount++;//  if select place in search box,ignore this map move
        autoLocate = false;
    }

    @Override
    public void loadCurrentPlace(Context context, Callbacks.AsyncCallback<FeedItem> apiCallback) {

    }

    /**
     * Saves a map screenshot as a PNG, named with the current time in milliseconds, in the app
     * cache directory at quality 100, and saves a thumbnail. The presenter then gets both paths
     * and the capture-finished call, in that order.
     */
    @Override
    public void takeSnapshot() {
        tencentMap.getScreenShot(new TencentMap.OnScreenShotListener() {
            @Override
            public void onMapScreenShot(Bitmap bitmap) {
                Log.d(TAG, "Tencent Map onMapScreenShot");
                String path = context.getCacheDir().
                        getPath();
                String fileName = "Location_" + String.valueOf(System.currentTimeMillis());
                File output = new File(path, fileName + ".png");
                ImageUtils.saveBitmap(bitmap, output, 100);
                String thumbnailPath = ImageUtils.saveThumbnail(path, bitmap);
                if (presenter != null) {
                    presenter.onScreenshotTaken(output.getPath(), thumbnailPath);
                    presenter.onCaptureFinished();
                }
            }
        });
    }

    public void showProgress() {
        if (presenter != null) {
            presenter.showLoadingIndicator();
        }
    }

    public void hideProgress() {
        if (presenter != null) {
            presenter.hideLoadingIndicator();
        }
    }

    @Override
    //select an autocomplete suggestion
    public void selectSuggestion(int position) {
        // autoLocate goes false before the camera moves, so the settled center does not overwrite
        // the suggestion's coordinates.
        autoLocate = false;
        AutocompleteAdapterBase.AutocompleteItem item = placeAdapter.getItem(position);
        String.valueOf(item.id);
        Log.i(TAG, "Autocomplete item selected: " + item.title);
        selectedPlace.setTitle(item.title.toString());
        selectedPlace.setLatitude(item.lat);
        selectedPlace.setLongitude(item.lng);
        // The title also fills the address until the geocode below replaces it.
        selectedPlace.setAddress(item.title.toString());
        showPlace(selectedPlace);
        updateLocationUI(false);
        Geo2AddressParam param = new Geo2AddressParam().location(new Location()
                .lat((float) item.lat).lng((float) item.lng));
        TencentSearch api = new TencentSearch(context);
        // Only the address is refreshed; the suggestion's title is kept.
        api.geo2address(param, new HttpResponseListener() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, BaseObject response) {
                if(response != null) {
                    Geo2AddressResultObject oj = (Geo2AddressResultObject) response;
                    if (oj.result != null) {
                        selectedPlace.setAddress(oj.result.address);
                        updateLocationUI(false);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                Log.e(TAG, errorResponse);
            }
        });

    }

    /**
     * Keyword search limited to the city from the last geocode and widened beyond it per
     * autoExtend, first page of up to 20 results. The loading indicator is hidden only when a
     * result with data arrives; on failure only an error is logged.
     */
    @Override
    public void search(String keyword) {
        showProgress();
        new Location()
                .lat((float) selectedPlace.getLatitude()).lng((float) selectedPlace.getLongitude());
        SearchParam.Region region = new SearchParam.Region().poi(city).autoExtend(true);
        SearchParam object = new SearchParam().keyword(keyword)
                .boundary(region)
                .page_index(1)
                .page_size(20);

        TencentSearch api = new TencentSearch(context);
        api.search(object, new HttpResponseListener() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, BaseObject response) {
                if (response != null) {
                    SearchResultObject oj = (SearchResultObject) response;
                    if (oj.data != null) {
                        ArrayList<FeedItem> listData = new ArrayList<FeedItem>();
                        for (SearchResultObject.SearchResultData data : oj.data) {
                            FeedItem mxPlace = new FeedItem();
                            mxPlace.setTitle(data.title);
                            mxPlace.setAddress(data.address);
                            mxPlace.setLatitude(data.location.lat);
                            mxPlace.setLongitude(data.location.lng);
                            new LatLng(data.location.lat, data.location.lng);
                            listData.add(mxPlace);
                        }
                        if (presenter != null) {
                            presenter.showSearchResults(listData);
                        }

                        hideProgress();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                if (errorResponse != null) {
                    Log.e(TAG, errorResponse);
                }
            }
        });

    }

    /**
     * Passes the selected place, the caller's flag and the current locationPending to the
     * presenter. For example, the geocode success in onCameraChangeFinish calls it before it
     * clears locationPending, so the presenter still sees true.
     */
    private void updateLocationUI(boolean isUpdateUI){
        if(presenter!=null){
            presenter.updateLocation(selectedPlace,isUpdateUI,locationPending);
        }
    }
}

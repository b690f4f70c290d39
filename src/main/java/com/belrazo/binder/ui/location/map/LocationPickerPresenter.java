/*
 * Drives a Tencent map inside a location-picker fragment and keeps one FeedItem, currentPlace,
 * that it reports to the FeedOwner through notifyPlaceChanged. Location fixes and camera stops
 * update currentPlace, start reverse-geocoding lookups for the address and city, and start a
 * nearby search over the fixed keywords in poiCategories. The flags followingLocation and
 * addressPending, together with the counter pendingCameraMoves, decide whether a camera stop was a
 * user pick or a programmatic move. onCreate must run before onViewCreated, because initMap reads
 * the context that onCreate stores. Keyword search, suggestion picking, map snapshots and a
 * one-shot current-place lookup with a static-map cover image use the same search and location
 * services.
 */
package com.belrazo.binder.ui.location.map;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;

import com.belrazo.binder.R;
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
import java.util.concurrent.ExecutionException;

import org.apache.http.Header;

/**
 * The SDK calls back into this object directly, because it is at once the view interface, the
 * location listener and the camera listener.
 */
public class LocationPickerPresenter
		implements View.OnClickListener, SearchView, TencentLocationListener, TencentMap.OnMapCameraChangeListener {

	private static final String TAG = LocationPickerPresenter.class.getSimpleName();
	private static final int REQUEST_LEVEL_NAME=0;
	private static final int REQUEST_LEVEL_ADMIN=1;
	private static final int REQUEST_LEVEL_ROAD=3;
	private static final int REQUEST_LEVEL_POI=4;
	/**
	 * Index and value differ after the second entry: index 2 holds value 3.
	 */
	private static final int[] REQUEST_LEVELS = {REQUEST_LEVEL_NAME,REQUEST_LEVEL_ADMIN,REQUEST_LEVEL_ROAD,REQUEST_LEVEL_POI};
    /**
     * Stays null until initMap runs. onResume and reverseGeocode check for null, but
     * selectSuggestion does not.
     */
    public AutocompleteAdapterBase autoCompleteAdapter;
    private Context context;
    /**
     * Nearly every call into it is guarded by a null check, so the presenter keeps working before
     * setPresenter or without any owner.
     */
    private FeedOwner presenter;
    private Fragment fragment;
    private MapView mapView;
    private TencentMap tencentMap = null;
    /**
     * Drawn at the last location fix, while pinBitmap marks the camera target. destroyMap recycles
     * both.
     */
    private Bitmap markerBitmap = null;
    private Bitmap pinBitmap = null;
    private TencentLocationManager locationManager;
    private TencentLocation lastLocation;
    /**
     * Holds the last successful fix. While it is null, no location marker is drawn and nearby
     * results get no distance.
     */
    private LatLng currentLatLng = null;
    /**
     * When true, a camera stop copies its target into currentPlace. It is cleared before
     * programmatic moves and set back to true at the end of every camera stop that is processed.
     */
    public boolean followingLocation = true;
	/**
	 * Makes the next processed camera stop run a reverse geocode even when followingLocation is
	 * false. A geocode response or failure clears it.
	 */
	private boolean addressPending = false;
    /**
     * A single mutable instance, so every updateLocation call hands the owner the same object.
     */
    FeedItem currentPlace = new FeedItem();
    private String city = "";
    /**
     * Counts announced programmatic moves. Each camera stop consumes one, and onResume resets it
     * to 0.
     */
    public int pendingCameraMoves = 0;

	/**
	 * The nearby search sends one request per entry, and the length of this array is also the
	 * number of answers the search waits for.
	 */
	private String[] poiCategories={"写字楼","酒店","学校","小区","商店","银行"};
	/**
	 * REQUEST_LEVELS[1] yields 1, so the default request level is the admin level.
	 */
	private int requestLevel = REQUEST_LEVELS[REQUEST_LEVEL_ADMIN];

	@Override
	public void onAttach(LocationPickerFragment fragment) {
	}

	@Override
	public void onDetach(LocationPickerFragment fragment) {
		// Teardown happens on detach, not in onDestroy, which is empty.
		destroyMap((LocationPickerFragment) fragment);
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
		// The activity becomes the context that initMap, the searches and the snapshot code use.
		this.context = this.fragment.getActivity();
	}

	@Override
	public void onViewCreated(LocationPickerFragment fragment, View rootView, Bundle savedInstanceState) {

		ViewStub inflationStub = (ViewStub) rootView.findViewById(R.id.mx_map_view_stub);
		inflationStub.setLayoutResource(R.layout.layout_map_view);
		// A ViewStub can be inflated only once, so this must not run twice for the same root view.
		View mapLayout = inflationStub.inflate();
		initMap(mapLayout);
	}

	/**
	 * Needs context from onCreate; starts location updates with this presenter as the
	 * listener.
	 */
	private void initMap(View rootView) {
		Log.d(TAG, "initMap");
        mapView = (MapView)rootView.findViewById(R.id.mx_qq_map);
        markerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mark_location);
        pinBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.location_pin);
		tencentMap = mapView.getMap();
        tencentMap.setOnMapCameraChangeListener(this);
		tencentMap.setZoom(15);
		locationManager = TencentLocationManager.getInstance(context);
		locationManager.setCoordinateType(1);
        // Only tells the owner that the map is ready. The owner may still be null here and then
        // misses this signal.
        tencentMap.setOnMapLoadedListener(new TencentMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                Log.d(TAG, "onMapLoaded");
                if(presenter != null){
                    presenter.setMapReady(true);
                }
            }
        });
        // The presenter itself receives the fixes in onLocationChanged. startLocation also shows
        // the loading indicator.
        startLocation(this);
        // The adapter is handed to the owner in onResume, not here.
        autoCompleteAdapter = new PlaceAutocompleteAdapter(context, android.R.layout.simple_list_item_1);
	}

	@Override
	public void onResume(LocationPickerFragment fragment) {
		mapView.onResume();
        // Clears stale ignore requests from before a pause, so they cannot swallow the first real
        // camera stop.
        pendingCameraMoves = 0;
        if((presenter != null) && (autoCompleteAdapter != null)){
            presenter.setSearchAdapter(autoCompleteAdapter);
        }
	}

	@Override
	public void onActivityResult(LocationPickerFragment fragment, int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onPause(LocationPickerFragment fragment) {
		mapView.onPause();
		// Location updates are removed here and are not requested again in onResume.
		stopLocation(this);
	}

	@Override
	public void onStop(LocationPickerFragment fragment) {
		mapView.onStop();
	}

	public void destroyMap(LocationPickerFragment fragment) {
		mapView.onDestroy();
		this.fragment = null;
        // The isRecycled checks let destroyMap run twice without recycling a bitmap twice.
        if(markerBitmap != null && !markerBitmap.isRecycled()){
            markerBitmap.recycle();
        }
        if(pinBitmap != null && !pinBitmap.isRecycled()){
            pinBitmap.recycle();
        }
        if(nearbyTask != null && nearbyTask.getStatus() != AsyncTask.Status.FINISHED){
            // cancel(true) interrupts a worker blocked in fetchNearbyPlaces, and that worker then
            // flags its thread as cancelled.
            nearbyTask.cancel(true);
        }
	}

	@Override
	public void onClick(View view) {
		view.getId();
	}

	private void startLocation(TencentLocationListener listener) {
        showLoading();
		Log.d(TAG, "startLocation");
		// The loading indicator is shown even when listener is null and no request is made. The
		// result code is only logged.
		TencentLocationRequest request = TencentLocationRequest.create();
		request.setInterval(300000);
		// The interval of 300000 and requestLevel are passed to the SDK as they are.
		request.setRequestLevel(requestLevel);
		if (listener != null) {
			int resultCode = locationManager.requestLocationUpdates(request, listener);
			Log.d(TAG, "startLocation resultCode:" + resultCode);
		}
	}

	private void stopLocation(TencentLocationListener listener) {
		locationManager.removeUpdates(listener);
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		Log.d(TAG, "onCameraChange");
        // Every camera change clears and redraws both markers, so the pin follows the camera
        // target while the map is dragged.
        tencentMap.clearAllOverlays();
        if(currentLatLng != null){
            if(markerBitmap != null){
                tencentMap.addMarker(new MarkerOptions().position(currentLatLng).icon(new BitmapDescriptor(markerBitmap)));
            }
        }
        LatLng llTarget = new LatLng(cameraPosition.getTarget().getLatitude(), cameraPosition.getTarget().getLongitude());
        if(llTarget != null){
            if(pinBitmap != null){
                tencentMap.addMarker(new MarkerOptions().position(llTarget).icon(new BitmapDescriptor(pinBitmap)));
            }
        }
	}

    // 根据坐标获取地图上的地址
	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		// Redraws the markers as onCameraChange does, then either consumes one announced move or
		// treats the stop as a possible new pick.
		Log.d(TAG, "onCameraChangeFinish");
        tencentMap.clearAllOverlays();
        if(currentLatLng != null){
            if(markerBitmap != null){
                tencentMap.addMarker(new MarkerOptions().position(currentLatLng).icon(new BitmapDescriptor(markerBitmap)));
            }
        }
        LatLng llTarget = new LatLng(cameraPosition.getTarget().getLatitude(), cameraPosition.getTarget().getLongitude());
        if(llTarget != null){
            if(pinBitmap != null){
                tencentMap.addMarker(new MarkerOptions().position(llTarget).icon(new BitmapDescriptor(pinBitmap)));
            }
        }
        // A stop caused by an announced move does nothing else. For example, after two
        // ignoreNextCameraMove calls the next two stops are skipped and the third is processed.
        if(pendingCameraMoves>0){
            pendingCameraMoves--;
            followingLocation = true;
        }else{
            double lat = cameraPosition.getTarget().getLatitude();
            double lng = cameraPosition.getTarget().getLongitude();
            // The user moved the map, so the camera target becomes the picked coordinates.
            if(followingLocation){
                currentPlace.setLatitude(lat);
                currentPlace.setLongitude(lng);
                notifyPlaceChanged(true);
            }
            // After a move to a GPS fix, followingLocation is false and addressPending is true.
            // The target is then not copied, but the address is still looked up for it.
            if(addressPending || followingLocation){
                Geo2AddressParam param = new Geo2AddressParam().location(
                        new Location().lat(Double.valueOf(lat).floatValue())
                                .lng(Double.valueOf(lng).floatValue()));
                TencentSearch tencentSearch = new TencentSearch(context);
                tencentSearch.geo2address(param, new HttpResponseListener() {
                    @Override
                    public void onSuccess(int i, Header[] headers, BaseObject baseObject) {
                        if (baseObject != null) {
                            Geo2AddressResultObject obj = (Geo2AddressResultObject) baseObject;
                            if (obj.result != null) {
                                currentPlace.setAddress(obj.result.address);
                                // The title is cleared so that an earlier suggestion's title is
                                // not kept beside an address looked up from coordinates.
                                currentPlace.setTitle("");
                                // 反向地址解析完成
                                addressPending = false;
                                // addressPending is already false here, so the owner learns that
                                // the lookup has finished.
                                notifyPlaceChanged(false);
                                // 记录当前城市
                                city = obj.result.ad_info.city;
                            }
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                        Log.e(TAG, s != null ? s : "");
                        // 反向地址解析完成
                        addressPending = false;
                    }
                });
            }
            // 移动完成后将following标识设为true
            followingLocation = true;
            // execute an async nearby task
            searchNearby(cameraPosition.getTarget().getLatitude(), cameraPosition.getTarget().getLongitude());
        }
	}

	@Override
	public void onLocationChanged(TencentLocation location, int error, String reason) {
		Log.d(TAG, "onLocationChanged");
		// A nonzero error drops the fix without any change or notification.
		if (error == 0) {
			lastLocation = location;
			mapView.invalidate();
			currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            if(lastLocation != null){
                // Each successful fix recenters the map. The flags are set first, so the stop that
                // follows keeps the fix coordinates and only looks up the address.
                followingLocation = false;
                addressPending = true;
                tencentMap.animateTo(currentLatLng);
            }
            currentPlace.setLatitude(location.getLatitude());
			currentPlace.setLongitude(location.getLongitude());
            currentPlace.setAddress(location.getAddress());
			notifyPlaceChanged(true);
			// This lookup only refreshes city and the autocomplete city. It does not touch
			// currentPlace.
			reverseGeocode(location.getLatitude(), location.getLongitude());
		}
	}

	@Override
	public void onStatusUpdate(String name, int status, String desc) {
		Log.d(TAG, "onStatusUpdate");
	}

	private void reverseGeocode(double lat, double lng) {
		Geo2AddressParam param = new Geo2AddressParam().location(
				new Location().lat(Double.valueOf(lat).floatValue()).lng(Double.valueOf(lng).floatValue()));
		TencentSearch tencentSearch = new TencentSearch(context);
		tencentSearch.geo2address(param, new HttpResponseListener() {
			@Override
			public void onSuccess(int i, Header[] headers, BaseObject baseObject) {
				if (baseObject != null) {
					Geo2AddressResultObject obj = (Geo2AddressResultObject) baseObject;
					if (obj.result != null) {
                        city = obj.result.ad_info.city;
                        if (autoCompleteAdapter != null) {
                            autoCompleteAdapter.setCity(city);
                        }
					}
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
				Log.e(TAG, s);
			}
		});
	}
	/**
	 * At most one nearby task is current, because searchNearby cancels the previous one before
	 * starting another.
	 */
	private NearbySearchTask nearbyTask = null;
	/**
	 * Keyed by worker thread id. An entry is set to false when a search is posted and to true when
	 * that worker's wait is interrupted, so late callbacks can drop their results.
	 */
	private HashMap<Long, Boolean> cancelledThreads = new HashMap<>();
	// nearby search
	private void searchNearby(double lat, double lng){
		Log.d(TAG,"nearbySearch");
		if(presenter != null){
			presenter.onNearbySearchStart();
		}
        showLoading();
		// Interrupting the old worker marks its thread as cancelled, and its pending callbacks
		// then discard their data.
		if(nearbyTask != null && nearbyTask.getStatus() != AsyncTask.Status.FINISHED){
			nearbyTask.cancel(true);
		}
        nearbyTask = new NearbySearchTask(context);
		nearbyTask.execute(lat, lng);
	}


	/**
	 * Without a Looper argument, the Handler binds to the looper of the thread that builds this
	 * presenter. A message with what equal to 1 moves the search requests off the AsyncTask
	 * worker.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				case 1:handleNearbyMessage(msg);
					break;
			}
		}
	};

	/**
	 * The worker's only job is to block until all keyword searches have answered. The results
	 * reach the owner through showPlaces in the callbacks, not through the task result.
	 */
	class NearbySearchTask extends AsyncTask<Double, Integer, ArrayList<FeedItem>> {
		NearbySearchTask(Context ctx) {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<FeedItem> doInBackground(Double... params) {
			return fetchNearbyPlaces(params);
		}

		@Override
		protected void onPostExecute(ArrayList<FeedItem> list) {
			onNearbyResult(list);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			onNearbyProgress(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.d(TAG, "NearbyHttpTask onCancelled");
		}

		// Hands the search to the main thread and waits until all category searches have answered
		protected ArrayList<FeedItem> fetchNearbyPlaces(Double... params) {
			Log.d(TAG, "NearbyHttpTask doInBackground");
			// params[0] is the latitude and params[1] the longitude, both narrowed to float.
			Location location = new Location().lat(params[0].floatValue()).lng(params[1].floatValue());
			// The thread is registered before the message is posted, so the callbacks find an
			// entry for it.
			cancelledThreads.put(Thread.currentThread().getId(), false);
			Message msg = new Message();
			// The task itself travels with the message, because the callbacks use it as the
			// monitor to notify.
			msg.obj = new Object[]{location, this};
			msg.what = 1;
			Bundle bundle = new Bundle();
			bundle.putLong("threadId", Thread.currentThread().getId());
			msg.setData(bundle);
			handler.sendMessage(msg);
			synchronized (this){
				try {
					// Blocks until the last search callback calls notify, or until cancel(true)
					// interrupts the thread.
					wait();
				} catch (InterruptedException e) {
					Log.w(TAG, "InterruptedException NearbyHttpTask cancel");
					cancelledThreads.remove(Thread.currentThread().getId());
					cancelledThreads.put(Thread.currentThread().getId(), true);
				}
			}
			// The result is always null, and onPostExecute ignores it.
			return null;
		}

		protected void onNearbyResult(ArrayList<FeedItem> list) {
			// This is not reached for a cancelled task, since AsyncTask calls onCancelled instead,
			// so the replacing task hides the indicator when it completes.
			hideLoading();
		}

		protected void onNearbyProgress(Integer... progress) {
		}
	}

	/**
	 * Runs on the handler's thread and sends one search per keyword, each for page 1 of 10 results
	 * within radius 1000 of the point. All callbacks share listData and countList, so with 6
	 * keywords the sixth answer, success or failure, sorts the list, wakes the worker and shows
	 * the places.
	 */
	private void handleNearbyMessage(Message msg){
		long threadId = msg.getData().getLong("threadId");
		final ArrayList<FeedItem> listData = new ArrayList<>();
		final ArrayList<String> countList = new ArrayList<>();
		listData.clear();
		countList.clear();
		final Object[] parts = (Object[])msg.obj;
		Location location = (Location)parts[0];
		final NearbySearchTask task = (NearbySearchTask)parts[1];
		for (int i=0; i<poiCategories.length; i++) {
			SearchParam.Nearby nearby = new SearchParam.Nearby().point(location).r(1000);
			SearchParam param = new SearchParam().keyword(poiCategories[i]).boundary(nearby).page_index(1).page_size(10);
			TencentSearch tencentSearch = new TencentSearch(context);
			tencentSearch.search(param,new HttpResponseListener() {
				@Override
				public void onSuccess(int i, Header[] headers, BaseObject baseObject) {
					Log.d(TAG,"nearbySearch onSuccess {} ",countList.size());
					// Data from a cancelled thread is dropped, but the answer is still counted, so
					// the completion check still fires.
					Boolean isCancelled = cancelledThreads.get(threadId);
					if (baseObject == null || isCancelled) {
                        ;
                    } else {
                        SearchResultObject result = (SearchResultObject)baseObject;
                        if (result.data != null) {
                            for(SearchResultObject.SearchResultData data: result.data){
                                FeedItem place = new FeedItem();
                                place.setTitle(data.title);
                                place.setAddress(data.address);
                                place.setLatitude(data.location.lat);
                                place.setLongitude(data.location.lng);
                                LatLng ll = new LatLng(data.location.lat, data.location.lng);
								// 计算与当前定位位置的距离
                                if(currentLatLng != null){
                                    // The distance is measured from the last fix through the map
                                    // projection and stays unset when there is no fix yet.
                                    place.setDistance(mapView.getProjection().distanceBetween(currentLatLng, ll));
                                }
                                listData.add(place);
                            }
                        }
                    }
                    countList.add("onSuccess");
                    if (countList.size() >= poiCategories.length) {
                        Collections.sort(listData);
                        // notify needs the task's monitor held. The list is shown only if the task
                        // was not cancelled in the meantime.
                        synchronized (task) {
                            task.notify();
                            if (!task.isCancelled()) {
                                showPlaces(listData);
                            }
                        }
                    }
				}

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    // Failures count toward the total, so one failed keyword neither stalls the
                    // worker nor hides the other keywords' results.
                    countList.add("onFailure");
                    Log.e(TAG, "nearbySearch onFailure");
					if (countList.size() >= poiCategories.length) {
						Collections.sort(listData);
						synchronized (task) {
							task.notify();
							if (!task.isCancelled()) {
								showPlaces(listData);
							}
						}
					}
					if(s != null){
                        Log.e(TAG, s);
                    }
                }
            });
        }
    }

    public void showPlaces(ArrayList<FeedItem> list){
        // A null list is ignored.
        if(list != null){
            if(presenter != null){
                presenter.updatePlaces(list);
            }
        }
    }

	@Override
	public void showPlace(FeedItem place){
		if(place != null){
			LatLng ll = new LatLng(place.getLatitude(), place.getLongitude());
			// The camera stop that follows goes through onCameraChangeFinish like any other stop.
			tencentMap.animateTo(ll);
		}
	}

    @Override
    public void moveToCurrentLocation(){
        // Does nothing before the first fix. Otherwise it uses the same flag setup as
        // onLocationChanged.
        if((tencentMap != null) && (currentLatLng != null)){
            followingLocation = false;
            addressPending = true;
            tencentMap.animateTo(currentLatLng);
        }
    }

    @Override
    public void ignoreNextCameraMove(){
        // The caller announces a programmatic move. onCameraChangeFinish swallows its stop and
        // then sets followingLocation back to true.
        pendingCameraMoves++;
        followingLocation = false;
    }

	@Override
	public void takeSnapshot(){
		// The SDK delivers the bitmap asynchronously. A full PNG at quality 100, named after the
		// current millisecond time, and a thumbnail are written to the cache directory before the
		// owner gets both paths.
		tencentMap.getScreenShot(new TencentMap.OnScreenShotListener() {
			@Override
			public void onMapScreenShot(Bitmap bitmap) {
				Log.d(TAG, "Tencent Map onMapScreenShot");
                String outputDir = context.getCacheDir().getPath();
                String filename = "Location_" + String.valueOf(System.currentTimeMillis());
                File file = new File(outputDir, filename + ".png");
                ImageUtils.saveBitmap(bitmap, file, 100);
                String thumbPath = ImageUtils.saveThumbnail(outputDir, bitmap);
                if (presenter != null) {
                    presenter.onScreenshotTaken(file.getPath(), thumbPath);
                    // finish capture
                    presenter.onCaptureFinished();
                }
			}
		});
	}

    public void showLoading() {
        if (null != presenter) {
            presenter.showLoadingIndicator();
        }
    }

    public void hideLoading() {
        if (null != presenter) {
            presenter.hideLoadingIndicator();
        }
    }

    @Override
    public void selectSuggestion(int position) {
        // Keeps the camera stop after showPlace from overwriting the picked coordinates;
        // addressPending stays unchanged, so that stop does no lookup of its own.
        followingLocation = false;

        // Needs the adapter from initMap and a valid position.
        AutocompleteAdapterBase.AutocompleteItem item = autoCompleteAdapter.getItem(position);
        final String placeId = String.valueOf(item.id);
        Log.i(TAG, "Autocomplete item selected: " + item.title);
        currentPlace.setTitle(item.title.toString());
        currentPlace.setLatitude(item.lat);
        currentPlace.setLongitude(item.lng);
        // The title stands in as the address until the lookup below replaces it.
        currentPlace.setAddress(item.title.toString());
        // The owner is told right away, with the title used as the address.
        showPlace(currentPlace);
        notifyPlaceChanged(false);
        //location address changed
        Geo2AddressParam param = new Geo2AddressParam().location(
                new Location().lat(Double.valueOf(item.lat).floatValue())
                        .lng(Double.valueOf(item.lng).floatValue()));
        TencentSearch tencentSearch = new TencentSearch(context);
        tencentSearch.geo2address(param, new HttpResponseListener() {
            @Override
            public void onSuccess(int i, Header[] headers, BaseObject baseObject) {
                if (baseObject != null) {
                    Geo2AddressResultObject obj = (Geo2AddressResultObject) baseObject;
                    if (obj.result != null) {
                        // Only the address is replaced here, and the suggestion's title stays,
                        // unlike after a camera-stop lookup.
                        currentPlace.setAddress(obj.result.address);
                        notifyPlaceChanged(false);
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                Log.e(TAG, s);
            }
        });
    }

    @Override
    public void search(String keyword){
        showLoading();
        Location location = new Location().lat((float) currentPlace.getLatitude()).lng((float) currentPlace.getLongitude());
        // The region is the city stored by the last geocode, and autoExtend lets the search widen
        // beyond it.
        SearchParam.Region region = new SearchParam.Region().poi(city).autoExtend(true);
        SearchParam param = new SearchParam().keyword(keyword).boundary(region).page_index(1).page_size(20);
        TencentSearch tencentSearch = new TencentSearch(context);
        tencentSearch.search(param,new HttpResponseListener() {
            @Override
            public void onSuccess(int i, Header[] headers, BaseObject baseObject) {
                if (baseObject != null) {
                    SearchResultObject result = (SearchResultObject)baseObject;
                    if (result.data != null) {
                        ArrayList<FeedItem> listData = new ArrayList<>();
                        for(SearchResultObject.SearchResultData data: result.data){
                            FeedItem place = new FeedItem();
                            place.setTitle(data.title);
                            place.setAddress(data.address);
                            place.setLatitude(data.location.lat);
                            place.setLongitude(data.location.lng);
                            LatLng ll = new LatLng(data.location.lat, data.location.lng);
                            listData.add(place);
                        }
                        if(presenter != null){
                            presenter.showSearchResults(listData);
                        }
                        // On success the loading indicator is hidden only when a result with data arrives.
                        hideLoading();
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                if(s != null){
                    Log.e(TAG, s);
                }
                hideLoading();
            }
        });
    }

    /**
     * One-shot lookup: it replaces context and locationManager, takes the first location callback,
     * builds a FeedItem with a static-map cover image and hands it to apiCallback. Errors go to
     * onError.
     */
    @Override
	public void loadCurrentPlace(Context context, final Callbacks.AsyncCallback<FeedItem> apiCallback) {
        // This overwrites the context that every other method uses.
        this.context = context;
		locationManager = TencentLocationManager.getInstance(this.context);
		locationManager.setCoordinateType(1);
		startLocation(new TencentLocationListener() {
			@Override
			public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
				if (error == 0) {
					// Location changed
					if (apiCallback != null) {
						final FeedItem feed = new FeedItem();
                        feed.setLatitude(tencentLocation.getLatitude());
						feed.setLongitude(tencentLocation.getLongitude());
                        feed.setAddress(tencentLocation.getAddress());
						String imageUrl = "";
						try {
							ApplicationInfo ai = LocationPickerPresenter.this.context.getPackageManager().
									getApplicationInfo(LocationPickerPresenter.this.context.getPackageName(), PackageManager.GET_META_DATA);
							// The key comes from the manifest meta-data entry named TencentMapSDK.
							// If the package is not found, imageUrl stays empty.
							String apiKey = ai.metaData.getString("TencentMapSDK");
							// %s formats each double with Double.toString, and the marker
							// coordinates match the map center.
							imageUrl = String.format("http://apis.map.qq.com/ws/staticmap/v2/?center=%s,%s&zoom=12&" +
									"size=600*400&maptype=roadmap&markers=size:large|color:red|%s,%s&key=%s",
									feed.getLatitude(), feed.getLongitude(), feed.getLatitude(), feed.getLongitude(), apiKey);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}

						AsyncTask<String, Void, String> imageLoader = new AsyncTask<String, Void, String>(){
							@Override
							protected String doInBackground(String... params) {
								String cover = null;
								com.bumptech.glide.request.FutureTarget<File> futureTarget =
										com.bumptech.glide.Glide.with(LocationPickerPresenter.this.context).load(params[0]).downloadOnly(600, 400);
								try {
									File cacheFile = futureTarget.get();
									cover = cacheFile.getPath();
								} catch (InterruptedException e) {
									e.printStackTrace();
								} catch (ExecutionException e) {
									e.printStackTrace();
								}finally {
									// The finally block returns in every case, so any failure
									// falls back to a pin PNG in the cache. That file is written
									// once and reused.
									if (TextUtils.isEmpty(cover)) {
										String outputDir = LocationPickerPresenter.this.context.getCacheDir().getPath();
										String filename = "Location_Cover";
										File coverFile = new File(outputDir, filename + ".png");
										if (!coverFile.exists()) {
											Bitmap coverBitmap = BitmapFactory.decodeResource(LocationPickerPresenter.this.context.getResources(), R.drawable.location_pin_2);
											ImageUtils.saveBitmap(coverBitmap, coverFile, 100);
										}
										cover = coverFile.getPath();
									}
									return cover;
								}
							}

							@Override
							protected void onPostExecute(String s) {
								// Runs on the main thread. apiCallback was checked for null before
								// this task was built.
								feed.setImagePath(s);
								apiCallback.onCompleted(feed);
							}
						};
						imageLoader.execute(imageUrl);
					}
				} else {
					if (apiCallback != null) {
						apiCallback.onError(error, reason);
					}
				}
				// The listener removes itself after its first callback, whether the fix succeeded
				// or failed.
				stopLocation(this);
			}

			@Override
			public void onStatusUpdate(String provider, int status, String reason) {

			}
		});
	}

    private void notifyPlaceChanged(boolean locationChanged){
        if(presenter != null){
            // Passing addressPending tells the owner whether an address lookup is still
            // outstanding for this place.
            presenter.updateLocation(currentPlace, locationChanged, addressPending);
        }
    }
}

/*
 * Hosts the map component around a place list, an address line and a search box. onAttach gets the
 * component from the UI factory, and each lifecycle callback is forwarded to it; the component
 * reports back through the FeedOwner methods, which fill places and currentPlace. Send asks the
 * map for a snapshot; onScreenshotTaken keeps its path and onCaptureFinished builds the result
 * intent and finishes. Every map call is guarded because the factory may supply no component.
 */
package com.belrazo.binder.ui.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.app.HasSettingsProvider;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.pager2.SearchView;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks a place to share in a conversation (request 10 of BinderFragment). The map is the
 * SearchView of the app's UI factory, which reports here as FeedOwner: the place at the map
 * centre, the places nearby and the typed search's results. Send has the map take a snapshot; the
 * snapshot comes back as the result's data URI, the place as its "geo_location" extra (JSON with
 * address, latitude and longitude), which the conversation uploads as a location file.
 */
public class LocationPickerFragment extends BaseFragment2 implements FeedOwner, ActionBarListenerProvider,
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Null when the UI factory or its map component is missing; every use checks for that.
     */
    private SearchView map;
    /**
     * The place last reported by updateLocation; Send and the result both need it to be non-null.
     */
    private FeedItem currentPlace;
    /**
     * Set by onScreenshotTaken; while it is empty, onCaptureFinished finishes nothing.
     */
    private String snapshotPath;
    /**
     * Kept in step with the adapter, which holds only the display strings, so a row's position
     * indexes into this list.
     */
    private final List<FeedItem> places = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView addressView;
    private View progress;
    private boolean mapReady;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getUiFactory can return null, in which case map stays null.
        HasSettingsProvider factory = BinderAppDelegate.getInstance().getUiFactory();
        map = factory != null ? factory.getMapComponent() : null;
        if (map != null) {
            // The component reports to this fragment as its FeedOwner.
            map.setPresenter(this);
            map.onAttach(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (map != null) {
            // The map receives the saved state so it can restore itself.
            map.onCreate(this, savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_location_picker, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addressView = (TextView) view.findViewById(R.id.tv_address);
        progress = view.findViewById(R.id.pb_loading);
        // Starts empty; showPlaces fills it with one string per place.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = (ListView) view.findViewById(R.id.lv_places);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        final EditText searchBox = (EditText) view.findViewById(R.id.et_search);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Trimmed so that a keyword of only spaces counts as empty and starts no search.
                String keyword = searchBox.getText().toString().trim();
                // For other editor actions, an empty keyword or no map, false is returned and the
                // editor's default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && !TextUtils.isEmpty(keyword) && map != null) {
                    map.search(keyword);
                    return true;
                }
                return false;
            }
        });
        if (map != null) {
            map.onViewCreated(this, view, savedInstanceState);
        } else {
            // Without a component the screen stays open but has no map, and only a toast says so.
            ActivityUtils.showToast(getActivity(), R.string.Something_went_wrong_Please_try_again);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (map != null) {
            map.onResume(this);
        }
    }

    /**
     * The map pauses in onPause and stops in onStop.
     */
    @Override
    public void onPause() {
        // The map pauses before the fragment does, mirroring onResume where it resumes after.
        if (map != null) {
            map.onPause(this);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (map != null) {
            map.onStop(this);
        }
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (map != null) {
            map.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // The map's onDetach is sent from onDestroy, the last callback that reaches it here.
        if (map != null) {
            map.onDetach(this);
        }
        super.onDestroy();
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        // Cancel and Send appear as the left and right text buttons, which onClick tells apart by
        // btn_left_text and btn_right_text.
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Location);
                actionbar.setBackButton(R.string.Cancel);
                actionbar.setRightText(R.string.Send);
                actionbar.showRightFlipper();
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            // Cancel finishes the activity without setting a result.
            ActivityUtils.finishActivity(getActivity());
        } else if (id == R.id.btn_right_text && map != null && mapReady && currentPlace != null) {
            // the map takes its snapshot, then reports onScreenshotTaken and onCaptureFinished
            map.takeSnapshot();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (map != null) {
            // Positions match because showPlaces refills places and the adapter together, in the
            // same order.
            map.showPlace(places.get(position));
        }
    }

    @Override
    public void setMapReady(boolean ready) {
        mapReady = ready;
    }

    @Override
    public void setSearchAdapter(AutocompleteAdapterBase adapter) {
    }

    @Override
    public void showLoadingIndicator() {
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideLoadingIndicator() {
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNearbySearchStart() {
        // A null list clears both places and the rows while the new search runs.
        showPlaces(null);
    }

    @Override
    public void updatePlaces(ArrayList<FeedItem> list) {
        showPlaces(list);
    }

    @Override
    public void showSearchResults(ArrayList<FeedItem> list) {
        showPlaces(list);
    }

    /**
     * Clears and refills places, then rebuilds the rows from it; a place with an empty title shows
     * its address instead.
     */
    private void showPlaces(List<FeedItem> list) {
        places.clear();
        if (list != null) {
            places.addAll(list);
        }
        if (adapter != null) {
            List<String> names = new ArrayList<>();
            for (FeedItem place : places) {
                names.add(TextUtils.isEmpty(place.getTitle()) ? place.getAddress() : place.getTitle());
            }
            adapter.clear();
            adapter.addAll(names);
        }
    }

    @Override
    public void updateLocation(FeedItem place, boolean locationChanged, boolean addressPending) {
        // Stored even when null, which keeps Send from starting a snapshot; the address line only
        // changes for a non-null place.
        currentPlace = place;
        if (addressView != null && place != null) {
            addressView.setText(place.getAddress());
        }
    }

    @Override
    public void onScreenshotTaken(String imagePath, String thumbnailPath) {
        // Only the full image path is kept; it becomes the result's data URI.
        snapshotPath = imagePath;
    }

    @Override
    public void onCaptureFinished() {
        // Returns without a result when detached, with no place or with no snapshot path, and the
        // picker then stays open.
        if (getActivity() == null || currentPlace == null || TextUtils.isEmpty(snapshotPath)) {
            return;
        }
        // The conversation reads these three keys from the "geo_location" extra.
        JSONObject geo = new JSONObject();
        try {
            geo.put("address", currentPlace.getAddress());
            geo.put("latitude", currentPlace.getLatitude());
            geo.put("longitude", currentPlace.getLongitude());
        } catch (JSONException e) {
            // JSONObject.put throws for NaN or infinite coordinates; then no result is sent.
            return;
        }
        Intent data = new Intent();
        // The snapshot travels as a file URI in the intent's data.
        data.setData(Uri.fromFile(new File(snapshotPath)));
        data.putExtra("geo_location", geo.toString());
        ActivityUtils.finishWithResult(getActivity(), Activity.RESULT_OK, data);
    }
}

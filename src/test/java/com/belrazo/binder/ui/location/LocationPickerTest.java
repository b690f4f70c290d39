/*
 * Opens a conversation through AddToConversation, feeds the location manager a GPS fix, and
 * launches the location picker from the conversation's add request. It then confirms the picker
 * and hands the picker's result back to the conversation screen. Permission and the fix are set up
 * before the picker launches, so a location is available when it opens. The test ends by reading
 * the posted file's name from the conversation.
 */
package com.belrazo.binder.ui.location;

import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.getString;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.launch;
import static com.belrazo.binder.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.conversation.AddToConversation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Sharing where the device is from the conversation's add-file panel (action 9): the location
 * picker (the map stand-in shows no map; its searches find nothing) sends the place, and the
 * conversation posts it as a location file.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPickerTest {

    @Test
    public void theDevicesPlaceIsPostedAsALocationFile() throws Exception {
        AddToConversation conversation = AddToConversation.open("Trip");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A timestamped GPS fix whose coordinates are checked in the picker's result to within
        // 1e-6.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        Intent request = conversation.add(9, MXStackActivity.class);
        // The add request must target MXStackActivity hosting LocationPickerFragment.
        assertEquals(LocationPickerFragment.class.getName(), request.getStringExtra("primary_fragment_clazz"));
        Activity picker = launch(request);
        // Gives the picker time to take the simulated fix before it is confirmed.
        idle(1000);
        // The right-hand text button confirms the pick. The picker must finish with the place as
        // JSON under "geo_location".
        click(picker.getWindow().getDecorView(), R.id.btn_right_text);
        assertTrue(picker.isFinishing());
        Intent place = shadowOf(picker).getResultIntent();
        JSONObject geo = new JSONObject(place.getStringExtra("geo_location"));
        assertEquals(48.8584, geo.getDouble("latitude"), 1e-6);
        assertEquals(2.2945, geo.getDouble("longitude"), 1e-6);

        // Delivers the picker's intent to the conversation screen as an OK result for the same
        // request, which is what posts the file.
        shadowOf(conversation.screen).receiveResult(request, Activity.RESULT_OK, place);
        settle();
        // no address is known for the place, so the file takes the generic name
        assertEquals(Arrays.asList("[" + getString(R.string.Location) + "]"), conversation.fileNames());
    }
}

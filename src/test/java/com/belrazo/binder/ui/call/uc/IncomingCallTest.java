package com.belrazo.binder.ui.call.uc;

import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.ui.home.MainActivity;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.sdk.common.ApiCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Phone calls put through to the user by the org's PBX (the server stand-in) ring on the incoming
 * call screen: a declined call is written to its log as declined, an answered one opens the call
 * screen on the meet that carries it, and hanging that call up ends the meet.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    @Test
    public void incomingCallsRingAndAreDeclinedOrAnswered() throws Exception {
        signUp("uc");
        String me = ClientProvider.getInstance().getUserId();
        assertEquals(MainActivity.class, startApp().getClass());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.RECORD_AUDIO);
        // the device plays the ringtone (a resource of the app)
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        String log = ClientProvider.getInstance().callIn(me, "\"Zoe\" <sip:5551234@pbx.example>", "Zoe");
        idle(100);
        ActivityController<IncomingCallActivity> ringer = Robolectric.buildActivity(IncomingCallActivity.class, ringing()).setup();
        Activity screen = ringer.get();
        assertEquals("Zoe", ((TextView) screen.findViewById(R.id.tv_caller_name)).getText().toString());
        assertEquals(110, ClientProvider.getInstance().getIntProperty(me, log, "status"));

        click(screen.getWindow().getDecorView(), R.id.dialpad_floating_action_button);
        idle(100);
        assertEquals(220, ClientProvider.getInstance().getIntProperty(me, log, "status"));
        assertTrue(screen.isFinishing());
        ringer.pause().stop().destroy();

        // the next call is answered: the call screen opens on a meet that carries the call
        String second = ClientProvider.getInstance().callIn(me, "<sip:5559876@pbx.example>", null);
        idle(100);
        ActivityController<IncomingCallActivity> ringer2 = Robolectric.buildActivity(IncomingCallActivity.class, ringing()).setup();
        Activity again = ringer2.get();
        click(again.getWindow().getDecorView(), R.id.dialpad_floating_action_button2);
        idle(1000);
        assertEquals(120, ClientProvider.getInstance().getIntProperty(me, second, "status"));
        Intent call = shadowOf(again).getNextStartedActivity();
        assertEquals(LiveMeetActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(1, call.getIntExtra("call_type", -1));
        // the user, the host of that meet, hangs the call up: the meet ends and the hang-up answers
        final String[] hungUp = new String[1];
        CallManager.getInstance().getCallSession().hangup(new ApiCallback<String>() {
            @Override
            public void onCompleted(String meetKey) {
                hungUp[0] = meetKey;
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            }
        });
        idle(100);
        assertNotNull(hungUp[0]);
        assertFalse(MeetManager.isMeetInProgress());
        ringer2.pause().stop().destroy();
    }

    private static Intent ringing() {
        Intent ring = null;
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (IncomingCallActivity.class.getName().equals(started.getComponent().getClassName())) {
                ring = started;
            }
        }
        return ring;
    }
}


/*
 * Checks when the ring screen starts for a meet and which ring type it carries, in one process
 * that switches between a host and a guest account. Meets are scheduled and invitees added through
 * the model MeetManager. The call and join paths use the UI MeetManager singleton, which is
 * initialised with the application first. myMeet looks a meet up by name in the current user's
 * list. ringStarted drains the application's started activities until it finds MeetRingActivity,
 * so each call also consumes the intents it skips.
 */
package com.belrazo.binder.ui.meet.ring;

import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.logIn;
import static com.belrazo.binder.TestSupport.logInOnOwnDevice;
import static com.belrazo.binder.TestSupport.meets;
import static com.belrazo.binder.TestSupport.runServices;
import static com.belrazo.binder.TestSupport.signOut;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.belrazo.binder.R;
import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.api.MeetManager;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.meetsdk.session.SessionCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Ringing for a meet: an invitee is rung with the ring screen (by the invitation's push), the
 * meet's host is not; accepting the ring of a running meet joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetRingTest {

    /**
     * Returns the first of the current user's meets with that name, or null; the result depends on
     * who is logged in at the time.
     */
    private static Board myMeet(String topic) {
        for (Board meet : meets()) {
            if (topic.equals(meet.getName())) {
                return meet;
            }
        }
        return null;
    }

    /**
     * Consumes started activities until one targets MeetRingActivity and returns it; null means
     * none was started, and skipped intents are gone for later calls.
     */
    private static Intent ringStarted(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null
                    && MeetRingActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void theInviteeIsRungAndTheHostIsNot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both accounts live in this process; runServices and logInOnOwnDevice switch which user
        // is active.
        String host = signUp("host");
        String guest = signUp("guest");
        runServices();
        logInOnOwnDevice(host);
        // Scheduled an hour ahead and lasting 1800 seconds, so the meet is upcoming rather than
        // running.
        long start = System.currentTimeMillis() + 3600 * 1000L;
        Answer<Board> created = new Answer<>();
        new MeetManager().scheduleMeet("Review", start, start + 1800 * 1000L, null, null, false, null, created);
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(new ArrayList<>(Collections.singletonList(guest)));
        // The value signUp returned for the guest is used as the invitee's email.
        new MeetManager().inviteUsers(created.get(), null, invitees, null);
        idle(0);

        // the host's own meet does not ring
        Board own = myMeet("Review");
        assertNotNull(own);
        // Ringing is asked for directly on the host's own meet, and no ring activity may follow.
        MeetRingManager.getInstance().startRing(own);
        idle(0);
        assertNull(ringStarted(app));

        // the invitation's push rings on the guest's app
        logInOnOwnDevice(guest);
        // After switching to the guest, running services again and idling a second lets the
        // invitation reach the guest's app.
        runServices();
        idle(1000);
        Intent ring = ringStarted(app);
        assertNotNull(ring);
        assertEquals(MeetRingManager.RingType.NORMAL, ring.getSerializableExtra("ring_type"));
        // Signs out and runs services again so the guest's session ends before the next test.
        signOut();
        runServices();
    }

    @Test
    public void aCallRingsAsACall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.RECORD_AUDIO);
        String guest = signUp("guest");
        // The guest's user id is read while the guest is still the current user, before the host
        // signs up.
        String guestId = MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
        signUp("host");
        long start = System.currentTimeMillis() + 3600 * 1000L;
        Answer<Board> created = new Answer<>();
        new MeetManager().scheduleMeet("Call", start, start + 1800 * 1000L, null, null, false, null, created);
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(new ArrayList<>(Collections.singletonList(guest)));
        new MeetManager().inviteUsers(created.get(), null, invitees, null);
        idle(0);

        // the host calls the meet's other member on it: the meet is tagged as a call
        com.belrazo.binder.ui.meet.MeetManager.initialize(app);
        assertNotNull(startCall(myMeet("Call"), guestId));
        // the caller hangs up (this process is also the callee's app)
        com.belrazo.binder.ui.meet.MeetManager.getInstance().leaveOrEndMeet(null);
        idle(1000);

        // the callee's ring for that meet is the call's ring
        logIn(guest);
        // Started for the same meet as seen by the guest; its ring type must be UC, not NORMAL.
        MeetRingManager.getInstance().startRing(myMeet("Call"));
        idle(0);
        Intent ring = ringStarted(app);
        assertNotNull(ring);
        assertEquals(MeetRingManager.RingType.UC, ring.getSerializableExtra("ring_type"));
    }

    @Test
    public void acceptingJoinsTheRunningMeet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        String guest = signUp("guest");
        signUp("host");
        com.belrazo.binder.ui.meet.MeetManager.initialize(app);
        SessionCore.SessionConfig config = new SessionCore.SessionConfig();
        config.topic = "Now";
        // Both callbacks are empty and no audio callback is given; the test only needs the meet
        // running.
        com.belrazo.binder.ui.meet.MeetManager.getInstance().startMeetWithConfigAndSpeaker(config, null, false,
                new com.belrazo.binder.ui.meet.MeetManager.MeetCallback() {
                    @Override
                    public void onError(int code, String message) {
                    }

                    @Override
                    public void onStarted(String sessionKey) {
                    }
                }, null);
        idle(0);
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(new ArrayList<>(Collections.singletonList(guest)));
        new MeetManager().inviteUsers(myMeet("Now"), null, invitees, null);
        idle(0);

        logIn(guest);
        MeetRingManager.getInstance().startRing(myMeet("Now"));
        idle(0);
        // Builds the ring activity from the very intent startRing produced.
        ActivityController<MeetRingActivity> ring = Robolectric.buildActivity(MeetRingActivity.class, ringStarted(app)).setup();
        click(ring.get().getWindow().getDecorView(), R.id.btn_accept);
        // Accepting starts joining at once, so the meet is in progress before the looper runs.
        assertTrue(com.belrazo.binder.ui.meet.MeetManager.isMeetInProgress());
        // the guest's roster is added on joining, which closes the ring
        idle(0);
        assertTrue(ring.get().isFinishing());
        // Takes the ring activity to destroyed and ends the meet so neither carries into later
        // tests.
        ring.pause().stop().destroy();
        com.belrazo.binder.ui.meet.MeetManager.getInstance().leaveOrEndMeet(null);
        idle(0);
    }
}

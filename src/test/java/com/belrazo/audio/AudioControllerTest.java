/*
 * Drives one controller through join, unmute and leave under Robolectric. The main looper queues
 * the engine's state callbacks, so each call stays pending until the test idles the looper. Events
 * records the session states and roster updates the controller reports, and Result captures each
 * call's outcome. Between steps the test checks that a second join, or a mute while leaving, is
 * refused at once with INVALID_STATE. The shared instance is released after each test.
 */
package com.belrazo.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio controller's join, mute and leave over the audio engine (its stand-in library): the
 * asynchronous state callbacks settle the pending calls.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioControllerTest {

    /**
     * Keeps only session states and rosters, in arrival order, so the tests read the latest entry;
     * the other callbacks are ignored.
     */
    static class Events implements AudioController.OnACEventListener {
        final List<AudioController.AudioSessionState> states = new ArrayList<>();
        final List<AudioRoster> rosters = new ArrayList<>();

        @Override
        public void onACStatusNotification(AudioController.AudioSessionState state) {
            states.add(state);
        }

        @Override
        public void onACError(AudioErrorCode error) {
        }

        @Override
        public void onACActiveSpeakers(long[] speakers) {
        }

        @Override
        public void onACRostersUpdated(List<AudioRoster> list) {
            rosters.addAll(list);
        }

        @Override
        public void onACRostersLeft(List<AudioRoster> list) {
        }

        @Override
        public void onACDeviceVolumeLevel(long ssrc, long volumeLevel) {
        }

        @Override
        public void onACRosterNetworkInfo(AudioRosterNetwork[] audioRosterNetwork) {
        }
    }

    /**
     * ok stays null until a callback arrives, so null, true and false tell pending, success and
     * failure apart.
     */
    static class Result implements AudioController.ApiCallback {
        Boolean ok;
        AudioErrorCode error;

        @Override
        public void onSuccess() {
            ok = true;
        }

        @Override
        public void onFailed(AudioErrorCode e) {
            ok = false;
            error = e;
        }
    }

    @After
    public void release() {
        // Releasing the shared instance keeps one test's session out of the next.
        AudioController.releaseInstance();
    }

    @Test
    public void joinMuteAndLeaveCompleteThroughTheEngineStates() throws Exception {
        Events events = new Events();
        AudioController controller = AudioController.getInstance(RuntimeEnvironment.getApplication(), events);
        AudioConfig config = new AudioConfig();
        // Joining muted is what the isMuted and Muted checks after the join rely on.
        config.bJoinMuted = true;

        Result join = new Result();
        controller.joinAudio(config, null, join);
        // Pending until the engine reports Joined on the main thread.
        assertEquals(null, join.ok);
        Result second = new Result();
        // A join made while the first is still pending is refused at once, before the looper runs.
        controller.joinAudio(config, null, second);
        assertEquals(AudioErrorCode.INVALID_STATE, second.error);
        // Runs the queued engine callbacks, which complete the first join and report Joined.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(join.ok);
        assertEquals(AudioController.AudioSessionState.Joined, events.states.get(events.states.size() - 1));
        long ssrc = controller.getSSRC();
        // A joined session has a non-zero SSRC, used below to look up this user's status and
        // roster entry.
        assertNotEquals(0, ssrc);
        assertTrue(controller.isMuted());
        assertEquals(AudioController.AudioStatus.Muted, controller.getAudioStatusBySSRC(ssrc));

        Result unmute = new Result();
        controller.unmuteSelf(unmute);
        // Unmuting shows up twice: as the status for this SSRC, and as the last roster update
        // naming this SSRC unmuted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unmute.ok);
        assertEquals(AudioController.AudioStatus.Unmuted, controller.getAudioStatusBySSRC(ssrc));
        AudioRoster last = events.rosters.get(events.rosters.size() - 1);
        assertEquals(ssrc, last.ssrc);
        assertEquals(false, last.isMuted);

        Result leave = new Result();
        controller.leaveAudio(leave);
        Result muteWhileLeaving = new Result();
        // Between leaveAudio and its completion, mute is refused without waiting for the engine.
        controller.muteSelf(muteWhileLeaving);
        assertEquals(AudioErrorCode.INVALID_STATE, muteWhileLeaving.error);
        // Only now does the leave complete and the last reported state become Left.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(leave.ok);
        assertEquals(AudioController.AudioSessionState.Left, events.states.get(events.states.size() - 1));
    }
}

package com.belrazo.binder.ui.meet.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.belrazo.binder.StartTest;
import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MeetManager;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.vo.InviteesVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Ringing for a meet: an invitee is rung with the ring screen, the meet's host is not.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetRingTest {

    static class Result<T> implements Callbacks.Callback<T> {
        T value;

        @Override
        public void onCompleted(T response) {
            value = response;
        }

        @Override
        public void onError(int code, String msg) {
        }
    }

    @Before
    public void signOut() {
        new StartTest().signOut();
    }

    private static Board myMeet(String topic) {
        Result<Collection<Board>> meets = new Result<>();
        new MeetManager().listBinders(meets);
        StartTest.idle(0);
        for (Board meet : meets.value) {
            if (topic.equals(meet.getName())) {
                return meet;
            }
        }
        return null;
    }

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
    public void theInviteeIsRungAndTheHostIsNot() {
        Application app = RuntimeEnvironment.getApplication();
        String guest = "guest" + System.nanoTime() + "@example.com";
        String host = "host" + System.nanoTime() + "@example.com";
        StartTest.signUpThroughServer(guest, "secret123");
        StartTest.signUpThroughServer(host, "secret123");
        long start = System.currentTimeMillis() + 3600 * 1000L;
        Result<Board> created = new Result<>();
        new MeetManager().createBinder("Review", start, start + 1800 * 1000L, null, null, false, null, created);
        StartTest.idle(0);
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(new ArrayList<>(Collections.singletonList(guest)));
        new MeetManager().inviteUsers(created.value, null, invitees, null);
        StartTest.idle(0);

        // the host's own meet does not ring
        Board own = myMeet("Review");
        assertNotNull(own);
        MeetRingManager.getInstance().startRing(own);
        StartTest.idle(0);
        assertNull(ringStarted(app));

        new AuthService().loginWithEmail2(guest, "secret123", null);
        StartTest.idle(0);
        Board invited = myMeet("Review");
        assertNotNull(invited);
        MeetRingManager.getInstance().startRing(invited);
        StartTest.idle(0);
        Intent ring = ringStarted(app);
        assertNotNull(ring);
        assertEquals(MeetRingManager.RingType.NORMAL, ring.getSerializableExtra("ring_type"));
    }
}

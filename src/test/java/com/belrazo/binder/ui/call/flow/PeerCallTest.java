package com.belrazo.binder.ui.call.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.belrazo.binder.StartTest;
import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MeetManager;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collection;

/**
 * A one-to-one audio call to another member: it runs on a meet the caller hosts with audio
 * joined, and the callee is invited to that meet.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerCallTest {

    @Before
    public void signOut() {
        new StartTest().signOut();
    }

    @Test
    public void callingAMemberInvitesThemToTheCallMeet() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.RECORD_AUDIO);
        String callee = "callee" + System.nanoTime() + "@example.com";
        StartTest.signUpThroughServer(callee, "secret123");
        String calleeId = MyProfileInteractorImpl.getInstance().getSettings().getUserId();
        StartTest.signUpThroughServer("caller" + System.nanoTime() + "@example.com", "secret123");

        Contact peer = new Contact();
        peer.setObjectId(calleeId);
        peer.setItemId("");
        final CallSession[] session = new CallSession[1];
        com.belrazo.binder.ui.meet.MeetManager.getInstance().startAudioCall(null, new UserImpl(peer),
                new ApiCallback<CallSession>() {
                    @Override
                    public void onCompleted(CallSession result) {
                        session[0] = result;
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                    }
                });
        StartTest.idle(1000);
        assertNotNull(session[0]);
        assertTrue(com.belrazo.binder.ui.meet.MeetManager.getInstance().isCallMode());
        assertNotNull(com.belrazo.binder.ui.meet.MeetManager.getInstance().getVoipProvider());
        assertEquals(calleeId, ((UserImpl) session[0].getPeer()).getUserObject().getUserId());
        String meetKey = com.belrazo.binder.ui.meet.MeetManager.getInstance().getSessionKey();
        // the caller hangs up
        com.belrazo.binder.ui.meet.MeetManager.getInstance().leaveOrEndMeet(null);
        StartTest.idle(1000);
        assertFalse(com.belrazo.binder.ui.meet.MeetManager.isMeetInProgress());

        // the callee finds the call's meet among theirs
        new AuthService().loginWithEmail2(callee, "secret123", null);
        StartTest.idle(0);
        final Board[] invited = new Board[1];
        new MeetManager().listBinders(new Callbacks.Callback<Collection<Board>>() {
            @Override
            public void onCompleted(Collection<Board> meets) {
                for (Board meet : meets) {
                    invited[0] = meetKey(meet).equals(meetKey) ? meet : invited[0];
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            }
        });
        StartTest.idle(0);
        assertNotNull(invited[0]);
    }

    private static String meetKey(Board meet) {
        return String.valueOf(meet.getMeetSessionKey());
    }
}

package com.belrazo.binder.ui.call.flow;

import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.launch;
import static com.belrazo.binder.TestSupport.logIn;
import static com.belrazo.binder.TestSupport.meets;
import static com.belrazo.binder.TestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.TextView;

import com.belrazo.binder.R;

import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A one-to-one audio call to another member: it runs on a meet the caller hosts with audio
 * joined, and the callee is invited to that meet.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerCallTest {

    @Test
    public void callingAMemberInvitesThemToTheCallMeet() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.RECORD_AUDIO);
        String callee = signUp("callee");
        String calleeId = MyProfileInteractorImpl.getInstance().getSettings().getUserId();
        signUp("caller");

        Contact peer = new Contact();
        peer.setObjectId(calleeId);
        peer.setItemId("");
        final CallSession[] session = new CallSession[1];
        MeetManager.getInstance().startAudioCall(null, new UserImpl(peer),
                new ApiCallback<CallSession>() {
                    @Override
                    public void onCompleted(CallSession result) {
                        session[0] = result;
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                    }
                });
        idle(1000);
        assertNotNull(session[0]);
        assertTrue(MeetManager.getInstance().isCallMode());
        assertNotNull(MeetManager.getInstance().getVoipProvider());
        assertEquals(calleeId, ((UserImpl) session[0].getPeer()).getUserObject().getUserId());
        // the call screen names the callee
        CallSessionManager.getInstance().setCallSession(session[0]);
        Activity screen = launch(LiveMeetActivity.createIntent(RuntimeEnvironment.getApplication(), null, 0));
        idle(1000);
        assertEquals("Ann Lee", ((TextView) screen.findViewById(R.id.tv_callee_name)).getText().toString());
        String meetKey = MeetManager.getInstance().getSessionKey();
        // the caller hangs up
        MeetManager.getInstance().leaveOrEndMeet(null);
        idle(1000);
        assertFalse(MeetManager.isMeetInProgress());

        // the callee finds the call's meet among theirs
        logIn(callee);
        Board invited = null;
        for (Board meet : meets()) {
            invited = meetKey(meet).equals(meetKey) ? meet : invited;
        }
        assertNotNull(invited);
    }

    private static String meetKey(Board meet) {
        return String.valueOf(meet.getMeetSessionKey());
    }
}

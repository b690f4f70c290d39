/*
 * Runs Robolectric tests of one-to-one calls built on a meet. Each test first grants Bluetooth and
 * record-audio permissions to the shadow application, signs up users (the current user switches
 * with each sign-up or log-in), then starts a call and checks the state held by the ui MeetManager
 * singleton. Every test ends the meet it started before finishing, so later tests do not find a
 * meet in progress. The meet's session key, read while the call runs, links the caller's call to
 * the meet the callee later finds among theirs.
 */
package com.belrazo.binder.ui.call.flow;

import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.inviteToOrg;
import static com.belrazo.binder.TestSupport.joinOrg;
import static com.belrazo.binder.TestSupport.launch;
import static com.belrazo.binder.TestSupport.logIn;
import static com.belrazo.binder.TestSupport.meets;
import static com.belrazo.binder.TestSupport.newOrg;
import static com.belrazo.binder.TestSupport.next;
import static com.belrazo.binder.TestSupport.showTab;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static com.belrazo.binder.TestSupport.startCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.TestSupport.Answer;

import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.contacts.ContactsFragment;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.CallState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A one-to-one audio call to another member: it runs on a meet the caller hosts with audio
 * joined, and the callee is invited to that meet. Calls started from members' profiles open as
 * calls naming the callee.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerCallTest {

    @Test
    public void callingAMemberInvitesThemToTheCallMeet() throws Exception {
        // Granted up front on the shadow application so permission checks met while starting the
        // call pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.RECORD_AUDIO);
        String callee = signUp("callee");
        // Read right after the callee's sign-up, while the callee is still the current user; the
        // caller's sign-up below switches the session.
        String calleeId = MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
        signUp("caller");

        // A null meet starts the call without an existing meet; the second test passes a scheduled
        // one.
        CallSession session = startCall(null, calleeId);
        assertNotNull(session);
        assertTrue(MeetManager.getInstance().isCallMode());
        assertNotNull(MeetManager.getInstance().getVoipProvider());
        // The peer is cast to UserImpl to reach the underlying user object and compare its id with
        // the callee's.
        assertEquals(calleeId, ((UserImpl) session.getPeer()).getUserObject().getUserId());
        // the call screen names the callee
        CallSessionManager.getInstance().setCallSession(session);
        Activity screen = launch(LiveMeetActivity.createIntent(RuntimeEnvironment.getApplication(), null, 0));
        idle(1000);
        assertEquals("Ann Lee", ((TextView) screen.findViewById(R.id.tv_callee_name)).getText().toString());
        // Read before hanging up, since it is the only link to the call's meet once the callee
        // logs in.
        String meetKey = MeetManager.getInstance().getSessionKey();
        // the caller hangs up
        MeetManager.getInstance().leaveOrEndMeet(null);
        idle(1000);
        assertFalse(MeetManager.isMeetInProgress());

        // the callee finds the call's meet among theirs
        logIn(callee);
        Board invited = null;
        // The loop keeps the last meet whose key matches; invited stays null when none does.
        for (Board meet : meets()) {
            invited = meetKey(meet).equals(meetKey) ? meet : invited;
        }
        assertNotNull(invited);
    }

    @Test
    public void callingAMemberAlreadyInvitedToTheMeetKeepsTheCallGoing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.RECORD_AUDIO);
        String callee = signUp("callee");
        String calleeId = MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
        signUp("caller");
        // The meet starts one hour from now and lasts 30 minutes.
        long start = System.currentTimeMillis() + 3600 * 1000L;
        Answer<Board> created = new Answer<>();
        // The fully qualified model-layer MeetManager, a different class from the imported ui
        // MeetManager used for the call itself.
        new com.belrazo.binder.model.api.MeetManager().scheduleMeet("Call", start, start + 1800 * 1000L, null, null,
                false, null, created);
        InviteesVO invitees = new InviteesVO();
        // A mutable ArrayList copy of the single callee email.
        invitees.setEmails(new ArrayList<>(Collections.singletonList(callee)));
        new com.belrazo.binder.model.api.MeetManager().inviteUsers(created.get(), null, invitees, null);
        idle(0);
        Board meet = null;
        // If several meets are named Call, the last one in the list wins.
        for (Board m : meets()) {
            meet = "Call".equals(m.getName()) ? m : meet;
        }

        // the callee's member entry is updated by the call's invitation; the callee has not declined
        assertNotEquals(CallState.DECLINED, startCall(meet, calleeId).getCallState());
        assertTrue(MeetManager.isMeetInProgress());
        // Ended here so the singleton does not carry a running meet into later tests.
        MeetManager.getInstance().leaveOrEndMeet(null);
        idle(1000);
    }

    private static String meetKey(Board meet) {
        // Both keys are compared as strings, whatever type getMeetSessionKey returns.
        return String.valueOf(meet.getMeetSessionKey());
    }

    @Test
    public void callsFromMembersProfilesOpenAsCallsNamingTheCallee() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.RECORD_AUDIO);
        // the caller's org has two more members
        String caller = signUp("caller");
        String orgId = newOrg("Acme");
        String[][] members = {{"Bo", "Dahl"}, {"Cy", "Eng"}};
        for (String[] member : members) {
            // nanoTime makes each email unique across loop passes and runs.
            String email = member[0].toLowerCase() + System.nanoTime() + "@example.com";
            // Each pass logs back in as the caller to send the invite, then the new member signs
            // up and joins the org.
            logIn(caller);
            inviteToOrg(email);
            signUp(email, member[0], member[1]);
            joinOrg(orgId);
        }
        logIn(caller);
        Activity main = startApp();
        // Tab 2 is the tab whose ContactsFragment is looked up next.
        showTab(main, 2);
        ListView contacts = (ListView) fragment(main, ContactsFragment.class).getView().findViewById(android.R.id.list);
        for (String[] member : members) {
            String name = member[0] + " " + member[1];
            for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
                Object item = contacts.getAdapter().getItem(i);
                // Only SortedContactItem entries are compared by display name; any other items in
                // the list are skipped, and every match is clicked.
                if (item instanceof SortedContactItem && name.equals(((SortedContactItem<?>) item).getDisplayName())) {
                    // No row view is passed; the position doubles as the item id.
                    contacts.performItemClick(null, i, i);
                }
            }
            idle(0);
            Activity profile = next(main, MXStackActivity.class);
            click(profile.getWindow().getDecorView(), R.id.btn_call);
            idle(1000);
            // the call screen opens as a call (type 0) and names the callee
            Intent call = shadowOf(profile).getNextStartedActivity();
            // The started call intent must carry call_type 0; -1 is returned when the extra is
            // missing.
            assertEquals(0, call.getIntExtra("call_type", -1));
            Activity screen = launch(call);
            idle(1000);
            assertEquals(name, ((TextView) screen.findViewById(R.id.tv_callee_name)).getText().toString());
            assertTrue(MeetManager.getInstance().isCallMode());
            // Each call is ended before the next member is dialled, so each pass starts with no
            // meet in progress.
            MeetManager.getInstance().leaveOrEndMeet(null);
            idle(1000);
        }
    }
}

/*
 * Runs the Calls tab end to end under Robolectric, following each started intent by hand from the
 * dial pad to the live call screen. Both tests grant the permissions, give the user's org the SIP
 * flag and the user a SIP configuration before startApp, then open tab 2 and reach its
 * CallLogFragment. The first test dials a number, ends the call, redials from the single log entry
 * and then calls the mailbox. The second serves one contact through AddressBook and dials the
 * picked number. Each call is ended with leaveOrEndMeet and settle before the next step, so no
 * meet stays in progress.
 */
package com.belrazo.binder.ui.call.uc.logs;

import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.launch;
import static com.belrazo.binder.TestSupport.newOrg;
import static com.belrazo.binder.TestSupport.next;
import static com.belrazo.binder.TestSupport.settle;
import static com.belrazo.binder.TestSupport.showTab;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.R;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.ui.call.uc.dialpad.ContactListFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.MeetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Phone calls over the org's PBX: with an extension, the Calls tab is shown; a number typed on
 * its dial pad is called on a meet that carries the call, and the call is logged.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallTest {

    @Test
    public void aNumberDialedOnTheCallsTabIsCalledAndLogged() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
        signUp("pbx");
        String me = ClientProvider.getInstance().getUserId();
        // The SIP flag on the new org and the SIP configuration on this user are set before
        // startApp, so the Calls tab is there when tab 2 is shown; the SipVoicemail value 8000 is
        // what the mailbox button must dial at the end.
        ClientProvider.getInstance().setOrgFlag(newOrg("Acme"), "org_has_sip", true);
        ClientProvider.getInstance().setSipConfiguration(me, "{\"SipDomain\":\"pbx.example\",\"SipVoicemail\":\"8000\"}");
        idle(0);

        Activity main = startApp();
        showTab(main, 2);
        idle(100);
        CallLogFragment calls = fragment(main, CallLogFragment.class);
        assertNotNull(calls);
        // The fragment's own click handler is called with the bar's right image button; it opens
        // the dial pad in an MXStackActivity, which next() picks up after idle(0).
        calls.onClick(main.findViewById(R.id.btn_right_image));
        idle(0);

        Activity dialpad = next(main, MXStackActivity.class);
        // Five key taps on the dial pad's decor view, in this order, must leave exactly the digits
        // 55512 in et_number.
        for (int key : new int[]{R.id.key_5, R.id.key_5, R.id.key_5, R.id.key_1, R.id.key_2}) {
            click(dialpad.getWindow().getDecorView(), key);
        }
        assertEquals("55512", ((EditText) dialpad.findViewById(R.id.et_number)).getText().toString());
        click(dialpad.getWindow().getDecorView(), R.id.btn_call);
        idle(1000);
        // The idle(1000) above lets the call start; the started intent must name LiveMeetActivity,
        // carry call_type 1 (the -1 default makes a missing extra fail) and carry the dialed
        // digits as call_peer_number.
        Intent call = shadowOf(dialpad).getNextStartedActivity();
        assertEquals(LiveMeetActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(1, call.getIntExtra("call_type", -1));
        assertEquals("55512", call.getStringExtra("call_peer_number"));
        // the call screen names the number; its keypad opens over it and ends the call
        Activity screen = launch(call);
        idle(1000);
        assertEquals("55512", ((TextView) screen.findViewById(R.id.tv_callee_name)).getText().toString());
        ViewFlipper pad = (ViewFlipper) screen.findViewById(R.id.call_flipper);
        click(screen.getWindow().getDecorView(), R.id.btn_keypad);
        // After the keypad button the flipper shows child 1, and the floating button is looked up
        // inside that child rather than in the whole screen.
        assertEquals(1, pad.getDisplayedChild());
        click(pad.getCurrentView(), R.id.dialpad_floating_action_button);
        settle();
        assertFalse(MeetManager.isMeetInProgress());

        // the ended call is in the log; tapping it calls the number again
        ListView log = (ListView) calls.getView().findViewById(R.id.calllog_list);
        // The log list belongs to the fragment still held from the main activity, so it is read
        // without reopening the tab; pickAnContact must be hidden once there is an entry.
        assertEquals(1, log.getAdapter().getCount());
        assertFalse(calls.getView().findViewById(R.id.pickAnContact).isShown());
        log.performItemClick(null, 0, 0);
        idle(1000);
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(LiveMeetActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("55512", again.getStringExtra("call_peer_number"));
        MeetManager.getInstance().leaveOrEndMeet(null);
        settle();

        // a voice mail left on the PBX shows its entry, which calls the mailbox
        ClientProvider.getInstance().leaveVoiceMail(me);
        idle(100);
        assertTrue(calls.getView().findViewById(R.id.btn_voice_mail).isShown());
        click(calls.getView(), R.id.btn_voice_mail);
        idle(1000);
        // The mailbox button's call carries 8000, the SipVoicemail value set at the start.
        assertEquals("8000", shadowOf(main).getNextStartedActivity().getStringExtra("call_peer_number"));
        MeetManager.getInstance().leaveOrEndMeet(null);
        settle();
    }

    /** The phone's address book as its contacts provider serves it: one contact with a number. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the uri, projection, selection and order and always returns the same one-row
         * cursor, so any query the picker makes sees one contact, with has_phone_number 1 and
         * number 5557001.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{"_id", "display_name", "data1", "has_phone_number"});
            rows.addRow(new Object[]{1, "Dee Fox", "5557001", 1});
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aContactPickedFromTheAddressBookIsDialed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
        // Creates the provider under the com.android.contacts authority, so queries sent there
        // reach AddressBook.
        Robolectric.buildContentProvider(AddressBook.class).create("com.android.contacts");
        signUp("pbx");
        String me = ClientProvider.getInstance().getUserId();
        ClientProvider.getInstance().setOrgFlag(newOrg("Acme"), "org_has_sip", true);
        ClientProvider.getInstance().setSipConfiguration(me, "{\"SipDomain\":\"pbx.example\"}");
        idle(0);

        Activity main = startApp();
        showTab(main, 2);
        idle(100);
        fragment(main, CallLogFragment.class).onClick(main.findViewById(R.id.btn_left_image));
        // peek leaves the for-result intent queued for next() to open as the picker, while keeping
        // it to hand to receiveResult below.
        Intent pick = shadowOf(main).peekNextStartedActivityForResult().intent;
        Activity picker = next(main, MXStackActivity.class);
        settle();
        ListView contacts = (ListView) fragment(picker, ContactListFragment.class).getView().findViewById(android.R.id.list);
        contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
        // Robolectric does not pass the picker's result back on its own, so its result code and
        // intent are delivered to the main activity by hand; idle(0) then lets the main activity
        // open the dial pad.
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle(0);

        // the picked number waits on the dial pad, and is called from there
        Activity dialpad = next(main, MXStackActivity.class);
        assertEquals("5557001", ((EditText) dialpad.findViewById(R.id.et_number)).getText().toString());
        click(dialpad.getWindow().getDecorView(), R.id.btn_call);
        idle(1000);
        assertEquals("5557001", shadowOf(dialpad).getNextStartedActivity().getStringExtra("call_peer_number"));
        MeetManager.getInstance().leaveOrEndMeet(null);
        settle();
    }
}

package com.belrazo.binder.ui.call.uc.logs;

import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.newOrg;
import static com.belrazo.binder.TestSupport.next;
import static com.belrazo.binder.TestSupport.settle;
import static com.belrazo.binder.TestSupport.showTab;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.MeetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        ClientProvider.getInstance().setOrgFlag(newOrg("Acme"), "org_has_sip", true);
        ClientProvider.getInstance().setSipConfiguration(me, "{\"SipDomain\":\"pbx.example\"}");
        idle(0);

        Activity main = startApp();
        showTab(main, 2);
        idle(100);
        CallLogFragment calls = fragment(main, CallLogFragment.class);
        assertNotNull(calls);
        calls.onClick(main.findViewById(R.id.btn_right_image));
        idle(0);

        Activity dialpad = next(main, MXStackActivity.class);
        for (int key : new int[]{R.id.key_5, R.id.key_5, R.id.key_5, R.id.key_1, R.id.key_2}) {
            click(dialpad.getWindow().getDecorView(), key);
        }
        assertEquals("55512", ((EditText) dialpad.findViewById(R.id.et_number)).getText().toString());
        click(dialpad.getWindow().getDecorView(), R.id.btn_call);
        idle(1000);
        Intent call = shadowOf(dialpad).getNextStartedActivity();
        assertEquals(LiveMeetActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(1, call.getIntExtra("call_type", -1));
        assertEquals("55512", call.getStringExtra("call_peer_number"));
        MeetManager.getInstance().leaveOrEndMeet(null);
        settle();

        // the ended call is in the log; tapping it calls the number again
        ListView log = (ListView) calls.getView().findViewById(R.id.calllog_list);
        assertEquals(1, log.getAdapter().getCount());
        log.performItemClick(null, 0, 0);
        idle(1000);
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(LiveMeetActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("55512", again.getStringExtra("call_peer_number"));
        MeetManager.getInstance().leaveOrEndMeet(null);
        settle();
    }
}

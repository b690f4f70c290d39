package com.belrazo.binder.ui.call.uc.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.StartTest;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.conversation.AddToConversation;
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

    static class Done implements Callbacks.Callback<Void> {
        @Override
        public void onCompleted(Void response) {
        }

        @Override
        public void onError(int code, String msg) {
        }
    }

    @Test
    public void aNumberDialedOnTheCallsTabIsCalledAndLogged() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
        StartTest.signUpThroughServer("pbx" + System.nanoTime() + "@example.com", "secret123");
        String me = ClientProvider.getInstance().getUserId();
        BinderService profile = MyProfileInteractorImpl.getInstance();
        profile.updateName("Acme", "business", new Done());
        StartTest.idle(0);
        ClientProvider.getInstance().setOrgFlag(profile.getName(), "org_has_sip", true);
        ClientProvider.getInstance().setSipConfiguration(me, "{\"SipDomain\":\"pbx.example\"}");
        StartTest.idle(0);

        Activity main = StartTest.startApp();
        ((ViewPager) main.findViewById(R.id.tabContent)).setCurrentItem(2);
        StartTest.idle(100);
        CallLogFragment calls = StartTest.fragment(((FragmentActivity) main).getSupportFragmentManager(), CallLogFragment.class);
        assertNotNull(calls);
        calls.onClick(main.findViewById(R.id.btn_right_image));
        StartTest.idle(0);

        Activity dialpad = StartTest.next(main, MXStackActivity.class);
        for (int key : new int[]{R.id.key_5, R.id.key_5, R.id.key_5, R.id.key_1, R.id.key_2}) {
            StartTest.click(dialpad.getWindow().getDecorView(), key);
        }
        assertEquals("55512", ((EditText) dialpad.findViewById(R.id.et_number)).getText().toString());
        StartTest.click(dialpad.getWindow().getDecorView(), R.id.btn_call);
        StartTest.idle(1000);
        Intent call = shadowOf(dialpad).getNextStartedActivity();
        assertEquals(LiveMeetActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(1, call.getIntExtra("call_type", -1));
        assertEquals("55512", call.getStringExtra("call_peer_number"));
        MeetManager.getInstance().leaveOrEndMeet(null);
        AddToConversation.settle();

        // the ended call is in the log; tapping it calls the number again
        ListView log = (ListView) calls.getView().findViewById(R.id.calllog_list);
        assertEquals(1, log.getAdapter().getCount());
        log.performItemClick(null, 0, 0);
        StartTest.idle(1000);
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(LiveMeetActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("55512", again.getStringExtra("call_peer_number"));
        MeetManager.getInstance().leaveOrEndMeet(null);
        AddToConversation.settle();
    }
}

package com.belrazo.binder.ui.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.belrazo.binder.StartTest;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.conversation.BinderActivity;
import com.belrazo.binder.ui.home.MainActivity;
import com.belrazo.binder.ui.timeline.TimelineListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/**
 * Job 35, "join" links: a member invites someone by e-mail; the invitee opens the mailed link in
 * the app, accepts, and is in the conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinByTokenTest {

    @Before
    public void signOut() {
        new StartTest().signOut();
    }

    @Test
    public void theInviteeOpensTheMailedLinkAndJoins() throws Exception {
        String bob = "bob" + System.nanoTime() + "@example.com";
        StartTest.signUpThroughServer("ann" + System.nanoTime() + "@example.com", "secret123");
        Board trip = StartTest.createConversation("Trip");
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(Collections.singletonList(bob));
        new BinderManager(trip.getBinder()).inviteMembers(invitees, 200, null, false, false, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        StartTest.idle(0);
        String link = ClientProvider.getInstance().getMailedLink(bob);
        assertNotNull(link);
        new StartTest().signOut();

        StartTest.signUpThroughServer(bob, "secret123");
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        open.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, open).setup();
        MainActivity main = home.get();
        StartTest.idle(1000);
        // an invitation row until it is accepted in the dialog the link brings up
        ListView list = StartTest.conversations(main);
        assertEquals(TimelineListAdapter.TYPE_INVITATION, list.getAdapter().getItemViewType(0));
        StartTest.confirm(main.getSupportFragmentManager(), "access_join_binder");
        assertEquals("Trip", ((Board) list.getAdapter().getItem(0)).getName());
        assertNotEquals(TimelineListAdapter.TYPE_INVITATION, list.getAdapter().getItemViewType(0));

        // the accepted conversation opens
        Intent openBinder = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), openBinder.getComponent().getClassName());
        home.newIntent(openBinder);
        StartTest.idle(1000);
        StartTest.next(main, BinderActivity.class);
    }
}

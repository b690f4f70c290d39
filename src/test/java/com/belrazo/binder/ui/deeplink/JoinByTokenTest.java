/*
 * Follows an e-mail invitation end to end. One user invites an address into a new conversation,
 * and the link mailed to that address is read from ClientProvider. A second user, signed up under
 * that address, opens the link in MainActivity. The timeline shows an invitation row until the
 * join dialog is confirmed. The row then becomes the conversation, and MainActivity starts itself
 * with an intent that leads to BinderActivity.
 */
package com.belrazo.binder.ui.deeplink;

import static com.belrazo.binder.TestSupport.confirm;
import static com.belrazo.binder.TestSupport.conversations;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.invite;
import static com.belrazo.binder.TestSupport.next;
import static com.belrazo.binder.TestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.conversation.BinderActivity;
import com.belrazo.binder.ui.home.MainActivity;
import com.belrazo.binder.ui.timeline.TimelineListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 35, "join" links: a member invites someone by e-mail; the invitee opens the mailed link in
 * the app, accepts, and is in the conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinByTokenTest {

    @Test
    public void theInviteeOpensTheMailedLinkAndJoins() throws Exception {
        // The nanoTime part keeps the invitee's address unused by any earlier test.
        String bob = "bob" + System.nanoTime() + "@example.com";
        signUp("ann");
        invite(createConversation("Trip"), bob);
        // The link mailed to the invitee must exist before the invitee signs up.
        String link = ClientProvider.getInstance().getMailedLink(bob);
        assertNotNull(link);

        // Signing up switches the session from the inviter to the invitee.
        signUp(bob, "Ann", "Lee");
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setClass targets MainActivity directly, so the intent needs no resolution.
        open.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup takes MainActivity through creation to resumed with the link as its starting
        // intent.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, open).setup();
        MainActivity main = home.get();
        idle(1000);
        // an invitation row until it is accepted in the dialog the link brings up
        ListView list = conversations(main);
        assertEquals(TimelineListAdapter.TYPE_INVITATION, list.getAdapter().getItemViewType(0));
        // confirm accepts the dialog named by that key.
        confirm(main, "access_join_binder");
        assertEquals("Trip", ((Board) list.getAdapter().getItem(0)).getName());
        assertNotEquals(TimelineListAdapter.TYPE_INVITATION, list.getAdapter().getItemViewType(0));

        // the accepted conversation opens
        Intent openBinder = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), openBinder.getComponent().getClassName());
        // The accepted conversation is opened by MainActivity starting itself again; newIntent
        // delivers that intent to the running activity.
        home.newIntent(openBinder);
        idle(1000);
        // next fails unless BinderActivity is started from MainActivity.
        next(main, BinderActivity.class);
    }
}

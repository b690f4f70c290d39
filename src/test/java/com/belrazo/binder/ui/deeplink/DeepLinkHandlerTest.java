/*
 * Checks DeepLinkHandler.getUriAction on a set of links wrapped in VIEW intents. It also sends a
 * personal meet room's link to a running MainActivity while a guest waits in the room, and checks
 * that the progress HUD is then down.
 */
package com.belrazo.binder.ui.deeplink;

import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.deeplink.DeepLinkHandler.DeepLinkAction;
import com.belrazo.binder.ui.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Which action a link into the app asks for, and what a personal meet room's link does.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkHandlerTest {

    /**
     * Wraps the link in an ACTION_VIEW intent, the shape a link opened from outside has.
     */
    static DeepLinkAction action(String link) {
        return DeepLinkHandler.getUriAction(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    @Test
    public void linksAreReadByActionThenSessionCodeThenBinderId() {
        // FILESHARE and join are both accepted with a token, and the two map to different actions.
        assertEquals(DeepLinkAction.VIEW, action("belrazo://x?action=FILESHARE&token=t"));
        assertEquals(DeepLinkAction.JOIN_BINDER, action("belrazo://x?action=join&token=t"));
        assertEquals(DeepLinkAction.JOIN_ORG, action("belrazo://x?action=joinOrg&token=t"));
        assertEquals(DeepLinkAction.ESIGN, action("belrazo://x?action=signature"));
        // an invitation without its token falls through to the meet code
        assertEquals(DeepLinkAction.JOIN_MEET, action("belrazo://x?action=join&sessioncode=123"));
        // add_contact is matched in exact case only
        assertEquals(DeepLinkAction.NONE, action("belrazo://x?action=ADD_CONTACT&token=t"));
        // A link with only a binderid and no action reads as coming from a digest e-mail.
        assertEquals(DeepLinkAction.VIEW_FROM_DIGEST_EMAIL, action("belrazo://x?binderid=b1"));
        // An intent with no data yields NONE.
        assertEquals(DeepLinkAction.NONE, DeepLinkHandler.getUriAction(new Intent()));
    }

    @Test
    public void aPersonalRoomLinkWithSomeoneWaitingTakesTheJoiningHudDown() throws Exception {
        signUp("host");
        Answer<String> key = new Answer<>();
        // The host's personal room is created; key receives the session code the room's link uses.
        MyProfileInteractorImpl.getInstance().createPersonalRoom(key, "Room");
        Board2 room = new Board2();
        room.setObjectId(MyProfileInteractorImpl.getInstance().getPersonalRoom().getItemId());
        // A guest named Guest is put in the room's waiting list through a BinderManager on the
        // room's board.
        new BinderManager(room).createWaitingUser("Guest", new Answer<Void>());
        idle(0);

        // another user, in the app, opens the room's link while the guest waits there
        signUp("visitor");
        // setup runs the activity through create, start and resume, so the link below arrives as a
        // new intent to a visible activity.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1000);
        home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("belrazo://meet?sessioncode=" + key.get())));
        idle(1000);
        assertFalse(ProgressHud.isShowing());
    }
}

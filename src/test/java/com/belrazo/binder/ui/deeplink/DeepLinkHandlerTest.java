/*
 * Checks which DeepLinkAction DeepLinkHandler.getUriAction picks for ACTION_VIEW intents built
 * from link strings, and that an intent without data gives NONE.
 */
package com.belrazo.binder.ui.deeplink;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.ui.deeplink.DeepLinkHandler.DeepLinkAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Which action a link into the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkHandlerTest {

    static DeepLinkAction action(String link) {
        return DeepLinkHandler.getUriAction(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    @Test
    public void linksAreReadByActionThenSessionCodeThenBinderId() {
        // Each link carries an action query parameter; for the join action, whether a token is
        // present decides which action results, as the sessioncode case below shows.
        assertEquals(DeepLinkAction.VIEW, action("belrazo://x?action=FILESHARE&token=t"));
        assertEquals(DeepLinkAction.JOIN_BINDER, action("belrazo://x?action=join&token=t"));
        assertEquals(DeepLinkAction.JOIN_ORG, action("belrazo://x?action=joinOrg&token=t"));
        assertEquals(DeepLinkAction.ESIGN, action("belrazo://x?action=signature"));
        // an invitation without its token falls through to the meet code
        assertEquals(DeepLinkAction.JOIN_MEET, action("belrazo://x?action=join&sessioncode=123"));
        // add_contact is matched in exact case only
        assertEquals(DeepLinkAction.NONE, action("belrazo://x?action=ADD_CONTACT&token=t"));
        // A link with no action parameter but a binderid gives VIEW_FROM_DIGEST_EMAIL.
        assertEquals(DeepLinkAction.VIEW_FROM_DIGEST_EMAIL, action("belrazo://x?binderid=b1"));
        assertEquals(DeepLinkAction.NONE, DeepLinkHandler.getUriAction(new Intent()));
    }
}

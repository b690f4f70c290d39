/*
 * Checks that a file's shared view link leads into the app's page viewer. shareAFile makes a
 * whiteboard and asks FileFolderManager for its public URL, waiting for the callback. open hands
 * that link to MainActivity as an ACTION_VIEW intent. assertFileOpened then looks through what
 * MainActivity started for PagerActivity. In the invitee case, the test must log in as the invitee
 * and accept the confirm fragment before the viewer starts.
 */
package com.belrazo.binder.ui.deeplink;

import static com.belrazo.binder.TestSupport.confirm;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.invite;
import static com.belrazo.binder.TestSupport.logIn;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.whiteboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.model.api.ErrorReporter;
import com.belrazo.binder.model.api.FileFolderManager;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.home.MainActivity;
import com.belrazo.binder.ui.pageview.PagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 12 and 35: the link a member shares for a file opens that file in the app, for a member
 * straight away and for someone invited once they accept.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest {

    /** A whiteboard in a new conversation, and the link the Files tab's share asks for. */
    static String shareAFile(Board board) {
        BinderFile file = whiteboard(board.getBinder(), "Sketch");
        // The callback writes into a one-slot array because an anonymous class can only capture
        // effectively final locals. The slot stays null if reportDetail never runs.
        final String[] link = new String[1];
        FileFolderManager files = new FileFolderManager();
        // init binds the manager to the conversation's binder before any request is made on it.
        files.init(board.getBinder(), null, null);
        files.requestFilePublicUrl(file, new ErrorReporter() {
            @Override
            public void report(int code, String message) {
            }

            @Override
            public void reportDetail(String viewUrl, String pictureUrl, String downloadUrl) {
                link[0] = viewUrl;
            }
        });
        // idle(0) lets the queued request and its callback run, so the assertion sees the URL that
        // reportDetail stored. If only report fires, the slot stays null and the assertion fails.
        idle(0);
        assertNotNull(link[0]);
        return link[0];
    }

    static MainActivity open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setClass pins the intent to MainActivity, so the activity built below receives the link
        // as its launch intent.
        view.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        // The longer idle gives MainActivity time to resolve the link and start the next screen
        // before callers inspect what it started.
        idle(1000);
        return main;
    }

    static void assertFileOpened(MainActivity main) {
        Intent next;
        // Each getNextStartedActivity call consumes one intent, so the loop walks the started
        // activities in order and returns at the first PagerActivity. Running out of intents falls
        // through to the error.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (PagerActivity.class.getName().equals(next.getComponent().getClassName())) {
                return;
            }
        }
        throw new AssertionError("the file's page view was not started");
    }

    @Test
    public void aMemberOpensTheSharedFile() {
        signUp("ann");
        String link = shareAFile(createConversation("Plans"));
        // The link is first checked to be classified as a VIEW action by DeepLinkHandler, then
        // actually opened.
        assertEquals(DeepLinkHandler.DeepLinkAction.VIEW,
                DeepLinkHandler.getUriAction(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
        assertFileOpened(open(link));
    }

    @Test
    public void anInviteeAcceptsAndThenSeesTheSharedFile() {
        // The order matters: the sharer signs up last and stays current while the conversation is
        // made, the invite sent and the link fetched. The later logIn switches to the invitee.
        String bob = signUp("bob");
        signUp("ann");
        Board board = createConversation("Plans");
        invite(board, bob);
        String link = shareAFile(board);

        logIn(bob);
        MainActivity main = open(link);
        // The invitee has only been invited, so the confirm fragment with this tag must be
        // accepted before the viewer starts. The check then runs on the same activity.
        confirm(main, "accept_binder_open_confirm_fragment");
        assertFileOpened(main);
    }
}

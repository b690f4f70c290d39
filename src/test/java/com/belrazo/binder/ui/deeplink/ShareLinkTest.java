package com.belrazo.binder.ui.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.StartTest;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.ErrorReporter;
import com.belrazo.binder.model.api.FileCreationRepository;
import com.belrazo.binder.model.api.FileFolderManager;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.home.MainActivity;
import com.belrazo.binder.ui.pageview.PagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * Jobs 12 and 35: the link a member shares for a file opens that file in the app, for a member
 * straight away and for someone invited once they accept.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest {

    static final Callbacks.Callback<Void> IGNORE = new Callbacks.Callback<Void>() {
        @Override
        public void onCompleted(Void response) {
        }

        @Override
        public void onError(int errorCode, String message) {
        }
    };

    @Before
    public void signOut() {
        new StartTest().signOut();
    }

    /** A whiteboard in a new conversation, and the link the Files tab's share asks for. */
    static String shareAFile(Board board) {
        final BinderFile[] file = new BinderFile[1];
        FileCreationRepository creation = new FileCreationRepository();
        creation.setBinder(board.getBinder());
        creation.loadPageRange(null, 0, 0, "Sketch", false, new Callbacks.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile response) {
                file[0] = response;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        StartTest.idle(500);
        final String[] link = new String[1];
        FileFolderManager files = new FileFolderManager();
        files.init(board.getBinder(), null, null);
        files.requestFilePublicUrl(file[0], new ErrorReporter() {
            @Override
            public void report(int code, String message) {
            }

            @Override
            public void reportDetail(String viewUrl, String pictureUrl, String downloadUrl) {
                link[0] = viewUrl;
            }
        });
        StartTest.idle(0);
        assertNotNull(link[0]);
        return link[0];
    }

    static MainActivity open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        view.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        StartTest.idle(1000);
        return main;
    }

    static void assertFileOpened(MainActivity main) {
        Intent next;
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (PagerActivity.class.getName().equals(next.getComponent().getClassName())) {
                return;
            }
        }
        throw new AssertionError("the file's page view was not started");
    }

    @Test
    public void aMemberOpensTheSharedFile() {
        StartTest.signUpThroughServer("ann" + System.nanoTime() + "@example.com", "secret123");
        String link = shareAFile(StartTest.createConversation("Plans"));
        assertEquals(DeepLinkHandler.DeepLinkAction.VIEW,
                DeepLinkHandler.getUriAction2(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
        assertFileOpened(open(link));
    }

    @Test
    public void anInviteeAcceptsAndThenSeesTheSharedFile() {
        String bob = "bob" + System.nanoTime() + "@example.com";
        StartTest.signUpThroughServer(bob, "secret123");
        new StartTest().signOut();
        StartTest.signUpThroughServer("ann" + System.nanoTime() + "@example.com", "secret123");
        Board board = StartTest.createConversation("Plans");
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(Collections.singletonList(bob));
        new BinderManager(board.getBinder()).inviteMembers(invitees, 200, null, false, false, IGNORE);
        StartTest.idle(0);
        String link = shareAFile(board);
        new StartTest().signOut();

        new com.belrazo.binder.model.api.AuthService().loginWithEmail2(bob, "secret123", IGNORE);
        StartTest.idle(0);
        MainActivity main = open(link);
        StartTest.confirm(main.getSupportFragmentManager(), "accept_binder_open_confirm_fragment");
        assertFileOpened(main);
    }
}

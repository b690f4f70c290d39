/*
 * Uses the SDK facade the way an embedding app would, against a signed-up account with
 * conversations made by TestSupport. ChatClient's delegate hands out repos for chats, meets and
 * files, while ChatImpl and ChatDetailImpl wrap a Board. Most calls answer through an ApiCallback,
 * so each test stores the answer in a one-slot array, runs idle, and then asserts on it. An error
 * is stored as a string, so a failing assertion shows its code. Repos and details that were given
 * listeners are released with cleanup, and the meet is ended, at the end of each test.
 */
package com.belrazo.sdk;

import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.whiteboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.sdk.chat.impl.ChatDetailImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.impl.FolderImpl;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.sdk.chat.model.File;
import com.belrazo.sdk.chat.repo.FileRepo;
import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.meet.model.MeetSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A host app drives the linked user's account through the com.belrazo.sdk facade: it lists the
 * user's conversations and starts a meet with a topic.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppTest {

    @Test
    public void aHostAppListsTheChatsAndStartsAMeetWithATopic() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.RECORD_AUDIO);
        signUp("host-app");
        createConversation("Alpha");
        createConversation("Beta");

        ChatClientDelegate client = ChatClient.getClientDelegate();
        List<String> topics = new ArrayList<>();
        for (Chat chat : client.createChatRepo().getList()) {
            topics.add(chat.getTopic());
        }
        // The repo's order is not what the test checks, so the topics are sorted before being
        // compared with the list's string form.
        Collections.sort(topics);
        assertEquals("[Alpha, Beta]", topics.toString());

        // A one-slot array so the anonymous callback can write the result; if neither method runs
        // it stays null, and the assertion message then reads null.
        final Object[] answer = new Object[1];
        client.createMeetRepo().startMeetWithTopic("Weekly sync", new ApiCallback<MeetSession>() {
            @Override
            public void onCompleted(MeetSession session) {
                answer[0] = session;
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                answer[0] = "error " + errorCode;
            }
        });
        idle(1000);
        assertTrue(String.valueOf(answer[0]), answer[0] instanceof MeetSession);
        assertEquals("Weekly sync", ((MeetSession) answer[0]).getMeet().getTopic());
        // Ends the meet the test started.
        MeetManager.getInstance().leaveOrEndMeet(null);
        idle(0);
    }

    @Test
    public void aHostAppListingTheFilesIsStillToldOfANewFile() throws Exception {
        signUp("host-files");
        Board board = createConversation("Plans");
        FileRepo files = ChatClient.getClientDelegate().createFileRepo(new ChatImpl(board));
        final List<String> added = new ArrayList<>();
        // The listener is set before the first fetch, and only onCreated records anything.
        files.setOnChangedListener(new BaseRepo.OnRepoChangedListener<File>() {
            @Override
            public void onCreated(List<File> items) {
                for (File file : items) {
                    added.add(file.getName());
                }
            }

            @Override
            public void onUpdated(List<File> items) {
            }

            @Override
            public void onDeleted(List<File> items) {
            }
        });
        final Object[] listed = new Object[1];
        // The folder fetched is a Folder2 made with no arguments, wrapped by FolderImpl. The
        // conversation was just created, so the list comes back empty and prints as [].
        files.fetchFiles(new FolderImpl(new Folder2()), new ApiCallback<List<File>>() {
            @Override
            public void onCompleted(List<File> result) {
                listed[0] = result;
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                listed[0] = "error " + errorCode;
            }
        });
        idle(1000);
        assertEquals("[]", String.valueOf(listed[0]));

        // Adding a whiteboard to the board must reach the listener as one created file, even
        // though the fetch above has already finished.
        whiteboard(board.getBinder(), "Sketch");
        idle(1000);
        assertEquals(1, added.size());
        files.cleanup();
    }

    @Test
    public void aHostAppSeesTheChatsCreatorAsItsOwner() throws Exception {
        signUp("host-owner");
        Board board = createConversation("Roles");
        ChatDetailImpl detail = (ChatDetailImpl) new ChatImpl(board).getChatDetail();
        final Object[] members = new Object[1];
        detail.getMembers(new ApiCallback<List<ChatMember>>() {
            @Override
            public void onCompleted(List<ChatMember> result) {
                members[0] = result;
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                members[0] = "error " + errorCode;
            }
        });
        idle(1000);
        // The first member returned is taken to be the creator, the signed-up user.
        ChatMember me = ((List<ChatMember>) members[0]).get(0);
        final Object[] type = new Object[1];
        detail.getAccessTypeForUser(me, new ApiCallback<Chat.MemberAccessType>() {
            @Override
            public void onCompleted(Chat.MemberAccessType result) {
                type[0] = result;
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                type[0] = "error " + errorCode;
            }
        });
        idle(1000);
        // Both the member's own access type and the one the detail looks up must be OWNER.
        assertEquals(Chat.MemberAccessType.OWNER, me.getAccessType());
        assertEquals(Chat.MemberAccessType.OWNER, type[0]);
        detail.cleanup();
    }
}

package com.belrazo.binder.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.home.HomePresenter2;
import com.belrazo.binder.ui.vo.ObjectItemVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starting a direct conversation with a contact: the start-chat screen builds the invitees and the
 * home screen opens the conversation, reusing it the next time. Against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartChatTest {

    static class Result<T> implements Callbacks.Callback<T> {
        T value;
        boolean done;

        @Override
        public void onCompleted(T response) {
            value = response;
            done = true;
        }

        @Override
        public void onError(int code, String msg) {
        }

        T get() {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no answer", done);
            return value;
        }
    }

    private static String logIn(String email) {
        AuthService auth = new AuthService();
        Result<Void> registered = new Result<>();
        auth.register2(email, null, email.substring(0, 3), "Lee", "secret123", "UTC", registered);
        shadowOf(Looper.getMainLooper()).idle();
        Result<Void> loggedIn = new Result<>();
        auth.loginWithEmail2(email, "secret123", loggedIn);
        loggedIn.get();
        return ClientProvider.getInstance().getUserId();
    }

    private static List<Board> conversationsWith(String email) {
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(new ArrayList<>(Arrays.asList(email)));
        Result<List<Board>> found = new Result<>();
        new BinderApiImpl().retrieveConversations2(invitees, found);
        return found.get();
    }

    @Test
    public void aDirectConversationIsCreatedOnceAndThenReused() {
        String bobEmail = "bob" + System.nanoTime() + "@example.com";
        String bob = logIn(bobEmail);
        String ann = logIn("ann" + System.nanoTime() + "@example.com");
        // Sharing a binder makes Bob one of Ann's contacts.
        Result<Board> shared = new Result<>();
        new BinderApiImpl().createBinder2("Project", shared);
        InviteesVO bobOnly = new InviteesVO();
        bobOnly.setEmails(new ArrayList<>(Arrays.asList(bobEmail)));
        Result<Void> invited = new Result<>();
        new BinderManager(shared.get().getBinder()).inviteMembers(bobOnly, 200, null, false, true, invited);
        invited.get();

        final List<InviteesVO> ready = new ArrayList<>();
        ObjectItemVO contact = new ObjectItemVO();
        contact.setObjectId(ann);
        contact.setItemId(bob);
        StartChatPresenterImpl startChat = new StartChatPresenterImpl();
        startChat.initialize(contact);
        startChat.attachView(new StartChatView() {
            @Override
            public void showUser(Contact user) {
            }

            @Override
            public void onInvitesReady(InviteesVO vo, Contact user) {
                ready.add(vo);
            }
        });
        startChat.startChat();
        assertEquals(Arrays.asList(bobEmail), ready.get(0).getEmails());
        assertTrue(conversationsWith(bobEmail).isEmpty());

        HomePresenter2 home = new HomePresenter2();
        home.initialize(null);
        for (int i = 0; i < 2; i++) {
            Intent intent = new Intent();
            InviteesVO invitees = new InviteesVO();
            invitees.setEmails(new ArrayList<>(ready.get(0).getEmails()));
            intent.putExtra(InviteesVO.KEY, invitees);
            home.showIntentForResult(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Board> conversations = conversationsWith(bobEmail);
        assertEquals(1, conversations.size());
        assertTrue(conversations.get(0).isConversation());
        assertEquals(2, conversations.get(0).getTotalMembers());
        home.release();
    }
}

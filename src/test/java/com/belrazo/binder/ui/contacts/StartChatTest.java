package com.belrazo.binder.ui.contacts;

import static com.belrazo.binder.TestSupport.addMember;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.BinderApiImpl;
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

    private static List<Board> conversationsWith(String email) {
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(new ArrayList<>(Arrays.asList(email)));
        Answer<List<Board>> found = new Answer<>();
        new BinderApiImpl().retrieveConversations2(invitees, found);
        return found.get();
    }

    @Test
    public void aDirectConversationIsCreatedOnceAndThenReused() {
        String bobEmail = signUp("bob");
        String bob = ClientProvider.getInstance().getUserId();
        signUp("ann");
        String ann = ClientProvider.getInstance().getUserId();
        // Sharing a binder makes Bob one of Ann's contacts.
        addMember(createConversation("Project"), bobEmail);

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
            idle(0);
        }
        List<Board> conversations = conversationsWith(bobEmail);
        assertEquals(1, conversations.size());
        assertTrue(conversations.get(0).isConversation());
        assertEquals(2, conversations.get(0).getTotalMembers());
        home.release();
    }
}

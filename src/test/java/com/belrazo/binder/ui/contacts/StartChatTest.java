/*
 * Tests the direct-chat flow in two ways. The first drives the presenters directly.
 * StartChatPresenterImpl turns a contact into invitees without creating anything. HomePresenter2
 * then opens the private chat twice from those invitees, and retrieveConversations must find a
 * single two-member conversation with Bob. The second test goes through the real screens: the
 * timeline's add menu, the contacts list, and the start-chat fragment. Both rely on TestSupport to
 * sign users up and to run pending work through idle.
 */
package com.belrazo.binder.ui.contacts;

import static com.belrazo.binder.TestSupport.addMember;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.inviteToOrg;
import static com.belrazo.binder.TestSupport.joinOrg;
import static com.belrazo.binder.TestSupport.launch;
import static com.belrazo.binder.TestSupport.newOrg;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belrazo.binder.R;
import com.belrazo.binder.TestSupport;
import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.home.HomePresenter2;
import com.belrazo.binder.ui.timeline.TimelineFragment;
import com.belrazo.binder.ui.vo.ObjectItemVO;
import com.belrazo.binder.ui.vo.SortedContactItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starting a direct conversation with a contact: the start-chat screen builds the invitees and the
 * home screen opens the conversation, reusing it the next time. Against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartChatTest {

    /**
     * Finds the current user's conversations whose invitees are exactly this one address, by
     * handing an InviteesVO to BinderApiImpl and reading the answer back.
     */
    private static List<Board> conversationsWith(String email) {
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(new ArrayList<>(Arrays.asList(email)));
        Answer<List<Board>> found = new Answer<>();
        new BinderApiImpl().retrieveConversations(invitees, found);
        return found.get();
    }

    @Test
    public void aDirectConversationIsCreatedOnceAndThenReused() {
        String bobEmail = signUp("bob");
        // The current user id is read right after each sign-up and used as that user's id.
        String bob = ClientProvider.getInstance().getUserId();
        signUp("ann");
        String ann = ClientProvider.getInstance().getUserId();
        // Sharing a binder makes Bob one of Ann's contacts.
        addMember(createConversation("Project"), bobEmail);

        final List<InviteesVO> ready = new ArrayList<>();
        ObjectItemVO contact = new ObjectItemVO();
        // The contact is described from Ann's side: the object is Ann, the current user, and the
        // item is Bob, the person to chat with.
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
        // startChat only reports invitees through onInvitesReady; the next check proves no
        // conversation exists yet.
        startChat.startChat();
        assertEquals(Arrays.asList(bobEmail), ready.get(0).getEmails());
        assertTrue(conversationsWith(bobEmail).isEmpty());

        HomePresenter2 home = new HomePresenter2();
        home.initialize(null);
        // Running the same start twice checks reuse. The first pass creates the conversation and
        // the second must find it, so exactly one remains.
        for (int i = 0; i < 2; i++) {
            Intent intent = new Intent();
            InviteesVO invitees = new InviteesVO();
            // Each pass gets its own copy of the e-mail list, so nothing one call does to its
            // invitees carries into the next.
            invitees.setEmails(new ArrayList<>(ready.get(0).getEmails()));
            intent.putExtra(InviteesVO.KEY, invitees);
            home.startPrivateChat(intent);
            idle(0);
        }
        List<Board> conversations = conversationsWith(bobEmail);
        assertEquals(1, conversations.size());
        assertTrue(conversations.get(0).isConversation());
        // Two members: Ann, who started the chat, and Bob.
        assertEquals(2, conversations.get(0).getTotalMembers());
        home.release();
    }

    /**
     * Send message in the timeline's add menu lists the org's members; the one picked is offered a
     * chat on a screen laid over the list, which covers it.
     */
    @Test
    public void aMemberPickedFromSendMessageIsOfferedAChatOverTheList() throws Exception {
        String admin = signUp("admin");
        String orgId = newOrg("Acme");
        // The nanoTime suffix gives the address a new value on every run.
        String bo = "bo" + System.nanoTime() + "@example.com";
        inviteToOrg(bo);
        TestSupport.signUp(bo, "Bo", "Dahl");
        joinOrg(orgId);
        // Back to the admin, whose timeline is the one opened below.
        TestSupport.logIn(admin);
        Activity main = startApp();
        TimelineFragment timeline = fragment(main, TimelineFragment.class);
        TestSupport.click(timeline.getView(), R.id.create_conversation_button);
        // addMenuPopup is read by reflection because the test needs the popup's content view to
        // click its direct-message item.
        java.lang.reflect.Field menu = TimelineFragment.class.getDeclaredField("addMenuPopup");
        menu.setAccessible(true);
        // Drains every activity the app started so far, so the next one read below is the one the
        // menu click started.
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
        }
        ((PopupWindow) menu.get(timeline)).getContentView().findViewById(R.id.item_add_direct_message).performClick();
        idle(0);
        // The contacts screen is launched from the intent the Send message item started;
        // idle(1000) gives its list time to load.
        Activity contacts = launch(Shadows.shadowOf(main).getNextStartedActivity());
        idle(1000);
        ListView list = (ListView) fragment(contacts, ContactsFragment.class).getView().findViewById(android.R.id.list);
        // Rows that are not SortedContactItem, or whose display name differs, are skipped; only Bo
        // Dahl's row is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof SortedContactItem && "Bo Dahl".equals(((SortedContactItem<?>) item).getDisplayName())) {
                list.performItemClick(null, i, i);
            }
        }
        idle(1000);
        StartChatFragment start = fragment(contacts, StartChatFragment.class);
        assertNotNull(start);
        // A non-null background on the start-chat view is what lets it cover the list beneath it.
        assertNotNull(start.getView().getBackground());
    }
}

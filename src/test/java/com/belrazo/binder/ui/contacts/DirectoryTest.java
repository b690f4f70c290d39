package com.belrazo.binder.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.StartTest;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.conversation.BinderActivity;
import com.belrazo.binder.ui.home.MainActivity;
import com.belrazo.binder.ui.profile.ContactProfileFragment;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.isdk.protocol.ApiRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The Contacts tab: the company directory lists the org's members; a member's profile starts a
 * direct conversation with them. Against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

    static class Done implements Callbacks.Callback<Void> {
        @Override
        public void onCompleted(Void response) {
        }

        @Override
        public void onError(int code, String msg) {
        }
    }

    private static void signOut() {
        ClientProvider.getInstance().sendRequest(new ApiRequest("LOGOUT"));
        StartTest.idle(0);
    }

    @Test
    public void aMemberFoundInTheDirectoryIsMessagedFromTheirProfile() throws Exception {
        // an admin makes the org "Acme" and invites Bo, who signs up and joins
        String admin = "admin" + System.nanoTime() + "@example.com";
        String bo = "bo" + System.nanoTime() + "@example.com";
        StartTest.signUpThroughServer(admin, "secret123");
        BinderService profile = MyProfileInteractorImpl.getInstance();
        profile.updateName("Acme", "business", new Done());
        StartTest.idle(0);
        String orgId = profile.getName();
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(Collections.singletonList(bo));
        profile.invite(invitees, new Done());
        StartTest.idle(0);
        signOut();
        new AuthService().register2(bo, null, "Bo", "Dahl", "secret123", "UTC", null);
        StartTest.idle(0);
        profile.rejectInvite(orgId, new Done());
        StartTest.idle(0);
        signOut();

        new AuthService().loginWithEmail2(admin, "secret123", null);
        StartTest.idle(0);
        Activity main = StartTest.startApp();
        ((ViewPager) main.findViewById(R.id.tabContent)).setCurrentItem(2);
        StartTest.idle(100);
        ContactsFragment contacts = StartTest.fragment(((FragmentActivity) main).getSupportFragmentManager(), ContactsFragment.class);
        ListView list = (ListView) contacts.getView().findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // a search keeps the matching members only
        EditText search = (EditText) contacts.getView().findViewById(R.id.search_query);
        search.setText("dahl");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        StartTest.idle(100);
        assertEquals(1, list.getAdapter().getCount());
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof SortedContactItem && "Bo Dahl".equals(((SortedContactItem<?>) item).getDisplayName())) {
                row = i;
            }
        }
        assertTrue("Bo is listed", row >= 0);
        list.performItemClick(list.getChildAt(row), row, row);
        StartTest.idle(0);

        Activity page = StartTest.next(main, MXStackActivity.class);
        StartTest.idle(100);
        assertNotNull(StartTest.fragment(((FragmentActivity) page).getSupportFragmentManager(), ContactProfileFragment.class));
        assertEquals("Bo Dahl", ((TextView) page.findViewById(R.id.tv_name)).getText().toString());
        StartTest.click(page.getWindow().getDecorView(), R.id.btn_message);
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), chat.getComponent().getClassName());
        new Instrumentation().callActivityOnNewIntent(main, chat);
        StartTest.idle(1000);
        // the new conversation is opened through the home screen
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("com.belrazo.action.OPEN_BINDER", open.getAction());
        new Instrumentation().callActivityOnNewIntent(main, open);
        StartTest.idle(0);
        Activity conversation = StartTest.next(main, BinderActivity.class);
        assertNotNull(conversation);
        Board board = (Board) StartTest.conversations(main).getAdapter().getItem(0);
        assertTrue(board.isConversation());
        assertEquals(2, board.getTotalMembers());
    }
}

/*
 * Drives the conversation settings presenters as their screens would, with anonymous or recorded
 * views in place of UI. Each test starts from a freshly signed-up owner and a binder named Plans,
 * set up in logInWithABinder. Results are checked three ways: through the calls the view receives,
 * through bus events caught by Events, and through binderNames, which reads the user's binders
 * back. The last test goes through the real screens instead: from the conversation bar, through
 * the settings fragment's invite row and the business directory picker, with the picker's result
 * handed back by hand.
 */
package com.belrazo.binder.ui.conversation.settings;

import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.inviteToOrg;
import static com.belrazo.binder.TestSupport.joinOrg;
import static com.belrazo.binder.TestSupport.launch;
import static com.belrazo.binder.TestSupport.logIn;
import static com.belrazo.binder.TestSupport.newOrg;
import static com.belrazo.binder.TestSupport.next;
import static com.belrazo.binder.TestSupport.openConversation;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.TestSupport;
import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.TestSupport.Calls;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.contacts.BusinessDirectoryFragment;
import com.belrazo.binder.ui.conversation.settings.notification.NotificationPresenterImpl;
import com.belrazo.binder.ui.conversation.settings.notification.NotificationView;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.member.MemberAdapter;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Managing a conversation through its settings presenters, as the settings screens drive them,
 * against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationSettingsTest {

    /** Collects the bus events the settings screens post. */
    public static class Events {
        /**
         * Filled by the bus in posting order, so index 0 is the first event posted while
         * registered.
         */
        final List<BusEvent> events = new ArrayList<>();

        @Subscribe
        public void onEvent(BusEvent event) {
            events.add(event);
        }
    }

    /**
     * The owner's address, as returned by signUp, checked against the member list.
     */
    private String email;
    /**
     * The binder every test works on, created fresh before each test.
     */
    private Board board;

    @Before
    public void logInWithABinder() {
        email = signUp("owner");
        board = createConversation("Plans");
    }

    private static List<String> binderNames() {
        Answer<Collection<Board>> all = new Answer<>();
        // Asks for all of the user's binders (the true flag) and keeps only their names, so copy
        // and delete can be checked by name.
        new BinderApiImpl().subscribe(true, all);
        List<String> names = new ArrayList<>();
        for (Board board : all.get()) {
            names.add(board.getName());
        }
        return names;
    }

    @Test
    public void renameAndDescribeTheBinder() {
        final List<Board> shown = new ArrayList<>();
        BinderInfoEditPresenterImpl presenter = new BinderInfoEditPresenterImpl();
        presenter.initialize(board);
        presenter.attachView(new BinderInfoEditView() {
            @Override
            public void showError(int errorCode, String errorMsg) {
            }

            @Override
            public void showBinder(Board binder) {
                // Called once attachView has run and the idle that follows lets the load finish;
                // index 0 is that first showing.
                shown.add(binder);
            }
        });
        idle(0);
        assertEquals(board, shown.get(0));

        Events events = new Events();
        // The collector is registered only around the edits and removed in finally, so it sees
        // just the rename and description events, even if an edit throws.
        EventBus.getInstance().register(events);
        try {
            presenter.setName("Launch plans");
            presenter.setDescription("Everything about the launch");
            idle(0);
        } finally {
            EventBus.getInstance().unregister(events);
        }
        // The presenter updates the same Board instance the test holds, so the new name is visible
        // on it directly.
        assertEquals("Launch plans", board.getName());
        assertEquals("Everything about the launch", presenter.getDescription());
        // Other screens learn the new name through bus event 136.
        BusEvent renamed = events.events.get(0);
        assertEquals(136, renamed.getId());
        assertEquals("Launch plans", renamed.getExtra());
        presenter.detachView();
    }

    @Test
    public void notificationLevelIsStoredPerUserAndShownAgain() {
        final List<Integer> levels = new ArrayList<>();
        NotificationView view = new NotificationView() {
            @Override
            public void showNotificationLevel(int level, boolean sync) {
                levels.add(level);
            }
        };
        NotificationPresenterImpl presenter = new NotificationPresenterImpl();
        presenter.initialize(board);
        presenter.attachView(view);
        // On attach, the presenter shows the level already stored, 0 for a new binder.
        assertEquals(0, (int) levels.get(0));

        // Level 20 is what turns the binder's notifications off, as the next check shows.
        presenter.updateNotificationLevel(20);
        idle(0);
        assertTrue(board.isNotificationOff());

        // A second presenter on the same board shows 20, so the level came from storage and not
        // from the first presenter's state.
        NotificationPresenterImpl again = new NotificationPresenterImpl();
        again.initialize(board);
        again.attachView(view);
        assertEquals(20, (int) levels.get(1));
        assertNotNull(board.getBoardId());
    }

    /** The settings screen of a binder as BinderOptionsFragment drives its presenter. */
    @Test
    public void ownerSeesMembersCopiesAndDeletesTheBinder() {
        UserBinderVO vo = new UserBinderVO();
        vo.fromEntity(board);
        // Calls records each view call's name in order and the latest arguments for each name,
        // behind any view interface.
        Calls calls = new Calls();
        ConversationSettingsPresenter presenter = new ConversationSettingsPresenter();
        presenter.init(vo);
        presenter.attachView(calls.view(SettingsView.class));
        presenter.loadData();
        idle(0);
        // The table is built before the members are shown; the owner is the only member.
        assertTrue(calls.names.indexOf("clearMembers") < calls.names.indexOf("showBinderMembers"));
        // The first member passed to showBinderMembers is the owner, matched by e-mail.
        assertEquals(email, ((Member) ((List<?>) calls.last.get("showBinderMembers")[0]).get(0)).getEmail());
        assertTrue(presenter.isCurrentUserOwner());
        assertNotNull(presenter.getPrivileges());
        assertTrue(presenter.getPrivileges().canInvite());
        assertFalse(presenter.isInviteRestricted());
        // the e-mail row shows the address mail to the binder goes to
        presenter.openBinderEmail();
        assertTrue(calls.<String>arg("showBinderEmail").contains("@"));

        // The copy is confirmed both by the view callback and by the new name appearing in the
        // binder list.
        presenter.copyBinder("Plans copy");
        idle(0);
        assertTrue(calls.names.contains("onBinderDuplicated"));
        assertTrue(binderNames().contains("Plans copy"));

        // Delete first asks for confirmation through confirmDeleteBinder, then deletes.
        presenter.removeBinder();
        assertTrue(calls.names.contains("confirmDeleteBinder"));
        // removeBinder by itself must leave the binder in place; only deleteOrLeaveBinder removes
        // it.
        assertTrue(binderNames().contains("Plans"));
        presenter.deleteOrLeaveBinder();
        idle(0);
        assertFalse(binderNames().contains("Plans"));
        assertTrue(calls.names.contains("onBinderDeleted"));
        // Releases the presenter once the binder is gone.
        presenter.cleanup();
    }

    /** Signs up a member of the org under a new address; they accept the org's invitation. */
    private static String orgMember(String orgId, String first, String last) {
        // Lower-cased first name plus nanoTime gives each member a new address.
        String address = first.toLowerCase() + System.nanoTime() + "@example.com";
        // The org invites the address first, so the new account can join the org right after
        // signing up.
        inviteToOrg(address);
        TestSupport.signUp(address, first, last);
        joinOrg(orgId);
        return address;
    }

    /**
     * The owner of a conversation, in an org, has the org's owner rights there: the settings
     * opened from the conversation's bar show the invite row, and two of the org's members
     * picked from it are invited.
     */
    @Test
    public void anOrgOwnerInvitesTwoPeopleFromTheSettings() throws Exception {
        String orgId = newOrg("Acme");
        orgMember(orgId, "Bo", "Dahl");
        // Each orgMember call signs up a new account, so the test logs back in as the owner before
        // the next step.
        logIn(email);
        orgMember(orgId, "Cy", "Moss");
        logIn(email);
        Activity screen = openConversation(startApp(), "Plans");
        // Tapping the title in the conversation's action bar opens the settings in an
        // MXStackActivity.
        click(screen.findViewById(R.id.action_bar), R.id.tv_title);
        Activity settings = next(screen, MXStackActivity.class);
        idle(1000);
        ViewGroup members = (ViewGroup) fragment(settings, BinderSettingsFragment.class).getView().findViewById(R.id.layout_members);
        View invite = null;
        for (int i = 0; i < members.getChildCount(); i++) {
            // The invite row is the child whose view holder carries the shared actionBarItem, not
            // a real member.
            if (((MemberAdapter.MemberViewHolder) members.getChildAt(i).getTag()).member == MemberAdapter.actionBarItem) {
                invite = members.getChildAt(i);
            }
        }
        assertNotNull("no invite row", invite);
        invite.performClick();
        idle(0);
        // The picker intent is kept so its result can be handed back to the same request below.
        Intent pick = shadowOf(settings).getNextStartedActivity();
        Activity picker = launch(pick);
        idle(1000);
        ListView people = fragment(picker, BusinessDirectoryFragment.class).getListView();
        for (int i = 0; i < people.getAdapter().getCount(); i++) {
            Object row = people.getAdapter().getItem(i);
            // Every contact row is picked except names starting with Ann, so both org members are
            // selected.
            if (row instanceof SortedContactItem && !((SortedContactItem<?>) row).getDisplayName().startsWith("Ann")) {
                people.performItemClick(null, i, i);
            }
        }
        // The right text button confirms the selection and sets the picker's result.
        click(picker.getWindow().getDecorView(), R.id.btn_right_text);
        // Robolectric does not return results between activities on its own, so the picker's
        // result code and intent are handed to the settings activity by hand.
        shadowOf(settings).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle(1000);

        List<String> names = new ArrayList<>();
        for (Member member : board.getBinder().getMembers(true)) {
            names.add(member.getDisplayName());
        }
        // The names list is the assertion message, so a failure shows who actually joined.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Bo Dahl", "Cy Moss")));
    }
}

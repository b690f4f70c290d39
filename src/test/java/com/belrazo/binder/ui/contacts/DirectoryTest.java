/*
 * Robolectric tests drive the Contacts directory and the team details screen end to end. Each test
 * builds an org and its members through the TestSupport helpers, starts MainActivity and then
 * checks what the screens show by reading list adapters, views and the intents that actions start.
 * Because a helper's effect depends on whoever is signed in at that moment, the tests call
 * logIn(admin) again before startApp whenever the admin's view is under test. idle() lets pending
 * work settle before an adapter is read. openTeam and directoryWithATeam hold the setup that
 * several tests share.
 */
package com.belrazo.binder.ui.contacts;

import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.confirm;
import static com.belrazo.binder.TestSupport.conversations;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.inviteToOrg;
import static com.belrazo.binder.TestSupport.joinOrg;
import static com.belrazo.binder.TestSupport.logIn;
import static com.belrazo.binder.TestSupport.newOrg;
import static com.belrazo.binder.TestSupport.next;
import static com.belrazo.binder.TestSupport.showTab;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static com.belrazo.binder.TestSupport.tapMoreRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.TestSupport;
import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.OrgUnit;
import com.belrazo.binder.model.entity.Team2;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.conversation.BinderActivity;
import com.belrazo.binder.ui.home.MainActivity;
import com.belrazo.binder.ui.profile.ContactProfileFragment;
import com.belrazo.binder.ui.team.TeamDetailsFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.vo.ObjectItemVO;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.isdk.protocol.ApiRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Contacts tab: the company directory lists the org's members; a member's profile starts a
 * direct conversation with them; opened from the More tab, it closes from its bar. Against the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

    @Test
    public void aMemberFoundInTheDirectoryIsMessagedFromTheirProfile() throws Exception {
        // an admin makes the org "Acme" and invites Bo, who signs up and joins
        String admin = signUp("admin");
        String orgId = newOrg("Acme");
        // The nanoTime suffix gives each run its own invitee address, so signUp never reuses an
        // account from an earlier test.
        String bo = "bo" + System.nanoTime() + "@example.com";
        inviteToOrg(bo);
        signUp(bo, "Bo", "Dahl");
        // updateUserInfo reports through a callback; get() waits on the Answer so the phone number
        // is stored before the profile is opened.
        Answer<Void> phone = new Answer<>();
        MyProfileInteractorImpl.getInstance().updateUserInfo("Bo", "Dahl", "5553001", phone);
        phone.get();
        // Runs as Bo, who is the session after signUp, and turns the invite into membership;
        // without it Bo's row would read Pending.
        joinOrg(orgId);

        // Switches back to the admin so the directory is seen from the admin's side.
        logIn(admin);
        Activity main = startApp();
        showTab(main, 2);
        idle(100);
        ContactsFragment contacts = fragment(main, ContactsFragment.class);
        ListView list = (ListView) contacts.getView().findViewById(android.R.id.list);
        // Two rows: the admin and Bo, because this org has no team row.
        assertEquals(2, list.getAdapter().getCount());
        // both have joined the org: neither row reads "Pending"
        for (int i = 0; i < 2; i++) {
            // A null convertView makes the adapter build a fresh row, so the check does not depend
            // on which rows the ListView has laid out.
            TextView subtitle = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_subtitle);
            assertFalse(subtitle.getText().toString().equals(TestSupport.getString(R.string.Pending)));
        }
        // a search keeps the matching members only
        EditText search = (EditText) contacts.getView().findViewById(R.id.search_query);
        search.setText("dahl");
        // The query is applied on the editor's search action; idle lets the filtered list arrive
        // before it is counted.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(100);
        // "dahl" matches Bo's last name despite the lower case and does not match the admin, which
        // leaves one row.
        assertEquals(1, list.getAdapter().getCount());
        // The row is found by display name rather than assumed, and it stays -1 if Bo is missing,
        // which the next assertion reports.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof SortedContactItem && "Bo Dahl".equals(((SortedContactItem<?>) item).getDisplayName())) {
                row = i;
            }
        }
        assertTrue("Bo is listed", row >= 0);
        list.performItemClick(list.getChildAt(row), row, row);
        idle(0);

        // The member's profile is hosted in an MXStackActivity started from the directory.
        Activity page = next(main, MXStackActivity.class);
        idle(100);
        assertNotNull(fragment(page, ContactProfileFragment.class));
        assertEquals("Bo Dahl", ((TextView) page.findViewById(R.id.tv_name)).getText().toString());
        // For a member the status line shows the org name.
        assertEquals("Acme", ((TextView) page.findViewById(R.id.tv_status)).getText().toString());
        // with no phone system of the org's, the number is called on the phone's dialer
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(page.getWindow().getDecorView(), R.id.phone_holder);
        // The number is the one stored through updateUserInfo at the start of the test.
        assertEquals("tel:5553001", shadowOf(page).getNextStartedActivity().getDataString());
        click(page.getWindow().getDecorView(), R.id.btn_message);
        // The Message button does not open the chat itself; it starts MainActivity, which the test
        // delivers to the running home screen by hand.
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), chat.getComponent().getClassName());
        new Instrumentation().callActivityOnNewIntent(main, chat);
        // The longer idle gives time for the direct conversation to be created.
        idle(1000);
        // the new conversation is opened through the home screen
        Intent open = shadowOf(main).getNextStartedActivity();
        // The home screen answers with an OPEN_BINDER action, which is likewise handed back to it
        // to open the conversation.
        assertEquals("com.belrazo.action.OPEN_BINDER", open.getAction());
        new Instrumentation().callActivityOnNewIntent(main, open);
        idle(0);
        Activity conversation = next(main, BinderActivity.class);
        assertNotNull(conversation);
        // The new conversation is first in the list, and its two members are the admin and Bo.
        Board board = (Board) conversations(main).getAdapter().getItem(0);
        assertTrue(board.isConversation());
        assertEquals(2, board.getTotalMembers());
    }

    @Test
    public void aTeamListsItsMembers() throws Exception {
        signUp("admin");
        String orgId = newOrg("Acme");
        String bo = "bo" + System.nanoTime() + "@example.com";
        inviteToOrg(bo);
        signUp(bo, "Bo", "Dahl");
        joinOrg(orgId);

        // the org's team, opened as a conversation's settings open a member team
        Activity main = startApp();
        Bundle args = new Bundle();
        // read_only is the flag a conversation's settings pass when they open a member team.
        args.putBoolean("read_only", true);
        Activity page = openTeam(main, orgId, args);
        ListView members = fragment(page, TeamDetailsFragment.class).getListView();
        // Two rows, with no Invite row because the user is not the owner; Bo comes second.
        assertEquals(2, members.getAdapter().getCount());
        assertEquals("Bo Dahl", NameUtils.getDisplayName((Team2) members.getAdapter().getItem(1)));
    }

    @Test
    public void theTeamsOwnerInvitesFromTheAddRowAndRenamesTheTeam() throws Exception {
        signUp("owner");
        String orgId = newOrg("Acme");
        Activity main = startApp();
        Bundle args = new Bundle();
        // With the owner flag the first list row becomes an Invite row, and team_name is what the
        // rename field starts with.
        args.putBoolean("is_team_owner", true);
        args.putString("team_name", "Acme");
        Activity page = openTeam(main, orgId, args);
        TeamDetailsFragment details = fragment(page, TeamDetailsFragment.class);
        // the list's first row invites to the team
        ListView members = details.getListView();
        View add = members.getAdapter().getView(0, null, members);
        // The add row is a ViewGroup whose first child carries the Invite label.
        assertEquals(TestSupport.getString(R.string.Invite), ((TextView) ((android.view.ViewGroup) add).getChildAt(0)).getText().toString());
        add.performClick();
        Intent invite = shadowOf(page).getNextStartedActivity();
        // The invite screen receives its type through the primary_fragment_args bundle.
        assertEquals(14, invite.getBundleExtra("primary_fragment_args").getInt("invite_type"));
        // The right bar button opens a popup menu; its items use string resource ids as their ids.
        details.onClick(page.findViewById(R.id.btn_right_text));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is fired through the popup's shadow rather than by a tap on a shown menu.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.string.Change_Team_Name));
        idle(0);
        AlertDialogFragment rename = (AlertDialogFragment) details.getChildFragmentManager().findFragmentByTag("change_name_dialog");
        // the field the confirmed name is read from is the one showing the team's name
        assertEquals("Acme", ((EditText) rename.getContentView().findViewById(R.id.edit_text)).getText().toString());
        // Presses the dialog's confirm button; the test passes as long as this does not throw.
        confirm(details.getChildFragmentManager(), "change_name_dialog");
    }

    @Test
    public void theTeamsOwnerLongPressesTheAddRowWithoutACrash() throws Exception {
        signUp("owner");
        String orgId = newOrg("Acme");
        Activity main = startApp();
        Bundle args = new Bundle();
        args.putBoolean("is_team_owner", true);
        Activity page = openTeam(main, orgId, args);
        ListView members = fragment(page, TeamDetailsFragment.class).getListView();
        // A long press on the add row at position 0 must not end the page.
        members.showContextMenuForChild(members.getChildAt(0));
        idle(0);
        assertFalse(page.isFinishing());
    }

    @Test
    public void theTeamsOwnerTurnsTheScreenAndSeesTheAddRowOnce() throws Exception {
        signUp("owner");
        String orgId = newOrg("Acme");
        Activity main = startApp();
        ObjectItemVO team = new ObjectItemVO();
        team.setObjectId(ClientProvider.getInstance().getUserId());
        team.setItemId(orgId);
        Bundle args = new Bundle();
        args.putBoolean("is_team_owner", true);
        args.putParcelable("vo", Parcels.wrap(team));
        ActivityUtils.startFragment(main, MXStackActivity.class, TeamDetailsFragment.class.getName(), args);
        // The activity is built through an ActivityController rather than next() because
        // recreate() needs the controller.
        ActivityController<MXStackActivity> page = Robolectric.buildActivity(MXStackActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        idle(100);
        int rows = fragment(page.get(), TeamDetailsFragment.class).getListView().getAdapter().getCount();
        // recreate() goes through a configuration change; the row count must match so the add row
        // is not added a second time.
        page.recreate();
        idle(100);
        assertEquals(rows, fragment(page.get(), TeamDetailsFragment.class).getListView().getAdapter().getCount());
    }

    /** Ann's org, with Bo and Cy in its team "Design"; returns the Contacts tab's directory. */
    private static View directoryWithATeam() throws Exception {
        // Each invitee signs up and joins as the session; their id is read while they are still
        // signed in, then logIn(admin) restores the admin for the next invite and for creating the
        // team.
        String admin = signUp("admin");
        String orgId = newOrg("Acme");
        List<String> team = new ArrayList<>();
        for (String first : new String[]{"Bo", "Cy"}) {
            String email = first.toLowerCase() + System.nanoTime() + "@example.com";
            inviteToOrg(email);
            signUp(email, first, "Dahl");
            joinOrg(orgId);
            team.add(ClientProvider.getInstance().getUserId());
            logIn(admin);
        }
        // The team is added for the org with the two collected user ids.
        ClientProvider.getInstance().addOrgTeam(orgId, "Design", team);

        Activity main = startApp();
        showTab(main, 2);
        idle(100);
        return fragment(main, ContactsFragment.class).getView();
    }

    @Test
    public void aTeamTheAdminSetsUpIsListedAndOpensWithItsMembers() throws Exception {
        ListView list = (ListView) directoryWithATeam().findViewById(android.R.id.list);
        // The team row comes before the people.
        assertEquals(4, list.getAdapter().getCount()); // the team, then the admin, Bo and Cy
        SortedContactItem<?> row = (SortedContactItem<?>) list.getAdapter().getItem(0);
        assertEquals("Design", ((OrgUnit) row.getUserObject()).getName());
        // Clicking the team row drills into it in the same list, replacing the rows with the
        // team's members.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle(100);
        assertEquals(2, list.getAdapter().getCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            names.add(((SortedContactItem<?>) list.getAdapter().getItem(i)).getDisplayName());
        }
        assertEquals(Arrays.asList("Bo Dahl", "Cy Dahl"), names);
    }

    @Test
    public void eachInitialHeadsItsFirstPerson() throws Exception {
        ListView list = (ListView) directoryWithATeam().findViewById(android.R.id.list);
        List<String> headers = new ArrayList<>();
        // Starts at 1 to skip the team row; the catalog header is visible only on the first person
        // under each initial, and a hidden one is recorded as "".
        for (int i = 1; i < list.getAdapter().getCount(); i++) { // after the team: Ann Lee, Bo Dahl, Cy Dahl
            TextView catalog = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.catalog);
            headers.add(catalog.getVisibility() == View.VISIBLE ? catalog.getText().toString() : "");
        }
        // Three people with different initials give three visible headers in order.
        assertEquals(Arrays.asList("A", "B", "C"), headers);
    }

    @Test
    public void theWorkNumberTappedBeforeThePhoneIsAllowedIsTheOneDialed() throws Exception {
        String admin = signUp("admin");
        String orgId = newOrg("Acme");
        String bo = "bo" + System.nanoTime() + "@example.com";
        inviteToOrg(bo);
        signUp(bo, "Bo", "Dahl");
        joinOrg(orgId);
        // A raw UPDATE_ME request sent while Bo is signed in sets both his mobile and work
        // numbers; idle lets it complete before the admin logs back in.
        ApiRequest phones = new ApiRequest("UPDATE_ME");
        phones.setObjectId(ClientProvider.getInstance().getUserId());
        phones.addParam("phone_number", "5553001");
        phones.addParam("work_phone_number", "5554002");
        ClientProvider.getInstance().sendRequest(phones);
        idle(100);
        logIn(admin);
        Activity main = startApp();
        showTab(main, 2);
        idle(100);
        ListView list = (ListView) fragment(main, ContactsFragment.class).getView().findViewById(android.R.id.list);
        // With no team in this org, row 0 is the admin and row 1 is Bo.
        list.performItemClick(list.getChildAt(1), 1, 1); // Ann Lee, Bo Dahl
        idle(0);
        Activity page = next(main, MXStackActivity.class);
        idle(100);
        // Tapping the work number before the permission is held makes the page ask for CALL_PHONE
        // instead of dialing.
        click(page.getWindow().getDecorView(), R.id.work_phone_holder);
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The request result is replayed by hand with a grant, and the dial that follows must use
        // the work number that was tapped, not the mobile one.
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(0);
        assertEquals("tel:5554002", shadowOf(page).getNextStartedActivity().getDataString());
    }

    /** Search on the empty field lists the team and each person once; emptying the field again keeps the directory. */
    @Test
    public void anEmptySearchListsEachPersonOnceAndClearingItShowsTheDirectory() throws Exception {
        View directory = directoryWithATeam();
        ListView list = (ListView) directory.findViewById(android.R.id.list);
        EditText search = (EditText) directory.findViewById(R.id.search_query);
        // Search fires on the empty field, with no query typed.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(100);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((SortedContactItem<?>) list.getAdapter().getItem(i)).getDisplayName());
        }
        // Each entry appears once and in directory order, with no duplicates from the team's
        // members.
        assertEquals(Arrays.asList("Design", "Ann Lee", "Bo Dahl", "Cy Dahl"), names);
        // Emptying the field brings back the full directory of four without another search action.
        search.setText("");
        idle(100);
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void contactsOpenedFromTheMoreTabCloseFromTheirBar() throws Exception {
        // with phone calls and an app portal, Contacts is listed on the More tab
        signUp("pbx");
        String orgId = newOrg("Acme");
        // The org flags together with the user's SIP configuration are what place Contacts on the
        // More tab.
        ClientProvider.getInstance().setOrgFlag(orgId, "org_has_sip", true);
        ClientProvider.getInstance().setOrgFlag(orgId, "has_app_portal", true);
        ClientProvider.getInstance().setSipConfiguration(ClientProvider.getInstance().getUserId(), "{\"SipDomain\":\"pbx.example\"}");
        Activity main = startApp();
        // Contacts opens in its own ContactsActivity rather than as a tab.
        tapMoreRow(main, 14); // its rows 11-14: Categories, Meet, Portal, Contacts
        Activity contacts = next(main, ContactsActivity.class);
        // In this activity the right bar button is the close button.
        View close = contacts.findViewById(R.id.btn_right_text);
        assertTrue(close.isShown());
        close.performClick();
        assertTrue(contacts.isFinishing());
    }

    /** Opens the org's team (the signed-in user's view of it) with these arguments, as its openers do. */
    private static Activity openTeam(Activity main, String orgId, Bundle args) throws Exception {
        // The team is identified by the signed-in user's id as objectId and the org id as itemId,
        // wrapped with Parceler under "vo".
        ObjectItemVO team = new ObjectItemVO();
        team.setObjectId(ClientProvider.getInstance().getUserId());
        team.setItemId(orgId);
        args.putParcelable("vo", Parcels.wrap(team));
        ActivityUtils.startFragment(main, MXStackActivity.class, TeamDetailsFragment.class.getName(), args);
        // The details fragment is hosted in the MXStackActivity that startFragment launches.
        Activity page = next(main, MXStackActivity.class);
        idle(100);
        return page;
    }
}

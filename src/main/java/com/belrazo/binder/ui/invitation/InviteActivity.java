/*
 * Keeps the current selection in selectedItems, driven by bus events while registered between
 * onCreate and onDestroy. onInvitationArgs ends the screen in a fixed order. It converts the
 * selection to an InviteesVO, then posts event 105 with a copy of the items. For invite type 1 it
 * adds the source conversation's members and starts the chat. Last, it sets RESULT_OK with that
 * same InviteesVO and finishes. Because of this order, the bus event never includes the added
 * members, while the result and the new chat do.
 */
package com.belrazo.binder.ui.invitation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.contacts.BusinessDirectoryFragment;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.home.MainActivity;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

/**
 * Picks people to invite (activity code 3). It shows the directory in invite mode; the
 * "invite_type" and other arguments come as intent extras or, when started through
 * startFragment*, under primary_fragment_args. The directory posts each (de)selected contact on
 * the bus (102/103); when the user is done the choice goes out as event 105 (the meet screens)
 * and as the InviteesVO result (request 124). Invite type 1 starts a group conversation with it.
 */
public class InviteActivity extends MXStackActivity implements InvitationHost.InviteListener {

    /**
     * Keeps selection order; the contains check in the event handler stops duplicates.
     */
    private final List<SortedContactItem<?>> selectedItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void initPrimaryFragment(Bundle savedInstanceState) {
        final String fragTag = "fragment_tag_primary";
        // After a restore the fragment manager has already re-created the directory.
        if (savedInstanceState == null) {
            // The directory receives the invite arguments as its fragment arguments.
            Fragment fragment = Fragment.instantiate(this, BusinessDirectoryFragment.class.getName(), getInviteArgs());
            super.addFragment(fragment, fragTag);
        }
    }

    private Bundle getInviteArgs() {
        Intent intent = getIntent();
        // primary_fragment_args wins; otherwise all extras are used. The result can be null when
        // there are neither.
        Bundle args = intent.getBundleExtra("primary_fragment_args");
        return args != null ? args : intent.getExtras();
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        switch (event.getId()) {
            case 102:
                // contains relies on equals, so selecting the same item twice keeps one entry.
                if (!selectedItems.contains(event.getData())) {
                    selectedItems.add((SortedContactItem<?>) event.getData());
                }
                break;
            case 103:
                // Removing an item that was never added changes nothing.
                selectedItems.remove(event.getData());
                break;
            default:
                break;
        }
    }

    @Override
    public void onInvitationArgs(Bundle args) {
        // Converted before any members are added below, so the bus event still reflects only what
        // the user picked.
        InviteesVO invitees = toInvitees(selectedItems);
        EventBus.getInstance().post(new BusEvent(new ArrayList<>(selectedItems), 105));

        // Null arguments count as type 0, so nothing besides the result happens.
        int inviteType = args != null ? args.getInt("invite_type", 0) : 0;
        if (inviteType == 1) {
            // a new group conversation, with the members of the conversation it started from
            BinderObjectVO existing = args.containsKey("invite_add_existing_members_by_binder_object_vo")
                    ? (BinderObjectVO) Parcels.unwrap(args.getParcelable("invite_add_existing_members_by_binder_object_vo")) : null;
            // Without the key there is no source conversation and no members are added.
            if (existing != null) {
                Board2 binder = existing.toEntity();
                for (Member member : binder.getMembers(true)) {
                    // Skips the current user, blank ids and ids already picked. For example, with
                    // u2 picked and members me, u2 and u3, userIds becomes u2 and u3.
                    if (!member.isMyself() && !TextUtils.isEmpty(member.getUserId())
                            && !invitees.getUserIds().contains(member.getUserId())) {
                        invitees.getUserIds().add(member.getUserId());
                    }
                }
            }
            startActivity(MainActivity.createPrivateChatIntent(this, invitees, 0L, true));
        }

        // The same invitees object goes out, so for type 1 the result includes the added members.
        Intent data = new Intent();
        data.putExtra(InviteesVO.KEY, invitees);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Teams by id, others by e-mail, else by user id.
     */
    private static InviteesVO toInvitees(List<SortedContactItem<?>> items) {
        List<String> emails = new ArrayList<>();
        List<String> userIds = new ArrayList<>();
        List<String> teamIds = new ArrayList<>();
        for (SortedContactItem<?> item : items) {
            Contact user = item.getUser();
            if (item.getUserObject() instanceof Group) {
                teamIds.add(((Group) item.getUserObject()).getId());
            } else if (!TextUtils.isEmpty(item.getSecondaryName())) {
                emails.add(item.getSecondaryName());
            } else if (user != null && !TextUtils.isEmpty(user.getUserId())) {
                userIds.add(user.getUserId());
            }
        }
        InviteesVO vo = new InviteesVO();
        vo.setEmails(emails);
        vo.setUserIds(userIds);
        vo.setTeamIds(teamIds);
        return vo;
    }
}

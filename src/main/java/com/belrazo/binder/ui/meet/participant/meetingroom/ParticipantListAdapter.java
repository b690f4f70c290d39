/*
 * Shows meeting participants in a grouped RecyclerView list, with waiting, joined and invited
 * sections. Callers pass roster snapshots to updateRosters or to the add, remove and refresh
 * methods; the flat list is sorted with compareRosters and then split into three RosterGroup
 * entries. The base adapter reads those groups through the count, layout and bind callbacks. The
 * mutating methods hold lock while they regroup and then call invalidate so the view redraws. The
 * approve and deny buttons on waiting rows forward the row's roster to an optional
 * WaitingUserListener.
 */
package com.belrazo.binder.ui.meet.participant.meetingroom;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.ModelEnums;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.binder.ui.widget.MXRosterAvatarView;
import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.MeetRoster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ParticipantListAdapter extends GroupedRecyclerAdapter {

    /**
     * Guards the mutating methods, so a change to rosters, the regrouping and the invalidate run
     * as one step; sortRosters takes it again, which works because Java monitors are reentrant.
     */
    protected final Object lock = new Object();
    /**
     * Raw-typed comparator that casts its arguments and delegates to the static compareRosters, so
     * every sort uses the same ordering.
     */
    private static Comparator<SessionRoster> ROSTER_COMPARATOR = new Comparator() {

        @Override
        public int compare(Object arg0, Object arg1) {
            return compareRosters((SessionRoster) arg0, (SessionRoster) arg1);
        }

        public int compareRosters(SessionRoster arg0, SessionRoster arg1) {
            return ParticipantListAdapter.compareRosters(arg0, arg1);
        }
    };

    /**
     * Receives approve and deny clicks from waiting rows; while it is null, those clicks do
     * nothing.
     */
    private WaitingUserListener waitingUserListener;

    /**
     * Derived view of rosters, rebuilt on every updateRosters call; it is either empty or holds
     * exactly waiting, joined and invited, in that order.
     */
    private List<RosterGroup> rosterGroups = new ArrayList<>();
    /**
     * Flat source list that the add and remove methods change in place; updateRosters stores the
     * caller's list itself, so later add and remove calls act on that same list object.
     */
    private List<SessionRoster> rosters = new ArrayList<>();

    public ParticipantListAdapter(Context context) {
        super(context);
    }

    @Override
    public int getGroupCount() {
        // An empty roster list leaves no groups, so the whole list shows nothing.
        return rosterGroups == null ? 0 : rosterGroups.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        // A null child list counts as zero rows.
        List<?> child = rosterGroups.get(groupPosition).getChildren();
        return child == null ? 0 : child.size();
    }

    @Override
    public boolean hasHeader(int group) {
        RosterGroup rosterGroup = rosterGroups.get(group);
        List<SessionRoster> childRosters = rosterGroup.getChildren();
        // A group with no members is still present but shows no header, so empty sections
        // disappear.
        return childRosters.size() > 0;
    }

    @Override
    public boolean hasFooter(int group) {
        return false;
    }

    @Override
    public int getHeaderLayout(int viewType) {
        return R.layout.layout_participant_type;
    }

    @Override
    public int getFooterLayout(int viewType) {
        return 0;
    }

    @Override
    public int getChildLayout(int viewType) {
        // The waiting (1) and invited (3) rows share one layout and differ only in how bindChild
        // fills them; an unknown type returns 0.
        int ret = 0;
        if (viewType == 2) {
            ret = R.layout.item_meet_participant_list;
        } else if (viewType == 1) {
            ret = R.layout.item_meet_participant_list_waiting;
        } else if (viewType == 3) {
            ret = R.layout.item_meet_participant_list_waiting;
        }
        return ret;
    }

    // Groups are ordered waiting (1), joined (2), invited (3).
    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        int groupType;
        if (groupPosition == 0) {
            groupType = 1;
        } else if (groupPosition == 1) {
            groupType = 2;
        } else if (groupPosition == 2) {
            groupType = 3;
        } else {
            // Not reached while updateRosters creates only three groups.
            groupType = super.getChildViewType(groupPosition, childPosition);
        }
        return groupType;
    }

    @Override
    public void bindHeader(SparseViewHolder holder, int groupIndex) {
        // The header text is the branded title chosen in updateRosters.
        RosterGroup rosterGroup = rosterGroups.get(groupIndex);
        TextView tvTitle = (TextView) holder.findView(R.id.tv_header);
        if (tvTitle != null) {
            holder.setText(R.id.tv_header, rosterGroup.getTitle());
        }
    }

    @Override
    public void bindFooter(SparseViewHolder holder, int groupIndex) {

    }

    @Override
    public void bindChild(SparseViewHolder holder, int groupIndex, int childIndex) {
        // The view type comes from the group index, so a roster's row style follows the section it
        // was sorted into, not its own fields.
        SessionRoster roster = rosterGroups.get(groupIndex).getChildren().get(childIndex);
        final int viewType = getChildViewType(groupIndex, childIndex);
        if (roster != null) {
            final MXRosterAvatarView ivAvatar = (MXRosterAvatarView) holder.findView(R.id.iv_avatar);
            if (ivAvatar != null) {
                final TextView tvTitle = (TextView) holder.findView(R.id.tv_title);
                final TextView tvSubtitle = (TextView) holder.findView(R.id.tv_subtitle);
                // Team rosters get a generic avatar and a hidden subtitle here, but the view-type
                // branches below can still make the subtitle visible again, for example when the
                // team is a host.
                if (roster.isTeam()) {
                    String groupName = roster.getName();
                    tvTitle.setText(TextUtils.isEmpty(groupName) ?
                            BinderAppDelegate.getBrandedString(R.string.Unknown) : groupName);
                    ivAvatar.setAvatarPictureResource(R.drawable.mx_team_avatar);
                    tvSubtitle.setVisibility(View.GONE);
                } else {
                    ivAvatar.setAvatar(roster.getPicture(), SortedContactItem.getContactName(roster));
                    String name = roster.getName();
                    ImageView externalIndicator = (ImageView) holder.findView(R.id.external_indicator);
                    if (externalIndicator != null) {
                        // The external badge shows only when the feature flag is on, the current
                        // user belongs to an organization, and this roster's group id differs from
                        // that organization id.
                        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_external_indicator) &&
                                MyProfileInteractorImpl.getInstance().isOrgMember() &&
                                !roster.getGroupId().equals(MyProfileInteractorImpl.getInstance().getOrgId())) {
                            externalIndicator.setVisibility(View.VISIBLE);
                        } else {
                            externalIndicator.setVisibility(View.GONE);
                        }
                    }
                    // An empty name uses the plain Unknown resource, while the team branch above
                    // uses the branded Unknown string.
                    if (TextUtils.isEmpty(name)) {
                        tvTitle.setText(R.string.Unknown);
                    } else if (roster.isMyself()) {
                        // The name and the marker are joined with no space, for example a name
                        // "Guest" becomes "Guest(Me)" when the branded Me string is "Me".
                        tvTitle.setText(name + String.format("(%s)",
                                BinderAppDelegate.getBrandedString(R.string.Me)));
                    } else {
                        tvTitle.setText(name);
                    }
                }

                // Invited rows are dimmed to half opacity. An invite state other than the three
                // checked leaves the earlier subtitle text in place.
                if (viewType == 3) {
                    ivAvatar.setAlpha(0.5f);
                    tvTitle.setAlpha(0.5f);
                    tvSubtitle.setAlpha(0.5f);
                    if (roster.getInviteResponse() == SessionRoster.InviteState.WAIT_FOR_RESPONSE) {
                        tvSubtitle.setText(BinderAppDelegate.getBrandedString(R.string.Calling_));
                    } else if (roster.getInviteResponse() == SessionRoster.InviteState.NO_RESPONSE) {
                        tvSubtitle.setText(BinderAppDelegate.getBrandedString(R.string.No_Response));
                    } else if (roster.getInviteResponse() == SessionRoster.InviteState.LEFT) {
                        tvSubtitle.setText(BinderAppDelegate.getBrandedString(R.string.Left));
                    }
                    holder.findView(R.id.iv_participant_deny).setVisibility(View.GONE);
                    holder.findView(R.id.iv_participant_participant_approve).setVisibility(View.GONE);
                } else if (viewType == 1) {
                    // Opacity is set back to full because the invited branch lowers it on the same
                    // shared layout.
                    ivAvatar.setAlpha(1f);
                    tvTitle.setAlpha(1f);
                    tvSubtitle.setAlpha(1f);
                    tvSubtitle.setText(BinderAppDelegate.getBrandedString(R.string.Waiting_to_join));
                    holder.findView(R.id.iv_participant_deny).setVisibility(View.VISIBLE);
                    // The listeners are replaced on each bind, so the captured roster is always
                    // the one currently bound to the row.
                    holder.findView(R.id.iv_participant_deny).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (waitingUserListener != null) {
                                waitingUserListener.onDeny(roster);
                            }
                        }
                    });

                    holder.findView(R.id.iv_participant_participant_approve).setVisibility(View.VISIBLE);
                    holder.findView(R.id.iv_participant_participant_approve).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (waitingUserListener != null) {
                                waitingUserListener.onApprove(roster);
                            }
                        }
                    });
                } else {
                   // Joined rows set fixed title and subtitle colors; the invited and waiting
                   // branches never change colors.
                   tvTitle.setTextColor(BinderAppDelegate.getColor(R.color.mxCommon9));
                   tvSubtitle.setTextColor(BinderAppDelegate.getColor(R.color.mxCommon4));

                    // The subtitle lists roles: a host who is also presenter shows "Host,
                    // Presenter", a presenter alone shows "Presenter", and others hide it.
                    if(roster.isHost()) {
                        tvSubtitle.setVisibility(View.VISIBLE);
                        if(!roster.isPresenter()) {
                            tvSubtitle.setText(String.format("%s", BinderAppDelegate.getBrandedString(R.string.Host)));
                        } else {
                            tvSubtitle.setText(String.format("%s, %s", BinderAppDelegate.getBrandedString(R.string.Host),
                                    BinderAppDelegate.getBrandedString(R.string.Presenter)));
                        }
                    } else if(roster.isPresenter()) {
                        tvSubtitle.setVisibility(View.VISIBLE);
                        tvSubtitle.setText(String.format("%s", BinderAppDelegate.getBrandedString(R.string.Presenter)));
                    } else {
                        tvSubtitle.setVisibility(View.GONE);
                    }

                    // The next lines override this, since a missing audio icon turns the view
                    // INVISIBLE, which keeps its space in the layout.
                    holder.findView(R.id.iv_indicator).setVisibility(View.VISIBLE);
                    boolean bAudioJoined = roster.isInTelephonySession() || roster.isInVoipSession() ;
                    int icon = getAudioStateIcon(roster, false);
                    // getAudioStateIcon returns -1 when the roster has no telephony or VoIP audio
                    // state to show.
                    if (icon == -1) {
                        ((ImageView) holder.findView(R.id.iv_indicator)).setVisibility(View.INVISIBLE);
                    } else {
                        ((ImageView) holder.findView(R.id.iv_indicator)).setVisibility(View.VISIBLE);
                        ((ImageView) holder.findView(R.id.iv_indicator)).setImageResource(icon);
                    }
                    boolean bGone = true;
                    // The network warning shows only for rosters with joined audio whose quality
                    // MeetManager reports as Bad; any other quality, or no audio, hides it.
                    if(bAudioJoined && MeetManager.getInstance().getNetworkQuality(roster.getId()) == AudioSession.NetworkQuality.Bad) {
                        bGone = false;
                    }
                    holder.findView(R.id.iv_network_indicator).setVisibility(bGone ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * Replaces the list, sorts it and rebuilds the three groups, but does not call invalidate, so
     * callers outside this class must trigger a redraw themselves.
     */
    public void updateRosters(List<SessionRoster> rosters) {
        this.rosters = rosters;
        sortRosters(ROSTER_COMPARATOR);
        // Groups are cleared before the empty check, so an empty or null list leaves zero groups
        // rather than three empty ones.
        rosterGroups.clear();
        List<SessionRoster> joinedRosters = new ArrayList<>();
        List<SessionRoster> waitingRosters = new ArrayList<>();
        List<SessionRoster> invitedRosters = new ArrayList<>();
        // Sorting happens before the split, so each group keeps the compareRosters order.
        if (this.rosters != null && this.rosters.size() > 0) {
            for (SessionRoster roster : this.rosters) {
              // Order of the checks matters: a pending waiting-room status wins over any invite
              // state. Rosters that match no branch, such as JOINED with a waiting status other
              // than none, are left out of every group but stay in rosters.
              if (roster.getWaitingRoomStatus() == ModelEnums.ApprovalStatus.pending) {
                  waitingRosters.add(roster);
              } else if(roster.getInviteResponse() == SessionRoster.InviteState.WAIT_FOR_RESPONSE || roster.getInviteResponse() == SessionRoster.InviteState.NO_RESPONSE || roster.getInviteResponse() == SessionRoster.InviteState.LEFT) {
                  invitedRosters.add(roster);
              } else if(roster.getInviteResponse() == SessionRoster.InviteState.JOINED && roster.getWaitingRoomStatus() == ModelEnums.ApprovalStatus.none) {
                  joinedRosters.add(roster);
              }
            }
            // The insertion order here is what getChildViewType relies on when it maps index 0, 1
            // and 2 to waiting, joined and invited.
            rosterGroups.add(new RosterGroup(BinderAppDelegate.getBrandedString(R.string.Waiting), waitingRosters));
            rosterGroups.add(new RosterGroup(BinderAppDelegate.getBrandedString(R.string.Joined), joinedRosters));
            rosterGroups.add(new RosterGroup(BinderAppDelegate.getBrandedString(R.string.Invited), invitedRosters));
        }
    }

    /**
     * Each mutator re-sorts and regroups the whole list, so adding one roster costs a full sort.
     */
    public void addRoster(SessionRoster roster) {
        synchronized (lock) {
            rosters.add(roster);
            updateRosters(rosters);
            invalidate();
        }

    }

    public void addRosters(List<SessionRoster> items) {
        synchronized (lock) {
            rosters.addAll(items);
            updateRosters(rosters);
            invalidate();
        }
    }

    public void refreshRosters() {
        synchronized (lock) {
            updateRosters(rosters);
            invalidate();
        }
    }

    public void removeRoster(SessionRoster roster) {
        synchronized (lock) {
            // Matches by getId and removes every entry with that id, not just the first one.
            Iterator<SessionRoster> it = rosters.iterator();
            while (it.hasNext()) {
                SessionRoster found = it.next();
                if (found.getId().equals(roster.getId())) {
                    it.remove();
                }
            }
            updateRosters(rosters);

            invalidate();
        }
    }

    public void removeRosters(List<SessionRoster> rosterList) {
        synchronized (lock) {
            // Each requested roster rescans the whole list, so removing m rosters from n costs
            // about n times m comparisons.
            for (SessionRoster roster : rosterList) {
                Iterator<SessionRoster> it = rosters.iterator();
                while (it.hasNext()) {
                    SessionRoster found = it.next();
                    // Unlike removeRoster, this matches by item id, which a deleted roster keeps.
                    if (found.getItemId().equals(roster.getItemId())) {
                        it.remove();
                    }
                }
            }
            updateRosters(rosters);

            invalidate();
        }
    }

    /**
     * Sorts the flat rosters list in place; rosterGroups changes only when updateRosters runs
     * afterwards.
     */
    public void sortRosters(Comparator comparator) {
        synchronized (lock) {
            if (rosters != null) {
                Collections.sort(rosters, comparator);
            }
        }
    }

    // Current user first, then hosts, then presenters, then by name.
    static int compareRosters(SessionRoster arg0, SessionRoster arg1) {
        // The initial -1 is always overwritten by one of the branches below.
        int ret = -1;
        if (arg0.isMyself() && !arg1.isMyself()) {
            ret = -1;
        } else if (!arg0.isMyself() && arg1.isMyself()) {
            ret = 1;
        } else {
            if (arg0.isHost() && !arg1.isHost()) {
                ret = -1;
            } else if (!arg0.isHost() && arg1.isHost()) {
                ret = 1;
            } else {
                if (arg0.isPresenter() && !arg1.isPresenter()) {
                    ret = -1;
                } else if (!arg0.isPresenter() && arg1.isPresenter()) {
                    ret = 1;
                } else {
                    String name1 = arg0.getName();
                    String name2 = arg1.getName();

                    // String.compareTo is case-sensitive, so uppercase letters sort before
                    // lowercase ("Zed" before "amy"). If either name is null the pair counts as
                    // equal and keeps its relative order, since Collections.sort is stable.
                    ret = (name1 != null && name2 != null) ? name1.compareTo(name2) : 0;
                }
            }
        }
        return ret;
    }


    /**
     * Linear scan of the flat list, not the groups, so it also finds rosters that no group shows;
     * it skips null entries and returns the first match, or null.
     */
    public SessionRoster findRosterBySsrc(long ssrc) {
        int size = rosters.size();
        for (int i = 0; i < size; ++i) {
            SessionRoster roster = rosters.get(i);
            if (roster == null) {
                continue;
            }
            long rosterSsrc = roster.getSsrc();
            if (ssrc == rosterSsrc) {
                return roster;
            }
        }
        return null;
    }

    /**
     * Telephony audio takes priority over VoIP. isGridView picks between two icon sets, and this
     * class always passes false.
     */
    protected int getAudioStateIcon(SessionRoster roster, boolean isGridView) {
        if (roster.isInTelephonySession()) {
            return isGridView ? R.drawable.phone_state_on : R.drawable.participant_phone_on;
        } else if (roster.isInVoipSession()) {
            if (roster.getAudioStatus() == MeetRoster.VoipStatus.Mute) {
                return isGridView? R.drawable.audio_state_muted : R.drawable.participant_audio_muted;
            } else if (roster.getAudioStatus() == MeetRoster.VoipStatus.Unmute) {
                return isGridView ? R.drawable.audio_state_unmuted : R.drawable.participant_audio_on;
            }
        }
        // Also returned for a VoIP roster whose status is neither Mute nor Unmute.
        return -1;
    }

    /**
     * Returns null unless the base adapter reports item type 2 at this flat position; otherwise
     * the position is converted to a group index and a child index.
     */
    public SessionRoster getRosterAt(int position) {
        SessionRoster roster = null;
        if (getItemType(position) == 2) {
            int groupPosition = getGroupPosition(position);
            int childPosition = getChildPosition(groupPosition, position);
            roster = rosterGroups.get(groupPosition).getChildren().get(childPosition);
        }

        return roster;
    }

    /**
     * Replaces any earlier listener; passing null turns off the approve and deny callbacks.
     */
    public void setWaitingUserListener(WaitingUserListener listener) {
        waitingUserListener = listener;
    }

    /**
     * Called only from the buttons on waiting-room rows, with the roster bound to that row.
     */
    public interface WaitingUserListener {
        void onDeny(SessionRoster user);

        void onApprove(SessionRoster user);
    }
}

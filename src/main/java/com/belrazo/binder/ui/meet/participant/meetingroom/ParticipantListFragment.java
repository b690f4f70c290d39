/*
 * Shows the meeting's participants in a RecyclerView and turns taps on a row into a role-dependent
 * context menu of roster actions. A ParticipantPresenterImpl created in onCreate pushes roster
 * changes through the ParticipantView callbacks (showRosters, showRoster, updateRoster,
 * showRosterLeft and the member-list methods), which forward them to the ParticipantListAdapter.
 * The presenter is attached only in onViewCreated, after the adapter exists, and both are torn
 * down in onDestroy. Menu items are built in group 13 by addRosterMenuItems behind the
 * hasRosterAction gate, and onContextItemSelected maps their ids back to presenter calls or
 * MeetEventBus events.
 */
package com.belrazo.binder.ui.meet.participant.meetingroom;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belrazo.binder.R;
import com.belrazo.binder.feature.AppSession;
import com.belrazo.binder.feature.FeatureFlags;
import com.belrazo.binder.model.ModelEnums;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.participant.ParticipantAdapter;
import com.belrazo.binder.ui.meet.participant.ParticipantPresenter;
import com.belrazo.binder.ui.meet.participant.ParticipantPresenterImpl;
import com.belrazo.binder.ui.meet.participant.ParticipantView;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.ViewInjector;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.MeetRoster;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ParticipantListFragment extends BaseFragment2 implements View.OnClickListener, ActionBarListenerProvider, ParticipantView,
		GroupedRecyclerAdapter.OnChildClickListener, ParticipantListAdapter.WaitingUserListener {
	private static final String LOG_TAG = ParticipantListFragment.class.getSimpleName();

	private RecyclerView participantList;
	/**
	 * Created in onViewCreated and cleared in onDestroy; the view callbacks check it for null so
	 * updates arriving before the view exists or after teardown are dropped.
	 */
	private ParticipantListAdapter rosterAdapter;
	/**
	 * Lives from onCreate to onDestroy, so it outlives the view; the action helpers check it for
	 * null before forwarding.
	 */
	private ParticipantPresenter presenter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.presenter = new ParticipantPresenterImpl();
		// Starting here does not attach the view; attachView waits for onViewCreated so presenter
		// output always finds an adapter.
		presenter.start(null);
	}

	@Override
	public void onDestroy() {
		// Unbinding runs while the adapter reference is still held; the field is cleared only
		// afterwards.
		ViewInjector.unbind(rosterAdapter);
		if (rosterAdapter != null) {
			rosterAdapter = null;
		}
		if (this.presenter != null) {
			this.presenter.destroy();
			this.presenter = null;
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_meet_room_participant_list, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// rootView is the inherited field set in onCreateView, so this depends on onCreateView
		// having run first.
		participantList = (RecyclerView) rootView.findViewById(R.id.participant_list);
		participantList.setLayoutManager(new LinearLayoutManager(getActivity()));
		rosterAdapter = new ParticipantListAdapter(getActivity());
		rosterAdapter.setWaitingUserListener(this);
		rosterAdapter.setOnChildClickListener(this);
		participantList.setAdapter(rosterAdapter);
		// Registering the list lets showContextMenuForChild in onChildClick raise
		// onCreateContextMenu for the tapped row.
		registerForContextMenu(participantList);
		// Attaching comes last so the presenter's first showRosters call reaches a fully
		// configured adapter.
		if (this.presenter != null) {
			this.presenter.attachView(this);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast expects the menu info produced by the participant list, whose position indexes
		// the adapter's rosters.
		ContextMenuRecyclerView.RecyclerContextMenuInfo info = (ContextMenuRecyclerView.RecyclerContextMenuInfo) menuInfo;
		int position = info.position;
		SessionRoster selectedRoster = rosterAdapter.getRosterAt(position);
		// The invite placeholder row and rows still pending waiting-room approval get no menu;
		// pending users are handled through onApprove and onDeny instead.
		if ((selectedRoster != null) && (selectedRoster != ParticipantAdapter.inviteItem)
				&& ((selectedRoster == null) || (selectedRoster.getWaitingRoomStatus() != ModelEnums.ApprovalStatus.pending))) {
			// Group 13 tags items from this menu; onContextItemSelected dispatches only that group
			// and passes others to super.
			addRosterMenuItems(menu, selectedRoster, 13);
		}
	}

	@Override
	public ActionBarListener getActionBarListener(boolean isRootView) {
		return new ActionBarListener() {
			@Override
			public void configure(ActionBarView actionbar) {
				actionbar.setTitle(R.string.Participants);
				actionbar.setLeftText(R.string.Cancel);
				actionbar.setRightText(R.string.INVITE);

				boolean isAttendee = MeetManager.getInstance().isAttendee();
				// The INVITE button hides when host invites are off for everyone, or when attendee
				// invites are off and this user is an attendee; with host invites on and attendee
				// invites off, a host keeps it and an attendee loses it.
				if ((!FeatureFlags.isHostInviteEnabled()) || ((!FeatureFlags.isAttendeeInviteEnabled()) && isAttendee))
					actionbar.hideRightFlipper();
			}
		};
	}

	@Override
	public void onChildClick(GroupedRecyclerAdapter adapter, SparseViewHolder holder, int groupPosition, int childPosition, View view) {
		// A plain tap on a child row opens the same context menu a long press would.
		if (participantList != null)
			participantList.showContextMenuForChild(view);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_left_text)
			ActivityUtils.closeActivity(getActivity());
		else if (R.id.btn_right_text == v.getId())
			inviteMembers();
	}

	@Override
	public void showRosters(List<MeetRoster> rosters) {
		List<SessionRoster> sessionRosters = new ArrayList<SessionRoster>();
		for (MeetRoster participant : rosters) {
			// Each element must really be a SessionRoster, otherwise this cast throws
			// ClassCastException.
			sessionRosters.add((SessionRoster) participant);
		}

		if (rosterAdapter != null) {
			rosterAdapter.updateRosters(sessionRosters);
			// After the data is replaced, insertGroups is called over the whole range from group 0
			// to the current group count.
			rosterAdapter.insertGroups(0, rosterAdapter.getGroupCount());
		}
	}

	@Override
	public void showRoster(SessionRoster roster) {
		if (roster == null) {
			Log.w(LOG_TAG, "onUserRosterEnter(), roster is null");
		} else if (rosterAdapter != null) {
			rosterAdapter.addRoster(roster);
		}
	}

	@Override
	public void updateRoster(SessionRoster roster) {
		if (roster == null)
			Log.w(LOG_TAG, "onUserRosterUpdated(), roster is null");
		else if (rosterAdapter != null) {
			// SSRC is the identity used to match an existing roster. A known one only triggers a
			// refresh; an unknown one is added.
			SessionRoster oldRoster = rosterAdapter.findRosterBySsrc(roster.getSsrc());
			if (oldRoster == null) {
				rosterAdapter.addRoster(roster);
			} else {
				rosterAdapter.refreshRosters();
			}
		}
	}

	@Override
	public void showRosterLeft(SessionRoster roster) {
		if (roster == null)
			return;
		// A null roster is ignored rather than logged, unlike showRoster and updateRoster.
		if (rosterAdapter != null)
			rosterAdapter.removeRoster(roster);
	}

	@Override
	public void showAudioStopped() {
		if (this.rosterAdapter != null)
			this.rosterAdapter.invalidate();
	}

	@Override
	public void showErrorMessage(int errorMessageId) {
		MXAlertDialog.showMessageAlert(getContext(), getString(errorMessageId), null);
	}

	@Override
	public void showInviteSent() {
		ActivityUtils.showToast(getContext(), R.string.Invitation_has_been_sent);
	}

	@Override
	public void showAudioRosters(List<AudioSession.QosInfo> qosOfParticipants) {
		// The QoS list is not read; the adapter is just invalidated so rows redraw from the
		// current roster state.
		if (rosterAdapter != null)
			rosterAdapter.invalidate();
	}

	@Override
	public void showToast(int resId) {
		Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Item ids added here (0 mute, 1 presenter, 2 mute all, 3 leave audio, 5 unmute, 6 invite
	 * again, 7 make host, 8 remove, 9 internet audio, 10 dial in) must match the switch in
	 * onContextItemSelected.
	 */
	protected void addRosterMenuItems(ContextMenu contextMenu, SessionRoster roster, int groupID) {
		if (roster == null)
			return;
		// When no capability applies, the menu stays empty and the platform shows nothing.
		if (!hasRosterAction(roster)) {
			return;
		}
		SessionRoster.InviteState responseState = roster.getInviteResponse();

		// Re-inviting depends only on the row's state, not the user's role: the row must be
		// offline and have answered with no response or have left.
		if ((!roster.isOnlineNow())
				&& ((responseState == SessionRoster.InviteState.NO_RESPONSE) || (responseState == SessionRoster.InviteState.LEFT))) {
			contextMenu.add(groupID, 6, 0, R.string.Invite_again);
		}

		// The role here comes from MeetManager, while hasRosterAction reads the same flags from
		// the user's own roster.
		boolean isHost = MeetManager.getInstance().isHost();
		boolean isPresenter = MeetManager.getInstance().isPresenter();
		if ((isHost) || (isPresenter)) {
			// Host and presenter actions are offered only for rows that are online now.
			if (roster.isOnlineNow()) {
				// Make host needs three things: the current user is host, the target is not host,
				// and the enable_make_host config flag is on.
				if ((isHost) && (!roster.isHost())
						&& (com.belrazo.binder.ui.config.FeatureFlags.getInstance().isEnabled(R.bool.enable_make_host))) {
					contextMenu.add(groupID, 7, 0, R.string.make_host);
				}

				if (!roster.isPresenter()) {
					contextMenu.add(groupID, 1, 0, R.string.Make_Presenter);
				}

				// Remove is offered only to a host, and only when the meeting is pure telephony.
				if ((isHost) && (MeetManager.getInstance().getMeetBinder().isPureTelephony())) {
					contextMenu.add(groupID, 8, 0, R.string.Remove);
				}

				SessionRoster me = MeetManager.getInstance().getMyRoster();
				// Mute All appears on every online row once the user's own roster is known.
				if (me != null) {
					contextMenu.add(groupID, 2, 0, R.string.Mute_All);
				}

				// This also applies to the user's own row, so a host in VoIP and not muted sees
				// Mute on themselves.
				if ((roster.isInVoipSession()) && (!roster.isVoipMuted())) {
					contextMenu.add(groupID, 0, 0, R.string.Mute);
				}

				// On the user's own row, Unmute and Leave Audio appear while in VoIP; outside VoIP
				// and telephony, the join options appear as their feature flags allow.
				if (roster.isMyself()) {
					if (roster.isInVoipSession()) {
						if (roster.isVoipMuted()) {
							contextMenu.add(groupID, 5, 0, R.string.Unmute);
						}
						contextMenu.add(groupID, 3, 0, R.string.Leave_Audio);
					} else if (!(roster.isInTelephonySession())) {
						if (FeatureFlags.isVoipEnabled())
							contextMenu.add(groupID, 9, 0, R.string.Call_using_Internet_Audio);
						if (FeatureFlags.isTelephonyEnabled())
							contextMenu.add(groupID, 10, 0, R.string.Dial_in);
					}
				} else if (((isHost) && (FeatureFlags.isHostUnmuteOthersEnabled()))
						|| ((isPresenter) && (FeatureFlags.isPresenterUnmuteOthersEnabled()))) {
					if (roster.isVoipMuted()) {
						contextMenu.add(groupID, 5, 0, R.string.Unmute);
					}
				}
			}
		} else {
			// For attendees, only the user's own row gets items; no online check is made in this
			// branch.
			if (roster.isMyself()) {
				if (roster.isInVoipSession()) {
					if (roster.isVoipMuted()) {
						// Attendees can unmute themselves only when isAttendeeSelfUnmuteEnabled allows it.
						if (FeatureFlags.isAttendeeSelfUnmuteEnabled()) {
							contextMenu.add(groupID, 5, 0, R.string.Unmute);
						}
					} else {
						contextMenu.add(groupID, 0, 0, R.string.Mute);
					}
					contextMenu.add(groupID, 3, 0, R.string.Leave_Audio);
				} else if (!(roster.isInTelephonySession())) {
					if (FeatureFlags.isVoipEnabled())
						contextMenu.add(groupID, 9, 0, R.string.Call_using_Internet_Audio);

					if (FeatureFlags.isTelephonyEnabled())
						contextMenu.add(groupID, 10, 0, R.string.Dial_in);
				}
			}
		}
	}

	/**
	 * Gives a yes/no over the possible actions, computed from the user's own roster rather than
	 * MeetManager; returns false when either roster is null.
	 */
	private boolean hasRosterAction(SessionRoster roster) {
		SessionRoster myRoster = MeetManager.getInstance().getMyRoster();
		boolean result = false;
		if ((roster == null) || (myRoster == null))
			return false;
		boolean canBeMuteOther = false;
		boolean canBeMuteAll = false;
		boolean canBeAssignPresenter = false;
		boolean canBeAssignHost = false;
		boolean canLeaveAudio = false;
		boolean canJoinAudio = false;
		boolean canReinvite = false;
		boolean isHost = myRoster.isHost();
		boolean isPresenter = myRoster.isPresenter();
		boolean myself = roster.isMyself();
		// This flag is not reset by the offline branch below, so an offline own row while in VoIP
		// still counts as actionable.
		boolean canBeMuteUnmuteSelf = ((myRoster != null) && (myRoster.isInVoipSession()) && (myself));

		if ((isHost) || (isPresenter)) {
			if ((isHost) && (!roster.isHost())) {
				canBeAssignHost = true;
			}

			if (!roster.isPresenter()) {
				canBeAssignPresenter = true;
			}

			if ((roster.isInVoipSession()) && (!roster.isVoipMuted()) && (!myself) && (myRoster != null) && (myRoster.isInVoipSession()))
				canBeMuteOther = true;

			if ((myRoster != null) && (myRoster.isInVoipSession())) {
				canBeMuteAll = true;
			}

		}

		if ((myself) && (myRoster != null) && (myRoster.isInVoipSession())) {
			canLeaveAudio = true;
		}

		if ((myself) && (myRoster != null) && (!myRoster.isInVoipSession())) {
			canJoinAudio = true;
		}

		// An offline row loses every role action except re-invite: a host viewing an offline guest
		// whose state is NO_RESPONSE gets true through canReinvite, while any other invite state
		// gives false.
		if ((roster != null) && (!roster.isOnlineNow())) {
			canBeMuteOther = canBeAssignHost = canBeAssignPresenter = canBeMuteAll = canLeaveAudio = canJoinAudio = canBeMuteOther = false;

			if ((roster.getInviteResponse() == SessionRoster.InviteState.NO_RESPONSE)
					|| (roster.getInviteResponse() == SessionRoster.InviteState.LEFT)) {
				canReinvite = true;
			}
		}

		result = (canBeAssignHost) || (canBeAssignPresenter) || (canBeMuteOther) || (canBeMuteUnmuteSelf) || (canBeMuteAll)
				|| (canLeaveAudio) || (canJoinAudio) || (canReinvite);

		return result;
	}

	/**
	 * Prefers an invite-member listener registered on the session controller under the session
	 * key; without one, opens activity class 3 with invite_type 5.
	 */
	protected void inviteMembers() {
		MeetManager.getInstance().getMeetUrl();
		String meetId = MeetManager.getInstance().getSessionKey();
		MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(meetId, "MeetSessionController");
		if ((null != controller) && (null != controller.getInviteMemberActionListener()))
			controller.getInviteMemberActionListener().onAction(null, null);
		else {
			Bundle args = new Bundle();
			args.putInt("invite_type", 5);
			ActivityUtils.startActivityWithArgs(getActivity(), ActivityNavigator.getActivityClass(3), args);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		// Items from other groups, and unknown ids inside group 13, fall through to super, which
		// decides the return value.
		if (item.getGroupId() != 13) {
			result = super.onContextItemSelected(item);
		} else {
			// The menu info is the one built in onCreateContextMenu, so its position is the row
			// that was tapped.
			Object extra = item.getMenuInfo();
			ContextMenuRecyclerView.RecyclerContextMenuInfo info = (ContextMenuRecyclerView.RecyclerContextMenuInfo) extra;
			int id = item.getItemId();
			switch (id) {
				case 0:
					this.muteRoster(info);
					break;
				case 1:
					this.makePresenter(info);
					break;
				case 2:
					this.muteAll();
					break;
				case 3:
					this.leaveVoip();
					break;
				case 5:
					this.unmuteRoster(info);
					break;
				case 6:
					this.inviteAgain(info);
					break;
				case 7:
					this.makeHost(info);
					break;
				case 8:
					this.removeRoster(info);
					break;
				case 9:
					// Joining audio is not a presenter call here; it is posted on MeetEventBus as
					// bare event 4097, and dial-in as 4098.
					MeetManager.logToSession("[UserAction]onParticipantFragment: MENU_ID_CALL_USING_VOIP");
					MeetEventBus.BareEvent evt = new MeetEventBus.BareEvent(4097);
					MeetEventBus.post(evt);
					break;
				case 10:
					MeetManager.logToSession("[UserAction]onParticipantFragment: MENU_ID_DIAL_IN");
					MeetEventBus.BareEvent evt1 = new MeetEventBus.BareEvent(4098);
					MeetEventBus.post(evt1);
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}

		return result;
	}

	private void muteAll() {
		MeetManager.logToSession("[UserAction]onMuteAllButtonPressed of ParticipantFragment");
		if (this.presenter != null)
			this.presenter.muteAll();
	}

	private void muteRoster(ContextMenuRecyclerView.RecyclerContextMenuInfo info) {
		MeetManager.logToSession("[UserAction]onMute of ParticipantFragment");
		// The position is resolved against the adapter at selection time, so a roster change
		// between opening the menu and choosing an item can shift which row it names.
		SessionRoster roster = rosterAdapter.getRosterAt(info.position);
		if (this.presenter != null)
			if (roster.isMyself())
				this.presenter.muteMyself();
			else
				this.presenter.muteRoster(roster);
	}

	private void unmuteRoster(ContextMenuRecyclerView.RecyclerContextMenuInfo info) {
		MeetManager.logToSession("[UserAction]onUnmute of ParticipantFragment");
		SessionRoster roster = rosterAdapter.getRosterAt(info.position);
		SessionRoster myRoster = MeetManager.getInstance().getMyRoster();
		// The role flags are checked again at selection time, so unmuting someone else needs the
		// user's own roster and a role whose unmute-others flag is on; otherwise nothing happens.
		if (this.presenter != null)
			if (roster.isMyself())
				this.presenter.unmuteMyself();
			else if (((myRoster.isHost()) && (FeatureFlags.isHostUnmuteOthersEnabled())) || ((myRoster.isPresenter()) && (FeatureFlags.isPresenterUnmuteOthersEnabled())))
				this.presenter.unmuteRoster(roster);
	}

	private void makeHost(ContextMenuRecyclerView.RecyclerContextMenuInfo info) {
		MeetManager.logToSession("[UserAction]onMakeHost of ParticipantFragment");
		SessionRoster roster = rosterAdapter.getRosterAt(info.position);
		if (roster != null)
			this.presenter.setHostTo(roster);
	}

	private void makePresenter(ContextMenuRecyclerView.RecyclerContextMenuInfo info) {
		MeetManager.logToSession("[UserAction]onMakePresenter of ParticipantFragment");
		SessionRoster roster = rosterAdapter.getRosterAt(info.position);
		if (this.presenter != null)
			this.presenter.setPresenterTo(roster);
	}

	private void inviteAgain(ContextMenuRecyclerView.RecyclerContextMenuInfo info) {
		MeetManager.logToSession("[UserAction]onInviteAgain of ParticipantFragment");
		SessionRoster roster = rosterAdapter.getRosterAt(info.position);
		// An app-level invite handler takes priority and receives the row's group id and unique id
		// in a bundle; only without one does the presenter re-invite.
		if (AppSession.getMeetInviteHandler() != null) {
			String meetUrl = MeetManager.getInstance().getMeetUrl();
			String meetId = MeetManager.getInstance().getSessionKey();
			String orgID = roster.getGroupId();
			String uniqueID = roster.getUniqueId2();

			Bundle bundle = new Bundle();
			bundle.putString("KEY_ORG_ID", orgID);
			bundle.putString("KEY_UNIQUE_ID", uniqueID);

			AppSession.getMeetInviteHandler().reinvite(meetId, meetUrl, bundle);
			Log.i(LOG_TAG, "Reinvite to meet: meetId = {}, meetUrl = {}, orgId = {}, uniqueId = {}", meetId, meetUrl, orgID, uniqueID);
		} else if (this.presenter != null) {
			this.presenter.reInvite(roster);
		}
	}

	private void leaveVoip() {
		MeetManager.logToSession("[UserAction]onLeaveVoip of ParticipantFragment");
		if (this.presenter != null)
			this.presenter.leaveAudio();
	}

	/**
	 * The four member-list callbacks below act only when this user is the host; for anyone else
	 * they are ignored.
	 */
	@Override
	public void showAddedMembers(List<SessionRoster> sessionRosters) {
		if ((MeetManager.getInstance().isHost()) && (rosterAdapter != null))
			rosterAdapter.addRosters(sessionRosters);
	}

	@Override
	public void showRemovedMembers(List<SessionRoster> sessionRosters) {
		if ((MeetManager.getInstance().isHost()) && (rosterAdapter != null))
			rosterAdapter.removeRosters(sessionRosters);
	}

	@Override
	public void showUpdatedMembers(List<SessionRoster> sessionRosters) {
		if ((MeetManager.getInstance().isHost()) && (sessionRosters != null) && (rosterAdapter != null))
			rosterAdapter.removeRosters(sessionRosters);
	}

	@Override
	public void showRosterList(List<SessionRoster> rosters) {
		if ((MeetManager.getInstance().isHost()) && (rosterAdapter != null))
			rosterAdapter.addRosters(rosters);
	}

	@Override
	public void onApprove(SessionRoster sessionRoster) {
		if (this.presenter != null)
			this.presenter.approveRoster(sessionRoster);
	}

	@Override
	public void onDeny(SessionRoster sessionRoster) {
		if (this.presenter != null)
			this.presenter.denyRoster(sessionRoster);
	}

	private void removeRoster(ContextMenuRecyclerView.RecyclerContextMenuInfo info) {
		SessionRoster roster = rosterAdapter.getRosterAt(info.position);
		if (this.presenter != null)
			this.presenter.removeParticipant(roster);
	}
}

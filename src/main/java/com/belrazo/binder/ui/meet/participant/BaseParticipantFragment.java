/*
 * Shows the meeting's participants in a list and gives each row a context menu of actions. For a
 * host, it also raises a dialog for waiting-room join requests. onCreate builds the presenter and
 * looks up the session controller, and onViewCreated builds the subclass's adapter, wires the list
 * and attaches the presenter. The presenter then calls back the ParticipantView methods, which
 * add, update, re-sort or remove entries in the adapter. A tap or long press on a row builds the
 * menu from the roles of the local user and the tapped roster. Each menu choice goes to the
 * presenter, the app's invite handler or MeetEventBus. The member-change callbacks and the
 * join-request dialog share the pendingRosters queue, and approve or deny always acts on its first
 * entry.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.meet.KnockInMeetDialog;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.participant.meetingroom.ParticipantListFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.ViewInjector;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.MeetRoster;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.controller.MeetSessionConfig;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses supply only the adapter. The context menu uses ids 0 mute, 1 make presenter, 2 mute
 * all, 3 leave audio, 5 unmute, 6 invite again, 7 make host, 8 remove, 9 call using Internet audio
 * and 10 dial in, all in menu group 13.
 */
public abstract class BaseParticipantFragment extends BaseFragment2 implements
        View.OnClickListener, AdapterView.OnItemClickListener, ActionBarListenerProvider, ParticipantView {

    private static final String TAG = BaseParticipantFragment.class.getSimpleName();

    /**
     * Assigned in onViewCreated, so it is null before the view exists.
     */
    protected AbsListView rosterList;
    /**
     * Rebuilt each time the view is created, and released only in onDestroy.
     */
    private RosterListAdapter adapter;
    /**
     * Lives from onCreate to onDestroy and is nulled afterwards, which is why most handlers check
     * it for null first.
     */
    private ParticipantPresenter presenter;

    /**
     * Looked up by session key under the name "MeetSessionController", and may be null when no
     * controller is registered.
     */
    protected MeetSessionControllerImpl meetSessionController;
    /**
     * Stays null when no controller was found; addRosterMenuItems then treats "invite again" as
     * allowed.
     */
    protected MeetSessionConfig meetSessionConfig;
    /**
     * The single join-request dialog; it is updated in place while visible instead of being
     * rebuilt.
     */
    private KnockInMeetDialog dialog;
    /**
     * Queue of waiting-room join requests, in arrival order; entries are appended without checking
     * for duplicates.
     */
    private List<SessionRoster> pendingRosters = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter exists before any view, so the view callbacks only start once attachView
        // runs in onViewCreated.
        presenter = new ParticipantPresenterImpl();
        presenter.initialize(null);
        meetSessionController = (MeetSessionControllerImpl) ActionListenerManager.getInstance()
                .getObject(MeetManager.getInstance().getSessionKey(),
                        "MeetSessionController");

        if (null != meetSessionController) {
            meetSessionConfig = meetSessionController.getMeetSessionConfig();
        }
    }

    @Override
    public void onDestroy() {
        // Release the adapter before dropping the reference, then clean up the presenter so it
        // gets no further calls.
        ViewInjector.release(adapter);
        adapter = null;
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Show context menu.
        parent.showContextMenuForChild(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = createAdapter();
        // The inflated layout must contain a list with the id android.R.id.list. The adapter is
        // created first so that presenter callbacks always find one.
        rosterList = (AbsListView) view.findViewById(android.R.id.list);
        rosterList.setAdapter(adapter);
        // Both a long press and a plain tap (through onItemClick) open this same context menu.
        rosterList.setOnCreateContextMenuListener(this);
        rosterList.setOnItemClickListener(this);


        // Attach only after the list is wired, because showRosters and similar callbacks write
        // into the adapter straight away.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with attachView: the presenter outlives view recreation, but is detached while no
        // view exists.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void showRosters(List<MeetRoster> rosters) {
        // Null or empty input leaves the list untouched.
        if (rosters == null || rosters.isEmpty()) return;
        // Notifications are turned off during the bulk add, so the list redraws once, after
        // sorting. Each MeetRoster is cast to SessionRoster.
        adapter.setNotifyOnChange(false);
        for (MeetRoster roster : rosters) {
            adapter.add((SessionRoster) roster);
        }
        adapter.sortRosters();
        adapter.setNotifyOnChange(true);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void hideLoading() {
        ProgressHud.showCancelable(getActivity(), false);
    }

    @Override
    public void onOperationDone() {
        ProgressHud.dismiss();
    }

    @Override
    public void showRoster(SessionRoster roster) {
        if (roster == null) {
            Log.w(TAG, "onUserRosterEnter(), roster is null");
        } else if (adapter != null) {
            // Add and sort silently, then redraw once with the new entry in sorted position.
            adapter.setNotifyOnChange(false);
            adapter.add(roster);
            adapter.sortRosters();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updateRoster(SessionRoster roster) {
        if (roster == null) {
            Log.w(TAG, "onUserRosterUpdated(), roster is null");
        } else if (adapter != null) {
            adapter.setNotifyOnChange(false);
            // Matches by ssrc. An unknown roster is added and sorted. A known one keeps its
            // existing adapter entry and is only redrawn.
            SessionRoster oldRoster = adapter.findBySsrc(roster.getSsrc());
            if (oldRoster == null) {
                adapter.add(roster);
                adapter.sortRosters();
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showRosterLeft(SessionRoster roster) {
        if (adapter != null) {
            // A roster that has left is removed from this adapter's list.
            adapter.remove(roster);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu info is the adapter's, so its position maps back to the tapped roster.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int pos = info.position;
        SessionRoster userRoster = (SessionRoster) rosterList.getItemAtPosition(pos);
        // Group 13 marks these items so onContextItemSelected can tell them apart from other menu
        // items.
        addRosterMenuItems(menu, userRoster, 13);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;

        // Group 13 holds the roster action items
        if (item.getGroupId() != 13) {
            // Items from any other group, and unknown ids in group 13 (default branch), fall back
            // to the base class.
            processed = super.onContextItemSelected(item);
        } else {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int id = item.getItemId();
            switch (id) {
                case 0:
                    onMuteSelected(info);
                    break;
                case 1:
                    onMakePresenterSelected(info);
                    break;
                case 2:
                    onMuteAllPressed();
                    break;
                case 3:
                    onLeaveVoipSelected();
                    break;
                case 5:
                    onUnmuteSelected(info);
                    break;
                case 6:
                    onInviteAgainSelected(info);
                    break;
                case 7:
                    onMakeHostSelected(info);
                    break;
                case 8:
                    onRemoveSelected(info);
                    break;
                case 9:
                    // Joining audio over VoIP or dial-in posts a bare event on MeetEventBus
                    // instead of calling the presenter.
                    MeetManager.logToSession("[UserAction]onParticipantFragment: MENU_ID_CALL_USING_VOIP");
                    MeetEventBus.BareEvent evt = new MeetEventBus.BareEvent(4097);
                    MeetEventBus.post(evt);
                    break;
                case 10:
                    MeetManager.logToSession("[UserAction]onParticipantFragment: MENU_ID_DIAL_IN");
                    MeetEventBus.BareEvent evt3 = new MeetEventBus.BareEvent(4098);
                    MeetEventBus.post(evt3);
                    break;
                default:
                    processed = super.onContextItemSelected(item);
                    break;
            }
        }

        return processed;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; clicks from views with any other id are ignored.
        final int id = v.getId();
        if (id == R.id.btn_left_text) {
            onCancelPressed();
        } else if (R.id.btn_right_image == id) {
            // Invite participants
            onInviteClicked();
        } else if (R.id.btn_mute_all == id) {
            onMuteAllPressed();
        } else if (R.id.btn_reclaim_host == id) {
            onReclaimHostPressed();
        }
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        // A new listener is built on each call. The invite image is hidden when host invite is
        // off, or when the user is an attendee and attendee invite is off. For example, an
        // attendee with host invite on but attendee invite off still has it hidden.
        return new ActionBarListener() {

            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Participants);
                actionbar.setLeftText(R.string.Cancel);
                actionbar.setRightImage(R.drawable.add_contact_button);

                if (!FeatureFlags.isHostInviteEnabled()) {
                    actionbar.hideRightFlipper();
                }

                boolean isAttendee = MeetManager.getInstance().isAttendee();
                if (!FeatureFlags.isAttendeeInviteEnabled() && isAttendee) {
                    actionbar.hideRightFlipper();
                }


            }

        };
    }

    @Override
    public void showAudioStopped() {
        // Adds nothing; it only re-sorts the current entries and redraws once.
        if (adapter != null) {
            adapter.setNotifyOnChange(false);
            adapter.sortRosters();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showErrorMessage(int errorMessageId) {
        // Resolves the string id and shows it in an alert with no extra action.
        MXAlertDialog.showMessageAlert(getContext(), getString(errorMessageId), null);
    }

    @Override
    public void showInviteSent() {
        ActivityUtils.showToast(getContext(), R.string.Invitation_has_been_sent);
    }

    /**
     * Returns without adding items when the roster is null or hasRosterActions rejects it. Ids are
     * collected first and turned into items at the end, and all items use order 0, so they appear
     * in collection order.
     */
    protected void addRosterMenuItems(ContextMenu contextMenu, SessionRoster roster, int groupID) {
        if (roster == null || !hasRosterActions(roster)) {
            return;
        }

        ArrayList<Integer> ids = new ArrayList<>();
        SessionRoster.InviteState responseState = roster.getInviteResponse();

        // Invite again
        if (!roster.isOnlineNow() &&
                ((responseState == SessionRoster.InviteState.NO_RESPONSE)
                        || (responseState == SessionRoster.InviteState.LEFT))
                && (meetSessionConfig == null || meetSessionConfig.isInviteParticipantEnabled())) {
            // "Invite again" applies only to an offline roster that gave no response or left, and
            // only when there is no session config or the config allows inviting.
            ids.add(6);
        }

        // Hosts and presenters get actions only on online rows; an offline row can only get
        // "invite again" from the check above.
        boolean isHost = MeetManager.getInstance().isHost();
        boolean isPresenter = MeetManager.getInstance().isPresenter();
        if (isHost || isPresenter) {
            if (roster.isOnlineNow()) {
                // Make host uses a different FeatureFlags class (ui.config), read through an
                // instance and a boolean resource, not the static feature flags.
                if (isHost && !roster.isHost() && com.belrazo.binder.ui.config.FeatureFlags.getInstance().isEnabled(R.bool.enable_make_host))
                    ids.add(7);
                if (!roster.isPresenter()) {
                    ids.add(1);
                }

                // Remove also needs the meet binder to allow member removal. For example, a host
                // viewing an online, unmuted VoIP participant who is neither host nor presenter,
                // with every flag on, gets ids 7, 1, 8, 0, 2.
                if (isHost && MeetManager.getInstance().getMeetBinder().canRemoveMember()) {
                    ids.add(8);
                }

                if (roster.isInVoipSession() && !roster.isVoipMuted()) {
                    ids.add(0);
                }

                SessionRoster me = MeetManager.getInstance().getMyRoster();
                if (me != null) {
                    // Mute all is offered on every online row, but only once the local roster is
                    // known.
                    ids.add(2);
                }

                // The local user's own row: unmute if muted, and leave audio while in VoIP. When
                // in neither VoIP nor telephony, it offers the VoIP and dial-in joins that the
                // flags allow. Mute for an unmuted self already came from the check above.
                if (roster.isMyself()) {
                    if (roster.isInVoipSession()) {
                        if (roster.isVoipMuted()) {
                            ids.add(5);
                        }
                        ids.add(3);
                    } else if (!roster.isInTelephonySession()) {
                        if (FeatureFlags.isVoipEnabled()) {
                            ids.add(9);
                        }

                        if (FeatureFlags.isTelephonyEnabled()) {
                            ids.add(10);
                        }
                    }
                } else {
                    // Unmuting someone else depends on the role-specific flag: the host flag for a
                    // host, the presenter flag for a presenter.
                    if ((isHost && FeatureFlags.isHostUnmuteOthersEnabled()) ||
                            (isPresenter && FeatureFlags.isPresenterUnmuteOthersEnabled())) {
                        if (roster.isVoipMuted()) {
                            ids.add(5);
                        }
                    }
                }
            }
        } else {
            // An attendee only ever gets items on their own row. Self-unmute is gated by its own
            // flag, while mute and leave audio are always offered in VoIP.
            if (roster.isMyself()) {
                if (roster.isInVoipSession()) {
                    if (roster.isVoipMuted()) {
                        if (FeatureFlags.isAttendeeSelfUnmuteEnabled()) {
                            ids.add(5);
                        }
                    } else {
                        ids.add(0);
                    }
                    ids.add(3);
                } else if (!roster.isInTelephonySession()) {
                    if (FeatureFlags.isVoipEnabled()) {
                        ids.add(9);
                    }

                    if (FeatureFlags.isTelephonyEnabled()) {
                        ids.add(10);
                    }
                }
            }
        }

        // Each id becomes one item in the given group, with its label; ids not listed in the
        // switch add nothing.
        for (int index = 0; index < ids.size(); index++) {
            int menuId = ids.get(index);
            switch (menuId) {
                case 0:
                    contextMenu.add(groupID, 0, 0,
                            R.string.Mute);
                    break;
                case 5:
                    contextMenu.add(groupID, 5, 0,
                            R.string.Unmute);
                    break;
                case 2:
                    contextMenu.add(groupID, 2, 0,
                            R.string.Mute_All);
                    break;
                case 7:
                    contextMenu.add(groupID, 7, 0,
                            R.string.make_host);
                    break;
                case 1:
                    contextMenu.add(groupID, 1, 0,
                            R.string.Make_Presenter);
                    break;
                case 8:
                    contextMenu.add(groupID, 8, 0,
                            R.string.Remove);
                    break;
                case 6:
                    contextMenu.add(groupID, 6, 0,
                            R.string.Invite_again);
                    break;
                case 9:
                    contextMenu.add(groupID, 9, 0,
                            R.string.Call_using_Internet_Audio);
                    break;
                case 10:
                    contextMenu.add(groupID, 10, 0,
                            R.string.Dial_in);
                    break;
                case 3:
                    contextMenu.add(groupID, 3, 0,
                            R.string.Leave_Audio);
                    break;
            }
        }
    }

    /**
     * The controller is looked up again here rather than read from the field. Its invite listener,
     * when present, handles the invite; otherwise the invite screen opens with invite type 5.
     */
    protected void onInviteClicked() {
        // Show invite panel...
        String url = MeetManager.getInstance().getMeetUrl();
        String meetId = MeetManager.getInstance().getSessionKey();
        MeetSessionControllerImpl controller =
                (MeetSessionControllerImpl) ActionListenerManager.getInstance()
                        .getObject(meetId, "MeetSessionController");
        if (controller != null && controller.getInviteMemberActionListener() != null) {
            controller.getInviteMemberActionListener().onAction(null, null);
        } else {
            Bundle args = new Bundle();
            args.putInt("invite_type", 5);
            ActivityUtils.startActivity(getActivity(), ActivityNavigator.getActivityClass(3), args);
        }
    }

    private void onCancelPressed() {
        // Closes the hosting activity rather than popping this fragment.
        ActivityUtils.closeActivity(getActivity());
    }

    private void onMuteAllPressed() {
        MeetManager.logToSession("[UserAction]onMuteAllButtonPressed of ParticipantFragment");
        if (presenter != null) {
            presenter.muteAll();
        }
    }

    private void onReclaimHostPressed() {
        MeetManager.logToSession("[UserAction]onReclaimHostPressed of ParticipantFragment");
        if (presenter != null) {
            presenter.reclaimHost();
        }
    }

    private void onMuteSelected(AdapterView.AdapterContextMenuInfo info) {
        MeetManager.logToSession("[UserAction]onMute of ParticipantFragment");
        // The roster is read from the list at the position recorded when the menu was opened.
        SessionRoster roster = (SessionRoster) rosterList.getItemAtPosition(info.position);

        if (presenter != null) {
            // The local user's own row goes to muteMyself, while any other row goes to muteRoster.
            if (roster.isMyself()) {
                presenter.muteMyself();
            } else {
                presenter.muteRoster(roster);
            }
        }
    }

    private void onUnmuteSelected(AdapterView.AdapterContextMenuInfo info) {
        MeetManager.logToSession("[UserAction]onUnmute of ParticipantFragment");
        SessionRoster roster = (SessionRoster) rosterList.getItemAtPosition(info.position);
        // Roles are checked again at selection time. Someone else is unmuted only if the local
        // user is host with the host flag, or presenter with the presenter flag; otherwise the
        // choice does nothing.
        SessionRoster myRoster = MeetManager.getInstance().getMyRoster();
        if (presenter != null) {
            if (roster.isMyself()) {
                presenter.unmuteMyself();
            } else if ((myRoster.isHost() && FeatureFlags.isHostUnmuteOthersEnabled()) ||
                    (myRoster.isPresenter() && FeatureFlags.isPresenterUnmuteOthersEnabled())) {
                presenter.unmuteRoster(roster);
            }
        }
    }

    private void onMakeHostSelected(AdapterView.AdapterContextMenuInfo info) {
        MeetManager.logToSession("[UserAction]onMakeHost of ParticipantFragment");
        SessionRoster roster = (SessionRoster) rosterList.getItemAtPosition(info.position);
        // A null roster is ignored.
        if (roster != null) {
            presenter.setHostTo(roster);
        }
    }

    private void onMakePresenterSelected(AdapterView.AdapterContextMenuInfo info) {
        MeetManager.logToSession("[UserAction]onMakePresenter of ParticipantFragment");
        SessionRoster roster = (SessionRoster) rosterList.getItemAtPosition(info.position);
        if (presenter != null) {
            presenter.setPresenterTo(roster);
        }
    }

    private void onInviteAgainSelected(AdapterView.AdapterContextMenuInfo info) {
        MeetManager.logToSession("[UserAction]onInviteAgain of ParticipantFragment");
        SessionRoster roster = (SessionRoster) rosterList.getItemAtPosition(info.position);
        // An app-level invite handler, when registered, takes the reinvite with the meet id, the
        // URL and a bundle holding the roster's group id and unique id. Otherwise the presenter
        // re-invites the roster.
        if (AppSession.getMeetInviteHandler() != null) {
            String meetUrl = MeetManager.getInstance().getMeetUrl();
            String meetId = MeetManager.getInstance().getSessionKey();
            String orgID = roster.getGroupId();
            String uniqueID = roster.getUniqueId2();
            Bundle bundle = new Bundle();
            bundle.putString("KEY_ORG_ID", orgID);
            bundle.putString("KEY_UNIQUE_ID", uniqueID);
            AppSession.getMeetInviteHandler().reinvite(meetId, meetUrl, bundle);
            Log.i(TAG, "Reinvite to meet: meetId = {}, meetUrl = {}, orgId = {}, uniqueId = {}",
                    meetId, meetUrl, orgID, uniqueID);
        } else if (presenter != null) {
            presenter.reInvite(roster);
        }
    }

    private void onLeaveVoipSelected() {
        MeetManager.logToSession("[UserAction]onLeaveVoip of ParticipantFragment");
        if (presenter != null) {
            presenter.leaveAudio();
        }
    }

    private void onRemoveSelected(AdapterView.AdapterContextMenuInfo info) {
        SessionRoster roster = (SessionRoster) rosterList.getItemAtPosition(info.position);
        if (presenter != null) {
            presenter.removeParticipant(roster);
        }
    }

    /**
     * A coarse check for whether any action could apply, and it returns false until the local
     * roster is known. Example: an attendee viewing another online attendee gets all flags false,
     * so no menu is built.
     */
    private boolean hasRosterActions(SessionRoster roster) {
        boolean mute = false;
        boolean unmuted = false;
        boolean muteAll = false;
        boolean assignHost = false;
        boolean assignPresenter = false;
        boolean leaveAudio = false;
        boolean joinAudio = false;
        boolean reInvite = false;
        // Get current roster

        SessionRoster myRoster = MeetManager.getInstance().getMyRoster();

        if (roster == null || myRoster == null) {
            return false;
        }
        boolean meHost = myRoster.isHost();
        boolean mePresenter = myRoster.isPresenter();
        boolean isMyself = roster.isMyself();
        // Mute here also requires the local user to be in VoIP, which addRosterMenuItems does not
        // check.
        boolean isMeInVoip = (myRoster != null && myRoster.isInVoipSession());
        // True whenever the row is the local user's own and they are in VoIP, whether or not they
        // are muted.
        unmuted = myRoster != null && myRoster.isInVoipSession() && isMyself;
        if (meHost || mePresenter) {
            if (meHost && !roster.isHost()) {
                assignHost = true;
            }
            if (!roster.isPresenter()) {
                assignPresenter = true;
            }
            if (roster.isInVoipSession() && !roster.isVoipMuted() && !isMyself && isMeInVoip) {
                mute = true;
            }
            if (myRoster != null && myRoster.isInVoipSession()) {
                muteAll = true;
            }
        }

        if (isMyself && myRoster != null && myRoster.isInVoipSession()) {
            leaveAudio = true;
        }
        if (isMyself && myRoster != null && !myRoster.isInVoipSession()) {
            joinAudio = true;
        }

        // An offline roster clears every action except unmuted and reInvite. reInvite does not
        // consult the session config, so this check can pass while addRosterMenuItems adds
        // nothing.
        if (roster != null && !roster.isOnlineNow()) {
            assignHost = false;
            assignPresenter = false;
            muteAll = false;
            leaveAudio = false;
            joinAudio = false;
            mute = false;
            if ((roster.getInviteResponse() == SessionRoster.InviteState.NO_RESPONSE)
                    || (roster.getInviteResponse() == SessionRoster.InviteState.LEFT)) {
                reInvite = true;
            }
        }


        return assignHost || assignPresenter || mute || unmuted || muteAll || leaveAudio || joinAudio || reInvite;

    }

    @Override
    public void showAudioRosters(List<AudioSession.QosInfo> qosOfParticipants) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showToast(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAddedMembers(List<SessionRoster> sessionRosters) {
        if (MeetManager.getInstance().isHost()) {
            // Only added members whose waiting-room status is pending are queued as join
            // requests. Only the host sees or acts on these requests.
            for (SessionRoster roster : sessionRosters) {
                if (roster.getWaitingRoomStatus() == ModelEnums.ApprovalStatus.pending) {
                    pendingRosters.add(roster);
                }
            }

            // Refreshes the dialog, or opens it, while any request is queued.
            if (pendingRosters.size() > 0) {
                showJoinRequestDialog(pendingRosters);
            }
        }
    }

    /**
     * Host only. For each removed member, drop the queued entry with the same item id once the
     * incoming status is no longer pending, then refresh the dialog, or dismiss it when the queue
     * is empty.
     */
    @Override
    public void showRemovedMembers(List<SessionRoster> sessionRosters) {
        if (MeetManager.getInstance().isHost()) {
            for (SessionRoster sessionRoster : sessionRosters) {
                Iterator<SessionRoster> iterator = pendingRosters.iterator();
                while (iterator.hasNext()) {
                    SessionRoster roster = iterator.next();
                    if (roster.getItemId().equals(sessionRoster.getItemId())) {
                        //Update pending rosters if the roster approved or denied;
                        if (sessionRoster.getWaitingRoomStatus() != ModelEnums.ApprovalStatus.pending) {
                            iterator.remove();
                        }
                    }
                }
            }
            if (pendingRosters.size() > 0) {
                showJoinRequestDialog(pendingRosters);
            } else {
                if (dialog != null && dialog.isVisible()) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        }
    }

    /**
     * Unlike removals, any queued entry whose item id matches an updated member is dropped
     * whatever its status, and this method is not limited to the host.
     */
    @Override
    public void showUpdatedMembers(List<SessionRoster> sessionRosters) {
        for (SessionRoster sessionRoster : sessionRosters) {
            Iterator<SessionRoster> iterator = pendingRosters.iterator();
            while (iterator.hasNext()) {
                SessionRoster roster = iterator.next();
                if (roster.getItemId().equals(sessionRoster.getItemId())) {
                    iterator.remove();
                }
            }
        }
        if (pendingRosters.size() > 0) {
            showJoinRequestDialog(pendingRosters);
        } else {
            if (dialog != null && dialog.isVisible()) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    @Override
    public void showRosterList(List<SessionRoster> rosters) {
        // Host only: pending rosters from a full list are appended to the queue in the same way as
        // added members.
        if (MeetManager.getInstance().isHost()) {
            for (SessionRoster roster : rosters) {
                if (roster.getWaitingRoomStatus() == ModelEnums.ApprovalStatus.pending) {
                    pendingRosters.add(roster);
                }
            }
            if (pendingRosters != null && pendingRosters.size() > 0) {
                showJoinRequestDialog(pendingRosters);
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * The dialog content comes from pendingRosters; the size branch reads the argument, and every
     * call here passes pendingRosters.
     */
    private void showJoinRequestDialog(final List<SessionRoster> rosters) {

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every button first dismisses the visible dialog. The click itself does not
                // remove the entry from pendingRosters.
                if (dialog != null && dialog.isVisible()) {
                    dialog.dismiss();
                }

                if (v.getId() == R.id.btn_deny) {
                    if (presenter != null) {
                        // Deny and approve always act on the first queued request.
                        presenter.denyRoster(pendingRosters.get(0));
                    }


                } else if (v.getId() == R.id.btn_approve) {
                    if (presenter != null) {
                        presenter.approveRoster(pendingRosters.get(0));
                    }

                } else if (v.getId() == R.id.bottom) {
                    // The bottom area opens ParticipantListFragment instead of acting on a
                    // request.
                    ActivityUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), ParticipantListFragment.class.getName(), null);
                }

            }
        };

        if (pendingRosters != null && pendingRosters.size() > 0) {
            // More than two pending: the first name plus a count of the rest, without approve. For
            // example, 4 pending shows the first name and 3. Two pending show both names, and one
            // shows a single name with approve.
            if (rosters.size() > 2) {
                if (dialog != null && dialog.isVisible()) {
                    dialog.showCountMessage(pendingRosters.get(0).getDisplayName(), pendingRosters.size() - 1);
                } else {
                    dialog = new KnockInMeetDialog.Builder().setCount(pendingRosters.size() - 1).setMessage(pendingRosters.get(0).getDisplayName()).setShowApprove(false).build(listener);
                }
            } else if (rosters.size() == 2) {
                if (dialog != null && dialog.isVisible()) {
                    dialog.showTwoMessages(pendingRosters.get(0).getDisplayName(), pendingRosters.get(1).getDisplayName());
                } else {
                    dialog = new KnockInMeetDialog.Builder().setMessage(pendingRosters.get(0).getDisplayName()).setMessage2(pendingRosters.get(1).getDisplayName()).setShowApprove(false).build(listener);
                }
            } else {
                if (dialog != null && dialog.isVisible()) {
                    dialog.showMessage(pendingRosters.get(0).getDisplayName());
                } else {
                    dialog = new KnockInMeetDialog.Builder().setMessage(pendingRosters.get(0).getDisplayName()).setShowApprove(true).build(listener);
                }
            }

            // A visible dialog was updated in place; only a new or hidden dialog is shown. Any
            // exception from show is logged and swallowed, so the queue stays as it is.
            if (dialog != null && !dialog.isVisible()) {
                try {
                    dialog.show(getFragmentManager(), "");
                } catch (Exception e) {
                    Log.e(TAG, "show dialog error");
                }

            }
        }


    }

    /**
     * Called from onViewCreated on each view creation, so it must return a fresh adapter each
     * time.
     */
    protected abstract RosterListAdapter createAdapter();
}

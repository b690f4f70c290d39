/*
 * Carries out participant-screen actions through the meet manager and sends roster changes to the
 * attached view. initialize registers for event-bus events, which are routed to the view by event
 * id; release unregisters and frees the waiting-user manager. attachView shows the current
 * rosters, records the host and own rosters, and subscribes to waiting users. Every callback
 * checks view for null, because detachView clears it while requests may still be pending. Several
 * actions call hideLoading before a request and onOperationDone when it returns, on success or
 * failure.
 */
package com.belrazo.binder.ui.meet.participant;

import com.belrazo.binder.R;
import com.belrazo.binder.model.ModelEnums;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.meetsdk.ActionCallback;
import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetRoster;
import com.belrazo.meetsdk.audio.AudioProviderImpl;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ParticipantPresenterImpl implements ParticipantPresenter {
    private final static String TAG = ParticipantPresenterImpl.class.getSimpleName();

    private ParticipantView view;
    /**
     * Created in subscribeRoster when a view attaches, and set back to null by release. While it
     * is null, approveRoster and denyRoster do nothing.
     */
    private BinderManager membersModel;

    /**
     * Both fields are written only in attachView, from that moment's roster snapshot. The later
     * events handled in this class do not change them.
     */
    private SessionRoster hostRoster = null;
    private SessionRoster selfRoster = null;

    @Override
    public void initialize(Void data) {
        MeetEventBus.register(this);
    }

    @Override
    public void release() {
        MeetEventBus.unregister(this);

        // The null check lets release run twice, or before any view was attached, without error.
        if (membersModel != null) {
            membersModel.release();
            membersModel = null;
        }
    }

    @Override
    public void attachView(ParticipantView view) {
        this.view = view;
        // The casts assume every MeetRoster from getRosters is a SessionRoster; any other type
        // throws ClassCastException. If several rosters report isHost, the last one in the list is
        // kept.
        List<MeetRoster> rosters = MeetManager.getInstance().getRosters();
        this.view.showRosters(rosters);
        for (MeetRoster roster : rosters) {
            if (((SessionRoster) roster).isHost()) {
                hostRoster = (SessionRoster) roster;
            }
            if (roster.isMyself()) {
                selfRoster = (SessionRoster) roster;
            }
        }

        // Each attach starts a waiting-user subscription. Its callbacks reach whichever view is
        // attached when they arrive.
        subscribeRoster();
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.EntityEvent event) {
        int id = event.getEventId();
        // Ids not listed here are ignored. Both 1028 and 1034 lead to showAudioStopped.
        switch (id) {
            case 1025:
                if (view != null) {
                    view.showRoster(event.entity);
                }
                break;
            case 1026:
                if (view != null) {
                    view.updateRoster(event.entity);
                }
                break;
            case 1027:
                if (view != null) {
                    view.showRosterLeft(event.entity);
                }
                break;
            case 1028:
                if (view != null) {
                    view.showAudioStopped();
                }
                break;
            case 1034:
                if (view != null) {
                    view.showAudioStopped();
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onAudioEvent(MeetEventBus.PayloadEvent event) {
        int id = event.getEventId();
        switch (id) {
            case 1797:
                if (view != null) {
                    // The cast is unchecked: the payload of this event id is assumed to be a list
                    // of QosInfo.
                    view.showAudioRosters((List<AudioSession.QosInfo>) event.getTag());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void muteRoster(SessionRoster sessionRoster) {
        // When no meet is in progress, nothing happens and the view gets no call at all.
        if (MeetManager.getInstance().isMeetInProgress()) {
            List<MeetRoster> peers = new ArrayList<>();
            peers.add(sessionRoster);
            if (view != null) {
                view.hideLoading();
            }
            // The own roster is muted through the voip provider's muteSelf, and anyone else
            // through mutePeers with a one-element list. Only a failure to mute a peer also shows
            // an error message.
            if (sessionRoster.isMyself()) {
                MeetManager.getInstance().getVoipProvider().muteSelf(new ActionCallback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        if (view != null) {
                            view.onOperationDone();
                        }
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        if (view != null) {
                            view.onOperationDone();
                        }
                    }
                });
            } else {
                MeetManager.getInstance().mutePeers(peers, new ActionCallback<Void>() {

                    @Override
                    public void onCompleted(Void response) {
                        if (view != null) {
                            view.onOperationDone();
                        }
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        if (view != null) {
                            view.onOperationDone();
                            view.showErrorMessage(R.string.Audio_connection_failed_Please_try_again);
                        }
                    }
                });
            }
        }

    }

    @Override
    public void muteMyself() {
        Log.i(TAG, "muteMyself()");
        // A null callback is passed, so the view is never notified. Without a voip provider the
        // call quietly does nothing.
        if (null != MeetManager.getInstance().getVoipProvider()) {
            MeetManager.getInstance().getVoipProvider().muteSelf(null);
        }
    }

    @Override
    public void unmuteMyself() {
        if (view != null) {
            view.hideLoading();
        }
        // The cast throws if the provider is a different implementation. A null provider casts
        // without error, and the null check then skips the call, but hideLoading has already run.
        AudioProviderImpl voip = (AudioProviderImpl) MeetManager.getInstance().getVoipProvider();
        if (voip != null) {
            voip.unmuteSelf(new ActionCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (view != null) {
                        view.onOperationDone();
                    }
                }

                @Override
                public void onFailed(MeetError error) {
                    if (view != null) {
                        view.onOperationDone();
                    }
                }
            });
        }
    }

    @Override
    public void unmuteRoster(SessionRoster sessionRoster) {
        // Unlike muteRoster, this has no separate path for the own roster, and failures show no
        // error message.
        if (MeetManager.getInstance().isMeetInProgress()) {
            List<MeetRoster> peers = new ArrayList<>();
            peers.add(sessionRoster);
            if (view != null) {
                view.hideLoading();
            }

            MeetManager.getInstance().unmutePeers(peers, new ActionCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (view != null) {
                        view.onOperationDone();
                    }
                }

                @Override
                public void onFailed(MeetError error) {
                    if (view != null) {
                        view.onOperationDone();
                    }
                }
            });
        }
    }

    @Override
    public void setHostTo(SessionRoster sessionRoster) {
        MeetManager.getInstance().setHostTo(sessionRoster);
    }

    @Override
    public void setPresenterTo(SessionRoster sessionRoster) {
        MeetManager.getInstance().setPresenterTo(sessionRoster);
    }

    @Override
    public void reInvite(SessionRoster roster) {
        // A null roster is logged and ignored.
        if (roster == null) {
            Log.w(TAG, "reInvite(), <roster> cannot be null!");
            return;
        }

        String email = roster.getEmail();
        String rosterId = roster.getId();
        String uniqueId = roster.getUniqueId2();
        List<String> emails = new ArrayList<>();
        List<String> rosterIds = new ArrayList<>();
        List<String> teamIds = new ArrayList<>();
        List<String> uniqueIds = new ArrayList<>();

        // Only one identifier is sent per person, tried in order: email, then unique id, then
        // roster id. Each is used only when StringUtils.isEmpty returns false for it. Team
        // rosters are invited by team id instead.
        if (!roster.isTeam()) {
            if (!org.apache.commons.lang3.StringUtils.isEmpty(email)) {
                emails.add(email);
            } else if (!org.apache.commons.lang3.StringUtils.isEmpty(uniqueId)) {
                uniqueIds.add(uniqueId);
            } else if (!org.apache.commons.lang3.StringUtils.isEmpty(rosterId)) {
                rosterIds.add(rosterId);
            }
        } else {
            Group team = roster.getTeam();
            if (team != null && !org.apache.commons.lang3.StringUtils.isEmpty(team.getId())) {
                teamIds.add(team.getId());
            }
        }

        // If no identifier was found, including a team roster with a missing team or team id, the
        // method logs and returns without calling the manager.
        if (emails.size() <= 0 && rosterIds.size() <= 0 && teamIds.size() <= 0 && uniqueIds.size() <= 0) {
            Log.w(TAG, "reInvite(), invalid parameters!");
            return;
        }

        // Arguments are passed in the order emails, rosterIds, uniqueIds, teamIds. A failure is
        // only logged and the view is not told.
        MeetManager.getInstance().inviteToMeet(emails, rosterIds, uniqueIds, teamIds, null, null, new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) {
                    view.showInviteSent();
                }
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "invite(), errorCode={}, message={}", error.getErrorCode(), error.getMessage());
            }
        });
    }

    @Override
    public void reclaimHost() {
        // Neither outcome is reported to the view.
        MeetManager.getInstance().reclaimHost(new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
            }

            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                }
            }
        });
    }

    @Override
    public void muteAll() {
        // Muting everyone requires both a known own roster and a meet in progress; otherwise the
        // call does nothing. The result is shown as a toast on success or an error message on
        // failure.
        SessionRoster roster = MeetManager.getInstance().getMyRoster();
        if (roster != null) {
            if (MeetManager.getInstance().isMeetInProgress()) {
                MeetManager.getInstance().muteAll(new ActionCallback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        if (view != null) {
                            view.showToast(R.string.Muted_Successfully);
                        }
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        if (view != null) {
                            view.showErrorMessage(R.string.Failed_to_Mute);
                        }
                    }
                });
            }
        }

    }

    @Override
    public void leaveAudio() {
        if (view != null) {
            view.hideLoading();
        }
        // The view gets onOperationDone whether leaving succeeds or fails.
        MeetManager.getInstance().leaveAudio(new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) {
                    view.onOperationDone();
                }
            }

            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.onOperationDone();
                }
            }
        });
    }

    private void subscribeRoster() {
        // The change listener is set before the subscription starts. The initial list then arrives
        // through showRosterList, and later additions, removals and updates through the listener.
        membersModel = new BinderManager(MeetManager.getInstance().getMeetBinder());
        membersModel.setWaitingUsersCallback(new BinderService3.TaskListener() {
            @Override
            public void onWaitingUsersAdded(final List<SessionRoster> members) {
                if (view != null) {
                    view.showAddedMembers(members);
                }
            }

            @Override
            public void onWaitingUsersDeleted(final List<SessionRoster> members) {
                if (view != null) {
                    view.showRemovedMembers(members);
                }
            }

            @Override
            public void onWaitingUsersUpdated(final List<SessionRoster> members) {
                if (view != null) {
                    view.showUpdatedMembers(members);
                }
            }
        });
        membersModel.subscribeWaitingUsers(new Callbacks.Callback<List<SessionRoster>>() {
            @Override
            public void onCompleted(List<SessionRoster> rosterList) {
                // A null initial list is skipped rather than passed to the view.
                if (view != null && rosterList != null) {
                    view.showRosterList(rosterList);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError subscribeMeetRoom with: errorCode = {}, message = {}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void denyRoster(final SessionRoster sessionRoster) {
        if (membersModel != null) {
            // Denying neither touches the loading state nor reports the result.
            membersModel.setWaitingUserStatus(sessionRoster, ModelEnums.ApprovalStatus.denied, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                }

                @Override
                public void onError(int i, String s) {
                }
            });
        }
    }

    @Override
    public void approveRoster(final SessionRoster sessionRoster) {
        if (view != null) {
            view.hideLoading();
        }
        if (membersModel != null) {
            membersModel.setWaitingUserStatus(sessionRoster, ModelEnums.ApprovalStatus.approved, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.onOperationDone();
                    }
                }

                @Override
                public void onError(int i, String s) {
                    if (view != null) {
                        view.onOperationDone();
                    }
                }
            });
        }
    }

    @Override
    public void removeParticipant(SessionRoster sessionRoster) {
        // Removal goes through setRosterPermission, and its result is only logged.
        MeetManager.getInstance().setRosterPermission(sessionRoster, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "onRemoveParticipant sucess");
            }

            @Override
            public void onError(int i, String s) {
                Log.e(TAG, "invonRemoveParticipantite(), errorCode={}, message={}", i, s);
            }
        });
    }
}

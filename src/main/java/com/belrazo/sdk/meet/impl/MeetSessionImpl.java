/*
 * Exposes one live meet through the MeetSession API by delegating to the shared MeetManager
 * singleton and listening on MeetEventBus. The constructor registers the instance with
 * ActionListenerManager under the meet ID with the tag "MeetSession" and subscribes it to the bus.
 * The parcel creator goes through getOrCreate, which looks up that registry by the board's meet
 * session key before building a new instance. Action methods forward to MeetManager and turn its
 * callbacks into ApiCallback results. Bus handlers turn event IDs into calls on listener fields
 * set by the setters; cleanup clears those fields and undoes both registrations.
 */
package com.belrazo.sdk.meet.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.audio2.AudioRouter;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.FeedUtils;
import com.belrazo.meetsdk.ActionCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetRoster;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetExpiredData;
import com.belrazo.sdk.meet.model.MeetParticipant;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Each listener field is null until its setter runs, and every handler checks for null before
 * calling, so an event with no listener set is dropped.
 */
public class MeetSessionImpl implements MeetSession {
    private static final String TAG = MeetSessionImpl.class.getSimpleName();

    /**
     * writeToParcel and the meet-ended handler cast this field to MeetImpl, so the constructor
     * must keep assigning a MeetImpl here.
     */
    private final Meet meet;
    private EventListener<ReconnectState> reconnectListener;
    private EventListener<MeetExpiredData> meetWillExpireListener;
    private EventListener<Integer> meetExpiredListener;
    private EventListener<Void> meetEndedListener;
    private EventListener<String> recordingUrlListener;

    private EventListener<MeetParticipant> participantJoinedListener;
    private EventListener<MeetParticipant> participantLeftListener;
    private EventListener<MeetParticipant> participantUpdatedListener;
    private EventListener<List<User>> usersInvitedListener;

    private EventListener<VideoState> videoStateListener;
    private EventListener<VoIPState> voipStateListener;
    private EventListener<ScreenShareState> screenShareStateListener;

    /**
     * Only cleanup sets this to true; checkup reads it to decide whether to register the instance
     * again.
     */
    private boolean detached = false;

    /**
     * The creator reads the item ID first and then the object ID, the same order writeToParcel
     * writes them, so the two methods must change together.
     */
    public static final Parcelable.Creator<MeetSession> CREATOR =
            new Parcelable.Creator<MeetSession>() {
                public MeetSession createFromParcel(Parcel in) {
                    return createSession(in);
                }

                public MeetSession[] newArray(int size) {
                    return new MeetSession[size];
                }

                // The rebuilt Board carries only the two IDs, so the result is either the session
                // already in the registry or a new one built from this partial board.
                public MeetSession createSession(Parcel source) {
                    String itemId = source.readString();
                    String objectId = source.readString();

                    Board userBinder = new Board();
                    userBinder.setItemId(itemId);
                    userBinder.setObjectId(objectId);

                    return MeetSessionImpl.getOrCreate(userBinder);
                }
            };

    /**
     * Registration happens in the constructor, so an instance starts receiving bus events and can
     * be found by getOrCreate as soon as it is built.
     */
    public MeetSessionImpl(Board userBinder) {
        meet = new MeetImpl(userBinder);
        ActionListenerManager.getInstance().putObject(meet.getID(),
                "MeetSession", this);
        MeetEventBus.register(MeetSessionImpl.this);
        detached = false;
    }

    @Override
    public Meet getMeet() {
        return meet;
    }

    @Override
    public List<MeetParticipant> getParticipants() {
        // Rosters come from the MeetManager singleton rather than from this session's board, so
        // the list reflects whatever meet the manager currently holds.
        MeetManager liveMeetManager = MeetManager.getInstance();
        return toParticipants(liveMeetManager.getRosters());
    }

    @Override
    public void inviteParticipants(String orgId, final List<String> uniqueIDs, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "inviteParticipants() called with: orgId = {}, uniqueIDs = {}, apiCallback = {}", orgId, uniqueIDs, apiCallback);

        final MeetManager liveMeetManager = MeetManager.getInstance();
        final String sessionId = liveMeetManager.getSessionKey();

        // The capacity count and the invite run only after the server-side cap check completes; a
        // failure there goes to onError below and nothing is invited.
        InteractorFactory.getInstance().makeUserCapInteractor().checkUserCap(sessionId, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                long userMaxSessionSize = FeedUtils.getSessionUserMax();
                int attendeeNum = uniqueIDs.size();
                // Only SessionRoster entries whose invite response is JOINED add to the count, so
                // participants who are invited but have not joined take no slot.
                for (MeetRoster roster : liveMeetManager.getRosters()) {
                    if (roster != null && roster instanceof SessionRoster) {
                        if (((SessionRoster)roster).getInviteResponse() == SessionRoster.InviteState.JOINED)
                            attendeeNum += 1;
                    }
                }
                // A maximum of zero or less disables the limit. Example: maximum 10, 3 joined, 8
                // invited gives 8 + 3 = 11 > 10, so the invite is refused and no request is sent.
                if (userMaxSessionSize > 0 && attendeeNum > userMaxSessionSize) {
                    Log.e(TAG, "inviteParticipants: number of meet members exceeded.");

                    if(apiCallback != null) {
                        // Capacity overflow reports the fixed SDK code 4 directly instead of
                        // converting a MeetError, and the message is looked up from that code.
                        int sdkErrorCode = 4;
                        apiCallback.onError(sdkErrorCode, ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode));
                    }
                } else {
                    Map<String, List<String>> uniqueIds = new HashMap<>();
                    String orgIDStr = TextUtils.isEmpty(orgId)? liveMeetManager.getMyRoster().getGroupId(): orgId;
                    // All IDs go under a single org key in this overload; the second overload
                    // splits them by each user's own org.
                    uniqueIds.put(orgIDStr, uniqueIDs);

                    // The org-to-IDs map is passed as the fifth argument and the loose-ID argument
                    // is null, unlike the User overload, which fills both.
                    MeetManager.getInstance().inviteToMeet(null, null, null, null, uniqueIds, "", new ActionCallback() {
                        @Override
                        public void onCompleted(Object o) {
                            Log.i(TAG, "inviteParticipants: success");
                            if(apiCallback != null) {
                                apiCallback.onCompleted(null);
                            }
                        }

                        @Override
                        public void onFailed(MeetError meetError) {
                            Log.e(TAG, "inviteParticipants: onFailed() called with: error = {}", meetError);
                            if(apiCallback != null) {
                                int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(meetError);
                                apiCallback.onError(sdkErrorCode, ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode));
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "inviteParticipants: onError() called with: errorCode = {}, message = {}", errorCode, errorMsg);
                if(apiCallback != null) {
                    int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    apiCallback.onError(sdkErrorCode, ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode));
                }
            }
        });
    }

    @Override
    public void inviteParticipants(final List<User> users, final ApiCallback<Void> apiCallback) {
        // users must be non-null, since its size is read for logging before any network call is
        // made.
        Log.i(TAG, "inviteParticipants() called with: users\u3002size = {}, apiCallback = {}", users.size(), apiCallback);

        final MeetManager liveMeetManager = MeetManager.getInstance();
        final String sessionId = liveMeetManager.getSessionKey();

        InteractorFactory.getInstance().makeUserCapInteractor().checkUserCap(sessionId, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                long userMaxSessionSize = FeedUtils.getSessionUserMax();
                // The count starts from every requested user, including those with no org ID, and
                // then adds the joined rosters as in the other overload.
                int attendeeNum = users.size();
                for (MeetRoster roster : liveMeetManager.getRosters()) {
                    if (roster != null && roster instanceof SessionRoster) {
                        if (((SessionRoster)roster).getInviteResponse() == SessionRoster.InviteState.JOINED)
                            attendeeNum += 1;
                    }
                }
                if (userMaxSessionSize > 0 && attendeeNum > userMaxSessionSize) {
                    Log.e(TAG, "inviteParticipants: number of meet members exceeded.");

                    if(apiCallback != null) {
                        int sdkErrorCode = 4;
                        apiCallback.onError(sdkErrorCode, ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode));
                    }
                } else {
                    Map<String, List<String>> uniqueIds = new HashMap<>();
                    // Collects the unique IDs of users whose org ID is null or empty; continuing
                    // the existing example, a user D with no org lands here as [D] and not in the
                    // map.
                    List<String> uniqueIDs = new ArrayList<>();
                    for (User user : users) {
                        // The key check runs first, so an org ID already in the map is never
                        // tested by StringUtils.isEmpty. Example: A(org1), B(org1), C(org2) gives {org1:
                        // [A, B], org2: [C]}.
                        if (uniqueIds.keySet().contains(user.getOrgId())) {
                            List<String> uids = uniqueIds.get(user.getOrgId());
                            uids.add(user.getUniqueId());
                        } else if (StringUtils.isEmpty(user.getOrgId())) {
                            uniqueIDs.add(user.getUniqueId());
                        } else {
                            List<String> uids = new ArrayList<>();
                            uids.add(user.getUniqueId());
                            uniqueIds.put(user.getOrgId(), uids);
                        }
                    }

                    // Users without an org go in the fourth argument and grouped users in the
                    // fifth, so both kinds are sent in a single request.
                    MeetManager.getInstance().inviteToMeet(null, null, null, uniqueIDs, uniqueIds, "", new ActionCallback() {
                        @Override
                        public void onCompleted(Object o) {
                            Log.i(TAG, "inviteParticipants: success");
                            if(apiCallback != null) {
                                apiCallback.onCompleted(null);
                            }
                        }

                        @Override
                        public void onFailed(MeetError meetError) {
                            Log.e(TAG, "inviteParticipants: onFailed() called with: error = {}", meetError);
                            if(apiCallback != null) {
                                int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(meetError);
                                apiCallback.onError(sdkErrorCode, ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode));
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "inviteParticipants: onError() called with: errorCode = {}, message = {}", errorCode, errorMsg);
                if(apiCallback != null) {
                    int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    apiCallback.onError(sdkErrorCode, ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode));
                }
            }
        });
    }

    @Override
    public void endOrLeaveMeet(final ApiCallback<String> apiCallback) {
        Log.i(TAG, "endOrLeaveMeet() called with: apiCallback = {}", apiCallback);

        final String meetId = MeetManager.getInstance().getSessionKey();

        // MeetManager decides between ending and leaving; this method only relays the outcome,
        // converting a MeetError into an SDK code and message.
        MeetManager.getInstance().leaveOrEndMeet(new ActionCallback() {
            @Override
            public void onCompleted(Object o) {
                Log.i(TAG, "endOrLeaveMeet: success with meetId = {}", meetId);
                if(apiCallback != null) {
                    apiCallback.onCompleted(meetId);
                }
            }

            @Override
            public void onFailed(MeetError meetError) {
                Log.e(TAG, "endOrLeaveMeet: onFailed() called with: error = {}", meetError);
                if(apiCallback != null) {
                    int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(meetError);
                    apiCallback.onError(sdkErrorCode, ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode));
                }
            }

        });
    }

    @Override
    public void joinVoIP(boolean muted, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "joinVoIP() called with: status = {}, apiCallback = {}", muted, apiCallback);

        MeetManager.getInstance().joinAudio(muted, true, new MeetManager.AudioJoinCallback() {
            @Override
            public void onCompleted() {
                Log.i(TAG, "joinVoIP() called success.");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onFailed(MeetError err) {
                Log.e(TAG, "joinVoIP(): onError() called with: errorCode = {}, message = {}", err.getErrorCode(), err.getErrorMessage());
                apiCallback.onError(err.getErrorCode(), err.getErrorMessage());
            }
        });
    }

    @Override
    public void leaveVoIP() {
        Log.i(TAG, "leaveVoIP() called.");
        MeetManager.getInstance().leaveAudio(new ActionCallback() {
            @Override
            public void onCompleted(Object o) {

            }

            @Override
            public void onFailed(MeetError meetError) {

            }
        });
    }

    @Override
    public void startFileSharing(String filePath, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "startFileSharing() called with filePath = {}, callback = {}.", filePath, apiCallback);

        MeetManager.getInstance().startShareWithFile(filePath, new ActionCallback() {
            @Override
            public void onCompleted(Object o) {
                Log.i(TAG, "startFileSharing() success.");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "startFileSharing(): onError() called with: errorCode = {}, message = {}", error.getErrorCode(), error.getErrorMessage());
                int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(error);
                apiCallback.onError(sdkErrorCode, ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode));
            }
        });
    }

    @Override
    public void startScreenSharing(final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "startScreenSharing() called with callback = {}.", apiCallback);

        MeetManager.getInstance().startScreenShare(new ActionCallback() {
            @Override
            public void onCompleted(Object o) {
                Log.i(TAG, "startScreenSharing() success.");
                apiCallback.onCompleted(null);

            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "startScreenSharing(): onError() called with: errorCode = {}, message = {}", error.getErrorCode(), error.getErrorMessage());
                int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(error);
                apiCallback.onError(sdkErrorCode, ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode));
            }
        });
    }

    @Override
    public void startWhiteBoardSharing(String filename, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "startWhiteBoardSharing() called with filename = {}, callback = {}.", filename, apiCallback);

        MeetManager.getInstance().startShareWhiteBoard(filename, new ActionCallback() {
            @Override
            public void onCompleted(Object o) {
                Log.i(TAG, "startWhiteBoardSharing() success.");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "startWhiteBoardSharing(): onError() called with: errorCode = {}, message = {}", error.getErrorCode(), error.getErrorMessage());
                apiCallback.onError(error.getErrorCode(), error.getErrorMessage());
            }
        });
    }

    @Override
    public void startVideo(int cameraId, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "startVideo() called with cameraId = {}, callback = {}.", cameraId, apiCallback);

        MeetManager.getInstance().turnOnCamera(cameraId, new ActionCallback() {
            @Override
            public void onCompleted(Object o) {
                Log.i(TAG, "startVideo() success.");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "startVideo(): onError() called with: errorCode = {}, message = {}", error.getErrorCode(), error.getErrorMessage());
                int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(error);
                apiCallback.onError(sdkErrorCode, ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode));
            }
        });
    }

    @Override
    public void turnOnSpeaker(boolean speakerOn) {
        Log.i(TAG, "turnOnSpeaker() called with speakerOn = {}.", speakerOn);

        AudioRouter am = MeetManager.getInstance().getAudioRouter();
        if(am != null) {
            am.forceSpeakerOn(speakerOn);
        }
    }

    @Override
    public void setOnReconnectEventListener(EventListener<ReconnectState> onReconnectEventListener) {
        this.reconnectListener = onReconnectEventListener;
    }

    @Override
    public void setOnRecordingUrlReadyEventListener(EventListener<String> onRecordingUrlReady) {
        this.recordingUrlListener = onRecordingUrlReady;
    }

    @Override
    public void setOnMeetWillExpiredEventListener(EventListener<MeetExpiredData> onMeetWillExpiredEventListener) {
        this.meetWillExpireListener = onMeetWillExpiredEventListener;
    }

    @Override
    public void setOnMeetExpiredEventListener(EventListener<Integer> onMeetExpiredEventListener) {
        this.meetExpiredListener = onMeetExpiredEventListener;
    }

    @Override
    public void setOnMeetEndedEventListener(EventListener<Void> onMeetEndedEventListener) {
        this.meetEndedListener = onMeetEndedEventListener;
    }

    @Override
    public void setOnVideoStateEventListener(EventListener<VideoState> onVideoStatusEventListener) {
        this.videoStateListener = onVideoStatusEventListener;
    }

    @Override
    public void setOnVoIPStateEventListener(EventListener<VoIPState> onVoIPStatusEventListener) {
        this.voipStateListener = onVoIPStatusEventListener;
    }

    @Override
    public void setOnScreenShareStateEventListener(EventListener<ScreenShareState> onScreenShareStateEventListener) {
        this.screenShareStateListener = onScreenShareStateEventListener;
    }
    @Override
    public void setOnUsersInvitedEventListener(EventListener<List<User>> onUsersInvitedEventListener) {
        this.usersInvitedListener = onUsersInvitedEventListener;
    }

    @Override
    public void setOnParticipantUpdatedEventListener(EventListener<MeetParticipant> onParticipantUpdatedEventListener) {
        this.participantUpdatedListener = onParticipantUpdatedEventListener;
    }

    @Override
    public void setOnParticipantJoinedEventListener(EventListener<MeetParticipant> onParticipantJoinedEventListener) {
        this.participantJoinedListener = onParticipantJoinedEventListener;
    }

    @Override
    public void setOnParticipantLeftEventListener(EventListener<MeetParticipant> onParticipantLeftEventListener) {
        this.participantLeftListener = onParticipantLeftEventListener;
    }

    @Override
    public void cleanup() {
        setOnMeetEndedEventListener(null);
        setOnMeetExpiredEventListener(null);
        setOnMeetWillExpiredEventListener(null);
        setOnReconnectEventListener(null);
        setOnRecordingUrlReadyEventListener(null);
        setOnScreenShareStateEventListener(null);
        setOnVideoStateEventListener(null);
        setOnVoIPStateEventListener(null);
        setOnUsersInvitedEventListener(null);

        setOnParticipantUpdatedEventListener(null);
        setOnParticipantJoinedEventListener(null);
        setOnParticipantLeftEventListener(null);
        MeetEventBus.unregister(MeetSessionImpl.this);
        ActionListenerManager.getInstance().removeObject(meet.getID(), "MeetSession");
        detached = true;
    }

    /**
     * Registers again with the registry and the bus only after cleanup has run; the listeners
     * cleanup cleared stay null until they are set again.
     */
    public void checkup() {
        if (detached) {
            ActionListenerManager.getInstance().putObject(meet.getID(),
                    "MeetSession", this);
            MeetEventBus.register(MeetSessionImpl.this);
        }
    }

    /**
     * No bus handler in this class calls the recording-URL, will-expire, expired or users-invited
     * listeners; these four getters are the only place they are read besides their setters.
     */
    public EventListener<String> getOnRecordingUrlReady() {
        return recordingUrlListener;
    }

    public EventListener<MeetExpiredData> getOnMeetWillExpiredEventListener() {
        return meetWillExpireListener;
    }

    public EventListener<Integer> getOnMeetExpiredEventListener() {
        return meetExpiredListener;
    }

    public EventListener<List<User>> getOnUsersInvitedEventListener() {
        return usersInvitedListener;
    }


    /**
     * Checks three cases: no own roster or no VoIP session or provider gives onError with code 0;
     * a state change calls muteSelf or unmuteSelf; an unchanged state completes at once. Example:
     * mute=true while already VoIP-muted reaches the final else branch and reports success without
     * calling the provider.
     */
    public void mute(boolean mute, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "mute() called with mute = {}, listener = {}", mute, apiCallback);

        SessionRoster myRoster = MeetManager.getInstance().getMyRoster();
        if (myRoster == null) {
            Log.e(TAG, "mute failed with my roster null.");
            if(apiCallback != null) {
                apiCallback.onError(0, "");
            }
        } else if (myRoster.isInVoipSession() && MeetManager.getInstance().getVoipProvider() != null) {
            ActionCallback<Void> callback = new ActionCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "mute() success.");

                    if(apiCallback != null) {
                        apiCallback.onCompleted(aVoid);
                    }
                }

                @Override
                public void onFailed(MeetError meetError) {
                    Log.e(TAG, "mute() failed with errorCode = {} and errorMessage = {}", meetError.getErrorCode(), meetError.getErrorMessage());
                    if(apiCallback != null) {
                        apiCallback.onError(meetError.getErrorCode(), meetError.getErrorMessage());
                    }
                }
            };

            // Only a real change reaches the provider: unmute needs the roster muted now, and mute
            // needs it unmuted now.
            if (!mute && myRoster.isVoipMuted()) {
                MeetManager.getInstance().getVoipProvider().unmuteSelf(callback);
            } else if (mute && !myRoster.isVoipMuted()) {
                MeetManager.getInstance().getVoipProvider().muteSelf(callback);
            } else {
                Log.i(TAG, "mute() done, already in {} status.", (mute? "mute": "unmute"));
                if(apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            }
        } else {
            // myRoster is non-null here because the null case was handled by the first branch;
            // this branch covers being outside the VoIP session or having no provider.
            Log.e(TAG, "mute failed : VOIP channel {} and VOIP provider is {}.", myRoster.isInVoipSession(), MeetManager.getInstance().getVoipProvider());
            if(apiCallback != null) {
                apiCallback.onError(0, "");
            }
        }
    }

    /**
     * Returns null when rosters is null and an empty list when it is empty; every entry is cast to
     * SessionRoster and wrapped one to one, keeping the order.
     */
    private List<MeetParticipant> toParticipants(List<MeetRoster> rosters) {
        List<MeetParticipant> meetParticipants = null;

        if (rosters != null) {
            meetParticipants = new ArrayList<>();

            for (MeetRoster participant : rosters) {
                SessionRoster sr = (SessionRoster)participant;
                MeetParticipant meetParticipant = new MeetParticipantImpl(sr);
                meetParticipants.add(meetParticipant);
            }
        }

        return meetParticipants;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors; it holds only the two strings written
        // below.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the board's item ID and then its object ID; the CREATOR reads them back in
        // this same order.
        dest.writeString(((MeetImpl)meet).getUserBinder().getItemId());
        dest.writeString(((MeetImpl)meet).getUserBinder().getObjectId());
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.SingleEvent evt) {
        int eventId = evt.getEventId();

        switch (eventId) {
            case 265:
                if (reconnectListener != null) {
                    reconnectListener.onEvent(ReconnectState.RECONNECTING);
                }
                break;
            case 264:
                if (reconnectListener != null) {
                    reconnectListener.onEvent(ReconnectState.RECONNECTED);
                }
                break;
            case 263:
                if (reconnectListener != null) {
                    reconnectListener.onEvent(ReconnectState.RECONNECT_FAILED);
                }
                break;
            case 266:
                if (reconnectListener != null) {
                    reconnectListener.onEvent(ReconnectState.RECONNECT_TIMEOUT);
                }
                break;
            case 257:
                // meet ended
                if (meet != null) {
                    ((MeetImpl)meet).setMeetEnded(true);
                }
                // The ended listener has to fire before cleanup, because cleanup sets it to null
                // and the notice would otherwise be lost.
                if (meetEndedListener != null) {
                    meetEndedListener.onEvent(null);
                }
                cleanup();
                break;
        }
    }

    @Subscribe
    public void onAudioEvent(MeetEventBus.PayloadEvent event) {
        int eventId = event.getEventId();

        switch (eventId) {
            case 1794:
                if (voipStateListener != null) {
                    voipStateListener.onEvent(VoIPState.VoIP_JOINED);
                }
                break;
            case 1795:
                if (voipStateListener != null) {
                    voipStateListener.onEvent(VoIPState.VoIP_LEFT);
                }
                break;
        }
    }

    @Subscribe
    public void onShareEvent(MeetEventBus.QuadEvent event) {
        int eventId = event.getEventId();

        switch (eventId) {
            case 519:
                if (screenShareStateListener != null) {
                    screenShareStateListener.onEvent(ScreenShareState.SCREEN_SHARE_STARTED);
                }
                break;
            case 520:
                if (screenShareStateListener != null) {
                    screenShareStateListener.onEvent(ScreenShareState.SCREEN_SHARE_STOPPED);
                }
                break;
        }
    }

    @Subscribe
    public void onRosterEvent(MeetEventBus.EntityEvent event) {
        int eventId = event.getEventId();

        switch (eventId) {
            case 1025: {
                // roster added
                SessionRoster roster = event.entity;
                // An added roster is reported as joined only if its invite response is already
                // JOINED, so rosters added while only invited produce no joined event.
                if (roster.getInviteResponse() == SessionRoster.InviteState.JOINED) {
                    if (participantJoinedListener != null) {
                        participantJoinedListener.onEvent(new MeetParticipantImpl(roster));
                    }
                }
            }
                break;
            case 1027:
                // roster left
                if (participantLeftListener != null) {
                    // Left and updated notices have no invite-state check and fire for any roster,
                    // reading the entity only when a listener is set.
                    SessionRoster roster = event.entity;
                    participantLeftListener.onEvent(new MeetParticipantImpl(roster));
                }
                break;
            case 1026:
                // roster updated
                if (participantUpdatedListener != null) {
                    SessionRoster roster = event.entity;
                    participantUpdatedListener.onEvent(new MeetParticipantImpl(roster));
                }

                break;
            case 1033:
                // video status changed
                if (videoStateListener != null) {
                    // Any payload other than Boolean.TRUE, including null, is reported as
                    // VIDEO_STOPPED.
                    videoStateListener.onEvent((event.payload == Boolean.TRUE)?VideoState.VIDEO_STARTED: VideoState.VIDEO_STOPPED);
                }
                break;
        }
    }

    /**
     * A null board gives null. Otherwise the registry entry under the board's meet session key is
     * returned when present, and if not, a new instance is built, which registers itself in its
     * constructor.
     */
    private static MeetSessionImpl getOrCreate(Board userBinder) {
        MeetSessionImpl meetSession;

        if (userBinder == null) {
            meetSession = null;
        } else {
            meetSession = (MeetSessionImpl)ActionListenerManager.getInstance().
                    getObject(userBinder.getMeetSessionKey(), "MeetSession");
            if (meetSession == null) {
                meetSession = new MeetSessionImpl(userBinder);
            }
        }

        return meetSession;
    }
}

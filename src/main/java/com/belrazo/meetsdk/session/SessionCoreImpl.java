/*
 * Coordinates one Android meeting session: it wraps a meeting interactor created in the
 * constructor, turns the interactor's session, roster, presenter and recording callbacks into
 * events for the registered listeners, and gates most user actions behind a validity flag that
 * only setSessionValid raises. Chat, VoIP audio, video, screen share and file presenting each get
 * at most one provider, created by a join or start method, added to a shared component list and
 * reset on failure or when the provider reports it stopped. Reconnect events fan out to every
 * provider in that list. Mute, recording and live-stream actions go either through the audio
 * provider or as ApiRequests sent with the client, and each response is mapped onto the caller's
 * callback. Callers set the session valid before joining components, then use leave or end, and
 * cleanup releases everything.
 */
package com.belrazo.meetsdk.session;

import android.content.Context;
import android.graphics.Bitmap;

import com.belrazo.audio.AudioRoster;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.ErrorReporter;
import com.belrazo.binder.model.api.MeetingService;
import com.belrazo.binder.model.api.SessionInteractorImpl;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.util.StringUtils;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.meetsdk.ActionCallback;
import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.ChatSession;
import com.belrazo.meetsdk.FilePresentingSession;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetErrorSource;
import com.belrazo.meetsdk.MeetRoster;
import com.belrazo.meetsdk.ScreenShareSession;
import com.belrazo.meetsdk.VideoSession;
import com.belrazo.meetsdk.audio.AudioProvider;
import com.belrazo.meetsdk.audio.AudioProviderImpl;
import com.belrazo.meetsdk.chat.ChatProvider;
import com.belrazo.meetsdk.error.ErrorCodes;
import com.belrazo.meetsdk.filepresenting.FilePresentingProvider;
import com.belrazo.meetsdk.filepresenting.FilePresentingProvider2;
import com.belrazo.meetsdk.screenshare.ScreenShareProvider;
import com.belrazo.meetsdk.screenshare.ScreenShareProviderImpl;
import com.belrazo.meetsdk.video.VideoProvider;
import com.belrazo.meetsdk.video.VideoProviderListener;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as its own connect, meet-event and participant listener for the interactor, so every
 * interactor callback below runs on this object and reads the same provider fields that the join
 * methods write.
 */
public class SessionCoreImpl extends MeetErrorSource implements MeetingService.ConnectListener, MeetingService.MeetEventListener, MeetingService.MeetParticipantListener, SessionCore {
    private static final String TAG = SessionCoreImpl.class.getSimpleName();
    /**
     * Gate for joins, mute, recording, leave and end: when false they fail with code 259 or return
     * empty values. Only setSessionValid sets it true; cleanup sets it false again.
     */
    private boolean sessionValid = false;
    private Context context;
    private String domainUrl;
    /**
     * Providers that are currently live, kept so that reconnect events reach each of them; a join
     * adds a provider before its join completes, and the matching reset method removes it.
     */
    private ArrayList<ShareComponent> components = new ArrayList<>();
    private SessionEventsListener eventsListener;
    private StateListener stateListener;
    private PresenterListener presenterListener;
    private MeetingService meetingService;
    private ChatProvider chatProvider;
    private AudioProviderImpl audioProvider;
    private VideoProvider videoProvider;
    private ScreenShareProviderImpl screenShareProvider;
    private FilePresentingProvider filePresentingProvider;
    private IsdkClient sdk;
    /**
     * Set true by leave and endSession so that a later onSessionEnded does not notify listeners a
     * second time; no method here sets it back to false.
     */
    private boolean leaving = false;
    private TimeListener timeListener;

    /**
     * The context is handed to the audio, video, screen share and file presenting providers when
     * they are created.
     */
    public SessionCoreImpl(Context context, IsdkClient sdk, String domainUrl) {
        Log.i(TAG, "MxSessionCoreImpl context=" + context);
        this.context = context;
        this.domainUrl = domainUrl;
        initSdk(sdk);
    }


    /**
     * Builds a fresh interactor and registers this object as its event, participant and connect
     * listener, so callbacks can arrive as soon as init returns.
     */
    private void initSdk(IsdkClient sdk) {
        Log.w(TAG, "init sdk=" + sdk);
        this.sdk = sdk;
        meetingService = new SessionInteractorImpl();
        meetingService.init(sdk, this, this);
        meetingService.setConnectListener(this);
        // Re-arms the one-shot onSessionUpToDate notification in onSessionUpdated for the new
        // interactor.
        meetInfoUpdated = false;
    }

    // Releases the interactor, all components and listeners
    public void cleanup() {
        logAtLevel(500, "cleanup");
        // Clears the ending flag so isSessionEnding reports false once the session has been torn
        // down, even if a leave or end request never answered.
        ending = false;
        sessionValid = false;
        if (meetingService != null) {
            meetingService.cleanup();
            meetingService = null;
        }

        // Runs after the interactor has been nulled, so the postServerLog calls inside the reset
        // methods fall back to the local error log; each reset also calls cleanup on its provider,
        // and the final clear drops any entries left in the list.
        clearComponentsBeforeFinish();
        components.clear();

        eventsListener = null;
        stateListener = null;
        sdk = null;
    }

    /**
     * Fire-and-forget: the result only reaches the log, and with no VoIP provider joined the tone
     * is dropped with a warning.
     */
    public void sendDtmf(char code) {
        Log.i(TAG, "sendDtmfCode: code={}", code);

        if (audioProvider != null) {
            audioProvider.sendDTMF(code, new ActionCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean response) {
                    Log.i(TAG, "sendDTMF: completed");
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e(TAG, "sendDTMF: error={}", error);
                }
            });
        } else {
            Log.w(TAG, "sendDtmfCode: audio provider is invalid");
        }
    }

    public void setSessionValid(boolean valid) {
        sessionValid = valid;
    }

    /**
     * Does not touch sessionValid; joins of individual components still need setSessionValid(true)
     * after this succeeds. The events listener is stored right away so interactor events during
     * the start or join are delivered.
     */
    public void joinSession(SessionConfig config, final ActionCallback<String> callback, SessionEventsListener eventsListener) {
        logAtLevel(500, "joinSession config=" + config + " callback=" + callback);
        this.eventsListener = eventsListener;
        // An empty session id starts a new meet; any other id joins the existing one. Both paths
        // hand the session key to the callback on success.
        if (StringUtils.isEmpty(config.sessionId)) {
            Log.i(TAG, "joinSession(), start Meet");

            postServerLog("MxSessionCoreImpl", "Try to Start Meet");
            // The user info is posted before the caller's callback runs, so the server log records
            // the roster as the interactor holds it at that moment.
            meetingService.startMeet(config, new com.belrazo.binder.model.api.Callbacks.Callback<String>() {
                @Override
                public void onCompleted(String sessionKey) {
                    postServerLog("MxSessionCoreImpl", "Meet is started.");
                    logUserInfo();

                    if (callback != null) {
                        callback.onCompleted(sessionKey);
                    }

                    logAtLevel(500, "Session is started sessionKey=" + sessionKey);
                }

                @Override
                public void onError(int code, String message) {
                    // Interactor error codes go to the caller unchanged through ErrorCodes.create;
                    // with no callback the failure is only logged.
                    if (callback != null) {
                        callback.onFailed(ErrorCodes.create(code, message));
                    } else {
                        Log.e(TAG, "Session failed to start code" + code + " message=" + message);
                    }
                }
            });
        } else {
            Log.i(TAG, "joinSession(), an existed session, sessionId=" + config.sessionId);
            postServerLog("MxSessionCoreImpl", "Try to Join Meet");
            meetingService.joinMeeting(config, new com.belrazo.binder.model.api.Callbacks.Callback<String>() {
                @Override
                public void onCompleted(String sessionKey) {
                    postServerLog("MxSessionCoreImpl", "Meet is joined.");
                    logUserInfo();
                    if (callback != null) {
                        callback.onCompleted(sessionKey);
                    }

                    logAtLevel(500, "Session is joined sessionKey=" + sessionKey);
                }

                @Override
                public void onError(int code, String message) {
                    if (callback != null) {
                        callback.onFailed(ErrorCodes.create(code, message));
                    } else {
                        Log.w(TAG, "joinMeet failed code=" + code + " message=" + message);
                    }
                }
            });
        }
    }

    /**
     * Shared shape of the component joins: null callback or listener throws, an invalid session
     * fails with 259, an existing provider fails with a type-specific code, otherwise a provider
     * is created, registered and joined.
     */
    public void joinChat(final ChatSession.ChatListener listener, final ActionCallback<ChatSession> callback) throws Exception {

        postServerLog("MxSessionCoreImpl", "joinChat mSessionValid=" + sessionValid);
        ThreadChecker.assertMainThread();
        if (callback == null || listener == null) {
            postServerLog("MxSessionCoreImpl", "joinChat Callback and listen can not be null while join component!");
            throw new Exception("Callback and listen can not be null while join component!");
        }
        if (!sessionValid) {
            callback.onFailed(ErrorCodes.create(259));
            Log.e(TAG, "Join chat failed because of invalid session");
            return;
        }
        // One chat provider per session: a second join while one exists fails with 1537 and leaves
        // the existing provider untouched.
        if (chatProvider != null) {
            callback.onFailed(ErrorCodes.create(1537));
            logAtLevel(200, "joinChat chat_already_in_progress");
            return;
        }
        logAtLevel(500, "joinChat start");

        // The field is set and the provider added to components before join runs, so a concurrent
        // duplicate join is refused and reconnect events reach the provider while it is still
        // joining.
        chatProvider = new ChatProvider(sdk, meetingService);
        components.add(chatProvider);
        // When the provider reports its own cleanup, resetChatProvider removes it from components
        // and clears the field so a new join is allowed.
        chatProvider.setCleanupListener(new ChatProvider.CleanupListener() {
            @Override
            public void onCleanup() {
                resetChatProvider();
            }
        });
        chatProvider.join(listener, new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                callback.onCompleted(chatProvider);
                logAtLevel(500, "joinChat completed");
            }

            @Override
            public void onFailed(MeetError error) {
                // Resetting before forwarding the error means the caller can retry the join from
                // inside onFailed without hitting the duplicate check.
                resetChatProvider();
                callback.onFailed(error);
                logAtLevel(200, "joinChat failed");
            }
        });
    }

    /**
     * Joins VoIP audio with the given initial mute state; failures map to 259 for an invalid
     * session and 1026 for a second join while a provider exists.
     */
    public void joinAudio(final boolean isMuted, final AudioSession.AudioListener listener, final ActionCallback<AudioSession> callback) throws Exception {
        postServerLog("MxSessionCoreImpl", "joinAudioWithVoip isMuted=" + isMuted);
        ThreadChecker.assertMainThread();
        if (callback == null || listener == null) {
            throw new Exception("Callback and listen can not be null while join component!");
        }
        if (!sessionValid) {
            callback.onFailed(ErrorCodes.create(259));
            Log.e(TAG, "Join audio with voip failed because of invalid session");
            return;
        }
        if (audioProvider != null) {
            callback.onFailed(ErrorCodes.create(1026));
            return;
        }
        logAtLevel(500, "joinAudioWithVoip start");

        // The provider is registered and initialised with the client and interactor before any
        // listener is attached or joinVoip is called.
        audioProvider = new AudioProviderImpl(context);
        components.add(audioProvider);
        audioProvider.init(sdk, meetingService);
        // When the provider reports it left, it is reset first so that the roster update below
        // finds no audio provider and clears the user's audio status.
        audioProvider.setStatusListener(new AudioProvider.StatusListener() {
            @Override
            public void onAudioLeft(AudioSession provider) {
                postServerLog(TAG, "onVoipLeft");
                resetVoipProvider();
                // getMyself returns null for an invalid session; onRosterUpdate then skips the
                // status update and passes the null on to the events listener.
                onRosterUpdate(getMyself());
            }
        });
        audioProvider.setRosterListener(new AudioProvider.RosterListener() {
            // Each audio roster is matched to a meeting roster by SSRC; the user's own SSRC maps
            // to their own roster, others are looked up through the interactor.
            @Override
            public void onRostersUpdated(List<AudioRoster> ar) {
                // loop all rosters
                if (meetingService == null) {
                    return;
                }
                for (AudioRoster r : ar) {
                    MeetRoster.VoipStatus acStatus;

                    // The mute flag becomes Mute or Unmute; onRosterUpdate later recomputes the
                    // status from the provider's SSRC table, so that table decides the final
                    // value.
                    if (r.isMuted) {
                        acStatus = MeetRoster.VoipStatus.Mute;
                    } else {
                        acStatus = MeetRoster.VoipStatus.Unmute;
                    }

                    SessionRoster p;
                    // If the provider was reset while this callback runs, the remaining rosters in
                    // the list are skipped entirely.
                    if (audioProvider == null) {
                        return;
                    }
                    if (audioProvider.getSSRC() == r.ssrc) {
                        p = (SessionRoster) meetingService.getMyRoster();
                        p.setAudioStatus(acStatus);
                    } else {
                        p = (SessionRoster) meetingService.getRosterBySsrc(r.ssrc);
                    }
                    if (p != null) {
                        onRosterUpdate(p);
                        postServerLog("MxSessionCoreImpl", "onVoipRostersUpdated roster=" + p);
                    } else {
                        // A roster with an SSRC the interactor does not know is only logged,
                        // together with the current participant list, and produces no roster
                        // event.
                        postServerLog("MxSessionCoreImpl", "onVoipRostersUpdated: cannot find the user by " + r.ssrc);
                        List<MeetRoster> participants = meetingService.getParticipants();
                        postServerLog("MxSessionCoreImpl", "onVoipRostersUpdated participants=" + participants);
                    }
                }
            }

            @Override
            public void onRostersLeft(List<AudioRoster> ar) {
                // loop all rosters
                postServerLog("MxSessionCoreImpl", "onVoipRostersLeft roster=");
                if (meetingService == null) {
                    return;
                }
                for (AudioRoster r : ar) {
                    Log.d(TAG, "mAudioProvider==" + audioProvider);
                    SessionRoster p;
                    if (audioProvider == null) {
                        return;
                    }
                    if (audioProvider.getSSRC() == r.ssrc) {
                        p = (SessionRoster) meetingService.getMyRoster();
                        p.setAudioStatus(null);
                    } else {
                        p = (SessionRoster) meetingService.getRosterBySsrc(r.ssrc);
                    }

                    if (p != null) {
                        onRosterUpdate(p);
                        postServerLog("MxSessionCoreImpl", "onVoipRostersLeft roster=" + p);
                    }
                }
            }
        });
        // Carries the initial mute state into joinVoip; the same isMuted value also sets the
        // user's own status once the join completes.
        AudioProvider.MuteConfig config = new AudioProvider.MuteConfig();
        config.muted = isMuted;
        audioProvider.joinVoip(config, listener, new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                // The own roster is marked Mute or Unmute and an update event fired before the
                // caller hears of success; with no interactor only the callback runs.
                if (meetingService != null) {
                    SessionRoster myself = (SessionRoster) meetingService.getMyRoster();
                    MeetRoster.VoipStatus vs;
                    if (isMuted) {
                        vs = MeetRoster.VoipStatus.Mute;
                    } else {
                        vs = MeetRoster.VoipStatus.Unmute;
                    }
                    myself.setAudioStatus(vs);

                    onRosterUpdate(myself);
                }
                callback.onCompleted(audioProvider);
                logAtLevel(500, "Join audio with voip successfully");
            }

            @Override
            public void onFailed(MeetError error) {
                // Reset removes the provider from components and calls its cleanup, so the caller
                // may join again immediately.
                resetVoipProvider();
                callback.onFailed(error);
                logAtLevel(200, "Join audio failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
            }
        });
    }

    /**
     * Video follows the same join shape as chat and audio; a second join while a provider exists
     * fails with 1282.
     */
    public void joinVideo(VideoSession.VideoListener listener, final ActionCallback<VideoSession> callback) throws Exception {
        postServerLog("MxSessionCoreImpl", "joinAudioWithVoip mSessionValid=" + sessionValid);
        ThreadChecker.assertMainThread();
        if (callback == null || listener == null) {
            throw new Exception("Callback and listen can not be null while join component!");
        }
        if (!sessionValid) {
            callback.onFailed(ErrorCodes.create(259));
            Log.e(TAG, "Join video failed because of invalid session");
            return;
        }

        if (videoProvider != null) {
            callback.onFailed(ErrorCodes.create(1282));
            return;
        }
        logAtLevel(500, "joinVideo start");

        videoProvider = new VideoProvider(context);
        components.add(videoProvider);
        videoProvider.init(sdk, meetingService);
        // When the provider reports it left, it is reset so that a later joinVideo is accepted.
        videoProvider.setLeftListener(new VideoProviderListener.LeftListener() {
            @Override
            public void onVideoLeft(VideoSession provider) {
                postServerLog(TAG, "onVideoLeft");
                resetVideoProvider();
            }
        });
        videoProvider.join(listener, new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                callback.onCompleted(videoProvider);
                logAtLevel(500, "joinVideo successfully");
            }

            @Override
            public void onFailed(MeetError error) {
                resetVideoProvider();
                callback.onFailed(error);
                logAtLevel(200, "Failed to joinVideo and error code is " + error.getCode() + ", error message is " + error.getMessage());
            }
        });
    }

    /**
     * Starts sharing this device's screen; start and join share one provider field, so either
     * fails with 514 while any screen share provider exists.
     */
    public void startScreenShare(ScreenShareSession.ScreenShareListener listener, final ActionCallback<ScreenShareSession> callback) throws Exception {

        postServerLog("MxSessionCoreImpl", "startScreenShare mSessionValid=" + sessionValid);
        ThreadChecker.assertMainThread();
        if (callback == null || listener == null) {
            throw new Exception("Callback and listen can not be null while start component!");
        }
        if (!sessionValid) {
            callback.onFailed(ErrorCodes.create(259));
            Log.e(TAG, "Start screen share failed because of invalid session");
            return;
        }
        if (screenShareProvider != null) {
            callback.onFailed(ErrorCodes.create(514));
            return;
        }
        postServerLog(TAG, "startScreenShare create Provider");
        // Unlike chat, this provider is built with the client and interactor at construction
        // instead of through a separate init call.
        screenShareProvider = new ScreenShareProviderImpl(context, sdk, meetingService);
        components.add(screenShareProvider);
        screenShareProvider.setCleanupListener(new ScreenShareProvider.Task() {
            @Override
            public void run() {
                Log.w(TAG, "onScreenShareStopped");
                postServerLog(TAG, "onScreenShareStopped");
                resetScreenShareProvider();
            }
        });
        // Listening is started before startScreenShare so that the provider is already watching
        // when the share begins.
        screenShareProvider.startListeningActivities();
        screenShareProvider.startScreenShare(listener, new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                callback.onCompleted(screenShareProvider);
                postServerLog(TAG, "Start screen share successfully");
                Log.i(TAG, "StartScreenShare successfully");
            }

            @Override
            public void onFailed(MeetError error) {
                resetScreenShareProvider();
                callback.onFailed(error);
                postServerLog(TAG, "Failed to start screen share and error code is " + error.getCode() + ", error message is " + error.getMessage());
                Log.e(TAG, "Failed to start screen share and error code is " + error.getCode() + ", error message is " + error.getMessage());
            }
        });
    }

    /**
     * Same setup as startScreenShare but calls joinScreenShare, which attaches to a share already
     * running in the meet.
     */
    public void joinScreenShare(ScreenShareSession.ScreenShareListener listener, final ActionCallback<ScreenShareSession> callback) throws Exception {

        postServerLog("MxSessionCoreImpl", "joinScreenShare mSessionValid=" + sessionValid);
        ThreadChecker.assertMainThread();
        if (callback == null || listener == null) {
            throw new Exception("Callback and listen can not be null while join component!");
        }
        if (!sessionValid) {
            callback.onFailed(ErrorCodes.create(259));
            Log.e(TAG, "Join screen share failed because of invalid session");
            return;
        }
        if (screenShareProvider != null) {
            callback.onFailed(ErrorCodes.create(514));
            return;
        }
        postServerLog(TAG, "joinScreenShare create Provider");
        screenShareProvider = new ScreenShareProviderImpl(context, sdk, meetingService);
        components.add(screenShareProvider);
        screenShareProvider.setCleanupListener(new ScreenShareProvider.Task() {
            @Override
            public void run() {
                Log.w(TAG, "onScreenShareStopped");
                postServerLog(TAG, "onScreenShareStopped");
                resetScreenShareProvider();
            }
        });
        screenShareProvider.startListeningActivities();
        screenShareProvider.joinScreenShare(listener, new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                callback.onCompleted(screenShareProvider);
                postServerLog(TAG, "Join screen share successfully");
                Log.i(TAG, "JoinScreenShare successfully");
            }

            @Override
            public void onFailed(MeetError error) {
                resetScreenShareProvider();
                callback.onFailed(error);
                postServerLog(TAG, "Failed to join screen share and error code is " + error.getCode() + ", error message is " + error.getMessage());
                Log.e(TAG, "Failed to join screen share and error code is " + error.getCode() + ", error message is " + error.getMessage());
            }
        });
    }

    /**
     * File presenting uses the same join shape; an existing provider makes the call fail with 769.
     */
    public void joinFilePresenting(FilePresentingSession.FilePresentingListener listener, final ActionCallback<FilePresentingSession> callback) throws Exception {

        postServerLog("MxSessionCoreImpl", "joinFilePresenting mSessionValid=" + sessionValid);
        ThreadChecker.assertMainThread();
        Log.i(TAG, "joinFilePresenting listener=" + listener);
        if (callback == null || listener == null) {
            throw new Exception("Callback and listen can not be null while join component!");
        }
        if (!sessionValid) {
            callback.onFailed(ErrorCodes.create(259));
            Log.e(TAG, "Join file presenting failed because of invalid session");
            return;
        }
        if (filePresentingProvider != null) {
            callback.onFailed(ErrorCodes.create(769));
            return;
        }
        filePresentingProvider = new FilePresentingProvider(context, sdk, meetingService);

        components.add(filePresentingProvider);
        // When the provider reports that presenting stopped, resetFilePresentingProvider clears it
        // so a new join is accepted.
        filePresentingProvider.setStoppedListener(new FilePresentingProvider2.StoppedListener() {
            @Override
            public void onStopped() {
                Log.w(TAG, "onFilePresentingStopped");
                resetFilePresentingProvider();
            }
        });
        // startListening runs before join, as the screen share methods do with
        // startListeningActivities.
        filePresentingProvider.startListening();
        filePresentingProvider.join(listener, new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                callback.onCompleted(filePresentingProvider);
                Log.i(TAG, "JoinFilePresenting successfully");
                postServerLog(TAG, "JoinFilePresenting successfully");
            }

            @Override
            public void onFailed(MeetError error) {
                resetFilePresentingProvider();
                callback.onFailed(error);
                postServerLog(TAG, "Failed to join File presenting and error code is " + error.getCode() + ", error message is " + error.getMessage());
                Log.e(TAG, "Failed to join File presenting and error code is " + error.getCode() + ", error message is " + error.getMessage());
            }
        });
    }

    /**
     * With a VoIP provider each peer is muted through it one by one and the results are merged;
     * without one a single MUTE_V2 request goes to the server for all peers.
     */
    public void mutePeers(final List<MeetRoster> participants, final ActionCallback<Void> callback) {
        if (checkMainThread("Mute peers failed because of not in main thread", callback))
            return;
        if (!sessionValid) {
            if (callback != null) callback.onFailed(ErrorCodes.create(259));
            Log.e(TAG, "Mute peers failed because of invalid session");
            return;
        }
        // A null or empty list fails with code 2 before any request is sent.
        if (participants == null || participants.size() == 0) {
            Log.e(TAG, "Mute peers failed because of participant list is empty");
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(2));
            }
            return;
        }

        if (audioProvider != null) { // VOIP mute
            Log.d(TAG, "mutePeers going through Audio Server");
            // Index 0 counts outstanding peer results and index 1 counts failures. With three
            // peers and the second failing, the counts move from 3,0 to 2,1 with that error kept;
            // after the third result the count reaches 0 and onFailed receives the stored error.
            final int[] counts = {participants.size(), 0};
            final MeetError[] failure = new MeetError[1];
            for (MeetRoster p : participants) {
                postServerLog(TAG, "mutePeers going through Audio Server p=" + p);
                audioProvider.mutePeer(p.getId(), new ActionCallback<Boolean>() {
                    @Override
                    public void onCompleted(Boolean response) {
                        finishPeerRequest(counts, failure, true, null, callback);
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        finishPeerRequest(counts, failure, false, error, callback);
                    }
                });
            }
        } else { // stream mute
            // The request targets the meet's board and gets a fresh random request id; the roster
            // item ids are passed as the roster_ids parameter.
            ApiRequest request = new ApiRequest("MUTE_V2");
            request.setObjectId(meetingService.getBoardId());
            request.setRequestId(UUID.randomUUID().toString());
            List<String> rosters = new ArrayList<String>();
            for (MeetRoster participant : participants) {
                // The cast requires every entry to be a SessionRoster; item ids are used here,
                // while the VoIP branch uses getId.
                rosters.add(((SessionRoster) participant).getItemId());
            }
            request.addParam("roster_ids", rosters);
            sdk.sendRequest(request, new IsdkClient.RequestCallback() {
                @Override
                public void onResponse(ApiResponse response, String requestId) {
                    // Success completes the callback with null, an error maps the server code and
                    // message; a response that is neither triggers no callback.
                    if (response.isSuccess()) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        } else {
                            Log.i(TAG, "Mute peers successfully");
                        }
                    } else if (response.hasError()) {
                        if (callback != null) {
                            callback.onFailed(ErrorCodes.create(response.getErrorCode(), response.getErrorMessage()));
                        } else {
                            Log.e(TAG, "Failed to mute peers and error code is" + response.getErrorCode() + ", error message is " + response.getErrorMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * Same two routes as mutePeers: per-peer VoIP unmute merged through finishPeerRequest, or one
     * UNMUTE_V2 server request.
     */
    public void unmutePeers(final List<MeetRoster> participants, final ActionCallback<Void> callback) {
        if (checkMainThread("unmute peers failed because of not in main thread", callback))
            return;
        if (!sessionValid) {
            if (callback != null) callback.onFailed(ErrorCodes.create(259));
            Log.e(TAG, "unmute peers failed because of invalid session");
            return;
        }
        if (participants == null || participants.size() == 0) {
            Log.e(TAG, "Unmute peers failed because of invalid participant list");
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(2));
            }
            return;
        }
        if (audioProvider != null) { // VOIP unmute
            final int[] counts = {participants.size(), 0};
            final MeetError[] failure = new MeetError[1];
            for (MeetRoster p : participants) {
                postServerLog(TAG, "unmutePeer going through Audio Server p=" + p);
                audioProvider.unmutePeer(p.getId(), new ActionCallback<Boolean>() {
                    @Override
                    public void onCompleted(Boolean response) {
                        Log.i(TAG, "unmutePeers onCompleted");
                        finishPeerRequest(counts, failure, true, null, callback);
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        finishPeerRequest(counts, failure, false, error, callback);
                    }
                });
            }
        } else {
            ApiRequest request = new ApiRequest("UNMUTE_V2");
            request.setObjectId(meetingService.getBoardId());
            request.setRequestId(UUID.randomUUID().toString());
            List<String> rosters = new ArrayList<String>();
            for (MeetRoster participant : participants) {
                rosters.add(((SessionRoster) participant).getItemId());
            }
            request.addParam("roster_ids", rosters);
            sdk.sendRequest(request, new IsdkClient.RequestCallback() {
                @Override
                public void onResponse(ApiResponse response, String requestId) {
                    if (response.isSuccess()) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        } else {
                            Log.i(TAG, "unmutePeers successfully");
                        }
                    } else if (response.hasError()) {
                        if (callback != null) {
                            callback.onFailed(ErrorCodes.create(response.getErrorCode(), response.getErrorMessage()));
                        } else {
                            Log.e(TAG, "Failed to unmute peers and error code is " + response.getErrorCode() + ", error message is " + response.getErrorMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * No participant list: with VoIP the provider's muteAll is used, otherwise a MUTE_ALL_V2
     * request is sent for the whole board.
     */
    public void muteAll(final ActionCallback<Void> callback) {
        if (checkMainThread("mute all peers failed because of not in main thread", callback))
            return;
        Log.i(TAG, "muteOthers()");
        if (!sessionValid) {
            if (callback != null) callback.onFailed(ErrorCodes.create(259));
            Log.e(TAG, "Mute all failed because of invalid session");
            return;
        }
        if (audioProvider != null) { // VOIP mute
            postServerLog(TAG, "muteAllPeers going through Audio Server ");
            audioProvider.muteAll(new ActionCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean response) {
                    Log.i(TAG, "muteAllPeers successfully!");
                    if (callback != null)
                        callback.onCompleted(null);
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e(TAG, "muteAllPeers, fail to muteAllPeers...");
                    postServerLog(TAG, "muteAllPeers going through Audio Server error=" + error);
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            });
        } else { // stream mute
            postServerLog(TAG, "muteAllPeers going through BIZ Server ");
            ApiRequest request = new ApiRequest("MUTE_ALL_V2");
            request.setObjectId(meetingService.getBoardId());
            request.setRequestId(UUID.randomUUID().toString());
            sdk.sendRequest(request, new IsdkClient.RequestCallback() {
                @Override
                public void onResponse(ApiResponse response, String requestId) {
                    if (response.isSuccess()) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        } else {
                            Log.i(TAG, "muteAllPeers successfully");
                        }
                        postServerLog(TAG, "muteAllPeers successfully going through BIZ Server ");
                    } else if (response.hasError()) {
                        Log.e(TAG, "onResponse, fail to muteAllPeers...");
                        postServerLog(TAG, "muteAllPeers going through BIZ Server error=" + response.getErrorCode());
                        if (callback != null) {
                            callback.onFailed(ErrorCodes.create(response.getErrorCode(), response.getErrorMessage()));
                        } else {
                            Log.e(TAG, "Failed to mute all peers and error code is " + response.getErrorCode() + ", error message is " + response.getErrorMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * On success the callback receives the recording URL, which is fetched only after the state
     * change to STARTED has been accepted.
     */
    public void startRecording(final ActionCallback<String> callback) {

        postServerLog("MxSessionCoreImpl", "startRecording mSessionValid=" + sessionValid);
        // The main-thread check is written inline because checkMainThread only accepts a Void
        // callback, while this one carries a String; off the main thread it fails with 5.
        if (!ThreadChecker.isMainThread()) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(5));
            }
            Log.e(TAG, "startRecording failed not in main thread");
            return;
        }

        if (!sessionValid) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(259));
            }
            Log.e(TAG, "Start recording failed because of invalid session");
            return;
        }

        Log.w(TAG, "startRecording callback=" + callback);
        // Only a stopped recording can be started; paused or running states fail with 1793 and
        // send no request.
        if (SessionCore.RecordState.fromValue(meetingService.getRecordState()) != SessionCore.RecordState.STOPPED) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(1793));
            }
            return;
        }
        setRecordingState(RecordState.STARTED, new ActionCallback<Void>() {

            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "Start recording successfully!");
                meetingService.getRecordingUrl(new Callbacks.Callback<String>() {

                    @Override
                    public void onCompleted(String response) {
                        Log.i(TAG, "Get recording url successfully and url is " + response);
                        if (callback != null) {
                            callback.onCompleted(response);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "Fail to get the recording url and error code is " + errorCode + ", error message is " + message);
                        if (callback != null) {
                            // The state change has already succeeded by this point, so a failed
                            // URL lookup reports 1794 while the recording keeps running.
                            callback.onFailed(ErrorCodes.create(1794, message));
                        }
                    }
                });
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "Fail to start recording and error code is " + error.getCode() + ", error message is " + error.getMessage());
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * Pause, resume and stop send the requested state without checking the current one; the server
     * response decides whether it applies.
     */
    public void pauseRecording(final ActionCallback<Void> callback) {
        postServerLog("MxSessionCoreImpl", "pauseRecording mSessionValid=" + sessionValid);
        if (checkMainThread("pauseRecording failed because of not in main thread", callback))
            return;
        if (!sessionValid) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(259));
            }
            Log.e(TAG, "Pause recording failed because of invalid session");
            return;
        }
        Log.w(TAG, "pauseRecording callback=" + callback);
        setRecordingState(RecordState.PAUSED, callback);
    }

    public void resumeRecording(final ActionCallback<Void> callback) {
        postServerLog("MxSessionCoreImpl", "resumeRecording mSessionValid=" + sessionValid);
        if (checkMainThread("resumeRecording failed because of not in main thread", callback))
            return;
        if (!sessionValid) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(259));
            }
            Log.e(TAG, "Resume recording failed because of invalid session");
            return;
        }
        Log.w(TAG, "resumeRecording callback=" + callback);
        setRecordingState(RecordState.RESUMED, callback);
    }

    public void stopRecording(final ActionCallback<Void> callback) {
        postServerLog("MxSessionCoreImpl", "stopRecording mSessionValid=" + sessionValid);
        if (checkMainThread("stopRecording failed because of not in main thread", callback))
            return;
        if (!sessionValid) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(259));
            }
            Log.e(TAG, "Stop recording failed because of invalid session");
            return;
        }
        Log.w(TAG, "stopRecording callback=" + callback);
        setRecordingState(RecordState.STOPPED, callback);
    }

    /**
     * Sends SET_RECORDING_STATE for the board with the enum's numeric value; any server failure
     * reaches the caller as 1795 carrying the server's message, so the server's own code is only
     * logged.
     */
    private void setRecordingState(RecordState state, final ActionCallback<Void> callback) {
        ApiRequest request = new ApiRequest("SET_RECORDING_STATE");
        request.setObjectId(meetingService.getBoardId());
        request.setRequestId(UUID.randomUUID().toString());
        request.addParam("state", state.getValue());
        sdk.sendRequest(request, new IsdkClient.RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (response.hasError()) {
                    postServerLog("MxSessionCoreImpl", "setRecordingState failed with response=" + response);
                    Log.e(TAG, "Failed to set recording status and error code is " + response.getErrorCode() + ", error message is " + response.getErrorMessage());
                    if (callback != null) {
                        callback.onFailed(ErrorCodes.create(1795, response.getErrorMessage()));
                    } else {
                        Log.e(TAG, "setRecordingState failed. response=" + response);
                    }
                }
            }
        });
    }

    /**
     * Quits each live provider with no callback and drops the references; unlike the reset methods
     * it does not call cleanup on them, and the screen share provider only has its listener
     * detached.
     */
    private void quitComponents() {
        postServerLog(TAG, "quitComponents");

        if (chatProvider != null) {
            chatProvider.quit(null);
            chatProvider = null;
        }

        if (audioProvider != null) {
            audioProvider.quitVoip(null);
            audioProvider = null;
        }

        if (videoProvider != null) {
            videoProvider.leave(null);
            videoProvider = null;
        }

        if (screenShareProvider != null) {
            screenShareProvider.setScreenShareListener(null);
            screenShareProvider = null;
        }

        if (filePresentingProvider != null) {
            filePresentingProvider.quit(null);
            filePresentingProvider = null;
        }

        // The list is emptied wholesale, so reconnect events no longer reach any provider from
        // this session.
        components.clear();

        chatProvider = null;
        audioProvider = null;
        videoProvider = null;
        screenShareProvider = null;
        filePresentingProvider = null;
    }

    /**
     * Tears down local components first, then asks the interactor to leave; the state listener
     * hears onFinished or onFinishFailed, and the callback completes in both the success and error
     * paths.
     */
    public void leave(final ActionCallback<Void> callback) {
        if (checkMainThread("quitSession failed because of not in main thread", callback))
            return;
        postServerLog("MxSessionCoreImpl", "quitSession mSessionValid=" + sessionValid);
        if (!sessionValid) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(259));
            }
            Log.e(TAG, "Quit session failed because of invalid session");
            return;
        }
        Log.w(TAG, "quitSession callback=" + callback);
        quitComponents();
        if (meetingService != null) {
            postServerLog(TAG, "quitSession callback=" + callback);
            // leaving suppresses listener events from a later onSessionEnded; ending stays true
            // until the interactor answers, which isSessionEnding exposes.
            leaving = true;
            ending = true;
            Log.i(TAG, "quitSession: mIsEnding={}", ending);
            meetingService.leaveMeet(new Callbacks.Callback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "leaveMeet: completed");
                    ending = false;
                    finishQuit(callback);
                }

                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "onSessionLeaveFailed, code=" + code + " message=" + message);
                    ending = false;
                    if (stateListener != null) {
                        // Only code 3000 is reported as a failed finish; any other error is still
                        // treated as a finished session.
                        if (meetingService != null && code == 3000) {
                            SessionEndInfo session = new SessionEndInfo(false, System.currentTimeMillis(), meetingService.getSessionId());
                            stateListener.onFinishFailed(session, code, message);
                        } else {
                            stateListener.onFinished();
                        }
                    }

                    // The caller's callback completes with null even though the leave failed; only
                    // the state listener sees the error.
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }
            });
        } else {
            // With no interactor there is nothing to leave, so listeners are told the session
            // finished straight away.
            finishQuit(callback);
            Log.w(TAG, "quitSession, session isn't in progress, don't leave session!");
        }
    }

    /**
     * The state listener is notified before the caller's callback so that the session is marked
     * finished when the caller continues.
     */
    private void finishQuit(ActionCallback<Void> callback) {
        if (stateListener != null) {
            stateListener.onFinished();
        }

        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /**
     * Ends the meet for everyone through endSession; unlike leave, providers are not quit first.
     */
    public void end(final ActionCallback<Void> callback) {
        if (checkMainThread("forceEndSession failed because of not in main thread", callback))
            return;
        postServerLog("MxSessionCoreImpl", "forceEndSession mSessionValid=" + sessionValid);
        if (!sessionValid) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(259));
            }
            Log.e(TAG, "Force end session failed because of invalid session");
            return;
        }
        Log.i(TAG, "forceEndSession start");

        endSession(callback);
    }

    /**
     * Sets the same leaving and ending flags as leave, but on error the caller's callback fails
     * with the interactor's code and message.
     */
    private void endSession(final ActionCallback<Void> callback) {
        if (meetingService != null) {
            postServerLog(TAG, "endSession callback=" + callback);
            leaving = true;
            ending = true;
            Log.i(TAG, "endSession: mIsEnding={}", ending);
            meetingService.endMeet(new Callbacks.Callback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "endMeet: completed");
                    ending = false;
                    finishQuit(callback);
                }

                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "onSessionLeaveFailed, code=" + code + " message=" + message);
                    ending = false;
                    if (stateListener != null) {
                        // The end-info flag is true here and false in leave, so the state listener
                        // can tell an ending failure from a leaving failure.
                        SessionEndInfo session = new SessionEndInfo(true, System.currentTimeMillis(), meetingService.getSessionId());
                        stateListener.onFinishFailed(session, code, message);
                    }

                    if (callback != null) {
                        callback.onFailed(ErrorCodes.create(code, message));
                    }
                }
            });
        } else {
            finishQuit(callback);
            Log.w(TAG, "endSession, session isn't in progress!");
        }
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public void setPresenterListener(PresenterListener listener) {
        presenterListener = listener;
    }

    public void setTimeListener(TimeListener listener) {
        timeListener = listener;
    }

    /**
     * An invalid session yields an empty string, a missing interactor yields null, and otherwise
     * the interactor's session id is returned.
     */
    public String getSessionKey() {
        if (!sessionValid) {
            Log.e(TAG, "Get Session Id failed because of invalid session");
            return "";
        }
        if (meetingService != null) {
            return meetingService.getSessionId();
        } else {
            return null;
        }
    }

    /**
     * Off the main thread it returns null; an invalid session gives a new empty list, while a
     * missing interactor gives null.
     */
    public List<MeetRoster> getParticipants() {
        if (checkMainThread("forceEndSession failed because of not in main thread", null))
            return null;
        if (!sessionValid) {
            Log.e(TAG, "Get participants failed because of invalid session");
            return new ArrayList<>();
        }
        if (meetingService != null) {
            return meetingService.getParticipants();
        } else {
            return null;
        }
    }

    /**
     * Returns null both for an invalid session and for a missing interactor, so callers need a
     * null check.
     */
    public MeetRoster getMyself() {
        if (!sessionValid) {
            Log.e(TAG, "Get myself failed because of invalid session");
            return null;
        }
        if (meetingService != null) {
            return meetingService.getMyRoster();
        } else {
            return null;
        }
    }

    /**
     * Reads the interactor's started flags rather than the local provider fields, so a component
     * can report started even when this object holds no provider for it.
     */
    public boolean hasComponent(ComponentType type) {
        if (!sessionValid) {
            Log.e(TAG, "Get component status because of invalid session");
            return false;
        }
        boolean isStarted = false;
        if (meetingService != null) {
            switch (type) {
                case Audio:
                    isStarted = meetingService.isAudioStarted();
                    break;
                case Video:
                    isStarted = meetingService.isVideoStarted();
                    break;
                case ScreenShare:
                    isStarted = meetingService.isScreenShareStarted();
                    break;
                case FilePresenting:
                    isStarted = meetingService.isFilePresentingStarted();
                    break;
                case Chat:
                    isStarted = meetingService.isChatStarted();
                    break;
            }
            postServerLog("MxSessionCoreImpl", "isComponentStarted type=" + type + "， isStarted=" + isStarted);
        }
        return isStarted;
    }

    /**
     * STOPPED and unknown states map to None, STARTED and RESUMED to Started, PAUSED to Paused;
     * with no valid session or interactor the answer is None.
     */
    public RecordingStatus getRecordingStatus() {
        if (!sessionValid) {
            Log.e(TAG, "Get recording status failed because of invalid session");
            return MeetErrorSource.RecordingStatus.None;
        }
        if (meetingService == null) {
            return MeetErrorSource.RecordingStatus.None;
        } else {
            int state = meetingService.getRecordState();
            return toRecordingStatus(state);
        }
    }

    /**
     * Falls back to STOPPED for an invalid session or a missing interactor, which makes
     * isMeetRecording report false in those cases.
     */
    public RecordState getRecordState() {
        if (!sessionValid) {
            Log.e(TAG, "Get recording status failed because of invalid session");
            return SessionCore.RecordState.STOPPED;
        }
        if (meetingService == null) {
            return SessionCore.RecordState.STOPPED;
        } else {
            return SessionCore.RecordState.fromValue(meetingService.getRecordState());
        }

    }

    /**
     * Builds number and location pairs from the board's telephone_numbers property; any parsing
     * problem yields an empty or partial list rather than an exception.
     */
    public List<PhoneNumberInfo> getPhoneNumbers() {
        postServerLog("MxSessionCoreImpl", "getTelephonyCallinNumbers mSessionValid=" + sessionValid);
        ArrayList<PhoneNumberInfo> lstNumbersInfo;
        if (!sessionValid) {
            Log.e(TAG, "Get phone number info failed because of invalid session");
            return new ArrayList<>();
        }
        lstNumbersInfo = new ArrayList<PhoneNumberInfo>();
        if (meetingService == null) {
            Log.e(TAG, "getNumbersInfo: the mLiveSession is invalid!");
        } else {
            // The property is read with length() right after, so this relies on the client
            // returning a non-null string.
            String jsonStringPhoneNumbers = sdk.getStringProperty(meetingService.getBoardId(), null, "telephone_numbers");
            Log.i(TAG, "jsonStringPhoneNumbers = " + jsonStringPhoneNumbers);
            postServerLog("MxSessionCoreImpl", "getTelephonyCallinNumbers jsonStringPhoneNumbers=" + jsonStringPhoneNumbers);
            if (jsonStringPhoneNumbers.length() > 0) {
                JSONArray jsonNumbers;
                try {
                    jsonNumbers = new JSONArray(jsonStringPhoneNumbers);
                    // first array holds the numbers, second one their locations
                    if (jsonNumbers.length() > 1) {
                        JSONArray jsonArrNumbers = (JSONArray) jsonNumbers.get(0);
                        JSONArray jsonArrLocations = (JSONArray) jsonNumbers.get(1);
                        // Numbers and locations are paired by index; if the two arrays differ in
                        // length, no entries are added at all.
                        if (jsonArrNumbers.length() == jsonArrLocations.length()) {
                            for (int i = 0; i < jsonArrNumbers.length(); i++) {
                                PhoneNumberInfo info = new PhoneNumberInfo();
                                info.number = jsonArrNumbers.getString(i);
                                info.location = jsonArrLocations.getString(i);
                                lstNumbersInfo.add(info);
                            }
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "getNumbersInfo: the mLiveSession is invalid!");
                }
            }
        }
        return lstNumbersInfo;
    }

    public ScreenShareProviderImpl getScreenShareProvider() {
        Log.i(TAG, "getScreenShareProvider mSShareProvider=" + screenShareProvider);
        return screenShareProvider;
    }

    public FilePresentingProvider getFilePresentingProvider() {
        return filePresentingProvider;
    }

    /**
     * A single special page does not count, so a board whose only page is special reports no
     * pages; with two or more pages it reports true whatever they contain.
     */
    public boolean hasPages() {
        if (meetingService != null) {
            if (meetingService.getPages().size() == 1) {
                return !((Page) meetingService.getPages().get(0)).isSpecialPage();
            } else return (meetingService.getPages().size() > 0);
        }
        return false;
    }

    public List<EntityBase> getAllPages() {
        if (meetingService != null) {
            return meetingService.getPages();
        } else {
            return null;
        }
    }

    public Board2 getBinderObject() {
        if (meetingService != null) {
            return meetingService.getBoard();
        } else {
            return null;
        }
    }

    /**
     * Forwards the elapsed meeting time to the time listener, passing this object as the session.
     */
    @Override
    public void onTimeElapsed(long timeInSeconds) {
        postServerLog(TAG, "onSessionTimeElapsed timeInSeconds=" + timeInSeconds);
        if (timeListener != null) {
            timeListener.onSessionTimeUpdated(this, timeInSeconds);
        }
    }

    /**
     * Ensures onSessionUpToDate reaches the time listener once per interactor; initSdk resets it.
     */
    private boolean meetInfoUpdated;

    @Override
    public void onSessionUpdated() {
        postServerLog(TAG, "onSessionUpdated mIsMeetInfoUpdated=" + meetInfoUpdated);
        Log.w(TAG, "onSessionUpdated");
        // The flag is only set when a listener was present, so an update arriving before
        // setTimeListener does not use up the one-shot notification.
        if (timeListener != null && !meetInfoUpdated) {
            timeListener.onSessionUpToDate(this);
            meetInfoUpdated = true;
        }
    }

    /**
     * True while a leave or end request is outstanding; set false on its result and by cleanup.
     */
    private boolean ending;

    /**
     * Skipped after leave or end, because those paths already notify the state listener from their
     * own result callbacks.
     */
    @Override
    public void onSessionEnded() {
        Log.w(TAG, "onSessionEnded");
        postServerLog(TAG, "onSessionEnded ");

        if (!leaving) {
            if (eventsListener != null) {
                eventsListener.onSessionEnded(this);
            }
            if (stateListener != null) {
                stateListener.onFinished();
            }

        }
    }

    /**
     * Passes the interactor's lock flag to the events listener whenever the host changes.
     */
    @Override
    public void onHostChanged() {
        if (eventsListener != null) {
            eventsListener.onLockStatusChanged(meetingService.isLocked());
        }
    }

    @Override
    public void onSessionExpired() {
        Log.w(TAG, "onSessionExpired");
        postServerLog(TAG, "onSessionExpired ");
        if (timeListener != null) {
            timeListener.onSessionExpired(this);
        }
    }

    /**
     * Notifies the events listener first, then each registered provider in list order.
     */
    @Override
    public void onSessionDisconnected() {
        postServerLog(TAG, "onSessionDisconnected ");
        if (eventsListener != null) {
            eventsListener.onSessionStartReconnecting(this);
        }

        for (ShareComponent component : components) {
            component.onSessionReconnecting();
        }
    }

    @Override
    public void onSessionReconnected() {
        postServerLog(TAG, "onSessionReconnected ");
        if (eventsListener != null) {
            eventsListener.onSessionReconnected(this);
        }

        for (ShareComponent component : components) {
            component.onSessionReconnected();
        }
    }

    /**
     * After listeners and providers are told that reconnecting failed, the state listener is told
     * the session finished.
     */
    @Override
    public void onSessionReconnectingTimeout() {
        postServerLog(TAG, "onSessionReconnectingTimeout ");
        if (eventsListener != null) {
            eventsListener.onSessionReconnectFailed(this);
        }

        for (ShareComponent component : components) {
            component.onSessionReconnectingTimeout();
        }

        if (stateListener != null) {
            stateListener.onFinished();
        }
    }

    /**
     * The raw interactor state goes through toRecordingStatus before it reaches the events
     * listener.
     */
    @Override
    public void onRecordStateChanged(int state) {
        postServerLog(TAG, "onSessionRecordStateChanged state=" + state);
        if (eventsListener != null) {
            eventsListener.onRecordingStatusChanged(this, toRecordingStatus(state));
        }
    }

    /**
     * Calls fromValue up to four times on the same value; states outside STOPPED, STARTED, RESUMED
     * and PAUSED fall through to None.
     */
    private RecordingStatus toRecordingStatus(int state) {
        RecordingStatus status;
        if (SessionCore.RecordState.fromValue(state) == SessionCore.RecordState.STOPPED) {
            status = MeetErrorSource.RecordingStatus.None;
        } else if (SessionCore.RecordState.fromValue(state) == SessionCore.RecordState.RESUMED
                || SessionCore.RecordState.fromValue(state) == SessionCore.RecordState.STARTED) {
            status = MeetErrorSource.RecordingStatus.Started;
        } else if (SessionCore.RecordState.fromValue(state) == SessionCore.RecordState.PAUSED) {
            status = MeetErrorSource.RecordingStatus.Paused;
        } else {
            status = MeetErrorSource.RecordingStatus.None;
        }
        return status;
    }

    /**
     * Besides the presenter listener, a joined file presenting provider is told that presenter
     * rights were granted; a revoke only reaches the listener.
     */
    @Override
    public void onPresenterGranted() {
        postServerLog(TAG, "onPresenterChanged ");
        if (presenterListener != null) {
            presenterListener.onPresenterChanged();
        }

        if (filePresentingProvider != null) {
            filePresentingProvider.onPresenterGranted();
        }
    }

    @Override
    public void onPresenterRevoked() {
        postServerLog(TAG, "onPresenterChanged ");
        if (presenterListener != null) {
            presenterListener.onPresenterChanged();
        }
    }

    /**
     * Resets every provider, calling cleanup on each; used by cleanup before the component list is
     * cleared.
     */
    private void clearComponentsBeforeFinish() {
        Log.w(TAG, "clearComponentsBeforeFinish");
        postServerLog(TAG, "clearComponentsBeforeFinish ");
        resetVideoProvider();
        resetChatProvider();
        resetVoipProvider();
        resetScreenShareProvider();
        resetFilePresentingProvider();
    }

    /**
     * The roster's audio status is refreshed from the VoIP provider before the events listener
     * sees it.
     */
    @Override
    public void onRosterEnter(MeetRoster participant) {
        logAtLevel(500, "onRosterEnter participant=" + participant);
        Log.d(TAG, "onRosterEnter participant=" + participant);
        if (participant != null) {
            updateVoipStatus((SessionRoster) participant);
        }
        if (eventsListener != null) {
            eventsListener.onRosterEnter(this, participant);
        }
    }

    /**
     * Also reached from the audio listeners above; updateVoipStatus overwrites whatever audio
     * status the caller set with the provider's view for the roster's SSRC.
     */
    @Override
    public void onRosterUpdate(MeetRoster participant) {
        logAtLevel(500, "onRosterUpdate participant=" + participant);
        Log.d(TAG, "onRosterUpdate participant=" + participant);
        if (participant != null) {
            updateVoipStatus((SessionRoster) participant);
        }

        if (eventsListener != null) {
            eventsListener.onRosterUpdate(this, participant);
        }
    }

    @Override
    public void onRosterLeft(MeetRoster participant) {
        postServerLog(TAG, "onRosterLeft participant=" + participant);
        if (eventsListener != null) {
            eventsListener.onRosterLeave(this, participant);
        }
    }

    /**
     * With VoIP joined, the status comes from the provider's SSRC lookup; without it the status is
     * cleared to null.
     */
    private void updateVoipStatus(SessionRoster roster) {
        Log.d(TAG, "updateVoipStatusFromComponent according to mAudioProvider=" + audioProvider);
        if (audioProvider != null) {
            MeetRoster.VoipStatus newStatus = audioProvider.getAudioStatusBySSRC(roster.getSsrc());
            postServerLog(TAG, "updateVoipStatusFromComponent newStatus=" + newStatus);
            roster.setAudioStatus(newStatus);
        } else {
            roster.setAudioStatus(null);
        }
    }

    /**
     * Returns the interactor's connection state, or false when there is no interactor; isAttendee
     * is simply its negation.
     */
    public boolean isHost() {
        if (meetingService == null) {
            return false;
        }
        return meetingService.isConnected();

    }

    public boolean isSessionActive() {
        if (meetingService == null) {
            return false;
        }
        return meetingService.isSessionActive();
    }

    public boolean isAttendee() {
        return !isHost();
    }

    public boolean isFlexible() {
        if (meetingService == null) {
            return false;
        }
        return meetingService.isFlexible();
    }

    public SessionRoster getMyRoster() {
        if (meetingService == null) {
            return null;
        }
        return (SessionRoster) meetingService.getMyRoster();
    }

    public boolean isMediaReady() {
        if (meetingService == null) {
            return false;
        }
        return meetingService.isMediaReady();
    }

    @Override
    public MeetingService getInteractor() {
        return meetingService;
    }

    /**
     * Falls back to a local error log when the interactor is missing, which happens after cleanup.
     */
    public void postServerLog(String moduleName, String message) {
        if (meetingService != null) {
            meetingService.postServerLog(moduleName, message);
        } else {
            Log.e(TAG, "postServerLog fail to post server log because of mLiveSessionInteractor is null!");
        }
    }

    /**
     * Both outcomes of the request are discarded, so the caller gets no result from this method.
     */
    public void setHostTo(MeetRoster participant) {
        postServerLog(TAG, "setHostTo participant=" + participant);

        meetingService.setHost(participant, new Callbacks.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean response) {
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    public void setPresenterTo(MeetRoster participant) {
        postServerLog(TAG, "setPresenterTo participant=" + participant);
        meetingService.setPresenter(participant, new Callbacks.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean response) {
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    /**
     * Maps an interactor error to a MeetError for the callback; with no callback the error is only
     * logged.
     */
    public void reclaimHost(final ActionCallback<Void> callback) {
        postServerLog(TAG, "reclaimHost ");

        meetingService.reclaimHost(new com.belrazo.binder.model.api.Callbacks.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean response) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onFailed(ErrorCodes.create(errorCode, message));
                } else {
                    Log.e(TAG, "reclaimHost onError code=" + errorCode + " message=" + message);
                }
            }
        });
    }

    /**
     * Ignored when no interactor exists, so after cleanup the reporter is not registered anywhere.
     */
    public void setErrorReporter(ErrorReporter reporter) {
        if (meetingService != null) {
            meetingService.setErrorReporter(reporter);
        }
    }

    public Page getSharingPage() {
        return meetingService == null ? null : meetingService.getSharingPage();
    }

    /**
     * Without an interactor nothing is sent and the callback is never called.
     */
    public void inviteUsers(List<String> emails, List<String> userIds, List<String> uniqueIds, List<String> teamIds, Map<String, List<String>> orgIds, String message, final ActionCallback<Void> callback) {
        if (meetingService != null) {
            meetingService.inviteUsers(emails, userIds, uniqueIds, teamIds, orgIds, message,
                    new com.belrazo.binder.model.api.Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onFailed(ErrorCodes.create(errorCode, message));
                    }
                }
            });
        }
    }

    /**
     * Each reset method removes the provider from components, calls its cleanup and clears the
     * field, so the next join of that type passes the duplicate check; a null field makes it a
     * no-op.
     */
    private void resetVoipProvider() {
        Log.w(TAG, "resetVoipProvider mAudioProvider=" + audioProvider);
        postServerLog(TAG, "resetVoipProvider mAudioProvider=" + audioProvider);
        if (audioProvider != null) {
            components.remove(audioProvider);
            audioProvider.cleanup();
            audioProvider = null;
        }
    }

    private void resetChatProvider() {
        if (chatProvider != null) {
            components.remove(chatProvider);
            chatProvider.cleanup();
            chatProvider = null;
        }
    }

    private void resetVideoProvider() {
        Log.i(TAG, "resetVideoProvider mVideoProvider=" + videoProvider);
        if (videoProvider != null) {
            components.remove(videoProvider);
            videoProvider.cleanup();
            videoProvider = null;
        }
    }

    private void resetScreenShareProvider() {
        Log.i(TAG, "resetScreenShareProvider mSShareProvider=" + screenShareProvider);
        if (screenShareProvider != null) {
            components.remove(screenShareProvider);
            screenShareProvider.cleanup();
            screenShareProvider = null;
        }
    }

    private void resetFilePresentingProvider() {
        Log.i(TAG, "resetFileShareProvider mFilePresentingProvider=" + filePresentingProvider);
        if (filePresentingProvider != null) {
            components.remove(filePresentingProvider);
            filePresentingProvider.cleanup();
            filePresentingProvider = null;
        }
    }

    /**
     * Called after a successful start or join; posts the user's time zone, board id, flexibility,
     * name under a host or attendee label, email and presenter flag under the [UserInfo] module.
     */
    private void logUserInfo() {
        if (meetingService != null) {
            SessionRoster myRoster = (SessionRoster) meetingService.getMyRoster();
            if (myRoster != null) {
                String timeZone = myRoster.getTimeZone();
                boolean isPresenter = myRoster.isPresenter();
                boolean isHost = myRoster.isHost();
                boolean isFlexible = meetingService.isFlexible();
                String boardId = meetingService.getBoardId();
                String userInfo = "TimeZone:" + timeZone + " boardId=" + boardId + " isFlexible:" + isFlexible;
                if (isHost) {
                    userInfo += "HostName:" + myRoster.getFirstName() + " " + myRoster.getLastName();
                } else {
                    userInfo += "AttendeeName:" + myRoster.getFirstName() + " " + myRoster.getLastName();
                }
                userInfo += "Email:" + myRoster.getEmail();
                userInfo += "isPresenter:" + isPresenter;

                postServerLog("[UserInfo]", userInfo);
            }
        }
    }

    /**
     * Lock, unlock and updateRoster pass the callback straight to the interactor; without one
     * nothing happens and the callback is never called.
     */
    public void lockSession(Callbacks.Callback<Void> callback) {
        if (meetingService != null) {
            meetingService.lock(callback);
        }
    }

    public void unlockSession(Callbacks.Callback<Void> callback) {
        if (meetingService != null) {
            meetingService.unlock(callback);
        }
    }

    public boolean isHostLocked() {
        return meetingService != null ? meetingService.isLocked() : false;
    }

    public void updateRoster(SessionRoster sessionRoster, Callbacks.Callback<Void> callback) {
        if (meetingService != null) {
            meetingService.updateRoster(sessionRoster, callback);
        }
    }

    /**
     * Null whenever no screen share provider is joined.
     */
    public Bitmap getScreenShareBitmap() {
        return screenShareProvider != null ? screenShareProvider.getAttendeeBitmap() : null;
    }

    public boolean isSessionEnding() {
        return ending;
    }

    /**
     * True once the meet has ended, or when the session no longer has an interactor.
     */
    public boolean isEnded() {
        return meetingService == null || meetingService.isEnded();
    }

    /**
     * Any state other than STOPPED, including PAUSED, counts as recording.
     */
    public boolean isMeetRecording() {
        return getRecordState() != RecordState.STOPPED;
    }

    /**
     * The meet has pages that can be saved to a binder.
     */
    public boolean hasFilesToSave() {
        return meetingService != null && !meetingService.getPages().isEmpty();
    }

    /**
     * The recording URL goes to the listener as the detail of a "recording_url" report, a failure
     * as a plain report.
     */
    public void fetchRecordingUrl(final ErrorReporter listener) {
        // Without an interactor the listener is never told anything.
        if (meetingService == null) {
            return;
        }
        meetingService.getRecordingUrl(new Callbacks.Callback<String>() {
            @Override
            public void onCompleted(String url) {
                if (listener != null) {
                    listener.reportDetail("recording_url", null, url);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (listener != null) {
                    listener.report(errorCode, message);
                }
            }
        });
    }

    /**
     * Starting and stopping live streaming are plain board requests with no item id.
     */
    public void startLiveSession(Callbacks.Callback<Void> callback) {
        sendMeetRequest("START_LIVE_STREAMING", null, callback);
    }

    public void stopLiveSession(Callbacks.Callback<Void> callback) {
        sendMeetRequest("STOP_LIVE_STREAMING", null, callback);
    }

    /**
     * Lets the roster share, annotate and present in the meet.
     */
    public void setRosterPermission(SessionRoster sessionRoster, Callbacks.Callback<Void> callback) {
        sendMeetRequest("SET_MEET_ROSTER_PERMISSION", sessionRoster.getItemId(), callback);
    }

    /**
     * With no interactor or client, the callback gets 259 and its standard message instead of a
     * request being sent.
     */
    private void sendMeetRequest(String type, String itemId, final Callbacks.Callback<Void> callback) {
        if (meetingService == null || sdk == null) {
            if (callback != null) {
                callback.onError(259, ErrorCodes.create(259).getMessage());
            }
            return;
        }
        ApiRequest request = new ApiRequest(type);
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(meetingService.getBoardId());
        if (itemId != null) {
            request.setItemId(itemId);
        }
        sdk.sendRequest(request, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                // Pending responses are ignored so the callback fires once, on the final success
                // or error; a failure carries the server's own code and message.
                if (callback == null || response.isPending()) {
                    return;
                }
                if (response.isSuccess()) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Notifies only when no local provider of that type exists, so a start caused by this object's
     * own join does not raise a second event.
     */
    @Override
    public void onComponentStarted(ComponentType type) {
        boolean needNotify = false;

        switch (type) {
            case Audio:
                if (audioProvider == null) {
                    needNotify = true;
                }
                break;
            case Video:
                if (videoProvider == null) {
                    needNotify = true;
                }
                break;
            case ScreenShare:
                if (screenShareProvider == null) {
                    needNotify = true;
                }
                break;
            case FilePresenting:
                if (filePresentingProvider == null) {
                    needNotify = true;
                }
                break;
            case Chat:
                if (chatProvider == null) {
                    needNotify = true;
                }
                break;
        }

        if (eventsListener != null && needNotify) {
            eventsListener.onComponentStarted(this, type);
        }
    }

    /**
     * Returns true when the caller must stop; the callback then gets code 5 and the message is
     * logged.
     */
    private boolean checkMainThread(String log, ActionCallback<Void> callback) {
        if (!ThreadChecker.isMainThread()) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(5));
            }
            Log.e(TAG, log);
            return true;
        }

        return false;
    }

    // Counts one per-peer result; once all are in, the callback gets one completion or the first failure.
    private void finishPeerRequest(int[] counts, MeetError[] failure, boolean ok, MeetError error, ActionCallback<Void> callback) {
        // The failure count is post-incremented, so only the first failure's error is kept; the
        // outstanding count is pre-decremented so the callback runs once, when it reaches zero.
        if (!ok && counts[1]++ == 0) failure[0] = error;
        if (--counts[0] > 0 || callback == null) return;
        if (counts[1] == 0) callback.onCompleted(null); else callback.onFailed(failure[0]);
    }

    // Posts the message to the server log and mirrors it locally: 200 error, 300 warn, 400 info, 500 debug
    private void logAtLevel(int level, String log) {
        postServerLog(TAG, log);
        switch (level) {
            case 200:
                Log.e(TAG, log);
                break;
            case 300:
                Log.w(TAG, log);
                break;
            case 400:
                Log.i(TAG, log);
                break;
            case 500:
                Log.d(TAG, log);
                break;
            // Other levels are only posted to the server and not mirrored locally.
            default:
                break;
        }
    }
}

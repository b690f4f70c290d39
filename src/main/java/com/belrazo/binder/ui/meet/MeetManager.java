/*
 * Coordinates a single meet session for the app as a process-wide singleton. startSession,
 * joinMeetWithAccount and joinSessionAsAnonymous open a session core through SessionFactory, keep
 * it in sessionProvider and install the time, presenter and session-event listeners; then chat,
 * audio and video are joined as the flags decide. The audio, video, chat, screen share and file
 * presenting sessions live in fields that their join or start callbacks set and that their stop
 * paths or resetMeetState clear. SDK callbacks are passed on as numbered MeetEventBus events for
 * the UI. initialize must run before getInstance returns anything, and most methods treat a null
 * sessionProvider as "no meet": they return early or report an error code.
 */
package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrazo.audio2.AudioRouter;
import com.belrazo.binder.R;
import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.feature.AppSession;
import com.belrazo.binder.feature.FeatureFlags;
import com.belrazo.binder.feature.MeetTags;
import com.belrazo.binder.feature.SessionFlags;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.CommentService;
import com.belrazo.binder.model.api.ErrorReporter;
import com.belrazo.binder.model.api.MeetingService;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.api.PageManager;
import com.belrazo.binder.model.api.UserCapManager;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Device;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.KeyValue;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.annotation.model.AnnotationInfo;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.call.AudioCallStarter;
import com.belrazo.binder.ui.call.flow.CallSessionManager;
import com.belrazo.binder.ui.call.flow.CallStarter;
import com.belrazo.binder.ui.call.uc.CallManager;
import com.belrazo.binder.ui.common.AppLifecycleRegistry;
import com.belrazo.binder.ui.common.PrefUtils;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.meet.floating.MeetFloatViewImpl;
import com.belrazo.binder.ui.meet.floating.MeetFloatingManager;
import com.belrazo.binder.ui.meet.ring.MeetRingManager;
import com.belrazo.binder.ui.meet.video.widget.MainScreenView;
import com.belrazo.binder.ui.splash.SplashActivity;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.FeedUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.meetsdk.ActionCallback;
import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.CameraConfig;
import com.belrazo.meetsdk.ChatMessage;
import com.belrazo.meetsdk.ChatSession;
import com.belrazo.meetsdk.FilePresentingSession;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetErrorSource;
import com.belrazo.meetsdk.MeetRoster;
import com.belrazo.meetsdk.ScreenShareSession;
import com.belrazo.meetsdk.ToolProvider;
import com.belrazo.meetsdk.VideoSession;
import com.belrazo.meetsdk.audio.AudioProvider;
import com.belrazo.meetsdk.error.ErrorCodes;
import com.belrazo.meetsdk.filepresenting.FilePresentingProvider2;
import com.belrazo.meetsdk.screenshare.ScreenShareProvider;
import com.belrazo.meetsdk.session.ActivityTracker;
import com.belrazo.meetsdk.session.SessionCore;
import com.belrazo.meetsdk.session.SessionCoreImpl;
import com.belrazo.meetsdk.session.SessionFactory;
import com.belrazo.meetsdk.video.VideoProvider;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.sdk.meet.impl.MeetSessionImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetExpiredData;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.call.CallToMeetPresenter;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listens to the proximity sensor so it can drive the screen-off wake lock while audio is routed,
 * and listens to app foreground and background changes so it can drop and rejoin video. The
 * app-state listener is registered with eventRegistry only when a session opens, and
 * resetMeetState unregisters it.
 */
public class MeetManager implements SensorEventListener, AppLifecycleRegistry.AppStateListener {

    private static final String TAG = MeetManager.class.getSimpleName();
    /**
     * Simple class names that startScreenShare hands to the screen share provider as views to
     * ignore. The static block fills it with one entry, the floating meet view.
     */
    private static final List<String> floatingViewClassNames = new ArrayList<>();

    static {
        floatingViewClassNames.add(MeetFloatViewImpl.class.getSimpleName());
    }

    /**
     * Volatile, so a write from one thread is seen by readers on other threads.
     * setProximityEnabled sets it to true each time a session opens.
     */
    private volatile boolean proximityEnabled = true;
    /**
     * Created once by initialize under a class-level lock, and never replaced afterwards.
     */
    private static MeetManager instance;
    /**
     * The open session core. It is non-null from a successful open until resetMeetState; every
     * role, component and roster query goes through it by way of getSessionProvider.
     */
    private SessionCoreImpl sessionProvider;
    /**
     * Set in joinVideo's completion and cleared by leaveVideo, onVideoDisconnected and
     * resetMeetState. isVideoJoined tests this field, not videoStatus.
     */
    private VideoProvider videoProvider;
    /**
     * Holds the first screen share session reported by onScreenShareStarted; onScreenShareStopped
     * clears it. While it is non-null, a second start or join is refused.
     */
    private ScreenShareProvider screenShareProvider;
    /**
     * Set only after joinFileShare completes. stopFileShare clears it at once, while
     * forceStopFileShare clears it only on success or error 260.
     */
    private FilePresentingProvider2 filePresentingProvider;
    /**
     * True only after this client's own startScreenShare completes. onScreenShareStopped reads it
     * to decide whether to switch the floating view back to full screen, then clears it.
     */
    private boolean isSharingAsPresenter = false;
    /**
     * Moves Joining to Joined in joinVideo and Leaving to Left in leaveVideo, and goes back to
     * Unspecified on a failed join or on reset. Only isVideoJoining reads it.
     */
    private VideoStatus videoStatus = VideoStatus.VideoStatusUnspecified;
    /**
     * Set to true as soon as a camera start is requested, before the start completes. A camera
     * failure, turnOffMyVideo, leaveVideo, onVideoDisconnected and resetMeetState set it back to
     * false.
     */
    private boolean videoOn;
    private boolean reconnectPending;
    // From the config of the session this client started; a joined meet is never in call mode.
    private boolean callMode;
    /**
     * Latest audio quality per roster id, taken from onAudioQualityUpdated. getNetworkQuality
     * reads it, and resetMeetState empties it for the next meet.
     */
    private HashMap<String, AudioSession.QosInfo> participantQualities = new HashMap<>();
    private ChatSession chatProvider;
    private AudioProvider voipProvider;
    /**
     * A new router is created each time audio joins, after any previous one is stopped. leaveAudio
     * and resetMeetState stop it and set the field to null.
     */
    private AudioRouter audioRouter;
    private MainScreenView videoView;
    /**
     * Both fields are created lazily by initWakeLock. The wake lock is acquired and released by
     * proximity sensor events, and resetMeetState drops both so that the next meet must call
     * initWakeLock again.
     */
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Gates the join, leave and audio-status announcements for other participants. resetMeetState
     * turns it off.
     */
    private boolean speakerNotificationsEnabled;
    /**
     * When non-null, overrides the feature-flag defaults for auto-joining audio and video. Its
     * audioOn and videoOn fields are cleared after each join attempt, so each one takes effect
     * once.
     */
    private SessionFlags.MeetFlags meetFlags;
    /**
     * The toast that showToast last created; it is kept so a visible toast is not covered by a new
     * one.
     */
    private Toast toast;
    /**
     * suspendMeetFlags sets it and saves the two values below; restoreMeetFlags reads the saved
     * values back and clears it.
     */
    private boolean flagsSuspended;
    private boolean savedPrimaryFlag;
    private boolean savedSecondaryFlag;
    /**
     * Cached binder tags for getMeetTag. It is loaded on the first read and set to null after
     * setMeetTag writes successfully and on reset, so the next read fetches again.
     */
    private List<KeyValue> tags;
    /**
     * onAppBackground sets both fields when the camera was on at the moment video was dropped;
     * onAppForeground reads them to reopen the same camera after rejoining video.
     */
    private boolean cameraNeedsReopen;
    private CameraConfig.CameraFacing captureSource;
    /**
     * Created on demand as a CallStarter by the audio call methods; resetMeetState sets it to
     * null.
     */
    private AudioCallStarter audioCallManager;

    // Property for count of the unread message of meet chat
    private AtomicInteger unreadMessageCount = new AtomicInteger(0);

    /**
     * Each of these two flags lets its notification fire at most once per meet; resetMeetState
     * clears both so the next meet can warn again.
     */
    private boolean expiryWarningSent = false;
    private boolean expiredNotified = false;

    /**
     * Maps an org group id, or "key_no_org" for invitees who are not users, to the unique ids
     * invited through inviteToMeet. onRosterEnter uses it to decide which entering rosters raise
     * the users-invited event.
     */
    private Map<String, List<String>> orgInvitees = new HashMap<>();

    /**
     * Sends one DTMF character through the session; with no session it only logs a warning.
     */
    public void sendDtmfCode(char code) {
        if (getSessionProvider() != null) {
            getSessionProvider().sendDtmf(code);
        } else {
            Log.w(TAG, "sendDtmfCode: session provider is invalid");
        }
    }

    /**
     * Holds the rest of an account join, which is chat, auto audio and auto video, so it can be
     * deferred while a personal room waits for its host. joinMeetWithAccount runs it at once when
     * no wait is needed; otherwise finishPendingJoin runs it later.
     */
    private class PendingJoin {
        private SessionCoreImpl session;
        private JoinCallback callback;
        private boolean speakerOn;
        private AudioJoinCallback audioAutoJoinCallback;


        public PendingJoin(SessionCoreImpl session, JoinCallback callback, boolean speakerOn,
                           AudioJoinCallback audioAutoJoinCallback) {
            this.session = session;
            this.callback = callback;
            this.speakerOn = speakerOn;
            this.audioAutoJoinCallback = audioAutoJoinCallback;
        }

        /**
         * Chat is joined first, then audio is decided, then video; the audio and video steps do
         * not depend on each other's result.
         */
        public void invoke() {
            joinChat();
            // The call flag comes from the session's interactor; with no session or no interactor
            // it stays false.
            boolean hasCallFlag = false;
            if (session != null) {
                MeetingService interactor = session.getInteractor();
                if (interactor != null && interactor.hasCallFlag()) {
                    hasCallFlag = true;
                } else {
                    hasCallFlag = false;
                }
            }
            Log.i(TAG, "invoke: hasCallFlag={}", hasCallFlag);
            // With VoIP disabled, the audio callback gets error 1025 and audio is skipped, but the
            // video check below still runs.
            if (!FeatureFlags.isVoipEnabled()) {
                Log.w(TAG, "invoke: VoIP disabled!");
                if (audioAutoJoinCallback != null) {
                    audioAutoJoinCallback.onFailed(ErrorCodes.create(1025, "no VoIP privilege."));
                }
            } else if (shouldAutoJoinAudio() || hasCallFlag) {
                joinAudio(false, speakerOn, audioAutoJoinCallback);
            }
            // Video starts on the front camera id. The video-on flag is cleared right after the
            // request, without waiting for the camera, so it does not carry over to a later join.
            if (shouldAutoJoinVideo()) {
                Log.i(TAG, "auto start video.");
                turnOnCamera(MXCamerasUtil.getFrontCameraId(), null);
                resetVideoOnFlag();
            }
        }
    }

    /**
     * The join that is waiting for the host, if any. It is replaced by each account join and set
     * to null once invoked or on reset.
     */
    private PendingJoin pendingJoin;

    /**
     * The video join lifecycle. It is kept apart from videoProvider so that a join in flight can
     * be told apart from no join at all.
     */
    private enum VideoStatus {
        VideoStatusUnspecified,
        VideoStatusJoining,
        VideoStatusJoined,
        VideoStatusLeaving,
        VideoStatusLeft,
    }

    /**
     * A ringing unified-communications call is checked first and a ringing meet second; either one
     * counts as ringing.
     */
    public static boolean isAlreadyRinging() {
        boolean ringing;
        if (CallManager.getInstance().getLastRingCall() != null) {
            Log.w(TAG, "isAlreadyRinging: uc ringing");
            ringing = true;
        } else if (MeetRingManager.getInstance().getLastMeet() != null) {
            Log.w(TAG, "isAlreadyRinging: meet ringing");
            ringing = true;
        } else {
            ringing = false;
        }
        return ringing;
    }

    /**
     * Runs only when a meet id is given and differs from the current session key. It fetches that
     * meet's binder without forcing a refresh and shows the concurrent-meet alert with the binder
     * owner's name. Errors are only logged.
     */
    public static void checkReceivedCall(String meetId) {
        if (meetId != null && !StringUtils.equals(MeetManager.getInstance().getSessionKey(), meetId)) {
            MeetManager.getInstance().retrieveMeetBinder(meetId, false, new Callbacks.Callback<Board>() {
                @Override
                public void onCompleted(Board response) {
                    // The response is null when the server reply carried no data, and then no
                    // alert is shown.
                    if (response != null) {
                        Member host = response.getOwner();
                        if (host != null) {
                            Log.i(TAG, "checkReceivedCall: received normal call");
                            MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(),
                                    BinderAppDelegate.getFormattedString(R.string.Concurrent_Meet_Tip,
                                            host.getName()), null);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "retrieveMeetBinder: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Any exception in the setup below is printed and swallowed, so construction completes even if
     * later steps in the block did not run.
     */
    protected MeetManager(Application app) {
        application = app;
        try {
            // Start activity tracking from Session level.
            ActivityTracker.getInstance().init(application);
            // Floating-view handling runs only in the foreground with a meet in progress and the
            // host present. On the splash screen the floating view is hidden; on any other screen
            // it is shown again only if it was already floating.
            ActivityTracker.getInstance().addListener(new ActivityTracker.ActivityListener() {
                @Override
                public void onTopActivityChanged(boolean isBackground, Activity topActivity) {
                    if (!isBackground && topActivity != null && MeetManager.isMeetInProgress() && !isHostAbsent()) {
                        if (isSplashActivity(topActivity)) {
                            MeetFloatingManager.getInstance().hide();
                        } else if (MeetFloatingManager.getInstance().isFloating()) {
                            MeetFloatingManager.getInstance().showFloating();
                        }
                    }
                }

                @Override
                public void onAppStateChanged(boolean isBackground, Activity topActivity) {
                    Log.d(TAG, "onAppStateChanged isBackground=" + isBackground);
                    if (!MeetManager.isMeetInProgress()) {
                        Log.w(TAG, "onAppStateChanged there isn't Meet in progress");
                        return;
                    }
                    // In a personal room that is still waiting for its host, the floating view is
                    // left as it is.
                    if (isHostAbsent())
                        return;
                    if (isBackground) {
                        MeetFloatingManager.getInstance().hide();
                    } else {
                        if (!isSplashActivity(topActivity)) {
                            MeetFloatingManager.getInstance().showFloating();
                        }
                    }
                }
            });
            // Used to register this object as an app-state listener when a session opens and to
            // unregister it in resetMeetState.
            eventRegistry = AppLifecycleRegistry.getInstance(application);
            MeetErrorSource.init(app);
            // Registration is what lets onSubscribeEvent receive bus events.
            EventBus.getInstance().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the outcome of a join. onStateChanged(WAITING) is used when a personal room's host
     * is absent, and onJoined when the meet can be entered at once.
     */
    public interface JoinCallback {
        void onError(int code, String message);

        void onJoined(String sessionKey);

        void onStateChanged(final JoinState state);
    }

    /**
     * onCompleted is also called when audio was already joined, so callers cannot tell a fresh
     * join from an existing one.
     */
    public interface AudioJoinCallback {
        void onCompleted();

        void onFailed(MeetError error);
    }

    public enum JoinState {
        WAITING,
        HOST_NOT_AVAILABLE,
        HOST_JOINED,
    }

    /**
     * Reports a started meet by its session key, or an error code and message.
     */
    public interface MeetCallback {
        void onError(int code, final String message);

        void onStarted(String sessionKey);
    }

    /**
     * Installed on every session opened by start or account join. It drives the host-only expiry
     * warning and the end of the meet on expiry.
     */
    private SessionCore.TimeListener sessionListener = new SessionCore.TimeListener() {
        @Override
        public void onSessionUpToDate(MeetErrorSource provider) {
            Log.d(TAG, "onSessionUpToDate");
        }

        @Override
        public void onSessionTimeUpdated(MeetErrorSource provider, long timeInSeconds) {
            // Hosts and non-hosts use different duration limits from FeedUtils. A limit of 0 skips
            // the warning check below.
            long meetDurationTime;
            if (!isHost()) {
                meetDurationTime = FeedUtils.getMeetDuration();
            } else {
                meetDurationTime = FeedUtils.getHostMeetDuration();
            }
            if (meetDurationTime != 0) {
                // For example, with a limit of 3600000 and a session time of 3400000 the remainder
                // is 200000; that is above 0 and below 300000, so the host is warned once.
                long meetRemainTime = meetDurationTime - timeInSeconds;
                if (isHost() && !expiryWarningSent && meetRemainTime > 0 && meetRemainTime < 300000) {
                    // The SDK-level meet session is looked up by session key under the name
                    // "MeetSession" and cast to MeetSessionImpl to reach its expiry listeners.
                    MeetSessionImpl meetSession = (MeetSessionImpl) ActionListenerManager
                            .getInstance().getObject(getSessionKey(),
                                    "MeetSession");
                    if (meetSession != null && meetSession.getOnMeetWillExpiredEventListener() != null) {
                        // Both values are divided by 60000 in integer arithmetic, so 3600000 and
                        // 200000 become 60 and 3.
                        meetSession.getOnMeetWillExpiredEventListener().onEvent(
                                new MeetExpiredData(meetDurationTime / 60000, meetRemainTime / 60000));
                    }
                    // The app-level expiry listener gets the unscaled remainder and limit.
                    if (AppSession.getMeetExpiryListener() != null) {
                        AppSession.getMeetExpiryListener().onMeetWillExpire(getSessionKey(), meetRemainTime, meetDurationTime);
                    }
                    // Set after both listeners have had their chance, so the warning is not
                    // repeated on later time updates in the same meet.
                    expiryWarningSent = true;

                }
            }
        }

        @Override
        public void onSessionExpired(MeetErrorSource provider) {
            // Only the host notifies, and only once. The cast to int applies to meetDuration
            // before the division, so 3600000 becomes 60.
            if (isHost() && !expiredNotified) {
                long meetDuration = FeedUtils.getHostMeetDuration();
                MeetSessionImpl meetSession = (MeetSessionImpl) ActionListenerManager
                        .getInstance().getObject(getSessionKey(),
                                "MeetSession");
                if (meetSession != null && meetSession.getOnMeetExpiredEventListener() != null) {
                    meetSession.getOnMeetExpiredEventListener().onEvent((int) meetDuration / (1000 * 60));
                }
                if (AppSession.getMeetExpiryListener() != null) {
                    AppSession.getMeetExpiryListener().onMeetExpired(getSessionKey(), meetDuration);
                }
                expiredNotified = true;

            }
            // The host ends the meet on every expiry callback, even after the notification was
            // sent. A successful end posts event 257, and non-hosts do nothing here.
            if (isHost()) {
                endMeet(new ActionCallback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "End meet because of expiration successfully!");
                        MeetEventBus.SingleEvent evt = new MeetEventBus.SingleEvent(257);
                        MeetEventBus.post(evt);
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        Log.e(TAG, "End meet because of expiration failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                    }
                });
            }
        }
    };

    /**
     * Passed to SessionFactory for every session that is opened. It turns session, roster and
     * component events into MeetEventBus events, announcements and share joins.
     */
    private MeetErrorSource.SessionEventsListener sessionStateListener = new MeetErrorSource.SessionEventsListener() {

        // Remembers the listener of the reconnecting dialog so onSessionReconnected can dismiss
        // that exact dialog. Each new reconnect attempt replaces it.
        MXAlertDialog.AlertListener alertListener = null;

        @Override
        public void onSessionStartReconnecting(MeetErrorSource session) {
            MeetEventBus.SingleEvent evt0 = new MeetEventBus.SingleEvent(265);
            MeetEventBus.post(evt0);
            Log.w(TAG, "onSessionStartReconnecting");
            alertListener = new MXAlertDialog.AlertListener() {
                @Override
                public void onCancel() {
                    Log.i(TAG, "onSessionStartReconnecting: user click Cancel button");
                    MeetEventBus.SingleEvent evt0 = new MeetEventBus.SingleEvent(263);
                    MeetEventBus.post(evt0);
                    leaveMeet(null);
                }
            };

            MXAlertDialog.showAlert(application.getApplicationContext(),
                    BinderAppDelegate.getBrandedString(R.string.Reconnecting), R.string.Cancel,
                    alertListener);
        }

        @Override
        public void onSessionReconnected(MeetErrorSource session) {
            Log.i(TAG, "onSessionReconnected: listener={}", alertListener);
            MeetEventBus.SingleEvent evt = new MeetEventBus.SingleEvent(264);
            MeetEventBus.post(evt);
            MXAlertDialog.dismissByListener(alertListener);
        }

        @Override
        public void onSessionReconnectFailed(MeetErrorSource provider) {
            MeetEventBus.SingleEvent evt0 = new MeetEventBus.SingleEvent(266);
            MeetEventBus.post(evt0);
            leaveMeet(null);
        }

        @Override
        public void onRecordingStatusChanged(MeetErrorSource session, MeetErrorSource.RecordingStatus state) {
            MeetEventBus.MarkerEvent evt = new MeetEventBus.MarkerEvent(1281);
            evt.setTag(state);
            MeetEventBus.post(evt);
        }

        @Override
        public void onComponentStarted(MeetErrorSource session, MeetErrorSource.ComponentType type) {
            if (type == MeetErrorSource.ComponentType.ScreenShare) {
                checkToJoinScreenShare();
            } else if (type == MeetErrorSource.ComponentType.FilePresenting) {
                checkToJoinFileShare(null);
            }
        }

        @Override
        public void onSessionEnded(MeetErrorSource session) {
            Log.d(TAG, "onSessionEnded");
            MeetEventBus.SingleEvent evt = new MeetEventBus.SingleEvent(257);
            MeetEventBus.post(evt);
            resetMeetState();
        }

        @Override
        public void onLockStatusChanged(boolean locked) {
            MeetEventBus.SingleEvent evt0 = new MeetEventBus.SingleEvent(267);
            evt0.payload = Boolean.valueOf(locked);
            MeetEventBus.post(evt0);
        }

        @Override
        public void onRosterEnter(MeetErrorSource session, MeetRoster participant) {
            Log.d("mSessionEventsListener",
                    "onRosterEnter RosterID=" + participant.getId());
            MeetEventBus.EntityEvent evt = new MeetEventBus.EntityEvent(1025);
            evt.entity = (SessionRoster) participant;
            MeetEventBus.post(evt);
            checkToJoinOrLeaveVideo();
            announceJoined((SessionRoster) participant);
            // Notify user invited event
            if (participant != null) {
                SessionRoster roster = (SessionRoster) participant;
                // A roster without a unique id never raises the invited event.
                if (TextUtils.isEmpty(roster.getUniqueId())) {
                    return;
                }

                // If any invitees were recorded, only a roster listed under its own group id
                // passes, or under "key_no_org" when it has no group id. For example, with
                // {"key_no_org": ["u1"]}, a roster without a group and with id "u1" passes and one
                // with "u2" stops here. An empty map lets every roster through.
                if (orgInvitees != null && !orgInvitees.isEmpty()) {
                    String key = TextUtils.isEmpty(roster.getGroupId()) ? "key_no_org" : roster
                            .getGroupId();
                    List<String> ids = orgInvitees.get(key);
                    if (ids != null && ids.contains(roster.getUniqueId())) {
                    } else {
                        return;
                    }
                }

                // The users-invited listener gets a one-element list built from the roster.
                MeetSession meetSession = (MeetSession) ActionListenerManager.getInstance().getObject(getSessionKey(),
                        "MeetSession");
                if (meetSession != null && ((MeetSessionImpl) meetSession).getOnUsersInvitedEventListener() != null) {
                    User user = new UserImpl(roster);
                    ((MeetSessionImpl) meetSession).getOnUsersInvitedEventListener().onEvent(Arrays.asList(user));
                }
            }
        }

        @Override
        public void onRosterUpdate(MeetErrorSource session, MeetRoster participant) {
            Log.d("mSessionEventsListener",
                    "onRosterUpdate RosterID=" + participant.getId() + ", the audio status is "
                            + participant.getAudioStatus());
            MeetEventBus.EntityEvent evt = new MeetEventBus.EntityEvent(1026);
            evt.entity = (SessionRoster) participant;
            MeetEventBus.post(evt);
            checkToJoinOrLeaveVideo();
            if (getVideoView() != null) {
                getVideoView().onRosterUpdated((SessionRoster) participant);
            }
            // When this client shows both a VoIP status and a phone status, VoIP is left so that
            // only the phone audio stays.
            if (participant.isMyself()
                    && participant.getAudioStatus() != MeetRoster.VoipStatus.None
                    && participant.getPhoneStatus() != MeetRoster.PhoneStatus.None) {
                logToSession("Quit audio because of telephony joined");
                getInstance().leaveAudio(null);
            }
            // Runs after the VoIP check, so the announcement reflects the updated roster as
            // reported.
            announceAudioStatus((SessionRoster) participant);
        }

        @Override
        public void onRosterLeave(MeetErrorSource session, MeetRoster participant) {
            MeetEventBus.EntityEvent evt = new MeetEventBus.EntityEvent(1027);
            evt.entity = (SessionRoster) participant;
            MeetEventBus.post(evt);
            checkToJoinOrLeaveVideo();
            announceLeft((SessionRoster) participant);
        }

    };

    /**
     * Both role changes are posted with no entity; listeners read the new role through isPresenter
     * or isHost.
     */
    private SessionCore.PresenterListener presenterListener = new SessionCore.PresenterListener() {
        @Override
        public void onPresenterChanged() {
            Log.d(TAG, "onPresenterChanged isPresenter=" + MeetManager.this.isPresenter());
            MeetEventBus.EntityEvent evt = new MeetEventBus.EntityEvent(1028);
            MeetEventBus.post(evt);
        }

        @Override
        public void onHostChanged() {
            Log.d(TAG, "onHostChanged isHost=" + MeetManager.this.isHost());
            MeetEventBus.EntityEvent evt = new MeetEventBus.EntityEvent(1034);
            MeetEventBus.post(evt);
        }
    };

    /**
     * Shows a toast on pause and resume. startScreenShare and joinScreenShare attach it to the
     * session's screen share provider.
     */
    private ScreenShareProvider.PauseListener screenShareListener = new ScreenShareProvider.PauseListener() {
        @Override
        public void onScreenSharePaused(ScreenShareSession ssProvider) {
            ActivityUtils.showToast(BinderAppDelegate.getContext(), BinderAppDelegate.getBrandedString(R.string
                    .Screen_sharing_paused));
        }

        @Override
        public void onScreenShareResumed(ScreenShareSession ssProvider) {
            ActivityUtils.showToast(BinderAppDelegate.getContext(), BinderAppDelegate.getBrandedString(R.string
                    .Screen_sharing_resumed));
        }
    };

    /**
     * showToast uses these two fields to drop an identical text shown again within 10000 ms.
     * resetMeetState clears them.
     */
    private String lastToastText = null;
    private long lastToastTime = 0;

    /**
     * Each file-presenting callback becomes a QuadEvent with its own id, carrying the provider
     * first and the callback's other arguments after it in order.
     */
    private FilePresentingProvider2.FileShareListener fileShareListener = new FilePresentingProvider2.FileShareListener() {
        @Override
        public void onPointerReceived(FilePresentingSession provider) {
            MeetEventBus.QuadEvent event = new MeetEventBus.QuadEvent(521);
            event.first = provider;
            MeetEventBus.post(event);
        }

        @Override
        public void onFileShown(FilePresentingSession provider) {
            MeetEventBus.QuadEvent event = new MeetEventBus.QuadEvent(522);
            event.first = provider;
            MeetEventBus.post(event);
        }

        @Override
        public void onShapeSelected(FilePresentingSession provider, RectF rectF, AnnotationInfo shapeDrawStyle,
                      boolean isMultipleSelect) {
            MeetEventBus.QuadEvent event = new MeetEventBus.QuadEvent(523);
            event.first = provider;
            event.second = rectF;
            event.third = shapeDrawStyle;
            event.fourth = isMultipleSelect;
            MeetEventBus.post(event);
        }

        @Override
        public void onFileListReceived(FilePresentingSession provider) {
            MeetEventBus.QuadEvent event = new MeetEventBus.QuadEvent(524);
            event.first = provider;
            MeetEventBus.post(event);
        }

        @Override
        public void onPageChanged(FilePresentingSession provider, Object tag) {
            MeetEventBus.QuadEvent event = new MeetEventBus.QuadEvent(525);
            event.first = provider;
            event.second = tag;
            MeetEventBus.post(event);
        }

        @Override
        public void onFileChanged(FilePresentingSession provider, Object tag) {
            MeetEventBus.QuadEvent event = new MeetEventBus.QuadEvent(526);
            event.first = provider;
            event.second = tag;
            MeetEventBus.post(event);
        }

        @Override
        public void onAnnotationVisibilityChanged(FilePresentingSession provider, boolean isShow
                , RectF rectF) {
            MeetEventBus.QuadEvent event = new MeetEventBus.QuadEvent(527);
            event.first = provider;
            event.second = isShow;
            event.third = rectF;
            MeetEventBus.post(event);
        }

        @Override
        public void onFileHidden() {
            // Hiding the file posts event 514 with no values.
            MeetEventBus.QuadEvent event = new MeetEventBus.QuadEvent(514);
            MeetEventBus.post(event);
        }
    };

    /**
     * Installed on the file presenting session's tool provider in joinFileShare. A tool selection
     * posts event 2305 with the provider and the tool.
     */
    private ToolProvider.ToolListener annotationToolListener = new ToolProvider.ToolListener() {
        @Override
        public void onToolSelected(ToolProvider provider, ToolProvider.ToolType tool) {
            MeetEventBus.PairEvent evt = new MeetEventBus.PairEvent(2305);
            evt.first = provider;
            evt.second = tool;
            MeetEventBus.post(evt);
        }

        @Override
        public void onUndoStatusChanged(ToolProvider provider, boolean isEnabled) {
            // Undo and redo changes both post event 2306 with only the provider; isEnabled is not
            // carried, so listeners must ask the provider for the current state.
            MeetEventBus.PairEvent evt =
                    new MeetEventBus.PairEvent(2306);
            evt.first = provider;
            MeetEventBus.post(evt);
        }

        @Override
        public void onRedoStatusChanged(ToolProvider provider, boolean isEnabled) {
            MeetEventBus.PairEvent evt =
                    new MeetEventBus.PairEvent(2306);
            evt.first = provider;
            MeetEventBus.post(evt);
        }
    };

    /**
     * Set in the constructor from the application.
     */
    private AppLifecycleRegistry eventRegistry;
    private Application application;
    /**
     * Read at construction time from BinderAppDelegate's context, so that context must exist
     * before initialize runs. restoreVoip uses it to set the audio mode.
     */
    private AudioManager audioManager = (AudioManager) BinderAppDelegate.getContext().getSystemService(Context.AUDIO_SERVICE);
    /**
     * Guards getMyRoster only; the other accessors read sessionProvider without it.
     */
    private Object rosterLock = new Object();

    /**
     * Only stored through its setter; resetMeetState does not clear it.
     */
    private long meetStartedTimestamp = 0;

    /**
     * A null application throws IllegalArgumentException. The double-checked lock creates the
     * instance once, and later calls with another application are ignored.
     */
    public static void initialize(Application app) throws Exception {
        if (app == null) {
            throw new IllegalArgumentException("<app> must not be null!");
        }
        if (instance == null) {
            synchronized (MeetManager.class) {
                if (instance == null) {
                    instance = new MeetManager(app);
                }
            }
        }
    }

    /**
     * Null until initialize has run.
     */
    public static MeetManager getInstance() {
        return instance;
    }

    /**
     * True only when the manager exists, holds a session, and that session has not ended.
     */
    public static boolean isMeetInProgress() {
        return instance != null && instance.getSessionProvider() != null
                && !instance.getSessionProvider().isEnded();
    }

    /**
     * Returns null when a new meet may start. Another meet in progress gives error 258 and being
     * offline gives error 4; the meet check comes first, so an offline client with a meet still
     * gets 258. An alert is shown in both cases, even when listener is null.
     */
    public MeetError checkMeetPreconditions(MXAlertDialog.AlertListener listener) {

        MeetError error = null;
        if (isMeetInProgress()) {
            Log.w(TAG, "checkMeetPreconditions: in-progress meet id: {}",
                    MeetManager.getInstance().getSessionKey());
            MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(),
                    BinderAppDelegate.getBrandedString(R.string.Unable_to_make_the_call_Another_meet_is_in_progress),
                    listener);
            error = ErrorCodes.create(258);
        } else if (ClientProvider.getInstance().getConnectionState() != IsdkClient.ConnectionState.ONLINE) {
            Log.w(TAG, "checkMeetPreconditions: offline");
            MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(),
                    BinderAppDelegate.getBrandedString(R.string.Err_User_Not_Online), listener);
            error = ErrorCodes.create(4);
        }

        return error;
    }

    /**
     * Without a meet in progress it returns without calling the callback. The leave result is
     * hidden from callers: success and failure both reset state, post event 257 and call
     * onCompleted.
     */
    public void leaveMeet(final ActionCallback<Void> callback) {
        if (!isMeetInProgress()) {
            Log.e(TAG, "Leave meet failed, meet not in progress");
            return;
        }
        Log.i(TAG, "Leave meet begin");
        SessionCoreImpl sessionProvider = getSessionProvider();
        sessionProvider.leave(new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                // State is reset before event 257 and the callback, so both see no session.
                resetMeetState();
                MeetEventBus.SingleEvent evt = new MeetEventBus.SingleEvent(257);
                MeetEventBus.post(evt);
                Log.i(TAG, "Leave meet successfully!");
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                resetMeetState();
                MeetEventBus.SingleEvent evt = new MeetEventBus.SingleEvent(257);
                MeetEventBus.post(evt);
                Log.i(TAG, "Leave meet failed and error is " + error);
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }
        });
    }

    /**
     * A non-host returns without calling the callback; forceEndMeet performs the in-progress
     * check.
     */
    private void endMeet(final ActionCallback<Void> callback) {
        if (!isHost()) {
            Log.e(TAG, "end meet failed for no meet in progress or is not host");
            return;
        }
        Log.i(TAG, "End meet begin");
        forceEndMeet(callback);
    }

    /**
     * Ends the meet without checking the host role. leaveOrEndMeet uses it for a non-host forced
     * end.
     */
    private void forceEndMeet(final ActionCallback<Void> callback) {

        if (!isMeetInProgress()) {
            Log.w(TAG, "forceEndMeet: the meet is not in progress.");
            return;
        }

        Log.i(TAG, "forceEndMeet");
        SessionCoreImpl sessionProvider = getInstance().getSessionProvider();
        // On success a call log is updated when the current call session comes from a call-to-meet
        // presenter, then event 257 and the callback run, and state is reset last, so the callback
        // can still read the session. On failure the state is kept and the callback gets the
        // error.
        sessionProvider.end(new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "End meet successfully!");

                CallSession callSession = CallManager.getInstance().getCallSession();
                if (callSession instanceof CallToMeetPresenter) {
                    CallToMeetPresenter.updateCallLog(((CallToMeetPresenter) callSession).getCall(),
                            CallState.ENDED, null);
                }
                MeetEventBus.SingleEvent evt = new MeetEventBus.SingleEvent(257);
                MeetEventBus.post(evt);
                if (callback != null) {
                    callback.onCompleted(null);
                }
                resetMeetState();
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "End meet failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    public void leaveOrEndMeet(ActionCallback<Void> callback) {
        leaveOrEndMeet(false, callback);
    }

    /**
     * A host always ends the meet; a non-host ends it only with forceEnd, otherwise leaves. With
     * no meet the callback completes at once.
     */
    public void leaveOrEndMeet(boolean forceEnd, ActionCallback<Void> callback) {
        Log.i(TAG, "leaveOrEndMeet: forceEnd={}", forceEnd);
        if (isMeetInProgress()) {
            if (instance.isHost()) {
                endMeet(callback);
            } else if (forceEnd) {
                forceEndMeet(callback);
            } else {
                leaveMeet(callback);
            }
        } else {
            if (callback != null) {
                callback.onCompleted(null);
            }
            Log.w(TAG, "leaveOrEndMeet failed for no meet in progress");
        }
    }

    /**
     * Subclasses of the splash activity also match.
     */
    public static boolean isSplashActivity(Activity activity) {
        return SplashActivity.class.isInstance(activity);
    }

    /**
     * Does not join or leave video itself; it posts a request event. Event 1030 is posted when
     * session media is ready and video is neither joined nor joining. Event 1031 is posted when
     * media is not ready, the own camera is off and video is joined. A running own camera keeps
     * video.
     */
    private void checkToJoinOrLeaveVideo() {
        Log.d(TAG, "checkToJoinOrLeaveVideo");
        if (isSessionVideoEnabled()) {
            if (!isVideoJoined() && !isVideoJoining()) {
                MeetEventBus.EntityEvent evt = new MeetEventBus.EntityEvent(1030);
                evt.entity = null;
                MeetEventBus.post(evt);
            }
        } else {
            if (!isMyVideoStarted()) {
                Log.w(TAG, "checkToJoinOrLeaveVideo my video isn't started, leaveVideo");
                if (isVideoJoined()) {
                    MeetEventBus.EntityEvent evt = new MeetEventBus.EntityEvent(1031);
                    evt.entity = null;
                    MeetEventBus.post(evt);
                }
            } else {
                Log.w(TAG, "checkToJoinOrLeaveVideo my video is started");
            }
        }
    }

    /**
     * The presenter does not join its own share. Any file presenting is stopped first, and the
     * join result is only logged.
     */
    public void checkToJoinScreenShare() {
        Log.d(TAG, "checkToJoinScreenShare");
        if (isPresenter()) {
            Log.w(TAG, "checkToJoinFileShare presenter can't join screenshare");
            return;
        }

        if (getFilePresentingProvider() != null) {
            Log.d(TAG, "checkToJoinFileShare need quit filepresenting firstly");
            stopFileShare(null);
        }

        joinScreenShare(new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "joinScreenShare completed");

            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "joinScreenShare Failed error=" + error.toString());
            }
        });
    }

    /**
     * A presenter gets onFailed(null), so callbacks must accept a null error. Screen share is
     * stopped first; on success the callback runs before event 517.
     */
    public void checkToJoinFileShare(final ActionCallback<Void> callback) {
        Log.d(TAG, "checkToJoinFileShare");
        if (isPresenter()) {
            Log.w(TAG, "checkToJoinFileShare presenter can't join fileSharing");
            if (callback != null) {
                callback.onFailed(null);
            }
            return;
        }

        if (getScreenShareProvider() != null) {
            Log.d(TAG, "checkToJoinFileShare need quit screenshare firstly");
            stopScreenShare(null);
        }

        joinFileShare(new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.d(TAG, "joinFileShare completed");
                if (callback != null) {
                    callback.onCompleted(response);
                }
                notifyFileShareJoined();
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "joinScreenShare onFailed error=" + error);
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * Host role is read from the session's isHost(); false without a session.
     */
    public boolean isHost() {
        return getSessionProvider() == null ? false : getSessionProvider().isHost();
    }

    /**
     * Readiness is the session's isFlexible(); it is false without a session.
     */
    public boolean isSessionReady() {
        return getSessionProvider() == null ? false : getSessionProvider().isFlexible();
    }

    /**
     * Presenter role is the session's isSessionActive(); it is false without a session.
     */
    public boolean isPresenter() {
        return getSessionProvider() == null ? false : getSessionProvider()
                .isSessionActive();
    }

    /**
     * Reads getMyRoster() from the session without the lock; getMyRoster below reads getMyself()
     * under rosterLock.
     */
    public SessionRoster getLocalRoster() {
        return getSessionProvider() == null ? null : getSessionProvider().getMyRoster();
    }

    public boolean isAttendee() {
        boolean isAttendee;
        if (getSessionProvider() == null) {
            Log.e(TAG, "isAttendee failed for session provider is null!");
            isAttendee = false;
        } else {
            // Read from the session's isAttendee().
            isAttendee = getSessionProvider().isAttendee();
        }

        return isAttendee;
    }

    /**
     * when current user is attendee, call this can become to host
     */
    public void reclaimHost(final ActionCallback<Void> callback) {
        // Without a session the callback gets error 274.
        if (getSessionProvider() == null) {
            Log.e(TAG, "reclaimHost failed for session provider is null!");
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(274));
            }
        } else {
            getSessionProvider().reclaimHost(callback);
        }
    }

    /**
     * when host, can become Attendee
     */
    public void setHostTo(MeetRoster participant) {
        // Without a session nothing happens beyond the log, and no result is reported in either
        // case.
        if (getSessionProvider() == null) {
            Log.e(TAG, "setHostTo failed for session provider is null!");
        } else {
            Log.i(TAG, "set host to " + participant);
            getSessionProvider().setHostTo(participant);
        }
    }

    /**
     * Session media readiness; checkToJoinOrLeaveVideo and onAppForeground use it to decide on
     * video.
     */
    public boolean isSessionVideoEnabled() {
        return getSessionProvider() == null ? false : getSessionProvider().isMediaReady();
    }

    /**
     * Reflects the requested camera state, so it can be true while a camera start is still
     * pending.
     */
    public boolean isMyVideoStarted() {
        return videoOn;
    }

    /**
     * Null until video is joined.
     */
    public CameraConfig.CameraFacing getCaptureSource() {
        VideoProvider videoProvider = getVideoProvider();
        return videoProvider == null ? null : videoProvider.getCamera().getCaptureSource();
    }

    /**
     * STOPPED without a session.
     */
    public SessionCore.RecordState getRecordingState() {
        return getSessionProvider() == null ? SessionCore.RecordState.STOPPED : getSessionProvider()
                .getRecordState();
    }

    /**
     * to start a new meet
     */
    public void startMeet(final String topic,
                          final List<String> emails,
                          final MeetCallback callback) {
        // A config with only the topic set; speaker on and no audio callback are applied down the
        // chain.
        SessionCore.SessionConfig config = new SessionCore.SessionConfig();
        config.topic = topic;
        startMeetWithConfig(config, emails, callback, null);
    }

    /**
     * Sets auto recording from the argument. startSession can still turn it on through the feature
     * flag, but never turns it off.
     */
    public void startMeetWithRecording(String topic, String originalBinderId,
                                       boolean autoRecordingEnabled,
                                       MeetCallback callback) {
        SessionCore.SessionConfig config = new SessionCore.SessionConfig();
        config.topic = topic;
        config.autoRecording = autoRecordingEnabled;
        config.originalBinderId = originalBinderId;
        startMeetWithConfig(config, null, callback, null);
    }

    /**
     * Same as startMeetInBinder with the personal room disabled.
     */
    @Deprecated
    public void startMeetWithBinder(String topic, List<String> emails, String originalBinderId,
                                    MeetCallback callback) {
        startMeetInBinder(topic, emails, originalBinderId, false, callback);
    }

    /**
     * With enablePersonalRoom, the personal room binder comes from the profile interactor.
     */
    public void startMeetInBinder(String topic, List<String> emails, String originalBinderId, boolean enablePersonalRoom,
                                  MeetCallback callback) {
        SessionCore.SessionConfig config = new SessionCore.SessionConfig();
        config.topic = topic;
        config.originalBinderId = originalBinderId;
        if (enablePersonalRoom) {
            config.personalRoomBinder = MyProfileInteractorImpl.getInstance().getPersonalRoom();
        }
        startMeetWithConfig(config, emails, callback, null);
    }

    public void startMeetWithOptions(String topic, List<String> emails, String originalBinderId,
                                     boolean enablePersonalRoom, boolean autoRecordingEnabled, MeetCallback callback) {
        SessionCore.SessionConfig config = new SessionCore.SessionConfig();
        config.topic = topic;
        config.originalBinderId = originalBinderId;
        config.autoRecording = autoRecordingEnabled;
        if (enablePersonalRoom) {
            config.personalRoomBinder = MyProfileInteractorImpl.getInstance().getPersonalRoom();
        }
        startMeetWithConfig(config, emails, callback, null);
    }

    /**
     * The speaker defaults to on.
     */
    public void startMeetWithConfig(SessionCore.SessionConfig config,
                                    List<String> emails,
                                    MeetCallback callback, AudioJoinCallback audioAutoJoinCallback) {
        startMeetWithConfigAndSpeaker(config, emails, true, callback, audioAutoJoinCallback);
    }

    /**
     * User capabilities are fetched first, but both success and error go on to startSession, so a
     * failed fetch does not block the start.
     */
    public void startMeetWithConfigAndSpeaker(final SessionCore.SessionConfig config,
                                              final List<String> emails,
                                              final boolean speakerOn,
                                              final MeetCallback callback,
                                              final AudioJoinCallback audioAutoJoinCallback) {
        UserCapManager.getInstance().fetchUserCap(new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                startSession(config, speakerOn, callback, audioAutoJoinCallback);
            }

            @Override
            public void onError(int errorCode, String message) {
                startSession(config, speakerOn, callback, audioAutoJoinCallback);
            }
        });
    }

    /**
     * Creates the call starter if needed and records the callback's hash, then starts the call for
     * the given meet binder with no topic or config.
     */
    public void startAudioCall(final Board meet, User peer,
                               final ApiCallback<com.belrazo.sdk2.meet.CallSession> callback) {
        Log.i(TAG, "startAudioCall");
        ensureAudioCallManager(callback);
        audioCallManager.startCall(meet, peer, null, null, callback);
    }

    /**
     * The same call start, with no meet binder and the given topic and config.
     */
    public void startAudioCallWithTopic(final String topic, final User peer, final AudioCallStarter.CallConfig config,
                               final ApiCallback<com.belrazo.sdk2.meet.CallSession> callback) {
        Log.i(TAG, "startAudioCall");
        ensureAudioCallManager(callback);
        audioCallManager.startCall(null, peer, topic, config, callback);
    }

    /**
     * The hash goes to CallSessionManager; startPBXCall records its hash with the UI CallManager
     * instead.
     */
    private void ensureAudioCallManager(ApiCallback<com.belrazo.sdk2.meet.CallSession> callback) {
        if (audioCallManager == null) {
            audioCallManager = new CallStarter();
        }
        if (callback != null) {
            CallSessionManager.getInstance().setSessionHashCode(callback.hashCode());
            Log.i(TAG, "startAudioCall: callback hash={}", callback.hashCode());
        }
    }

    /**
     * Unlike the start paths, no callback hash is recorded here.
     */
    public void joinAudioCall(final Meet meet,
                              final ApiCallback<com.belrazo.sdk2.meet.CallSession> callback) {
        Log.i(TAG, "joinAudioCall");
        if (audioCallManager == null) {
            audioCallManager = new CallStarter();
        }
        audioCallManager.joinCall(meet, callback);
    }

    /**
     * Calling yourself fails with error 500. Otherwise the callback's hash is recorded and the
     * call goes to the sdk2 CallManager.
     */
    public void startPBXCall(User peer,
                             String peerNumber,
                             final ApiCallback<com.belrazo.sdk2.meet.CallSession> callback) {
        Log.i(TAG, "startPBXCall");
        if (peer != null && peer.isMyself()) {
            if (callback != null) {
                callback.onError(500, "cannot call self");
            }
            return;
        }

        if (callback != null) {
            CallManager.getInstance().setSessionHashCode(callback.hashCode());
            Log.i(TAG, "startCall: callback hash={}", callback.hashCode());
        }
        com.belrazo.sdk2.call.CallManager.getInstance().startPBXCall(peer, peerNumber, callback);
    }

    /**
     * A null call is ignored and the callback is not invoked.
     */
    public void joinPBXCall(Call call, ApiCallback<com.belrazo.sdk2.meet.CallSession> callback) {
        Log.i(TAG, "joinPBXCall, call={}", call);
        if (call != null) {
            com.belrazo.sdk2.call.CallManager.getInstance().joinCall(call, callback);
        }
    }

    private void startSession(final SessionCore.SessionConfig config,
                              final boolean speakerOn,
                              final MeetCallback callback,
                              final AudioJoinCallback audioAutoJoinCallback) {

        // Checks whether another meet is in progress and whether the client is online; a failure
        // is reported through the callback and nothing is opened.
        MeetError err = checkMeetPreconditions(null);
        if (err != null) {
            if (callback != null) {
                callback.onError(err.getCode(), err.getMessage());
            }
            return;
        }

        // The feature flag can only add auto recording; a true config value stays true.
        config.autoRecording = config.autoRecording || FeatureFlags.isAutoRecordingEnabled();

        Log.i(TAG, "startSession begin");
        // Set before opening. After a failed open it stays set, but isCallMode still reads false
        // because there is no session.
        callMode = config.callMode || config.audioCall || config.pbxCall;
        try {
            // An exception thrown by open is printed and the callback is never called.
            SessionFactory.getInstance().open(application, SDKConstant.BOARD_DOMAIN_URL, ClientProvider.getInstance(), config,
                    sessionStateListener, new ActionCallback<SessionCoreImpl>() {
                        @Override
                        public void onCompleted(final SessionCoreImpl session) {
                            Log.i(TAG, "startSession successfully!");
                            // sessionProvider must be set before isHost, applyMeetTags and
                            // joinChat, since they all read it.
                            eventRegistry.register(MeetManager.this);
                            sessionProvider = session;
                            session.setTimeListener(sessionListener);
                            session.setPresenterListener(presenterListener);
                            setProximityEnabled(true);
                            // Only a host writes the meet widget settings as binder tags.
                            if (isHost()) {
                                applyMeetTags();
                            }
                            joinChat();
                            String meetId = session.getSessionKey();
                            if (callback != null) {
                                callback.onStarted(meetId);
                            }

                            // These flags decide the audio step below; a null config leaves both
                            // false.
                            boolean isPBXCall = false;
                            boolean isAudioCall = false;
                            if (config != null) {
                                if (config != null && config.pbxCall) {
                                    isPBXCall = true;
                                } else {
                                    isPBXCall = false;
                                }
                                if (config != null && config.audioCall) {
                                    isAudioCall = true;
                                } else {
                                    isAudioCall = false;
                                }
                            }

                            // With VoIP disabled, only PBX calls report failure 1025; audio calls
                            // and plain meets get no audio callback at all.
                            if (!FeatureFlags.isVoipEnabled()) {
                                if (audioAutoJoinCallback != null && isPBXCall) {
                                    audioAutoJoinCallback
                                            .onFailed(ErrorCodes.create(1025, "audio disabled"));
                                }
                            } else if (MeetManager.this.shouldAutoJoinAudio() || isAudioCall || isPBXCall) {
                                MeetManager.this.joinAudio(false, speakerOn, audioAutoJoinCallback);
                            }

                            // Same auto video step as PendingJoin.invoke.
                            if (shouldAutoJoinVideo()) {
                                Log.i(TAG, "auto start video.");
                                turnOnCamera(MXCamerasUtil.getFrontCameraId(), null);
                                resetVideoOnFlag();
                            }
                        }

                        @Override
                        public void onFailed(MeetError error) {
                            FeedUtils.showError(error.getCode());
                            Log.e(TAG, "Start session failed and error code is " + error.getCode()
                                    + ", error message is " + error.getMessage());
                            if (callback != null) {
                                callback.onError(error.getCode(), error.getMessage());
                            }
                            resetAudioOnFlag();
                            resetVideoOnFlag();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startScheduledMeet(final Board meet, final SessionCore.SessionConfig config,
                                    final MeetCallback callback, final AudioJoinCallback audioAutoJoinCallback) {
        // A null or invalid meet binder fails with code 0.
        if (meet == null || !meet.isValid()) {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
            if (callback != null) {
                callback.onError(0, "Meet Binder is invalid!");
            }
            return;
        }

        // A BinderManager is subscribed to the meet binder. The start happens in onBinderLoaded,
        // and the interactor is released on every path that finishes.
        final BinderService3 interactor = new BinderManager();
        interactor.setBinderChangeListener(new BinderService3.BinderChangeListener() {
            @Override
            public void onBinderLoaded(boolean upToDate) {
                Log.i(TAG,
                        "startScheduledMeet(), auto record enabled? " + interactor.isAutoRecordingEnabled());
                // Audio and PBX calls write the caller's config in place: topic, binder id and the
                // binder's auto-record setting. A tag named API_MXCallFlag with value "true" is
                // then written, and the meet starts with the speaker off only once that tag is
                // stored. If the tag fails, the callback gets the error and nothing starts.
                if (config != null && (config.audioCall || config.pbxCall)) {
                    Log.i(TAG, "startScheduledMeet: start audio call");
                    config.topic = meet.getMeetTopic();
                    config.binderId = meet.getBoardId();
                    config.autoRecording = interactor.isAutoRecordingEnabled();
                    Map<String, String> tags = new HashMap<>();
                    tags.put("API_MXCallFlag", Boolean.TRUE.toString());
                    interactor.createTags(tags, new Callbacks.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            startMeetWithConfigAndSpeaker(config, null, false, callback, audioAutoJoinCallback);
                            if (interactor != null) {
                                interactor.release();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            if (interactor != null) {
                                interactor.release();
                            }
                            if (callback != null) {
                                callback.onError(errorCode, message);
                            }
                        }
                    });
                } else {
                    // Any other meet, including a null config, starts from a fresh config built
                    // from the binder, with the speaker on and no audio callback.
                    SessionCore.SessionConfig newConfig = new SessionCore.SessionConfig();
                    newConfig.topic = meet.getMeetTopic();
                    newConfig.binderId = meet.getBoardId();
                    newConfig.autoRecording = interactor.isAutoRecordingEnabled();
                    startMeetWithConfig(newConfig, null, callback, null);
                    interactor.release();
                }
            }

            @Override
            public void onBinderLoadFailed(int code, String message) {
                Log.e(TAG,
                        "startScheduledMeet(), meet binder load failed, error code is " + code
                                + ", error message is " + message);
                if (interactor != null) {
                    interactor.release();
                }
                if (callback != null) {
                    callback.onError(code, message);
                }
            }

            // Only load success and load failure matter here; the other binder callbacks do
            // nothing.
            @Override
            public void onBinderUpdated() {

            }

            @Override
            public void onMembersAdded(List<Member> list) {

            }

            @Override
            public void onMembersUpdated(List<Member> list) {

            }

            @Override
            public void onMembersDeleted(List<Member> list) {

            }

            @Override
            public void onBinderDeleted() {

            }

            @Override
            public void onBinderThumbnailUpdated() {

            }

            @Override
            public void onBinderUpToDate() {

            }

            @Override
            public void onMemberTyping(Member member, long time) {

            }

            @Override
            public void onMemberEnterBinder(BinderService3.BinderRef ref) {

            }

            @Override
            public void onBinderAccessFailed(int code, String message) {

            }
        });
        // Starts the load that leads to onBinderLoaded or onBinderLoadFailed.
        interactor.subscribeBinder(meet, null);
    }

    public void joinScheduledMeet(final Board meet, final JoinCallback callback) {
        // A null meet is only logged and the callback is not called. If this meet is already the
        // current session, the floating view switches to full screen and the callback is again not
        // called.
        if (meet == null) {
            Log.w(TAG, "joinScheduledMeet(), <meet> cannot be null!");
        } else if (meet.isMeetStarted()
                && StringUtils.equals(meet.getMeetSessionKey(), getSessionKey())) {
            Log.i(TAG, "joinScheduledMeet(), the meet has already started, swith to fullscreen.");
            MeetFloatingManager.getInstance().switchToFullScreen();
        } else {
            joinMeetById(meet.getMeetSessionKey(), callback, null);
        }
    }

    public void joinMeetById(final String meetId, final JoinCallback callback,
                             final AudioJoinCallback audioAutoJoinCallback) {
        // The speaker defaults to on.
        joinMeetWithSpeaker(meetId, true, callback, audioAutoJoinCallback);
    }

    public void joinMeetWithSpeaker(final String meetId, final boolean speakerOn, final JoinCallback callback,
                                    final AudioJoinCallback audioAutoJoinCallback) {
        // Unlike startMeetWithConfigAndSpeaker, a failed capability check stops the join and
        // passes the error to the callback.
        UserCapManager.getInstance().checkUserCap(meetId, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                joinMeetWithAccount(meetId, speakerOn, callback, audioAutoJoinCallback);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    private void joinMeetWithAccount(final String meetId,
                                     final boolean speakerOn,
                                     final JoinCallback callback,
                                     final AudioJoinCallback audioAutoJoinCallback) {
        // Same in-progress and online checks as startSession.
        MeetError err = checkMeetPreconditions(null);
        if (err != null) {
            if (callback != null) {
                callback.onError(err.getCode(), err.getMessage());
            }
            return;
        }
        // Only the session id is set; the join does not set call mode.
        final SessionCore.SessionConfig config = new SessionCore.SessionConfig();
        config.sessionId = meetId;

        try {
            Log.i(TAG, "joinMeetWithAccount begin!");
            SessionFactory.getInstance().open(application, SDKConstant.BOARD_DOMAIN_URL, ClientProvider.getInstance(),
                    config, sessionStateListener, new ActionCallback<SessionCoreImpl>() {
                        @Override
                        public void onCompleted(final SessionCoreImpl session) {
                            Log.i(TAG, "joinMeetWithAccount successfully!");
                            // Same setup as startSession, but without applyMeetTags, and chat
                            // waits for the PendingJoin.
                            eventRegistry.register(MeetManager.this);
                            sessionProvider = session;
                            session.setPresenterListener(presenterListener);
                            session.setTimeListener(sessionListener);
                            setProximityEnabled(true);

                            // Created before the personal room check so that either branch, or a
                            // later finishPendingJoin, can run it.
                            pendingJoin = new PendingJoin(session, callback, speakerOn,
                                    audioAutoJoinCallback);

                            NotificationManager nm = (NotificationManager)
                                    BinderAppDelegate.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            // The notification id is the session key parsed as an int, so the key
                            // must be numeric; otherwise Integer.parseInt throws
                            // NumberFormatException inside this callback.
                            if (session != null && !TextUtils.isEmpty(session.getSessionKey())) {
                                nm.cancel(Integer.parseInt(session.getSessionKey()));
                            }

                            Board2 meetBinder = session.getBinderObject();
                            // The host is present if any participant reports isHost.
                            boolean hostJoined = false;
                            List<MeetRoster> rosters = sessionProvider.getParticipants();
                            if (rosters != null) {
                                for (MeetRoster roster : rosters) {
                                    if (roster != null && ((SessionRoster) roster).isHost()) {
                                        hostJoined = true;
                                        break;
                                    }
                                }
                            }
                            // A personal room without its host reports WAITING and keeps the
                            // PendingJoin. Otherwise onJoined fires before chat, audio and video
                            // are joined.
                            if (meetBinder != null && meetBinder.isPersonalRoom() && !hostJoined) {
                                Log.i(TAG, "joinMeetWithAccount: completed, it is personal room.");
                                if (callback != null) {
                                    callback.onStateChanged(JoinState.WAITING);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onJoined(session.getSessionKey());
                                }
                                pendingJoin.invoke();
                                pendingJoin = null;
                            }
                        }

                        @Override
                        public void onFailed(MeetError error) {
                            Log.e(TAG,
                                    "JoinSessionWithAccountForApp failed and error code is "
                                            + error.getCode() + ", error message is " + error.getMessage());
                            if (callback != null) {
                                callback.onError(error.getCode(), error.getMessage());
                            }
                            // Clears the audio and video flags, as on a failed start.
                            resetAudioOnFlag();
                            resetVideoOnFlag();
                            if (FeedUtils.handleJoinError(meetId, error.getCode())) {
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setProximityEnabled(boolean enabled) {
        Log.i(TAG, "setProximityEnabled: enabled={}", enabled);
        proximityEnabled = enabled;
    }

    /**
     * Safe to call repeatedly; it creates the PowerManager and a PROXIMITY_SCREEN_OFF_WAKE_LOCK
     * only when they are missing. It must run before sensor events have any effect, because the
     * acquire and release helpers do nothing while wakeLock is null.
     */
    public void initWakeLock() {
        // Create the proximity WakeLock.
        if (powerManager == null) {
            powerManager = (PowerManager) BinderAppDelegate.getContext().getSystemService(Context
                    .POWER_SERVICE);
        }
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MXMeet");
        }
    }

    /**
     * turns the screen off while the proximity sensor is covered
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only proximity events matter. A reading of exactly 0 acquires the screen-off wake lock,
        // and any other reading, such as 5.0, releases it.
        float[] values = event.values;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_PROXIMITY:
                if (values[0] == 0) {
                    acquireWakeLock();
                } else {
                    releaseWakeLock();
                }
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Runs a deferred join once and drops it; it does nothing when no join is waiting.
     */
    public void finishPendingJoin() {
        if (pendingJoin != null) {
            pendingJoin.invoke();
            pendingJoin = null;
        }
    }

    public void joinSessionAsAnonymous(final String meetId,
                                       final String username,
                                       final JoinCallback callback) {
        // Only an in-progress meet is checked (error 258). There is no online check and no
        // capability check on this path.
        if (isMeetInProgress()) {
            if (callback != null) {
                callback.onError(258, "Another meet is in progress");
            }
            return;
        }
        final SessionCore.SessionConfig config = new SessionCore.SessionConfig();
        config.sessionId = meetId;
        config.userName = username;
        Log.i(TAG, "joinSessionAsAnonymousForApp begin!");
        SessionFactory.getInstance().openAnonymous(application, SDKConstant.BOARD_DOMAIN_URL, ClientProvider.getInstance(), config
                , sessionStateListener, new ActionCallback<MeetErrorSource>() {
                    @Override
                    public void onCompleted(final MeetErrorSource session) {
                        Log.i(TAG, "joinSessionAsAnonymousForApp successfully!");
                        eventRegistry.register(MeetManager.this);
                        // Anonymous sessions get neither setProximityEnabled nor a PendingJoin. A
                        // personal room without its host reports WAITING and does not join chat,
                        // and audio and video never auto-join on this path.
                        sessionProvider = (SessionCoreImpl) session;
                        sessionProvider.setPresenterListener(presenterListener);
                        sessionProvider.setTimeListener(sessionListener);

                        Board2 meetBinder = sessionProvider.getBinderObject();
                        boolean hostJoined = false;
                        List<MeetRoster> rosters = sessionProvider.getParticipants();
                        if (rosters != null) {
                            for (MeetRoster roster : rosters) {
                                if (roster != null && ((SessionRoster) roster).isHost()) {
                                    hostJoined = true;
                                    break;
                                }
                            }
                        }
                        if (meetBinder != null && meetBinder.isPersonalRoom() && !hostJoined) {
                            Log.i(TAG, "joinMeetWithAccount: completed, it is personal room.");
                            if (callback != null) {
                                callback.onStateChanged(JoinState.WAITING);
                            }
                        } else {
                            joinChat();
                            if (callback != null) {
                                callback.onJoined(sessionProvider.getSessionKey());
                            }
                        }
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        Log.e(TAG,
                                "joinSessionAsAnonymousForApp failed and error code is "
                                        + error.getCode() + ", error message is " + error.getMessage());
                        if (callback != null) {
                            callback.onError(error.getCode(), error.getMessage());
                        }
                        if (FeedUtils.handleJoinError(meetId, error.getCode())) {
                        }
                    }
                });
    }

    public void connectLiveSession(Callbacks.Callback<Void> callback) {
        // Needs an open session. The callback is not called when the session has no interactor.
        MeetingService liveSessionInteractor = getSessionProvider().getInteractor();
        if (liveSessionInteractor != null)
            liveSessionInteractor.connect(callback);
    }

    public void inviteToMeetVO(InviteesVO invitees, String message, ActionCallback<Void> callback) {
        // Unpacks the invitee object into inviteToMeet's lists and org map.
        inviteToMeet(invitees.getEmails(), invitees.getUserIds(), invitees.getUniqueIds(), invitees.getTeamIds(),
                invitees.getOrgUniqueIds(), message, callback);
    }

    /**
     * when host, invite other to this meet
     */
    public void inviteToMeet(List<String> emails,
                             List<String> userIds,
                             List<String> nonUsers,
                             List<String> team, Map<String,
            List<String>> orgIds, String message, final ActionCallback<Void> callback) {
        // Without a session only a warning is logged and the callback is not called. The invitees
        // are recorded before the invite is sent, so onRosterEnter can match them; putAll replaces
        // the lists of org keys that are already present.
        if (getSessionProvider() == null) {
            Log.w(TAG, "Invite to meet failed for session provider is null!");
        } else {
            if (nonUsers != null && !nonUsers.isEmpty()) {
                orgInvitees.put("key_no_org", nonUsers);
            }

            if (orgIds != null && !orgIds.isEmpty()) {
                orgInvitees.putAll(orgIds);
            }
            getSessionProvider().inviteUsers(emails, userIds, nonUsers, team, orgIds, message, callback);
        }
    }

    public void joinAudio(final boolean isMuted,
                          final boolean speakerOn,
                          final AudioJoinCallback audioAutoJoinCallback) {
        // Error 1 without a session. An existing VoIP session is reported as success.
        if (getSessionProvider() == null) {
            Log.e(TAG, "Not in session, joinAudio failed!");
            if (audioAutoJoinCallback != null) {
                audioAutoJoinCallback.onFailed(ErrorCodes.create(1));
            }
            return;
        }
        if (getVoipProvider() != null) {
            Log.e(TAG, "Already joined voip, join voip failed!");
            if (audioAutoJoinCallback != null) {
                audioAutoJoinCallback.onCompleted();
            }
        } else {
            Log.i(TAG, "joinAudio");
            try {
                getSessionProvider().joinAudio(isMuted, new AudioSession.AudioListener() {

                    @Override
                    public void onAudioQualityUpdated(
                            AudioSession provider,
                            List<AudioSession.QosInfo> qualityOfParticipants) {
                        // Each quality is stored under its participant's roster id, replacing the
                        // older one. Event 1797 carries the list as its tag only when the list is
                        // not empty.
                        for (AudioSession.QosInfo quality : qualityOfParticipants) {
                            participantQualities.put(quality.participant.getId(), quality);
                        }
                        if (qualityOfParticipants != null && !qualityOfParticipants.isEmpty()) {
                            MeetEventBus.PayloadEvent evt = new MeetEventBus.PayloadEvent(1797);
                            evt.setTag(qualityOfParticipants);
                            MeetEventBus.post(evt);
                        }
                    }

                    @Override
                    public void onActiveSpeakersChanged(AudioSession provider, List<MeetRoster> speakers) {
                        // Speaker announcements are held back while a call is active.
                        if (!isInCall()) { //forbid announce meet sound during call
                            announceActiveSpeakers(speakers);
                        }

                    }

                    @Override
                    public void onAudioDeviceChanged(AudioSession provider) {
                        MeetEventBus.PayloadEvent evt = new MeetEventBus.PayloadEvent(1800);
                        MeetEventBus.post(evt);
                    }

                    @Override
                    public void onAudioJoining(AudioSession provider) {
                    }

                    @Override
                    public void onAudioJoined(AudioSession provider) {
                        MeetEventBus.PayloadEvent evt = new MeetEventBus.PayloadEvent(1794);
                        MeetEventBus.post(evt);

                    }

                    @Override
                    public void onAudioLeft(AudioSession provider, MeetError error) {
                        Log.e(TAG, "onAudioLeft and error is " + error);
                        voipProvider = null;
                        MeetEventBus.PayloadEvent event = new MeetEventBus.PayloadEvent(1795);
                        event.payload = error;
                        MeetEventBus.post(event);
                    }
                }, new ActionCallback<AudioSession>() {
                    @Override
                    public void onCompleted(AudioSession provider) {
                        // The audio flag is cleared once the join has succeeded.
                        resetAudioOnFlag();
                        voipProvider = (AudioProvider) provider;
                        MeetEventBus.PayloadEvent evt = new MeetEventBus.PayloadEvent(1794);
                        MeetEventBus.post(evt);

                        // Looks up the SDK meet controller by session key to read its proximity
                        // setting.
                        MeetSessionControllerImpl meetController = (MeetSessionControllerImpl)
                                ActionListenerManager.getInstance().getObject(getSessionKey(), "MeetSessionController");

                        if (audioRouter != null) {
                            audioRouter.stop();
                        }

                        // Any previous router is stopped before a new one is made, so only one
                        // router is active at a time.
                        audioRouter = new AudioRouter(BinderAppDelegate.getContext(), true,
                                KeyboardUtils.isTablet
                                        (BinderAppDelegate.getContext()));
                        // Proximity monitoring is on when no controller is registered, or when the
                        // controller allows it.
                        if (meetController == null || meetController.getMeetSessionConfig().isProximityMonitoringEnabled())
                            audioRouter.setProximityListener(MeetManager.this);
                        audioRouter.start(true);
                        // With the speaker off, automatic route switching is also turned off, so
                        // the earpiece route stays.
                        audioRouter.forceSpeakerOn(speakerOn);

                        if (!speakerOn) {
                            audioRouter.setAutoSwitchEnabled(false);
                        }

                        if (audioAutoJoinCallback != null) {
                            audioAutoJoinCallback.onCompleted();
                        }
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        Log.e(TAG, "joinAudioWithVoip failed and error=" + error);
                        resetAudioOnFlag();
                        if (audioAutoJoinCallback != null) {
                            audioAutoJoinCallback.onFailed(error);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isInCall() {
        // A call session from CallSessionManager takes precedence; the UI CallManager is consulted
        // only when that one is absent.
        CallSession session = CallSessionManager.getInstance().getCallSession();
        boolean isInCall;
        if (session != null) {
            isInCall = session.isInCall();
        } else {
            session = CallManager.getInstance().getCallSession();
            isInCall = session != null ? session.isInCall() : false;
        }
        return isInCall;
    }

    public void leaveAudio(ActionCallback<Void> callback) {
        Log.i(TAG, "leaveAudio");
        logToSession("leaveAudio callback=" + callback);
        // The router is stopped before VoIP is quit.
        if (audioRouter != null) {
            audioRouter.stop();
            audioRouter = null;
        }
        AudioSession voipProvider = getVoipProvider();
        // The field is cleared and event 1795 is posted without waiting for the quit result; the
        // callback gets that result later. With no VoIP session the callback completes at once.
        if (voipProvider != null) {
            voipProvider.quitVoip(callback);
            this.voipProvider = null;
            MeetEventBus.post(new MeetEventBus.PayloadEvent(1795));
        } else {
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }

    public void joinChat() {
        // Does nothing without a session or when chat is already joined; chatProvider is set only
        // in the completion callback.
        if (getSessionProvider() == null) {
            Log.e(TAG, "Session not joined and join chat failed!");
            return;
        }
        if (chatProvider != null) {
            Log.e(TAG, "Already joined chat and join chat failed!");
            return;
        }
        try {
            getSessionProvider().joinChat(new ChatSession.ChatListener() {

                @Override
                public void onMessagesReceived(ChatSession provider, List<ChatMessage> messages) {
                    // Counts only messages with a sender other than this client. For example,
                    // three messages with one of them your own add 2. Event 2058 is posted even
                    // when messages is null.
                    if (messages != null) {
                        for (ChatMessage msg : messages) {
                            MeetRoster sender = msg.getSender();

                            if (sender != null && !sender.isMyself()) {
                                unreadMessageCount.incrementAndGet();
                            }
                        }
                    }

                    MeetEventBus.DataEvent evt = new MeetEventBus.DataEvent(2058);
                    evt.payload = messages;
                    MeetEventBus.post(evt);
                }

                @Override
                public void onMessagesDeleted(ChatSession provider, List<ChatMessage> messages) {
                    // Deletions are passed on as event 2060 without touching the unread count.
                    MeetEventBus.DataEvent evt = new MeetEventBus.DataEvent(2060);
                    evt.payload = messages;
                    MeetEventBus.post(evt);
                }
            }, new ActionCallback<ChatSession>() {
                @Override
                public void onCompleted(final ChatSession chatProvider) {
                    Log.i(TAG, "Join chat successfully!");
                    MeetManager.this.chatProvider = chatProvider;
                }

                @Override
                public void onFailed(final MeetError error) {
                    Log.e(TAG, "Join chat failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void joinVideo(final ActionCallback<Void> callback) {
        // Error 274 without a session. If video is already joined, the call only completes.
        if (getSessionProvider() == null) {
            Log.e(TAG, "Session not joined, join video failed!");
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(274));
            }
            return;
        }
        if (!isVideoJoined()) {
            // The video view is created lazily and kept across joins until leaveVideo or reset.
            if (videoView == null)
                videoView = new MainScreenView(BinderAppDelegate.getContext());
            try {
                // Marked as joining before the request, so checkToJoinOrLeaveVideo does not ask
                // for a second join while this one is in flight.
                videoStatus = VideoStatus.VideoStatusJoining;
                getSessionProvider().joinVideo(videoView, new ActionCallback<VideoSession>() {
                    @Override
                    public void onCompleted(VideoSession videoProvider) {
                        // On success the app video listener is told, the provider is stored and
                        // event 1033 is posted with TRUE.
                        videoStatus = VideoStatus.VideoStatusJoined;
                        if (AppSession.getVideoStatusListener() != null) {
                            AppSession.getVideoStatusListener().onVideoJoined();
                        }
                        MeetManager.this.videoProvider = (VideoProvider) videoProvider;
                        MeetEventBus.EntityEvent event = new MeetEventBus.EntityEvent(1033);
                        event.payload = Boolean.TRUE;
                        MeetEventBus.post(event);

                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        // A failure or an exception puts the status back to Unspecified, so a
                        // later check may retry.
                        videoStatus = VideoStatus.VideoStatusUnspecified;
                        if (callback != null) {
                            callback.onFailed(error);
                        }
                    }
                });
            } catch (Exception e) {
                videoStatus = VideoStatus.VideoStatusUnspecified;
                e.printStackTrace();
            }
        } else if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public void leaveVideo() {
        // The view is detached first, even when the checks below return early; in that case the
        // status is left unchanged.
        if (videoView != null) {
            videoView.setOwnerView(null);
            videoView = null;
        }
        if (getSessionProvider() == null) {
            Log.e(TAG, "leaveVideo,  mSessionProvider is null");
            return;
        }
        if (getVideoProvider() == null) {
            Log.e(TAG, "leaveVideo failed for video provider is already null!");
            return;
        }
        // The leave is requested without a callback, and the status goes to Left at once, without
        // waiting.
        videoStatus = VideoStatus.VideoStatusLeaving;
        VideoSession videoProvider = getVideoProvider();
        if (videoProvider != null) {
            videoProvider.leave(null);
        }
        this.videoProvider = null;
        videoStatus = VideoStatus.VideoStatusLeft;
        if (AppSession.getVideoStatusListener() != null) {
            AppSession.getVideoStatusListener().onVideoLeft();
        }
        videoOn = false;
        MeetEventBus.EntityEvent event = new MeetEventBus.EntityEvent(1033);
        event.payload = Boolean.FALSE;
        MeetEventBus.post(event);
    }

    private void setCameraNeedsReopen(boolean need) {
        cameraNeedsReopen = need;
    }

    private boolean isCameraNeedsReopen() {
        return cameraNeedsReopen;
    }

    private void setCaptureSourceField(CameraConfig.CameraFacing source) {
        captureSource = source;
    }

    private CameraConfig.CameraFacing getSavedCaptureSource() {
        return captureSource;
    }

    public void turnOnMyVideo(CameraConfig.CameraFacing captureSource,
                              final ActionCallback<Void> callback) {
        Log.i(TAG, "turnOnMyVideo begin");
        if (getSessionProvider() == null) {
            Log.e(TAG, "turnOnMyVideo,  mSessionProvider is null");
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(274));
            }
            return;
        }

        if (getVideoProvider() == null) {
            Log.e(TAG, "Has not joined video yet!");
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(1296));
            }
            return;
        }

        VideoSession videoProvider = getVideoProvider();
        if (videoProvider != null) {
            videoProvider.getCamera().start(captureSource, new ActionCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "turnOnMyVideo successfully!");
                    MeetEventBus.EntityEvent event = new MeetEventBus.EntityEvent(1032);
                    event.payload = Boolean.TRUE;
                    MeetEventBus.post(event);
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e(TAG, "turnOnMyVideo failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                    videoOn = false;
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            });
            // Set right after the start is requested; the failure callback sets it back to false.
            videoOn = true;
        }

    }

    public void turnOffMyVideo(final ActionCallback<Void> callback) {
        // videoOn ends false on every path. The caller's callback goes to the camera stop, while
        // event 1032 with FALSE is posted at once without waiting for it.
        Log.i(TAG, "turnOffMyVideo begin");
        if (getSessionProvider() == null) {
            Log.e(TAG, "turnOffMyVideo, mSessionProvider is null");
            videoOn = false;
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(274));
            }
            return;
        }

        if (getVideoProvider() == null) {
            Log.e(TAG, "turnOffMyVideo, Has not joined video yet!");
            videoOn = false;
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(1296));
            }
            return;
        }
        getVideoProvider().getCamera().stop(callback);
        videoOn = false;
        MeetEventBus.EntityEvent event = new MeetEventBus.EntityEvent(1032);
        event.payload = Boolean.FALSE;
        MeetEventBus.post(event);
        Log.i(TAG, "turnOffMyVideo successfully!");
    }

    private SessionCoreImpl getSessionProvider() {
        return sessionProvider;
    }

    public boolean isVideoJoining() {
        return videoStatus == VideoStatus.VideoStatusJoining;
    }

    /**
     * Based on the provider, not on videoStatus, so it is false while a join is still in flight.
     */
    public boolean isVideoJoined() {
        return videoProvider != null;
    }

    public ScreenShareProvider getScreenShareProvider() {
        return screenShareProvider;
    }

    public boolean hasTelephony() {
        // True only when the telephony setting in the settings2 FeatureFlags is on, the session
        // has at least one phone number, and this client's phone status is still None.
        boolean hasTelephony = false;
        if (getSessionProvider() == null) {
            Log.e(TAG, "Session not joined, hasTelephony failed!");
            return hasTelephony;
        }
        boolean isFeatureEnabled = com.belrazo.binder.ui.settings2.FeatureFlags.getInstance().enableMeetTelephony();
        Log.i(TAG, "telephony feature is enabled? " + isFeatureEnabled);
        if (isFeatureEnabled) {
            if (getSessionProvider().getPhoneNumbers().size() <= 0) {
                Log.w(TAG, "No telephone numbers!");
            } else {
                Log.i(TAG, "telephony status:" + getSessionProvider().getMyself().getPhoneStatus());
                if (getSessionProvider().getMyself().getPhoneStatus() == MeetRoster.PhoneStatus.None)
                    hasTelephony = true;
            }
        }
        return hasTelephony;
    }

    public AudioSession getVoipProvider() {
        return voipProvider;
    }

    public AudioRouter getAudioRouter() {
        return audioRouter;
    }

    public ChatSession getChatProvider() {
        return chatProvider;
    }

    public VideoProvider getVideoProvider() {
        return videoProvider;
    }

    /**
     * Without a session this is a new empty list; otherwise it is the session's participant list
     * as returned.
     */
    public List<MeetRoster> getRosters() {
        return getSessionProvider() == null ? new ArrayList<MeetRoster>() : getSessionProvider()
                .getParticipants();
    }

    /**
     * The following three checks ask whether the session currently has that component running.
     */
    public boolean isAudioConnected() {
        return getSessionProvider() == null ? false : getSessionProvider()
                .hasComponent(MeetErrorSource.ComponentType.Audio);
    }


    public boolean isFilePresenting() {
        return getSessionProvider() == null ? false : getSessionProvider()
                .hasComponent(MeetErrorSource.ComponentType.FilePresenting);
    }

    public boolean isScreenSharing() {
        return getSessionProvider() == null ? false : getSessionProvider()
                .hasComponent(MeetErrorSource.ComponentType.ScreenShare);
    }

    public boolean isSharingStarted() {
        return isFilePresenting() || isScreenSharing();
    }

    public SessionRoster getMyRoster() {
        // Uses getMyself() under rosterLock and reads the field directly.
        synchronized (rosterLock) {
            SessionRoster roster;
            if (sessionProvider == null) {
                Log.e(TAG, "getMyRoster failed for session provider is null!");
                roster = null;
            } else {
                roster = (SessionRoster) sessionProvider.getMyself();
            }
            return roster;
        }
    }

    public Board2 getMeetBinder() {

        Board2 binder;
        if (getSessionProvider() == null) {
            Log.w(TAG, "getBinderObject failed for session provider is null!");
            binder = null;
        } else {
            binder = getSessionProvider().getBinderObject();
        }

        return binder;
    }


    public String getLiveSessionId() {
        // Empty without a session or without an interactor.
        if (getSessionProvider() == null) {
            return "";
        }
        MeetingService liveSessionInteractor = getSessionProvider().getInteractor();
        return liveSessionInteractor != null ? liveSessionInteractor.getSessionId() : "";
    }

    public List<MeetErrorSource.PhoneNumberInfo> getPhoneNumbers() {
        return getSessionProvider() == null ? new ArrayList<MeetErrorSource.PhoneNumberInfo>()
                : getSessionProvider().getPhoneNumbers();
    }

    public boolean hasFilesToSave() {

        boolean hasFiles;
        if (getSessionProvider() == null) {
            Log.w(TAG, "hasFilesToSave return false for session provider is null!");
            hasFiles = false;
        } else {
            hasFiles = getSessionProvider().hasFilesToSave();
        }
        return hasFiles;
    }

    /**
     * when sharing in presenter, we can mute all attendee's audio stream
     */
    public void muteAll(ActionCallback<Void> callback) {
        // These mute calls fail with error 259 without a session, where the share and video
        // methods use 274.
        if (getSessionProvider() == null) {
            Log.w(TAG, "muteAll failed for session provider is null!");
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(259));
            }
        } else {
            getSessionProvider().muteAll(callback);
        }
    }

    /**
     * when sharing in presenter, we can mute one attendee's audio stream
     */
    public void mutePeers(List<MeetRoster> peers, ActionCallback<Void> callback) {
        if (getSessionProvider() == null) {
            Log.w(TAG, "mutePeers failed for session provider is null!");
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(259));
            }
        } else {
            getSessionProvider().mutePeers(peers, callback);
        }
    }

    /**
     * when sharing in presenter, if the attendee audio stream is mute, we can unmute it back
     */
    public void unmutePeers(List<MeetRoster> peers, ActionCallback<Void> callback) {
        if (getSessionProvider() == null) {
            Log.w(TAG, "unmutePeers failed for session provider is null!");
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(259));
            }
        } else {
            getSessionProvider().unmutePeers(peers, callback);
        }
    }

    /**
     * None without a session.
     */
    public MeetErrorSource.RecordingStatus getRecordingStatus() {
        MeetErrorSource.RecordingStatus status;
        if (getSessionProvider() == null) {
            Log.w(TAG, "Get recording status failed for session provider is null!");
            status = MeetErrorSource.RecordingStatus.None;
        } else {
            status = getSessionProvider().getRecordingStatus();
        }
        return status;
    }


    public List<EntityBase> getAllPages() {
        // Null without a session, not an empty list.
        List<EntityBase> list
                = null;
        if (getSessionProvider() == null) {
            Log.w(TAG, "getAllPages failed for session provider is null!");
        } else {
            list = getSessionProvider().getAllPages();
        }

        return list;
    }

    public Bitmap getMonitorBitmap() {

        Bitmap bitmap;
        if (getSessionProvider() == null) {
            Log.w(TAG, "getMonitorBitmap failed for session provider is null!");
            bitmap = null;
        } else {
            bitmap = getSessionProvider().getScreenShareBitmap();
        }

        return bitmap;
    }

    public void setPresenterTo(SessionRoster roster) {
        if (getSessionProvider() == null) {
            Log.w(TAG, "setPresenterTo failed for session provider is null!");
        } else {
            Log.i(TAG, "set presenter to " + roster);
            getSessionProvider().setPresenterTo(roster);
        }
    }

    public void fetchRecordingUrl(ErrorReporter listener) {
        // Without a session the listener is never called.
        if (getSessionProvider() == null) {
            Log.w(TAG, "fetchMeetRecordingPublicViewUrl failed for session provider is null!");
        } else {
            getSessionProvider().fetchRecordingUrl(listener);
        }
    }

    public Page getSharingPage() {

        Page page;
        if (getSessionProvider() == null) {
            Log.w(TAG, "getSharingPage failed for session provider is null!");
            page = null;
        } else {
            page = getSessionProvider().getSharingPage();
        }
        return page;
    }

    /**
     * Must be set before a start or join for auto-join to read it. The reset methods clear fields
     * of this same object, and resetMeetState sets it to null.
     */
    public void setMeetFlags(SessionFlags.MeetFlags flags) {
        Log.i(TAG, "setMeetFlags(), flags={}", flags);
        meetFlags = flags;
    }

    public void setMediaFlags(boolean isAudioOn, boolean isVideoOn) {
        // An attendee without the video broadcast feature never gets video on. isAttendee is false
        // without a session, so before joining the video value passes through unchanged.
        SessionFlags.MeetFlags flags = new SessionFlags.MeetFlags();
        flags.audioOn = isAudioOn;
        if (getInstance().isAttendee() && !FeatureFlags.isVideoBroadcastEnabled()) {
            flags.videoOn = false;
        } else {
            flags.videoOn = isVideoOn;
        }
        getInstance().setMeetFlags(flags);
    }

    public boolean shouldAutoJoinAudio() {
        // With the provider named "Belrazo SDK", media is never joined automatically.
        if ("Belrazo SDK".equals(BinderAppDelegate.getInstance().getBizServerFactory().getProvider().getName())) {
            // Under that provider, neither audio nor video auto-joins, whatever the flags say.
            return false;
        }

        // Explicit meet flags win; without them the feature default for auto-joining VoIP applies.
        return meetFlags != null ? meetFlags.audioOn : FeatureFlags.isAutoJoinVoip();
    }

    public boolean shouldAutoJoinVideo() {
        // The same provider-name check as shouldAutoJoinAudio.
        if ("Belrazo SDK".equals(BinderAppDelegate.getInstance().getBizServerFactory().getProvider().getName())) {
            return false;
        }

        return meetFlags != null ? meetFlags.videoOn : FeatureFlags.isAutoStartVideo();
    }

    /**
     * Changes meetFlags in place. Without flags it has no effect, and the feature defaults keep
     * applying.
     */
    private void resetAudioOnFlag() {
        if (meetFlags != null) {
            Log.i(TAG, "reset 'audio on' flag.");
            meetFlags.audioOn = false;
        }
    }

    private void resetVideoOnFlag() {
        if (meetFlags != null) {
            Log.i(TAG, "reset 'video on' flag.");
            meetFlags.videoOn = false;
        }
    }

    public boolean isMeetTelephonyEnabled() {
        return FeatureFlags.isTelephonyEnabled();
    }

    public void turnOnCamera(final int cameraId, final ActionCallback<Void> callback) {
        // A cameraId of -1 fails with an inline error of code 2.
        if (cameraId == -1) {
            logToSession("<cameraId> invalid!");
            if (callback != null) {
                callback.onFailed(new MeetError() {
                    @Override
                    public int getCode() {
                        return 2;
                    }

                    @Override
                    public String getMessage() {
                        return "<cameraId> invalid!";
                    }
                });
            }
        } else if (isVideoJoined()) {
            // The id is used as an index into CameraFacing.values(), so it must be smaller than
            // the number of facings or the lookup throws ArrayIndexOutOfBoundsException. A missing
            // callback is replaced by one that only logs.
            turnOnMyVideo(CameraConfig.CameraFacing.values()[cameraId], callback == null ? new ActionCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "turnOnMyVideo(), success");
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e(TAG, "turnOnMyVideo(), code={}, message={}", error.getCode(), error.getMessage());
                }
            } : callback);
        } else {
            // When video is not joined yet, video is joined first and the camera starts in the
            // join's completion; a join failure goes to the callback.
            joinVideo(new ActionCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    turnOnMyVideo(CameraConfig.CameraFacing.values()[cameraId],
                            callback != null ? callback : new ActionCallback<Void>() {
                                @Override
                                public void onCompleted(Void response) {
                                    Log.i(TAG, "turnOnMyVideo(), success");
                                }

                                @Override
                                public void onFailed(MeetError error) {
                                    Log.e(TAG, "turnOnMyVideo(), code={}, message={}", error.getCode(), error.getMessage());
                                }
                            });
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e(TAG, "joinVideo(), errorCode={}, errorMessage={}", error.getCode(), error.getMessage());
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            });
        }
    }

    /**
     * get network quality by rosterId
     */
    public AudioSession.NetworkQuality getNetworkQuality(String rosterId) {
        // A roster with no quality report yet reads as Good.
        AudioSession.QosInfo qos = participantQualities.get(rosterId);
        return qos != null ? participantQualities.get(rosterId).quality : AudioSession.NetworkQuality.Good;
    }

    public MainScreenView getVideoView() {
        return videoView;
    }

    public void setRecordingStatus(SessionCore.RecordState newStatus) {
        Log.i(TAG, "setRecordingStatus(), newStatus=" + newStatus);
        // Each state maps to one session call made with no callback; other states are ignored.
        if (getSessionProvider() == null) {
            Log.w(TAG, "setRecordingStatus(), session provider cannot be null!");
            return;
        }

        if (newStatus == SessionCore.RecordState.STARTED) {
            getSessionProvider().startRecording(null);
        } else if (newStatus == SessionCore.RecordState.RESUMED) {
            getSessionProvider().resumeRecording(null);
        } else if (newStatus == SessionCore.RecordState.PAUSED) {
            getSessionProvider().pauseRecording(null);
        } else if (newStatus == SessionCore.RecordState.STOPPED) {
            getSessionProvider().stopRecording(null);
        }
    }

    public String getSessionKey() {
        // Empty without a session, never null.
        return getSessionProvider() == null ? "" : getSessionProvider().getSessionKey();
    }

    public String getMeetUrl() {
        String url;
        // Null without a session. Otherwise it is the server URL and the session key joined by
        // "/", so server S and key 123 give "S/123".
        if (getSessionProvider() == null) {
            Log.e(TAG, "getMeetUrl failed for session provider is null!");
            return null;
        }
        url = String.format("%s/%s", BinderAppDelegate.getInstance().getServerUrl(), getSessionProvider().getSessionKey());
        return url;
    }

    public void retrieveMeetBinder(String sessionKey, boolean fresh,
                                    final Callbacks.Callback<Board> callback) {
        // An empty key returns without calling the callback, and so does a missing client.
        if (StringUtils.isEmpty(sessionKey)) {
            Log.w(TAG, "retrieveMeetBinder(), <sessionKey> cannot be empty!");
            return;
        }

        final IsdkClient binderSdk = ClientProvider.getInstance();
        if (binderSdk != null) {
            ApiRequest req = new ApiRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
            // Each request gets a random UUID as its request id, with the meet key and whether to
            // fetch the latest copy.
            req.setRequestId(UUID.randomUUID().toString());
            req.setUserId(binderSdk.getUserId());
            req.addParam("meet_key", sessionKey);
            req.addParam("fetch_latest", Boolean.valueOf(fresh));

            Log.i(TAG, "retrieveMeetBinder(), req={}", req);

            binderSdk.sendRequest(req, new IsdkClient.RequestCallback() {
                @Override
                public void onResponse(ApiResponse response, String requestId) {
                    // A success builds a Board holding only the item id from the "id" field and
                    // the current user id as object id. A success with no data completes with
                    // null, and any other code goes to onError.
                    if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                        Board meet = null;
                        JsonWrapper data = response.getData();
                        if (data != null) {
                            meet = new Board();
                            meet.setItemId(data.getString("id"));
                            meet.setObjectId(binderSdk.getUserId());
                        }

                        if (callback != null) {
                            callback.onCompleted(meet);
                        }
                    } else if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            });
        } else {
            Log.e(TAG, "Binder SDK is not ");
        }
    }

    public void resetMeetState() {
        // Cancels the toast and forgets its history, so the next meet's toasts are not suppressed.
        if (toast != null) {
            toast.cancel();
        }
        toast = null;
        lastToastTime = 0;
        lastToastText = null;
        // The video view is detached and dropped; the next joinVideo creates a fresh one.
        if (videoView != null) {
            videoView.setOwnerView(null);
            videoView = null;
        }

        audioCallManager = null;

        // The flags are cleared before meetFlags itself is set to null, so an object handed in by
        // a caller also ends up with audio and video off.
        resetVideoOnFlag();
        resetAudioOnFlag();

        // The meet service is told to end only when the meet service feature is enabled.
        if (com.belrazo.binder.ui.config.FeatureFlags.getInstance().isEnabled(R.bool.enable_meet_service)) {
            stopMeetService();
        }

        videoOn = false;
        speakerNotificationsEnabled = false;
        meetFlags = null;
        tags = null;
        MeetTags.getInstance().reset();
        participantQualities.clear();
        videoStatus = VideoStatus.VideoStatusUnspecified;
        // Clearing these lets the next meet's expiry warning and expiry notice fire again.
        expiredNotified = false;
        expiryWarningSent = false;

        // Component sessions are dropped without calling their leave or stop methods.
        chatProvider = null;
        voipProvider = null;
        if (audioRouter != null) {
            audioRouter.stop();
            audioRouter = null;
        }
        // Releases the wake lock while it still exists; the block below releases it again if held
        // and sets it to null.
        releaseWakeLock();
        videoProvider = null;

        screenShareProvider = null;
        filePresentingProvider = null;

        cameraNeedsReopen = false;
        // The saved camera goes back to the front facing.
        captureSource = CameraConfig.CameraFacing.Front;

        // After this, isMeetInProgress is false and the app-state listener and any waiting join
        // are gone.
        sessionProvider = null;
        eventRegistry.unregister(this);
        pendingJoin = null;

        setLegacyEnabled(false);
        resetUnreadMessageCount();
        orgInvitees.clear();

        // Any throwable from the release is logged, and the finally block always drops the lock.
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Throwable e) {
                Log.e(TAG, "failed to release wake lock: e={}", e);
            } finally {
                wakeLock = null;
            }
        }
        powerManager = null;
        proximityEnabled = true;
        reconnectPending = false;
        proximityEnabled = false;
        // Call mode is cleared so isCallMode stays false until the next start.
        callMode = false;
    }

    public void startScreenShare(final ActionCallback<Void> callback) {
        // Error 274 without a session and error 514 when a share is already held.
        if (getSessionProvider() == null) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(274));
            }
            return;
        }

        if (getScreenShareProvider() != null) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(514));
            }
            return;
        }

        try {
            Log.i(TAG, "start screen share begin.");
            // Both disconnect and stop go to onScreenShareStopped, which clears the shared state
            // once.
            getSessionProvider().startScreenShare(new ScreenShareSession.ScreenShareListener() {
                @Override
                public void onScreenShareDisconnected(ScreenShareSession provider, MeetError error) {
                    Log.e(TAG, "startScreenShare=>onScreenShareDisconnected and error is "
                            + error);
                    MeetManager.this.onScreenShareStopped();
                }

                @Override
                public void onScreenShareStopped(ScreenShareSession provider) {
                    Log.i(TAG, "startScreenShare->onScreenShareStopped ");
                    MeetManager.this.onScreenShareStopped();
                }
            }, new ActionCallback<ScreenShareSession>() {
                @Override
                public void onCompleted(final ScreenShareSession screenShareProvider) {
                    // The callback runs first; then the presenter flag is set before the provider
                    // is stored, so a later stop knows this client was presenting.
                    Log.i(TAG, "startScreenShare successfully!");
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                    isSharingAsPresenter = true;
                    onScreenShareStarted(screenShareProvider);
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.i(TAG, "startScreenShare failed error=" + error);
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    // If the start failed while someone else is sharing and this client is not the
                    // presenter, it joins that share as a viewer.
                    if (isScreenSharing() && !isPresenter()) {
                        joinScreenShare(null);
                    }
                }
            });

            // Runs right after the start request, not after it completes, so it takes effect only
            // if the session already exposes a screen share provider at that point.
            if (getSessionProvider().getScreenShareProvider() != null) {
                getSessionProvider().getScreenShareProvider().setIgnoredViews(floatingViewClassNames);
                getSessionProvider().getScreenShareProvider().setScreenShareListener(screenShareListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onScreenShareStarted(final ScreenShareSession screenShareProvider) {
        // The first provider wins; a second start report is logged and ignored.
        if (this.screenShareProvider != null) {
            Log.w(TAG, "screenshareStarted but mScreenShareProvider is not null!");
            return;
        }

        this.screenShareProvider = (ScreenShareProvider) screenShareProvider;
        MeetEventBus.QuadEvent event = new MeetEventBus.QuadEvent(519);
        MeetEventBus.post(event);
    }

    private void onScreenShareStopped() {
        // Does nothing when no share is held, so duplicate stop reports post event 520 only once.
        if (screenShareProvider != null) {
            screenShareProvider = null;
            MeetEventBus.QuadEvent event = new MeetEventBus.QuadEvent(520);
            MeetEventBus.post(event);
            Log.i(TAG, "screenshareStopped: mIsPresenter={}", isSharingAsPresenter);
            // When this client was the presenter and the meet is still shown floating, a line is
            // logged to the server and the view switches to full screen.
            if (isSharingAsPresenter) {
                Log.i(TAG, "screenshareStopped: meet ended? "
                        + !isMeetInProgress());
                if (MeetFloatingManager.getInstance().isFloating()
                        && MeetManager.isMeetInProgress()) {
                    getSessionProvider().postServerLog(TAG, "onScreenShareStopped need switch to FullScreen ");
                    MeetFloatingManager.getInstance().switchToFullScreen();
                }
            }
            isSharingAsPresenter = false;
        }
    }

    public void stopScreenShare(final ActionCallback<Void> callback) {
        if (getSessionProvider() == null) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(274));
            }
            Log.e(TAG, "Not in session, stop screen share failed!");
            return;
        }

        if (getScreenShareProvider() == null) {
            // Without a share the call just completes.
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        // Error 260 counts as success. The local share state is cleared at once, below, without
        // waiting for the stop result.
        getScreenShareProvider().stopShare(new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "Stop screen share successfully!");
                if (callback != null) {
                    callback.onCompleted(null);
                }

            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "Stop screen share failed and error code is " + error.getCode()
                        + ", error message is " + error.getMessage());
                if (error.getCode() == 260) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            }
        });
        onScreenShareStopped();
    }

    public void forceEndScreenShare(final ActionCallback<Void> callback) {
        if (getSessionProvider() == null) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(274));
            }
            Log.e(TAG, "Not in session, force end screen share failed!");
            return;
        }

        // Without a share the call just completes.
        if (getScreenShareProvider() == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        // Unlike stopScreenShare, the local state is cleared only on success or error 260; any
        // other failure keeps the provider.
        getScreenShareProvider().forceEndShare(new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                onScreenShareStopped();
                Log.i(TAG, "Force end screen share successfully!");
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "Force end screen share failed and error code is " + error.getCode()
                        + ", error message is " + error.getMessage());
                if (error.getCode() == 260) {
                    onScreenShareStopped();
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            }
        });
    }


    /**
     * Attendee joins to the screenshare session created by presenter.
     */
    public void joinScreenShare(final ActionCallback<Void> callback) {
        if (getSessionProvider() == null) {
            Log.e(TAG, "Failed to join screen share for has not joined session yet!");
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(274));
            }
            return;
        }

        // An existing share is reported as success. Unlike startScreenShare, no views are set to
        // be ignored here.
        if (getScreenShareProvider() != null) {
            Log.w(TAG, "Join screen share failed for we has joined screen share already!");
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        try {
            Log.i(TAG, "join screen share begin!");
            getSessionProvider().joinScreenShare(new ScreenShareSession.ScreenShareListener() {
                @Override
                public void onScreenShareDisconnected(ScreenShareSession provider, MeetError error) {
                    Log.e(TAG, "join screen share=>screen share disconnected and error is "
                            + error);
                    MeetManager.this.onScreenShareStopped();
                }

                @Override
                public void onScreenShareStopped(ScreenShareSession provider) {
                    Log.i(TAG, "join screen share=>screen share stopped!");
                    MeetManager.this.onScreenShareStopped();
                }
            }, new ActionCallback<ScreenShareSession>() {
                @Override
                public void onCompleted(ScreenShareSession screenShareProvider) {
                    Log.i(TAG, "Join screen share successfully!");
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                    onScreenShareStarted(screenShareProvider);
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e(TAG, "Join screen failed and error code is " + error.getCode()
                            + ", error message is " + error.getMessage());
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            });

            if (getSessionProvider().getScreenShareProvider() != null) {
                getSessionProvider().getScreenShareProvider().setScreenShareListener(screenShareListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses the share; resumeScreenShare resumes it.
     */
    public void pauseScreenShare(boolean notifyDSServer) {
        // Pauses only when the session reports a running share and this client holds one; the
        // pause is made with no callback.
        if (isScreenSharing()
                && (getScreenShareProvider() != null)) {
            getScreenShareProvider().pauseShare(notifyDSServer, null);
        }
    }

    /**
     * Writes one tag on the meet binder. The cached tags are dropped once it is written, so
     * getMeetTag reads it back. Does nothing without a session.
     */
    public void setMeetTag(String tagKey, String value) {
        // An empty key is rejected. The cached tags are cleared only when the write succeeds; a
        // failure is just logged.
        if (getSessionProvider() == null || TextUtils.isEmpty(tagKey)) {
            return;
        }
        HashMap<String, String> tagsMap = new HashMap<String, String>();
        tagsMap.put(tagKey, value);
        new BinderManager(getSessionProvider().getBinderObject()).createTags(tagsMap, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                tags = null;
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "setMeetTag(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Posts the session's lock state as event 267, the same event a lock change posts. Does
     * nothing without a session.
     */
    public void queryLockStatus() {
        if (getSessionProvider() != null) {
            sessionStateListener.onLockStatusChanged(getSessionProvider().isHostLocked());
        }
    }

    /**
     * True while the session was started as a call (call mode, an audio call or a PBX call).
     */
    public boolean isCallMode() {
        // After a failed open callMode can still be set, but with no session this returns false.
        return getSessionProvider() != null && callMode;
    }

    /**
     * Sharing is held by the presenter: no setting of this client opens it to every participant.
     */
    public boolean isEveryoneCanShare() {
        return false;
    }

    /**
     * No setting of this client starts a screen share by itself when the meet screen opens.
     */
    public boolean isAutoStartScreenShare() {
        return false;
    }

    public String getMeetTag(String tagKey, String defValue) {
        // Returns the default without a session or a binder.
        if (getSessionProvider() == null || getMeetBinder() == null) {
            return defValue;
        }

        // The tags are read from the binder once and cached until a setMeetTag write or a reset.
        if (tags == null) {
            tags = getMeetBinder().getTags();
        }
        if (tags == null) {
            return defValue;
        }
        // The first tag with a matching key wins. For example, with tags [a=1, a=2], asking for
        // "a" gives "1", and an absent key gives defValue.
        for (KeyValue tag : tags) {
            if (tag.getKey().equals(tagKey)) {
                defValue = tag.getValue();
                break;
            }
        }
        return defValue;
    }

    /**
     * Apply settings in meet widget to binder api.
     */
    public void applyMeetTags() {
        if (getSessionProvider() == null) {
            return;
        }

        // Writes through a new BinderManager on the session's binder.
        Board2 binderObject = getSessionProvider().getBinderObject();
        BinderService3 binderInteractor = new BinderManager(binderObject);
        MeetTags.TagFlags meetTagFlags = MeetTags.getInstance().getTagFlags();
        HashMap<String, String> tagsMap = new HashMap<String, String>();

        // In each flag a value of 2 means "not set", and that tag is skipped. For this field and
        // most others, 1 writes "1" and any other value writes "0".
        if (meetTagFlags.withoutShareFile != 2) {
            tagsMap.put("MEET_WITHOUT_SHARE_FILE", meetTagFlags.withoutShareFile == 1 ? "1"
                    : "0");
        }
        if (meetTagFlags.withoutSharing != 2) {
            tagsMap.put("MEET_WITHOUT_SHARING", meetTagFlags.withoutSharing == 1 ? "1"
                    : "0");
        }
        if (meetTagFlags.attendeeWithoutAnnotate != 2) {
            tagsMap.put("MEET_ATTENDEE_WITHOUT_ANNOTATE", meetTagFlags.attendeeWithoutAnnotate == 1 ? "1"
                    : "0");
        }
        if (meetTagFlags.withoutInvite != 2) {
            tagsMap.put("MEET_WITHOUT_INVITE", meetTagFlags.withoutInvite == 1 ? "1"
                    : "0");
        }
        if (meetTagFlags.withoutVideo != 2) {
            tagsMap.put("MEET_WITHOUT_VIDEO", meetTagFlags.withoutVideo == 1 ? "1"
                    : "0");
        }
        if (meetTagFlags.withoutAudio != 2) {
            tagsMap.put("MEET_WITHOUT_AUDIO", meetTagFlags.withoutAudio == 1 ? "1"
                    : "0");
        }
        if (meetTagFlags.attendeeWithoutInvite != 2) {
            tagsMap.put("MEET_ATTENDEE_WITHOUT_INVITE", meetTagFlags.attendeeWithoutInvite == 1 ? "1"
                    : "0");
        }
        // For this field, and for autoJoinAudio, attendeeAudioMuteOnEntry, hostEnableUnmuteAll and
        // presenterEnableUnmuteAll, the mapping is reversed: 0 writes "1" and 1 writes "0".
        if (meetTagFlags.withoutParticipant != 2) {
            tagsMap.put("MEET_WITHOUT_PARTICIPANT", meetTagFlags.withoutParticipant == 0 ? "1"
                    : "0");
        }
        if (meetTagFlags.autoJoinAudio != 2) {
            tagsMap.put("MEET_AUTO_JOIN_AUDIO", meetTagFlags.autoJoinAudio == 0 ? "1"
                    : "0");
        }
        if (meetTagFlags.attendeeAudioWithoutUnmute != 2) {
            tagsMap.put("MEET_ATTENDEE_AUDIO_WITHOUT_UNMUTE", meetTagFlags.attendeeAudioWithoutUnmute == 1 ? "1"
                    : "0");
        }
        if (meetTagFlags.attendeeAudioMuteOnEntry != 2) {
            tagsMap.put("MEET_ATTENDEE_AUDIO_MUTEONENTRY", meetTagFlags.attendeeAudioMuteOnEntry == 0 ? "1"
                    : "0");
        }
        if (meetTagFlags.attendeeWithoutVideo != 2) {
            tagsMap.put("MEET_ATTENDEE_WITHOUT_VIDEO", meetTagFlags.attendeeWithoutVideo == 1 ? "1"
                    : "0");
        }
        if (meetTagFlags.hostEnableUnmuteAll != 2) {
            tagsMap.put("MEET_HOST_ENABLE_UNMUTE_ALL", meetTagFlags.hostEnableUnmuteAll == 0 ? "1"
                    : "0");
        }
        if (meetTagFlags.presenterEnableUnmuteAll != 2) {
            tagsMap.put("MEET_PRESENTER_ENABLE_UNMUTE_ALL", meetTagFlags.presenterEnableUnmuteAll == 0 ? "1"
                    : "0");
        }
        // Nothing is sent when every flag is 2; the result of the write is ignored.
        if (tagsMap.size() > 0) {
            binderInteractor.createTags(tagsMap, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        }
    }

    public void resumeScreenShare(boolean notifyDSServer) {
        // Resumes only with a session, a running share and a share held locally; the resume is
        // made with no callback.
        if (getSessionProvider() != null && isScreenSharing()
                && getScreenShareProvider() != null) {
            getScreenShareProvider().resumeShare(notifyDSServer, null);
        }
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount.get();

    }

    public void resetUnreadMessageCount() {
        // Sets the count straight back to 0; onMessagesReceived counts up from there.
        unreadMessageCount.set(0);
    }

    private void notifyFileShareJoined() {
        // Posted after every successful file, whiteboard, video, web note, URL, location or agent
        // share, and after a file share join made by checkToJoinFileShare.
        MeetEventBus.QuadEvent event = new MeetEventBus.QuadEvent(517);
        MeetEventBus.post(event);
    }

    private void showToast(String text) {
        // Skips when the current toast is still visible. It also skips when the same non-null text
        // was shown less than 10000 ms ago: text at 0 ms and again at 4000 ms shows once, and at
        // 12000 ms it shows again. Time and text are recorded only when a toast is actually shown.
        if (toast != null && toast.getView() != null && toast.getView().isShown()) {
            Log.w(TAG, "showToast: already showing!");
            return;
        } else {
            if (text != null && StringUtils.equals(text, lastToastText)
                    && System.currentTimeMillis() - lastToastTime < 10000) {
                Log.w(TAG, "showToast: too short!");
                return;
            }
        }
        lastToastTime = System.currentTimeMillis();
        lastToastText = text;
        toast = Toast.makeText(BinderAppDelegate.getContext(),
                text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void startShareExistedFiles(final ActionCallback<Void> callback) {
        // Error 274 without a session. File presenting is joined first if needed, then the
        // existing files are shared. There is no presenter check on this path.
        Log.d(TAG, "startShareExistedFiles");
        if (getSessionProvider() == null) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(274));
            }
            return;
        }
        if (getFilePresentingProvider() == null) {
            joinFileShare(new ActionCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "Start share existed files, join file share successfully!");
                    shareExistingFiles(callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e(TAG, "start share existed files failed, " +
                            "join file share failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                }
            });
        } else {
            shareExistingFiles(callback);
        }
    }

    /**
     * Called only once file presenting is joined, because it reads the provider directly.
     */
    private void shareExistingFiles(final ActionCallback<Void> callback) {
        getFilePresentingProvider().shareExistingFiles(new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
                notifyFileShareJoined();
            }

            @Override
            public void onFailed(MeetError error) {
                if (callback != null) {
                    callback.onFailed(error);

                }
            }
        });
    }

    public void startShareWhiteBoard(final String fileName, final ActionCallback<Void> callback) {
        // The same join-then-share pattern as the other share starts; the whiteboard is sized to
        // the screen.
        Log.d(TAG, "startShareWhiteBoard");
        if (getSessionProvider() == null) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(274));
            }
            return;
        }
        if (getFilePresentingProvider() == null) {
            joinFileShare(new ActionCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "Start share WhiteBoard, join file share successfully!");
                    // Index 0 of the screen size is passed as the width and index 1 as the height.
                    int[] screenSize = KeyboardUtils.getScreenSize(application);
                    startWhiteBoardShare(screenSize[0], screenSize[1], fileName, callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e(TAG, "start share WhiteBoard failded, " +
                            "join file share failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                }
            });
        } else {
            int[] screenSize = KeyboardUtils.getScreenSize(application);
            startWhiteBoardShare(screenSize[0], screenSize[1], fileName, callback);
        }
    }

    private void startWhiteBoardShare(long width, long height, String fileName,
                                      final ActionCallback<Void> callback) {
        getFilePresentingProvider().shareWhiteBoard(width, height, fileName, new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
                notifyFileShareJoined();
            }

            @Override
            public void onFailed(MeetError error) {
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }


    public void startShareWithFile(final String filePath, final ActionCallback<Void> callback) {
        // An invalid file path fails first with error 772, before the session check (274).
        Log.d(TAG, "startShareWithFile");
        if (FeedUtils.isInvalidFilePath(filePath)) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(772));
            }
            return;
        }

        if (getSessionProvider() == null) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(274));
            }
            return;
        }
        if (getFilePresentingProvider() == null) {
            joinFileShare(new ActionCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "Start share files, join file share successfully!");
                    shareFile(filePath, callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e(TAG, "start share files failded, " +
                            "join file share failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                }
            });
        } else {
            shareFile(filePath, callback);
        }
    }

    private void shareFile(String filePath, final ActionCallback<Void> callback) {
        getFilePresentingProvider().shareFile(filePath, new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
                notifyFileShareJoined();
            }

            @Override
            public void onFailed(MeetError error) {
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }


    /**
     * Validates the path first (772), then the session (274). The video dimensions, background,
     * thumbnail and length are passed through unchanged.
     */
    public void startShareVideoFile(final String filePath, final String fileName, final long width,
                                    final long height, final String backgroupPath,
                                    final String thumbnailPath, final long length,
                                    final ActionCallback<Void> callback) {
        Log.d(TAG, "startShareVideoFile");
        if (FeedUtils.isInvalidFilePath(filePath)) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(772));
            }
            return;
        }
        if (getSessionProvider() == null) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(274));
            }
            return;
        }
        if (getFilePresentingProvider() == null) {
            joinFileShare(new ActionCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "Start share video file, join file share successfully!");
                    shareVideoFile(filePath, fileName, width, height, backgroupPath, thumbnailPath, length, callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e(TAG, "start share video file failded, " +
                            "join file share failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                }
            });
        } else {
            shareVideoFile(filePath, fileName, width, height, backgroupPath, thumbnailPath, length, callback);
        }
    }

    private void shareVideoFile(String filePath, String fileName, long width,
                                long height, String backgroupPath, String thumbnailPath,
                                long length, final ActionCallback<Void> callback) {
        getFilePresentingProvider().
                shareVideoFile(filePath, fileName, width, height, backgroupPath, thumbnailPath,
                        length, new ActionCallback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                if (callback != null) {
                                    callback.onCompleted(null);
                                }
                                notifyFileShareJoined();
                            }

                            @Override
                            public void onFailed(MeetError error) {
                                if (callback != null) {
                                    callback.onFailed(error);
                                }
                            }
                        });
    }

    public void startShareBinderFiles(final String binderId,
                                      final List<BinderFile> files,
                                      final ActionCallback<Void> callback) {
        // Error 274 without a session; the binder id and files go unchanged to the file presenting
        // session.
        Log.d(TAG, "startShareBinderFiles");
        if (getSessionProvider() == null) {
            Log.e(TAG, "startShareBinderFiles sessionProvider is invalid");
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(274));
            }
            return;
        }
        if (getFilePresentingProvider() == null) {
            joinFileShare(new ActionCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "Start share binder files, join file share successfully!");
                    shareBinderFiles(binderId, files, callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e(TAG, "start share binder files failded, " +
                            "join file share failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                }
            });
        } else {
            shareBinderFiles(binderId, files, callback);
        }
    }

    private void shareBinderFiles(String binderId, List<BinderFile> files, final ActionCallback<Void> callback) {
        getFilePresentingProvider().shareBinderFiles(binderId, files, new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
                notifyFileShareJoined();
            }

            @Override
            public void onFailed(MeetError error) {
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }


    public void startShareWebNote(final String filePath, final String fileName, final ActionCallback<Void> callback) {
        // Validates the path (772), then the session (274), then joins file presenting if needed.
        Log.d(TAG, "startShareWebNote");
        if (FeedUtils.isInvalidFilePath(filePath)) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(772));
            }
            return;
        }
        if (getSessionProvider() == null) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(274));
            }
            return;
        }
        if (getFilePresentingProvider() == null) {
            joinFileShare(new ActionCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "Start share web note, join file share successfully!");
                    shareWebNote(filePath, fileName, callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e(TAG, "start share web note failded, " +
                            "join file share failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                }
            });
        } else {
            shareWebNote(filePath, fileName, callback);
        }
    }

    private void shareWebNote(String filePath, String fileName, final ActionCallback<Void> callback) {
        getFilePresentingProvider().shareWebNote(filePath, fileName, new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
                notifyFileShareJoined();
            }

            @Override
            public void onFailed(MeetError error) {
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    public void startShareUrlFile(final String url, final String fileName, final ActionCallback<Void> callback) {
        // No path check here; the URL is passed as it is after the session check.
        Log.d(TAG, "startShareUrlFile");
        if (getSessionProvider() == null) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(274));
            }
            return;
        }
        if (getFilePresentingProvider() == null) {
            joinFileShare(new ActionCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "Start share url files, join file share successfully!");
                    shareUrlFile(url, fileName, callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e(TAG, "start share url files failded, " +
                            "join file share failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                }
            });
        } else {
            shareUrlFile(url, fileName, callback);
        }
    }

    private void shareUrlFile(String url, String fileName, final ActionCallback<Void> callback) {
        getFilePresentingProvider().shareUrlFile(url, fileName, new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
                notifyFileShareJoined();
            }

            @Override
            public void onFailed(MeetError error) {
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    public void startShareGeoLocation(final String path, final String fileName, final long width,
                                      final long height, final String thumbnailPath,
                                      final Map<String, String> tags,
                                      final ActionCallback<Void> callback) {
        // No path check; the size, thumbnail and tags go unchanged to the file presenting session.
        Log.d(TAG, "startShareGeoLocation");
        if (getSessionProvider() == null) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(274));
            }
            return;
        }

        if (getFilePresentingProvider() == null) {
            joinFileShare(new ActionCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "Start share geo location, join file share successfully!");
                    shareGeoLocation(path, fileName, width, height, thumbnailPath, tags, callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e(TAG, "start share geo location failded, " +
                            "join file share failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                }
            });
        } else {
            shareGeoLocation(path, fileName, width, height, thumbnailPath, tags, callback);
        }
    }

    private void shareGeoLocation(String path, String fileName, long width,
                                  long height, String thumbnailPath,
                                  Map<String, String> tags,
                                  final ActionCallback<Void> callback) {
        getFilePresentingProvider().shareGeoLocation(path, fileName, width, height, thumbnailPath, tags,
                new ActionCallback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                        notifyFileShareJoined();
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        if (callback != null) {
                            callback.onFailed(error);
                        }
                    }
                });
    }

    public void startShareAgentFiles(final Device agent, final FileEntry entry,
                                     final ActionCallback<Void> callback) {
        // Error 274 without a session, then the usual join-then-share step for an agent's file
        // entry.
        Log.d(TAG, "startShareAgentFiles");
        if (getSessionProvider() == null) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(274));
            }
            return;
        }
        if (getFilePresentingProvider() == null) {
            joinFileShare(new ActionCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "Start share agent files, join file share successfully!");
                    shareAgentFiles(agent, entry, callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e(TAG, "start share agent files failded, " +
                            "join file share failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                }
            });
        } else {
            shareAgentFiles(agent, entry, callback);
        }
    }

    private void shareAgentFiles(Device agent, FileEntry entry, final ActionCallback<Void> callback) {
        getFilePresentingProvider().shareAgentFiles(agent, entry, new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
                notifyFileShareJoined();
            }

            @Override
            public void onFailed(MeetError error) {
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    public void stopFileShare(final ActionCallback<Void> callback) {
        // Error 274 without a session; without file presenting the call just completes.
        if (getSessionProvider() == null) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(274));
            }
            return;
        }

        if (getFilePresentingProvider() == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        // Error 260 counts as success. The provider is cleared at once, below, without waiting for
        // the stop result.
        getFilePresentingProvider().stop(new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                if (error.getCode() == 260) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            }
        });
        filePresentingProvider = null;
    }

    public void forceStopFileShare(final ActionCallback<Void> callback) {
        if (getSessionProvider() == null) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(274));
            }
            return;
        }

        if (getFilePresentingProvider() == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        // Unlike stopFileShare, the provider is cleared only on success or error 260; other
        // failures keep it.
        getFilePresentingProvider().forceStop(new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                filePresentingProvider = null;
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                if (error.getCode() == 260) {
                    filePresentingProvider = null;
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            }
        });
    }

    public void joinFileShare(final ActionCallback<Void> callback) {
        Log.d(TAG, "joinFileShare start");
        if (getSessionProvider() == null) {
            Log.e(TAG, "Join file presenting failed for has not joined session yet!");
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(274));
            }
            return;
        }
        // An existing file presenting session is logged to the server and reported as success.
        if (getFilePresentingProvider() != null) {
            Log.w(TAG, "Join file presenting failed for has joined file presenting already!");
            getSessionProvider().postServerLog(TAG, "joinFileShare start, filePresentingProvider isn't null");
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        try {
            // When presenting stops, the provider is cleared and event 518 is posted.
            getSessionProvider().joinFilePresenting(new FilePresentingSession.FilePresentingListener() {
                @Override
                public void onFilePresentingStopped(FilePresentingSession provider) {
                    filePresentingProvider = null;
                    MeetEventBus.QuadEvent event = new MeetEventBus.QuadEvent(518);
                    MeetEventBus.post(event);
                }
            }, new ActionCallback<FilePresentingSession>() {
                        @Override
                        public void onCompleted(final FilePresentingSession filePresentingProvider) {
                            Log.i(TAG, "Join file presenting successfully!");
                            // The file and tool listeners are attached before the callback, so
                            // events raised by the caller's next share call are not lost.
                            MeetManager.this.filePresentingProvider = (FilePresentingProvider2) filePresentingProvider;
                            ((FilePresentingProvider2) filePresentingProvider).setFileShareListener(fileShareListener);
                            filePresentingProvider.getToolProvider().setToolListener(annotationToolListener);
                            if (callback != null) {
                                callback.onCompleted(null);
                            }

                        }

                        @Override
                        public void onFailed(final MeetError error) {
                            Log.e(TAG, "Join file presenting failed and error code is " + error.getCode()
                                    + ", error message is " + error.getMessage());
                            if (callback != null) {
                                callback.onFailed(error);
                            }

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void logToSession(String message) {
        // Static, and silently drops the message when there is no manager or no session.
        if (instance == null) {
            return;
        }

        SessionCoreImpl sessionProvider = instance.getSessionProvider();
        if (sessionProvider == null) {
            return;
        }

        sessionProvider.postServerLog(TAG, message);
    }

    public FilePresentingProvider2 getFilePresentingProvider() {
        return filePresentingProvider;
    }

    /**
     * lock/unlock web note editing
     */
    public void lockWebEditor(Page page, boolean flag) {
        if (page == null) {
            Log.w(TAG, "lockWebEditor(), <page> cannot be null!");
            return;
        }

        // Each call uses a new PageManager for the page. true requests the editor lock and false
        // removes it, and the results are only logged.
        CommentService interactor = new PageManager();
        interactor.init(page, null);
        if (flag) {
            interactor.requestEditorLock(new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "requestPageEditor(), completed!");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "requestPageEditor(), errorCode={}, message={}", errorCode, message);
                }
            });
        } else {
            interactor.removeEditorLock(new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "removePageEditor(), completed!");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "removePageEditor(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    public void updateWebNote(Page page, String newContent) {
        // A null page or empty content is ignored. The content goes to updateVector with its flag
        // set to true, and the result is only logged.
        if (page == null || StringUtils.isEmpty(newContent)) {
            Log.w(TAG, "updateWebNote(), <page> or <path> cannot be null!");
            return;
        }

        CommentService interactor = new PageManager();
        interactor.init(page, null);
        interactor.updateVector(newContent, true, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "updateVector(), completed!");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updateVector(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    public void startMeetService(Context context) {
        Log.i(TAG, "startMeetService()");

        // Starts MeetService with the START_MEET action.
        Intent intent = new Intent(context, MeetService.class);
        intent.setAction("belrazo.intent.action.START_MEET");
        context.startService(intent);
    }

    public void stopMeetService() {
        Log.i(TAG, "stopMeetService()");

        // Ends the service by sending the END_MEET action through startService; resetMeetState
        // calls this when the meet service feature is on.
        Intent intent = new Intent(BinderAppDelegate.getContext(), MeetService.class);
        intent.setAction("belrazo.intent.action.END_MEET");
        BinderAppDelegate.getContext().startService(intent);
    }

    public static boolean isCurrentMeet(String sessionKey) {
        // The && chain binds before ?:, so an empty key or a missing manager gives false.
        // Otherwise the keys are compared, and "123" against a current key "123" gives true.
        return !TextUtils.isEmpty(sessionKey)
                && instance != null
                && instance.getSessionKey() != null ? TextUtils.equals(instance.getSessionKey(), sessionKey) : false;
    }

    /**
     * Kept as a no-op; resetMeetState still calls it.
     */
    @Deprecated
    public void setLegacyEnabled(boolean isEnabled) {
    }

    public void releaseWakeLock() {
        if (wakeLock != null) {
            // With reference counting off, a single release frees the lock however many acquires
            // came before it.
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
        }
    }

    public void acquireWakeLock() {
        // Acquired with no timeout, only when not already held.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public void saveAndLeaveVoip() {
        // Acts only while this client is in audio. It saves the mute state and the session key to
        // preferences and then leaves audio, so restoreVoip can rejoin the same meet.
        if (getSessionProvider() == null || getSessionProvider().getSessionKey() == null) return;
        MeetRoster myself = getSessionProvider().getMyself();
        if (myself != null) {
            Log.i(TAG, "saveAndLeaveVoip: myself={}", myself);
            if (myself.getAudioStatus() != MeetRoster.VoipStatus.None) {
                PrefUtils.putBoolean("KEY_MEET_SAVED_MUTE_STATUS", myself.getAudioStatus() == MeetRoster.VoipStatus.Mute);
                PrefUtils.putString("KEY_MEET_SAVED_SESSION_ID", getSessionProvider().getSessionKey());
                leaveAudio(null);
            }
        }
    }

    public void restoreVoip() {
        // The saved values are read and removed before the session check, so they are used at most
        // once even when no meet is open.
        boolean isMuted = PrefUtils.getBoolean("KEY_MEET_SAVED_MUTE_STATUS", false);
        String sessionId = PrefUtils.getString("KEY_MEET_SAVED_SESSION_ID", "");
        PrefUtils.remove("KEY_MEET_SAVED_MUTE_STATUS");
        PrefUtils.remove("KEY_MEET_SAVED_SESSION_ID");
        if (getSessionProvider() == null) {
            return;
        }
        Log.i(TAG, "restoreVoip: sessionId={}", sessionId);
        // Rejoins only in the same session and only when not already in audio. The audio mode is
        // first set to normal, then audio joins with the saved mute state and the speaker on.
        if (sessionId != null && !TextUtils.isEmpty(sessionId) && sessionId.equals(getSessionProvider().getSessionKey())) {
            MeetRoster myself = getSessionProvider().getMyself();
            if (myself != null) {
                Log.i(TAG, "restoreVoip: myself={}", myself);
                if (myself.getAudioStatus() == MeetRoster.VoipStatus.None) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    joinAudio(isMuted, true, null);
                }
            }
        }
    }

    public void restoreMeetFlags() {
        // After a suspend the saved values come back; without one, both flags are forced on. Event
        // 1798 is posted either way.
        if (flagsSuspended) {
            SessionFlags.getInstance().getMeetFlags().primaryEnabled = savedPrimaryFlag;
            SessionFlags.getInstance().getMeetFlags().secondaryEnabled = savedSecondaryFlag;
        } else {
            SessionFlags.getInstance().getMeetFlags().primaryEnabled = true;
            SessionFlags.getInstance().getMeetFlags().secondaryEnabled = true;
        }

        flagsSuspended = false;

        MeetEventBus.post(new MeetEventBus.PayloadEvent(1798));
    }

    public void suspendMeetFlags() {
        flagsSuspended = true;

        // A second suspend before restore saves the values the first one had already cleared, so
        // restore then brings back false. Event 1799 follows.
        savedPrimaryFlag = SessionFlags.getInstance().getMeetFlags().primaryEnabled;
        savedSecondaryFlag = SessionFlags.getInstance().getMeetFlags().secondaryEnabled;
        SessionFlags.getInstance().getMeetFlags().primaryEnabled = false;
        SessionFlags.getInstance().getMeetFlags().secondaryEnabled = false;

        MeetEventBus.post(new MeetEventBus.PayloadEvent(1799));
    }

    public boolean isSpeakerNotificationsEnabled() {
        return speakerNotificationsEnabled;
    }

    public void setSpeakerNotificationsEnabled(boolean active) {
        speakerNotificationsEnabled = active;
    }

    private void announceActiveSpeakers(List<MeetRoster> speakers) {
        // Names up to two speakers other than this client. A third one adds "...". [you, A, B, C]
        // gives "A, B..." followed by the "are speaking" text, and [A] gives "A" followed by "is
        // speaking". A list holding only this client shows nothing.
        if (speakers == null || speakers.size() == 0) return;

        StringBuffer active_speakers = new StringBuffer();
        List<String> activeSpeakerNames = new ArrayList<>(2);
        boolean isMoreThanTwoSpeakers = false;
        for (MeetRoster speaker : speakers) {
            if (speaker == null || speaker.isMyself()) continue;
            if (activeSpeakerNames.size() == 2) {  // more than 2 other active speakers exclude ourself
                isMoreThanTwoSpeakers = true;
                break;
            }
            activeSpeakerNames.add(((SessionRoster) speaker).getName());
        }
        if (activeSpeakerNames.size() == 0) return;

        active_speakers.append(StringUtils.join(activeSpeakerNames, ", "));
        if (isMoreThanTwoSpeakers) {
            active_speakers.append("...");
        }
        if (activeSpeakerNames.size() == 1) {
            active_speakers.append(BinderAppDelegate.getBrandedString(R.string._is_speaking));
        } else {
            active_speakers.append(BinderAppDelegate.getBrandedString(R.string._are_speaking));
        }

        if (!StringUtils.isEmpty(active_speakers)) {
            showToast(active_speakers.toString());
        }
    }

    private void announceAudioStatus(SessionRoster roster) {
        // Only for other participants who use VoIP or telephony, while announcements are enabled.
        // In neither session means they left audio; in a session with neither muted means unmuted;
        // anything else means muted.
        if (isSpeakerNotificationsEnabled() && roster != null
                && !roster.isMyself() && roster.isVoipOrTelephony()) {
            if (!roster.isInVoipSession() && !roster.isInTelephonySession()) {

                showToast(BinderAppDelegate.getFormattedString(R.string._left_audio_session, NameUtils.getDisplayName(roster)));
            } else if (!roster.isVoipMuted() && !roster.isTelephoneMuted()) {

                showToast(BinderAppDelegate.getFormattedString(R.string._is_unmuted, NameUtils.getDisplayName(roster)));
            } else {
                showToast(BinderAppDelegate.getFormattedString(R.string._is_muted, NameUtils.getDisplayName(roster)));
            }
        }
    }

    private void announceJoined(SessionRoster roster) {
        // Needs announcements on and an invite state of JOINED. The tip is shown only for another
        // participant who is online and not hidden.
        if (roster == null || !isSpeakerNotificationsEnabled()
                || roster.getInviteResponse() != SessionRoster.InviteState.JOINED) return;
        String name = NameUtils.getDisplayName(roster);
        if (!roster.isMyself()
                && roster.isOnlineNow()
                && !roster.isHidden()) {

            ActivityUtils.showTip(BinderAppDelegate.getContext(),
                    BinderAppDelegate.getFormattedString(R.string._joined_Meet, name), false);
        }
    }

    private void announceLeft(SessionRoster roster) {
        // Same gate as announceJoined, but with no online check, since a leaving participant may
        // already be offline.
        if (roster == null || !isSpeakerNotificationsEnabled()
                || roster.getInviteResponse() != SessionRoster.InviteState.JOINED) return;
        String name = NameUtils.getDisplayName(roster);
        if (!roster.isMyself() && !roster.isHidden()) {
            ActivityUtils.showTip(BinderAppDelegate.getContext(),
                    BinderAppDelegate.getFormattedString(R.string._left_Meet, name), false);
        }
    }



    /************************************** AppStateListener Implements **********************************************/
    @Override
    public void onAppForeground() {
        // Runs only while a session is registered. Video is rejoined when media is ready or a
        // camera reopen is pending; after the join the saved camera restarts, and the pending mark
        // is cleared only if a camera was saved.
        if ((isSessionVideoEnabled() || isCameraNeedsReopen()) && !isVideoJoined()) {
            joinVideo(new ActionCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (isCameraNeedsReopen() && getSavedCaptureSource() != null) {
                        turnOnMyVideo(getSavedCaptureSource(), new ActionCallback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                            }

                            @Override
                            public void onFailed(MeetError error) {
                                Log.e(TAG, "Reopen camera failed after switching from background");
                            }
                        });
                        setCameraNeedsReopen(false);
                    }
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e(TAG, "joinVideo() after switching back from background, errorCode={}, errorMessage={}",
                            error.getCode(), error.getMessage());
                }
            });
        }
    }

    @Override
    public void onAppBackground() {
        // The camera state and source must be saved before leaveVideo, because leaveVideo sets
        // videoOn to false.
        if (isVideoJoined()) {
            if (isMyVideoStarted()) {
                setCaptureSourceField(getCaptureSource());
                setCameraNeedsReopen(true);
            }
            leaveVideo();
        }
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // Only bus event 167 is handled, and it rebuilds the screen share and video connections.
        int id = event.getId();

        switch (id) {
            case 167:
                resetSessionWithNewProxy();
                break;

            default:
                break;
        }

    }

    public void onVideoDisconnected(MeetError error) {
        // The same state cleanup as leaveVideo, without asking the provider to leave and without
        // detaching the video view.
        Log.e(TAG, "VideoDisconnected and error is " + error);
        videoProvider = null;
        videoStatus = VideoStatus.VideoStatusLeft;
        if (AppSession.getVideoStatusListener() != null) {
            AppSession.getVideoStatusListener().onVideoLeft();
        }
        videoOn = false;
        MeetEventBus.EntityEvent event = new MeetEventBus.EntityEvent(1033);
        event.payload = Boolean.FALSE;
        MeetEventBus.post(event);
    }

    private void resetSessionWithNewProxy() {
        Log.i(TAG, "resetSessionWithNewProxy");
        // The screen share is stopped and then rejoined unless this client is the presenter; video
        // is left and then rechecked, which may post a rejoin request.
        if (sessionProvider != null) {
            stopScreenShare(null);
            checkToJoinScreenShare();
            leaveVideo();
            checkToJoinOrLeaveVideo();
        }
    }

    // True for a personal room whose host has not joined yet.
    private boolean isHostAbsent() {
        // A missing session, binder or roster list counts as host present.
        if (sessionProvider == null) {
            return false;
        }

        Board2 meetBinder = sessionProvider.getBinderObject();
        List<MeetRoster> rosters = sessionProvider.getParticipants();
        if (meetBinder == null || rosters == null) {
            return false;
        }

        if (!meetBinder.isPersonalRoom()) {
            return false;
        }

        for (MeetRoster participant : rosters) {
            if (((SessionRoster) participant).isHost()) {
                return false;
            }
        }

        return true;
    }

    public void startLiveSession(Callbacks.Callback<Void> callback) {
        // Without a session nothing happens and the callback is not called; the same holds for
        // stopLiveSession and setRosterPermission.
        if (getSessionProvider() != null)
            getSessionProvider().startLiveSession(callback);
    }

    public void stopLiveSession(Callbacks.Callback<Void> callback) {
        if (getSessionProvider() != null)
            getSessionProvider().stopLiveSession(callback);
    }

    public boolean isMeetRecording() {
        // False without a session.
        return getSessionProvider() != null ? getSessionProvider().isMeetRecording() : false;
    }

    public void setRosterPermission(SessionRoster sessionRoster, Callbacks.Callback<Void> callback) {
        if (getSessionProvider() != null)
            getSessionProvider().setRosterPermission(sessionRoster, callback);
    }

    public long getMeetStartedTimestamp() {
        // Stored only through setMeetStartedTimestamp, and kept across resetMeetState.
        return meetStartedTimestamp;
    }

    public void setMeetStartedTimestamp(long meetStartedTimestamp) {
        this.meetStartedTimestamp = meetStartedTimestamp;
    }

}

/*
 * Sits between a meet screen (MeetView) and the MeetManager singleton: screen actions become
 * MeetManager requests whose callbacks report success or failure back, and events posted on
 * MeetEventBus become view updates. With a CallSession it also listens on the greenrobot EventBus
 * for call state changes and routes hang-up and DTMF through the session. attachView registers for
 * events and detachView or release unregisters; since events can arrive while no view is attached,
 * every view call checks for one. Camera, lock, sharing and timer state are kept here, while most
 * queries go straight to MeetManager.
 */
package com.belrazo.binder.ui.meet;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.belrazo.audio2.AudioRouter;
import com.belrazo.binder.feature.FeatureFlags;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Device;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.call.flow.CallSessionManager;
import com.belrazo.binder.ui.image.ImageSizeUtils;
import com.belrazo.meetsdk.ActionCallback;
import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetErrorSource;
import com.belrazo.meetsdk.session.SessionCore;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.CallState;
import com.squareup.otto.Subscribe;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Presenter of the live meet (and call) screens: it turns the screen's actions into
 * {@link MeetManager} requests and reports failures and state changes back to the
 * {@link MeetView}. Built with a {@link CallSession} it also controls a one-to-one call
 * (DTMF, hang-up) through that session.
 */
public class MeetControlPresenter implements MeetController<Void> {

    /**
     * Null for a meet; when set, endCall and sendDtmf go to it and attachView also registers on
     * EventBus.
     */
    private final CallSession callSession;
    /**
     * Main-thread handler, so timer ticks and their view updates run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MeetView view;

    /**
     * The camera state asked for, set by setCameraOn, startVideo and stopVideo; pauseVideo and
     * resumeVideo act only while it is true.
     */
    private boolean cameraOn;
    private boolean localVideoShown = true;
    private boolean controlsShown = true;
    private boolean sharing;
    /**
     * Follows lock events and lockMeet or unlockMeet; it is only sent to the view, never to
     * MeetManager.
     */
    private boolean meetLocked;
    private boolean autoJoin;
    /**
     * Set by initialize, startMeet and onMeetJoined and cleared when the meet ends or is left;
     * isMeetActive also asks MeetManager.
     */
    private boolean meetActive;
    private int layoutMode;
    /**
     * Either 0 or 1 once switchCamera has run; starts at 0.
     */
    private int cameraId;
    private String title;
    private String name;
    private String avatarUrl;
    private ImageSizeUtils.Options imageOptions;
    private String imageOptionValue;
    /**
     * Wall-clock start in milliseconds; 0 means the timer never started, and getElapsedMillis then
     * returns 0.
     */
    private long timerStartedAt;
    private boolean timerRunning;

    /**
     * Posts itself again every second while timerRunning; an elapsed time of 3725 s is shown as 1
     * h, 2 min, 5 s.
     */
    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            // stopTimer also removes pending callbacks, but this check stops a tick already
            // running from posting again.
            if (!timerRunning) return;
            if (view != null) {
                long s = getElapsedMillis() / 1000;
                view.onTick(s / 3600, (s / 60) % 60, s % 60);
            }
            // Posts again even with no view, so the timer keeps running while detached and a
            // re-attached view gets the right time at the next tick.
            handler.postDelayed(this, 1000);
        }
    };

    public MeetControlPresenter() {
        this(null);
    }

    public MeetControlPresenter(CallSession callSession) {
        this.callSession = callSession;
    }

    private static MeetManager manager() {
        return MeetManager.getInstance();
    }

    // ---- BasePresenter ----

    @Override
    public void initialize(Void data) {
        // Seeds meetActive from MeetManager, so a screen opened during a meet starts out active.
        meetActive = MeetManager.isMeetInProgress();
    }

    @Override
    public void attachView(MeetView view) {
        this.view = view;
        if (view != null) {
            // MeetEventBus registration happens on every attach; EventBus registration only with a
            // call session, and only once, since greenrobot EventBus throws when an object
            // registers twice.
            MeetEventBus.register(this);
            if (callSession != null && !EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            // A newly attached view at once shows the current audio state and lock indicator.
            refreshUi();
        }
    }

    @Override
    public void detachView() {
        // Unregisters before dropping the view; the timer keeps running, unlike in release.
        unregisterEvents();
        this.view = null;
    }

    @Override
    public void release() {
        stopTimer();
        unregisterEvents();
        view = null;
    }

    private void unregisterEvents() {
        MeetEventBus.unregister(this);
        // Checked first because EventBus registration only happened when a call session exists.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /** State changes of the one-to-one call, reposted by CallSessionManager. */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(CallSessionManager.CallEvent event) {
        // Only CALL_STATE_CHANGED is handled, and its data must be a CallState for the cast to
        // hold.
        if (view != null && event.getEventType() == CallSessionManager.CallEventType.CALL_STATE_CHANGED) {
            view.onCallStateChanged((CallState) event.getData());
        }
    }

    // ---- meet events (MeetManager posts them on MeetEventBus) ----

    @Subscribe
    public void onSessionEvent(MeetEventBus.SingleEvent event) {
        if (view == null) return;
        if (event.getEventId() == 257) {
            // the meet ended or was left
            meetActive = false;
            stopTimer();
            view.onMeetEnded();
        } else if (event.getEventId() == 267) {
            // Only a payload of Boolean.TRUE locks; false or null unlocks.
            meetLocked = Boolean.TRUE.equals(event.payload);
            view.setLockIndicatorVisible(meetLocked);
        }
    }

    @Subscribe
    public void onRosterEvent(MeetEventBus.EntityEvent event) {
        if (view == null) return;
        switch (event.getEventId()) {
            case 1025:
            case 1026:
            case 1027:
                // These events update the audio button only when they are about this user.
                if (event.entity != null && event.entity.isMyself()) {
                    view.setAudioButtonStatus(event.entity);
                }
                break;
            case 1028:
                // The new role is read back from MeetManager, not taken from the event.
                view.onPresenterAssigned(manager().isPresenter());
                break;
            case 1034:
                view.onHostChanged(manager().isHost());
                break;
            case 1032:
                // A payload of Boolean.TRUE means started; anything else, null included, means
                // stopped.
                if (Boolean.TRUE.equals(event.payload)) view.onMyVideoStarted();
                else view.onMyVideoStopped();
                break;
            case 1033:
                if (Boolean.TRUE.equals(event.payload)) view.onVideoJoined();
                else view.onVideoLeft();
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onAudioEvent(MeetEventBus.PayloadEvent event) {
        if (view == null) return;
        switch (event.getEventId()) {
            case 1794:
                view.hideVoiceProgress();
                // Both of these events hide the progress and refresh the audio button; the second
                // one also reports a MeetError payload.
                view.setAudioButtonStatus(getMyRoster());
                break;
            case 1795:
                view.hideVoiceProgress();
                view.setAudioButtonStatus(getMyRoster());
                if (event.payload instanceof MeetError) view.onMeetError((MeetError) event.payload);
                break;
            case 1800:
                AudioRouter router = manager().getAudioRouter();
                // The speaker state is read back from the router rather than from the event.
                if (router != null) view.onSpeakerChanged(router.isSpeakerOn());
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onRecordingEvent(MeetEventBus.MarkerEvent event) {
        // Handled only when the tag is a RecordingStatus, which the cast needs.
        if (view != null && event.getEventId() == 1281 && event.getTag() instanceof MeetErrorSource.RecordingStatus) {
            view.setRecordingStatus((MeetErrorSource.RecordingStatus) event.getTag());
        }
    }

    @Subscribe
    public void onShareEvent(MeetEventBus.QuadEvent event) {
        if (view == null) return;
        switch (event.getEventId()) {
            case 519:
                view.onScreenShareStarted();
                break;
            case 520:
                view.onScreenShareEnded();
                break;
            case 517:
                view.onFileShareStarted();
                break;
            case 514:
            // Both of these ids end a file share in the view.
            case 518:
                view.onFileShareEnded();
                break;
            default:
                break;
        }
    }

    /** Reports a failed request to the view (when one is attached). */
    private <T> ActionCallback<T> report(final String what) {
        // Shared callback for most requests: success refreshes the audio button whatever the
        // request was, and failure goes to the view's onMeetError.
        return new ActionCallback<T>() {
            @Override
            public void onCompleted(T response) {
                if (view != null) view.setAudioButtonStatus(getMyRoster());
            }

            @Override
            public void onFailed(MeetError error) {
                if (view != null) view.onMeetError(error);
            }
        };
    }

    // ---- state ----

    @Override
    public boolean isMeetActive() {
        // Either source is enough, so startMeet counts before MeetManager reports a meet in
        // progress.
        return meetActive || MeetManager.isMeetInProgress();
    }

    @Override
    public boolean isSessionActive() {
        return manager().isSessionReady();
    }

    @Override
    public boolean isHost() {
        return manager().isHost();
    }

    @Override
    public boolean canControl() {
        return isHost() || manager().isPresenter();
    }

    @Override
    public SessionRoster getMyRoster() {
        return manager().getMyRoster();
    }

    @Override
    public boolean isVideoEnabled() {
        return manager().isSessionVideoEnabled();
    }

    @Override
    public boolean hasVideo() {
        return manager().isVideoJoined();
    }

    @Override
    public boolean isVideoCall() {
        // Only a call built with a CallSession and with this user's video started counts as a
        // video call.
        return callSession != null && manager().isMyVideoStarted();
    }

    @Override
    public boolean hasCamera() {
        // True when the camera was asked for here or MeetManager reports this user's video as
        // started.
        return cameraOn || manager().isMyVideoStarted();
    }

    @Override
    public boolean isAudioConnected() {
        SessionRoster me = getMyRoster();
        // Connected when a VoIP provider exists or this user's roster is in a VoIP or telephony
        // session; a null roster with no provider gives false.
        return manager().getVoipProvider() != null
                || (me != null && (me.isInVoipSession() || me.isInTelephonySession()));
    }

    @Override
    public boolean isAudioEnabled() {
        return FeatureFlags.isVoipEnabled() || FeatureFlags.isTelephonyEnabled();
    }

    @Override
    public boolean isAutoJoinEnabled() {
        return manager().shouldAutoJoinAudio();
    }

    @Override
    public void setAutoJoin(boolean autoJoin) {
        this.autoJoin = autoJoin;
        // Only turning it on when not in a call joins audio, unmuted; turning it off only stores
        // the flag.
        if (autoJoin && !manager().isInCall()) {
            joinVoip(false);
        }
    }

    @Override
    public boolean isMeetLocked() {
        return meetLocked;
    }

    @Override
    public boolean isFileSharing() {
        return manager().isFilePresenting();
    }

    @Override
    public boolean isScreenSharing() {
        // A file being presented is excluded, so this is true only for a screen share.
        return manager().isSharingStarted() && !manager().isFilePresenting();
    }

    @Override
    public boolean isSharingEnabled() {
        return isHost() || manager().isEveryoneCanShare();
    }

    @Override
    public boolean isSharingPresenter() {
        return manager().isPresenter();
    }

    @Override
    public boolean canSaveMeet() {
        return manager().hasFilesToSave();
    }

    @Override
    public SessionCore.RecordState getRecordingStatus() {
        return manager().getRecordingState();
    }

    @Override
    public boolean isRecordingActive() {
        SessionCore.RecordState s = getRecordingStatus();
        // Only STARTED and RESUMED count; PAUSED, STOPPED and null do not.
        return s == SessionCore.RecordState.STARTED || s == SessionCore.RecordState.RESUMED;
    }

    // ---- view-only state ----

    @Override
    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
        // Changing the layout also closes any open context menu.
        if (view != null) view.hideSelectContextMenu();
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setNameAndAvatar(String name, String url) {
        this.name = name;
        this.avatarUrl = url;
        if (view != null) {
            view.setCalleeName(name);
            view.setCalleeAvatar(url, name);
        }
    }

    @Override
    public void updateAvatar(String userId, String thumbUrl) {
        // The avatar keeps the name stored by setNameAndAvatar.
        if (view != null) view.setCalleeAvatar(thumbUrl, name);
    }

    @Override
    public void setImageOptions(ImageSizeUtils.Options options, String value) {
        this.imageOptions = options;
        this.imageOptionValue = value;
    }

    @Override
    public void handleImageResult(ImageSizeUtils.Result result) {
        if (view != null) view.onSharingResumed();
    }

    @Override
    public void showError(String errMsg) {
        if (view != null) view.showError(errMsg);
    }

    @Override
    public void showMenu() {
        if (view != null) view.showMeetControlPanel();
    }

    @Override
    public void showControls() {
        controlsShown = true;
    }

    @Override
    public void hideControls() {
        controlsShown = false;
    }

    @Override
    public void showLoading() {
        if (view != null) view.showVoiceProgress();
    }

    @Override
    public void refreshUi() {
        if (view != null) {
            view.setAudioButtonStatus(getMyRoster());
            view.setLockIndicatorVisible(meetLocked);
        }
    }

    @Override
    public void resetState() {
        // Clears only the local flags and the timer; camera id, layout mode, title and name are
        // kept.
        sharing = false;
        meetLocked = false;
        cameraOn = false;
        stopTimer();
        if (view != null) view.setSharingSelected(false);
    }

    @Override
    public void setLocalVideo(boolean show) {
        localVideoShown = show;
    }

    @Override
    public void onViewResumed() {
        refreshUi();
    }

    @Override
    public void onChatShown() {
        manager().resetUnreadMessageCount();
    }

    @Override
    public void onAddFileStarted() {
        if (view != null) view.hideSelectContextMenu();
    }

    // ---- timer ----

    @Override
    public void startTimer() {
        // A second start is ignored, so only one chain of ticks ever runs.
        if (timerRunning) return;
        long started = manager().getMeetStartedTimestamp();
        // Uses the meet's own start time so a screen opened mid-meet shows the full duration;
        // falls back to now when MeetManager reports 0 or less.
        timerStartedAt = started > 0 ? started : System.currentTimeMillis();
        timerRunning = true;
        // post rather than postDelayed, so the first tick runs at once and a fresh meet shows
        // 0:00:00.
        handler.post(timerTick);
    }

    @Override
    public void stopTimer() {
        timerRunning = false;
        handler.removeCallbacks(timerTick);
    }

    long getElapsedMillis() {
        // A start time ahead of the device clock would give a negative time, so it is clamped:
        // started 2000 ms in the future shows 0.
        return timerStartedAt == 0 ? 0 : Math.max(0, System.currentTimeMillis() - timerStartedAt);
    }

    // ---- meet lifecycle ----

    @Override
    public void startMeet(ActionCallback<Void> callback) {
        // Only marks the meet active and completes the callback at once; no MeetManager request is
        // made.
        meetActive = true;
        if (callback != null) callback.onCompleted(null);
    }

    @Override
    public void onMeetJoined() {
        // Starts the timer only here, on joining, not in startMeet.
        meetActive = true;
        startTimer();
        if (view != null) view.setAudioButtonStatus(getMyRoster());
    }

    @Override
    public void onMeetLeft() {
        // The same steps as the meet-ended event in onSessionEvent.
        meetActive = false;
        stopTimer();
        if (view != null) view.onMeetEnded();
    }

    @Override
    public void stopMeet(ActionCallback<Void> callback) {
        stopTimer();
        // stopMeet and leaveMeet differ only in the flag passed to leaveOrEndMeet and in the
        // callback; both stop the timer first.
        manager().leaveOrEndMeet(true, callback);
    }

    @Override
    public void leaveMeet() {
        stopTimer();
        manager().leaveOrEndMeet(false, null);
    }

    @Override
    public void endMeet() {
        stopMeet(null);
    }

    @Override
    public void endCall() {
        stopTimer();
        // With a call session the session ends; otherwise this behaves like leaveMeet.
        if (callSession != null) {
            callSession.end();
        } else {
            manager().leaveOrEndMeet(false, null);
        }
    }

    @Override
    public void sendDtmf(String digits) {
        // Null or empty digits send nothing.
        if (TextUtils.isEmpty(digits)) return;
        // One tone per character, in order: "12#" sends '1', '2' and then '#'.
        for (char c : digits.toCharArray()) {
            if (callSession != null) {
                callSession.sendDtmf(c);
            } else {
                manager().sendDtmfCode(c);
            }
        }
    }

    @Override
    public void removeParticipant(String idToRemove) {
        // No MeetManager request is made here; only the audio button is refreshed.
        if (view != null) view.setAudioButtonStatus(getMyRoster());
    }

    @Override
    public void lockMeet() {
        // Local only: the flag and the indicator change, but no MeetManager request is made.
        meetLocked = true;
        if (view != null) view.setLockIndicatorVisible(true);
    }

    @Override
    public void unlockMeet() {
        meetLocked = false;
        if (view != null) view.setLockIndicatorVisible(false);
    }

    // ---- audio ----

    @Override
    public void joinVoip(boolean muted) {
        // Success refreshes the audio button and failure goes to onMeetError, as in report.
        manager().joinAudio(muted, true, new MeetManager.AudioJoinCallback() {
            @Override
            public void onCompleted() {
                if (view != null) view.setAudioButtonStatus(getMyRoster());
            }

            @Override
            public void onFailed(MeetError error) {
                if (view != null) view.onMeetError(error);
            }
        });
    }

    @Override
    public void leaveAudio() {
        manager().leaveAudio(this.<Void>report("leaveAudio"));
    }

    @Override
    public void muteSelf() {
        // Without a VoIP provider nothing happens and no callback fires.
        AudioSession voip = manager().getVoipProvider();
        if (voip != null) voip.muteSelf(this.<Void>report("mute"));
    }

    @Override
    public void unmuteSelf() {
        AudioSession voip = manager().getVoipProvider();
        if (voip != null) voip.unmuteSelf(this.<Void>report("unmute"));
    }

    @Override
    public void muteAll() {
        manager().muteAll(this.<Void>report("muteAll"));
    }

    @Override
    public void setSpeakerOn(boolean on) {
        AudioRouter router = manager().getAudioRouter();
        // The view is told the requested state even when there is no router.
        if (router != null) router.forceSpeakerOn(on);
        if (view != null) view.onSpeakerChanged(on);
    }

    // ---- video ----

    @Override
    public void setCameraOn(boolean on) {
        cameraOn = on;
        if (on) {
            // Turning on reuses the last camera id, 0 by default.
            startVideo(cameraId);
        } else {
            stopVideo();
        }
    }

    @Override
    public void setVideoOn(boolean on) {
        setCameraOn(on);
    }

    @Override
    public void startVideo(int cameraId) {
        this.cameraId = cameraId;
        cameraOn = true;
        manager().turnOnCamera(cameraId, this.<Void>report("startVideo"));
    }

    @Override
    public void stopVideo() {
        cameraOn = false;
        manager().turnOffMyVideo(this.<Void>report("stopVideo"));
    }

    @Override
    public void switchCamera() {
        if (cameraOn) {
            // Toggles between 0 and 1 (any id other than 0 becomes 0); with the camera on, video
            // restarts on the new camera, otherwise only the id changes.
            startVideo(cameraId == 0 ? 1 : 0);
        } else {
            cameraId = cameraId == 0 ? 1 : 0;
        }
    }

    @Override
    public void pauseVideo() {
        if (cameraOn) {
            // cameraOn is left unchanged so resumeVideo knows to restart; neither call reports a
            // result.
            manager().turnOffMyVideo(null);
        }
    }

    @Override
    public void resumeVideo() {
        if (cameraOn) {
            manager().turnOnCamera(cameraId, null);
        }
    }

    // ---- sharing ----

    @Override
    public void setSharing(boolean start) {
        // Local flag and view only; no MeetManager request is made.
        sharing = start;
        if (view != null) view.setSharingSelected(start);
    }

    @Override
    public void stopSharing(boolean screenShare) {
        sharing = false;
        // The view's sharing selection is cleared only when a screen share was stopped.
        manager().stopFileShare(this.<Void>report("stopSharing"));
        if (view != null && screenShare) view.setSharingSelected(false);
    }

    @Override
    public void startScreenShare() {
        setSharing(true);
    }

    @Override
    public void stopOthersScreenShare(ActionCallback<Void> callback) {
        manager().stopFileShare(callback);
    }

    @Override
    public void stopOthersFileShare(ActionCallback<Void> callback) {
        manager().stopFileShare(callback);
    }

    @Override
    public void shareAgentFile(Device device, FileEntry entry) {
        manager().startShareAgentFiles(device, entry, this.<Void>report("shareAgentFile"));
    }

    @Override
    public void shareBinderFiles(String binderId, List<BinderFile> files) {
        // A null list becomes an empty one before it reaches MeetManager.
        manager().startShareBinderFiles(binderId, files == null ? new ArrayList<BinderFile>() : files,
                this.<Void>report("shareBinderFiles"));
    }

    @Override
    public void createWhiteboard(String name) {
        manager().startShareWhiteBoard(name, this.<Void>report("createWhiteboard"));
    }

    @Override
    public void shareFile(String filePath) {
        manager().startShareWithFile(filePath, this.<Void>report("shareFile"));
    }

    @Override
    public void sharePhoto(ImageSizeUtils.PhotoInfo photoInfo, String captureUri) {
        if (photoInfo == null) return;
        // Prefers filePath and falls back to path; with both null nothing is shared.
        String path = photoInfo.filePath != null ? photoInfo.filePath : photoInfo.path;
        if (path != null) shareFile(path);
    }

    @Override
    public void shareVideo(ImageSizeUtils.ProcessDataInfo info) {
        if (info == null) return;
        String path = info.filePath != null ? info.filePath : info.path;
        if (path == null) return;
        // The file's display name is its last path segment: "/a/b/clip.mp4" gives "clip.mp4".
        manager().startShareVideoFile(path, new File(path).getName(), info.width, info.height, null,
                info.thumbnailPath, info.duration, this.<Void>report("shareVideo"));
    }

    @Override
    public void shareWebPage(String url, String fileName) {
        manager().startShareUrlFile(url, fileName, this.<Void>report("shareWebPage"));
    }

    @Override
    public void shareWebNote(String url, String fileName) {
        manager().startShareWebNote(url, fileName, this.<Void>report("shareWebNote"));
    }

    // ---- recording ----

    @Override
    public void startRecording() {
        // Start and Resume share this call: a paused recording is resumed.
        manager().setRecordingStatus(getRecordingStatus() == SessionCore.RecordState.PAUSED
                ? SessionCore.RecordState.RESUMED : SessionCore.RecordState.STARTED);
    }

    @Override
    public void stopRecording() {
        // Sets STOPPED whatever the current state is, paused included.
        manager().setRecordingStatus(SessionCore.RecordState.STOPPED);
    }
}

package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.meetsdk.MeetErrorSource;
import com.belrazo.meetsdk.MeetRoster;
import com.belrazo.meetsdk.screenshare.ScreenShareProvider;
import com.belrazo.meetsdk.session.SessionCore;

import java.util.List;
import java.util.Map;

/**
 * Extends Callbacks so AsyncCallback can be used here unqualified. Every asynchronous operation
 * reports through it.
 */
public interface MeetingService extends Callbacks {

    /**
     * Meeting-wide lifecycle and media notifications.
     */
    interface MeetEventListener {
        void onMeetStarted();

        void onMeetEnded();

        void onStatusChanged(int status);

        void onElapsedTime(long time);

        void onRecordingStarted();

        void onRecordingStopped();

        void onAudioStarted();

        void onAudioStopped();

        void onVideoStarted();
    }

    /**
     * Roster notifications. Each change carries the affected MeetRoster.
     */
    interface MeetParticipantListener {
        void onParticipantsLoaded();

        void onParticipantsCleared();

        void onParticipantAdded(MeetRoster roster);

        void onParticipantRemoved(MeetRoster roster);

        void onParticipantChanged(MeetRoster roster);
    }

    interface ConnectListener {
        void onConnectError(MeetErrorSource.ComponentType type);
    }

    /**
     * Changes to the pages and files of the meeting's binder.
     */
    interface BinderItemListener {
        void onPageAdded(Page page);

        void onPageRemoved(Page page);

        void onFileAdded(BinderFile binderFile);

        void onFileUpdated(BinderFile binderFile);

        void onFileRemoved(BinderFile binderFile);
    }

    /**
     * The meet and participant listeners are supplied here together with the client. Connect and
     * binder-item listeners are set separately.
     */
    void init(IsdkClient sdkClient, MeetEventListener meetListener, MeetParticipantListener participantListener);

    void startMeeting(AsyncCallback<Boolean> callback);

    void stopMeeting(AsyncCallback<Boolean> callback);

    void endMeeting(AsyncCallback<Void> callback);

    void joinMeeting(SessionCore.SessionConfig sessionConfig, AsyncCallback<String> callback);

    void lockMeeting(AsyncCallback<Boolean> callback);

    void raiseHand(AsyncCallback<Void> callback);

    void startSharing(AsyncCallback<Void> callback);

    void stopSharing(AsyncCallback<Void> callback);

    void fetchSessionKey(AsyncCallback<String> callback);

    /**
     * Invitees may be given as user ids, emails or group ids. dtstart is passed as a string.
     */
    void scheduleMeet(List<String> uids, List<String> emails, List<String> groupIds, List<String> tags,
                      Map<String, List<String>> properties, String dtstart, AsyncCallback<Void> callback);

    void setScreenShareState(ScreenShareProvider.ScreenShareState status, AsyncCallback<Void> callback);

    void toggleRoster(MeetRoster roster, AsyncCallback<Boolean> callback);

    void muteRoster(MeetRoster roster, AsyncCallback<Boolean> callback);

    void setVideoEnabled(boolean enable, AsyncCallback<Boolean> callback);

    void resetRosters(AsyncCallback<Void> callback);

    void updateRoster(SessionRoster roster, AsyncCallback<Void> callback);

    void updatePage(Page page, AsyncCallback<Void> callback);

    void setLockStatus(String status, AsyncCallback<Void> callback);

    void requestProperty(String property, String format, AsyncCallback<String> callback);

    void setProperty(String property, String value);

    void disconnect();

    List<MeetRoster> getRosters();

    int getParticipantCount();

    String getMeetId();

    String getSessionKey();

    boolean isWaiting();

    boolean isEnded();

    boolean isScreenSharing();

    boolean isSpeaking();

    boolean isVideoEnabled();

    boolean isAudioEnabled();

    boolean isConnected();

    boolean isVoipEnabled();

    boolean isHost();

    boolean isSpeakerOn();

    boolean isReady();

    MeetRoster getSelfRoster();

    MeetRoster getHost();

    /**
     * Rosters can be looked up either by numeric id or by string key.
     */
    MeetRoster getRosterById(long id);

    MeetRoster getRosterByKey(String key);

    void setConnectListener(ConnectListener listener);

    /**
     * Paired with removeBinderItemListener, which takes the listener to remove.
     */
    void setBinderItemListener(BinderItemListener listener);

    void removeBinderItemListener(BinderItemListener listener);

    void setErrorReporter(ErrorReporter errorReporter);

    List<EntityBase> getEntities();

    List<BinderFile> getFiles();

    Page getCurrentPage();

    Board2 getBoard();

    void fetchEntities(AsyncCallback<List<EntityBase>> callback);

    Page getPage(String pageId);
}

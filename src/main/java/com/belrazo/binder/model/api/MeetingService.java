/*
 * Contract for a meeting session built on a binder. init supplies the client and the event and
 * participant listeners; start, join, leave and end, roster, sharing and host actions then report
 * through AsyncCallback. Connection and binder item listeners and an error reporter are attached
 * separately, and the boolean queries give the current session state without a callback. cleanup
 * is declared alongside disconnect as a separate teardown step.
 */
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

public interface MeetingService extends Callbacks {

    /**
     * onComponentStarted names the component that started through MeetErrorSource.ComponentType;
     * presenter rights are reported as separate grant and revoke calls.
     */
    interface MeetEventListener {
        void onSessionUpdated();

        void onSessionEnded();

        void onRecordStateChanged(int state);

        void onTimeElapsed(long time);

        void onSessionExpired();

        void onHostChanged();

        void onPresenterGranted();

        void onPresenterRevoked();

        void onComponentStarted(MeetErrorSource.ComponentType type);
    }

    /**
     * Each call carries the MeetRoster that joined, left or changed.
     */
    interface MeetParticipantListener {
        void onRosterEnter(MeetRoster roster);

        void onRosterLeft(MeetRoster roster);

        void onRosterUpdate(MeetRoster roster);
    }

    /**
     * The connection of the session: lost, back, or given up after the reconnect timeout.
     */
    interface ConnectListener {
        void onSessionDisconnected();

        void onSessionReconnected();

        void onSessionReconnectingTimeout();
    }

    /**
     * Page and file changes in the meeting's binder; listeners are attached with
     * setBinderItemListener and dropped with removeBinderItemListener, which takes the listener to
     * remove.
     */
    interface BinderItemListener {
        void onPageAdded(Page page);

        void onPageRemoved(Page page);

        void onFileAdded(BinderFile binderFile);

        void onFileUpdated(BinderFile binderFile);

        void onFileRemoved(BinderFile binderFile);
    }

    /**
     * Only the event and participant listeners come in here; the connection and binder item
     * listeners have their own setters.
     */
    void init(IsdkClient sdkClient, MeetEventListener meetListener, MeetParticipantListener participantListener);

    /**
     * startMeet and joinMeeting both take a SessionCore.SessionConfig and report a String on
     * success.
     */
    void startMeet(SessionCore.SessionConfig sessionConfig, AsyncCallback<String> callback);

    void leaveMeet(AsyncCallback<Boolean> callback);

    void endMeet(AsyncCallback<Boolean> callback);

    void joinMeeting(SessionCore.SessionConfig sessionConfig, AsyncCallback<String> callback);

    void lock(AsyncCallback<Void> callback);

    void unlock(AsyncCallback<Void> callback);

    void raiseHand(AsyncCallback<Void> callback);

    void startSharing(AsyncCallback<Void> callback);

    void stopPageSharing(AsyncCallback<Void> callback);

    void fetchSessionKey(AsyncCallback<String> callback);

    /**
     * Invitees can be given as user ids, emails, group ids and tags at once, with dtstart passed
     * as a String.
     */
    void scheduleMeet(List<String> uids, List<String> emails, List<String> groupIds, List<String> tags,
                      Map<String, List<String>> properties, String dtstart, AsyncCallback<Void> callback);

    void setScreenShareState(ScreenShareProvider.ScreenShareState status, AsyncCallback<Void> callback);

    void toggleRoster(MeetRoster roster, AsyncCallback<Boolean> callback);

    void muteRoster(MeetRoster roster, AsyncCallback<Boolean> callback);

    void setVideoEnabled(boolean enable, AsyncCallback<Boolean> callback);

    void resetRosters(AsyncCallback<Void> callback);

    void updateRoster(SessionRoster roster, AsyncCallback<Void> callback);

    void switchPageSharing(Page page, AsyncCallback<Void> callback);

    void setLockStatus(String status, AsyncCallback<Void> callback);

    /**
     * requestProperty reports its value through the callback, while setProperty below takes no
     * callback and reports nothing.
     */
    void requestProperty(String property, String format, AsyncCallback<String> callback);

    void setProperty(String property, String value);

    void disconnect();

    List<MeetRoster> getParticipants();

    int getParticipantCount();

    String getBoardId();

    String getSessionId();

    boolean isWaiting();

    boolean isEnded();

    boolean isScreenShareStarted();

    boolean isSpeaking();

    boolean isVideoStarted();

    boolean isAudioStarted();

    boolean isConnected();

    boolean isVoipEnabled();

    boolean isHost();

    boolean isSpeakerOn();

    boolean isMediaReady();

    MeetRoster getMyRoster();

    MeetRoster getHost();

    /**
     * Rosters can be looked up by numeric id, by string key or by ssrc.
     */
    MeetRoster getRosterById(long id);

    MeetRoster getRosterByKey(String key);

    void setConnectListener(ConnectListener listener);

    void setBinderItemListener(BinderItemListener listener);

    void removeBinderItemListener(BinderItemListener listener);

    void setErrorReporter(ErrorReporter errorReporter);

    /**
     * Returns pages typed as EntityBase, while getPage looks up a single Page by its id.
     */
    List<EntityBase> getPages();

    List<BinderFile> getFiles();

    Page getSharingPage();

    Board2 getBoard();

    void fetchEntities(AsyncCallback<List<EntityBase>> callback);

    Page getPage(String pageId);

    MeetRoster getRosterBySsrc(long ssrc);

    MeetRoster getPresenter();

    boolean isPresenter();

    /**
     * Asks for the presenter role; grabInflight takes it even while another share is starting.
     */
    void requestPresenter(boolean grabInflight, AsyncCallback<Boolean> callback);

    void setHost(MeetRoster roster, AsyncCallback<Boolean> callback);

    void setPresenter(MeetRoster roster, AsyncCallback<Boolean> callback);

    void reclaimHost(AsyncCallback<Boolean> callback);

    void inviteUsers(List<String> emails, List<String> userIds, List<String> uniqueIds, List<String> teamIds,
                     Map<String, List<String>> orgUniqueIds, String message, AsyncCallback<Void> callback);

    /**
     * Takes no callback, so the caller gets no success or error report for the deletion.
     */
    void deletePage(Page page);

    int getRecordState();

    void getRecordingUrl(AsyncCallback<String> callback);

    boolean isLocked();

    boolean isFlexible();

    boolean isSessionActive();

    boolean isFilePresentingStarted();

    boolean isChatStarted();

    /**
     * Writes a line to the session's log on the server.
     */
    void postServerLog(String module, String message);

    /**
     * True while the meet is a call (its binder carries the call flag tag).
     */
    boolean hasCallFlag();

    /**
     * Follows the meet again after its connection was lost.
     */
    void connect(AsyncCallback<Void> callback);

    void cleanup();
}

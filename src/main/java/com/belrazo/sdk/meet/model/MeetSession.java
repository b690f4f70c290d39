/*
 * Commands act on the meet asynchronously and answer through an ApiCallback. State changes come
 * back the other way, through one EventListener per kind of event, each installed by its own
 * setter. The four enums are the values those listeners receive for reconnection, video, VoIP
 * audio and screen sharing, while expiry warnings arrive as MeetExpiredData. cleanup ends the use
 * of the session.
 */
package com.belrazo.sdk.meet.model;

import android.os.Parcelable;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.model.User;

import java.util.List;

/**
 * The running meet as the host app sees it: its participants, the media it shares and the events
 * it reports.
 */
public interface MeetSession extends Parcelable {

    /**
     * Values delivered to the listener set by setOnReconnectEventListener: an attempt under way,
     * or how it ended.
     */
    enum ReconnectState {
        RECONNECTING,
        RECONNECTED,
        RECONNECT_FAILED,
        RECONNECT_TIMEOUT
    }

    /**
     * Values for the video, VoIP and screen-share listeners below, one started or joined value and
     * one stopped or left value each.
     */
    enum VideoState {
        VIDEO_STARTED,
        VIDEO_STOPPED
    }

    enum VoIPState {
        VoIP_JOINED,
        VoIP_LEFT
    }

    enum ScreenShareState {
        SCREEN_SHARE_STARTED,
        SCREEN_SHARE_STOPPED
    }

    Meet getMeet();

    List<MeetParticipant> getParticipants();

    /**
     * Two ways to invite: by org id plus unique ids, or by User objects, which carry both through
     * getOrgId and getUniqueId.
     */
    void inviteParticipants(String orgId, List<String> uniqueIds, ApiCallback<Void> callback);

    void inviteParticipants(List<User> users, ApiCallback<Void> callback);

    /**
     * The host ends the meet for everybody; anybody else leaves it.
     */
    void endOrLeaveMeet(ApiCallback<String> callback);

    /**
     * muted chooses the mute state the user has on joining VoIP.
     */
    void joinVoIP(boolean muted, ApiCallback<Void> callback);

    void leaveVoIP();

    void startFileSharing(String filePath, ApiCallback<Void> callback);

    void startScreenSharing(ApiCallback<Void> callback);

    void startWhiteBoardSharing(String fileName, ApiCallback<Void> callback);

    /**
     * cameraId picks the camera the video is sent from.
     */
    void startVideo(int cameraId, ApiCallback<Void> callback);

    void turnOnSpeaker(boolean speakerOn);

    /**
     * Each setter below takes the listener for one kind of event; the event types it receives are
     * fixed by the generic parameter.
     */
    void setOnReconnectEventListener(EventListener<ReconnectState> listener);

    void setOnRecordingUrlReadyEventListener(EventListener<String> listener);

    void setOnMeetWillExpiredEventListener(EventListener<MeetExpiredData> listener);

    void setOnMeetExpiredEventListener(EventListener<Integer> listener);

    void setOnMeetEndedEventListener(EventListener<Void> listener);

    void setOnVideoStateEventListener(EventListener<VideoState> listener);

    void setOnVoIPStateEventListener(EventListener<VoIPState> listener);

    void setOnScreenShareStateEventListener(EventListener<ScreenShareState> listener);

    void setOnUsersInvitedEventListener(EventListener<List<User>> listener);

    void setOnParticipantUpdatedEventListener(EventListener<MeetParticipant> listener);

    void setOnParticipantJoinedEventListener(EventListener<MeetParticipant> listener);

    void setOnParticipantLeftEventListener(EventListener<MeetParticipant> listener);

    void cleanup();
}

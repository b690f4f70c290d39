/*
 * View of one participant that can mostly only be read: only the audio status can be set. VoIP,
 * phone and camera state each come as their own enum.
 */
package com.belrazo.meetsdk;

/**
 * One participant of a meet as the meet layer sees it: identity, role and audio, phone and camera
 * state.
 */
public interface MeetRoster {

    enum VoipStatus {
        None,
        Mute,
        Unmute
    }

    /**
     * Status of the participant's phone dial-in line, kept apart from his VoIP audio status.
     */
    enum PhoneStatus {
        None,
        Mute,
        Unmute
    }

    enum CameraState {
        InCameraOn,
        InCameraOff,
        NotIn
    }

    /**
     * The roster id within the meet.
     */
    String getId();

    String getGroupId();

    String getFirstName();

    String getLastName();

    String getEmail();

    boolean isMyself();

    boolean isHost();

    boolean isPresenter();

    /**
     * The id of the participant's audio stream; 0 when he has none.
     */
    long getSsrc();

    VoipStatus getAudioStatus();

    void setAudioStatus(VoipStatus status);

    PhoneStatus getPhoneStatus();

    CameraState getCameraStatus();
}

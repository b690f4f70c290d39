package com.belrazo.sdk.meet.model;

import android.os.Parcelable;

/**
 * Participant in a meeting.
 * One user ID may correspond to
 * multiple {@link MeetParticipant} instances if one user
 * joins the meeting with different devices.
 */
public interface MeetParticipant extends Parcelable {
    /**
     * The update type between 1:1 uc meet notification.
     */
    enum MeetParticipantUpdateType {
        /**
         * Each code is matched by valueOf(int), not by ordinal. The codes now equal the ordinals,
         * but editing a number changes which constant an int decodes to.
         */
        NONE(0),
        VoIP(1),
        TELEPHONY(2),
        VIDEO(3);

        private int value;

        MeetParticipantUpdateType(int value) {
            this.value = value;
        }

        /**
         * This overloads the built-in valueOf(String). An unknown code returns NONE instead of
         * throwing, so valueOf(7) gives NONE.
         */
        public static MeetParticipantUpdateType valueOf(int value) {
            for (MeetParticipantUpdateType p : MeetParticipantUpdateType.values()) {
                if (p.value == value) {
                    return p;
                }
            }

            return NONE;
        }
    }

    /**
     * The state of the participant in the meet.
     */
    enum MeetParticipantState {
        /**
         * The order of these constants is the int encoding, because valueOf(int) matches on
         * ordinal(). For example, 2 decodes to JOINED. Inserting or reordering constants changes
         * the meaning of every stored or received value.
         */
        INVITED,
        NO_RESPONSE,
        JOINED,
        LEFT;

        public static MeetParticipantState valueOf(int value) {
            for (MeetParticipantState state : MeetParticipantState.values()) {
                if (state.ordinal() == value) {
                    return state;
                }
            }

            // Negative or out-of-range values fall back to INVITED rather than throwing.
            return INVITED;
        }
    }

    /**
     * @return the participant's user ID
     */
    String getParticipantId();

    /**
     * @return the org ID of the participant
     */
    String getOrgId();

    /**
     * Get the participant's unique ID.
     * <p>
     * For MXClientMeet, it can be used to check if the locally
     * generated temporary id is the same as the present one.
     *
     * @return unique ID of the participant
     */
    String getUniqueId();

    /**
     * Get the participant's VoIP state(TRUE for mute, FALSE for no mute).
     *
     * @return TRUE for mute, FALSE for no mute
     */
    boolean isVoipMuted();

    /**
     * Get the participant's Telephony state(TRUE for mute, FALSE for no mute).
     *
     * @return TRUE for mute, FALSE for no mute
     */
    boolean isTelephonyMuted();

    /**
     * Get the participant's VoIP status in this meet(TRUE for in VoIP, FALSE for not).
     *
     * @return TRUE for in VoIP, FALSE for not.
     */
    boolean isInVoIP();

    /**
     * Get the participant's status in this meet(TRUE for in phone meet, FALSE for not).
     *
     * @return TRUE for in phone meet, FALSE for not.
     */
    boolean isInTelephony();

    /**
     * @return the participant's status in this meet is pure telephone status meet.
     */
    boolean isPureTelephony();

    /**
     * Get the participant's Camera state(TRUE for camera on, FALSE for camera off).
     *
     * @return TRUE for camera on, FALSE for not.
     */
    boolean isCameraOn();

    /**
     * Get the participant's status in this meet video(TRUE for in meet video, FALSE for not).
     *
     * @return TRUE for in meet video, FALSE for not.
     */
    boolean isInVideo();

    /**
     * @return the participant's state in the meet.
     */
    MeetParticipantState getState();

    /**
     * @return return the participant's update state type, ref. to MeetParticipantUpdateType
     */
    MeetParticipantUpdateType getUpdateType();
}

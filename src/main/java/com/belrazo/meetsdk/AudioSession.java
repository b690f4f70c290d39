/*
 * Interface of a meet's VoIP audio. Callers mute, unmute or quit, and each call reports its
 * outcome through an ActionCallback instead of a return value. The AudioListener reports join
 * progress, each participant's link quality, speakers, device changes and the final leave. QosInfo
 * pairs a MeetRoster with its NetworkQuality for quality updates.
 */
package com.belrazo.meetsdk;

import java.util.List;

/**
 * The VoIP audio of a meet.
 */
public interface AudioSession {

    /**
     * Quality of a participant's audio link. The values are the audio engine's quality codes.
     */
    enum NetworkQuality {
        Good(0),
        Medium(1),
        Weak(2),
        Bad(3);

        private final int value;

        NetworkQuality(int value) {
            this.value = value;
        }

        /**
         * An unknown code gives Good.
         */
        public static NetworkQuality fromValue(int value) {
            // fromValue scans values() for a matching code: fromValue(2) gives Weak, while
            // fromValue(9) matches nothing and falls through to Good.
            for (NetworkQuality quality : values()) {
                if (quality.value == value) {
                    return quality;
                }
            }
            return Good;
        }
    }

    class QosInfo {
        public MeetRoster participant;
        public NetworkQuality quality;

        @Override
        public String toString() {
            return "QosInfo{participant=" + participant + ", quality=" + quality + '}';
        }
    }

    interface AudioListener {
        void onAudioJoining(AudioSession session);

        /**
         * Called each time the audio engine has joined, the first time and after a reconnect.
         */
        void onAudioJoined(AudioSession session);

        void onAudioQualityUpdated(AudioSession session, List<QosInfo> qualities);

        void onActiveSpeakersChanged(AudioSession session, List<MeetRoster> speakers);

        void onAudioDeviceChanged(AudioSession session);

        /**
         * The audio was left because of the error; the session can no longer be used.
         */
        void onAudioLeft(AudioSession session, MeetError error);
    }

    void quitVoip(ActionCallback<Void> callback);

    void muteSelf(ActionCallback<Void> callback);

    void unmuteSelf(ActionCallback<Void> callback);
}

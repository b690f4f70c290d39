/*
 * Declares the audio session contract with three small nested types: a mute flag used when
 * joining, a listener for audio roster updates and departures, and a listener told when audio is
 * left.
 */
package com.belrazo.meetsdk.audio;

import com.belrazo.audio.AudioRoster;
import com.belrazo.meetsdk.AudioSession;

import java.util.List;

public interface AudioProvider extends AudioSession {

    public static class MuteConfig {
        /**
         * True asks the join to start muted; toString shows it as isMute=<value> for logs.
         */
        public boolean muted;

        @Override
        public String toString() {
            return "isMute=" + muted;
        }
    }

    public static interface RosterListener {
        public void onRostersUpdated(List<AudioRoster> rosters);

        public void onRostersLeft(List<AudioRoster> rosters);
    }

    public static interface StatusListener {
        public void onAudioLeft(AudioSession audioSession);
    }


}

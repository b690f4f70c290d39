/*
 * Carries one peer's network statistics, received from native code, together with a quality grade,
 * and formats them for logging.
 */
package com.belrazo.audio;

public class AudioRosterNetwork {
    public int ssrc;
    public int udpLossRate;
    public int tcpLatency;
    public int jitter;

    public E_MXAudioQuality quality;

    public enum E_MXAudioQuality {
        AudioQualityGood(0),
        AudioQualityMedium(1),
        AudioQualityWeak(2),
        AudioQualityBad(3),
        ;

        private int code;
        E_MXAudioQuality(int value) {
            code = value;
        }

        public int getValue() {
            return code;
        }
    }

    public AudioRosterNetwork(int ssrc, int udpLossRate, int tcpLatency, int jitter, int quality) {
        this.ssrc = ssrc;
        this.udpLossRate = udpLossRate;
        this.tcpLatency = tcpLatency;
        this.jitter = jitter;
        // quality is used as an index into the enum's declaration order rather than matched by
        // getValue. The two agree for 0 to 3, and any value outside that range throws
        // ArrayIndexOutOfBoundsException.
        this.quality = E_MXAudioQuality.values()[quality];
    }

    @Override
    public String toString() {
        // All four constants are listed in the switch, so the initial value only matters if new
        // constants are added. A null quality throws NullPointerException at the switch.
        String strQuality = "Good";
        switch (quality) {
            case AudioQualityGood:
                strQuality = "Good";
                break;
            case AudioQualityMedium:
                strQuality = "Medium";
                break;
            case AudioQualityWeak:
                strQuality = "Weak";
                break;
            case AudioQualityBad:
                strQuality = "Bad";
                break;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("<<ssrc = ").append(ssrc);
        sb.append(", udpLossRate = ").append(udpLossRate);
        sb.append(", tcpLatency = ").append(tcpLatency);
        sb.append(", jitter = ").append(jitter);
        sb.append(", quality = ").append(strQuality).append(">>");

        return sb.toString();
    }
}

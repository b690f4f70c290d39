/*
 * Declares the audio-session API as an abstract class with one shared instance, which getInstance
 * creates lazily as an AudioControllerImpl and releaseInstance tears down. The two enums convert
 * integer codes to session states and mute statuses. Calls that take an ApiCallback report their
 * result through it, and OnACEventListener receives session, roster, speaker and volume events.
 */
package com.belrazo.audio;

import android.content.Context;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.OnNativeLogListener;
import com.belrazo.mxtracer.OnServerLogListener;

import java.util.List;

public abstract class AudioController {
	/**
	 * Stays null until the first getInstance call, and becomes null again after releaseInstance.
	 */
	private static AudioController smAudioController;

	public enum AudioSessionState {
		None(0),
		Joining(1),
		Joined(2),
		Leaving(3),
		Left(4);

		private int value;

		AudioSessionState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Scans the constants in a loop, so an unknown code such as 7 matches none and yields
		 * None.
		 */
		public static AudioSessionState valueOf(int val) {
			for (AudioSessionState codec : values()) {
				if (codec.getValue() == val)
					return codec;
			}
			return None;
		}

	}

	public enum AudioStatus {
		NotJoin(0),
		Muted(1),
		Unmuted(2);
	
		private int value;
	
		AudioStatus(int value) {
			this.value = value;
		}
	
		public int getValue() {
			return value;
		}
	
		/**
		 * Any code outside 0 to 2, for example -1, falls through the loop and maps to NotJoin.
		 */
		public static AudioStatus valueOf(int val) {
			for (AudioStatus codec : values()) {
				if (codec.getValue() == val)
					return codec;
			}
			return NotJoin;
		}
	
	}

	/**
	 * The context and listener are used only when the instance is created; later calls return the
	 * existing instance and ignore both arguments.
	 */
	public static AudioController getInstance(Context context, OnACEventListener listener) throws Exception {
		
		if (null == smAudioController) {
			smAudioController = new AudioControllerImpl(context, listener);
		}
		
		return smAudioController;
	}

	/**
	 * Calls releaseMe before clearing the field, so the next getInstance builds a new instance.
	 * The cast holds because only AudioControllerImpl is ever stored.
	 */
	public static void releaseInstance() {
		if (null != smAudioController) {
			((AudioControllerImpl)smAudioController).releaseMe();
			smAudioController = null;
		}
	}

	public abstract void setNativeLogLevel(MXLogLevel level);
	
	public abstract void setOnNativeLogListener(OnNativeLogListener listener);

	public abstract void setOnServerLogListener(OnServerLogListener listener);

	public abstract void setAECMode(final int mode);

	public abstract void joinAudio(final AudioConfig config, final NetworkProxy networkProxy, final ApiCallback callback);
	
	public abstract void leaveAudio(final ApiCallback callback);

	public abstract void muteSelf(final ApiCallback callback);

	public abstract void unmuteSelf(final ApiCallback callback);
	
	public abstract boolean isMuted();

	public abstract void muteAll(final ApiCallback callback);
	
	public abstract void mutePeer(final Long peerId, final ApiCallback callback);

	public abstract void unmutePeer(final Long peerId, final ApiCallback callback);

	public abstract void sendDTMF(char dtmf, final ApiCallback callback);
	
	public abstract long getSSRC();
	
	public abstract AudioStatus getAudioStatusBySSRC(long ssrc);

    public interface OnACEventListener {
		void onACStatusNotification(AudioSessionState state);
		void onACError(final AudioErrorCode error);
		void onACActiveSpeakers(long[] speakers);
		void onACRostersUpdated(List<AudioRoster> rosters);
		void onACRostersLeft(List<AudioRoster> rosters);
		void onACDeviceVolumeLevel(long ssrc, long volumeLevel);
		void onACRosterNetworkInfo(AudioRosterNetwork[] audioRosterNetwork);
    }

    /**
     * Operations that take this callback report their result through onSuccess, or through
     * onFailed with an AudioErrorCode.
     */
    public interface ApiCallback {
	    void onSuccess();
	    void onFailed(final AudioErrorCode error);
    }

}

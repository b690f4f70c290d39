/*
 * Gathers shared constants and small data types for the video layer: integer session and broadcast
 * status codes, enums whose getValue returns a fixed code, the VideoConfig passed to joinVideo,
 * and the MXRoster passed on roster changes. Every field here is implicitly public, static and
 * final.
 */
package com.belrazo.mxvideo;

import android.content.res.Resources;

import com.belrazo.mxtp.TPConfig;

public interface IMXAVConfig {
	int kAVSessionStatusNone = 0;
	int kAVSessionStatusJoining = 1;
	int kAVSessionStatusJoined = 2;
	int kAVSessionStatusLeaving = 3;
	int kAVSessionStatusLeft = 4;
	
	
	public static enum MXVideoSize {
		SIZE_90P(0), SIZE_180P(1),SIZE_360P(2), SIZE_720P(3);
		
		private int code;
		private MXVideoSize(int code) {
		this.code = code;
		}
		public int getValue(){
			return this.code;
		}
	};
	 public static enum VideoQuality {
		Low(0),
		Standard(1),
		High(2),
		HD(3);
		
		private int code=0;
		
		private VideoQuality(int c){
			this.code = c;
		}
		public int getValue(){
			return this.code;
		}
		
	}
	 public static enum MXActiveSpeakerMode {
			Pin(0),
			ActiveSpeaker(1),
			SpotlightedVideo(2);
			
			private int code=0;
			
			private MXActiveSpeakerMode(int c){
				this.code = c;
			}
			public int getValue(){
				return this.code;
			}
			
		}
	 public static enum MXCameraType
		{
			INVALID(-1),
			FRONT(0),
			BACK(1);
			
			private int code;
			
			private MXCameraType(int c){
				this.code = c;
			}
			public int getValue(){
				return this.code;
			}
			

		};
	 
	 /**
	  * Each code equals the constant's ordinal. MXAVProvider relies on this when it turns a native
	  * integer into a status by indexing values(), so 2 maps to kAVVideoStatusJoined.
	  */
	 public static enum MXVideoStatus {
			kAVVideoStatusUnspecified(0),
			kAVVideoStatusJoining(1),
			kAVVideoStatusJoined(2),
			KAVVideoStatusLeaving(3),
			KAVVideoStatusLeft(4);
			
			private int mValue;
			MXVideoStatus(int nType) {
				this.mValue = nType;
			}
			public int getValue() {
				return this.mValue;
			}
		};
		
		/**
		 * Nested in an interface, so implicitly static. Its constructor creates a fresh TPConfig,
		 * so tpConfig is set after construction, while quality stays null until assigned.
		 */
		public static class VideoConfig {
			public TPConfig tpConfig;
			public VideoQuality quality;
			public boolean isBroadcast;
			public boolean isPresenter;

			public VideoConfig() {
				tpConfig = new TPConfig();
			}

		};

		/**
		 * Computed once, when the interface is initialized, from the system display metrics rather
		 * than from an app context.
		 */
		static float MX_DENSITY = Resources.getSystem().getDisplayMetrics().density;
		static int	MX_VIDEOSIZE_90P  = 0;
		static int	MX_VIDEOSIZE_180P = 1;
		static int	MX_VIDEOSIZE_360P = 2;
		static int	MX_VIDEOSIZE_720P = 3;
		
		int kBroadcastStatusUndo = 0;
		int kBroadcastStatusDo = 1;
		int kBroadcastStatusRedo = 2;
		
	/**
	 * Participant record for the appRoster methods. toString renders ID "A1", name "N", first "F"
	 * and last "L" as "A1 N[F:L]".
	 */
	class MXRoster {
		public String rosterId;
		public String name;
		public String firstName;
		public String lastName;
		public int acState;
		public int vcState;
		public boolean isHost;
		public boolean isPresenter;
		
		@Override
		public String toString() {
			return rosterId + " " + name + "[" + firstName + ":" + lastName + "]";
		}
	}
	
	
}

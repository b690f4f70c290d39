/*
 * Declares the video operations an app drives: routing logs, joining and leaving a session,
 * starting, pausing or stopping its own camera video, showing remote video per roster ID,
 * spotlighting, and reporting roster changes. MXAVProvider implements it over native calls on one
 * handle.
 */
package com.belrazo.mxvideo;

import android.view.ViewGroup;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.OnNativeLogListener;
import com.belrazo.mxtracer.OnServerLogListener;

public interface IAVProvider 
 {
	void setOnServerLogListener( OnServerLogListener listener );
	void setOnNativeLogListener( OnNativeLogListener listener );
	void setNativeLogLevel( MXLogLevel level );

	boolean joinVideo(IMXAVConfig.VideoConfig cfg, NetworkProxy proxyCfg );
	boolean leaveVideo();
	boolean previewCapture(long pwindow);
	boolean startMyVideo(int camerId );
	boolean stopMyVideo();
	boolean pauseMyVideo();
	boolean resmueMyVideo();
	boolean isMyVideoStarted();
	/**
	 * attachedView is the container that shows the remote video. MXAVProvider returns false for an
	 * empty ID or a null view without reaching native code.
	 */
	boolean requestVideo( String rosterID, IMXAVConfig.VideoQuality videoQuality, ViewGroup attachedView );
	boolean unRequestVideo(String rosterID, ViewGroup pview);
	boolean reRequestVideo(String rosterID,  IMXAVConfig.VideoQuality videoQuality, ViewGroup pview);
	IMXAVConfig.MXVideoStatus  getVideoStatus();
	boolean setSpotlight(String rosterID);
	boolean appRosterJoined(IMXAVConfig.MXRoster mxRoster);
	boolean appRosterUpdated(IMXAVConfig.MXRoster mxRoster);
	boolean appRosterLeft( IMXAVConfig.MXRoster mxRoster);
	
	int getCurrentCameraType();
	boolean setCurrentCameraType(int type);
	
	
}

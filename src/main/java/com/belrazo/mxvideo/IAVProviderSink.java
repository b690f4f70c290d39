/*
 * Callbacks through which MXAVProvider relays video events to the app: session status and errors,
 * per-roster broadcast, block, size, speaker and spotlight changes, and self-video enablement.
 */
package com.belrazo.mxvideo;

public interface IAVProviderSink 
{
	void onAVStatusNotification(IMXAVConfig.MXVideoStatus status, boolean bStatusChanged );
	void onAVStatusErrorNotification(int errorCode, int errorCodeType );
	void onAVVideoBroadcasted(int broadcastedStatus, String pVideoRosterID );
	void onAVVideoBlockedStatus(boolean isBlocked, String pVideoRosterID );
	void onAVVideoSizeChanged(int width,  int height, String pVideoRosterID );
	void onAVVideoActiveSpeakerChanged(String pVideoRosterID );
	void onAVVideoSpotlightChanged(String pVideoRosterID );
	void onAVVideoSelfVideoEnabled(boolean bActive );
}

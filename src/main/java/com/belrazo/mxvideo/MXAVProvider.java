/*
 * Wraps a native video engine behind one process-wide instance. createInst loads the "mxvideo"
 * library and builds the native provider, and every later native call carries the handle it
 * returned. IAVProvider calls are forwarded to native methods. The public onAV methods log each
 * event and relay it to the current sink, turning status integers into enums first. releaseInst
 * clears the sink, leaves the video, destroys the native side and drops the instance. The two log
 * tracers are handed to native code at construction, so listeners and levels set on them later
 * take effect through the same objects.
 */
package com.belrazo.mxvideo;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXNativeLogTracer;
import com.belrazo.mxtracer.MXServerLogTracer;
import com.belrazo.mxtracer.OnNativeLogListener;
import com.belrazo.mxtracer.OnServerLogListener;
import com.belrazo.mxvideo.IMXAVConfig.MXRoster;
import com.belrazo.mxvideo.IMXAVConfig.MXVideoStatus;
import com.belrazo.mxvideo.IMXAVConfig.VideoConfig;
import com.belrazo.mxvideo.IMXAVConfig.VideoQuality;

public class MXAVProvider implements IAVProvider {

	private static final String TAG = MXAVProvider.class.getSimpleName();

	private static final String TAG_LOG = "MXVIDEO_JAVA";
	private static final String MXVIDEO_SO = "mxvideo";

	/**
	 * Set only by createInst and cleared by releaseInst, so getInst returns null before creation
	 * and after release.
	 */
	private static MXAVProvider g_inst = null;
	/**
	 * Zero means there is no native provider. The constructor throws when creation yields zero,
	 * and Release resets the handle to zero after destroying.
	 */
	private long mNativeProviderHandle;
	private IAVProviderSink mProviderSink;
	private static boolean gIsLibraryLoaded = false;

	/**
	 * Field initializers run before the constructor body, so both tracers already exist when they
	 * are passed to CreateNativeAVProvider.
	 */
	private MXServerLogTracer mServerLogTracer = new MXServerLogTracer();

	private MXNativeLogTracer mNativeLogTracer = new MXNativeLogTracer();

	/**
	 * The library is loaded first because the constructor calls a native method. A second call
	 * keeps the existing instance and ignores the new ctx and pSink. A construction exception
	 * propagates and leaves g_inst null, so a normal return is always true.
	 */
	public static boolean createInst(Context ctx, IAVProviderSink pSink) throws Exception {
		loadSharedLibrary();

		if (g_inst == null) {
			g_inst = new MXAVProvider(ctx, pSink);
		}
		return (g_inst != null);
	}

	public static MXAVProvider getInst() {
		return g_inst;
	}

	public static void releaseInst() {
		if (g_inst != null) {
			g_inst.Release();
		}
		g_inst = null;
		// System.gc is only a request to the runtime to collect; it does not force the dropped
		// instance to be freed.
		System.gc();
	}

	public static void loadSharedLibrary() {

		if (!gIsLibraryLoaded) {
			Log.w(TAG_LOG, "System.loadLibrary");
			System.loadLibrary(MXVIDEO_SO);
			gIsLibraryLoaded = true;
		}
	}

	private MXAVProvider(Context ctx, IAVProviderSink pSink) throws Exception {
		mNativeProviderHandle = 0;
		mProviderSink = pSink;
		mNativeProviderHandle = CreateNativeAVProvider(ctx, ctx.getApplicationInfo().nativeLibraryDir,
				mServerLogTracer, mNativeLogTracer);
		// A zero handle means native creation failed. Throwing here keeps an object with no native
		// side from being stored in g_inst.
		if (mNativeProviderHandle == 0) {
			throw new Exception("Can't Create Native AVProvider");
		}

	}

	private void Release() {
		// The sink is cleared before leaving and destroying, so events that arrive during teardown
		// reach the null check in the onAV methods and are dropped, not relayed.
		mProviderSink = null;
		leaveVideo();
		DestroyNativeAVProvider(mNativeProviderHandle);
		mNativeProviderHandle = 0;
	}

	public void setSink(IAVProviderSink sink) {
		mProviderSink = sink;
	}

	@Override
	public void setOnServerLogListener( OnServerLogListener listener ) {
		mServerLogTracer.setOnServerLogListener(listener);
	}

	@Override
	public void setOnNativeLogListener( OnNativeLogListener listener ) {

		Log.i(TAG, "setOnNativeLogListener listener =" + listener);

		if (mNativeLogTracer != null) {
			mNativeLogTracer.setOnLogListener(listener);
		} else {
			Log.w(TAG, "setNativeLogLevel mNativeLogTracer isn't initlaized");
		}
	}

	@Override
	public void setNativeLogLevel( MXLogLevel level ) {

		Log.i(TAG, "setNativeLogLevel level =" + level);

		if (mNativeLogTracer != null) {
			mNativeLogTracer.setLogLevel(level);
		} else {
			Log.w(TAG, "setNativeLogLevel mNativeLogTracer isn't initlaized");
		}
	}

	@Override
	public boolean joinVideo(VideoConfig cfg, NetworkProxy proxyCfg) {
		boolean bRet = false;
		// cfg and proxyCfg go to native code unchecked, and the result is whatever the native join
		// returns.
		bRet = NJoinVideo(mNativeProviderHandle, cfg, proxyCfg);
		return bRet;
	}

	@Override
	public  boolean leaveVideo() {
		Log.d(TAG, "leaveVideo");
		return  NLeaveVideo(mNativeProviderHandle);
	}

	@Override
	public boolean previewCapture( long pwindow) {
		Log.d(TAG, "previewCapture");
		return false;
	}

	@Override
	public boolean startMyVideo(int camerId) {
		Log.d(TAG, "startMyVideo");
		return NStartMyVideo(mNativeProviderHandle, camerId);
	}

	@Override
	public boolean stopMyVideo() {
		Log.d(TAG, "stopMyVideo");
		return NStopMyVideo(mNativeProviderHandle);
	}

	@Override
	public boolean pauseMyVideo() {
		return NPauseMyVideo(mNativeProviderHandle);
	}

	@Override
	public boolean resmueMyVideo() {
		return NResumeMyVideo(mNativeProviderHandle);
	}

	@Override
	public boolean isMyVideoStarted() {
		Log.d(TAG, "isMyVideoStarted");
		return NIsMyVideoStarted(mNativeProviderHandle);
	}

	public void onAVStatusNotification(int status, boolean broadcasted) {
		Log.d(TAG, "onAVStatusNotification status=" + status + " broadcasted=" + broadcasted);
		if (mProviderSink != null) {
			// The check runs only when a sink is set. Codes outside 0 to 4 are logged and dropped:
			// 5 is rejected, while 3 becomes KAVVideoStatusLeaving by index.
			if (status < 0 || status >= MXVideoStatus.values().length)
			{
				Log.e(TAG, "onAVStatusNotification, invalid status="+status);
				return ;
			}
			MXVideoStatus avStatus = MXVideoStatus.values()[status];
			mProviderSink.onAVStatusNotification(avStatus, broadcasted);
		}
	}

	public void onAVStatusErrorNotification(int code, int codetype) {
		Log.d(TAG, "onAVStatusErrorNotification code=" + code + " codetype=" + codetype);
		if (mProviderSink != null) {
			mProviderSink.onAVStatusErrorNotification(code, codetype);
		}
	}

	public void onAVVideoBroadcasted(int broadcasted, String rosterID) {
		Log.d(TAG, "onAVVideoBroadcasted broadcasted=" + broadcasted + " rosterID=" + rosterID);
		if (mProviderSink != null) {
			mProviderSink.onAVVideoBroadcasted(broadcasted, rosterID);
		}
	}

	public void onAVVideoBlockedStatus(boolean isBlocked, String rosterID) {
		Log.d(TAG, "onAVVideoBlockedStatus isBlocked=" + isBlocked + " rosterID=" + rosterID);
		if (mProviderSink != null) {
			mProviderSink.onAVVideoBlockedStatus(isBlocked, rosterID);
		}
	}

	public void onAVVideoSizeChanged(int width, int height, String rosterID) {
		Log.d(TAG, "onAVVideoSizeChanged width=" + width + " height=" + height + " rosterID=" + rosterID);
		if (mProviderSink != null) {
			mProviderSink.onAVVideoSizeChanged(width, height, rosterID);
		}
	}

	public void onAVVideoActiveSpeakerChanged(String rosterID) {
		Log.d(TAG, "onAVVideoActiveSpeakerChanged rosterID=" + rosterID);
		if (mProviderSink != null) {
			mProviderSink.onAVVideoActiveSpeakerChanged(rosterID);
		}
	}

	public void onAVVideoSpotlightChanged(String rosterID) {
		Log.d(TAG, "onAVVideoSpotlightChanged rosterID=" + rosterID);
		if (mProviderSink != null) {
			mProviderSink.onAVVideoSpotlightChanged(rosterID);
		}
	}

	public void onAVVideoSelfVideoEnabled(boolean isEnabled) {
		Log.d(TAG, "onAVVideoSelfVideoEnabled isEnabled=" + isEnabled);
		if (mProviderSink != null) {
			mProviderSink.onAVVideoSelfVideoEnabled(isEnabled);
		}
	}

	@Override
	public boolean requestVideo(String rosterID, VideoQuality videoQuality, ViewGroup attachedView) {
		boolean bRet = false;
		// rosterID must be non-null, since isEmpty is called on it before the view check. The same
		// guard precedes the un-request and re-request calls.
		if (rosterID.isEmpty() || null == attachedView) {
			Log.e(TAG, "requestVideo failed: rosterID is empty or attachedView is null");
			return bRet;
		}
		bRet = NRequestVideo(mNativeProviderHandle, rosterID, videoQuality, attachedView);
		return bRet;
	}

	@Override
	public boolean unRequestVideo(String rosterID, ViewGroup attachedView) {
		boolean bRet = false;
		if (rosterID.isEmpty() || null == attachedView) {
			Log.e(TAG, "requestVideo failed: rosterID is empty or attachedView is null");
			return bRet;
		}
		bRet = NUnRequestVideo(mNativeProviderHandle, rosterID, attachedView);
		return bRet;
	}

	@Override
	public boolean reRequestVideo(String rosterID, VideoQuality videoQuality, ViewGroup attachedView) {
		boolean bRet = false;
		if (rosterID.isEmpty() || null == attachedView) {
			Log.e(TAG, "reRequestVideo failed: rosterID is empty or attachedView is null");
			return bRet;
		}
		bRet = NReRequestVideo(mNativeProviderHandle, rosterID, videoQuality, attachedView);
		return bRet;
	}

	@Override
	public MXVideoStatus getVideoStatus() {
		int videoStatus = NGetVideoStatus(mNativeProviderHandle);
		MXVideoStatus mxVideoStatus;

		// Codes at or above the enum length are logged and reported as kAVVideoStatusUnspecified:
		// with five statuses, 7 yields Unspecified and 4 yields KAVVideoStatusLeft.
		if (videoStatus >= MXVideoStatus.values().length) {
			Log.e(TAG, "getVideoStatus videoStatus is " + videoStatus + " and MXAVVideoStatus.values().length is "
					+ MXVideoStatus.values().length);
			mxVideoStatus = MXVideoStatus.kAVVideoStatusUnspecified;
		} else {
			mxVideoStatus = MXVideoStatus.values()[videoStatus];
		}
		return mxVideoStatus;
	}

	@Override
	public boolean setSpotlight(String rosterID) {
		return NSetSpotlight(mNativeProviderHandle,rosterID );
	}
	@Override
	public boolean appRosterJoined( MXRoster mxRoster) {
        boolean ret = false;
        // A null roster returns false without a native call; otherwise the native result is
        // returned.
        if( mxRoster == null ) {
            ret = false;
        }
        else {
            Log.d(TAG, "appRosterJoined roster=" + mxRoster);
            ret = NAppRosterJoined(mNativeProviderHandle, mxRoster);
        }
        return ret;
    }

	@Override
	public boolean appRosterUpdated(MXRoster mxRoster) {
		boolean ret = false;
        if( mxRoster == null ) {
            ret = false;
        }
        else {
            Log.d(TAG, "appRosterUpdated");
            ret = NAppRosterUpdated(mNativeProviderHandle, mxRoster);
        }
        return ret;
	}
 
	@Override
	public boolean appRosterLeft( MXRoster mxRoster) {
		Log.d(TAG, "appRosterLeave");
        boolean ret = false;
        // A null roster is logged and returns false before any native call.
        if( mxRoster == null ) {
            Log.e(TAG, "Invalid roster=" +  mxRoster);
            ret = false;
        }
        else {
        	ret = NAppRosterLeft(mNativeProviderHandle,mxRoster);
        }
        return ret;
	}
	
	@Override
	public int getCurrentCameraType() {
		
		// The native integer is returned as-is; it is not converted to an MXCameraType.
		return NGetGetCurrentCameraId(mNativeProviderHandle);
	}
	
	@Override
	public boolean setCurrentCameraType(int type) {
		
		return NSetCurrentCameraId(mNativeProviderHandle, type);
	}
	
	/**
	 * Returns the handle stored in mNativeProviderHandle. The context and tracers cross the native
	 * boundary typed as Object.
	 */
	private native long CreateNativeAVProvider(Object ctx, String nativeLibPath, Object serverLogTracer,
			Object nativeLogTracer);
	private native void DestroyNativeAVProvider(long ProviderHandle);
	/**
	 * Each native method after creation takes the handle first, to locate the provider that
	 * CreateNativeAVProvider built.
	 */
	private native boolean NJoinVideo(long object, VideoConfig cfg, NetworkProxy proxyCfg );
	private native boolean NLeaveVideo(long object );
	private native boolean NPreviewCatpure(long object, long pwindow);   
	private native boolean NToogleCamera(long object);		
	private native boolean NStartMyVideo(long object,int camerId );
	private native boolean NStopMyVideo(long object);
	private native boolean NPauseMyVideo(long object);
	private native boolean NResumeMyVideo(long object);
	private native boolean NIsMyVideoStarted(long object);
	private native boolean NRequestVideo(long object, String rosterID, VideoQuality videoQuality, ViewGroup attachedView);
	private native boolean NUnRequestVideo(long object, String rosterID, ViewGroup pview);
	private native boolean NReRequestVideo(long object, String rosterID, VideoQuality videoQuality, ViewGroup pview);
	private native int NGetVideoStatus(long object);
	private native boolean NSetSpotlight(long object, String rosterID);
	private native boolean NAppRosterJoined(long object, MXRoster mxRoster);
	private native boolean NAppRosterUpdated(long object, MXRoster mxRoster);
	private native boolean NAppRosterLeft( long object, MXRoster mxRoster);
	private native int NGetGetCurrentCameraId(long object);
	private native boolean NSetCurrentCameraId(long object, int cameraid);
	
}//MXAVProvider

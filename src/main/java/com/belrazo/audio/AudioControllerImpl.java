/*
 * Bridges a Java audio-session API to a native library over JNI, turning each asynchronous native
 * operation into an ApiCallback that is settled later. Requests such as join, leave, mute and
 * unmute call a native function with the stored handle. A return of -2 means pending: the callback
 * is parked in a per-operation field until a native notification arrives. Any other result is
 * reported at once. Native code calls back into the public on... methods, which update the session
 * state, settle or fail parked callbacks and forward the event to the OnACEventListener. The
 * constructor must succeed before any request, and releaseMe ends the native object's life.
 */
package com.belrazo.audio;

import android.content.Context;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXNativeLogTracer;
import com.belrazo.mxtracer.MXServerLogTracer;
import com.belrazo.mxtracer.OnNativeLogListener;
import com.belrazo.mxtracer.OnServerLogListener;

import java.util.List;

/**
 * At most one callback is parked per operation kind. A second join while one is parked, or a
 * second peer mute or unmute while one is in flight, is refused with INVALID_STATE.
 */
class AudioControllerImpl extends AudioController {

    private  static final String TAG = "MXAUDIO_JAVA";
    /**
     * Opaque native pointer passed as the first argument to every native call. 0 means not created
     * or already destroyed, which canMutePeer and canUnmutePeer check before querying peer status.
     */
    private long mNativeHandle;//Used for JNI
    /**
     * Changed by native state notifications, and set locally to Leaving or Left by leaveAudio.
     * Every mute, unmute and DTMF request requires Joined.
     */
    private AudioSessionState mSessionState = AudioSessionState.None;

    private OnACEventListener mOnACEventListener;
    /**
     * A non-null field means native code returned pending for that operation and the result will
     * arrive through a later notification or error callback.
     */
    private ApiCallback mJoinApiCallback = null;
    private ApiCallback mLeaveApiCallback;
    private ApiCallback mMuteSelfApiCallback;
    private ApiCallback mUnmuteSelfApiCallback;
    private ApiCallback mMutePeerApiCallback;
    private ApiCallback mUnmutePeerApiCallback;

    /**
     * Every native int result is compared against these. Any other value goes to
     * AudioErrorCode.valueOf, which reports an unmatched code as NO_ERROR.
     */
    private int RET_PENDING = -2;  //< Operation will be completed with a status callback
    private int RET_NO_ERROR = 0;  //< Immediately SUCCESS, operation can be executed synchronously
    /**
     * Both tracers are handed to native code at creation. The server tracer's debug output is
     * written through outputServerClientLog, while the native tracer logs locally.
     */
    private MXServerLogTracer mServerLogTracer;
    private MXNativeLogTracer mClientLogTracer;

    /**
     * JNI functions
     */
    private native long nativeCreateNativeProvider(Context context, String libPath, MXServerLogTracer serverTracer, MXNativeLogTracer clientTracer);
    private native void nativeDestroyNativeProvider(long handle);
    private native int nativeJoinAudio(long handle, AudioConfig cfg, NetworkProxy networkProxy);
    private native int nativeLeaveAudio(long handle);
    private native int nativeMuteSelf(long handle);
    private native int nativeUnmuteSelf(long handle);
    private native int nativeMutePeer(long handle, long ssrc);
    private native int nativeUnmutePeer(long handle, long ssrc);
    private native int nativeMuteAll(long handle);
    private native int nativeSendDTMF(long handle, char toneDTMF);
    private native boolean nativeIsMuted(long handle);
    private native int nativeGetPeerAudioStatus(long handle, long ssrc);


    private native int nativeSetEcStatus(long handle,int mode);
    private native int nativeSetAecmMode(long handle, int mode,boolean b);
    private native long nativeGetSSRC(long handle);

    /**
     * Order matters: the library must be loaded before any native method is invoked, and the
     * tracers must exist before nativeCreateNativeProvider receives them. A handle of 0 from
     * native creation aborts construction with an exception.
     */
    AudioControllerImpl(Context context, OnACEventListener acEventListener) throws Exception {
        if(context == null || acEventListener == null)
            throw new Exception("Invalid Context or OnACEventListener");
        /**
         * Load JNI SO
         */
        System.loadLibrary("mxaudio");

        mOnACEventListener = acEventListener;
        /**
         * Create the server and client log tracers
         */
        mServerLogTracer = new MXServerLogTracer();
        mClientLogTracer = new MXNativeLogTracer();
        mClientLogTracer.i(TAG, "nativeLibraryDir=" + context.getApplicationInfo().nativeLibraryDir);

        // The app's native library directory is passed as libPath together with the context.
        mNativeHandle = nativeCreateNativeProvider(context, context.getApplicationInfo().nativeLibraryDir,
                mServerLogTracer, mClientLogTracer);
        if(mNativeHandle == 0)
            throw new Exception("Can't create Native AudioProvider Object!");
    }

    /**
     * Destroys the native object, then zeroes the handle and clears the listener so later
     * notifications are not forwarded. Parked callbacks are dropped without being invoked, so
     * their callers receive no result.
     */
    void releaseMe() {
        mClientLogTracer.i(TAG, "releaseMe start");
        outputServerClientLog("releaseMe start");

        nativeDestroyNativeProvider(mNativeHandle);

        //set NULL and release
        mNativeHandle = 0;
        mOnACEventListener = null;
        clearPendingApiCallbacks();
        System.gc();

        mClientLogTracer.i(TAG, "releaseMe done");
    }

    @Override
    public void joinAudio(AudioConfig cfg, NetworkProxy proxy, ApiCallback callback) {
        mClientLogTracer.i(TAG, "joinAudio cfg=" + cfg + " proxy=" + proxy + " callback=" + callback);
        outputServerClientLog("joinAudio cfg=" + cfg + " proxy=" + proxy +
                " callback=" + callback + " mNativeHandle=" + mNativeHandle);

        if(callback == null) {
            outputServerClientLog("joinAudio callback can't be null");
            mClientLogTracer.e(TAG,"joinAudio callback can't be null");
            return;
        }

        // Refuses while a join or leave is parked, or once Joined. For example, a second joinAudio
        // issued before the first one's notification gets INVALID_STATE, and the first stays
        // parked.
        if(mJoinApiCallback != null || mLeaveApiCallback != null || isStateJoined()) {
            callback.onFailed(AudioErrorCode.INVALID_STATE);
            mClientLogTracer.e(TAG, "joinAudio mSessionState=" + mSessionState);
            outputServerClientLog("joinAudio invalid state mSessionState=" + mSessionState);
            return;
        }

        // Only the pending code keeps the callback. Every other result, including 0, reaches
        // onFailed with AudioErrorCode.valueOf(nRet), and valueOf(0) is NO_ERROR.
        int nRet = nativeJoinAudio(mNativeHandle, cfg, proxy);
        if(nRet == RET_PENDING) {
            //waiting for the state notification
            mJoinApiCallback = callback;
            return;
        }

        //failed with error code as nRet
        outputServerClientLog("joinAudio failed with error=" + nRet);
        callback.onFailed(AudioErrorCode.valueOf(nRet));
    }

    @Override
    public void leaveAudio(ApiCallback callback) {
        outputServerClientLog("leaveAudio sessionState=" + mSessionState + " callback=" + callback);
        if(callback == null) {
            outputServerClientLog("leaveAudio callback can't be null");
            mClientLogTracer.e(TAG,"leaveAudio callback can't be null");
            return;
        }

        // Leave is attempted in any state. While it is pending, the state is Leaving: joinAudio is
        // refused because mLeaveApiCallback is set, and mute requests are refused because the
        // state is not Joined.
        int nRet = nativeLeaveAudio(mNativeHandle);
        if(nRet == RET_PENDING) {
            mSessionState = AudioSessionState.Leaving;
            mLeaveApiCallback = callback;
            return;
        }

        outputServerClientLog("leaveAudio failed with error=" + nRet);
        //Treat the session as left and resolve all pending APIs
        mSessionState = AudioSessionState.Left;
        resolveAllPendingAPICallbacks();
        if(nRet == RET_NO_ERROR) {
            callback.onSuccess();
        } else {
            callback.onFailed(AudioErrorCode.valueOf(nRet));
        }
    }

    @Override
    public void muteSelf(ApiCallback callback) {
        outputServerClientLog("muteSelf sessionState=" + mSessionState);
        if(callback == null) {
            outputServerClientLog("muteSelf callback can't be null");
            mClientLogTracer.e(TAG,"muteSelf callback can't be null");
            return;
        }
        if(!isStateJoined()) {
            callback.onFailed(AudioErrorCode.INVALID_STATE);
            return;
        }
        //already muted, callback is invoked immediately with onSuccess
        if(isMuted()) {
            callback.onSuccess();
            mMuteSelfApiCallback = null;
            return;
        }

        // No check for an existing parked mute-self callback is made, so a new pending result
        // replaces it.
        int nRet = nativeMuteSelf(mNativeHandle);
        if(nRet == RET_PENDING) {
            mMuteSelfApiCallback = callback;
            return;
        }
        //failed with error code as nRet
        outputServerClientLog("muteSelf failed with error=" + nRet);
        callback.onFailed(AudioErrorCode.valueOf(nRet));
    }

    @Override
    public void unmuteSelf(ApiCallback callback) {
        outputServerClientLog("unmuteSelf sessionState=" + mSessionState);
        mClientLogTracer.i(TAG,"unmuteSelf callback=" + callback);
        if(callback == null) {
            outputServerClientLog("unmuteSelf callback can't be null");
            mClientLogTracer.e(TAG,"unmuteSelf callback can't be null");
            return;
        }

        if(!isStateJoined()) {
            callback.onFailed(AudioErrorCode.INVALID_STATE);
            return;
        }

        // This mirrors muteSelf: if already unmuted, it succeeds at once and discards any parked
        // unmute-self callback.
        if(!isMuted()) {
            callback.onSuccess();
            mUnmuteSelfApiCallback = null;
            return;
        }

        int nRet = nativeUnmuteSelf(mNativeHandle);
        if(nRet == RET_PENDING) {
            mUnmuteSelfApiCallback = callback;
            return;
        }

        //failed with error code as nRet
        outputServerClientLog("unmuteSelf failed with error=" + nRet);
        callback.onFailed(AudioErrorCode.valueOf(nRet));
    }

    @Override
    public void sendDTMF(char toneDTMF, ApiCallback callback) {
        outputServerClientLog("sendDTMF c=" + toneDTMF + " sessionState=" + mSessionState);
        if(callback == null) {
            outputServerClientLog("sendDTMF callback can't be null");
            mClientLogTracer.e(TAG,"sendDTMF callback can't be null");
            return;
        }

        if(!isStateJoined()) {
            callback.onFailed(AudioErrorCode.INVALID_STATE);
            return;
        }
        // DTMF is treated as synchronous: only 0 counts as success. A pending result goes to
        // valueOf(-2), which matches no constant and yields NO_ERROR through onFailed.
        int nRet = nativeSendDTMF(mNativeHandle, toneDTMF);
        if(nRet == RET_NO_ERROR) {
            callback.onSuccess();
            return;
        }
        //failed with error code as nRet
        outputServerClientLog("sendDTMF failed with error=" + nRet);
        callback.onFailed(AudioErrorCode.valueOf(nRet));
    }

    @Override
    public void mutePeer(Long peerSSRC, ApiCallback callback) {
        outputServerClientLog("mutePeer peerSSRC=" + peerSSRC + " sessionState=" + mSessionState);
        if(callback == null) {
            outputServerClientLog("mutePeer callback can't be null");
            mClientLogTracer.e(TAG,"mutePeer callback can't be null");
            return;
        }
        // Comparing the Long with 0 unboxes it, so a null peerSSRC throws NullPointerException
        // here instead of failing the callback.
        if(peerSSRC==0) {
            callback.onFailed(AudioErrorCode.INVALID_PARAM);
            return;
        }

        if(!isStateJoined()) {
            callback.onFailed(AudioErrorCode.INVALID_STATE);
            outputServerClientLog("mutePeer failed, Audio isn't Joined");
            return;
        }

        if(mMutePeerApiCallback != null) {
            callback.onFailed(AudioErrorCode.INVALID_STATE);
            mClientLogTracer.e(TAG,"mutePeer in progress peerSSRC=" + peerSSRC);
            return;
        }

        // canMutePeer is true only when the native status for that SSRC is Unmuted. Muted or any
        // other status, or a zero handle, is answered as success without a native call.
        boolean mutePeerRet = canMutePeer(peerSSRC.longValue());
        if(!mutePeerRet) { //<! peer is not unmuted, nothing to do
            callback.onSuccess();
            outputServerClientLog("mutePeer-> Peer is muted already");
            return;
        }

        // A parked peer mute is settled by respondMutePendingAPICallback on the next roster update
        // or roster-left event, which does not match the SSRC.
        int nRet = nativeMutePeer(mNativeHandle, peerSSRC);
        if(nRet == RET_PENDING) {
            mMutePeerApiCallback = callback;
            return;
        }

        //failed with error code as nRet
        outputServerClientLog("mutePeer error with nRet=" + nRet);
        callback.onFailed(AudioErrorCode.valueOf(nRet));
    }

    @Override
    public void unmutePeer(Long peerSSRC, ApiCallback callback) {
        outputServerClientLog("mutePeer peerSSRC=" + peerSSRC + " sessionState=" + mSessionState);
        if(callback == null) {
            outputServerClientLog("unmutePeer callback can't be null");
            mClientLogTracer.e(TAG,"unmutePeer callback can't be null");
            return;
        }
        if(peerSSRC==0) {
            callback.onFailed(AudioErrorCode.INVALID_PARAM);
            return;
        }

        if(!isStateJoined()) {
            callback.onFailed(AudioErrorCode.INVALID_STATE);
            mClientLogTracer.e(TAG, "unmutePeer failed: not joined");
            return;
        }

        if(mUnmutePeerApiCallback != null) {
            callback.onFailed(AudioErrorCode.INVALID_STATE);
            mClientLogTracer.e(TAG,"unmutePeer in progress peerSSRC=" + peerSSRC);
            return;
        }

        // canUnmutePeer is true only for a native status of Muted. Any other status is treated as
        // already unmuted and succeeds immediately.
        boolean bUnmutePeer = canUnmutePeer(peerSSRC.longValue());
        if(!bUnmutePeer) {
            callback.onSuccess();
            outputServerClientLog("unmutePeer-> Peer is unmuted already!");
            return;
        }

        int nRet = nativeUnmutePeer(mNativeHandle, peerSSRC);
        if(nRet == RET_PENDING) {
            mUnmutePeerApiCallback = callback;
            return;
        }

        outputServerClientLog("unmutePeer error with nRet=" + nRet);
        callback.onFailed(AudioErrorCode.valueOf(nRet));
    }

    @Override
    public void muteAll(ApiCallback callback) {
        outputServerClientLog("muteAll sessionState=" + mSessionState);
        if(callback == null) {
            outputServerClientLog("muteAll callback can't be null");
            mClientLogTracer.e(TAG,"muteAll callback can't be null");
            return;
        }

        if(!isStateJoined()) {
            callback.onFailed(AudioErrorCode.INVALID_STATE);
            return;
        }

        // muteAll never parks a callback: pending and immediate success are both reported as
        // success at once.
        int nRet = nativeMuteAll(mNativeHandle);
        if(nRet == RET_PENDING || nRet == RET_NO_ERROR) {
            callback.onSuccess();
            return;
        }

        outputServerClientLog("muteAll error with nRet=" + nRet);
        callback.onFailed(AudioErrorCode.valueOf(nRet));
    }

    @Override
    public boolean isMuted() {
        // Queried live from native code on each call. muteSelf and unmuteSelf rely on it to skip
        // redundant native requests.
        return nativeIsMuted(mNativeHandle);
    }

    @Override
    public AudioStatus getAudioStatusBySSRC(long ssrc) {
        // The native int is converted through AudioStatus.valueOf.
        int nAudioStatus = nativeGetPeerAudioStatus(mNativeHandle, ssrc);
        return AudioStatus.valueOf(nAudioStatus);
    }

    @Override
    public long getSSRC() {
        return nativeGetSSRC(mNativeHandle);
    }

    @Override
    public void setAECMode(int aecMode) {
        outputServerClientLog("setAECMode aecMode=" + aecMode);
    }

    /**
     * Set the listener that receives server log output.
     */
    @Override
    public void setOnServerLogListener(OnServerLogListener listener) {
        mClientLogTracer.i(TAG, "setOnServerLogListener" + " listener=" + listener);
        if(mServerLogTracer != null) {
            mServerLogTracer.setOnServerLogListener(listener);
        }
    }

    @Override
    public void setOnNativeLogListener(OnNativeLogListener listener) {
        mClientLogTracer.i(TAG, "setOnNativeLogListener" + " listener=" + listener);
        if(mClientLogTracer != null) {
            mClientLogTracer.setOnLogListener(listener);
        }
    }

    /**
     * Set the level of the native log.
     */
    @Override
    public void setNativeLogLevel(MXLogLevel lvl) {
        mClientLogTracer.i(TAG, "setNativeLogLevel" + " level=" + lvl);
        if(mClientLogTracer != null) {
            mClientLogTracer.setLogLevel(lvl);
        }
    }
    //===============================================================
    private void outputServerClientLog(String log) {
        if(mServerLogTracer != null)
            mServerLogTracer.d(TAG + ":" + log);
    }

    private boolean isStateJoined() {
        return AudioSessionState.Joined == mSessionState;
    }
    //Resolves pending peer mute/unmute callbacks; self callbacks only when ssrc is ours or 0
    private void respondMutePendingAPICallback(int ssrc) {
        outputServerClientLog("respondMutePendingAPICallback ssrc=" + ssrc +
                " [ssrc=0 means clean self pending callback]");
        // Peer callbacks are settled as success whatever the ssrc is, since only one of each kind
        // can be parked.
        if(mMutePeerApiCallback != null) {
            mMutePeerApiCallback.onSuccess();
            mMutePeerApiCallback =null;
        }

        if(mUnmutePeerApiCallback != null) {
            mUnmutePeerApiCallback.onSuccess();
            mUnmutePeerApiCallback = null;
        }

        // The int ssrc is widened for comparison with the long from getSSRC. The roster callbacks
        // here pass 0, which always takes this branch and settles both self callbacks.
        if(ssrc == getSSRC() || ssrc==0) {
            if (mMuteSelfApiCallback != null) {
                mMuteSelfApiCallback.onSuccess();
                mMuteSelfApiCallback = null;
            }

            if (mUnmuteSelfApiCallback != null) {
                mUnmuteSelfApiCallback.onSuccess();
                mUnmuteSelfApiCallback = null;
            }
        }
    }

    /**
     * Drops the references without invoking them, unlike resolveAllPendingAPICallbacks, which
     * fails each one.
     */
    private void clearPendingApiCallbacks() {
        mClientLogTracer.i(TAG,"clearPendingApiCallbacks");
        outputServerClientLog("clearPendingApiCallbacks");
        mJoinApiCallback = null;
        mLeaveApiCallback = null;
        mMuteSelfApiCallback = null;
        mUnmuteSelfApiCallback = null;
        mMutePeerApiCallback = null;
        mUnmutePeerApiCallback = null;
    }

    /**
     * Each callback is copied to a local and its field is nulled before onFailed. A caller that
     * issues a new request from inside onFailed therefore finds the slot free, and its new
     * callback is not wiped afterwards.
     */
    private void resolveAllPendingAPICallbacks() {
        mClientLogTracer.i(TAG,"resolveAllPendingAPICallbacks");
        outputServerClientLog("resolveAllPendingAPICallbacks");

        if(mJoinApiCallback != null) {
            outputServerClientLog("resolveAllPendingAPICallbacks has pending Join");
            ApiCallback tempCallback = mJoinApiCallback;
            mJoinApiCallback = null;
            tempCallback.onFailed(AudioErrorCode.INVALID_STATE);
        }

        if(mMutePeerApiCallback != null) {
            outputServerClientLog("resolveAllPendingAPICallbacks has pending MutePeer");
            ApiCallback tempCallback = mMutePeerApiCallback;
            mMutePeerApiCallback = null;
            tempCallback.onFailed(AudioErrorCode.INVALID_STATE);
        }

        if(mUnmutePeerApiCallback != null) {
            outputServerClientLog("resolveAllPendingAPICallbacks has pending UnmutePeer");
            ApiCallback tempCallback = mUnmutePeerApiCallback;
            mUnmutePeerApiCallback = null;
            tempCallback.onFailed(AudioErrorCode.INVALID_STATE);
        }

        if( mLeaveApiCallback != null) {
            outputServerClientLog("resolveAllPendingAPICallbacks has pending Leave");
            ApiCallback tempCallback = mLeaveApiCallback;
            mLeaveApiCallback = null;
            tempCallback.onFailed(AudioErrorCode.INVALID_STATE);
        }

        if( mMuteSelfApiCallback != null) {
            outputServerClientLog("resolveAllPendingAPICallbacks has pending MuteSelf");
            ApiCallback tempCallback = mMuteSelfApiCallback;
            mMuteSelfApiCallback = null;
            tempCallback.onFailed(AudioErrorCode.INVALID_STATE);
        }

        if( mUnmuteSelfApiCallback != null) {
            outputServerClientLog("resolveAllPendingAPICallbacks has pending UnmuteSelf");
            ApiCallback tempCallback = mUnmuteSelfApiCallback;
            mUnmuteSelfApiCallback = null;
            tempCallback.onFailed(AudioErrorCode.INVALID_STATE);
        }
    }

    /**
     * Used by mutePeer as the "is there anything to do" test. The handle check avoids a native
     * query after releaseMe.
     */
    boolean canMutePeer(long ssrc) {
        if(mNativeHandle != 0) {
            AudioStatus acStatus = getAudioStatusBySSRC(ssrc);
            if (acStatus == AudioStatus.Unmuted)
                return true;
        }
        return false;
    }

    boolean canUnmutePeer(long ssrc) {
        if(mNativeHandle != 0) {
            AudioStatus acStatus = getAudioStatusBySSRC(ssrc);
            if (acStatus == AudioStatus.Muted)
                return true;
        }
        return false;
    }
    /**
     * Called when the audio session state changes
     * @param sessionState value of AudioController.AudioSessionState
     */
    public void onACStatusNotification(int sessionState) {
        // The int comes from native code and is mapped through AudioSessionState.valueOf before it
        // is compared.
        AudioSessionState newState = AudioSessionState.valueOf(sessionState);
        mClientLogTracer.i(TAG,"onACStatusNotification state=" + newState);
        outputServerClientLog("onACStatusNotification newState=" + newState
                         + " from State=" + mSessionState);

        // The previous state is kept so that a drop from Joined back to Joining can be detected
        // below.
        AudioSessionState oldState = mSessionState;
        mSessionState = newState;
        // A parked join resolves as success on either Joined or Left. For example, if a join is
        // pending and native code reports Left, the join callback gets onSuccess, then the Left
        // branch fails whatever else is parked.
        if((AudioSessionState.Joined == mSessionState || AudioSessionState.Left == mSessionState)
                && mJoinApiCallback != null) {

            mJoinApiCallback.onSuccess();
            mJoinApiCallback = null;
        }

        // Falling back from Joined to Joining fails every parked request with INVALID_STATE, while
        // the session state stays Joining.
        if(AudioSessionState.Joining == mSessionState && AudioSessionState.Joined == oldState) {
            resolveAllPendingAPICallbacks();
        }

        if(AudioSessionState.Left == mSessionState) {
            // The leave callback succeeds and is nulled first, so the following
            // resolveAllPendingAPICallbacks does not also fail it.
            if(mLeaveApiCallback != null) {
                mLeaveApiCallback.onSuccess();
                mLeaveApiCallback = null;
            }

            resolveAllPendingAPICallbacks();
        }

        if(mOnACEventListener != null) {
            mOnACEventListener.onACStatusNotification(mSessionState);
        }
    }

    /**
     * The session state is left unchanged. The listener is told of every error, whatever the
     * state.
     */
    public void onACError(int errCode) {
        AudioErrorCode audioErrorCode = AudioErrorCode.valueOf(errCode);
        mClientLogTracer.i(TAG, "AudioControllerImpl::onACError errCode=" + audioErrorCode);
        outputServerClientLog("onACError errCode=" + audioErrorCode);

        // Nulling the unmute-self field first keeps resolveAllPendingAPICallbacks from answering
        // the same callback a second time with INVALID_STATE.
        if(audioErrorCode == AudioErrorCode.AUDIO_DEVICE_RECORDING
                && mUnmuteSelfApiCallback != null) {
            mUnmuteSelfApiCallback.onFailed(audioErrorCode);
            mUnmuteSelfApiCallback = null;
        }

        //Resolve all pending APIs
        resolveAllPendingAPICallbacks();
        if(mOnACEventListener != null)
            mOnACEventListener.onACError(audioErrorCode);
    }

    /**
     * Network info, active speakers and volume levels are only logged and forwarded. Neither the
     * session state nor any parked callback changes.
     */
    public void onACRosterNetworkInfo(AudioRosterNetwork[] rostersNetwork) {
        mClientLogTracer.i(TAG, "onACError rostersNetwork=" + rostersNetwork);
        if(mOnACEventListener != null)
            mOnACEventListener.onACRosterNetworkInfo(rostersNetwork);
    }

    public void onACActiveSpeakers(long[] ssrcs) {
        mClientLogTracer.i(TAG, "onACActiveSpeakers count=" + ssrcs.length);
        if(mOnACEventListener != null)
            mOnACEventListener.onACActiveSpeakers(ssrcs);
    }

    public void onACDeviceVolumeLevel(long speaker, long microPhone) {
        mClientLogTracer.i(TAG, "onACDeviceVolumeLevel speaker=" + speaker
                        +" microPhone=" + microPhone);

        if(mOnACEventListener != null)
            mOnACEventListener.onACDeviceVolumeLevel(speaker, microPhone);
    }

    /**
     * Any roster update, for any peer, is taken as confirmation of pending mute and unmute
     * requests. Passing 0 settles the self callbacks as well as the peer ones, before the listener
     * sees the rosters.
     */
    public void onACRostersUpdate(List<AudioRoster> rosters) {
        mClientLogTracer.i(TAG,"onACRostersUpdate rosters size=" + rosters.size());
        outputServerClientLog("onACRostersUpdate rosters size=" + rosters.size());

        respondMutePendingAPICallback(0);

        if(mOnACEventListener != null)
            mOnACEventListener.onACRostersUpdated(rosters);
    }

    /**
     * Roster departures settle pending mute and unmute callbacks the same way as updates do,
     * before forwarding.
     */
    public void onACRostersLeft(List<AudioRoster> rosters) {
        mClientLogTracer.i(TAG,"onACRostersLeft rosters size=" + rosters.size());
        outputServerClientLog("onACRostersLeft rosters size=" + rosters.size());

        respondMutePendingAPICallback(0);

        if(mOnACEventListener != null)
            mOnACEventListener.onACRostersLeft(rosters);
    }
}

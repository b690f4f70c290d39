/*
 * Runs the session's video on the shared MXAVProvider instance. join creates that instance with a
 * sink, then joins video with the board id from the MeetingService given to init and the proxy
 * current in ProxyConfig. The camera object starts and stops this user's video once the engine
 * exists. leave, an engine error, and a Left status from the engine all lead to notifyLeft, which
 * calls the LeftListener at most once per setLeftListener. cleanup releases the engine. init and
 * setLeftListener must come before join for the meet id and the left notice to take effect.
 */
package com.belrazo.meetsdk.video;

import android.content.Context;

import com.belrazo.binder.model.api.MeetingService;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.meetsdk.ActionCallback;
import com.belrazo.meetsdk.CameraConfig;
import com.belrazo.meetsdk.VideoSession;
import com.belrazo.meetsdk.error.ErrorCodes;
import com.belrazo.meetsdk.network.ProxyConfig;
import com.belrazo.meetsdk.session.ShareComponent;
import com.belrazo.mxvideo.IAVProviderSink;
import com.belrazo.mxvideo.IMXAVConfig;
import com.belrazo.mxvideo.MXAVProvider;
import com.belrazo.util.Log;

/**
 * The video of a session, on top of the video engine (MXAVProvider). The engine reports joined
 * and left through its sink; join and the camera calls complete when the engine accepts them.
 */
public class VideoProvider implements VideoSession, ShareComponent {
    private static final String TAG = VideoProvider.class.getSimpleName();

    private final Context context;
    private MeetingService sessionInteractor;
    private VideoProviderListener.LeftListener leftListener;
    private VideoListener videoListener;
    private MXAVProvider engine;
    /**
     * Null until a camera start succeeds, and null again after a successful stop.
     */
    private CameraConfig.CameraFacing captureSource;

    private final Camera camera = new Camera() {
        @Override
        public CameraConfig.CameraFacing getCaptureSource() {
            return captureSource;
        }

        @Override
        public void start(CameraConfig.CameraFacing source, ActionCallback<Void> callback) {
            // The engine receives the enum ordinal, so reordering CameraFacing changes which
            // camera is requested. A null engine, a null source or a refusal fails with 1296 and
            // leaves captureSource unchanged.
            if (engine == null || source == null || !engine.startMyVideo(source.ordinal())) {
                fail(callback, 1296);
                return;
            }
            captureSource = source;
            complete(callback);
        }

        @Override
        public void stop(ActionCallback<Void> callback) {
            if (engine == null || !engine.stopMyVideo()) {
                fail(callback, 1296);
                return;
            }
            // Cleared only after the engine has accepted the stop.
            captureSource = null;
            complete(callback);
        }
    };

    public VideoProvider(Context context) {
        this.context = context;
    }

    public void init(IsdkClient sdk, MeetingService sessionInteractor) {
        this.sessionInteractor = sessionInteractor;
    }

    public void setLeftListener(VideoProviderListener.LeftListener listener) {
        this.leftListener = listener;
    }

    public void join(VideoListener listener, ActionCallback<Void> callback) {
        // Stored before the engine exists, so it stays set even when the join fails.
        videoListener = listener;
        try {
            MXAVProvider.createInst(context, new IAVProviderSink() {
                @Override
                public void onAVStatusNotification(IMXAVConfig.MXVideoStatus status, boolean bStatusChanged) {
                    Log.i(TAG, "onAVStatusNotification status={}", status);
                    // Only the Left status acts; every other status is just logged.
                    if (status == IMXAVConfig.MXVideoStatus.KAVVideoStatusLeft) {
                        notifyLeft();
                    }
                }

                @Override
                public void onAVStatusErrorNotification(int errorCode, int errorCodeType) {
                    Log.e(TAG, "onAVStatusErrorNotification code={} type={}", errorCode, errorCodeType);
                    // Any engine error is treated as leaving the video.
                    notifyLeft();
                }

                @Override
                public void onAVVideoBroadcasted(int broadcastedStatus, String rosterId) {
                }

                @Override
                public void onAVVideoBlockedStatus(boolean isBlocked, String rosterId) {
                }

                @Override
                public void onAVVideoSizeChanged(int width, int height, String rosterId) {
                }

                @Override
                public void onAVVideoActiveSpeakerChanged(String rosterId) {
                }

                @Override
                public void onAVVideoSpotlightChanged(String rosterId) {
                }

                @Override
                public void onAVVideoSelfVideoEnabled(boolean active) {
                }
            });
            // If createInst throws, engine keeps its previous value (null on a first join), and
            // the joinVideo check below then fails with 1283.
            engine = MXAVProvider.getInst();
        } catch (Exception e) {
            Log.e(TAG, "join: cannot create the video engine", e);
        }
        IMXAVConfig.VideoConfig config = new IMXAVConfig.VideoConfig();
        // Without init, the meet id is null.
        config.tpConfig.meetId = sessionInteractor != null ? sessionInteractor.getBoardId() : null;
        // The proxy is read once here, so a later ProxyConfig.load does not affect this join.
        if (engine == null || !engine.joinVideo(config, ProxyConfig.getInstance().getNetworkProxy())) {
            fail(callback, 1283);
            return;
        }
        complete(callback);
    }

    @Override
    public Camera getCamera() {
        return camera;
    }

    @Override
    public void leave(ActionCallback<Void> callback) {
        if (engine != null) {
            // The result of leaveVideo is ignored; leave always completes its callback.
            engine.leaveVideo();
        }
        // Reports the leave at once; a Left status that arrives later from the engine finds the
        // listener already cleared and reports nothing.
        notifyLeft();
        complete(callback);
    }

    public void cleanup() {
        if (engine != null) {
            // Releases the process-wide instance. engine is set to null, so camera calls fail with
            // 1296 after cleanup.
            MXAVProvider.releaseInst();
            engine = null;
        }
        leftListener = null;
        videoListener = null;
        sessionInteractor = null;
    }

    private void notifyLeft() {
        if (leftListener != null) {
            // The field is cleared before the call, so a leave or engine event raised inside the
            // listener cannot notify it a second time.
            VideoProviderListener.LeftListener listener = leftListener;
            leftListener = null;
            listener.onVideoLeft(this);
        }
    }

    private static void complete(ActionCallback<Void> callback) {
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    private static void fail(ActionCallback<Void> callback, int code) {
        if (callback != null) {
            callback.onFailed(ErrorCodes.create(code));
        }
    }

    @Override
    public void onSessionReconnecting() {
    }

    @Override
    public void onSessionReconnected() {
    }

    @Override
    public void onSessionReconnectingTimeout() {
    }
}

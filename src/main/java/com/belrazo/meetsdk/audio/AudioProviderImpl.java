/*
 * Manages one participant's voice connection in a meeting session by wrapping a shared native
 * AudioController. init subscribes to the board's conference events. joinVoip either parks the
 * join in readyCallback until the server signals that the conference started, with a 15-second
 * timeout, or builds an AudioConfig from session properties and joins. Controller status events
 * set componentValid, which gates mute, unmute, DTMF and peer controls, and they keep
 * myAudioStatus current so onSessionReconnected can rejoin in the same mute state. Leave paths go
 * through notifyLeft, which tells the status listener once and then drops it. cleanup tears down
 * the controller, subscriber and session references, so init must run again before another
 * joinVoip.
 */
package com.belrazo.meetsdk.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrazo.audio.AudioConfig;
import com.belrazo.audio.AudioController;
import com.belrazo.audio.AudioErrorCode;
import com.belrazo.audio.AudioRoster;
import com.belrazo.audio.AudioRosterNetwork;
import com.belrazo.binder.model.api.BinderEventSubscriber;
import com.belrazo.binder.model.api.MeetingService;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.meetsdk.ActionCallback;
import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetErrorSource;
import com.belrazo.meetsdk.MeetRoster;
import com.belrazo.meetsdk.MeetRoster.VoipStatus;
import com.belrazo.meetsdk.error.ErrorCodes;
import com.belrazo.meetsdk.session.ShareComponent;
import com.belrazo.meetsdk.network.ProxyConfig;
import com.belrazo.mxtp.EdgeServerInfo;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.OnNativeLogListener;
import com.belrazo.mxtracer.OnServerLogListener;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioProviderImpl implements AudioProvider, ShareComponent{
    private static final String TAG = AudioProviderImpl.class.getSimpleName();
    /**
     * Holds a deferred join while server info is missing; it runs at most once, when the
     * conference-start event arrives.
     */
    private static interface  ReadyCallback{
        void onServerInfoReady();
    }

    private IsdkClient sdk;
    private MeetingService sessionInteractor;

    /**
     * Called at most once per registration, because notifyLeft clears it after calling it.
     */
    private AudioProvider.StatusListener statusListener;
    private AudioProvider.RosterListener rosterListener;
    /**
     * Replaced on each join that reaches the controller. It receives controller state, quality and
     * speaker events, and onSessionReconnected reuses it to rejoin.
     */
    private AudioSession.AudioListener meetingListener;
    private AudioController.OnACEventListener acListener;

    /**
     * Server event subscription for this session's board; created in init and cleared in cleanup.
     */
    private BinderEventSubscriber conference;

    /**
     * Null until the first real join calls initController, and set back to null by cleanupAudio.
     */
    private AudioController audioController;
    /**
     * Non-null only while a join is waiting for server info; onAudioConfStarted or the 15-second
     * timer clears it.
     */
    private ReadyCallback readyCallback;

    /**
     * Becomes true only on the controller's Joined event. cleanup clears it, and so does
     * cleanupAudio when a controller exists. While it is false, mute, unmute, DTMF, peer and
     * mute-all calls refuse to run.
     */
    private boolean componentValid = false;
    /**
     * Last confirmed local audio state. Mute and unmute success and roster events for the own SSRC
     * set it; Left, the own roster leaving and cleanup reset it to None. It decides whether and
     * how to rejoin after a reconnect.
     */
    private VoipStatus myAudioStatus = VoipStatus.None;
    private Context context;

    /**
     * Same flag that mutePeer, unmutePeer and muteAll check before touching the controller.
     */
    public boolean isComponentValid() {
        return componentValid;
    }

    @Override
    public void onSessionReconnecting() {
        log("onSessionReconnecting ");
        cleanupAudio();
    }

    @Override
    public void onSessionReconnected() {
        log("onSessionReconnected mMyAudioStatus=" + myAudioStatus);
        // None means the user had no audio before the drop, so nothing is rejoined. Mute gives
        // muted=true and Unmute gives muted=false.
        if(myAudioStatus != VoipStatus.None) {
            AudioProvider.MuteConfig muteConfig = new AudioProvider.MuteConfig();
            muteConfig.muted = (myAudioStatus == VoipStatus.Mute);
            // No callback is passed, so a failed rejoin is only written to the log by joinVoip.
            joinVoip(muteConfig, meetingListener, null);
        }
    }

    @Override
    public void onSessionReconnectingTimeout() {
        log("onSessionReconnectingTimeout ");
    }

    public AudioProviderImpl(Context context){
        this.context = context;
    }

    /**
     * Must run before joinVoip, because sdk and sessionInteractor are used there without null
     * checks.
     */
    public void init(IsdkClient sdk, MeetingService sessionInteractor){
        Log.i(TAG, "initWith sessionInteractor=" + sessionInteractor);
        this.sdk = sdk;
        this.sessionInteractor = sessionInteractor;
        // Events are scoped to the current session's board id.
        conference = new BinderEventSubscriber(this.sdk, this.sessionInteractor.getBoardId());
        conference.setAudioListener(new BinderEventSubscriber.AudioListener() {
            @Override
            public void onAudioConfStarted() { //audio conference started
                log("onAudioConfStarted");
                // Runs the parked join once, and clearing it afterwards keeps the pending timeout
                // from also failing the caller.
                if(readyCallback != null) {
                    readyCallback.onServerInfoReady();
                    readyCallback = null;
                }
            }

            @Override
            public void onAudioConfUpdated() { // audio conference failed-over
                log("onAudioConfUpdated: audio server failed-over");
                //clean up everything
                quitVoip(null);
            }

            @Override
            public void onAudioConfEnded() { // audio conference ended
                Log.w(TAG, "onAudioConfEnded");
                log("onAudioConfEnded");
                // Only notifies the status listener; the controller is not released here.
                notifyLeft();
            }

            @Override
            public void onAudioMutedByHost() { //audio muted by host
                Log.i(TAG, "onAudioMutedByHost audio muted by host!");
                log("onAudioMutedByHost");
                // Goes through muteSelf, so it does nothing unless the component is valid, and on
                // success it records Mute for reconnects.
                muteSelf(null);
            }

            @Override
            public void onAudioUnmutedByHost() { //audio unmuted by host
                Log.i(TAG, "onAudioMutedByHost audio unmuted by host!");
                // Same path as a user unmute: it is ignored while the component is invalid and
                // records Unmute on success.
                unmuteSelf(null);
            }
        });
        conference.subscribeEvents();
    }

    /**
     * componentValid is cleared first. cleanupAudio then runs while sessionInteractor is still
     * set, so it can reset the own roster's audio status, and only after that are session
     * references dropped. The listeners and readyCallback are not cleared.
     */
    public void cleanup(){
        Log.i(TAG, "cleanup");
        log("cleanup Audio Controller");
        componentValid = false;

        cleanupAudio();
        if(conference !=null) {
            conference.cleanup();
            conference = null;
        }
        myAudioStatus = VoipStatus.None;
        sessionInteractor = null;
        sdk = null;
    }

    /**
     * Sends the text to the server log while a session is attached; after cleanup it falls back to
     * the local warning log.
     */
    public void log(String msg){
        if (sessionInteractor!=null){
            sessionInteractor.postServerLog("AudioProviderImpl", msg);
        }else {
            Log.w("AudioProviderImpl", msg);
        }
    }

    /**
     * Must be set again after each leave notification, because notifyLeft clears it.
     */
    public void setStatusListener(AudioProvider.StatusListener listener) {
        statusListener = listener;
    }

    public void setRosterListener(AudioProvider.RosterListener rosterListener){
        this.rosterListener = rosterListener;
    }

    /**
     * cfg must be non-null, since it is read before any check. If the session has neither a
     * conference address nor a server URL, the join is parked and retried on conference start.
     * Otherwise it builds the config and joins immediately.
     */
    public void joinVoip(final AudioProvider.MuteConfig cfg, AudioSession.AudioListener listener, final ActionCallback<Void> callback){
        Log.i(TAG, "joinVoip cfg=" + cfg + " callback=" + callback);
        log("joinVoip cfg="+ cfg.toString());
        if (isServerInfoNotReady()) {
            log("joinVoip Server Information isn't ready, set a timer!");
            // postDelayed on the main looper fires after 15*1000 = 15000 ms. If a join is still
            // parked then, the caller receives error 1025 and the parked join is dropped.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    log("joinVoip timeout to get Server information");
                    if (readyCallback != null) {
                        // The callback captured here belongs to this call, which may not be the
                        // one stored in readyCallback.
                        if (callback != null) {
                            callback.onFailed(ErrorCodes.create(1025));
                        }
                        readyCallback = null;
                    }
                }
            }, 15*1000);

            // set pending callback
            if (readyCallback == null) {
                // Only the first parked call is stored. A later call made while waiting gets its
                // own timer, but its cfg, listener and callback are not kept.
                readyCallback = new ReadyCallback() {
                    @Override
                    public void onServerInfoReady() {
                        // Re-enters joinVoip, which checks server info again before joining.
                        joinVoip(cfg, listener, callback);
                    }
                };
            }
        } else {

            AudioConfig audioConfig = buildAudioConfig();;
            // Stored before joining, so state events from this join reach the new listener.
            meetingListener = listener;
            audioConfig.bJoinMuted = cfg.muted;

            // An existing controller is reused across joins until cleanupAudio releases it.
            if (audioController == null) {
                log("joinVoip initialize AudioController");
                // create audio controller
                initController();
            }

            // createNetworkProxy returns null when no proxy is configured.
            audioController.joinAudio(audioConfig, createNetworkProxy(), new AudioController.ApiCallback() {
                @Override
                public void onSuccess() {
                    // Success here only means the controller accepted the join; componentValid
                    // waits for the Joined event.
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                /*
                 * when audio controller join failed, will call the function
                 */
                @Override
                public void onFailed(AudioErrorCode errorCode) {
                    log("joinVoip failed with errorCode=" + errorCode);
                    if (callback != null) {
                        // The controller's numeric error value is wrapped as an Audio-component
                        // MeetError.
                        MeetError meetError = ErrorCodes.create(MeetErrorSource.ComponentType.Audio, 0, errorCode.getValue());
                        callback.onFailed(meetError);
                    }
                }
            });
        }
    }

    /**
     * Gets the shared controller bound to the single acListener and routes its logs: server-level
     * lines go through log(), native lines go to logcat by level. Exceptions are printed and not
     * rethrown.
     */
    private void initController() {
        try {
            ensureAcListener();
            audioController = AudioController.getInstance(context, acListener);
            audioController.setOnServerLogListener(new OnServerLogListener() {
                @Override
                public void onOutputServerLog(int level, String log) {
                    log(log);
                }
            });
            audioController.setNativeLogLevel(MXLogLevel.Info);
            audioController.setOnNativeLogListener(new OnNativeLogListener() {
                @Override
                public void onOutputLocalLog(MXLogLevel vel, String log) {
                    // Levels other than Info, Warn and Error are not logged.
                    switch (vel){
                        case Info:
                            Log.d("MXAudio_JNI", log);
                            break;

                        case Warn:
                            Log.w("MXAudio_JNI", log);
                            break;

                        case Error:
                            Log.e("MXAudio_JNI", log);
                            break;
                    }
                }
            });
        } catch (Exception mxrtcExcpetion) {
            mxrtcExcpetion.printStackTrace();
        }
    }

    /**
     * Copies the global proxy settings field by field into a new NetworkProxy. It returns null
     * when no proxy object exists or its host is null or empty.
     */
    private NetworkProxy createNetworkProxy() {
        NetworkProxy proxy = null;

        if (ProxyConfig.getInstance().getNetworkProxy()!=null && !TextUtils.isEmpty(ProxyConfig.getInstance().getNetworkProxy().proxy)) {
            proxy = new NetworkProxy();
            proxy.proxy = ProxyConfig.getInstance().getNetworkProxy().proxy;
            proxy.port = ProxyConfig.getInstance().getNetworkProxy().port;
            proxy.authorization = ProxyConfig.getInstance().getNetworkProxy().authorization;
            proxy.name = ProxyConfig.getInstance().getNetworkProxy().name;
            proxy.pass =  ProxyConfig.getInstance().getNetworkProxy().pass;
            proxy.httpEnabled = ProxyConfig.getInstance().getNetworkProxy().httpEnabled;
            proxy.httpsEnabled = ProxyConfig.getInstance().getNetworkProxy().httpsEnabled;
            proxy.socket5Enabled = ProxyConfig.getInstance().getNetworkProxy().socket5Enabled;
        }
        return proxy;
    }

    @Override
    public void quitVoip(final ActionCallback<Void> callback){
        Log.i(TAG, "quitVoip mAudioController=" + audioController);
        log("quitVoip mAudioController=" + audioController);

        // An invalid component only logs a warning; the leave is still attempted.
        if(!componentValid) {
            Log.w(TAG, "quitVoip failed because of invalid component");
        }

        if (audioController != null) {
            audioController.leaveAudio(new AudioController.ApiCallback() {
                @Override
                public void onSuccess() {
                    log("quitVoip successfully");
                    // The status listener hears about leaving before the caller's callback runs.
                    notifyLeft();
                    if (callback != null) {
                        callback.onCompleted(null);
                    }else{
                        cleanup();
                    }
                }

                @Override
                public void onFailed(AudioErrorCode errorCode) {
                    log("quitVoip failed with errorCode=" + errorCode);
                    // A failed leave is handled like a successful one: listeners are told and
                    // cleanup runs when there is no callback.
                    notifyLeft();
                    if (callback != null) {
                        callback.onCompleted(null);
                    }else {
                        cleanup();
                    }
                }
            });
        }
    }

    /**
     * Releases the shared controller and clears componentValid only when a controller exists. The
     * own roster's audio status is reset whenever a session is attached. myAudioStatus is not
     * changed.
     */
    private void cleanupAudio() {
        log("cleanupAudio mAudioController=" + audioController);
        if (audioController != null) {
            Log.w(TAG, "cleanupAudio");
            AudioController.releaseInstance();
            audioController.setOnNativeLogListener(null);
            audioController = null;
            // Cleared together with the controller, so gated calls never reach a released
            // controller.
            componentValid = false;
        }
        if (null != sessionInteractor) {
            // A null status marks the own roster as having no audio.
            Log.d(TAG, "cleanupAudio updateAudioComponentStatus to null");
            ((SessionRoster) sessionInteractor.getMyRoster()).setAudioStatus((VoipStatus) null);
        }
    }

    @Override
    public void muteSelf(final ActionCallback<Void> callback) {
        Log.w(TAG, "muteSelf callback=" + callback);
        if(!componentValid) {
            if(callback != null)
                callback.onFailed(ErrorCodes.create(260));
            Log.e(TAG, "muteSelf failed because of invalid component");
            log("muteSelf failed because of invalid component");
            return;
        }

        audioController.muteSelf(new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                log("MuteSelf successfully!");
                // Recorded so a later reconnect rejoins muted.
                myAudioStatus = VoipStatus.Mute;
                if (null != sessionInteractor && sessionInteractor.getMyRoster() != null) {
                    Log.d(TAG, "muteSelf updateAudioComponentStatus to Mute");
                    ((SessionRoster) sessionInteractor.getMyRoster()).setAudioStatus(VoipStatus.Mute);
                }
                if (callback != null)
                    callback.onCompleted(null);
            }

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                log("MuteSelf Failed with error code=" + errorCode);
                if (callback != null)
                    callback.onFailed(null);
            }
        });
    }

    @Override
    public void unmuteSelf(final ActionCallback<Void> callback) {
        Log.w(TAG, "unmuteSelf mComponentValid=" + componentValid);
        log("unmuteSelf mComponentValid="+ componentValid);
        if (!componentValid) {
            if(callback != null)
                callback.onFailed(ErrorCodes.create(260));
            Log.e(TAG, "unmuteSelf failed because of invalid component");
            log("unmuteSelf failed because of invalid component");
            return;
        }

        audioController.unmuteSelf(new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                log("unmuteSelf onSuccess");
                // Recorded so a later reconnect rejoins unmuted.
                myAudioStatus = VoipStatus.Unmute;
                if(null != sessionInteractor && sessionInteractor.getMyRoster() !=null ) {
                    Log.d(TAG, "unmuteSelf updateAudioComponentStatus to Unmute");
                    ((SessionRoster) sessionInteractor.getMyRoster()).setAudioStatus(VoipStatus.Unmute);
                }
                if (callback != null)
                    callback.onCompleted(null);
            }

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                log("unmuteSelf failed with errorCode=" + errorCode);
                if (callback != null)
                    callback.onFailed(ErrorCodes.create(MeetErrorSource.ComponentType.Audio, 0, errorCode.getValue()));
            }
        });
    }

    /**
     * An invalid component gives error 260. Otherwise the result is a Boolean: true when the
     * controller accepts the digit, false when it fails or no controller exists.
     */
    public void sendDTMF(char dtmf, final ActionCallback<Boolean> callback){
        Log.w(TAG, "sendDTMF " + dtmf);
        log("sendDTMF "+ dtmf);
        if(!componentValid) {
            if(callback != null) {
                callback.onFailed(ErrorCodes.create(260));
            }
            Log.e(TAG, "sendDTMF failed because of invalid component");
            return;
        }

        // Here the caller sees false rather than an error.
        if(audioController == null) {

            if(callback != null) {
                Log.w(TAG, "sendDTMF but mAudioController == null");
                callback.onCompleted(false);
            }
            return;
        }

        // Controller failure is reported as completed with false, not through onFailed.
        audioController.sendDTMF(dtmf, new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onCompleted(true);
                }
            }

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                if (callback != null) {
                    callback.onCompleted(false);
                }
            }
        });
    }

    /**
     * Mutes another participant by the SSRC of their roster entry. If rosterId matches no roster,
     * nothing is sent and callback completes with false.
     */
    public void mutePeer(String rosterId, final ActionCallback<Boolean> callback) {
        log("mutePeer");
        // Same error 260 gate as muteSelf; nothing is looked up while the component is invalid.
        if (!isComponentValid()) {
            if (callback!= null)
                callback.onFailed(ErrorCodes.create(260));
            log("mutePeer component is invalid");
            return;
        }

        // The controller addresses peers by SSRC, so the key is resolved to a roster first. The
        // cast assumes the session returns SessionRoster entries.
        SessionRoster roster = (SessionRoster) sessionInteractor.getRosterByKey(rosterId);
        if(roster != null) {
            // Success completes with true; a controller failure calls onFailed with no error
            // object.
            audioController.mutePeer(roster.getSsrc(), new AudioController.ApiCallback() {
                @Override
                public void onSuccess() {
                    if (callback != null) {
                        callback.onCompleted(true);
                    }
                }

                @Override
                public void onFailed(AudioErrorCode errorCode) {
                    if (callback != null) {
                        callback.onFailed(null);
                    }
                    log("mutePeer failed code=" + errorCode);
                }
            });
        } else if (callback != null) {
            callback.onCompleted(false);
        }
    }

    /**
     * Mirror of mutePeer. An unknown rosterId also completes with false.
     */
    public void unmutePeer(String rosterId, final ActionCallback<Boolean> callback) {
        log("unmutePeer");
        if (!isComponentValid()) {
            if (callback!= null)
                callback.onFailed(ErrorCodes.create(260));
            log("unmutePeer component is invalid");
            return;
        }

        SessionRoster roster = (SessionRoster) sessionInteractor.getRosterByKey(rosterId);
        if (roster != null) {
            // Same SSRC lookup as mutePeer, sent as an unmute request.
            audioController.unmutePeer(roster.getSsrc(), new AudioController.ApiCallback() {
                @Override
                public void onSuccess() {
                    if (callback != null) {
                        callback.onCompleted(true);
                    }
                }

                @Override
                public void onFailed(AudioErrorCode errorCode) {
                    if (callback != null) {
                        callback.onFailed(null);
                    }
                    log("unmutePeer failed code=" + errorCode);
                }
            });
        } else if (callback != null) {
            callback.onCompleted(false);
        }
    }

    /**
     * Mutes every participant through the controller; success completes with true, and failure
     * calls onFailed with no error object.
     */
    public void muteAll(final ActionCallback<Boolean> callback) {
        log("muteAll");
        if (!isComponentValid()) {
            if (callback!= null)
                callback.onFailed(ErrorCodes.create(260));
            log("muteAll component is invalid");
            return;
        }

        audioController.muteAll(new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                log("muteAll onSuccess");
                if (callback != null) {
                    callback.onCompleted(true);
                }
            }

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                log("muteAll failed with errorCode=" + errorCode);
                if (callback != null) {
                    callback.onFailed(null);
                }
            }
        });
    }

    /**
     * NotJoin and any unlisted state map to None, Muted to Mute and Unmuted to Unmute. Without a
     * controller on a valid component, the answer is None.
     */
    public VoipStatus getAudioStatusBySSRC(long ssrc) {
        log("getAudioStatusBySSRC ssrc="+ ssrc + " mAudioController=" + audioController );
        VoipStatus status ;
        if ( audioController != null && isComponentValid()) {

            AudioController.AudioStatus acStatus = audioController.getAudioStatusBySSRC(ssrc);
            switch (acStatus) {
                case NotJoin:
                    status = VoipStatus.None;
                    break;
                case Muted:
                    status = VoipStatus.Mute;
                    break;
                case Unmuted:
                    status = VoipStatus.Unmute;
                    break;
                default:
                    status = VoipStatus.None;
            }
        } else {
            status = VoipStatus.None;
        }
        return status;
    }

    /**
     * Returns 0 when no controller exists, so the result is never null.
     */
    public Long getSSRC() {
        if (audioController != null) {
            return audioController.getSSRC();
        }
        return 0L;
    }

    /**
     * Reads transport settings from session properties keyed by the board id. String values and
     * long ports are read with an empty default, and the ports are narrowed to int.
     */
    private AudioConfig buildAudioConfig(){
        AudioConfig config = new AudioConfig();
        config.tpConfig.meetId = sdk.getStringProperty(sessionInteractor.getBoardId(), "", "audio_conf_id");
        config.tpConfig.token = sdk.getStringProperty(sessionInteractor.getBoardId(), "", "audio_conf_token");
        config.tpConfig.serverAddr = sdk.getStringProperty(sessionInteractor.getBoardId(), "", "audio_conf_server_name");

        String audioServerUrl = sdk.getStringProperty(sessionInteractor.getBoardId(), "", "audio_conf_server_url");
        log("Audio server url: " +audioServerUrl);
        config.tpConfig.serverUrl = audioServerUrl;
        // The own roster id identifies this participant to the audio server.
        config.tpConfig.rosterId = sessionInteractor.getMyRoster().getId();
        config.tpConfig.udpPort = (int)sdk.getLongProperty(sessionInteractor.getBoardId(), "", "audio_udp_port");
        config.tpConfig.tcpPort = (int)sdk.getLongProperty(sessionInteractor.getBoardId(), "", "audio_tcp_port");
        // Edge servers arrive as a JSON array string; each entry needs availability_Zone,
        // server_addr, port and tcp_port.
        String edgeServers = sdk.getStringProperty(sessionInteractor.getBoardId(), "", "audio_edge_servers");
        config.tpConfig.zone = sdk.getStringProperty(sessionInteractor.getBoardId(), "", "user_zone");

        Log.i(TAG, "QueryAudioConfInfo and zone is " + config.tpConfig.zone);

        EdgeServerInfo edgeServerInfo = new EdgeServerInfo();

        // A bad array or a missing key stops parsing. Entries added before it stay, and the config
        // is still returned.
        try {
            JSONArray  edgeServerArray = new JSONArray(edgeServers);
            for(int i=0;i<edgeServerArray.length();i++){
                JSONObject edgeServerTemp = edgeServerArray.getJSONObject(i);
                edgeServerInfo = new EdgeServerInfo();
                edgeServerInfo.avaiabilityZone = edgeServerTemp.getString("availability_Zone");
                edgeServerInfo.serverAddr = edgeServerTemp.getString("server_addr");
                edgeServerInfo.udpPort = edgeServerTemp.getInt("port");
                edgeServerInfo.tcpPort = edgeServerTemp.getInt("tcp_port");

                config.tpConfig.addEdgeServer(edgeServerInfo);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        // edgeServerInfo is the last parsed entry, or an empty one if none parsed, so only that
        // entry appears in the log.
        String message = String.format("queryAudioConfInfo meetId=%s, serverAddr=%s, zone=%s, rosterId=%s edgeServer=%s"
                    , config.tpConfig.meetId, config.tpConfig.serverAddr, config.tpConfig.zone
                    , config.tpConfig.rosterId, edgeServerInfo);
        Log.i(TAG, message);
        log(message);
        return config;
    }

    /**
     * Ready when either the conference address or the server URL is non-empty. For example, an
     * empty address with a set URL returns false, so joinVoip goes ahead.
     */
    private boolean isServerInfoNotReady(){
        String serverAddress = sdk.getStringProperty(sessionInteractor.getBoardId(), "", "audio_conf_address");
        String serverUrl = sdk.getStringProperty(sessionInteractor.getBoardId(), "", "audio_conf_server_url");
        log("serverInfoNotReady(): serverAddress is " + serverAddress+", serverUrl="+serverUrl);
        Log.i(TAG, "serverInfoNotReady(): serverAddress={}, serverUrl={}", serverAddress, serverUrl);
        return TextUtils.isEmpty(serverAddress) && TextUtils.isEmpty(serverUrl);
    }

    /**
     * Builds the controller event listener once and reuses it for every controller instance.
     * Events always update this provider's shared fields.
     */
    private void ensureAcListener() {
        if(acListener == null) {
            acListener = new AudioController.OnACEventListener() {
                @Override
                public void onACStatusNotification(AudioController.AudioSessionState state) {

                    switch (state) {
                        // Joining and Leaving are passed on or logged only; they do not change
                        // componentValid or myAudioStatus.
                        case Joining:
                            Log.i(TAG, "onACStatusNotification Joining");
                            if (null != meetingListener) {
                                meetingListener.onAudioJoining(AudioProviderImpl.this);
                            }
                            break;
                        case Joined:
                            Log.w(TAG, "onACStatusNotification Joined ");
                            log("onACStatusNotification joined");
                            // This is the only place componentValid becomes true; gated calls work
                            // from here on.
                            componentValid = true;
                            if (null != meetingListener) {
                                meetingListener.onAudioJoined(AudioProviderImpl.this);
                            }
                            break;
                        case Leaving:
                            Log.i(TAG, "onACStatusNotification leaving");
                            break;
                        case Left:
                            Log.i(TAG, "onACStatusNotification Left");
                            log("onACStatusNotification Left");
                            // Reset so a reconnect after a normal leave does not rejoin.
                            myAudioStatus = VoipStatus.None;
                            notifyLeft();
                            break;
                    }
                }

                @Override
                public void onACError(AudioErrorCode errorCode) {
                    Log.e(TAG, "onACError code="+ errorCode);
                    log("onACError code="+ errorCode);
                    MeetError meetError = ErrorCodes.create(MeetErrorSource.ComponentType.Audio, 0, errorCode.getValue());
                    notifyLeft();
                    if (null != meetingListener) {
                        meetingListener.onAudioLeft(AudioProviderImpl.this, meetError);
                    }
                }

                @Override
                public void onACRosterNetworkInfo(AudioRosterNetwork[] mxRosterNetworks) {
                    Log.i(TAG, "onACNetworkIndication mxRosterNetworks size= " + mxRosterNetworks.length);

                    // Participants whose SSRC is not in the session are skipped, so the list can
                    // be shorter than the input, even empty. Nothing is sent for an empty input.
                    if (null != mxRosterNetworks && mxRosterNetworks.length > 0) {
                        ArrayList<AudioSession.QosInfo> lstParticipantsAudioQoS = new ArrayList<AudioSession.QosInfo>();
                        for(int i = 0; i < mxRosterNetworks.length; i++) {
                            AudioSession.QosInfo qosInfo = new AudioSession.QosInfo();
                            MeetRoster participant = sessionInteractor.getRosterBySsrc(mxRosterNetworks[i].ssrc);
                            if(participant != null) {
                                qosInfo.participant = participant;
                                // Quality is converted between the two enums by numeric value.
                                qosInfo.quality = AudioSession.NetworkQuality.fromValue(mxRosterNetworks[i].quality.getValue());
                                lstParticipantsAudioQoS.add(qosInfo);
                            } else {
                                Log.e(TAG, "onACRostersNetwork can't find the participant! ssrc=" + mxRosterNetworks[i].ssrc);
                            }
                        }
                        if(null != meetingListener) {
                            meetingListener.onAudioQualityUpdated(AudioProviderImpl.this, lstParticipantsAudioQoS);
                        }
                    }
                }

                @Override
                public void onACActiveSpeakers(long[] speakers) {
                    Log.i(TAG, "");
                    log("onACStreamActivedSpeakers speakers=" + Arrays.toString(speakers));

                    // Nothing is sent for an empty list or with no listener. Otherwise each SSRC
                    // is looked up in the session and input order is kept.
                    if(null != speakers && speakers.length !=0 && meetingListener != null ){
                        ArrayList<MeetRoster> activeSpeakers = new ArrayList<>();
                        for(int i=0;i<speakers.length;i++){
                            activeSpeakers.add(sessionInteractor.getRosterBySsrc(speakers[i]));
                        }
                        meetingListener.onActiveSpeakersChanged(AudioProviderImpl.this, activeSpeakers);
                    }
                }

                @Override
                public void onACDeviceVolumeLevel(long speaker, long microPhone) {
                    // Volume levels are only logged and not passed on.
                    Log.i(TAG, "onACDeviceVolumeLevel speaker= "+ speaker + " micphone=" +microPhone );
                }

                @Override
                public void onACRostersUpdated(List<AudioRoster> rosters) {
                    Log.d(TAG, "onACRosterUpdated roster count:" + rosters.size() + " mLiveSessionInteractor=" + sessionInteractor);
                    log("onACRosterUpdated roster count:" + rosters.size()+" mLiveSessionInteractor=" + sessionInteractor);

                    // The roster listener is told before the own entry is checked.
                    if(rosterListener != null) {
                        rosterListener.onRostersUpdated(rosters);
                    }

                    for(AudioRoster r : rosters) {
                        // The own entry is found by SSRC, so reconnect uses the mute state the
                        // server reported for this participant.
                        if(audioController.getSSRC() == r.ssrc) {
                            log("onACRosterUpdated selfAudio status changed r.isMuted="+r.isMuted);
                            myAudioStatus = r.isMuted ? VoipStatus.Mute : VoipStatus.Unmute;
                            break;
                        }
                    }
                }

                @Override
                public void onACRostersLeft(List<AudioRoster> rosters) {
                    Log.d(TAG, "onACRosterLeft roster" + rosters + " mLiveSessionInteractor=" + sessionInteractor);
                    log("onACRosterLeft roster" + rosters+" mLiveSessionInteractor=" + sessionInteractor);

                    if (rosterListener != null) {
                        rosterListener.onRostersLeft(rosters);
                    }

                    for(AudioRoster r : rosters) {
                        // The own roster leaving resets to None, so no rejoin happens after a
                        // reconnect.
                        if(audioController.getSSRC() == r.ssrc) {
                            log("onACRosterLeft selfAudio status changed to left ");
                            myAudioStatus = VoipStatus.None;
                            break;
                        }
                    }
                }
            };
        }
    }

    /**
     * One-shot: the listener is cleared after the call. If several leave paths fire, it is told
     * only once until setStatusListener is called again.
     */
    private void notifyLeft() {
        if(statusListener != null) {
            statusListener.onAudioLeft(AudioProviderImpl.this);
            statusListener = null;
        }
    }
}

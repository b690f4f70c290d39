// Stand-in for the maker's client SDK and its server (which cannot be had): the client. Requests go to the
// in-process server (server.Server); answers and pushes reach callers on the main thread.
package com.belrazo.isdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.belrazo.isdk.core.IcalParser;
import com.belrazo.isdk.core.MessageParser;
import com.belrazo.isdk.log.LogSink;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.server.Server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class IsdkClient {

    public interface RequestCallback {
        void onResponse(ApiResponse response, String requestId);
    }

    /** First answer to a subscription, then every pushed change under the same request id. */
    public interface ResponseListener {
        void onResponse(ApiResponse response, String requestId);

        void onUpdate(ApiResponse response, String requestId);
    }

    public interface ConnectionListener {
        void onConnectionStateChanged(ConnectionState state, ErrorReason reason, ErrorType type);
    }

    public interface UserStateListener {
        void onUserStateChanged(UserState state, int error);
    }

    public interface UserGroupListener {
        void onUserGroupStatesChanged(String orgId, String orgName);
    }

    public interface DetailListener {
        void onDetailEvent(int detailedCode, String message);

        void onBundleReceived(Bundle bundle);
    }

    public interface PushListener {
        void broadcastPush(Bundle data);
    }

    public enum ConnectionState {
        NONE, CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING, ONLINE
    }

    public enum ErrorReason {
        NONE, PROXY_PASSWD
    }

    public enum ErrorType {
        NONE, ERROR_TYPE_PROXY
    }

    public enum UserState {
        NONE, ONLINE
    }

    public enum LogLevel {
        NONE, ERROR, WARN, DEBUG
    }

    private final Server server = new Server(this);
    private final Map<String, ResponseListener> listeners = new ConcurrentHashMap<>();
    /** Request ids whose listener has had its first answer. */
    private final Map<String, Boolean> answered = new ConcurrentHashMap<>();
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private UserStateListener userStateListener;
    private UserGroupListener userGroupListener;
    private DetailListener detailListener;
    private PushListener pushListener;
    private MessageParser parser;
    private IcalParser icalParser;
    private LogSink logSink;
    private LogLevel logLevel = LogLevel.WARN;
    private IsdkProxyConfig proxyConfig;
    private String appFolder;
    private String userAgent;
    private volatile boolean initialized;
    private volatile boolean foreground = true;
    private Handler mainHandler;
    private final Map<String, Boolean> mutedBoards = new ConcurrentHashMap<>();

    public void initialize(SdkConfig config) {
        appFolder = config != null ? config.appFolder : null;
        userAgent = config != null ? config.userAgent : null;
        proxyConfig = config != null && config.proxyEnabled ? config.proxyConfig : null;
        server.setDomain(config != null ? config.httpsDomain : null);
        initialized = true;
        notifyConnection(ConnectionState.CONNECTED);
    }

    public void initialize(ClientConfig config) {
        appFolder = config != null ? config.dataDir : null;
        initialized = true;
    }

    /** Ends the session and the push registration on this device (the accounts and data stay on the server). */
    public void release() {
        server.endSession();
        server.registerPush(false);
        pushListener = null;
        listeners.clear();
        answered.clear();
        initialized = false;
    }

    /** Ready once a user is signed in (the app's model needs a user). */
    public boolean isReady() {
        return server.getUserId() != null;
    }

    public boolean isLoggedIn() {
        return server.getUserId() != null;
    }

    public ConnectionState getConnectionState() {
        return server.getUserId() != null ? ConnectionState.ONLINE
                : initialized ? ConnectionState.CONNECTED : ConnectionState.NONE;
    }

    /** The object id of the signed-in user (or of a guest's user, in the meet it joined), or null. */
    public String getUserId() {
        return server.getCallerId();
    }

    public String getSessionKey() {
        return server.getSessionKey();
    }

    /** What the (off) mail service would have sent: the verification code for the address. */
    public String getMailedCode(String email) {
        return server.getMailedCode(email);
    }

    /** What the (off) mail service would have sent: the link last mailed to the address. */
    public String getMailedLink(String email) {
        return server.getMailedLink(email);
    }

    /** What the server's single sign-on page sends the browser back to (see Server.ssoLogin). */
    public String ssoLogin(String target, String email, String password) {
        return server.ssoLogin(target, email, password);
    }

    /** The user agent the app configured: "name/5.0/version/model/release". */
    public String getUserAgent() {
        return userAgent;
    }

    /** What the server's administrator sets: clients below this version must upgrade. */
    public void setMinimumClientVersion(int version) {
        server.setMinimumClientVersion(version);
    }

    /** What the server's administrator does: registers a bot of the org (see Server.addOrgBot). */
    public String addOrgBot(String orgId, String name) {
        return server.addOrgBot(orgId, name);
    }

    /** What the org's admin does: sets up a team of the org with these members (see Server.addOrgTeam). */
    public String addOrgTeam(String orgId, String name, List<String> userIds) {
        return server.addOrgTeam(orgId, name, userIds);
    }

    /** What a bot's server does: posts a message into a board the bot is in (Server.postBotMessage). */
    public String postBotMessage(String boardId, String botUserId, String richText) {
        return server.postBotMessage(boardId, botUserId, richText);
    }

    /** What the org's PBX administrator does: gives the user an extension (Server.setSipConfiguration). */
    public void setSipConfiguration(String userId, String sipConfigJson) {
        server.setSipConfiguration(userId, sipConfigJson);
    }

    /** What the org's PBX does: records a voice mail for the user (Server.leaveVoiceMail). */
    public void leaveVoiceMail(String userId) {
        server.leaveVoiceMail(userId);
    }

    /** What the org's PBX does: puts a phone call through to the user (Server.callIn). */
    public String callIn(String userId, String sipAddress, String firstName) {
        return server.callIn(userId, sipAddress, firstName);
    }

    /** What an integration does: starts a transaction in a board (Server.addTransaction). */
    public String addTransaction(String boardId, String creatorUserId, String title, String content,
                                 java.util.List<String> assigneeUserIds, String actions) {
        return server.addTransaction(boardId, creatorUserId, title, content, assigneeUserIds, actions);
    }

    /** What the server's administrator sets: a setting of the org (Server.setOrgFlag). */
    public void setOrgFlag(String orgId, String flag, boolean on) {
        server.setOrgFlag(orgId, flag, on);
    }

    /** What the meet's audio server does: reports a stream's VoIP and mute state (Server.audioStream). */
    public void reportAudioStream(long ssrc, boolean inVoip, boolean muted) {
        server.audioStream(ssrc, inVoip, muted);
    }

    /** What the server's administrator does: publishes an app the user subscribes to. */
    public String addSubscriptionApp(String userId, String name) {
        return server.addSubscriptionApp(userId, name);
    }

    // ---- requests ----

    public ApiResponse sendRequest(ApiRequest req) {
        return sendRequest(req, null);
    }

    /**
     * Sends one request. Its answers (progress, the result, and pushes when it subscribes) go to
     * the callback, or else to the listener registered under its request id. Returns the
     * server's immediate acknowledgement (PENDING; for an upload it carries the new file id).
     */
    public ApiResponse sendRequest(ApiRequest req, RequestCallback callback) {
        return server.handle(req, callback);
    }

    public void registerListener(String requestId, ResponseListener listener) {
        if (requestId != null && listener != null) {
            listeners.put(requestId, listener);
            answered.remove(requestId);
        }
    }

    /** Drops the listener and ends the subscription made under that request id. */
    public void unregisterListener(String requestId) {
        if (requestId != null) {
            listeners.remove(requestId);
            answered.remove(requestId);
            server.unsubscribe(requestId);
        }
    }

    // ---- the object store ----

    public String getStringProperty(String objectId, String itemId, String name) {
        Object v = server.read(objectId, itemId, name);
        return v == null ? null : v instanceof List ? null : String.valueOf(v);
    }

    public int getIntProperty(String objectId, String itemId, String name) {
        return (int) getLongProperty(objectId, itemId, name);
    }

    public long getLongProperty(String objectId, String itemId, String name) {
        Object v = server.read(objectId, itemId, name);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof String) {
            try {
                return (long) Double.parseDouble((String) v);
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    public boolean getBooleanProperty(String objectId, String itemId, String name) {
        Object v = server.read(objectId, itemId, name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() != 0;
        }
        return v instanceof String && ("true".equalsIgnoreCase((String) v) || "1".equals(v));
    }

    public ArrayList<String> getStringListProperty(String objectId, String itemId, String name) {
        Object v = server.read(objectId, itemId, name);
        if (!(v instanceof List)) {
            return null;
        }
        ArrayList<String> out = new ArrayList<>();
        for (Object o : (List<?>) v) {
            out.add(o == null ? null : String.valueOf(o));
        }
        return out;
    }

    // ---- boards ----

    public boolean isSupportedBoard(String boardId) {
        return server.isBoard(boardId);
    }

    /** True for a board this client created and the server has not yet confirmed; never here. */
    public boolean isLocalBoard(String boardId) {
        return false;
    }

    public boolean isBoardLoaded(String boardId) {
        return server.isBoardSubscribed(boardId);
    }

    public boolean isDelegatedBoard(String boardId) {
        return server.isDelegatedBoard(boardId);
    }

    public boolean isBoardOwner(String boardId) {
        return server.isBoardOwner(boardId);
    }

    /**
     * A setting of this device only, kept for the board: pushes about it are not handed on.
     * The user's own notification level of the board, a server setting set by request, stays.
     */
    public void setBoardMuted(String boardId, boolean muted) {
        if (boardId != null) {
            if (muted) {
                mutedBoards.put(boardId, Boolean.TRUE);
            } else {
                mutedBoards.remove(boardId);
            }
        }
    }

    // ---- listeners and settings ----

    public void addConnectionListener(ConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public void setUserStateListener(UserStateListener listener) {
        userStateListener = listener;
    }

    public void setUserGroupListener(UserGroupListener listener) {
        userGroupListener = listener;
    }

    public void setDetailListener(DetailListener listener) {
        detailListener = listener;
    }

    /** The push service of this device: setting it registers the device for the signed-in user's pushes. */
    public void setPushListener(PushListener listener) {
        pushListener = listener;
        server.registerPush(listener != null);
    }

    /** An IcalParser among the parsers expands recurring meets when meets are listed by time range. */
    public void setParser(MessageParser parser) {
        this.parser = parser;
        if (parser instanceof IcalParser) {
            icalParser = (IcalParser) parser;
        }
    }

    public IcalParser getIcalParser() {
        return icalParser;
    }

    public void setLogSink(LogSink sink) {
        logSink = sink;
    }

    public void setLogLevel(LogLevel level) {
        logLevel = level != null ? level : LogLevel.NONE;
    }

    public void setProxyConfig(IsdkProxyConfig config) {
        proxyConfig = config;
    }

    /** The proxy the client connects through (host, port and credentials), or null. */
    public IsdkProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    /** Push registration: the push service is off, so the token is only kept on the user. */
    public void setDeviceToken(String token) {
        server.setDeviceToken(token);
    }

    /** Crash-log upload: the log service is off, so nothing is sent. */
    public void uploadFile(String path) {
        log(LogLevel.WARN, "uploadFile: log service unavailable, " + path + " not sent");
    }

    public void onAppForeground() {
        foreground = true;
    }

    public void onAppBackground() {
        foreground = false;
    }

    public void afterAppBackground() {
        foreground = false;
    }

    public String getTempDir() {
        return dir("tmp");
    }

    public String getDownloadDirectory() {
        return dir("download");
    }

    private String dir(String name) {
        File base = appFolder != null ? new File(appFolder) : new File(System.getProperty("java.io.tmpdir"), "isdk");
        File d = new File(base, name);
        d.mkdirs();
        return d.getAbsolutePath();
    }

    // ---- delivery (called by the server) ----

    /** Hands one answer to its callback or listener on the main thread, in order. */
    public void deliver(final String requestId, final RequestCallback callback, final ApiResponse response,
                        boolean inline) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResponse(response, requestId);
                    return;
                }
                ResponseListener l = requestId != null ? listeners.get(requestId) : null;
                if (l == null) {
                    return;
                }
                if (answered.put(requestId, Boolean.TRUE) == null) {
                    l.onResponse(response, requestId);
                } else {
                    l.onUpdate(response, requestId);
                }
            }
        };
        if (inline) {
            r.run();
        } else {
            post(r);
        }
    }

    /** A push the server sent this device: handed to the push listener on the main thread. */
    public void push(final Map<String, String> data) {
        post(new Runnable() {
            @Override
            public void run() {
                if (pushListener != null && !mutedBoards.containsKey(String.valueOf(data.get("board_id")))) {
                    Bundle bundle = new Bundle();
                    for (Map.Entry<String, String> e : data.entrySet()) {
                        bundle.putString(e.getKey(), e.getValue());
                    }
                    pushListener.broadcastPush(bundle);
                }
            }
        });
    }

    public void notifyUserState(final UserState state, final int error) {
        post(new Runnable() {
            @Override
            public void run() {
                if (userStateListener != null) {
                    userStateListener.onUserStateChanged(state, error);
                }
                notifyConnection(state == UserState.ONLINE ? ConnectionState.ONLINE : ConnectionState.CONNECTED);
            }
        });
    }

    public void notifyUserGroup(final String orgId, final String orgName) {
        post(new Runnable() {
            @Override
            public void run() {
                if (userGroupListener != null) {
                    userGroupListener.onUserGroupStatesChanged(orgId, orgName);
                }
            }
        });
    }

    private void notifyConnection(ConnectionState state) {
        for (ConnectionListener l : connectionListeners) {
            l.onConnectionStateChanged(state, ErrorReason.NONE, ErrorType.NONE);
        }
    }

    public void log(LogLevel level, String msg) {
        if (logSink == null || level.ordinal() > logLevel.ordinal() || level == LogLevel.NONE) {
            return;
        }
        if (level == LogLevel.ERROR) {
            logSink.e("isdk", msg);
        } else if (level == LogLevel.WARN) {
            logSink.w("isdk", msg);
        } else {
            logSink.d("isdk", msg);
        }
    }

    private void post(Runnable r) {
        Looper main = Looper.getMainLooper();
        if (main == null) {
            r.run();
            return;
        }
        synchronized (this) {
            if (mainHandler == null || mainHandler.getLooper() != main) {
                mainHandler = new Handler(main);
            }
        }
        mainHandler.post(r);
    }
}

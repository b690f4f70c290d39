/*
 * Runs one meet session through IsdkClient. startMeet or joinMeeting stores the returned board id
 * and session key, then attach wires a BinderEventSubscriber to the meet, connection and recording
 * listeners and opens the roster subscription. onRosters keeps the rosters map in step with full
 * lists and pushed changes, reporting arrivals, departures and updates to the participant
 * listener. Requests on the meet go through newBoardRequest and sendOnBoard, so they need boardId
 * set, and failures reach the error reporter as well as the callback. State queries read cached
 * board properties by boardId or walk the rosters map. detach drops the subscriptions but keeps
 * ids and rosters, and cleanup additionally drops the listeners.
 */
package com.belrazo.binder.model.api;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.KeyValue;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.meetsdk.MeetErrorSource;
import com.belrazo.meetsdk.MeetRoster;
import com.belrazo.meetsdk.screenshare.ScreenShareProvider;
import com.belrazo.meetsdk.session.SessionCore;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The server side of one meet session. The meet is a binder: START_MEET / JOIN_MEET answer with
 * its board_id and meet_session_key, the session then follows the binder's events (SUBSCRIBE_BOARD)
 * and its roster list (SUBSCRIBE_MEET_JOIN_STATUS), and the meet state is read from the binder's
 * properties. Every other operation is a request on the binder.
 */
public class SessionInteractorImpl implements MeetingService {
    private static final String TAG = SessionInteractorImpl.class.getSimpleName();

    /**
     * Set by init, which must come before any request; the request paths use it without a null
     * check, and only boardFlag and boardString tolerate null.
     */
    private IsdkClient sdk;
    private MeetEventListener meetListener;
    private MeetParticipantListener participantListener;
    private ConnectListener connectListener;
    private BinderItemListener binderItemListener;
    private ErrorReporter errorReporter;

    /**
     * Null until a start or join answer arrives; newBoardRequest uses it as object id, and the
     * state checks return false or null while it is unset. detach does not clear it, so connect
     * can reattach.
     */
    private String boardId;
    /**
     * The meet_session_key from the same answer; it serves as meet_key for the roster subscription
     * and is what fetchSessionKey returns, even after detach.
     */
    private String sessionId;
    private BinderEventSubscriber events;
    /**
     * Id of the roster listener, or null when not subscribed; resetRosters only resubscribes while
     * it is set.
     */
    private String rostersRequestId;
    /**
     * The rosters of the meet by item id, in the order they joined.
     */
    private final Map<String, SessionRoster> rosters = new LinkedHashMap<>();
    /**
     * Replaced as a whole by fetchEntities, so a list obtained earlier from getPages keeps its old
     * contents.
     */
    private List<EntityBase> pages = new ArrayList<>();
    /**
     * False until the first roster answer after attach or resetRosters; it makes onSessionUpdated
     * fire once per load and keeps isWaiting false before any rosters are known.
     */
    private boolean rostersLoaded;
    /**
     * Set by attach and reconnects, cleared by detach, disconnects and timeouts; connect
     * reattaches only while it is false.
     */
    private boolean connected;
    /**
     * Set when the session-ended event arrives or endMeet succeeds, cleared again by attach.
     */
    private boolean ended;

    @Override
    public void init(IsdkClient sdkClient, MeetEventListener meetListener, MeetParticipantListener participantListener) {
        // Sends nothing; the listeners may be null, since every notification below checks them
        // first.
        this.sdk = sdkClient;
        this.meetListener = meetListener;
        this.participantListener = participantListener;
    }

    @Override
    public void setConnectListener(ConnectListener listener) {
        this.connectListener = listener;
    }

    @Override
    public void setBinderItemListener(BinderItemListener listener) {
        this.binderItemListener = listener;
    }

    @Override
    public void removeBinderItemListener(BinderItemListener listener) {
        // Clears only when the same instance is passed, so an older caller cannot remove a
        // listener installed after it.
        if (binderItemListener == listener) {
            binderItemListener = null;
        }
    }

    @Override
    public void setErrorReporter(ErrorReporter errorReporter) {
        this.errorReporter = errorReporter;
    }

    // ---------------------------------------------------------------- start, join, leave, end

    /**
     * Starts the meet held in config.binderId, or a new meet when it is empty.
     */
    @Override
    public void startMeet(SessionCore.SessionConfig config, final AsyncCallback<String> callback) {
        // Uses newRequest rather than newBoardRequest because no board is known yet; any board
        // comes from config.
        ApiRequest req = newRequest("START_MEET");
        // A null topic is sent as an empty string rather than left out.
        req.addParam("topic", config.topic != null ? config.topic : "");
        if (!TextUtils.isEmpty(config.binderId)) {
            req.addParam("board_id", config.binderId);
        }
        if (!TextUtils.isEmpty(config.originalBinderId)) {
            req.addParam("original_board_id", config.originalBinderId);
        }
        if (config.personalRoomBinder != null) {
            req.addParam("board_id", config.personalRoomBinder.getBoardId());
        }
        req.addParam("auto_recording", config.autoRecording);
        req.addParam("call_mode", config.callMode);
        if (config.options != null) {
            req.addParam("options", config.options);
        }
        sendForSession(req, callback);
    }

    /**
     * Joins the meet with the session id (the meet key); userName names a guest without an
     * account.
     */
    @Override
    public void joinMeeting(SessionCore.SessionConfig config, final AsyncCallback<String> callback) {
        // The meet is found by its key alone, so no board id is needed before joining.
        ApiRequest req = newRequest("JOIN_MEET");
        req.addParam("meet_key", config.sessionId);
        if (!TextUtils.isEmpty(config.accessKey)) {
            req.addParam("access_key", config.accessKey);
        }
        if (!TextUtils.isEmpty(config.userName)) {
            req.addParam("name", config.userName);
        }
        sendForSession(req, callback);
    }

    private void sendForSession(ApiRequest req, final AsyncCallback<String> callback) {
        sdk.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                // Intermediate pending answers are skipped; only the final answer completes the
                // callback.
                if (response.isPending()) {
                    return;
                }
                JsonWrapper data = response.getData();
                // A reply that reports success but has no data or an empty board_id still goes to
                // onError, using whatever error code and message the response carries.
                if (!response.isSuccess() || data == null || TextUtils.isEmpty(data.getString("board_id"))) {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                    return;
                }
                // boardId must be set before attach and onRosters: onRosters returns early without
                // it, and each SessionRoster is built with it.
                boardId = data.getString("board_id");
                sessionId = data.getString("meet_session_key");
                attach();
                // the answer carries the rosters, so the own roster is known once this completes
                onRosters(response);
                if (callback != null) {
                    callback.onCompleted(sessionId);
                }
            }
        });
    }

    /**
     * Follows the meet binder's events and rosters.
     */
    private void attach() {
        // Resetting ended here lets a session that ended earlier report as live again after a new
        // start, join or reconnect.
        connected = true;
        ended = false;
        // A fresh subscriber is created on every call; connect calls detach first so the previous
        // one is cleaned up. All listeners are set before subscribeEvents so early events are not
        // lost.
        events = new BinderEventSubscriber(sdk, boardId);
        events.setMeetListener(new BinderEventSubscriber.MeetListener() {
            @Override
            public void onConferenceStarted() {
                // Each media conference that starts is reported as its component.
                if (meetListener == null) {
                    return;
                }
                // Reads the board properties at the time of the event, so a component that is
                // already running is reported again each time this fires.
                if (isAudioStarted()) {
                    meetListener.onComponentStarted(MeetErrorSource.ComponentType.Audio);
                }
                if (isVideoStarted()) {
                    meetListener.onComponentStarted(MeetErrorSource.ComponentType.Video);
                }
                if (isScreenShareStarted()) {
                    meetListener.onComponentStarted(MeetErrorSource.ComponentType.ScreenShare);
                }
            }

            @Override
            public void onSessionExpired() {
                if (meetListener != null) {
                    meetListener.onSessionExpired();
                }
            }

            @Override
            public void onSessionEnded() {
                // Set before notifying, so isEnded already returns true inside the listener.
                ended = true;
                if (meetListener != null) {
                    meetListener.onSessionEnded();
                }
            }

            @Override
            public void onSessionNotReady() {
                Log.w(TAG, "onSessionNotReady boardId={}", boardId);
            }

            @Override
            public void onElapsedTime(long elapsedTime) {
                if (meetListener != null) {
                    meetListener.onTimeElapsed(elapsedTime);
                }
            }

            @Override
            public void onPresenterChanged() {
                if (meetListener != null) {
                    // Decides from the own roster's current presenter flag, so the event itself
                    // carries no direction; if no own roster is known, the listener hears
                    // onPresenterRevoked.
                    if (isPresenter()) {
                        meetListener.onPresenterGranted();
                    } else {
                        meetListener.onPresenterRevoked();
                    }
                }
            }

            @Override
            public void onHostChanged() {
                if (meetListener != null) {
                    meetListener.onHostChanged();
                }
            }

            @Override
            public void onLockStatusChanged() {
                if (meetListener != null) {
                    meetListener.onHostChanged();
                }
            }
        });
        events.setConnectionListener(new BinderEventSubscriber.ConnectionListener() {
            @Override
            public void onDisconnected() {
                // Clearing the flag makes a later connect call rebuild the subscriptions;
                // onTimeout does the same.
                connected = false;
                if (connectListener != null) {
                    connectListener.onSessionDisconnected();
                }
            }

            @Override
            public void onReconnected() {
                connected = true;
                if (connectListener != null) {
                    connectListener.onSessionReconnected();
                }
            }

            @Override
            public void onTimeout() {
                connected = false;
                if (connectListener != null) {
                    connectListener.onSessionReconnectingTimeout();
                }
            }
        });
        events.setRecordingListener(new BinderEventSubscriber.RecordingListener() {
            @Override
            public void onRecordingUpdate(int status) {
                if (meetListener != null) {
                    meetListener.onRecordStateChanged(status);
                }
            }
        });
        events.subscribeEvents();
        subscribeRosters();
    }

    private void subscribeRosters() {
        // A new id per subscription, so a listener left from an earlier subscription cannot
        // receive these answers.
        rostersRequestId = UUID.randomUUID().toString();
        sdk.registerListener(rostersRequestId, new IsdkClient.ResponseListener() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                onRosters(response);
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                onRosters(response);
            }
        });
        ApiRequest req = new ApiRequest("SUBSCRIBE_MEET_JOIN_STATUS");
        req.setRequestId(rostersRequestId);
        // The roster subscription is keyed by the session key, not by the board id.
        req.addParam("meet_key", sessionId);
        req.setSubscribe(true);
        sdk.sendRequest(req);
    }

    /**
     * The first answer is the whole roster list, later ones carry ADD / UPDATE / DELETE changes.
     */
    private void onRosters(ApiResponse response) {
        // Example: with rosters {b}, a list [{id:a}, {id:b, operation:DELETE}, {id:c,
        // operation:DELETE}] creates a and reports onRosterEnter, removes b and reports
        // onRosterLeft, and ignores c because it is unknown. Any operation other than DELETE
        // counts as an add for an unknown id and an update for a known one. Items without an id
        // are skipped.
        JsonWrapper data = response.getData();
        if (data == null || boardId == null) {
            return;
        }
        List<JsonWrapper> list = data.getList("rosters");
        if (list != null) {
            for (JsonWrapper item : list) {
                String id = item.getString("id");
                if (id == null) {
                    continue;
                }
                String operation = item.getString("operation");
                SessionRoster roster = rosters.get(id);
                if ("DELETE".equals(operation)) {
                    if (roster != null) {
                        rosters.remove(id);
                        if (participantListener != null) {
                            participantListener.onRosterLeft(roster);
                        }
                    }
                } else if (roster == null) {
                    // The roster is created from its id and the board id only; the item's other
                    // fields are not read here.
                    roster = new SessionRoster(sdk, boardId, id);
                    rosters.put(id, roster);
                    if (participantListener != null) {
                        participantListener.onRosterEnter(roster);
                    }
                } else if (participantListener != null) {
                    participantListener.onRosterUpdate(roster);
                }
            }
        }
        // Runs for any answer with data, even one without a rosters list. Both the join answer and
        // the first subscription answer pass through here, but onSessionUpdated fires only for
        // whichever comes first.
        if (!rostersLoaded) {
            rostersLoaded = true;
            if (meetListener != null) {
                meetListener.onSessionUpdated();
            }
        }
    }

    /**
     * boardId, sessionId, rosters and pages are left as they are, so state queries keep working
     * and connect can attach again.
     */
    private void detach() {
        if (events != null) {
            events.cleanup();
            events = null;
        }
        if (rostersRequestId != null) {
            sdk.unregisterListener(rostersRequestId);
            rostersRequestId = null;
        }
        connected = false;
    }

    @Override
    public void leaveMeet(final AsyncCallback<Boolean> callback) {
        // detach runs on success and on failure alike, so the local session is dropped even when
        // the server refuses the leave.
        sendOnBoard(newBoardRequest("LEAVE_MEET"), new AsyncCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                detach();
                if (callback != null) {
                    callback.onCompleted(true);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                detach();
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void endMeet(final AsyncCallback<Boolean> callback) {
        // On failure the session stays attached and ended stays unchanged; only success marks it
        // ended and detaches.
        sendOnBoard(newBoardRequest("END_MEET"), new AsyncCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                ended = true;
                detach();
                if (callback != null) {
                    callback.onCompleted(true);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void disconnect() {
        detach();
    }

    @Override
    public void cleanup() {
        detach();
        // The rosters stay: the session's components still read their own roster while they
        // clean up after this.
        pages = new ArrayList<>();
        // Clearing the listeners after detach means answers to requests still in flight find null
        // listeners and notify no one.
        meetListener = null;
        participantListener = null;
        connectListener = null;
        binderItemListener = null;
        errorReporter = null;
    }

    // ---------------------------------------------------------------- requests on the meet

    @Override
    public void lock(AsyncCallback<Void> callback) {
        sendOnBoard(newBoardRequest("LOCK_MEET"), callback);
    }

    @Override
    public void unlock(AsyncCallback<Void> callback) {
        sendOnBoard(newBoardRequest("UNLOCK_MEET"), callback);
    }

    @Override
    public void setLockStatus(String status, AsyncCallback<Void> callback) {
        ApiRequest req = newBoardRequest("SET_MEET_LOCK_STATUS");
        req.addParam("status", status);
        sendOnBoard(req, callback);
    }

    @Override
    public void raiseHand(AsyncCallback<Void> callback) {
        sendOnBoard(newBoardRequest("MEET_RAISE_HAND"), callback);
    }

    @Override
    public void startSharing(AsyncCallback<Void> callback) {
        sendOnBoard(newBoardRequest("START_PAGE_SHARING"), callback);
    }

    @Override
    public void stopPageSharing(AsyncCallback<Void> callback) {
        sendOnBoard(newBoardRequest("STOP_PAGE_SHARING"), callback);
    }

    @Override
    public void fetchSessionKey(AsyncCallback<String> callback) {
        // Answered locally without a request; 404 means no start or join has succeeded yet.
        if (callback != null) {
            if (sessionId != null) {
                callback.onCompleted(sessionId);
            } else {
                callback.onError(404, "not in a meet");
            }
        }
    }

    @Override
    public void scheduleMeet(List<String> uids, List<String> emails, List<String> groupIds, List<String> tags,
                             Map<String, List<String>> properties, String dtstart, AsyncCallback<Void> callback) {
        // Built with newRequest-style fields but no object id, so it is not tied to the current
        // meet board.
        ApiRequest req = new ApiRequest("SCHEDULE_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        // Only the first value under properties["topic"] is used; a missing or empty list sends an
        // empty topic.
        req.addParam("topic", properties != null && properties.get("topic") != null && !properties.get("topic").isEmpty()
                ? properties.get("topic").get(0) : "");
        // dtstart must be a decimal number string, or Long.parseLong throws NumberFormatException
        // before anything is sent; null schedules at the current time in milliseconds.
        req.addParam("scheduled_start_time", dtstart != null ? Long.parseLong(dtstart) : System.currentTimeMillis());
        req.addParam("is_flexible", true);
        req.addParam("user_ids", uids);
        req.addParam("emails", emails);
        req.addParam("team_ids", groupIds);
        req.addParam("tags", tags);
        sendOnBoard(req, callback);
    }

    @Override
    public void setScreenShareState(ScreenShareProvider.ScreenShareState status, AsyncCallback<Void> callback) {
        ApiRequest req = newBoardRequest("SET_DESKTOP_SHARE_STATUS");
        req.addParam("status", status.getValue());
        sendOnBoard(req, callback);
    }

    @Override
    public void toggleRoster(MeetRoster roster, AsyncCallback<Boolean> callback) {
        // Only a roster currently in Mute is unmuted; any other audio status sends MUTE_V2.
        rosterRequest(roster.getAudioStatus() == MeetRoster.VoipStatus.Mute ? "UNMUTE_V2" : "MUTE_V2", roster, callback);
    }

    @Override
    public void muteRoster(MeetRoster roster, AsyncCallback<Boolean> callback) {
        rosterRequest("MUTE_V2", roster, callback);
    }

    @Override
    public void setHost(MeetRoster roster, AsyncCallback<Boolean> callback) {
        rosterRequest("SET_MEET_HOST", roster, callback);
    }

    @Override
    public void setPresenter(MeetRoster roster, AsyncCallback<Boolean> callback) {
        rosterRequest("SET_MEET_PRESENTER", roster, callback);
    }

    @Override
    public void reclaimHost(AsyncCallback<Boolean> callback) {
        // Without an own roster, for example before the rosters have loaded, this fails locally
        // with 404 and sends nothing.
        MeetRoster me = getMyRoster();
        if (me == null) {
            if (callback != null) {
                callback.onError(404, "not in a meet");
            }
            return;
        }
        rosterRequest("SET_MEET_HOST", me, callback);
    }

    @Override
    public void requestPresenter(boolean grabInflight, AsyncCallback<Boolean> callback) {
        MeetRoster me = getMyRoster();
        if (me == null) {
            if (callback != null) {
                callback.onError(404, "not in a meet");
            }
            return;
        }
        ApiRequest req = newBoardRequest("SET_MEET_PRESENTER");
        // The cast holds because getMyRoster only returns entries of the rosters map, which are
        // all SessionRoster; grab_inflight is passed through unchanged.
        req.addParam("roster_ids", Arrays.asList(((SessionRoster) me).getItemId()));
        req.addParam("grab_inflight", grabInflight);
        sendForResult(req, callback);
    }

    private void rosterRequest(String type, MeetRoster roster, AsyncCallback<Boolean> callback) {
        ApiRequest req = newBoardRequest(type);
        // The roster must be a SessionRoster, such as one from getParticipants, or the cast throws
        // ClassCastException; its item id is sent as a single-element list.
        req.addParam("roster_ids", Arrays.asList(((SessionRoster) roster).getItemId()));
        sendForResult(req, callback);
    }

    @Override
    public void setVideoEnabled(boolean enable, AsyncCallback<Boolean> callback) {
        ApiRequest req = newBoardRequest("SET_MEET_VIDEO");
        req.addParam("enabled", enable);
        sendForResult(req, callback);
    }

    @Override
    public void resetRosters(AsyncCallback<Void> callback) {
        // Rosters are dropped without onRosterLeft calls, and the callback completes before the
        // new list arrives. After detach, rostersRequestId is null, so this only clears the map.
        rosters.clear();
        rostersLoaded = false;
        if (rostersRequestId != null) {
            sdk.unregisterListener(rostersRequestId);
            subscribeRosters();
        }
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void updateRoster(SessionRoster roster, AsyncCallback<Void> callback) {
        ApiRequest req = newBoardRequest("UPDATE_MEET_ROSTER");
        req.setItemId(roster.getItemId());
        sendOnBoard(req, callback);
    }

    @Override
    public void inviteUsers(List<String> emails, List<String> userIds, List<String> uniqueIds, List<String> teamIds,
                            Map<String, List<String>> orgUniqueIds, String message, AsyncCallback<Void> callback) {
        ApiRequest req = newBoardRequest("MEET_INVITE");
        // inviteUsers is the only request here that also sets board-loaded on the request.
        req.setBoardLoaded(true);
        req.addParam("emails", emails);
        req.addParam("user_ids", userIds);
        req.addParam("unique_ids", uniqueIds);
        req.addParam("team_ids", teamIds);
        if (orgUniqueIds != null) {
            // Example: {"o1": ["u1", "u2"]} becomes [{org_id: "o1", unique_ids: ["u1", "u2"]}],
            // one object per organization, with the key order kept by LinkedHashMap.
            List<Map<String, Object>> crossOrg = new ArrayList<>();
            for (Map.Entry<String, List<String>> entry : orgUniqueIds.entrySet()) {
                Map<String, Object> org = new LinkedHashMap<>();
                org.put("org_id", entry.getKey());
                org.put("unique_ids", entry.getValue());
                crossOrg.add(org);
            }
            req.addParam("cross_org_unique_ids", crossOrg);
        }
        req.addParam("message", message);
        sendOnBoard(req, callback);
    }

    @Override
    public void switchPageSharing(Page page, AsyncCallback<Void> callback) {
        ApiRequest req = newBoardRequest("SWITCH_PAGE_SHARING");
        req.addParam("page_id", page.getItemId());
        sendOnBoard(req, callback);
    }

    @Override
    public void deletePage(Page page) {
        // A null page means the page currently being shared; with none shared, nothing is sent.
        if (page == null) {
            page = getSharingPage();
        }
        if (page == null) {
            return;
        }
        ApiRequest req = newBoardRequest("BOARD_DELETE_PAEG");
        req.setItemId(page.getItemId());
        sendOnBoard(req, null);
        // The listener is told at once without waiting for the server answer, and the pages list
        // is not changed here.
        if (binderItemListener != null) {
            binderItemListener.onPageRemoved(page);
        }
    }

    @Override
    public void fetchEntities(final AsyncCallback<List<EntityBase>> callback) {
        ApiRequest req = newBoardRequest("RETRIEVE_LIST");
        req.addParam("property", "pages");
        sdk.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.isPending()) {
                    return;
                }
                if (!response.isSuccess()) {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                    return;
                }
                // Each page is built from its id alone, via page(). A successful answer without
                // data or a pages list still replaces pages with an empty list.
                List<EntityBase> loaded = new ArrayList<>();
                JsonWrapper data = response.getData();
                List<JsonWrapper> list = data != null ? data.getList("pages") : null;
                if (list != null) {
                    for (JsonWrapper item : list) {
                        loaded.add(page(item.getString("id")));
                    }
                }
                pages = loaded;
                if (callback != null) {
                    callback.onCompleted(loaded);
                }
            }
        });
    }

    @Override
    public void getRecordingUrl(AsyncCallback<String> callback) {
        requestProperty("recording_url", null, callback);
    }

    /**
     * Asks the server for a property of the meet binder; the callback gets its value.
     */
    @Override
    public void requestProperty(final String property, String format, final AsyncCallback<String> callback) {
        ApiRequest req = newBoardRequest("RETRIEVE_PROPERTY");
        req.addParam("properties", Arrays.asList(property));
        if (format != null) {
            req.addParam("format", format);
        }
        sdk.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                // A null callback still sends the request, but its result is discarded.
                if (response.isPending() || callback == null) {
                    return;
                }
                if (response.isSuccess()) {
                    // On success the value is read from the client's stored properties of the meet
                    // board rather than from the response data; format is only added when it is
                    // non-null.
                    callback.onCompleted(sdk.getStringProperty(boardId, "", property));
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void setProperty(String property, String value) {
        // The property name itself becomes the parameter key. There is no callback, so a failure
        // reaches only the error reporter through sendOnBoard.
        ApiRequest req = newBoardRequest("UPDATE_BOARD");
        req.addParam(property, value);
        sendOnBoard(req, null);
    }

    @Override
    public boolean hasCallFlag() {
        Board2 board = getBoard();
        if (board != null) {
            // The first tag with that key decides, using Boolean.parseBoolean, so any value other
            // than "true" (in any case) gives false; without a board the result is false.
            for (KeyValue tag : board.getTags()) {
                if ("API_MXCallFlag".equals(tag.getKey())) {
                    return Boolean.parseBoolean(tag.getValue());
                }
            }
        }
        return false;
    }

    @Override
    public void connect(AsyncCallback<Void> callback) {
        // Without a board there is nothing to attach to. When still connected, this completes at
        // once without resubscribing, and in every case the callback fires before any subscription
        // answers.
        if (boardId == null) {
            if (callback != null) {
                callback.onError(404, "not in a meet");
            }
            return;
        }
        // detach runs first so the old subscriber and roster listener are released before attach
        // creates new ones.
        if (!connected) {
            detach();
            attach();
        }
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void postServerLog(String module, String message) {
        // Writes only to the local log, tagged with the module and prefixed with the session key.
        Log.d(module, "[meet " + sessionId + "] " + message);
    }

    private ApiRequest newRequest(String type) {
        ApiRequest req = new ApiRequest(type);
        // Every request gets its own random id, which the client uses to route its answer.
        req.setRequestId(UUID.randomUUID().toString());
        return req;
    }

    private ApiRequest newBoardRequest(String type) {
        ApiRequest req = newRequest(type);
        // boardId is null before a start or join succeeds, so board requests sent then carry no
        // object id.
        req.setObjectId(boardId);
        return req;
    }

    private void sendOnBoard(ApiRequest req, final AsyncCallback<Void> callback) {
        sdk.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.isPending()) {
                    return;
                }
                // Failures are reported to the error reporter even when the caller passed no
                // callback.
                if (!response.isSuccess()) {
                    report(response);
                }
                if (callback != null) {
                    if (response.isSuccess()) {
                        callback.onCompleted(null);
                    } else {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    private void sendForResult(ApiRequest req, final AsyncCallback<Boolean> callback) {
        // Adapts the Void callback to the Boolean shape used by the roster and video methods:
        // success becomes true, errors pass through unchanged.
        sendOnBoard(req, new AsyncCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (callback != null) {
                    callback.onCompleted(true);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    private void report(ApiResponse response) {
        if (errorReporter != null) {
            errorReporter.report(response.getErrorCode(), response.getErrorMessage());
        }
    }

    // ---------------------------------------------------------------- state

    @Override
    public String getBoardId() {
        return boardId;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public Board2 getBoard() {
        if (boardId == null) {
            return null;
        }
        // A new Board2 on every call, carrying only the board id and an empty item id.
        Board2 board = new Board2();
        board.setObjectId(boardId);
        board.setItemId("");
        return board;
    }

    @Override
    public List<MeetRoster> getParticipants() {
        // A copy in join order, so callers may change it without affecting the rosters map.
        return new ArrayList<MeetRoster>(rosters.values());
    }

    @Override
    public int getParticipantCount() {
        return rosters.size();
    }

    @Override
    public MeetRoster getMyRoster() {
        // Returns the first roster flagged as the current user; the other lookups below scan the
        // same way and return null when nothing matches.
        for (SessionRoster roster : rosters.values()) {
            if (roster.isMyself()) {
                return roster;
            }
        }
        return null;
    }

    @Override
    public MeetRoster getHost() {
        for (SessionRoster roster : rosters.values()) {
            if (roster.isHost()) {
                return roster;
            }
        }
        return null;
    }

    @Override
    public MeetRoster getPresenter() {
        for (SessionRoster roster : rosters.values()) {
            if (roster.isPresenter()) {
                return roster;
            }
        }
        return null;
    }

    @Override
    public MeetRoster getRosterById(long id) {
        // The numeric id is turned into a string and resolved like any other key.
        return getRosterByKey(String.valueOf(id));
    }

    /**
     * By roster id, or by the roster's item id.
     */
    @Override
    public MeetRoster getRosterByKey(String key) {
        if (key == null) {
            return null;
        }
        // The map key is tried before each roster's getId, so a key that matches both resolves to
        // the map entry.
        SessionRoster byItem = rosters.get(key);
        if (byItem != null) {
            return byItem;
        }
        for (SessionRoster roster : rosters.values()) {
            if (key.equals(roster.getId())) {
                return roster;
            }
        }
        return null;
    }

    @Override
    public MeetRoster getRosterBySsrc(long ssrc) {
        for (SessionRoster roster : rosters.values()) {
            if (roster.getSsrc() == ssrc) {
                return roster;
            }
        }
        return null;
    }

    @Override
    public boolean isHost() {
        MeetRoster me = getMyRoster();
        return me != null && me.isHost();
    }

    @Override
    public boolean isPresenter() {
        MeetRoster me = getMyRoster();
        return me != null && me.isPresenter();
    }

    @Override
    public boolean isSpeaking() {
        MeetRoster me = getMyRoster();
        // Only the Unmute status counts as speaking; isSpeakerOn reports the same value.
        return me != null && me.getAudioStatus() == MeetRoster.VoipStatus.Unmute;
    }

    @Override
    public boolean isVoipEnabled() {
        // With no board, boardFlag is false, so this reports true.
        return !boardFlag("is_voip_disabled");
    }

    @Override
    public boolean isSpeakerOn() {
        return isSpeaking();
    }

    @Override
    public boolean isWaiting() {
        // Stays false before the first roster answer, even though no host is known yet.
        return rostersLoaded && getHost() == null;
    }

    @Override
    public boolean isEnded() {
        // True once either the local flag or the board's is_meet_ended property says so.
        return ended || boardFlag("is_meet_ended");
    }

    @Override
    public boolean isSessionActive() {
        return boardId != null && boardFlag("is_meet_started") && !isEnded();
    }

    /**
     * Read through SessionCoreImpl.isHost as MeetManager.isHost (and its negation as
     * isAttendee): whether the signed-in user hosts the joined session.
     */
    @Override
    public boolean isConnected() {
        // Also false after detach or a dropped connection, even for the host.
        return connected && isHost();
    }

    @Override
    public boolean isLocked() {
        return boardFlag("is_locked");
    }

    @Override
    public boolean isFlexible() {
        return boardFlag("is_flexible");
    }

    @Override
    public boolean isAudioStarted() {
        // A non-empty conference id counts as started; the video check uses video_conf_id the same
        // way.
        return !TextUtils.isEmpty(boardString("audio_conf_id"));
    }

    @Override
    public boolean isVideoStarted() {
        return !TextUtils.isEmpty(boardString("video_conf_id"));
    }

    @Override
    public boolean isScreenShareStarted() {
        return boardFlag("desktop_share_is_in_progress");
    }

    @Override
    public boolean isFilePresentingStarted() {
        // True while the board names a sharing_page, whether or not that page is in the fetched
        // pages list.
        return getSharingPage() != null;
    }

    /**
     * The chat of a meet is there as long as the meet is.
     */
    @Override
    public boolean isChatStarted() {
        return isSessionActive();
    }

    /**
     * The media can be joined once the audio conference has a server.
     */
    @Override
    public boolean isMediaReady() {
        return !TextUtils.isEmpty(boardString("audio_conf_address"))
                || !TextUtils.isEmpty(boardString("audio_conf_server_url"));
    }

    @Override
    public int getRecordState() {
        // 0 without a board; otherwise the value comes from the client's stored properties.
        return boardId != null ? sdk.getIntProperty(boardId, "", "recording_state") : 0;
    }

    @Override
    public List<EntityBase> getPages() {
        return pages;
    }

    @Override
    public Page getPage(String pageId) {
        // Cached pages are matched by item id first; an unknown id still yields a new Page built
        // from the id, and null yields null.
        for (EntityBase entity : pages) {
            if (entity.getItemId().equals(pageId)) {
                return (Page) entity;
            }
        }
        return pageId != null ? page(pageId) : null;
    }

    @Override
    public Page getSharingPage() {
        String pageId = boardString("sharing_page");
        return TextUtils.isEmpty(pageId) ? null : getPage(pageId);
    }

    @Override
    public List<BinderFile> getFiles() {
        List<BinderFile> files = new ArrayList<>();
        for (EntityBase entity : pages) {
            // The cast holds because fetchEntities only stores Page objects. Files are
            // deduplicated with equals via contains, keeping first-seen order.
            BinderFile file = ((Page) entity).getFile();
            if (file != null && !files.contains(file)) {
                files.add(file);
            }
        }
        return files;
    }

    private Page page(String pageId) {
        Page page = new Page();
        page.setObjectId(boardId);
        page.setItemId(pageId);
        return page;
    }

    private boolean boardFlag(String name) {
        // Returns false rather than failing before init or before a board is known; boardString
        // returns null in the same cases.
        return boardId != null && sdk != null && sdk.getBooleanProperty(boardId, "", name);
    }

    private String boardString(String name) {
        return boardId != null && sdk != null ? sdk.getStringProperty(boardId, "", name) : null;
    }
}

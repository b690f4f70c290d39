/*
 * Turns the board event stream of one binder into calls on optional typed listeners.
 * subscribeEvents registers a response listener under a fresh random request id, then sends a
 * SUBSCRIBE_BOARD request for the binder. Each successful response, and each pending update that
 * carries data, goes to handleSubscribedData. That method either records the payload's "state" or
 * walks its "event" list and dispatches each event by name. Listeners are plain fields filled by
 * the setters and checked for null at each use, so an unset listener just drops its events, and
 * events that arrive before a setter runs are not replayed. cleanup ends an open subscription and
 * clears every listener and the recorded state.
 */
package com.belrazo.binder.model.api;

import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;

public class BinderEventSubscriber {


    private static String TAG = BinderEventSubscriber.class.getSimpleName();
    private ConnectionListener connectionListener;

    /**
     * Fed by the MEET_PAGE_SHARING_* and MEET_LASER_POINT_* events; when sharing stops,
     * onSharingStopped is followed by onPageDeselected(null) on the page sharing listener if one
     * is set.
     */
    public interface DocumentShareListener {
        /**
         * Callback to indicate page sharing is switched
         */
        void onSharingSwitched();

        /**
         * Callback to indicate laser pointer's position is moved
         *
         * @param pageItemId page item id that laser pointer is on
         * @param x         X position of laser pointer
         * @param y         Y position of laser pointer
         */
        void onLaserPointMoved(String pageItemId, long x, long y);

        /**
         * Callback when laser pointer is cleared
         *
         * @param pageItemId page item id that laser pointer is on
         */
        void onLaserPointCleared(String pageItemId);

        /**
         * Called when page sharing is stopped
         */
        void onSharingStopped();
    }

    /**
     * Fed by the MEET_AUDIO_* events; for MEET_AUDIO_CONF_STARTED, onAudioConfStarted runs first
     * and MeetListener.onConferenceStarted follows for the same event.
     */
    public interface AudioListener {
        /**
         * Callback to indicate audio conference is started
         */
        void onAudioConfStarted();

        /**
         * Callback when audio conference is updated
         */
        void onAudioConfUpdated();

        /**
         * Callback when audio conference is stopped
         */
        void onAudioConfEnded();

        /**
         * Invoked when audio is muted by host
         */
        void onAudioMutedByHost();

        /**
         * Invoked when audio is unmuted by host
         */
        void onAudioUnmutedByHost();

    }

    /**
     * Fed by the MEET_DS_* events and by MEET_PAGE_SHARING_STOPPED; in the latter case
     * onPageDeselected receives null instead of a page id.
     */
    public interface PageSharingListener {
        /**
         *  Invoked when a page is selected
         *
         * @param pageItemId the selected page's binder item id
         */
        void onPageSelected(String pageItemId);

        /**
         * Invoked when a page is deselected
         *
         * @param pageItemId the deselected page's binder item id
         */
        void onPageDeselected(String pageItemId);

        /**
         * Callback to indicate page sharing conference is started
         */
        void onConfStarted();

        /**
         * Callback when page sharing conference is updated
         */
        void onConfUpdated();

        /**
         * Callback when page sharing conference is ended
         */
        void onConfEnded();

        /**
         * Invoked when sharing is paused
         */
        void onSharingPaused();

        /**
         * Invoked when sharing is resumed
         */
        void onSharingResumed();

    }

    /**
     * Besides the session events, onConferenceStarted is sent for telephony ready and after each
     * audio, video or data sharing conference start, so it can fire several times in one session.
     */
    public interface MeetListener {
        /**
         * Callback to indicate a conference is started
         */
        void onConferenceStarted();

        /**
         * Callback to indicate meeting session is expired
         */
        void onSessionExpired();

        /**
         * Callback to indicate meeting session ends
         */
        void onSessionEnded();

        /**
         * Callback to indicate meeting session not ready
         */
        void onSessionNotReady();

        /**
         * Callback to update meeting elapsed time
         *
         * @param elapsedTime elapsed time
         */
        void onElapsedTime(long elapsedTime);

        /**
         * Callback to indicate meeting presenter has changed
         */
        void onPresenterChanged();

        /**
         * Callback to indicate meeting host has changed
         */
        void onHostChanged();

        /**
         * Callback to indicate meeting's lock status has changed
         */
        void onLockStatusChanged();

    }

    /**
     * Called for MEET_VIDEO_CONF_STARTED, just before MeetListener.onConferenceStarted for the
     * same event.
     */
    public interface VideoListener {
        /**
         * Callback to indicate video conference is started
         */
        void onVideoConfStarted();

    }

    /**
     * onTimeout comes from MEET_TIMEOUT and is followed by MeetListener.onSessionExpired for that
     * same event.
     */
    public interface ConnectionListener {
        /**
         * Invoked when binder session is disconnected
         */
        void onDisconnected();

        /**
         * Invoked when binder session is reconnected
         */
        void onReconnected();

        /**
         * Invoked when binder session is timeout
         */
        void onTimeout();

    }

    /**
     * The status is the event's "status" integer, passed on without any mapping.
     */
    public interface RecordingListener {
        /**
         * Callback to indicate recording status is updated
         *
         * @param status recording status
         */
        public void onRecordingUpdate(int status);
    }


    private DocumentShareListener documentShareListener;
    private PageSharingListener pageSharingListener;
    private IsdkClient sdk;
    /**
     * Request id of the open SUBSCRIBE_BOARD request, set by subscribeEvents and reset by
     * unsubscribeEvents; null means no subscription is open, which is what cleanup tests.
     */
    private String subscribeRequestId;
    private String binderId;

    /**
     * Last "state" string seen in subscribed data; it is null before the first state and after
     * cleanup. The pending-update handler reads it to decide whether a payload without data means
     * the session is not ready.
     */
    private String boardState;
    private MeetListener meetListener;
    private AudioListener audioListener;
    private VideoListener videoListener;
    private RecordingListener recordingListener;

    /**
     * Only stores the client and the binder id; nothing is sent until subscribeEvents is called.
     */
    public BinderEventSubscriber(IsdkClient sdk, String binderId) {
        Log.w(TAG, "binderId = " + binderId + " this=" + this);
        this.sdk = sdk;
        this.binderId = binderId;
    }

    /**
     * Unsubscribes only while a subscription id is held, and unsubscribeEvents clears that id, so
     * a second cleanup sends nothing. Once the listeners are cleared, any event still handled
     * finds every listener null and is dropped.
     */
    public void cleanup() {

        Log.w(TAG, "cleanup mReqIdSubscribed=" + subscribeRequestId);
        if (subscribeRequestId != null) {
            unsubscribeEvents();
        }

        audioListener = null;
        pageSharingListener = null;
        meetListener = null;
        connectionListener = null;
        documentShareListener = null;
        recordingListener = null;
        videoListener =null;
        boardState = null;
    }

    /**
     * The setters only replace the field, so a listener can be swapped or cleared at any time and
     * the change applies from the next dispatched event.
     */
    public void setMeetListener(MeetListener listener) {
        meetListener = listener;
    }

    public void setAudioListener(AudioListener listener) {
        audioListener = listener;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void setPageSharingListener(PageSharingListener listener) {
        pageSharingListener = listener;
    }

    public void setDocumentShareListener(DocumentShareListener listener) {
        Log.d(TAG, "setOnDocumentShareEventCallback listener=" + listener);
        this.documentShareListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    public void setRecordingListener(RecordingListener listener) {
        this.recordingListener = listener;
    }

    /**
     * Each call makes a new request id and stores it for unsubscribeEvents and cleanup. The
     * listener is registered before sendRequest so that a reply to that id already has a handler
     * waiting.
     */
    public void subscribeEvents() {
        Log.d(TAG, "subscribeEvents this=" + this);
        ApiRequest request = new ApiRequest("SUBSCRIBE_BOARD");
        subscribeRequestId = UUID.randomUUID().toString();
        request.setRequestId(subscribeRequestId);
        // The subscription's object id is the binder id given to the constructor.
        String subId = binderId;
        request.setObjectId(subId);
        sdk.registerListener(subscribeRequestId, new IsdkClient.ResponseListener() {

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                if (response.isPending()) {
                    // A pending update without data counts as "session not ready" unless the last
                    // state was MEET_STATE_UPTODATE. With boardState null or BOARD_STATE_READY the
                    // meet listener gets onSessionNotReady; with MEET_STATE_UPTODATE it gets
                    // nothing.
                    if (response.getData() == null) {
                        Log.e(TAG, "onExecute response.getDatas() IS NULL!");

                        //TODO: why it is NULL?
                        if (meetListener != null && !"MEET_STATE_UPTODATE".equals(boardState)) {
                            meetListener.onSessionNotReady();
                        }

                        return;
                    }

                    handleSubscribedData(response.getData());

                } else if (!response.isCancelled()) {
                    // A non-pending update that is not a cancellation is read as the end of the
                    // session; cancelled updates fall through and report nothing.
                    Log.e(TAG, "onExecute response=" + response + " requestId=" + requestId);
                    if (meetListener != null) {
                        Log.e(TAG, "onExecute think it is session ended!");
                        //session already ended!
                        meetListener.onSessionEnded();
                    }
                }
            }

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(TAG, "onResponse response=" + response + " requestId=" + requestId);
                // A failed reply to the subscribe request is reported as onSessionEnded. A
                // successful one goes through the same handler as updates, and that handler's null
                // check covers a missing payload.
                if (!response.isSuccess()) {
                    Log.e(TAG, "onResponse response=" + response);
                    //report to upper!
                    if (meetListener != null) {
                        Log.e(TAG, "onResponse think it is session ended!");
                        //session already ended!
                        meetListener.onSessionEnded();
                    }
                } else {
                    handleSubscribedData(response.getData());
                }
            }
        });


        sdk.sendRequest(request);
    }

    /**
     * Clears subscribeRequestId before sending, so a later cleanup does not unsubscribe again. The
     * UNSUBSCRIBE_BOARD request gets its own new request id but targets the same binder, and its
     * reply is only logged.
     */
    public void unsubscribeEvents() {
        Log.w(TAG, "unsubscribeEvents");
        sdk.unregisterListener(subscribeRequestId);
        subscribeRequestId = null;
        ApiRequest request = new ApiRequest("UNSUBSCRIBE_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        String subId = binderId;
        request.setObjectId(subId);
        sdk.sendRequest(request, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String request) {
                if (response.isSuccess()) {
                    Log.d(TAG, "unsubscribeEvents onReponse response=" + response);
                } else {
                    Log.e(TAG, "unsubscribeEvents onResponse response=" + response);
                }
            }
        });
    }

    private void handleSubscribedData(JsonWrapper dataResp) {

        Log.d(TAG, "onSubscribed dataResp = " + dataResp + " this=" + this);

        if (dataResp == null) {
            Log.e(TAG, "onSubscribed dataResp IS NULL!");
            return;
        }

        // The branches are exclusive, so a payload carrying "state" is handled only as a state
        // change and any "event" list in it is not read.
        if (dataResp.has("state")) {
            boardState = dataResp.getString("state");
            Log.i(TAG, "onSubscribed: mBoardState= " + boardState);
            // BOARD_STATE_READY and BOARD_STATE_UPTODATE report nothing and MEET_STATE_UPTODATE
            // reports onSessionNotReady; any other state is only stored in boardState.
            if ("BOARD_STATE_READY".equals(boardState)
                    || "BOARD_STATE_UPTODATE".equals(boardState)) {
                // nothing to report for these states
            } else if ("MEET_STATE_UPTODATE".equals(boardState)) {
                if (meetListener != null) {
                    meetListener.onSessionNotReady();
                }
            }
        } else if (dataResp.has("event")) {

            // Events are handled in list order and matched on their "name"; a name with no case in
            // the switch does nothing.
            List<JsonWrapper> events = dataResp.getList("event");
            for (JsonWrapper event : events) {
                String eventName = event.getString("name");
                Log.d(TAG, "onSubscribed eventName= " + eventName + " this=" + this);

                switch (eventName) {
                    case "MEET_TELEPHONY_CONF_READY":
                        if (meetListener != null) {
                            meetListener.onConferenceStarted();
                        }
                        break;

                    // A start goes first to the component's own listener and then to the meet
                    // listener as onConferenceStarted; the video and data sharing start cases
                    // below follow the same order.
                    case "MEET_AUDIO_CONF_STARTED":
                        if (audioListener != null) {
                            audioListener.onAudioConfStarted();
                        }

                        if (meetListener != null) {
                            meetListener.onConferenceStarted();
                        }
                        break;

                    case "MEET_AUDIO_CONF_UPDATED":
                        if (audioListener != null) {
                            audioListener.onAudioConfUpdated();
                        }
                        break;

                    case "MEET_AUDIO_CONF_ENDED":
                        if (audioListener != null) {
                            audioListener.onAudioConfEnded();
                        }
                        break;

                    case "MEET_AUDIO_MUTED_BY_HOST":
                        if (audioListener != null) {
                            audioListener.onAudioMutedByHost();
                        }
                        break;

                    case "MEET_AUDIO_UNMUTED_BY_HOST":
                        if (audioListener != null) {
                            audioListener.onAudioUnmutedByHost();
                        }
                        break;

                    case "MEET_VIDEO_CONF_STARTED":
                        if (videoListener != null) {
                            videoListener.onVideoConfStarted();
                        }

                        if (meetListener != null) {
                            meetListener.onConferenceStarted();
                        }
                        break;

                    case "MEET_DS_CONF_STARTED":
                        if (pageSharingListener != null) {
                            pageSharingListener.onConfStarted();
                        }

                        if (meetListener != null) {
                            meetListener.onConferenceStarted();
                        }
                        break;

                    case "MEET_DS_CONF_UPDATED":
                        if (pageSharingListener != null) {
                            pageSharingListener.onConfUpdated();
                        }
                        break;

                    case "MEET_DS_CONF_ENDED":
                        if (pageSharingListener != null) {
                            pageSharingListener.onConfEnded();
                        }
                        break;

                    case "MEET_DS_STATUS_UPDATED":
                        if (pageSharingListener != null) {
                            // The "status" number picks the callback: 20 pauses, 25 resumes, 10
                            // selects and 0 deselects the page named by "page_id", and other
                            // values are ignored. The status is read as a long and cast to int,
                            // and both fields are read only when a page sharing listener is set.
                            int status = (int) event.getLong("status");
                            String pageItemId = event.getString("page_id");
                            switch (status) {
                                case 20:
                                    pageSharingListener.onSharingPaused();
                                    break;
                                case 25:
                                    pageSharingListener.onSharingResumed();
                                    break;
                                case 10:
                                    pageSharingListener.onPageSelected(pageItemId);
                                    break;
                                case 0:
                                    pageSharingListener.onPageDeselected(pageItemId);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;

                    case "MEET_PAGE_SHARING_SWITCHED":
                        if (documentShareListener != null) {
                            documentShareListener.onSharingSwitched();
                        }
                        break;

                    case "MEET_PAGE_SHARING_STOPPED":
                        if (documentShareListener != null) {
                            documentShareListener.onSharingStopped();
                        }

                        if (pageSharingListener != null) {
                            // Null is passed as the page id here, unlike the
                            // MEET_DS_STATUS_UPDATED case, which passes "page_id"; implementations
                            // of onPageDeselected must accept null.
                            pageSharingListener.onPageDeselected(null);
                        }
                        break;

                    case "MEET_ELAPSED_TIME":
                        // Read even when no meet listener is set, then widened from int to long
                        // for onElapsedTime.
                        int elapsedTime = event.getInt("elapsed_time");
                        if (meetListener != null) {
                            meetListener.onElapsedTime(elapsedTime);
                        }

                        break;

                    case "MEET_EXPIRED":
                    case "MEET_TIMEOUT":
                        // Both names lead to onSessionExpired; MEET_TIMEOUT also calls onTimeout
                        // on the connection listener first.
                        if ("MEET_TIMEOUT".equals(eventName)) {
                            if (connectionListener != null) {
                                connectionListener.onTimeout();
                            }
                        }

                        if (meetListener != null) {
                            meetListener.onSessionExpired();
                        }
                        break;

                    case "MEET_ENDED":
                        if (meetListener != null) {
                            meetListener.onSessionEnded();
                        }
                        break;

                    case "MEET_DISCONNECTED":
                        if (connectionListener != null) {
                            connectionListener.onDisconnected();
                        }
                        break;

                    case "MEET_RECONNECTED":
                        if (connectionListener != null) {
                            connectionListener.onReconnected();
                        }
                        break;

                    case "MEET_RECORDING_UPDATE":
                        // The status is read before the null check and handed on unchanged.
                        int status = event.getInt("status");
                        if (recordingListener != null) {
                            recordingListener.onRecordingUpdate(status);
                        }
                        break;

                    case "MEET_PRESENTER_CHANGED":
                        if (meetListener != null) {
                            meetListener.onPresenterChanged();
                        }
                        break;

                    case "MEET_HOST_CHANGED":
                        if (meetListener != null) {
                            meetListener.onHostChanged();
                        }
                        break;

                    case "MEET_LOCK_STATUS_CHANGED":
                        if (meetListener != null) {
                            meetListener.onLockStatusChanged();
                        }
                        break;

                    case "MEET_LASER_POINT_MOVED":
                        if (documentShareListener != null) {
                            // page_id, laser_px and laser_py are read only when a document share
                            // listener is set; the coordinates are passed as read, with no
                            // scaling.
                            String pageItemId = event.getString("page_id");
                            long laserX = event.getLong("laser_px");
                            long laserY = event.getLong("laser_py");
                            documentShareListener.onLaserPointMoved(pageItemId, laserX, laserY);
                        }
                        break;

                    case "MEET_LASER_POINT_CLEARED":
                        if (documentShareListener != null) {
                            String pageItemId = event.getString("page_id");
                            documentShareListener.onLaserPointCleared(pageItemId);
                        }
                        break;

                }
            }
        }
    }
}

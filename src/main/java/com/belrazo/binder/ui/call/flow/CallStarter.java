/*
 * Starts or joins an audio call by running it as a meet. startCall sets up the session config and
 * finds a binder, either from the config or from a private-chat lookup, then startMeet starts a
 * new or scheduled meet. Once audio has auto-joined, the binder is fetched by session key and
 * wrapped with the peer in a PeerCallSession, which goes to apiCallback. joinCall joins an
 * existing meet and builds the session from that meet's binder. At each asynchronous step, a
 * cancel flag keyed by the callback's hash code is checked; a canceled call leaves the meet and
 * drops the flag.
 */
package com.belrazo.binder.ui.call.flow;

import android.util.SparseBooleanArray;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.call.AudioCallStarter;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.util.UrlUtils;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.session.SessionCore;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.impl.MeetSessionImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.call.CallToMeetPresenter;
import com.belrazo.sdk2.meet.call.PeerCallSession;
import com.belrazo.util.Log;

public class CallStarter implements AudioCallStarter {

    private static final String TAG = CallStarter.class.getSimpleName();

    /**
     * Cancel flags keyed by apiCallback.hashCode(); true means canceled. Two callbacks with equal
     * hash codes share one flag.
     */
    private SparseBooleanArray canceledCallbacks = new SparseBooleanArray();

    @Override
    public void startCall(Board meet, User user, String topic, AudioCallStarter.CallConfig config, final ApiCallback<CallSession> apiCallback) {
        Log.i(TAG, "startCall() called with: user = {}, apiCallback = {}", user, apiCallback);
        final SessionCore.SessionConfig sessionConfig = new SessionCore.SessionConfig();
        // An empty topic is replaced by the formatted _Meet string holding the current user's
        // display name.
        sessionConfig.topic = UrlUtils.isEmpty(topic) ?
                BinderAppDelegate.getFormattedString(R.string._Meet, NameUtils.getDisplayName(MyProfileInteractorImpl.getInstance().getCurrentUser())) : topic;
        sessionConfig.audioCall = true;
        Log.i(TAG, "startCall: check existing 1 on 1 binder, user={}", user);
        // A binder supplied in the config is used directly and skips the private-chat lookup.
        if (config != null && config.binder != null) {
            sessionConfig.binderId = config.binder.getBoardId();
            startMeet(config, sessionConfig, user, meet, apiCallback);
        } else {
            CallToMeetPresenter.checkPrivateChat(user, new Callbacks.Callback() {
                @Override
                public void onCompleted(Object o) {
                    onPrivateChatChecked((Board) o);
                }

                public void onPrivateChatChecked(Board response) {
                    Log.i(TAG, "checkPrivateChatExisting: completed");
                    // When the call is canceled during the lookup, no meet is started, the flag is
                    // cleared and apiCallback is never called.
                    if (isCanceled(apiCallback)) {
                        Log.w(TAG, "checkPrivateChatExisting: canceled");
                        removeCanceledCallback(apiCallback);
                    } else {
                        // A null response leaves binderId unset, and the meet starts without a
                        // binder.
                        if (response != null) {
                            sessionConfig.binderId = response.getBoardId();
                        }
                        startMeet(config, sessionConfig, user, meet, apiCallback);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.i(TAG, "checkPrivateChatExisting: error, errorCode={}, message={}", errorCode, message);
                    if (apiCallback != null) {
                        apiCallback.onError(errorCode, message);
                    }
                }
            });
        }
    }

    private void startMeet(AudioCallStarter.CallConfig config, SessionCore.SessionConfig sessionConfig, final User user, Board meet, final ApiCallback<CallSession> apiCallback) {
        MeetManager.MeetCallback meetStartCallback = new MeetManager.MeetCallback() {
            @Override
            public void onStarted(String meetId) {
                Log.i(TAG, "onMeetStarted: completed");
                // A started meet reports nothing to apiCallback; the session is handed over only
                // after audio joins.
                tryCancelCall(apiCallback);
                if (config != null) {
                    MeetManager.getInstance().setMeetTag(config.tag, config.meetName);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "onMeetStartFailed: errCode={}, errMsg={}", errCode, errMsg);
                if (apiCallback != null) {
                    apiCallback.onError(errCode, errMsg);
                }
            }
        };

        MeetManager.AudioJoinCallback audioJoinCallback = new MeetManager.AudioJoinCallback() {
            @Override
            public void onCompleted() {
                Log.i(TAG, "onAudioAutoJoined: completed");
                // The meet's session key is used as the meet ID when looking up the binder.
                if (!tryCancelCall(apiCallback)) {
                    createCallSession(user, MeetManager.getInstance().getSessionKey(), apiCallback);
                }
            }

            @Override
            public void onFailed(MeetError err) {
                Log.e(TAG, "onAudioAutoJoinFailed: err=", err);
                if (apiCallback != null) {
                    // After an audio join failure, the error is reported first and then the meet
                    // is left.
                    apiCallback.onError(err.getErrorCode(), err.getErrorMessage());
                }
                MeetManager.getInstance().leaveMeet(null);
            }
        };

        if (sessionConfig != null && config != null) {
            // The config options carry into the session config only when a config is given.
            sessionConfig.options = config.options;
        }

        // Without a board a new meet starts, with the speaker argument false; with a board the
        // scheduled meet is started instead.
        if (meet == null) {
            MeetManager.getInstance().startMeetWithConfigAndSpeaker(sessionConfig, null, false, meetStartCallback, audioJoinCallback);
        } else {
            MeetManager.getInstance().startScheduledMeet(meet, sessionConfig, meetStartCallback, audioJoinCallback);
        }
    }

    private boolean tryCancelCall(ApiCallback<CallSession> apiCallback) {
        // When canceled, leaves the meet and removes the flag, then returns true so the caller
        // stops its step.
        boolean canceled = isCanceled(apiCallback);
        if (canceled) {
            MeetManager.getInstance().leaveMeet(null);
            Log.i(TAG, "tryCancelCall: cancel -> apiCallback={}", apiCallback);
            removeCanceledCallback(apiCallback);
        }
        return canceled;
    }

    private void createCallSession(final User peer, String meetId, final ApiCallback<CallSession> apiCallback) {
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchBinderByMeetId(meetId, new Callbacks.Callback() {
            @Override
            public void onCompleted(Object o) {
                onUserBinderLoaded((Board) o);
            }

            // Meet and MeetSession are built from the same fetched board, and the peer from
            // startCall becomes the call's peer.
            public void onUserBinderLoaded(Board userBinder) {
                Log.i(TAG, "queryMeet: success.");
                if (!tryCancelCall(apiCallback)) {
                    Meet meet = new MeetImpl(userBinder);
                    MeetSession meetSession = new MeetSessionImpl(userBinder);
                    CallSession callSession = new PeerCallSession(peer, meet, meetSession);
                    apiCallback.onCompleted(callSession);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(TAG, "queryMeet: error with errorCode = {}, errorMessage = {}.", errorCode, message);
                // A binder lookup failure is reported, and then the meet that was already started
                // is left.
                apiCallback.onError(errorCode, message);
                MeetManager.getInstance().leaveMeet(null);
            }
        });

    }

    @Override
    public void joinCall(final Meet meet, final ApiCallback<CallSession> apiCallback) {
        MeetManager.JoinCallback meetJoinCallback = new MeetManager.JoinCallback() {
            @Override
            public void onJoined(String meetId) {
                Log.i(TAG, "joinCall() success.");
                // Joining reports nothing by itself; the session reaches apiCallback only after
                // audio auto-joins.
                tryCancelCall(apiCallback);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "joinCall: errCode={}, errMsg={}", errCode, errMsg);
                if (apiCallback != null) {
                    apiCallback.onError(errCode, errMsg);
                }
            }

            @Override
            public void onStateChanged(MeetManager.JoinState status) {
            }
        };

        MeetManager.AudioJoinCallback audioAutoJoinCallback = new MeetManager.AudioJoinCallback() {
            @Override
            public void onCompleted() {
                Log.i(TAG, "onAudioAutoJoined");
                if (!tryCancelCall(apiCallback)) {
                    // Requires meet to be a MeetImpl so its user binder can be read. The peer is
                    // null because the call is joined rather than placed.
                    MeetSession meetSession = new MeetSessionImpl(((MeetImpl) meet).getUserBinder());
                    CallSession callSession = new PeerCallSession(null, meet, meetSession);
                    apiCallback.onCompleted(callSession);
                }
            }

            @Override
            public void onFailed(MeetError err) {
                Log.e(TAG, "onAudioAutoJoinFailed: err", err);
                if (apiCallback != null) {
                    apiCallback.onError(err.getErrorCode(), err.getErrorMessage());
                }
                MeetManager.getInstance().leaveMeet(null);
            }
        };
        MeetManager.getInstance().joinMeetWithSpeaker(meet.getID(), false, meetJoinCallback, audioAutoJoinCallback);

    }

    private boolean isCanceled(ApiCallback<CallSession> apiCallback) {
        // False for a null callback, and false for a callback with no entry, since
        // SparseBooleanArray.get defaults to false.
        return apiCallback != null && canceledCallbacks.get(apiCallback.hashCode());
    }

    private void removeCanceledCallback(ApiCallback<CallSession> apiCallback) {
        if (apiCallback != null) {
            Log.i(TAG, "removeCanceledCallback: apiCallback={}", apiCallback);
            canceledCallbacks.delete(apiCallback.hashCode());
        }
    }
}

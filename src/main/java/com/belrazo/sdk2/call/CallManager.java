/*
 * Acts as a process-wide singleton that ties call logs to meet sessions. For an outgoing PBX call
 * it starts a meet, waits for audio to join, fetches the meet's binder and creates a call log,
 * then hands both to the caller wrapped in a CallToMeetPresenter. Incoming calls arrive through
 * the UserCallLogsInteractor.Listener methods, are tracked by call id in two maps, and the first
 * ringing UC call is raised to the listener. joinCall either starts a new meet for a call or joins
 * the call's existing meet. State is shared through callSession (at most one), currentIncomingCall
 * and the maps, and setListener with a non-null listener must run first, since it creates the
 * call-log interactor that outgoing calls and incoming events rely on.
 */
package com.belrazo.sdk2.call;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.belrazo.binder.R;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.UserCallLogsInteractor;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.api.UserContactsInteractor;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.CallLog;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.SimpleEntity;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.call.CallService;
import com.belrazo.binder.ui.call.uc.SipConfig;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.session.SessionCore;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetSessionImpl;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.calls.CallListeners;
import com.belrazo.sdk2.calls.CallManagerApi;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.call.CallToMeetPresenter;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CallManager implements UserCallLogsInteractor.Listener, CallManagerApi {
    private static final String logTag = CallManager.class.getSimpleName();

    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile CallManager instance = null;

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static CallManager getInstance() {
        if (instance == null) {
            synchronized (CallManager.class) {
                if (instance == null) {
                    instance = new CallManager();
                }
            }
        }

        return instance;
    }

    /**
     * Receives onCallsAdded for a newly ringing incoming call and onCallsRemoved for every batch
     * of updated logs. setListener(null) stops the service and resets all call state.
     */
    private CallListeners.CallListener listener;
    /**
     * Set only in handleIncomingCall. Cleared when its log reaches a finished state, when the
     * session built for it is dropped as stale, or when the listener is removed. While it is
     * non-null, further incoming calls are ignored.
     */
    private Call currentIncomingCall; // The current outstanding call including answering.
    /**
     * Holds at most one session. ensureCallSessionNull refuses new calls while this session's meet
     * is in progress, and clears it when the meet is not in progress.
     */
    private CallToMeetPresenter callSession; // The last call session.

    /**
     * Created and started only in setListener with a non-null listener. While it is null,
     * createOutgoingCallLog stops after fetching the binder.
     */
    private UserCallLogsInteractor callLogsInteractor;

    /**
     * Both maps are keyed by the log's call id, so repeated events for one id resolve to the same
     * Call object and equals checks against currentIncomingCall and callSession keep matching.
     */
    private Map<String, Call> callsByLogId = new HashMap<>(); // UC
    private Map<String, Call> meetCallsByLogId = new HashMap<>(); // Meet

    /**
     * Keyed by the ApiCallback's hashCode(). A true entry makes the next tryCancelCall checkpoint
     * for that callback abort the request, and the entry is removed when consumed.
     */
    private SparseBooleanArray canceledCallbacks = new SparseBooleanArray();

    /**
     * Subscribes a fresh contacts interactor and scans the first collection it delivers. The first
     * contact whose unique id and group id both equal the arguments is reported. The callback
     * receives null when nothing matches.
     */
    public void getContactWithUniqueId(String uniqueId, String orgId, final ApiCallback<User> callback) {
        Log.i(logTag, "getContactWithUniqueId() called() with uniqueId = {}, orgId = {}, callback = {}", uniqueId, orgId, callback);
        final UserContactsInteractor userContactsInteractor = InteractorFactory.getInstance().makeUserContactsInteractor();
        userContactsInteractor.init(ClientProvider.getInstance(), null);
        userContactsInteractor.subscribe(new Callbacks.Callback<Collection<SimpleEntity>>() {
            @Override
            public void onCompleted(Collection<SimpleEntity> response) {
                Log.i(logTag, "getContactWithUniqueId() subscribe contacts success with contact size = {}", response.size());
                User user = null;

                Iterator<SimpleEntity> simpleEntityIterator = response.iterator();
                while (simpleEntityIterator.hasNext()) {
                    SimpleEntity contact = simpleEntityIterator.next();
                    if (contact != null) {

                        // TextUtils.equals treats two nulls as equal, so a null uniqueId or orgId
                        // matches contacts whose field is also null.
                        if (TextUtils.equals(uniqueId, contact.getUniqueId()) && TextUtils.equals(orgId, contact.getGroupId())) {
                            user = new UserImpl(contact);
                            break;
                        }
                    }
                }

                // Unsubscribing after the first delivery makes this a one-shot lookup rather than
                // a standing subscription.
                userContactsInteractor.unsubscribe();
                // The callback is invoked without a null check on both paths, so callers must pass
                // a non-null callback.
                callback.onCompleted(user);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(logTag, "getContactWithUniqueId() subscribe failed with errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                callback.onError(errorCode, errorMsg);
            }
        });
    }

    /**
     * Looks the user up in CallService's contact store and returns null when no contact has that
     * id.
     */
    public User getUserByUserId(String userId) {
        Contact contact = CallService.getInstance().getContactByUserId(userId);
        return (contact != null) ? new UserImpl(contact) : null;
    }

    public User getUserByNumber(String number) {
        // Lookup is delegated to CallService, and the result is null when no contact has that
        // number.
        Contact contact = CallService.getInstance().getContactByNumber(number);
        return (contact != null) ? new UserImpl(contact) : null;
    }

    public boolean matchesNumber(String number, Contact contact) {
        // PhoneNumberUtils.compare ignores formatting, so "(555) 010-1234" matches a stored
        // "5550101234". A null contact never matches.
        return contact != null && PhoneNumberUtils.compare(number, contact.getPhoneNumber());
    }

    public void addContactWithUserId(final String userId, final ApiCallback<User> callback) {
        // If StringUtils.isEmpty returns true for userId, nothing is done and the callback is never invoked.
        if (!StringUtils.isEmpty(userId)) {
            CallService.getInstance().addContact(userId, new Callbacks.Callback<SimpleEntity>() {
                @Override
                public void onCompleted(SimpleEntity response) {
                    Log.i(logTag, "addContactWithUserId: completed");
                    // A null response ends the request silently: the callback receives neither
                    // completion nor error.
                    if (callback != null && response != null) {
                        UserImpl user = new UserImpl(response);
                        callback.onCompleted(user);
                    }
                }

                @Override
                public void onError(int errorCode, String reason) {
                    Log.e(logTag, "onError: errorCode={}, message={}", errorCode, reason);
                    if (callback != null)
                        callback.onError(errorCode, reason);
                }
            });
        }
    }

    /**
     * Throws for an empty number, and returns silently when no dialable character remains. Reports
     * -3000 "Existing call session" when a session's meet is still running. Otherwise starts a
     * PBX-mode meet and, through startDialingMeet, ends with a CallSession or an error on the
     * callback.
     */
    public void startPBXCall(final User user, final String number, final ApiCallback<CallSession> callback) {
        Log.i(logTag, "startPBXCall: user={}, number={}", user, number);

        if (StringUtils.isEmpty(number))
            throw new IllegalArgumentException("The number must not be empty!");

        // Keeps only digits, '*', '#' and '+'. For example "+1 (555) 010-9999" becomes
        // "+15550109999". The raw number is passed on, and createOutgoingCallLog strips it the
        // same way again.
        String dialString = number.replaceAll("[^0-9*#+]", "");
        Log.i(logTag, "startPBXCall: dialString={}", dialString);
        // For example, "ext." strips to "", so the call ends here with a log entry and no
        // callback.
        if (StringUtils.isEmpty(dialString)) {
            Log.w(logTag, "startPBXCall: empty number");
            return;
        }

        // ensureCallSessionNull also discards a stale session, so it has to run before a new meet
        // replaces callSession.
        if (!ensureCallSessionNull()) {
            if (callback != null)
                callback.onError(-3000, "Existing call session");

            return;
        }

        SessionCore.SessionConfig sessionConfig = new SessionCore.SessionConfig();
        String me = NameUtils.getDisplayName(MyProfileInteractorImpl.getInstance().getCurrentUser());
        // The meet topic is the call-title string formatted with the current user's display name.
        String topic = BinderAppDelegate.getFormattedString(R.string._s_Call, me);
        sessionConfig.topic = topic;
        // A PBX call (MeetManager reads pbxCall for its audio rules).
        sessionConfig.callMode = sessionConfig.pbxCall = true;
        // Call-to-meet: use handset to talk with default audio on.
        MeetManager.getInstance().setMediaFlags(true, false);

        // A non-null user is cast to UserImpl, so another User implementation would throw
        // ClassCastException here.
        startDialingMeet(sessionConfig, (user != null) ? ((UserImpl) user).getUserObject() : null, number, callback);
    }

    private void startDialingMeet(SessionCore.SessionConfig sessionConfig, final Contact peer, final String number,
                                  final ApiCallback<CallSession> callback) {
        // Runs in two stages: meet start and then audio join. The call log is created only after
        // audio has joined, and cancellation is checked at each stage so a cancelled request
        // leaves the meet instead of continuing.
        MeetManager.getInstance().startMeetWithConfigAndSpeaker(sessionConfig, null, false,
                new MeetManager.MeetCallback() {
                    @Override
                    public void onStarted(String session) {
                        // The result is ignored; when cancelled, tryCancelCall has already left
                        // the meet, and no further callback is made.
                        tryCancelCall(callback, null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (callback != null)
                            callback.onError(errorCode, errorMessage);
                    }
                },
                new MeetManager.AudioJoinCallback() {
                    @Override
                    public void onCompleted() {
                        if (!tryCancelCall(callback, null)) {
                            // The audio callback carries no session, so the session key of the
                            // meet that just joined audio is read from MeetManager at this point.
                            String sesionKey = MeetManager.getInstance().getSessionKey();
                            createOutgoingCallLog(sesionKey, peer, number, callback);
                        }
                    }

                    @Override
                    public void onFailed(MeetError errorCode) {
                        if (callback != null)
                            callback.onError(errorCode.getErrorCode(), errorCode.getErrorMessage());

                        //stop meet if audio already joined, or meet is not started successfully
                        MeetManager.getInstance().leaveOrEndMeet(null);
                    }
                }
        );
    }

    private void createOutgoingCallLog(final String meetId, final Contact peer, final String number, final ApiCallback<CallSession> callback) {
        // Resolves the binder for the meet, creates a call log that points at the meet and binder
        // with a SIP address for the dialled number, then stores and returns a
        // CallToMeetPresenter. Every failure path reports an error and leaves the meet.
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchBinderByMeetId(meetId, new Callbacks.Callback<Board>() {
            @Override
            public void onCompleted(final Board binder) {
                Log.i(logTag, "queryMeet: completed");
                if (tryCancelCall(callback, null))
                    return;

                // Without the interactor from setListener the request stops here and the callback
                // is not invoked.
                if (null == callLogsInteractor)
                    return;

                UserCallLogsInteractor.CallLogParams params = new UserCallLogsInteractor.CallLogParams();
                params.callType = 100;
                params.category = 10;
                params.mediaType = 10;
                params.meetId = meetId;
                params.binderId = binder.getBoardId();

                SipConfig sipConfig = SipConfig.fromOwnerId(MyProfileInteractorImpl.getInstance().getSipConfiguration());
                Log.i(logTag, "makeUserCallLog: sip address={}", params.sipAddress);

                String dialString = number.replaceAll("[^0-9*#+]", "");
                Log.i(logTag, "makeUserCallLog: dialString={}", dialString);
                // The display name is the first name, else the last name, else omitted. Peer "Ann"
                // dialling "555-0101" gives "\"Ann\" <sip:5550101@domain>", while a null peer
                // gives "<sip:5550101@domain>".
                if (peer != null) {
                    if (!StringUtils.isEmpty(peer.getFirstName())) {
                        params.sipAddress = String.format("\"%s\" <sip:%s@%s>", peer.getFirstName(), dialString, sipConfig.getDomain());
                    } else if (!StringUtils.isEmpty(peer.getLastName())) {
                        params.sipAddress = String.format("\"%s\" <sip:%s@%s>", peer.getLastName(), dialString, sipConfig.getDomain());
                    } else {
                        params.sipAddress = String.format("<sip:%s@%s>", dialString, sipConfig.getDomain());
                    }
                } else {
                    params.sipAddress = String.format("<sip:%s@%s>", dialString, sipConfig.getDomain());
                }

                callLogsInteractor.createCallLog(params, new Callbacks.Callback<CallLog>() {
                    @Override
                    public void onCompleted(CallLog log) {
                        Log.i(logTag, "createCallLog: completed");
                        // The created log is passed in so that, when cancelled, its status is
                        // updated before the meet is left.
                        if (tryCancelCall(callback, log))
                            return;

                        Call call = new Call(log);
                        MeetSession session = new MeetSessionImpl(binder);
                        // From here ensureCallSessionNull returns false for as long as this meet
                        // is in progress, which blocks other outgoing and incoming calls.
                        callSession = new CallToMeetPresenter(call, session);

                        if (callback != null)
                            callback.onCompleted(callSession);
                    }

                    @Override
                    public void onError(int errorCode, String reason) {
                        Log.e(logTag, "createCallLog: errorCode={}, message={}", errorCode, reason);
                        if (callback != null)
                            callback.onError(errorCode, reason);

                        //stop meet if audio already joined, or meet is not started successfully
                        MeetManager.getInstance().leaveOrEndMeet(null);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.i(logTag, "queryMeet: error with errorCode = {}, errorMessage = {}.", errorCode, errorMessage);
                if (callback != null)
                    callback.onError(errorCode, errorMessage);

                //stop meet if audio already joined, or meet is not started successfully
                MeetManager.getInstance().leaveOrEndMeet(null);
            }
        });
    }

    private void createCallSession(final Call call, String meetId, final ApiCallback<CallSession> callback) {
        // Fetches the binder for the meet and wraps the given call with it. Unlike
        // createOutgoingCallLog, it does not leave the meet on error.
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchBinderByMeetId(meetId, new Callbacks.Callback<Board>() {
            @Override
            public void onCompleted(Board binder) {
                Log.i(logTag, "queryMeet: completed");
                if (tryCancelCall(callback, null))
                    return;

                MeetSession session = new MeetSessionImpl(binder);
                callSession = new CallToMeetPresenter(call, session);

                // Both paths call the callback without a null check, so joinCall callers reaching
                // this point need a non-null callback.
                callback.onCompleted(callSession);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.i(logTag, "makeCallSession error with errorCode = {}, errorMessage = {}.", errorCode, errorMessage);
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * A null call returns without any callback. Otherwise the call's log is updated to CONNECTING
     * and a meet is started or joined, after which the caller receives a CallSession built by
     * createCallSession.
     */
    public void joinCall(final Call call, final ApiCallback<CallSession> apiCallback) {
        Log.i(logTag, "joinCall() called with: call = {}, apiCallback = {}", call, apiCallback);
        if (call == null) {
            Log.w(logTag, "joinCall: <call> cannot be null!");
            return;
        }
        // Call-to-meet: use handset to talk with default audio on.
        MeetManager.getInstance().setMediaFlags(true, false);

        // Used only by the branch that joins an existing meet. onJoined builds the session unless
        // the request was cancelled first.
        final MeetManager.JoinCallback meetJoinCallback = new MeetManager.JoinCallback() {
            @Override
            public void onJoined(final String session) {
                Log.i(logTag, "joinCall() success.");
                if (tryCancelCall(apiCallback, null))
                    return;

                createCallSession(call, session, apiCallback);
            }

            @Override
            public void onError(int errorCode, String reason) {
                Log.e(logTag, "joinCall() called with: call = {}, apiCallback = {}", call, apiCallback);
                if (apiCallback != null)
                    apiCallback.onError(errorCode, reason);
            }

            @Override
            public void onStateChanged(MeetManager.JoinState state) {

            }
        };

        // A call with no session key has no meet to join yet, so a new meet is started and the call
        // log is then linked to it. Otherwise the existing meet with that session key is joined.
        if (StringUtils.isEmpty(call.getSessionKey())) {
            // The session check applies only when a new meet would be started. Joining an existing
            // meet skips it.
            if (!ensureCallSessionNull()) {
                if (apiCallback != null)
                    apiCallback.onError(-3000, "Existing call session");
                return;
            }
            SessionCore.SessionConfig sessionConfig = new SessionCore.SessionConfig();
            // Here the topic is formatted with the current user's item id.
            String me = MyProfileInteractorImpl.getInstance().getCurrentUser().getItemId();
            String topic = BinderAppDelegate.getFormattedString(R.string._s_Call, me);
            sessionConfig.topic = topic;
            sessionConfig.callMode = sessionConfig.pbxCall = true;
            // Call-to-meet: use handset to talk with default audio on.
            MeetManager.getInstance().setMediaFlags(true, false);

            MeetManager.getInstance().startMeetWithConfigAndSpeaker(sessionConfig, null, false, new MeetManager.MeetCallback() {
                        @Override
                        public void onStarted(String session) {
                            Log.i(logTag, "joinCall() success.");
                            if (tryCancelCall(apiCallback, null))
                                return;

                            // The log records CONNECTING together with the new meet's session key
                            // and live session id, which links the call to the meet before the
                            // session object is built.
                            CallToMeetPresenter.updateCallLogWithMeet(call, CallState.CONNECTING, MeetManager.getInstance().getSessionKey(), MeetManager.getInstance().getLiveSessionId(), null);
                            createCallSession(call, session, apiCallback);
                        }

                        @Override
                        public void onError(int errorCode, String reason) {
                            Log.i(logTag,"onMeetStartFailed: errCode={}, errMsg={}", errorCode, reason);
                            if (apiCallback != null)
                                apiCallback.onError(errorCode, reason);
                        }
                    },
                    new MeetManager.AudioJoinCallback() {
                        @Override
                        public void onCompleted() {
                            Log.i(logTag, "onAudioAutoJoined");
                            // Only the cancellation check runs here. The log moves to CONNECTING
                            // in onStarted, and this branch never marks it CONNECTED.
                            tryCancelCall(apiCallback, null);
                        }

                        @Override
                        public void onFailed(MeetError errorCode) {
                            Log.e(logTag, "onAudioAutoJoinFailed: errorCode={}, errorMessage={}", errorCode.getErrorCode(), errorCode.getErrorMessage());
                            // On audio failure the log is marked FAILED, with no result callback,
                            // and the meet is left.
                            CallToMeetPresenter.updateCallLog(call, CallState.FAILED, null);
                            //stop meet if audio already joined, or meet is not started successfully
                            MeetManager.getInstance().leaveOrEndMeet(null);
                        }
                    }
            );
        } else {
            // For an existing meet the log becomes CONNECTED only after audio joins. A failure to
            // record that is reported and the meet is left.
            MeetManager.AudioJoinCallback audioAutoJoinCallback = new MeetManager.AudioJoinCallback() {
                @Override
                public void onCompleted() {
                    Log.i(logTag, "onAudioAutoJoined");
                    if (tryCancelCall(apiCallback, null))
                        return;

                    if (StringUtils.isEmpty(call.getSessionKey())) {
                        return;
                    }
                    CallToMeetPresenter.updateCallLog(call, CallState.CONNECTED, new Callbacks.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                        }

                        @Override
                        public void onError(int errorCode, String reason) {
                            if (apiCallback != null)
                                apiCallback.onError(errorCode, reason);
                            //stop meet if audio already joined, or meet is not started successfully
                            MeetManager.getInstance().leaveOrEndMeet(null);
                        }
                    });
                }

                @Override
                public void onFailed(MeetError errorCode) {
                    Log.e(logTag, "onAudioAutoJoinFailed: errorCode={}, errorMessage={}", errorCode.getErrorCode(), errorCode.getErrorMessage());
                    CallToMeetPresenter.updateCallLog(call, CallState.FAILED, null);
                    //stop meet if audio already joined, or meet is not started successfully
                    MeetManager.getInstance().leaveOrEndMeet(null);
                }
            };

            // CONNECTING is recorded first, and the meet is joined only if that update succeeds. A
            // failed update reports the error and never joins the meet.
            CallToMeetPresenter.updateCallLog(call, CallState.CONNECTING, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    MeetManager.getInstance().joinMeetWithSpeaker(call.getSessionKey(), false, meetJoinCallback, audioAutoJoinCallback);
                }

                @Override
                public void onError(int errorCode, String reason) {
                    if (apiCallback != null)
                        apiCallback.onError(errorCode, reason);
                }
            });
        }
    }

    // Return value indicates whether the call has been cancelled.
    private boolean tryCancelCall(ApiCallback<CallSession> callback, CallLog callLog) {
        // When the callback is marked cancelled, a supplied log gets a status update, the meet is
        // left and the mark is cleared. Returns true only in that case, telling the caller to
        // stop. A null callback never counts as cancelled.
        boolean cancelled = isCanceled(callback);
        if (cancelled) {
            Log.i(logTag, "tryCancelCall: cancel -> {}", callback);
            if (callLog != null) {
                Log.i(logTag, "tryCancelCall: update call status to CANCELED. calllog={}", callLog);
                InteractorFactory.getInstance().makeUserCallLogsInteractor().updateStatus(callLog, 200, new Callbacks.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(logTag, "tryCancelCall: completed");
                    }

                    @Override
                    public void onError(int errorCode, String reason) {
                        Log.e(logTag, "tryCancelCall: errorCode={}, message={}", errorCode, reason);
                    }
                });
            }
            //stop meet if audio already joined, or meet is not started successfully
            MeetManager.getInstance().leaveOrEndMeet(null);
            // Clearing the mark consumes the cancellation, so a later checkpoint for the same
            // callback returns false.
            removeCanceledCallback(callback);
        }
        return cancelled;
    }

    private boolean isCanceled(ApiCallback<CallSession> callback) {
        return callback != null && canceledCallbacks.get(callback.hashCode());
    }

    private void removeCanceledCallback(ApiCallback<CallSession> callback) {
        if (callback != null) {
            Log.i(logTag, "removeCanceledCallback: apiCallback={}", callback);
            // The entry is removed by the same hashCode() key that isCanceled reads.
            canceledCallbacks.delete(callback.hashCode());
        }
    }

    public void rejectCall(Call call, final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "rejectCall() called with: call = {}, apiCallback = {}", call, apiCallback);
        // Only records DECLINED on the call's log and relays the outcome. currentIncomingCall is
        // cleared later, when the update arrives through onUserCallLogsUpdated.
        CallToMeetPresenter.updateCallLog(call, CallState.DECLINED, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (apiCallback != null)
                    apiCallback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String reason) {
                if (apiCallback != null)
                    apiCallback.onError(errorCode, reason);
            }
        });
    }

    public void setListener(CallListeners.CallListener listener) {
        this.listener = listener;

        if (this.listener != null) {
            // The service starts before the call-log interactor so that it is running when log
            // events begin to arrive.
            CallService.getInstance().start();

            callLogsInteractor = InteractorFactory.getInstance().makeUserCallLogsInteractor();
            // Registers this object, so onUserCallLogsCreated and onUserCallLogsUpdated begin to
            // fire for the current user.
            callLogsInteractor.start(MyProfileInteractorImpl.getInstance().getCurrentUser(), this);
            // Fetch the existing call logs
            callLogsInteractor.retrieve(new Callbacks.Callback<List<CallLog>>() {
                @Override
                public void onCompleted(List<CallLog> response) {

                }

                @Override
                public void onError(int errorCode, String reason) {

                }
            });
        } else {
            // Stopping also clears every tracked call and session. A later non-null listener
            // starts from empty maps and a new interactor.
            CallService.getInstance().stop();

            // Invalidate all states.
            callSession = null;
            currentIncomingCall = null;
            callsByLogId.clear();
            meetCallsByLogId.clear();

            if (callLogsInteractor != null) {
                callLogsInteractor.unsubscribe();
                callLogsInteractor = null;
            }
        }
    }

    @Override
    public void onUserCallLogsCreated(List<CallLog> logs) {
        if (null == logs || logs.isEmpty()) {
            return;
        }

        List<Call> ucCalls = new ArrayList<>();
        for (CallLog l : logs) {
            if (null == l) {
                continue;
            }
            int type = l.getType();
            if (type == 20) { // UC call
                // An existing Call is reused for a call id already seen, so a repeated log does
                // not replace the tracked object.
                Call c = callsByLogId.get(l.getCallId());
                if (null == c) {
                    c = new Call(l);
                    callsByLogId.put(l.getCallId(), c);
                }

                ucCalls.add(c);
            } else if (type == 10) { // UC meet
                Call c = meetCallsByLogId.get(l.getCallId());
                if (null == c) {
                    // Meet logs are stored for later updates but never raised as incoming calls.
                    meetCallsByLogId.put(l.getCallId(), new Call(l));
                }
            }
        }

        // Try to pick up the first UC call.
        if (!ucCalls.isEmpty()) {
            Call incomingCall = ucCalls.get(0);
            Log.i(logTag, "onUserCallLogsCreated: call={}", incomingCall);

            if (incomingCall != null && (incomingCall.getStatus() == CallState.INITIALIZED
                    || incomingCall.getStatus() == CallState.RINGING)) {
                handleIncomingCall(incomingCall);
            }
        }
    }

    // Handle a newly created incoming call.
    private void handleIncomingCall(final Call call) {
        Log.i(logTag, "handleIncomingCall: begin");
        // An incoming call is ignored while a session's meet or any meet is in progress, and also
        // while another incoming call is outstanding.
        if (!ensureCallSessionNull() || MeetManager.isMeetInProgress()) {
            Log.w(logTag, "handleIncomingCall: already in a call/meet!");
            return;
        }

        if (currentIncomingCall == null) {
            Log.i(logTag, "handleIncomingCall: received a new call");
            // Set before the asynchronous RINGING update, so a second call arriving meanwhile
            // takes the "call existing" path.
            currentIncomingCall = call;
            CallToMeetPresenter.updateCallLog(call, CallState.RINGING, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(logTag, "handleIncomingCall: completed");
                    if (listener != null)
                        listener.onCallsAdded(Arrays.asList(call));
                }

                @Override
                public void onError(int errorCode, String reason) {
                    Log.e(logTag, "handleIncomingCall: errorCode={}, message={}", errorCode, reason);
                    // Even when the RINGING update fails, the call is raised if its status already
                    // reads RINGING.
                    if (call != null && call.getStatus() == CallState.RINGING) {
                        Log.i(logTag, "handleIncomingCall: already in ring");
                        if (listener != null)
                            listener.onCallsAdded(Arrays.asList(call));
                    }
                }
            });
        } else {
            Log.w(logTag, "handleIncomingCall: call existing");
        }
        Log.i(logTag, "handleIncomingCall: end");
    }

    @Override
    public void onUserCallLogsUpdated(List<CallLog> callLogs) {
        if (null == callLogs || callLogs.isEmpty()) {
            return;
        }

        List<Call> calls = new ArrayList<>();
        for (CallLog l : callLogs) {
            if (null == l) {
                continue;
            }

            Call c = null;
            int type = l.getType();
            if (type == 20) { // UC call
                c = callsByLogId.get(l.getCallId());
                if (null == c) {
                    c = new Call(l);
                    callsByLogId.put(l.getCallId(), c);
                }
                calls.add(c);
            } else if (type == 10) {
                c = meetCallsByLogId.get(l.getCallId());
                if (null == c) {
                    c = new Call(l);
                    meetCallsByLogId.put(l.getCallId(), c);
                }
                calls.add(c);
            }

            if (c == null) {
                continue;
            }

            CallState state = c.getStatus();
            // Invalidate the incoming call once it has finished.
            if (currentIncomingCall != null && currentIncomingCall.equals(c)
                    && (state == CallState.CANCELED || state == CallState.DECLINED || state == CallState.NO_ANSWER
                    || state == CallState.ENDED || state == CallState.FAILED)) {
                // Clearing lets handleIncomingCall accept the next incoming call.
                currentIncomingCall = null;
            }

            // Raise the event if the call is the current session's.
            boolean isLastCallSession = false;
            // The updated call is matched against the last session's call by equals on the value
            // getCall() returns.
            if (callSession != null && c.equals(callSession.getCall())) {
                isLastCallSession = true;
            }

            Log.i(logTag, "onUserCallLogsUpdated: call={}, isLastCallSession={}", c, isLastCallSession);
            if (isLastCallSession) {
                // Only UC calls produce notifications. FAILED deliberately produces none, and
                // states not listed, such as RINGING, produce nothing.
                if (c.isUc()) {
                    if (state == CallState.ENDED) {
                        CallToMeetPresenter.onCallStatus(c, CallState.ENDED);
                    } else if (state == CallState.DECLINED) {
                        CallToMeetPresenter.onCallStatus(c, CallState.DECLINED);
                    } else if (state == CallState.CANCELED) {
                        CallToMeetPresenter.onCallStatus(c, CallState.CANCELED);
                    } else if (state == CallState.FAILED) {
                        // No notification for failed calls.
                    } else if (state == CallState.NO_ANSWER) {
                        CallToMeetPresenter.onCallStatus(c, CallState.NO_ANSWER);
                    }
                }

                // Only the host ends the meet here. A non-host keeps its meet, although the
                // session is still dropped below.
                if (state.isTerminal() && MeetManager.getInstance().isHost()) {
                    Log.i(logTag, "onUserCallLogsUpdated: end background meet");
                    MeetManager.getInstance().leaveOrEndMeet(null);
                }

                if (state.isTerminal()) {
                    // Dropping the session on a terminal state lets ensureCallSessionNull pass
                    // straight away for the next call.
                    callSession = null;
                }
            }
        }
        // Every UC and meet call resolved from the batch is passed, whatever its state, so active
        // calls are included as well as finished ones.
        if (listener != null)
            listener.onCallsRemoved(calls);
    }

    @Override
    public void onUserCallLogsDeleted(List<CallLog> logs) {
    }

    /**
     * Ensure the last call session is invalid.
     *
     * @return true if the last call session is invalid
     */
    private boolean ensureCallSessionNull() {

        // Returns false only when the session's meet exists and is in progress. A missing session
        // or meet counts as finished, so the stale session is dropped together with the incoming
        // call it was built from, and true is returned.
        if (callSession != null) {
            MeetSession session = callSession.getSession();
            if (session != null && session.getMeet() != null
                    && session.getMeet().isInProgress()) {
                Log.w(logTag, "ensureCallSessionNull: a session is in-progress");
                return false;
            } else {
                Log.i(logTag, "ensureCallSessionNull: the last call session is invalid");
                // The session's call is taken from getCall(); the incoming call is reset only
                // when it is that same call.
                if (currentIncomingCall != null && currentIncomingCall.equals(callSession.getCall())) {
                    Log.i(logTag, "ensureCallSessionNull: reset last incoming call");
                    currentIncomingCall = null;
                }
                callSession = null;
            }
        }
        return true;
    }

}

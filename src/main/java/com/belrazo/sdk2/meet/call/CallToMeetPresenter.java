/*
 * Runs a one-to-one call on top of a meet session and turns it into a full meet when needed. The
 * constructor registers on MeetEventBus and subscribes a BinderManager to the live session binder;
 * roster, audio and reconnect events then arrive through the bus and the base session. A switch
 * happens either when roster event 1025 shows more than two people, or when end() connects the
 * live session. Both paths tag the binder, let the host invite the peer, and release the
 * BinderManager. Call outcomes are written to the call log through static helpers, and endSession
 * drops the listener, the interactor and the bus registration.
 */
package com.belrazo.sdk2.meet.call;

import android.os.Handler;

import com.belrazo.binder.model.api.BinderApi;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.CallLog;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.meet.BaseCallSession;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallHelper;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Call session that can be switched to a meet.
 */
public class CallToMeetPresenter extends BaseCallSession
{
    private final static String TAG = CallToMeetPresenter.class.getSimpleName();
    /**
     * The call this session wraps; when it is null, state and peer fall back or return null, and
     * hangup does nothing.
     */
    private Call call;
    private final CallLog callLog;
    /**
     * Receives ended and reconnect notices; set by setListener and cleared in endSession, so no
     * notice goes out after the session ends.
     */
    private CallSession.Listener callListener;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the presenter; onCallTimeout runs its checks there through it.
     */
    private Handler handler = new Handler();
    /**
     * Bound to the live session binder until released, and null afterwards, which each user of it
     * checks before acting.
     */
    private BinderManager meetInteractor;

    /**
     * Tracks bus registration so endSession unregisters at most once.
     */
    private boolean registered;

    /**
     * The binder subscription below uses whatever live session id MeetManager holds at
     * construction time.
     */
    public CallToMeetPresenter(Call call, MeetSession session)
    {
        super(session);

        this.call = call;
        this.callLog = CallHelper.getCallLog(this.call);
        // Registered here so roster and audio events reach this presenter; the registered flag
        // lets endSession undo it exactly once.
        MeetEventBus.register(this);
        registered = true;
        meetInteractor = new BinderManager();
        // meetInteractor subscribes to the live session binder so that the later updateTags and
        // sendInvite act on it.
        meetInteractor.setCallbacks(null, null);

        // subscribe the live session binder
        meetInteractor.subscribeBinderById(MeetManager.getInstance().getLiveSessionId(), null);
        // Only the host starts the call timer.
        if (MeetManager.getInstance().isHost()) {
            beginCallTimer();
        }
    }

    /**
     * Tells the listener first, passing null, because endSession clears callListener and would
     * otherwise silence the notice.
     */
    @Override
    public void onSessionEnded() {
        Log.i(TAG, "onSessionEnded");
        if (callListener != null) {
            callListener.onCallEnded(null);
        }
        endSession();
    }

    public Call getCall()
    {
        return call;
    }

    @Override
    public void sendDtmf(char code)
    {
        Log.i(TAG, "sendDtmfCode: code={}", code);
        // The DTMF tone goes straight to MeetManager; the call object is not consulted.
        MeetManager.getInstance().sendDtmfCode(code);
    }

    @Override
    public CallState getCallState()
    {
        return call != null ? call.getStatus() : null;
    }

    @Override
    public Meet getMeet()
    {
        return session != null ? session.getMeet() : null;
    }

    @Override
    public User getPeer()
    {
        // Prefers the call's peer; the base session's peer is used only when no call is set.
        return call != null ? call.getPeer() : super.getPeer();
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.QuadEvent evt)
    {
        evt.getEventId();
    }

    /**
     * Event id 1794 enables legacy mode in MeetManager and 1795 disables it; any other id is
     * ignored.
     */
    @Subscribe
    public void onAudioEvent(MeetEventBus.PayloadEvent event)
    {
        int id = event.getEventId();
        switch (id) {
            case 1794:
                MeetManager.getInstance().setLegacyEnabled(true);
                break;
            case 1795:
                MeetManager.getInstance().setLegacyEnabled(false);
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.SingleEvent event)
    {
        onSubscribeMeetEvent(event);
    }

    /**
     * Roster changes: id 1025 may promote the call to a meet, id 1027 checks whether this user was
     * left alone, and other ids are ignored.
     */
    @Subscribe
    public void onSubscribeEvent(MeetEventBus.EntityEvent evt)
    {
        int id = evt.getEventId();
        switch (id)
        {
            case 1025:
            {
                // check if need to switch to meet
                int joinedUserCount = countJoined();
                boolean pendingCall = false;
                if (!evt.entity.isMyself() && evt.entity.getInviteResponse() ==
                        SessionRoster.InviteState.WAIT_FOR_RESPONSE) {
                    pendingCall = true;
                }
                // countJoined and countParticipants are inherited. Example: two joined users plus
                // a third roster entry, not this user, still waiting to answer, with three
                // participants: joined is 2, which alone does not switch, but the pending invite
                // and 3 > 2 make the switch run.
                if (joinedUserCount > 2 || (pendingCall && countParticipants() > 2)) {
                    switchToMeet();
                    // notifyMeetStarted runs right after the tag request is sent, without waiting
                    // for its result; it invites the peer while the interactor still exists, then
                    // releases it.
                    notifyMeetStarted();
                }
                break;
            }

            case 1027:
            {
                endIfAlone();
                break;
            }
        }
    }

    @Override
    protected void onCallTimeout()
    {
        // Runs on the handler's thread and returns early if the session or call is gone. A RINGING
        // call is logged as NO_ANSWER, an INITIALIZED one as FAILED, and any other state is only
        // logged.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (session == null || call == null) {
                    return;
                }
                Log.w(TAG, "startTimer: timeout, the call will be auto ended");
                CallState state = call.getStatus();
                if (state == CallState.RINGING) {
                    updateCallLog(call, CallState.NO_ANSWER, null);

                } else if (state == CallState.INITIALIZED) {
                    updateCallLog(call, CallState.FAILED, null);

                } else {
                    Log.w(TAG, "startTimer: {} is ignoring", state);
                }
            }
        });
    }

    @Override
    public void onEvent(MeetSession.ReconnectState data) {
        super.onEvent(data);
        // Base handling runs first. RECONNECTED and RECONNECTING each map to their own listener
        // call, while RECONNECT_FAILED and RECONNECT_TIMEOUT share onCallReconnectFailed.
        switch (data) {
            case RECONNECTED:
                if (callListener != null)
                    callListener.onCallReconnected(this);
                break;
            case RECONNECT_FAILED:
            case RECONNECT_TIMEOUT:
                if (callListener != null)
                    callListener.onCallReconnectFailed(this);
                break;
            case RECONNECTING:
                if (callListener != null)
                    callListener.onCallReconnecting(this);
                break;
        }
    }

    @Override
    protected boolean endIfAlone()
    {
        // The base result tells whether the peer left. Only then is a CONNECTED call logged as
        // ENDED; other states keep their log entry, and the result is passed back unchanged.
        boolean peerLeft = super.endIfAlone();

        if (peerLeft && call != null) {
            CallState state = call.getStatus();
            Log.i(TAG, "onRosterLeft: old state={}", state);
            if (state == CallState.CONNECTED) {
                updateCallLog(call, CallState.ENDED, null);
            }
        }
        return peerLeft;
    }

    @Override
    public void hangup(final ApiCallback<String> listener)
    {
        Log.i(TAG, "hangup() called with listener = {}", listener);
        // With no call, hangup returns before super.hangup, so the listener is never called and
        // hungUp stays unchanged.
        if (call == null) {
            Log.w(TAG, "hangup: invalid call");
            return;
        }
        hungUp = true;

        CallState state = call.getStatus();
        Log.i(TAG, "hangup: old state={}", state);

        // The host records the outcome: a CONNECTED call becomes ENDED, and INITIALIZED, RINGING
        // or CONNECTING become CANCELED. Any other state gets no log update.
        if (MeetManager.getInstance().isHost()) {
            if (state == CallState.CONNECTED) {
                updateCallLog(call, CallState.ENDED, null);
            }
            if (state == CallState.INITIALIZED || state == CallState.RINGING ||
                    state == CallState.CONNECTING) {
                updateCallLog(call, CallState.CANCELED, null);
            }

        } else {
            // A non-host records ENDED only while still in the call.
            if (state == CallState.CONNECTED) {
                if (isInCall()) {
                    updateCallLog(call, CallState.ENDED, null);
                }
            }
        }
        // Either way the call then hangs up through super.hangup.
        super.hangup(listener);
    }

    @Override
    public void setListener(CallSession.Listener listener)
    {
        this.callListener = listener;
    }

    /**
     * Looks up the CallLog for the call and sends the status code to the user call logs
     * interactor. A null call, a null status or a missing log only produces a log line, and the
     * callback is not called.
     */
    public static void updateCallLog(Call call, CallState newStatus, final Callbacks.Callback<Void> callback)
    {
        Log.i(TAG, "updateCallLog: newStatus={}", newStatus);
        CallLog log = null;
        if (call != null) {
            log = CallHelper.getCallLog(call);
        }

        if (log != null && newStatus != null) {
            InteractorFactory.getInstance().makeUserCallLogsInteractor().
                    updateStatus(log, newStatus.getCode(), callback);
        } else {
            Log.i(TAG, "updateCallLog: call log does not exist!");
        }
    }

    /**
     * Same path as updateCallLog, but the meet id and meet binder id are sent along with the
     * status code.
     */
    public static void updateCallLogWithMeet(Call call, CallState newStatus, String meetId, String meetBinderId, final Callbacks.Callback<Void> callback)
    {
        Log.i(TAG, "updateCallLog: newStatus={}", newStatus);
        CallLog log = null;
        if (call != null) {
            log = CallHelper.getCallLog(call);
        }

        if (log != null && newStatus != null) {
            InteractorFactory.getInstance().makeUserCallLogsInteractor()
                    .updateStatusWithMeet(log, newStatus.getCode(), meetId, meetBinderId, callback);
        } else {
            Log.i(TAG, "updateCallLog: call log does not exist!");
        }
    }

    public static void onCallStatus(Call call, CallState status)
    {

    }


    /**
     * check the private chat between logon user and peer exist or not.
     *
     * @param peer the peer user
     */
    public static void checkPrivateChat(User peer, final Callbacks.Callback<Board> callback)
    {
        // A null peer fails at once with code 404 through the callback, if one is given.
        if (peer == null) {
            Log.w(TAG, "checkPrivateChatExisting(), <peer> cannot be empty!");
            if (callback != null) {
                callback.onError(404, "invalid peer user");
            }
            return;
        }

        final BinderApi interactor = new BinderApiImpl();
        BinderService myProfileInteractor = MyProfileInteractorImpl.getInstance();
        String myUserId = myProfileInteractor.getCurrentUser().getUserId();

        // check the private chat is exist
        final InviteesVO inviteesVO = new InviteesVO();
        List<String> userIds = new ArrayList<>();

        // The own user id goes into the list first, but the list is attached only when the peer's
        // user id branch below is taken.
        if (StringUtils.isNotEmpty(myUserId)) {
            userIds.add(myUserId);
        }

        // Invitees are filled only for a UserImpl peer, trying its user id, then its unique id
        // keyed by org id, then its email. Example: an empty user id with unique id u1 in org o1
        // gives orgUniqueIds {o1: [u1]}.
        if (peer instanceof UserImpl) {
            String userId = ((UserImpl) peer).getUserObject().getUserId();
            if (StringUtils.isNotEmpty(userId)) {
                userIds.add(userId);
                inviteesVO.setUserIds(userIds);
            } else if (StringUtils.isNotEmpty(peer.getUniqueId())) {
                Map<String, List<String>> orgIds = new HashMap<>();
                List<String> uniqueIds = new ArrayList<>();
                uniqueIds.add(peer.getUniqueId());
                orgIds.put(peer.getOrgId(), uniqueIds);
                Log.i(TAG, "checkPrivateChatExisting: orgIds={}", orgIds);
                inviteesVO.setOrgUniqueIds(orgIds);
            } else if (StringUtils.isNotEmpty(peer.getEmail())) {
                List<String> emails = new ArrayList<>();
                emails.add(peer.getEmail());
                inviteesVO.setEmails(emails);
            }
        }
        // The first board found is returned. With none, a private chat is started with the same
        // invitees, and its result or error is passed on.
        interactor.retrieveConversations(inviteesVO, new Callbacks.Callback<List<Board>>() {

            @Override
            public void onCompleted(List<Board> response) {
                if (response != null && !response.isEmpty()) {
                    Board userBinder = response.get(0);
                    if (callback != null) {
                        callback.onCompleted(userBinder);
                    }

                } else {
                    // need to create a private chat
                    interactor.startConversation(inviteesVO, true, new Callbacks.Callback<Board>() {

                        @Override
                        public void onCompleted(Board resultBinder) {
                            if (callback != null) {
                                callback.onCompleted(resultBinder);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "onError: errorCode={}, message={}", errorCode, message);
                            if (callback != null) {
                                callback.onError(errorCode, message);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError: errorCode={}, message={}", errorCode, message);
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    /**
     * Sends one invite for the call's peer user id through the live session binder. It needs a
     * call, a non-empty peer id and an unreleased interactor, and the outcome is only logged.
     */
    private void invitePeerToMeet() {
        Log.i(TAG, "invitePeerToMeet");
        if (call != null) {
            String peerUserId = call.getPeerUserId();
            Log.i(TAG, "invitePeerToMeet: peerUserId={}", peerUserId);
            if (!StringUtils.isEmpty(peerUserId) && meetInteractor != null) {
                meetInteractor.sendInvite(null, Arrays.asList(peerUserId), null, null, null, 200,
                        null, false, false, true, new Callbacks.Callback<Void>() {

                            @Override
                            public void onCompleted(Void response) {
                                Log.d(TAG, "invitePeerToMeet: onCompleted");
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "invitePeerToMeet: errorCode={}, message={}",
                                        errorCode, message);
                            }
                        });
            }
        }
    }

    /**
     * The host invites before releaseMeetInteractor, because the invite needs the interactor still
     * set.
     */
    @Override
    protected void notifyMeetStarted() {
        super.notifyMeetStarted();
        if (MeetManager.getInstance().isHost()) {
            invitePeerToMeet();
        }
        releaseMeetInteractor();
    }

    /**
     * Ends the call part first, then connects the live session so the call carries on as a meet.
     */
    @Override
    public void end()
    {
        super.end();
        switchCall();
    }

    /**
     * After the base teardown, the listener is dropped, the binder released and the bus
     * registration undone. The steps here check their own state, so running them again does no
     * harm.
     */
    @Override
    protected void endSession()
    {
        super.endSession();
        callListener = null;

        releaseMeetInteractor();
        if (registered) {
            MeetEventBus.unregister(this);
            registered = false;
        }
    }

    private void switchCall() {
        Log.i(TAG, "switchCall: switching");
        // Nothing switches until connectLiveSession reports completion. On error the session
        // stays a call and meetInteractor is not released.
        MeetManager.getInstance().connectLiveSession(new Callbacks.Callback<Void>() {

            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "switchCallToMeet: completed");
                // Same order as notifyMeetStarted: tag the binder, invite the peer if host, then
                // release the interactor.
                switchToMeet();
                if (MeetManager.getInstance().isHost()) {
                    invitePeerToMeet();
                }
                releaseMeetInteractor();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "switchCallToMeet: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Tags the live session binder with API_MXCallFlag set to false. Nothing is sent once the
     * interactor is released, and here only a successful tag request releases it.
     */
    private void switchToMeet() {
        if (meetInteractor != null) {
            Map<String, String> tags = new HashMap<String, String>();
            tags.put("API_MXCallFlag", Boolean.FALSE.toString());
            meetInteractor.createTags(tags, new Callbacks.Callback<Void>() {

                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "switchToMeet: completed");
                    releaseMeetInteractor();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "switchToMeet: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Releases the interactor at most once. Setting the field to null makes later calls, and the
     * other users of meetInteractor, skip their work.
     */
    private void releaseMeetInteractor() {
        if (meetInteractor != null) {
            meetInteractor.release();
            meetInteractor = null;
        }
    }
}

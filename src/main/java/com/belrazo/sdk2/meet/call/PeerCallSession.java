/*
 * Runs a one-to-one call on top of a meet session, moving a call state through connect and end
 * outcomes from roster, binder and timer events. The constructor registers on MeetEventBus and
 * subscribes a BinderManager to the meet's user binder. A host also starts the no-answer timer and
 * invites the peer, first to the binder and then to the meet. Roster events move the state from
 * null to CONNECTING when the second user joins, and to CONNECTED once the peer is in voice or
 * telephony. A third participant switches the binder to a normal meet and releases the interactor.
 * endSession clears the state, releases the interactor and unregisters from the bus.
 */
package com.belrazo.sdk2.meet.call;

import android.os.Handler;

import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.meetsdk.ActionCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.impl.MeetParticipantImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetParticipant;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.meet.BaseCallSession;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PeerCallSession extends BaseCallSession {
    private static final String logTag = PeerCallSession.class.getSimpleName();

    /**
     * Caller-given peer, returned by getPeer when no other roster is found in the session.
     */
    private final User peer;
    /**
     * Guards endSession so the bus unregister runs only once.
     */
    private boolean subscribed;
    private final Meet meet;
    private final Board userBinder;
    /**
     * Null on a host until a roster event, timeout, decline or cancel sets it; a guest starts at
     * CONNECTED.
     */
    private CallState callState;
    /**
     * Created with no Looper, so it binds to the Looper of the thread that constructs this
     * session; the timeout callback is posted here.
     */
    private Handler handler = new Handler();
    /**
     * Nulled by releaseInteractor; sendBinderInvitation and switchToMeet check for null before
     * using it.
     */
    private BinderService3 interactor;

    public PeerCallSession(User peer, Meet meet, MeetSession session) {
        super(session);
        this.peer = peer;
        this.meet = meet;
        MeetEventBus.register(this);
        subscribed = true;
        // Assumes the Meet is a MeetImpl; any other implementation throws ClassCastException here.
        this.userBinder =  ((MeetImpl) meet).getUserBinder();
        interactor = new BinderManager();
        interactor.setCallbacks(new BinderService3.BinderChangeListener() {
            @Override
            public void onBinderLoaded(boolean b) {

            }

            @Override
            public void onBinderLoadFailed(int i, String s) {

            }

            @Override
            public void onBinderUpdated() {

            }

            @Override
            public void onBinderAccessFailed(int i, String s) {

            }

            @Override
            public void onMembersAdded(List<Member> list) {

            }

            @Override
            public void onMembersDeleted(List<Member> list) {
                // A peer who declines is removed from the binder. super.hangup bypasses this
                // class's override so that DECLINED is not replaced by CANCELED.
                if (MeetManager.getInstance().isHost() && countJoined() < 2 && isInCall()) {
                    // With the local user hosting, one user joined and the call not yet a meet,
                    // the member deletion is reported as DECLINED and the meet is left.
                    callState = CallState.DECLINED;
                    if (listener != null) {
                        listener.onCallStateChanged(callState);
                    }
                    PeerCallSession.super.hangup(null);
                }
            }

            @Override
            public void onMembersUpdated(List<Member> list) {

            }

            @Override
            public void onBinderDeleted() {

            }

            @Override
            public void onBinderThumbnailUpdated() {

            }

            @Override
            public void onBinderUpToDate() {

            }

            @Override
            public void onMemberTyping(Member member, long l) {

            }

            @Override
            public void onMemberEnterBinder(BinderService3.BinderRef binderRef) {

            }
        }, null);
        // Subscribing to the binder and its members is what lets onMembersDeleted fire when the
        // peer is removed.
        interactor.subscribeBinder(this.userBinder,null);
        interactor.subscribeMembers(null);

        if (MeetManager.getInstance().isHost()) {
            // start the no-answer timer and invite the peer
            beginCallTimer();
            sendBinderInvitation(peer);
        } else {
            // A guest starts as CONNECTED, so the CONNECTING-to-CONNECTED steps in the roster
            // handlers never apply to it.
            callState = CallState.CONNECTED;
        }
    }

    private void sendBinderInvitation(User peer) {
        Log.i(logTag, "sendBinderInvitation: peer={}", peer);
        if (interactor == null) {
            Log.w(logTag, "sendBinderInvitation: no interactor!");
            return;
        }
        if (peer == null) {
            Log.w(logTag, "sendBinderInvitation: no peer info");
            return;
        }
        // Prefers the user id; the email is used only when the id is empty, and with both empty
        // the invite is sent with both lists null.
        Contact peerUser = ((UserImpl) peer).getUserObject();
        List<String> memberUserIdList = null;
        List<String> memberEmailsList = null;
        if (!StringUtils.isEmpty(peerUser.getUserId())) {
            memberUserIdList = new ArrayList<>();
            memberUserIdList.add(peerUser.getUserId());
        } else if (!StringUtils.isEmpty(peerUser.getEmail())) {
            memberEmailsList = new ArrayList<>();
            memberEmailsList.add(peerUser.getEmail());
        }
        interactor.sendInvite(memberEmailsList, memberUserIdList, null, null, null,
                200, null, false, false, true,
                new Callbacks.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.d(logTag, "sendBinderInvitation: onCompleted");
                        sendMeetInvitation(peer);
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.e(logTag, "sendBinderInvitation: errorCode={}, message={}", errCode, errMsg);
                        // The meet invitation is sent whether the binder invitation succeeded or
                        // failed.
                        sendMeetInvitation(peer);
                    }
                });
    }

    private void sendMeetInvitation(User peer) {
        Log.i(logTag, "sendMeetInvitation: peer={}", peer);
        if (peer == null) {
            Log.w(logTag, "sendMeetInvitation: no peer info");
            return;
        }

        Contact peerUser = ((UserImpl) peer).getUserObject();
        List<String> memberUserIdList = null;
        List<String> memberEmailsList = null;
        if (!StringUtils.isEmpty(peerUser.getUserId())) {
            memberUserIdList = new ArrayList<>();
            memberUserIdList.add(peerUser.getUserId());
        } else if (!StringUtils.isEmpty(peerUser.getEmail())) {
            memberEmailsList = new ArrayList<>();
            memberEmailsList.add(peerUser.getEmail());
        }
        // The outcome is only logged; a failed meet invitation leaves the state unchanged and the
        // timer running.
        MeetManager.getInstance().inviteToMeet(memberEmailsList, memberUserIdList,
                null, null, null, null, new ActionCallback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        Log.i(logTag, "sendMeetInvitation: completed");
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        Log.e(logTag, "sendMeetInvitation: error={}", error);
                    }
                });
    }

    @Override
    public void sendDtmf(char c) {
        // Always throws; this call type does not carry DTMF.
        throw new UnsupportedOperationException("Not support for Belrazo Audio");
    }

    @Override
    public Meet getMeet() {
        return meet;
    }

    @Override
    protected void onCallTimeout() {
        // handle the timeout on the handler's thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Rechecked on the handler thread: if the peer joined (two joined) or the meet
                // already started, the timeout does nothing.
                if (countJoined() < 2 && isInCall()) {
                    callState = CallState.NO_ANSWER;
                    if (listener != null) {
                        listener.onCallStateChanged(callState);
                    }
                    // super.hangup keeps NO_ANSWER from being overwritten by CANCELED.
                    PeerCallSession.super.hangup(null);
                }
            }
        });
    }

    @Override
    public CallState getCallState() {
        return callState;
    }

    @Override
    public User getPeer() {
        // A live roster from the session wins; the constructor's peer is only the fallback, for
        // example before the peer appears in the session.
        User peerUser = super.getPeer();
        if (peerUser == null) {
            // return peer anyway
            peerUser = peer;
        }
        return peerUser;
    }

    @Override
    public void onSessionEnded() {
        Log.i(logTag, "onSessionEnded: mCallState={}", callState);
        if (callState == null || callState == CallState.CONNECTED
                || callState == CallState.CONNECTING) {
            // a call that was not otherwise finished is reported as ended
            callState = CallState.ENDED;
        }

        // NO_ANSWER, DECLINED and CANCELED are kept as set and reported again here, next to
        // onCallEnded.
        if (listener != null) {
            listener.onCallStateChanged(callState);
            // notify call end here.
            listener.onCallEnded(this);
        }
        // endSession then nulls callState, so getCallState returns null after this.
        endSession();
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.EntityEvent evt) {
        switch (evt.getEventId()) {
            case 1025: { // roster entered
                // Counted before the checks, so with the host alone and the peer joining, the
                // count is 2, giving CONNECTING; a third join gives 3.
                int joinedUserCount = countJoined();
                Log.i(logTag,
                        "Callback_onUserRosterEnter: joinedUserCount={}, roster={}",
                        joinedUserCount, evt.entity);
                if (listener != null
                        && !evt.entity.isMyself()
                        && evt.entity.getInviteResponse() == SessionRoster.InviteState.JOINED) {
                    if (joinedUserCount == 2) {
                        callState = CallState.CONNECTING;
                        listener.onCallStateChanged(callState);
                    }
                }
                // another participant being invited turns the call into a normal meet
                final boolean anyInviting = !evt.entity.isMyself() && (evt.entity
                        .getInviteResponse() == SessionRoster.InviteState.WAIT_FOR_RESPONSE);
                // With two joined and a new invitee still waiting, the participant count is 3, so
                // the call becomes a meet before the invitee answers.
                if (joinedUserCount > 2 || (anyInviting && countParticipants() > 2)) {
                    // if there are 3 users in this meet, switch to normal meet.
                    switchToMeet();
                    notifyMeetStarted();
                }
                break;
            }
            case 1026: { // roster updated
                // An update moves the state only from CONNECTING to CONNECTED, and only when the
                // peer's own voice or telephony session has come up.
                boolean isVoipJoined = (evt.entity.getUpdateType() == SessionRoster.UpdateType.Voip
                        && evt.entity.isInVoipSession());
                boolean isTelJoined = (evt.entity.getUpdateType() ==
                        SessionRoster.UpdateType.Telephony && evt.entity.isInTelephonySession());
                if (listener != null
                        && !evt.entity.isMyself()
                        && callState == CallState.CONNECTING
                        && (isVoipJoined || isTelJoined)) {
                    Log.i(logTag,
                            "Callback_onUserRosterUpdated: isVoipJoined={}, isTelJoined={}, mCallState={}, roster={}",
                            isVoipJoined, isTelJoined, callState, evt.entity);
                    callState = CallState.CONNECTED;
                    listener.onCallStateChanged(callState);
                }
                break;
            }

            case 1027: // roster left
                // Ends the meet if at most one joined user remains and the call has not been hung
                // up or become a meet.
                endIfAlone();
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.SingleEvent event) {
        // Bus events are routed to the base mapping, which may call onEvent or onSessionEnded.
        onSubscribeMeetEvent(event);
    }

    @Override
    public void onEvent(MeetSession.ReconnectState data) {
        // The base runs first so reconnecting is false and any deferred start has run before the
        // peer check.
        super.onEvent(data);
        if (data == MeetSession.ReconnectState.RECONNECTED) {
            // the peer may have connected while reconnecting
            checkPeerJoined();
        }
    }

    /**
     * Checks only the first roster that is not the local user, then stops at the break.
     */
    private void checkPeerJoined() {
        if (session == null) {
            Log.w(logTag, "checkPeerJoined: no meet session");
            return;
        }
        List<MeetParticipant> list = session.getParticipants();
        if (list != null) {
            for (MeetParticipant item : list) {
                SessionRoster roster = ((MeetParticipantImpl) item).getSessionRoster();
                if (roster != null && !roster.isMyself()) {
                    boolean isVoipJoined = roster.isInVoipSession();
                    boolean isTelJoined = roster.isInTelephonySession();
                    Log.i(logTag, "checkPeerJoined: isVoipJoined={}, isTelJoined={}",
                            isVoipJoined, isTelJoined);
                    if (listener != null && callState == CallState.CONNECTING && (isVoipJoined
                            || isTelJoined)) {
                        // Call already connected
                        callState = CallState.CONNECTED;
                        listener.onCallStateChanged(callState);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void hangup(final ApiCallback<String> apiCallback) {
        // A host hanging up with fewer than two joined reports CANCELED first; in every case the
        // base hangup then leaves the meet.
        if (MeetManager.getInstance().isHost() && countJoined() < 2) {
            callState = CallState.CANCELED;
            if (listener != null) {
                listener.onCallStateChanged(callState);
            }
        }
        super.hangup(apiCallback);
    }

    @Override
    protected void notifyMeetStarted() {
        super.notifyMeetStarted();
        // Runs whether or not the base marked the meet started, so the interactor is released even
        // when the start is deferred.
        releaseInteractor();
    }

    @Override
    public void end() {
        super.end();
        // Ending the call also rewrites the binder tag, provided the interactor has not been
        // released yet.
        switchToMeet();
    }

    @Override
    protected void endSession() {
        super.endSession();
        // And also clear the call state.
        callState = null;
        releaseInteractor();
        // endSession can run more than once, for example from setListener(null) and from
        // onSessionEnded, so the flag keeps unregister to one call.
        if (subscribed) {
            MeetEventBus.unregister(this);
            subscribed = false;
        }
    }

    private void switchToMeet() {
        if (interactor != null) {
            HashMap<String, String> dictionary = new HashMap<>();
            // The flag is written as the string "false" through createTags on the subscribed
            // binder.
            dictionary.put("API_MXCallFlag", Boolean.FALSE.toString());
            interactor.createTags(dictionary, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(logTag, "switchToMeet: completed");
                    // Released only on success; after an error the interactor stays until
                    // endSession or notifyMeetStarted releases it.
                    releaseInteractor();
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(logTag, "switchToMeet: errorCode={}, message={}", errCode, errMsg);
                }
            });
        }
    }

    private void releaseInteractor() {
        if (interactor != null) {
            // Nulled after release so later calls see no interactor and skip their binder work.
            interactor.release();
            interactor = null;
        }
    }
}

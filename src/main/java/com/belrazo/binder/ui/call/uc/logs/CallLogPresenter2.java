/*
 * Backs the call log screen: turns call log records from a UserCallLogsInteractor into Call
 * objects and drives a CallLogView through empty, error and voicemail states. initialize must run
 * first, since it creates the interactor for the current user and registers for profile and event
 * bus updates; release undoes this. reloadCallLogs rereads SIP registration and picks no-config,
 * retry or load. The first load subscribes, later loads retrieve, and results plus listener
 * callbacks all pass the same active-and-not-hidden filter into one map keyed by call id, guarded
 * by synchronizing on it. startCall and openVoiceMail begin PBX calls through MeetManager and the
 * view.
 */
package com.belrazo.binder.ui.call.uc.logs;

import android.text.TextUtils;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.UserCallLogsInteractor;
import com.belrazo.binder.model.api.UserCallLogsInteractorImpl;
import com.belrazo.binder.model.api.KeyValuePair;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.CallLog;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.call.uc.CallManager;
import com.belrazo.binder.ui.call.uc.PrefsUtil;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallHelper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class CallLogPresenter2 implements BinderService.BinderListener, UserCallLogsInteractor.Listener, CallLogPresenter {
    private final static String TAG = CallLogPresenter2.class.getSimpleName();
    /**
     * Null while detached; every view call is guarded because interactor and call callbacks can
     * arrive after detachView.
     */
    private CallLogView view;

    /**
     * Keeps one Call per call id, so created, updated and loaded records with the same id all
     * reach the view as the same object. Also serves as the lock.
     */
    private Map<String, Call> calls = new HashMap<>();
    private UserCallLogsInteractor callLogManager;
    /**
     * Snapshot of SIP registration, taken in initialize and reloadCallLogs. It decides whether an
     * empty list shows "no call logs" or "PBX connection failed".
     */
    private boolean pbxConnected;
    private boolean subscribed;

    @Override
    public void onUserUpdated() {
        if (view == null) return;
        // The badge is only updated when voicemail counts as configured; otherwise just the entry
        // is hidden.
        view.showVoiceMailEntry(isVoiceMailConfigured());
        if (isVoiceMailConfigured()) {
            view.showVoiceMailBadge(MyProfileInteractorImpl.getInstance().getSipUnreadVoiceMailCount());
        }
    }

    /**
     * The remaining binder events do not affect the call log screen.
     */
    @Override
    public void onEmailVerified() {
    }

    @Override
    public void onOrgChanged() {
    }

    @Override
    public void onUpgrading() {
    }

    @Override
    public void onUpgradeCompleted() {
    }

    @Override
    public void onOrgUpToDate() {
    }

    @Override
    public void onTagUpdated(KeyValuePair tag) {

    }

    @Override
    public void onMeetRoomUpdated(Board2 newRoom) {
    }

    @Override
    public void initialize(Void data) {
        Contact user = MyProfileInteractorImpl.getInstance().getCurrentUser();
        // Without a current user callLogManager stays null, and every later load goes straight to
        // processNoCallLogs.
        if (user != null) {
            callLogManager = new UserCallLogsInteractorImpl();
            callLogManager.start(user, this);
        }
        pbxConnected = MyProfileInteractorImpl.getInstance().isSipRegistered();
        MyProfileInteractorImpl.getInstance().addBinderListener(this);
        EventBus.getInstance().register(this);
    }

    @Override
    public void onUserCallLogsCreated(List<CallLog> callLogs) {
        synchronized (calls) {
            // A record whose id is already mapped reuses the existing Call. addCallLogs is still
            // called when every record was filtered out, with an empty list.
            if (view != null && callLogs != null) {
                List<Call> addedLogs = new ArrayList<>();
                for (CallLog callLog : callLogs) {
                    if (callLog.isActive() && !isHiddenLog(callLog)) {
                        Call call = calls.get(callLog.getCallId());
                        if (call == null) {
                            call = new Call(callLog);
                            calls.put(callLog.getCallId(), call);
                        }
                        addedLogs.add(call);
                    }
                }
                view.addCallLogs(addedLogs);
            }
        }
    }

    @Override
    public void onUserCallLogsUpdated(List<CallLog> callLogs) {
        // An id not yet in the map is inserted here too, so the view gets it through
        // updateCallLogs rather than addCallLogs.
        synchronized (calls) {
            if (view != null && callLogs != null) {
                List<Call> updatedLogs = new ArrayList<>();
                for (CallLog callLog : callLogs) {
                    if (callLog.isActive() && !isHiddenLog(callLog)) {
                        Call call = calls.get(callLog.getCallId());
                        if (call == null) {
                            call = new Call(callLog);
                            calls.put(callLog.getCallId(), call);
                        }
                        updatedLogs.add(call);
                    }
                }
                view.updateCallLogs(updatedLogs);
            }
        }
    }

    @Override
    public void onUserCallLogsDeleted(List<CallLog> callLogs) {
        synchronized (calls) {
            if (view != null && callLogs != null) {
                List<Call> removedLogs = new ArrayList<>();
                // Deletions are not filtered; ids never mapped are skipped. The empty state is
                // shown whenever the map ends up empty, even if nothing was removed.
                for (CallLog callLog : callLogs) {
                    Call call = calls.remove(callLog.getCallId());
                    if (call != null) {
                        removedLogs.add(call);
                    }
                }
                view.removeCallLogs(removedLogs);
                if (calls.isEmpty()) {
                    processNoCallLogs();
                }
            }
        }
    }

    private void loadCallLogs() {
        Log.i(TAG, "loadCallLogs: mIsSubscribed={}", subscribed);
        if (callLogManager == null) {
            processNoCallLogs();
            return;
        }
        // Cleared before the request so the response rebuilds the map from scratch.
        calls.clear();

        // The first load subscribes, so later changes arrive through the Listener callbacks; after
        // that a load only retrieves. The flag is set when the request is sent, not on success, so
        // it is only cleared again by release().
        if (!subscribed) {
            callLogManager.subscribe(new Callbacks.AsyncCallback<List<CallLog>>() {
                @Override
                public void onCompleted(List<CallLog> callLogs) {
                    handleCallLogsResponse(callLogs);
                }


                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeCallLogs: errorCode={}, message={}", errorCode, message);
                }
            });
            subscribed = true;
        } else {
            callLogManager.retrieve(new Callbacks.AsyncCallback<List<CallLog>>() {
                @Override
                public void onCompleted(List<CallLog> callLogs) {
                    handleCallLogsResponse(callLogs);
                }


                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "retrieveCallLogs: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    private void handleCallLogsResponse(List<CallLog> callLogs) {
        Log.i(TAG, "handleCallLogsResponse");
        // An empty response and a response whose records are all filtered out both end in
        // processNoCallLogs. For example, three records that are all inactive leave the map empty.
        // Otherwise the whole map is sent to showCallLogs in HashMap order.
        if (callLogs == null || callLogs.isEmpty()) {
            processNoCallLogs();
            return;
        }
        synchronized (calls) {
            for (CallLog callLog : callLogs) {
                if (callLog.isActive() && !isHiddenLog(callLog)) {
                    Call call = calls.get(callLog.getCallId());
                    if (call == null) {
                        call = new Call(callLog);
                        calls.put(callLog.getCallId(), call);
                    }
                }
            }
            if (calls.isEmpty()) {
                processNoCallLogs();
            } else {
                if (view != null) {
                    view.showCallLogs(new ArrayList<Call>(calls.values()));
                }
            }
        }
    }

    private void processNoCallLogs() {
        // The voicemail entry is refreshed on both branches, after the empty or failed state.
        if (pbxConnected) {
            if (view != null) {
                view.showNoCallLogs();
            }
        } else {
            if (view != null) {
                view.showPbxConnectionFailed();
            }
        }
        Log.i(TAG, "processNoCallLogs: mIsVoiceMailConfigured={}", isVoiceMailConfigured());
        if (view != null) {
            view.showVoiceMailEntry(isVoiceMailConfigured());
        }
    }

    @Override
    public void release() {
        EventBus.getInstance().unregister(this);
        MyProfileInteractorImpl.getInstance().removeBinderListener(this);
        if (callLogManager != null) {
            callLogManager.unsubscribe();
            callLogManager = null;
        }
        // Reset so that a new initialize followed by a load subscribes again instead of only
        // retrieving.
        subscribed = false;
    }

    @Override
    public void attachView(CallLogView v) {
        // Only stores the view; nothing loads until reloadCallLogs is called.
        this.view = v;
    }

    @Override
    public void detachView() {
        view = null;
    }


    @Override
    public void removeCallLog(final Call call) {
        if (callLogManager != null) {
            // Deletion is requested with a null callback, so its outcome is not observed here.
            callLogManager.deleteCallLog(CallHelper.getCallLog(call), null);
        }
        // The local map is not changed here; entries leave it when the manager reports them
        // through onUserCallLogsDeleted.
        synchronized (calls) {
            Set<String> keys = calls.keySet();
            // Any mapped entry that isSameAs the given call also gets its own deletion request.
            for (String key : keys) {
                Call entry = calls.get(key);
                if (entry != null && entry.isSameAs(call)) {
                    if (callLogManager != null) {
                        callLogManager.deleteCallLog(CallHelper.getCallLog(entry), null);
                    }
                }
            }
        }
    }

    @Override
    public void refreshCallLogs() {
        synchronized (calls) {
            // The map is emptied and the empty or failed state is shown at once. Logs come back
            // only when the interactor reports them again.
            calls.clear();
        }
        if (callLogManager != null) {
            callLogManager.refresh();
        }
        processNoCallLogs();
    }

    @Override
    public void startCall(final Call call) {
        // A null call is only logged; no progress is shown and the view is not told.
        if (call == null) {
            Log.w(TAG, "makeCall: no call object");
            return;
        }
        final String peerUserId = call.getPeerUserId();
        final String number = call.getPhoneNumber();
        Log.i(TAG, "makeCall: peerUserId={}", peerUserId);
        Log.i(TAG, "makeCall: number={}", number);
        // When StringUtils.isEmpty(peerUserId) is false the contact is looked up by user id, otherwise by SIP
        // number.
        final User contact = !StringUtils.isEmpty(peerUserId) ? com.belrazo.sdk2.call.CallManager.getInstance().getUserByUserId(peerUserId) : com.belrazo.sdk2.call.CallManager.getInstance().getUserByNumber(number);
        Log.i(TAG, "makeCall: contact={}", contact);
        // A peer user with no number calls the resolved contact, while any number dials that
        // number, even when a peer user id exists. For example, ("u1", "") takes the first branch
        // and ("u1", "100") the second. With neither, the call is only logged.
        if (!StringUtils.isEmpty(peerUserId) && TextUtils.isEmpty(number)) {
            if (view != null) {
                view.showProgress();
            }
            MeetManager.getInstance().startPBXCall(contact, null, new ApiCallback<CallSession>() {
                @Override
                public void onCompleted(CallSession callSession) {
                    handleCallSession(callSession);
                }

                private void handleCallSession(CallSession callSession) {
                    // The session goes to the app's own CallManager, not the sdk2 one used for the
                    // lookup, before the view navigates and hides progress.
                    CallManager.getInstance().setCallSession(callSession);
                    if (view != null) {
                        view.navigateToPBXCall(contact);
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.showCallFailed();
                        view.hideProgress();
                    }
                }
            });
        } else if (!StringUtils.isEmpty(number)) {
            if (view != null) {
                view.showProgress();
            }
            MeetManager.getInstance().startPBXCall(null, number, new ApiCallback<CallSession>() {
                @Override
                public void onCompleted(CallSession callSession) {
                    handleCallSession(callSession);
                }

                private void handleCallSession(CallSession callSession) {
                    CallManager.getInstance().setCallSession(callSession);
                    if (view != null) {
                        view.navigateToPBXCall(number);
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.showCallFailed();
                        view.hideProgress();
                    }
                }
            });
        } else {
            Log.w(TAG, "makeCall: call failed!");
        }
    }

    @Override
    public void openVoiceMail() {
        if (view == null) return;
        // Voicemail is reached by dialing the configured number as a PBX call. A missing config or
        // an empty number does nothing.
        PrefsUtil config = PrefsUtil.getVoiceMailConfig(MyProfileInteractorImpl.getInstance().getSipConfiguration());
        Log.i(TAG, "leaveVoiceMessage: config={}", config);
        if (config != null && !StringUtils.isEmpty(config.getNumber())) {
            view.navigateToPBXCall(config.getNumber());
        }
    }

    @Override
    public void reloadCallLogs() {
        Log.i(TAG, "retry: mIsPBXConnected={}", pbxConnected);
        // Registration is reread before refreshView so its choice uses the current state; the log
        // line above prints the previous value.
        pbxConnected = MyProfileInteractorImpl.getInstance().isSipRegistered();
        refreshView();
    }

    private void refreshView() {
        if (view == null) return;
        // Missing SIP configuration takes precedence over a failed connection. For example,
        // configured but not registered shows retry and loads nothing.
        if (!MyProfileInteractorImpl.getInstance().isSipConfigured()) {
            Log.w(TAG, "refreshView: no sip configuration!");
            view.showNoSipConfig();
        } else if (!pbxConnected) {
            Log.w(TAG, "refreshView: failed to connect PBX!");
            view.showRetry();
        } else {
            Log.i(TAG, "refreshView: show call logs");
            view.showVoiceMailEntry(isVoiceMailConfigured());
            if (isVoiceMailConfigured()) {
                view.showVoiceMailBadge(MyProfileInteractorImpl.getInstance().getSipUnreadVoiceMailCount());
            }
            loadCallLogs();
        }
    }

    // Logs with a peer user but without a SIP address are not shown.
    private boolean isHiddenLog(CallLog log) {
        // For example, peer user "u1" with an empty SIP address is hidden, while a record with no
        // peer user id is always kept.
        return !StringUtils.isEmpty(log.getPeerUserId()) && StringUtils.isEmpty(log.getPeerSipAddress());
    }

    private boolean isVoiceMailConfigured() {
        // Both conditions are needed, so the entry and badge disappear once no unread voicemail
        // remains.
        return MyProfileInteractorImpl.getInstance().hasSipVoicemail() && MyProfileInteractorImpl.getInstance().hasSipUnreadVoiceMail();
    }

}

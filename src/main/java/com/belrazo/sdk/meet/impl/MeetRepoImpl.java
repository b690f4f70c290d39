package com.belrazo.sdk.meet.impl;

import com.belrazo.binder.model.api.BinderApi2;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.GuestUser;
import com.belrazo.binder.ui.call.AudioCallStarter;
import com.belrazo.binder.ui.call.flow.CallSessionManager;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.UrlUtils;
import com.belrazo.sdk.ChatClient;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk.meet.repo.MeetRepo;
import com.belrazo.sdk2.call.CallManager;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements MeetRepo on top of the user's meet binders. Every asynchronous result goes to the
 * given ApiCallback, and binder-layer error codes are passed through
 * ErrorCodeUtils.convertToSDKErrorCode before they are delivered.
 */
public class MeetRepoImpl implements MeetRepo {

    private static final String TAG = MeetRepoImpl.class.getSimpleName();
    private final BinderApi2 meetsInteractor;

    public MeetRepoImpl() {
        // Created once per repo. cleanup() clears this interactor but keeps the reference, so the
        // null checks below test only whether the factory returned one.
        meetsInteractor = InteractorFactory.getInstance().makeUserMeetsInteractor();
    }

    @Override
    public void joinMeet(String meetId, ApiCallback<MeetSession> apiCallback) {
        Log.i(TAG, "joinMeet() called with: meetID = {}, apiCallback = {}", meetId, apiCallback);

        // Only one meet may run at a time. This check runs before any query, so a second join
        // fails at once on the caller's thread. Code 8 is already an SDK code, so it goes straight
        // to convertToSDKErrorMessage without convertToSDKErrorCode.
        if (isMeetInProgress()) {
            Log.e(TAG, "joinMeet: another meet in progress");

            int errCode = 8;
            String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
            apiCallback.onError(errCode, errMsg);
            return;
        }

        // The meet binder is looked up only to choose between the audio-call path and the normal
        // meet path.
        UserBinderUtils.queryMeetByMeetId(meetId, new ApiCallback<Board>() {

            @Override
            public void onCompleted(Board meetBinder) {
                Log.i(TAG, "queryMeetByMeetId: completed");
                // A binder with the call flag is joined as an audio call. A null binder, or one
                // without the flag, is joined as a regular meet by id.
                if (meetBinder != null && meetBinder.hasCallFlag()) {
                    joinAudioCall(meetBinder, apiCallback);
                } else {
                    joinNormalMeet(meetId, apiCallback);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

                Log.e(TAG, "queryMeetByMeetId: errorCode={}, errorMsg={}", errorCode, errorMsg);
                // A failed lookup is not reported to the caller. The join still goes ahead as a
                // normal meet, so any error comes from joinMeetById instead.
                joinNormalMeet(meetId, apiCallback);
            }
        });
    }

    @Override
    public void deleteMeet(Meet meet, ApiCallback<Void> apiCallback) {
        Log.i(TAG, "deleteMeet() called with meetId = {}", meet.getID());
        if (meetsInteractor != null) {
            meetsInteractor.deleteMeet(((MeetImpl) meet).getUserBinder(), new Callbacks.Callback<Board>() {
                @Override
                public void onCompleted(Board userBinder) {
                    Log.i(TAG, "deleteMeet success");
                    apiCallback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteMeet Failed called with: errCode = {}, errMsg = {}", errorCode, message);
                    int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                    apiCallback.onError(errCode, errMsg);
                }
            });
        }
    }

    @Override
    public void startMeetWithMeetID(String meetID, ApiCallback<MeetSession> apiCallback) {
        Log.i(TAG, "startMeetWithMeetID() called with: meetID = {}, apiCallback = {}", meetID, apiCallback);

        // Same in-progress guard and code 8 as joinMeet, checked before the meet is queried.
        if (isMeetInProgress()) {
            Log.e(TAG, "startMeetWithMeetID: another meet in progress");
            int errCode = 8;
            String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
            apiCallback.onError(errCode, errMsg);
            return;
        }

        UserBinderUtils.queryMeetByMeetId(meetID, new ApiCallback<Board>() {
            @Override
            public void onCompleted(Board userBinder) {
                // The queried binder itself is started as a scheduled meet, and that same binder
                // backs the session returned on success.
                MeetManager.getInstance().startScheduledMeet(userBinder, null, new MeetManager.MeetCallback() {
                    @Override
                    public void onStarted(String meetID) {
                        // The session wraps the queried binder, not the meetID passed to this
                        // callback.
                        MeetSession meet = new MeetSessionImpl(userBinder);
                        apiCallback.onCompleted(meet);
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.e(TAG, "startMeetWithMeetID: onMeetStartFailed() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                        int error = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                        String errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(error);
                        apiCallback.onError(error, errorMsg);
                    }
                }, null);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "startMeetWithMeetID: queryMeet() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                int error = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                String errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(error);
                apiCallback.onError(error, errorMsg);
            }
        });
    }

    @Override
    public void startMeetWithTopic(String topic, ApiCallback<MeetSession> apiCallback) {
        Log.i(TAG, "startMeetWithTopic() called with: topic = {}, apiCallback = {}", topic, apiCallback);
        startMeetWithTopicAndOrg(topic, null, "", "", apiCallback);
    }

    @Override
    public void startMeetWithTopic(String topic, Chat originalChat,
                                   ApiCallback<MeetSession> apiCallback) {
        Log.i(TAG, "startMeetWithTopic() called with: topic = {}, originalChat = {}, apiCallback = {}", topic, originalChat, apiCallback);
        // A null chat becomes a null origin binder id, which startMeetForTopic later turns into an
        // empty string.
        startMeetWithTopicAndOrg(topic, originalChat == null ? null : originalChat.getId(), "", "", apiCallback);
    }

    @Override
    public void startMeetWithTopic(String topic, String orgId, String uniqueId,
                                   ApiCallback<MeetSession> apiCallback) {
        Log.i(TAG, "startMeetWithTopic() called with: topic = {}, orgId = {}, uniqueId = {}, apiCallback = {}",
                topic, orgId, uniqueId, apiCallback);
        startMeetWithTopicAndOrg(topic, null, orgId, uniqueId, apiCallback);
    }

    @Override
    public void startMeetWithTopic(String topic, Chat originalChat, String orgId, String uniqueId,
                                   ApiCallback<MeetSession> apiCallback) {
        Log.i(TAG, "startMeetWithTopic() called with: topic = {}, Chat = {}, orgId = {}, uniqueId = {}, apiCallback = {}",
                topic, originalChat, orgId, uniqueId, apiCallback);
        startMeetWithTopicAndOrg(topic, originalChat == null ? null : originalChat.getId(), orgId, uniqueId, apiCallback);
    }

    @Override
    public void setOnChangedListener(BaseRepo.OnRepoChangedListener<Meet> listener) {
        Log.i(TAG, "setOnChangedListener() called with listener = {}", listener);
        if (meetsInteractor != null) {
            // Each batch goes through toMeetList, so the listener receives null rather than an
            // empty list when a batch is empty.
            meetsInteractor.setListener(new BinderApi2.BinderListener() {
                @Override
                public void onBindersAdded(List<Board> meets) {
                    Log.i(TAG, "setOnChangedListener() onMeetsCreated() called with meet.size = {}", meets.size());
                    listener.onCreated(toMeetList(meets));
                }

                @Override
                public void onBindersRemoved(List<Board> meets) {
                    Log.i(TAG, "setOnChangedListener() onMeetsDeleted() called with meet.size = {}", meets.size());
                    listener.onDeleted(toMeetList(meets));
                }

                @Override
                public void onBindersUpdated(List<Board> meets) {
                    Log.i(TAG, "setOnChangedListener() onMeetsUpdated() called with meet.size = {}", meets.size());
                    listener.onUpdated(toMeetList(meets));
                }
            });
            // Lists binders with no callback of its own; changes reach the caller only through the
            // listener registered above.
            meetsInteractor.listMeets(null);
        }
    }

    @Override
    public List<Meet> getList() {
        // A synchronous list is not offered; callers must use the asynchronous fetchMeets().
        throw new UnsupportedOperationException("Use API fetchMeets() instead.");
    }

    @Override
    public void fetchMeets(ApiCallback<List<Meet>> callback) {
        Log.i(TAG, "getList() called with callback = {}", callback);
        if (meetsInteractor != null) {
            meetsInteractor.listMeets(new Callbacks.Callback<Collection<Board>>() {
                @Override
                public void onCompleted(Collection<Board> response) {
                    Log.i(TAG, "getList() success with size = {}", response.size());
                    // Copied into a List because toMeetList takes a List. An empty response
                    // reaches the callback as null, not as an empty list.
                    List<Board> meetList = new ArrayList<>(response);
                    callback.onCompleted(toMeetList(meetList));
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "getList() failed with errorCode = {}, errorMessage = {}", errorCode, errorMessage);
                    int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                    callback.onError(errCode, errMsg);
                }
            });
        }
    }

    @Override
    public void acceptMeet(String meetId, ApiCallback<Meet> apiCallback) {
        Log.i(TAG, "acceptMeet() called with meetId = {}, callback = {}", meetId, apiCallback);
        UserBinderUtils.queryMeetByMeetId(meetId, new ApiCallback<Board>() {
            @Override
            public void onCompleted(Board userBinder) {
                // Accepting closes the queried binder, then returns a Meet wrapping the same
                // binder that the query produced.
                meetsInteractor.acceptMeet(userBinder, new Callbacks.Callback<Board>() {
                    @Override
                    public void onCompleted(Board result) {
                        Log.i(TAG, "acceptMeet() success.");
                        apiCallback.onCompleted(new MeetImpl(userBinder));
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "acceptMeet() called with: errCode = {}, errMsg = {}", errorCode, errorMsg);
                        int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                    }
                });
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "acceptMeet: queryMeet() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                int error = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                String errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(error);
                apiCallback.onError(error, errorMsg);
            }
        });
    }

    public void getMeetById(String meetId, ApiCallback<Meet> apiCallback) {
        Log.i(TAG, "getMeetById() success.");
        UserBinderUtils.queryMeetByMeetId(meetId, new ApiCallback<Board>() {
            @Override
            public void onCompleted(Board userBinder) {
                Log.i(TAG, "getMeetById() success.");
                apiCallback.onCompleted(new MeetImpl(userBinder));
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "getMeetById() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                int error = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                String errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(error);
                apiCallback.onError(error, errorMsg);
            }
        });
    }

    @Override
    public void declineMeet(String meetId, ApiCallback<Void> apiCallback) {
        Log.i(TAG, "declineMeet() called with meetId = {}, callback = {}", meetId, apiCallback);
        UserBinderUtils.queryMeetByMeetId(meetId, new ApiCallback<Board>() {
            @Override
            public void onCompleted(Board userBinder) {
                // Declining deletes the meet's binder; success is reported with a null result.
                meetsInteractor.declineMeet(userBinder, new Callbacks.Callback<Board>() {
                    @Override
                    public void onCompleted(Board result) {
                        Log.i(TAG, "declineMeet() success.");
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "declineMeet() called with: errCode = {}, errMsg = {}", errorCode, errorMsg);
                        int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                    }
                });
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "declineMeet: queryMeet() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                int error = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                String errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(error);
                apiCallback.onError(error, errorMsg);
            }
        });
    }

    @Override
    public void cleanup() {
        if (meetsInteractor != null) {
            meetsInteractor.clear();
        }
    }

    /**
     * Returns null, not an empty list, for null or empty input. Otherwise each Board is wrapped in
     * its own MeetImpl, in input order; for example, 3 boards give 3 meets.
     */
    private List<Meet> toMeetList(List<Board> list) {
        List<Meet> meetList = null;
        if (list != null && !list.isEmpty()) {
            meetList = new ArrayList<>();
            for (Board userBinder : list) {
                meetList.add(new MeetImpl(userBinder));
            }
        }
        return meetList;
    }

    /**
     * The check is global through MeetManager, not per repo, so any meet MeetManager tracks blocks
     * start and join here.
     */
    private boolean isMeetInProgress() {
        return MeetManager.isMeetInProgress();
    }

    private void makeMeetSession(String meetId, ApiCallback<MeetSession> apiCallback) {
        // A session is only built for a meet that is currently running.
        if (!isMeetInProgress()) {
            // Uses the same code 8 as the in-progress guards, but here it reports the opposite
            // state: no meet is running.
            int errCode = 8;
            String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
            apiCallback.onError(errCode, errMsg);
            return;
        }

        // Fetches through a new user-binders interactor rather than meetsInteractor; the session
        // wraps the binder this fetch returns.
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchBinderByMeetId(meetId, new Callbacks.Callback<Board>() {
            @Override
            public void onCompleted(Board userBinder) {
                Log.i(TAG, "makeMeetSession success with meetId = {}", userBinder.getMeetSessionKey());
                MeetSession meet = new MeetSessionImpl(userBinder);
                apiCallback.onCompleted(meet);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "makeMeetSession onError() called with: errCode = {}, errMsg = {}", errorCode, message);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    private void startMeetForTopic(String topic, String originalBinderId,
                                   ApiCallback<MeetSession> apiCallback) {
        // The origin id is never null here: a missing one is sent as an empty string. Recording is
        // passed as false.
        MeetManager.getInstance().startMeetWithRecording(topic,
                originalBinderId == null ? "" : originalBinderId, false,
                new MeetManager.MeetCallback() {
                    @Override
                    public void onStarted(String meetId) {
                        Log.i(TAG, "startMeetWithTopic: startMeet success with meetId = {}", meetId);
                        makeMeetSession(meetId, apiCallback);
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.e(TAG, "startMeetWithTopic: onMeetStartFailed() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                        int errorCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                        String errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, errorMsg);
                    }
                });
    }

    private void startAudioCallForTopic(String topic, User peer, String originBinderId,
                                        ApiCallback<MeetSession> apiCallback) {
        // callConfig stays null unless the origin binder id is non-empty and resolves to a local
        // binder; the call then starts without it.
        AudioCallStarter.CallConfig callConfig = null;
        if (!UrlUtils.isEmpty(originBinderId)) {
            Board binder = UserBinderUtils.getUserBinder(originBinderId);
            if (binder != null) {
                callConfig = new AudioCallStarter.CallConfig();
                callConfig.binder = binder;
            }
        }
        MeetManager.getInstance().startAudioCallWithTopic(topic, peer, callConfig, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession callSession) {
                Log.e(TAG, "startAudioCall: completed");
                // The session is registered with CallSessionManager before the caller is notified,
                // so it is already current when the callback runs.
                CallSessionManager.getInstance().setCallSession(callSession);
                // A null apiCallback is tolerated on this path; the call still starts and the
                // session is still registered.
                if (apiCallback != null) {
                    apiCallback.onCompleted(callSession.getSession());
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "startAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                int error = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String message = ErrorCodeUtils.convertToSDKErrorMessage(error);
                if (apiCallback != null) {
                    apiCallback.onError(error, message);
                }
            }
        });
    }

    private void joinNormalMeet(String meetId, ApiCallback<MeetSession> apiCallback) {
        Log.i(TAG, "joinNormalMeet: meetId={}", meetId);
        // Intermediate join states are ignored; only the final joined or failed outcome reaches
        // the caller.
        MeetManager.getInstance().joinMeetById(meetId, new MeetManager.JoinCallback() {
            @Override
            public void onStateChanged(MeetManager.JoinState status) {
            }

            @Override
            public void onJoined(String meetID) {
                Log.i(TAG, "joinMeet() success with meetID = {}", meetID);
                // A successful join gives a session only after makeMeetSession fetches the binder,
                // which also rechecks that a meet is in progress.
                makeMeetSession(meetID, apiCallback);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "joinMeet: onMeetJoinFailed() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                int errorCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                String errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMsg);
            }
        }, null);
    }

    private void joinAudioCall(Board meetBinder, ApiCallback<MeetSession> apiCallback) {
        Log.i(TAG, "joinAudioCall: meetBinder={}", meetBinder);

        // Wrapped as a Meet because MeetManager.joinAudioCall takes the SDK model rather than a
        // Board.
        Meet meet = new MeetImpl(meetBinder);
        MeetManager.getInstance().joinAudioCall(meet, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession callSession) {
                CallSessionManager.getInstance().setCallSession(callSession);
                // As in startAudioCallForTopic, the session is registered before the callback
                // runs, and a null apiCallback is allowed.
                if (apiCallback != null) {
                    apiCallback.onCompleted(callSession.getSession());
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                int error = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String message = ErrorCodeUtils.convertToSDKErrorMessage(error);
                if (apiCallback != null) {
                    apiCallback.onError(error, message);
                }
            }
        });
    }

    /**
     * Order matters here. A meet already in progress fails with code 8. An empty uniqueId starts a
     * regular meet. Otherwise an audio call is placed to the contact found by uniqueId in orgId,
     * or in the caller's own org when orgId is empty.
     */
    private void startMeetWithTopicAndOrg(String topic, String originalBinderId, String orgId, String uniqueId,
                                          ApiCallback<MeetSession> apiCallback) {
        Log.i(TAG, "startMeetWithTopic() called with: topic = {}, apiCallback = {}", topic, apiCallback);

        if (isMeetInProgress()) {
            Log.e(TAG, "startMeetWithTopic: another meet in progress");
            int errCode = 8;
            String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
            apiCallback.onError(errCode, errMsg);
            return;
        }

        if (UrlUtils.isEmpty(uniqueId)) {
            startMeetForTopic(topic, originalBinderId, apiCallback);
            return;
        }

        CallManager.getInstance().getContactWithUniqueId(uniqueId, UrlUtils.isEmpty(orgId) ? ChatClient.getMyProfile().getOrgId() : orgId,
                new ApiCallback<User>() {
                    @Override
                    public void onCompleted(User user) {
                        // A missing contact becomes a guest user with the same org and unique id,
                        // so the call still goes ahead.
                        if (user == null) {
                            GuestUser guestUser = new GuestUser(UrlUtils.isEmpty(orgId) ? ChatClient.getMyProfile().getOrgId() : orgId, uniqueId);
                            user = new UserImpl(guestUser);
                        }
                        startAudioCallForTopic(topic, user, originalBinderId, apiCallback);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "startMeetWithTopic: errorCode={}, errorMsg={}", errorCode, errorMsg);
                        // A failed lookup also falls back to a guest peer; the error is only
                        // logged and never reaches apiCallback.
                        GuestUser guestUser = new GuestUser(UrlUtils.isEmpty(orgId) ? ChatClient.getMyProfile().getOrgId() : orgId, uniqueId);
                        startAudioCallForTopic(topic, new UserImpl(guestUser), originalBinderId, apiCallback);
                    }
                });
    }
}

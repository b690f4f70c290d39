/*
 * Changes a meet's topic or agenda in two asynchronous steps. Each update first loads the binder
 * whose board id comes from the meet's user binder. Only on success does it call updateMeet with
 * the new value in its own slot and the binder interactor's auto-recording flag, then wrap the
 * resulting Board in a new MeetImpl for the caller. Failures from either step reach the caller as
 * an SDK error code, with the message derived from that code. Both interactors come from
 * InteractorFactory when the object is built and are released in cleanup().
 */
package com.belrazo.sdk.meet.impl;

import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.BinderApi2;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetDetail;
import com.belrazo.util.Log;

public class MeetDetailImpl implements MeetDetail {

    private static final String TAG = MeetDetailImpl.class.getSimpleName();
    /**
     * Must be a MeetImpl when either update runs, since both cast it to reach the user binder; any
     * other Meet type throws ClassCastException before any load starts.
     */
    private final Meet meet;
    private final BinderApi2 userMeetsInteractor;
    private final BinderService3 binderInteractor;

    /**
     * Interactors are taken once here and reused by every update on this instance until cleanup()
     * is called.
     */
    public MeetDetailImpl(Meet meet) {
        this.meet = meet;
        userMeetsInteractor = InteractorFactory.getInstance().makeUserMeetsInteractor();
        binderInteractor = InteractorFactory.getInstance().makeBinderInteractor();
    }

    @Override
    public void updateMeetTopic(String newTopic, final ApiCallback<Meet> apiCallback) {
        Log.i(TAG, "updateMeetTopic() called with: meetID = {}, new topic = {}, apiCallback = {}",
                meet.getID(), newTopic, apiCallback);
        // The binder is loaded before the update, and binderInteractor.isAutoRecordingEnabled() is read only
        // in the success path after loading finishes.
        UserBinderUtils.loadBinder(binderInteractor,
                ((MeetImpl) meet).getUserBinder().getBoardId(), new ApiCallback<Board2>() {
                    @Override
                    public void onCompleted(Board2 binder) {
                        Log.i(TAG, "updateMeetTopic() loadBinder() success!");
                        // When userMeetsInteractor is null, a successful load ends here and
                        // apiCallback gets neither onCompleted nor onError.
                        if (userMeetsInteractor != null) {
                            // updateMeet takes the topic second and the agenda fifth. This call
                            // fills only the topic and passes 0, 0 and null in the other slots,
                            // the mirror of updateMeetAgenda.
                            userMeetsInteractor.updateMeet(((MeetImpl) meet).getUserBinder(),
                                    newTopic, 0, 0, null, binderInteractor.isAutoRecordingEnabled(), null,
                                    new Callbacks.Callback<Board>() {
                                        @Override
                                        public void onCompleted(Board userBinder) {
                                            Log.i(TAG, "updateMeetTopic() success!");
                                            // The caller gets a new snapshot built from the
                                            // returned Board. The Meet this object holds keeps its
                                            // old topic, because MeetImpl copies its fields at
                                            // construction.
                                            apiCallback.onCompleted(new MeetImpl(userBinder));

                                        }

                                        @Override
                                        public void onError(int errorCode, String message) {
                                            Log.e(TAG, "updateMeetTopic() failed with errorCode = {}, error message = {}",
                                                    errorCode, message);
                                            // The code is converted first and the message is then
                                            // looked up from the converted code, so the server's
                                            // message only appears in the log above. Swapping
                                            // these two lines would look the message up from the
                                            // raw code.
                                            errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                                            message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                                            apiCallback.onError(errorCode, message);
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "updateMeetTopic() loadBinder() failed, errorCode={}, message={}",
                                errorCode, message);
                        // A load failure stops the flow here, so updateMeet is never called for
                        // this topic.
                        int convertedErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String convertedErrorMessage = ErrorCodeUtils.convertToSDKErrorMessage(convertedErrorCode);
                        apiCallback.onError(convertedErrorCode, convertedErrorMessage);
                    }
                });
    }

    @Override
    public void updateMeetAgenda(String newAgenda, final ApiCallback<Meet> apiCallback) {
        Log.i(TAG, "updateMeetAgenda() called with: meetID = {}, new agenda = {}, apiCallback = {}",
                meet.getID(), newAgenda, apiCallback);
        UserBinderUtils.loadBinder(binderInteractor,
                ((MeetImpl) meet).getUserBinder().getBoardId(), new ApiCallback<Board2>() {
                    @Override
                    public void onCompleted(Board2 binder) {
                        Log.i(TAG, "updateMeetAgenda() loadBinder() success!");
                        if (userMeetsInteractor != null) {
                            userMeetsInteractor.updateMeet(((MeetImpl) meet).getUserBinder(),
                                    null, 0, 0, newAgenda, binderInteractor.isAutoRecordingEnabled(), null,
                                    new Callbacks.Callback<Board>() {
                                        @Override
                                        public void onCompleted(Board userBinder) {
                                            Log.i(TAG, "updateMeetAgenda() success!");
                                            // As with the topic update, a fresh MeetImpl is
                                            // returned and the held meet is left unchanged.
                                            apiCallback.onCompleted(new MeetImpl(userBinder));
                                        }

                                        @Override
                                        public void onError(int errorCode, String message) {
                                            Log.e(TAG, "updateMeetAgenda() failed with errorCode = {}, error message = {}",
                                                    errorCode, message);
                                            errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                                            message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                                            apiCallback.onError(errorCode, message);
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "updateMeetAgenda() loadBinder() failed, errorCode={}, message={}",
                                errorCode, message);
                        int convertedErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String convertedErrorMessage = ErrorCodeUtils.convertToSDKErrorMessage(convertedErrorCode);
                        apiCallback.onError(convertedErrorCode, convertedErrorMessage);
                    }
                });
    }

    /**
     * Pending updates still reach both interactors from their callbacks after this returns; the
     * held meet is not touched.
     */
    @Override
    public void cleanup() {
        if (binderInteractor != null) {
            binderInteractor.release();
        }
        if (userMeetsInteractor != null) {
            userMeetsInteractor.clear();
        }
    }
}

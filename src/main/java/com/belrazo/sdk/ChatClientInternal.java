/*
 * Ends the current user's session on this device. localUnlink first stops audit log delivery,
 * then, if a meeting is in progress, leaves or ends it before logging out; otherwise it logs out
 * at once. logoutUser runs cleanup only when logout succeeds, then reports completion, while on
 * error it converts the code and message to SDK values and skips cleanup. cleanup is
 * package-visible, and ChatClient also calls it after its own logout.
 */
package com.belrazo.sdk;

import com.belrazo.binder.model.api.AuditLogManager;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.meetsdk.ActionCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

public class ChatClientInternal {
    /**
     * Unlinks the current user locally.
     *
     * @param apiCallback the callback to return result.
     */
    public static void localUnlink(final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "localUnlink() called with: apiCallback = {}", apiCallback);

        // Unsubscribe audit logs before logging out.
        AuditLogManager.getInstance().unsubscribe();

        // Both meeting callbacks continue to logoutUser, so a failed leave or end still lets
        // unlinking proceed.
        if (MeetManager.isMeetInProgress()) {
            Log.w(TAG, "cleanup: meet session is not null and end it now.");
            final ActionCallback<Void> checkMeetCallback = new ActionCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    logoutUser(apiCallback);
                }

                @Override
                public void onFailed(MeetError meetError) {
                    logoutUser(apiCallback);
                }
            };
            MeetManager.getInstance().leaveOrEndMeet(checkMeetCallback);
        } else {
            logoutUser(apiCallback);
        }
    }

    /**
     * Logs out the current user and cleans up on success.
     *
     * @param apiCallback the callback to return result.
     */
    private static void logoutUser(final ApiCallback<Void> apiCallback) {
        BinderService interactor = InteractorFactory.getInstance().makeMyProfileInteractor();
        // ChatClient.unlink calls logout, but this path uses logoutWithNotification.
        interactor.logoutWithNotification(new Callbacks.AsyncCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "unlink: success");
                ChatClientInternal.cleanup();

                // The callback fires only after cleanup has run, so the caller sees completion
                // once resources are released.
                apiCallback.onCompleted(null);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "unlink: onError() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                // The message comes from the converted code, so the original errMsg is replaced
                // rather than passed through.
                errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Cleans up SDK resources.
     */
    static void cleanup() {
        Log.i(TAG, "cleanup() called");
        BinderAppDelegate.getInstance().cleanup(true);
    }
    private static final String TAG = ChatClientInternal.class.getSimpleName();
}

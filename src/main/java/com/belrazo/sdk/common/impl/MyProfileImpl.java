/*
 * Adds name and avatar updates to the UserImpl view of a Contact. Both updates go through one
 * profile interactor taken from InteractorFactory at construction. Both report to the caller's
 * ApiCallback and convert any raw error code with ErrorCodeUtils.
 */
package com.belrazo.sdk.common.impl;

import android.graphics.Bitmap;

import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.util.BitmapUtils;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.MyProfile;
import com.belrazo.util.Log;

/**
 * A wrapper class to support some methods
 */
public class MyProfileImpl extends UserImpl implements MyProfile {

    private static final String logTag = MyProfileImpl.class.getSimpleName();

    /**
     * Fetched once per instance in the constructor and used by both update methods.
     */
    private final BinderService profileInteractor;

    public MyProfileImpl(Contact contact) {
        super(contact);
        profileInteractor = InteractorFactory.getInstance().makeMyProfileInteractor();
    }

    @Override
    public void updateMyProfile(String inputFirstName, String inputLastName, final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "updateMyProfile() called with: firstName = {}, lastName = {}, apiCallback = {}",
                inputFirstName, inputLastName, apiCallback);

        // Null names are replaced by empty strings before the request; other values are sent
        // unchanged.
        String firstName = (inputFirstName == null) ? "" : inputFirstName;
        String lastName = (inputLastName == null) ? "" : inputLastName;
        // The third argument is null here; the avatar is changed only through updateMyAvatar.
        profileInteractor.updateUserInfo(firstName, lastName, null, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(logTag, "updateMyProfile: success without avatar");
                // apiCallback must not be null, since it is called directly on both outcomes.
                apiCallback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String s) {
                Log.e(logTag, "updateMyProfile: onError() called with: errorCode = {}, message = {}",
                        errorCode, s);
                // Example: a raw 401 becomes SDK code 6, "Invalid account info".
                int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String sdkErrorMessage = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode);
                apiCallback.onError(sdkErrorCode, sdkErrorMessage);
            }
        });
    }

    /**
     * Reports through apiCallback in every case: directly for a null avatar, and through the
     * interactor's callback otherwise.
     */
    @Override
    public void updateMyAvatar(Bitmap avatar, final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "updateMyAvatar() called with: avatar = {}, apiCallback = {}",
                avatar, apiCallback);

        if (avatar != null) {
            // The bitmap is saved as three thumbnails, and their paths go to the interactor in one
            // request, in the order 50, 100, 200.
            String location50 = BitmapUtils.save50Thumbnail(avatar);
            String location100 = BitmapUtils.save100Thumbnail(avatar);
            String location200 = BitmapUtils.save200Thumbnail(avatar);
            profileInteractor.updateUserProfilePicture(location50, location100, location200, new Callbacks.Callback<Void>() {

                @Override
                public void onCompleted(Void response) {
                    Log.i(logTag, "updateMyAvatar: success");
                    apiCallback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String s) {
                    Log.e(logTag, "updateMyAvatar: onError() called with: errorCode = {}, message = {}",
                            errorCode, s);
                    int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    String sdkErrorMessage = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode);
                    apiCallback.onError(sdkErrorCode, sdkErrorMessage);
                }
            });
        } else {
            Log.e(logTag,"updateMyAvatar: avatar is null!");
            // A null avatar fails at once with SDK code 7 and no request is made; the message is
            // the invalid-object text.
            int sdkErrorCode = 7;
            String sdkErrorMessage = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode);
            apiCallback.onError(sdkErrorCode, sdkErrorMessage);
        }
    }

}

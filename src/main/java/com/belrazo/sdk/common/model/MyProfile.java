/*
 * A User that can also change its own name and avatar, each change answering through an
 * ApiCallback.
 */
package com.belrazo.sdk.common.model;

import android.graphics.Bitmap;

import com.belrazo.sdk.common.ApiCallback;

public interface MyProfile extends User {

    void updateMyProfile(String firstName, String lastName, ApiCallback<Void> callback);

    void updateMyAvatar(Bitmap avatar, ApiCallback<Void> callback);
}

/*
 * A parcelable person of an organisation, identified by org id and unique id. Its avatar path and
 * its shared chats are fetched asynchronously through callbacks, and isMyself marks the logged-in
 * user.
 */
package com.belrazo.sdk.common.model;

import android.os.Parcelable;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;

import java.util.List;

public interface User extends Parcelable {

    String getOrgId();

    String getUniqueId();

    String getFirstName();

    String getLastName();

    String getEmail();

    String getTitle();

    boolean isMyself();

    /**
     * The callback gets the local path of the avatar picture.
     */
    void fetchAvatar(ApiCallback<String> callback);

    void getSharedChats(ApiCallback<List<Chat>> callback);
}

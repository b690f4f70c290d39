/*
 * A file in a chat. It is Parcelable, so it can travel in an Intent or a Bundle; its times are
 * longs and its thumbnail is fetched on demand.
 */
package com.belrazo.sdk.chat.model;

import android.os.Parcelable;

import com.belrazo.sdk.common.ApiCallback;

public interface File extends Parcelable {

    String getName();

    long getCreatedTime();

    long getUpdatedTime();

    /**
     * Null for a file at the top level of the chat.
     */
    Folder getParentFolder();

    Chat getChat();

    /**
     * The callback gets the local path of the thumbnail.
     */
    void fetchThumbnail(ApiCallback<String> callback);
}

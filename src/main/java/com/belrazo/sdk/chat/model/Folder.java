/*
 * Like File but with no thumbnail. Folders nest through getParentFolder and are Parcelable.
 */
package com.belrazo.sdk.chat.model;

import android.os.Parcelable;

public interface Folder extends Parcelable {

    String getName();

    long getCreatedTime();

    long getUpdatedTime();

    /**
     * Null for a folder at the top level of the chat.
     */
    Folder getParentFolder();

    Chat getChat();
}

/*
 * Wraps a binder-layer Folder2 as an SDK Folder, copying its name, timestamps and parent chain at
 * construction and keeping the original for repository calls. Parcelling writes only the item id
 * and object id. An instance rebuilt from a Parcel therefore wraps a new Folder2 holding just
 * those two ids, and its name, times and parent are whatever that Folder2 reports. getChat
 * resolves the owning chat from the object id through UserBinderUtils.
 */
package com.belrazo.sdk.chat.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.common.impl.UserBinderUtils;

public class FolderImpl implements Folder {
    private final Folder2 binderFolder;
    private final String name;
    private final long updatedTime;
    private final long createdTime;
    private final Folder parentFolder;

    /**
     * Reads the two strings in the order writeToParcel writes them: item id, then object id.
     */
    public static final Parcelable.Creator<FolderImpl> CREATOR = new Parcelable.Creator<FolderImpl>() {
        @Override
        public FolderImpl createFromParcel(Parcel source) {
            String itemId = source.readString();
            String objectId = source.readString();
            Folder2 binderFolder = new Folder2();
            binderFolder.setItemId(itemId);
            binderFolder.setObjectId(objectId);
            return new FolderImpl(binderFolder);
        }

        @Override
        public FolderImpl[] newArray(int size) {
            return new FolderImpl[size];
        }
    };

    public FolderImpl(Folder2 binderFolder) {
        this.name = binderFolder.getName();
        this.updatedTime = binderFolder.getUpdatedTime();
        this.createdTime = binderFolder.getCreatedTime();
        // The parent is wrapped recursively, so the whole ancestor chain is copied when the folder
        // is built; a folder with no parent stores null.
        this.parentFolder = binderFolder.getParent() == null ? null : new FolderImpl(binderFolder.getParent());
        this.binderFolder = binderFolder;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public long getUpdatedTime() {
        return this.updatedTime;
    }

    @Override
    public long getCreatedTime() {
        return this.createdTime;
    }

    @Override
    public Folder getParentFolder() {
        return this.parentFolder;
    }

    @Override
    public Chat getChat() {
        // Looks the board up by the folder's object id on each call and returns null when none
        // matches, otherwise a new ChatImpl.
        Board userBinder = UserBinderUtils.getUserBinder(binderFolder.getObjectId());
        return userBinder == null ? null : new ChatImpl(userBinder);
    }

    public Folder2 getBinderFolder() {
        return binderFolder;
    }

    @Override
    public String toString() {
        return "Folder{" +
                ", mName=" + name +
                ", mCreatedTime=" + createdTime +
                ", mUpdatedTime=" + updatedTime +
                ", mParentFolder=" + (parentFolder == null ? null : parentFolder.getName()) +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay in step with createFromParcel, or the two ids are swapped on
        // reading.
        dest.writeString(binderFolder.getItemId());
        dest.writeString(binderFolder.getObjectId());
    }
}

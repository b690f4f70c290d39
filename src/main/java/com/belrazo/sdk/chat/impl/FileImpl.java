package com.belrazo.sdk.chat.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.File;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;

public class FileImpl implements File {

    private final String TAG = FileImpl.class.getSimpleName();

    private final BinderFile binderFile;

    private final String name;

    private final long createdTime;

    private final long updatedTime;

    private final Folder parentFolder;

    /**
     * Name, times and parent folder are captured once here. Later changes to binderFile do not
     * show in these getters.
     */
    public FileImpl(BinderFile binderFile) {
        this.name = binderFile.getFileName();
        this.updatedTime = binderFile.getUpdatedTime();
        this.createdTime = binderFile.getCreatedTime();
        this.parentFolder = binderFile.getParent() == null ? null : new FolderImpl(binderFile.getParent());
        this.binderFile = binderFile;
    }

    public BinderFile getBinderFile() {
        return binderFile;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getUpdatedTime() {
        return updatedTime;
    }

    @Override
    public long getCreatedTime() {
        return createdTime;
    }

    @Override
    public Folder getParentFolder() {
        return parentFolder;
    }

    @Override
    public Chat getChat() {
        // The chat is looked up on every call. It is null when the file's object id matches no
        // locally known binder.
        Board userBinder = UserBinderUtils.getUserBinder(binderFile.getObjectId());
        return userBinder == null ? null : new ChatImpl(userBinder);
    }

    @Override
    public void fetchThumbnail(final ApiCallback<String> apiCallback) {
        Log.i(TAG, "fetchThumbnail() called with callback ={}", apiCallback);

        Page firstPage = binderFile.getFirstPage();
        // A file without a first page gets no thumbnail, and the callback is never called.
        if (firstPage != null) {
            firstPage.loadThumbnail(new EntityBase.ChangeListener() {
                @Override
                public void onDownloadFailed(String s, int errorCode, String errorMessage) {
                    Log.e(TAG, "fetchThumbnail failed with errorCode = {}, errorMessage = {}", errorCode, errorMessage);
                    apiCallback.onError(ErrorCodeUtils.convertToSDKErrorCode(errorCode), ErrorCodeUtils.convertToSDKErrorMessage(errorCode));
                }

                @Override
                public void onDownloadProgress(String s, long l, long l2) {
                }

                @Override
                public void onDownloadCompleted(String s, String path) {
                    Log.i(TAG, "fetchThumbnail success with path = {}", path);
                    apiCallback.onCompleted(path);
                }
            });
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the item id and object id are written. CREATOR must read them back in the same
        // order.
        dest.writeString(this.binderFile.getItemId());
        dest.writeString(this.binderFile.getObjectId());
    }

    @Override
    public String toString() {
        return "File{" +
                ", mName=" + name +
                ", mCreatedTime=" + createdTime +
                ", mUpdatedTime=" + updatedTime +
                ", mFolder=" + (parentFolder == null ? null : parentFolder.getName()) +
                '}';
    }

    public static final Parcelable.Creator<File> CREATOR = new Parcelable.Creator<File>() {
        @Override
        public File createFromParcel(Parcel source) {
            String itemId = source.readString();
            String boardId = source.readString();
            // The rebuilt file holds only the two ids, so the constructor reads name, times and
            // parent from a BinderFile on which nothing else was set.
            BinderFile binderFile = new BinderFile();
            binderFile.setItemId(itemId);
            binderFile.setObjectId(boardId);
            return new FileImpl(binderFile);
        }

        @Override
        public File[] newArray(int size) {
            return new File[size];
        }
    };
}

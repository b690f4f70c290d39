/*
 * Parcelable holder of a file's item id and object id. The parcel constructor reads the two
 * strings in the same order that writeToParcel writes them: itemId, then objectId. Changing one
 * side needs the same change on the other, or the ids come back swapped. CREATOR is the factory
 * Android uses to rebuild instances from a parcel.
 */
package com.belrazo.binder.ui.pager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The ids of a file, to pass it in fragment arguments.
 */
public class CoreFileVO implements Parcelable {
    private String itemId;
    private String objectId;

    public CoreFileVO() {
    }

    protected CoreFileVO(Parcel in) {
        itemId = in.readString();
        objectId = in.readString();
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemId);
        dest.writeString(objectId);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents.
        return 0;
    }

    /**
     * Parcelable classes must expose a public static CREATOR for Android to read them back.
     */
    public static final Creator<CoreFileVO> CREATOR = new Creator<CoreFileVO>() {
        @Override
        public CoreFileVO createFromParcel(Parcel in) {
            return new CoreFileVO(in);
        }

        @Override
        public CoreFileVO[] newArray(int size) {
            return new CoreFileVO[size];
        }
    };
}

/*
 * Carries the two ids of a page, item id then object id, as a Parcelable so they can travel in a
 * Bundle. The Parcel constructor must read the strings in exactly the order writeToParcel writes
 * them.
 */
package com.belrazo.binder.ui.pager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The ids of a page, to pass it in fragment arguments.
 */
public class CorePageVO implements Parcelable {
    private String itemId;
    private String objectId;

    public CorePageVO() {
    }

    /**
     * Reads in the same order writeToParcel writes. Swapping the two reads would quietly exchange
     * the item id and the object id.
     */
    protected CorePageVO(Parcel in) {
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
        return 0;
    }

    /**
     * Android rebuilds the object from a Parcel through this static CREATOR, which calls the
     * protected Parcel constructor.
     */
    public static final Creator<CorePageVO> CREATOR = new Creator<CorePageVO>() {
        @Override
        public CorePageVO createFromParcel(Parcel in) {
            return new CorePageVO(in);
        }

        @Override
        public CorePageVO[] newArray(int size) {
            return new CorePageVO[size];
        }
    };
}

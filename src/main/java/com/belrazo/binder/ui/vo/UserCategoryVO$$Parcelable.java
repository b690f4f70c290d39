/*
 * UserCategoryVO adds no fields to the shared layout, so a parcel carries only its objectId and
 * itemId.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parceler wrapper for UserCategoryVO, which Parcels.wrap finds by this name.
 */
public class UserCategoryVO$$Parcelable extends ObjectItemVOParcelable<UserCategoryVO> {

    /**
     * Android uses CREATOR to rebuild the wrapper from a parcel, each time into a new
     * UserCategoryVO.
     */
    public static final Parcelable.Creator<UserCategoryVO$$Parcelable> CREATOR = new Parcelable.Creator<UserCategoryVO$$Parcelable>() {
        @Override
        public UserCategoryVO$$Parcelable createFromParcel(Parcel parcel) {
            return new UserCategoryVO$$Parcelable(parcel);
        }

        @Override
        public UserCategoryVO$$Parcelable[] newArray(int size) {
            return new UserCategoryVO$$Parcelable[size];
        }
    };

    public UserCategoryVO$$Parcelable(UserCategoryVO value) {
        super(value);
    }

    public UserCategoryVO$$Parcelable(Parcel parcel) {
        // The base constructor fills this empty value, or drops it when the marker is -1.
        super(parcel, new UserCategoryVO());
    }
}

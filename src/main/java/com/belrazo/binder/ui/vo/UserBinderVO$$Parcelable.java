/*
 * UserBinderVO adds no fields to the shared layout, so only its objectId and itemId survive the
 * round trip.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parceler wrapper for UserBinderVO, which Parcels.wrap finds by this name.
 */
public class UserBinderVO$$Parcelable extends ObjectItemVOParcelable<UserBinderVO> {

    /**
     * Android looks up CREATOR to rebuild the wrapper; each call reads into a new UserBinderVO.
     */
    public static final Parcelable.Creator<UserBinderVO$$Parcelable> CREATOR = new Parcelable.Creator<UserBinderVO$$Parcelable>() {
        @Override
        public UserBinderVO$$Parcelable createFromParcel(Parcel parcel) {
            return new UserBinderVO$$Parcelable(parcel);
        }

        @Override
        public UserBinderVO$$Parcelable[] newArray(int size) {
            return new UserBinderVO$$Parcelable[size];
        }
    };

    public UserBinderVO$$Parcelable(UserBinderVO value) {
        super(value);
    }

    public UserBinderVO$$Parcelable(Parcel parcel) {
        // The base constructor fills this empty instance, or drops it when the marker says null.
        super(parcel, new UserBinderVO());
    }
}

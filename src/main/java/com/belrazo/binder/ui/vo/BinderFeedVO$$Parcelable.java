/*
 * BinderFeedVO adds no fields to the shared layout, so only its objectId and itemId make the round
 * trip through a parcel.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parceler wrapper for BinderFeedVO, which Parcels.wrap finds by this name.
 */
public class BinderFeedVO$$Parcelable extends ObjectItemVOParcelable<BinderFeedVO> {

    /**
     * Android looks up CREATOR to rebuild the wrapper from a parcel. Each rebuild reads into a new
     * BinderFeedVO.
     */
    public static final Parcelable.Creator<BinderFeedVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderFeedVO$$Parcelable>() {
        @Override
        public BinderFeedVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderFeedVO$$Parcelable(parcel);
        }

        @Override
        public BinderFeedVO$$Parcelable[] newArray(int size) {
            return new BinderFeedVO$$Parcelable[size];
        }
    };

    public BinderFeedVO$$Parcelable(BinderFeedVO value) {
        super(value);
    }

    public BinderFeedVO$$Parcelable(Parcel parcel) {
        // The base constructor fills this empty instance, or drops it when the marker says null.
        super(parcel, new BinderFeedVO());
    }
}

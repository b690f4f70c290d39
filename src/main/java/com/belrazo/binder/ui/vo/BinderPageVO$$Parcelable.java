/*
 * BinderPageVO adds no fields to the shared layout, so only objectId and itemId make the round
 * trip.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parceler wrapper for BinderPageVO, which Parcels.wrap finds by this name.
 */
public class BinderPageVO$$Parcelable extends ObjectItemVOParcelable<BinderPageVO> {

    /**
     * Android looks up CREATOR to rebuild the wrapper; each call fills a new BinderPageVO.
     */
    public static final Parcelable.Creator<BinderPageVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderPageVO$$Parcelable>() {
        @Override
        public BinderPageVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderPageVO$$Parcelable(parcel);
        }

        @Override
        public BinderPageVO$$Parcelable[] newArray(int size) {
            return new BinderPageVO$$Parcelable[size];
        }
    };

    public BinderPageVO$$Parcelable(BinderPageVO value) {
        super(value);
    }

    public BinderPageVO$$Parcelable(Parcel parcel) {
        // The base constructor fills this empty instance, or drops it when the marker is -1.
        super(parcel, new BinderPageVO());
    }
}

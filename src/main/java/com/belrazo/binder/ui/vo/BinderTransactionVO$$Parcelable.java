/*
 * BinderTransactionVO adds no fields to the shared layout, so only its objectId and itemId survive
 * being written to a parcel and read back.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parceler wrapper for BinderTransactionVO, which Parcels.wrap finds by this name.
 */
public class BinderTransactionVO$$Parcelable extends ObjectItemVOParcelable<BinderTransactionVO> {

    /**
     * Android looks up CREATOR to rebuild the wrapper; each call reads into a new
     * BinderTransactionVO.
     */
    public static final Parcelable.Creator<BinderTransactionVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderTransactionVO$$Parcelable>() {
        @Override
        public BinderTransactionVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderTransactionVO$$Parcelable(parcel);
        }

        @Override
        public BinderTransactionVO$$Parcelable[] newArray(int size) {
            return new BinderTransactionVO$$Parcelable[size];
        }
    };

    public BinderTransactionVO$$Parcelable(BinderTransactionVO value) {
        super(value);
    }

    public BinderTransactionVO$$Parcelable(Parcel parcel) {
        // The base constructor fills this empty instance, or drops it when the marker says null.
        super(parcel, new BinderTransactionVO());
    }
}

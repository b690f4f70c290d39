/*
 * BinderFlowVO adds no fields to the shared layout, so a parcel carries only its objectId and
 * itemId.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parceler wrapper for BinderFlowVO, which Parcels.wrap finds by this name.
 */
public class BinderFlowVO$$Parcelable extends ObjectItemVOParcelable<BinderFlowVO> {

    /**
     * Android uses CREATOR to rebuild the wrapper from a parcel, filling a new BinderFlowVO each
     * time.
     */
    public static final Parcelable.Creator<BinderFlowVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderFlowVO$$Parcelable>() {
        @Override
        public BinderFlowVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderFlowVO$$Parcelable(parcel);
        }

        @Override
        public BinderFlowVO$$Parcelable[] newArray(int size) {
            return new BinderFlowVO$$Parcelable[size];
        }
    };

    public BinderFlowVO$$Parcelable(BinderFlowVO value) {
        super(value);
    }

    public BinderFlowVO$$Parcelable(Parcel parcel) {
        // The base constructor fills this empty instance, or drops it when the marker is -1.
        super(parcel, new BinderFlowVO());
    }
}

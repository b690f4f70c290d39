/*
 * BinderTodoVO adds no fields to the shared layout, so a parcel carries only its objectId and
 * itemId.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parceler wrapper for BinderTodoVO, which Parcels.wrap finds by this name.
 */
public class BinderTodoVO$$Parcelable extends ObjectItemVOParcelable<BinderTodoVO> {

    /**
     * Android uses CREATOR to rebuild the wrapper from a parcel, each time into a new
     * BinderTodoVO.
     */
    public static final Parcelable.Creator<BinderTodoVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderTodoVO$$Parcelable>() {
        @Override
        public BinderTodoVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderTodoVO$$Parcelable(parcel);
        }

        @Override
        public BinderTodoVO$$Parcelable[] newArray(int size) {
            return new BinderTodoVO$$Parcelable[size];
        }
    };

    public BinderTodoVO$$Parcelable(BinderTodoVO value) {
        super(value);
    }

    public BinderTodoVO$$Parcelable(Parcel parcel) {
        // The base constructor fills this empty value, or drops it when the marker says null.
        super(parcel, new BinderTodoVO());
    }
}

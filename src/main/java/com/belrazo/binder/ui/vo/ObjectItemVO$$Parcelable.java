/*
 * Wraps a plain ObjectItemVO; with no extra fields, only objectId and itemId are written and read
 * back.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parceler wrapper for ObjectItemVO, which Parcels.wrap finds by this name.
 */
public class ObjectItemVO$$Parcelable extends ObjectItemVOParcelable<ObjectItemVO> {

    /**
     * Android looks up CREATOR to rebuild the wrapper from a parcel; each call fills a new
     * ObjectItemVO.
     */
    public static final Parcelable.Creator<ObjectItemVO$$Parcelable> CREATOR = new Parcelable.Creator<ObjectItemVO$$Parcelable>() {
        @Override
        public ObjectItemVO$$Parcelable createFromParcel(Parcel parcel) {
            return new ObjectItemVO$$Parcelable(parcel);
        }

        @Override
        public ObjectItemVO$$Parcelable[] newArray(int size) {
            return new ObjectItemVO$$Parcelable[size];
        }
    };

    public ObjectItemVO$$Parcelable(ObjectItemVO value) {
        super(value);
    }

    public ObjectItemVO$$Parcelable(Parcel parcel) {
        // The base constructor fills this empty instance, or drops it when the marker says null.
        super(parcel, new ObjectItemVO());
    }
}

/*
 * Writes a BinderObjectVO as the shared marker, objectId and itemId, followed by its innerObjectId
 * string. The two hooks below add that string on both sides.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parceler wrapper for BinderObjectVO, which Parcels.wrap finds by this name.
 */
public class BinderObjectVO$$Parcelable extends ObjectItemVOParcelable<BinderObjectVO> {

    /**
     * Android looks up CREATOR to rebuild the wrapper; each call reads into a new BinderObjectVO.
     */
    public static final Parcelable.Creator<BinderObjectVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderObjectVO$$Parcelable>() {
        @Override
        public BinderObjectVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderObjectVO$$Parcelable(parcel);
        }

        @Override
        public BinderObjectVO$$Parcelable[] newArray(int size) {
            return new BinderObjectVO$$Parcelable[size];
        }
    };

    public BinderObjectVO$$Parcelable(BinderObjectVO value) {
        super(value);
    }

    public BinderObjectVO$$Parcelable(Parcel parcel) {
        super(parcel, new BinderObjectVO());
    }

    @Override
    void readFields(Parcel parcel, BinderObjectVO value) {
        // Reads the string that writeFields put right after itemId; a null written there reads
        // back as null.
        value.setInnerObjectId(parcel.readString());
    }

    @Override
    void writeFields(Parcel parcel, BinderObjectVO value) {
        // Must stay the first and only field here, to match readFields.
        parcel.writeString(value.getInnerObjectId());
    }
}

/*
 * Writes a BinderFileVO as the shared marker, objectId and itemId, followed by its signFile flag.
 * The hooks below add that flag on both sides.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parceler wrapper for BinderFileVO, which Parcels.wrap finds by this name.
 */
public class BinderFileVO$$Parcelable extends ObjectItemVOParcelable<BinderFileVO> {

    /**
     * Android looks up CREATOR to rebuild the wrapper; each call reads into a new BinderFileVO.
     */
    public static final Parcelable.Creator<BinderFileVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderFileVO$$Parcelable>() {
        @Override
        public BinderFileVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderFileVO$$Parcelable(parcel);
        }

        @Override
        public BinderFileVO$$Parcelable[] newArray(int size) {
            return new BinderFileVO$$Parcelable[size];
        }
    };

    public BinderFileVO$$Parcelable(BinderFileVO value) {
        super(value);
    }

    public BinderFileVO$$Parcelable(Parcel parcel) {
        super(parcel, new BinderFileVO());
    }

    @Override
    void readFields(Parcel parcel, BinderFileVO value) {
        // Only 1 reads as true, and writeFields writes exactly 1 or 0. This read must stay in step
        // with writeFields.
        value.setSignFile(parcel.readInt() == 1);
    }

    @Override
    void writeFields(Parcel parcel, BinderFileVO value) {
        // Written after itemId by the base class, so it has to be the first field readFields
        // reads.
        parcel.writeInt(value.isSignFile() ? 1 : 0);
    }
}

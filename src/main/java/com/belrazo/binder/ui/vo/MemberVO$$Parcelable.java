/*
 * MemberVO adds no fields to the shared layout, so a parcel carries only its objectId and itemId.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parceler wrapper for MemberVO, which Parcels.wrap finds by this name.
 */
public class MemberVO$$Parcelable extends ObjectItemVOParcelable<MemberVO> {

    /**
     * Android uses CREATOR to rebuild the wrapper, filling a new MemberVO each time.
     */
    public static final Parcelable.Creator<MemberVO$$Parcelable> CREATOR = new Parcelable.Creator<MemberVO$$Parcelable>() {
        @Override
        public MemberVO$$Parcelable createFromParcel(Parcel parcel) {
            return new MemberVO$$Parcelable(parcel);
        }

        @Override
        public MemberVO$$Parcelable[] newArray(int size) {
            return new MemberVO$$Parcelable[size];
        }
    };

    public MemberVO$$Parcelable(MemberVO value) {
        super(value);
    }

    public MemberVO$$Parcelable(Parcel parcel) {
        // The base constructor fills this empty instance, or drops it on a -1 marker.
        super(parcel, new MemberVO());
    }
}

/*
 * BinderMemberVO adds no fields to the shared layout, so a parcel carries only its objectId and
 * itemId.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parceler wrapper for BinderMemberVO, which Parcels.wrap finds by this name.
 */
public class BinderMemberVO$$Parcelable extends ObjectItemVOParcelable<BinderMemberVO> {

    /**
     * Android uses CREATOR to rebuild the wrapper from a parcel; every rebuild fills a new
     * BinderMemberVO.
     */
    public static final Parcelable.Creator<BinderMemberVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderMemberVO$$Parcelable>() {
        @Override
        public BinderMemberVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderMemberVO$$Parcelable(parcel);
        }

        @Override
        public BinderMemberVO$$Parcelable[] newArray(int size) {
            return new BinderMemberVO$$Parcelable[size];
        }
    };

    public BinderMemberVO$$Parcelable(BinderMemberVO value) {
        super(value);
    }

    public BinderMemberVO$$Parcelable(Parcel parcel) {
        // The base constructor fills this empty instance, or drops it when the marker says null.
        super(parcel, new BinderMemberVO());
    }
}

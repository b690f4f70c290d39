/*
 * BinderFolderVO adds no fields to the shared layout, so only its objectId and itemId survive
 * being parcelled.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parceler wrapper for BinderFolderVO, which Parcels.wrap finds by this name.
 */
public class BinderFolderVO$$Parcelable extends ObjectItemVOParcelable<BinderFolderVO> {

    /**
     * Android looks up CREATOR by name to rebuild the wrapper; each call fills a new
     * BinderFolderVO.
     */
    public static final Parcelable.Creator<BinderFolderVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderFolderVO$$Parcelable>() {
        @Override
        public BinderFolderVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderFolderVO$$Parcelable(parcel);
        }

        @Override
        public BinderFolderVO$$Parcelable[] newArray(int size) {
            return new BinderFolderVO$$Parcelable[size];
        }
    };

    public BinderFolderVO$$Parcelable(BinderFolderVO value) {
        super(value);
    }

    public BinderFolderVO$$Parcelable(Parcel parcel) {
        // The base constructor fills this empty value, or drops it when the marker says null.
        super(parcel, new BinderFolderVO());
    }
}

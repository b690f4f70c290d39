/*
 * Base for every wrapper here. writeToParcel writes the marker, then the ids, then calls
 * writeFields. The parcel constructor reads them back in the same order, calling readFields last.
 * A subclass overrides both hooks or neither. getParcel hands the wrapped value back to
 * Parcels.unwrap.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

/**
 * What the Parceler wrappers of the ObjectItemVO types share (see UserObjectVO$$Parcelable): a
 * marker int, -1 for null, then objectId and itemId, then the fields a subclass adds.
 */
abstract class ObjectItemVOParcelable<T extends ObjectItemVO> implements Parcelable, ParcelWrapper<T> {

    private final T value;

    ObjectItemVOParcelable(T value) {
        this.value = value;
    }

    /**
     * Reads into empty, which the wrapper of each type creates.
     */
    ObjectItemVOParcelable(Parcel parcel, T empty) {
        // Only -1 means null; writeToParcel writes 1 for a value, and any other marker is read as
        // one.
        if (parcel.readInt() == -1) {
            value = null;
        } else {
            empty.setObjectId(parcel.readString());
            empty.setItemId(parcel.readString());
            // Runs after the two ids, as writeFields does when writing. If a subclass reads in a
            // different order than it writes, every later value is read wrong.
            readFields(parcel, empty);
            value = empty;
        }
    }

    /**
     * Reads what writeFields wrote, in the same order.
     */
    void readFields(Parcel parcel, T value) {
    }

    void writeFields(Parcel parcel, T value) {
    }

    @Override
    public T getParcel() {
        return value;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (value == null) {
            // A null value writes only the marker and no ids.
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeString(value.getObjectId());
            parcel.writeString(value.getItemId());
            writeFields(parcel, value);
        }
    }

    @Override
    public int describeContents() {
        // The parcel holds only strings and ints, with no file descriptors, so there are no
        // special contents to report.
        return 0;
    }
}

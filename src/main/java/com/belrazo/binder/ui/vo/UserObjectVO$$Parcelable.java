/*
 * Lets a UserObjectVO travel through an Android Parcel by wrapping it. writeToParcel writes an int
 * marker, -1 for null and 1 otherwise, followed by the item id and then the object id as strings.
 * The Parcel constructor reads them back in the same order into a new UserObjectVO. CREATOR is the
 * static field Android uses to rebuild instances, and getParcel exposes the wrapped value through
 * Parceler's ParcelWrapper.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class UserObjectVO$$Parcelable
    implements Parcelable, ParcelWrapper
{

    public static final ParcelableCreator CREATOR = new ParcelableCreator();
    private UserObjectVO userObject$$0;

    @Override
    public Object getParcel()
    {
        return getUserObject();
    }

    public UserObjectVO$$Parcelable(Parcel parcel)
    {
        UserObjectVO userobjectvo;
        // Any marker other than -1 counts as present, so the string reads that follow must mirror
        // writeUserObject's order exactly or the two ids swap.
        if(parcel.readInt() == -1)
            userobjectvo = null;
        else
            userobjectvo = readUserObject(parcel);
        userObject$$0 = userobjectvo;
    }

    public UserObjectVO$$Parcelable(UserObjectVO userobjectvo)
    {
        userObject$$0 = userobjectvo;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        if(userObject$$0 == null)
        {
            parcel.writeInt(-1);
        } else
        {
            parcel.writeInt(1);
            writeUserObject(userObject$$0, parcel, i);
        }
    }

    private UserObjectVO readUserObject(Parcel parcel)
    {
        UserObjectVO userobjectvo = new UserObjectVO();
        userobjectvo.setItemId(parcel.readString());
        userobjectvo.setObjectId(parcel.readString());
        return userobjectvo;
    }

    private void writeUserObject(UserObjectVO userobjectvo, Parcel parcel, int i)
    {
        parcel.writeString(userobjectvo.getItemId());
        // Only these two ids are written, so no other state of the object survives the parcel
        // round trip.
        parcel.writeString(userobjectvo.getObjectId());
    }

    @Override
    public int describeContents()
    {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    public UserObjectVO getUserObject()
    {
        return userObject$$0;
    }

    public static final class ParcelableCreator
        implements Parcelable.Creator
    {

        @Override
        public Object createFromParcel(Parcel parcel)
        {
            return fromParcel(parcel);
        }

        @Override
        public Object[] newArray(int i)
        {
            return newParcelableArray(i);
        }

        public UserObjectVO$$Parcelable fromParcel(Parcel parcel)
        {
            return new UserObjectVO$$Parcelable(parcel);
        }

        public UserObjectVO$$Parcelable[] newParcelableArray(int size)
        {
            // Returns an array of nulls of the requested size, as Parcelable.Creator requires.
            return new UserObjectVO$$Parcelable[size];
        }
    }

}

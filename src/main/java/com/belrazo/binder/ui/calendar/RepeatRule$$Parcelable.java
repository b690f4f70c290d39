/*
 * Lets a RepeatRule travel in an Intent or Bundle. writeToParcel flattens the wrapped rule field
 * by field, and CREATOR rebuilds it through the Parcel constructor, which must read the same
 * fields in the same order. getParcel hands the rule back out.
 */
package com.belrazo.binder.ui.calendar;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

import java.util.Date;

/**
 * Parceler wrapper for RepeatRule, which Parcels.wrap finds by this name. It writes a null marker,
 * then frequency, interval, selected days, end type and the end date (-1 for none).
 */
public class RepeatRule$$Parcelable
    implements Parcelable, ParcelWrapper
{

    public static final ParcelableCreator CREATOR = new ParcelableCreator();
    private RepeatRule repeatRule$$0;

    @Override
    public Object getParcel()
    {
        return repeatRule$$0;
    }

    public RepeatRule$$Parcelable(Parcel parcel)
    {
        RepeatRule rule = null;
        // Any marker other than -1 means a rule follows; writeToParcel writes 1.
        if(parcel.readInt() != -1)
        {
            // The end type given here is replaced by setEndType three lines on, so only the
            // parceled value remains.
            rule = new RepeatRule(parcel.readInt(), 0);
            rule.setInterval(parcel.readInt());
            rule.setSelectDays(parcel.createStringArrayList());
            rule.setEndType(parcel.readInt());
            long end = parcel.readLong();
            rule.setEndDate(end == -1L ? null : new Date(end));
        }
        repeatRule$$0 = rule;
    }

    public RepeatRule$$Parcelable(RepeatRule rule)
    {
        repeatRule$$0 = rule;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        if(repeatRule$$0 == null)
        {
            parcel.writeInt(-1);
        } else
        {
            parcel.writeInt(1);
            parcel.writeInt(repeatRule$$0.getFreqType());
            parcel.writeInt(repeatRule$$0.getInterval());
            // writeStringList and createStringArrayList form a pair, so a null day list is read
            // back as null.
            parcel.writeStringList(repeatRule$$0.getSelectDays());
            parcel.writeInt(repeatRule$$0.getEndType());
            // A missing end date is written as -1 and read back as null.
            parcel.writeLong(repeatRule$$0.getEndDate() == null ? -1L : repeatRule$$0.getEndDate().getTime());
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final class ParcelableCreator
        implements Parcelable.Creator
    {

        @Override
        public Object createFromParcel(Parcel parcel)
        {
            return new RepeatRule$$Parcelable(parcel);
        }

        @Override
        public Object[] newArray(int size)
        {
            return new RepeatRule$$Parcelable[size];
        }
    }

}

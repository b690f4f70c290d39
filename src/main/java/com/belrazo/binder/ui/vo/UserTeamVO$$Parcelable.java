/*
 * Wraps a UserTeamVO so it can be written to and read from an Android Parcel. The wire form is an
 * int marker, -1 when the wrapped value is null and 1 otherwise, then the item id and object id
 * strings. Reading rebuilds a new UserTeamVO with the same field order. CREATOR is the static
 * entry point Android uses to unmarshal, and getParcel returns the wrapped team for Parceler's
 * ParcelWrapper.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class UserTeamVO$$Parcelable
    implements Parcelable, ParcelWrapper
{

    public static final ParcelableCreator CREATOR = new ParcelableCreator();
    private UserTeamVO userTeam$$0;

    @Override
    public Object getParcel()
    {
        return getUserTeam();
    }

    public UserTeamVO$$Parcelable(Parcel parcel)
    {
        UserTeamVO userteamvo;
        // Only -1 means null; any other marker leads to two string reads, which must come in the
        // same order writeUserTeam uses.
        if(parcel.readInt() == -1)
            userteamvo = null;
        else
            userteamvo = readUserTeam(parcel);
        userTeam$$0 = userteamvo;
    }

    public UserTeamVO$$Parcelable(UserTeamVO userteamvo)
    {
        userTeam$$0 = userteamvo;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        if(userTeam$$0 == null)
        {
            parcel.writeInt(-1);
        } else
        {
            parcel.writeInt(1);
            writeUserTeam(userTeam$$0, parcel, i);
        }
    }

    private UserTeamVO readUserTeam(Parcel parcel)
    {
        UserTeamVO userteamvo = new UserTeamVO();
        userteamvo.setItemId(parcel.readString());
        userteamvo.setObjectId(parcel.readString());
        return userteamvo;
    }

    private void writeUserTeam(UserTeamVO userteamvo, Parcel parcel, int i)
    {
        parcel.writeString(userteamvo.getItemId());
        // Item id is written before object id, and readUserTeam reads them in that order.
        parcel.writeString(userteamvo.getObjectId());
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are carried, so this is zero.
        return 0;
    }

    public UserTeamVO getUserTeam()
    {
        return userTeam$$0;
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

        public UserTeamVO$$Parcelable fromParcel(Parcel parcel)
        {
            return new UserTeamVO$$Parcelable(parcel);
        }

        public UserTeamVO$$Parcelable[] newParcelableArray(int size)
        {
            // Array slots start null; Android fills them when it unmarshals an array.
            return new UserTeamVO$$Parcelable[size];
        }
    }

}

/*
 * Presents one meet participant backed by a SessionRoster. The participant, unique and org ids are
 * copied at construction. The state, media status and update type are read from the roster on each
 * call, so they follow later roster changes. Roster enum values become SDK enum values by ordinal.
 * Only the roster's item id and object id go into a Parcel, and the restored object wraps a new
 * SessionRoster built from those two ids with a null first argument.
 */
package com.belrazo.sdk.meet.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.meetsdk.MeetRoster;
import com.belrazo.sdk.meet.model.MeetParticipant;

public class MeetParticipantImpl implements MeetParticipant {

    public static final Parcelable.Creator<MeetParticipantImpl> CREATOR = new Parcelable.Creator<MeetParticipantImpl>() {
        @Override
        public MeetParticipantImpl createFromParcel(Parcel source) {
            return readParticipant(source);
        }

        @Override
        public MeetParticipantImpl[] newArray(int size) {
            return newParticipantArray(size);
        }

        // Reads the item id and then the object id, in the order writeToParcel writes them.
        public MeetParticipantImpl readParticipant(Parcel in) {
            final String itemId = in.readString();
            final String objectId = in.readString();

            SessionRoster sessionRoster = new SessionRoster(null, itemId, objectId);
            return new MeetParticipantImpl(sessionRoster);
        }

        public MeetParticipantImpl[] newParticipantArray(int size) {
            return new MeetParticipantImpl[size];
        }
    };

    private final String participantId;
    private final String uniqueId;
    private final String orgId;
    private MeetParticipantState state;
    private final SessionRoster sessionRoster;

    public MeetParticipantImpl(SessionRoster roster) {
        this.participantId = roster.getId();
        this.uniqueId = roster.getUniqueId();
        this.orgId = roster.getGroupId();
        // Maps by ordinal: the nth InviteResponse constant is passed as n to
        // MeetParticipantState.valueOf, so reordering either enum changes the mapping. A null
        // invite response makes ordinal() throw NullPointerException here.
        this.state = MeetParticipantState.valueOf(roster.getInviteResponse().ordinal());
        this.sessionRoster = roster;
    }

    @Override
    public String getParticipantId() {
        return participantId;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getOrgId() {
        return orgId;
    }

    @Override
    public MeetParticipantState getState() {
        // Derives the state from the roster again on each call with the same ordinal mapping, so
        // it reflects the roster's current invite response.
        return MeetParticipantState.valueOf(sessionRoster.getInviteResponse().ordinal());
    }

    @Override
    public boolean isInVoIP() {
        return sessionRoster.isInVoipSession();
    }

    @Override
    public boolean isVoipMuted() {
        return sessionRoster.isVoipMuted();
    }

    @Override
    public boolean isInVideo() {
        return sessionRoster.isInVideoSession();
    }

    @Override
    public boolean isCameraOn() {
        // Only InCameraOn counts as on; every other camera state returns false.
        return sessionRoster.getCameraStatus() == MeetRoster.CameraState.InCameraOn;
    }

    @Override
    public boolean isInTelephony() {
        return sessionRoster.isInTelephonySession();
    }

    @Override
    public boolean isPureTelephony() {
        return sessionRoster.isPureTelephony();
    }

    @Override
    public boolean isTelephonyMuted() {
        return sessionRoster.isTelephoneMuted();
    }

    @Override
    public MeetParticipantUpdateType getUpdateType() {
        // Uses the same ordinal mapping as the state, applied to the roster's update type.
        return MeetParticipantUpdateType.valueOf(sessionRoster.getUpdateType().ordinal());
    }

    public SessionRoster getSessionRoster() {
        return sessionRoster;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final MeetParticipantImpl participant = (MeetParticipantImpl) o;
        // Equality and hashCode rest on the roster alone, so the copied ids play no part in them.
        return sessionRoster.equals(participant.sessionRoster);
    }

    @Override
    public int hashCode() {
        return sessionRoster.hashCode();
    }

    @Override
    public String toString() {
        // Prints only the unique id and participant id, under the label User{...}.
        return "User{" + "mUniqueID='" + uniqueId + '\'' + ", mParticipantId='" + participantId
                + '\'' + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionRoster.getItemId());
        dest.writeString(sessionRoster.getObjectId());
    }
}

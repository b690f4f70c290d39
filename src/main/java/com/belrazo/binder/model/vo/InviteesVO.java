/*
 * Carries invite recipients between Android components as a Parcelable. writeToParcel writes five
 * nullable collections, and the Parcel constructor, which CREATOR calls, reads them back in the
 * same order.
 */
package com.belrazo.binder.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The people an invite goes to: e-mail addresses, user ids, unique ids, team ids, and unique ids
 * grouped by org id for members of other orgs. Unset lists stay null.
 */
public class InviteesVO implements Parcelable {

    /**
     * Bundle and intent key the invitees travel under.
     */
    public static final String KEY = "invitee_vo";

    private List<String> emails;
    private List<String> userIds;
    private List<String> uniqueIds;
    private List<String> teamIds;
    /**
     * Maps an org id to its unique ids. A null list set here comes back from a parcel as an empty
     * list.
     */
    private Map<String, List<String>> orgUniqueIds;

    public InviteesVO() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A change on one side must be
     * mirrored on the other, or later fields are read from the wrong position.
     */
    protected InviteesVO(Parcel in) {
        emails = in.createStringArrayList();
        userIds = in.createStringArrayList();
        uniqueIds = in.createStringArrayList();
        teamIds = in.createStringArrayList();
        // -1 marks a null map, so a map that was never set stays null after the round trip.
        int orgCount = in.readInt();
        // Zero builds an empty map. A positive count reads that many key-and-list pairs: for
        // example, 1 reads one org id, then its list.
        if (orgCount >= 0) {
            orgUniqueIds = new HashMap<>();
            for (int i = 0; i < orgCount; i++) {
                String orgId = in.readString();
                // The rebuilt map is a HashMap, so org order after the round trip may differ from
                // that of the map written.
                orgUniqueIds.put(orgId, in.createStringArrayList());
            }
        }
    }

    public List<String> getEmails() {
        return emails;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    public List<String> getUniqueIds() {
        return uniqueIds;
    }

    public void setUniqueIds(List<String> uniqueIds) {
        this.uniqueIds = uniqueIds;
    }

    public List<String> getTeamIds() {
        return teamIds;
    }

    public void setTeamIds(List<String> teamIds) {
        this.teamIds = teamIds;
    }

    /**
     * Unique ids of members of other orgs, keyed by their org id.
     */
    public Map<String, List<String>> getOrgUniqueIds() {
        return orgUniqueIds;
    }

    public void setOrgUniqueIds(Map<String, List<String>> orgUniqueIds) {
        this.orgUniqueIds = orgUniqueIds;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(emails);
        dest.writeStringList(userIds);
        dest.writeStringList(uniqueIds);
        dest.writeStringList(teamIds);
        if (orgUniqueIds == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(orgUniqueIds.size());
            for (Map.Entry<String, List<String>> entry : orgUniqueIds.entrySet()) {
                dest.writeString(entry.getKey());
                // Writing a null list as empty keeps every key paired with a list for the reader;
                // the null itself is not restored.
                dest.writeStringList(entry.getValue() == null ? new ArrayList<String>() : entry.getValue());
            }
        }
    }

    public static final Creator<InviteesVO> CREATOR = new Creator<InviteesVO>() {
        @Override
        public InviteesVO createFromParcel(Parcel in) {
            return new InviteesVO(in);
        }

        @Override
        public InviteesVO[] newArray(int size) {
            return new InviteesVO[size];
        }
    };
}

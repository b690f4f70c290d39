/*
 * Presents a meet as a snapshot read from a Board. The constructor copies the id, topic, host,
 * times, recording data, agenda, url and the accepted, missed and recurring flags, so those
 * getters keep the values of that moment. Members, the call flag, tags, the declined check and
 * isMeetEnded read the Board on each call instead. Only the Board's item id and object id go into
 * a Parcel, and the restored object is built from a new Board carrying just those two ids.
 * Equality and hash code come from the Board alone.
 */
package com.belrazo.sdk.meet.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.KeyValue;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.sdk.common.impl.DataMapper;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetDetail;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeetImpl implements Meet {

    public static final Parcelable.Creator<MeetImpl> CREATOR = new Parcelable.Creator<MeetImpl>() {
        @Override
        public MeetImpl createFromParcel(Parcel source) {
            return readMeet(source);
        }

        @Override
        public MeetImpl[] newArray(int size) {
            return newMeetArray(size);
        }

        // Reads the item id and then the object id, the same order writeToParcel writes them. The
        // constructor then runs on a Board that has only these two ids set, so every other
        // snapshot field takes whatever such a Board reports.
        public MeetImpl readMeet(Parcel in) {
            final String itemId = in.readString();
            final String objectId = in.readString();

            Board userBinder = new Board();
            userBinder.setItemId(itemId);
            userBinder.setObjectId(objectId);
            return new MeetImpl(userBinder);
        }

        public MeetImpl[] newMeetArray(int size) {
            return new MeetImpl[size];
        }
    };
    private final Board userBinder;
    private final String id;
    private final String topic;
    private final User host;
    private final boolean inProgress;
    private final boolean missed;
    /**
     * This is the one non-final field; it starts false and is set only through setMeetEnded.
     */
    private boolean meetEnded;
    private final boolean accepted;
    private final String agenda;
    private final String meetRecordingUrl;
    private final String meetUrl;
    private final String meetRecordingName;
    private final boolean recurrentMeet;
    private final long startTime;
    private final long endTime;
    private final long scheduleStartTime;
    private final long scheduleEndTime;

    public MeetImpl(Board userBinder) {
        this.id = userBinder.getMeetSessionKey();
        this.topic = userBinder.getName();
        this.host = new UserImpl(userBinder.getBinder().getOwner());
        this.inProgress = userBinder.isMeetStarted();
        this.startTime = userBinder.getStartTime();
        this.endTime = userBinder.getEndTime();
        this.scheduleStartTime = userBinder.getScheduledStartTime();
        this.scheduleEndTime = userBinder.getScheduledEndTime();

        String url = null;
        String name = null;
        // When the Board has no recording, both the recording url and its display name stay null.
        final Resource meetRecord = userBinder.getMeetRecord();
        if (meetRecord != null) {
            url = meetRecord.getUrl();
            name = meetRecord.getDisplayName();
        }

        this.meetRecordingUrl = url;
        this.recurrentMeet = userBinder.isRecurringMeet();
        // Accepted is the negation of BinderUtils.isMeetJoinable, so a meet that helper reports as
        // joinable reads as not accepted.
        this.accepted = !BinderUtils.isMeetJoinable(userBinder);
        this.agenda = userBinder.getMeetAgenda();
        this.meetUrl = userBinder.getMeetUrl();
        this.meetRecordingName = name;
        this.missed = checkMissed(userBinder);
        this.userBinder = userBinder;
    }

    @Override
    public MeetDetail getMeetDetail() {
        // Each call builds a new MeetDetailImpl, which takes interactors from InteractorFactory at
        // construction and releases them only in its cleanup().
        return new MeetDetailImpl(this);
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public User getHost() {
        return host;
    }

    @Override
    public boolean isInProgress() {
        return inProgress;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public long getScheduleStartTime() {
        return scheduleStartTime;
    }

    @Override
    public long getScheduleEndTime() {
        return scheduleEndTime;
    }

    @Override
    public List<User> getMembers() {
        // Unlike the copied fields, members and the call flag below are read from the Board on
        // each call.
        return DataMapper.getMembersFromUserBinder(getUserBinder());
    }

    @Override
    public boolean isUCMeet() {
        return getUserBinder().hasCallFlag();
    }

    @Override
    public boolean isRecurrentMeet() {
        return recurrentMeet;
    }

    @Override
    public boolean isAccepted() {
        return accepted;
    }

    @Override
    public String getMeetUrl() {
        return meetUrl;
    }

    @Override
    public String getMeetRecordingName() {
        return meetRecordingName;
    }

    @Override
    public String getAgenda() {
        return agenda;
    }

    @Override
    public String getMeetRecordingUrl() {
        return meetRecordingUrl;
    }

    @Override
    public boolean isMissed() {
        return missed;
    }

    @Override
    public Map<String, String> getTags() {
        Log.i("Meet", "getTags() called.");
        // Keys that start with "API_" lose that prefix: "API_color" becomes "color" because
        // indexOf returns 0 and the substring starts at 4. Other keys are kept as they are.
        // Entries with a null key or value are skipped, and when two tags end up with the same
        // key, such as "API_x" and "x", the later one in the list wins.
        Map<String, String> tagsMap = new HashMap<>();
        List<KeyValue> binderTagList = userBinder.getTags();
        for (KeyValue tag : binderTagList) {
            try {
                String tagName = tag.getKey();
                if (tagName != null && tagName.startsWith("API_")) {
                    tagName = tagName.substring(tagName.indexOf("API_") + 4);
                }
                String tagValue = tag.getValue();
                if (tagName != null && tagValue != null) {
                    tagsMap.put(tagName, tagValue);
                }
            } catch (NullPointerException e) {
                // A NullPointerException while reading one tag is logged and only that tag is
                // skipped; the loop goes on with the rest.
                Log.e("Meet", e.toString());
            }
        }
        return tagsMap;
    }

    @Override
    public boolean isDeclined() {
        // All four conditions must hold: ended by either the local flag or the Board, a call flag,
        // exactly one member in total, and the Board reporting isOwner().
        return isMeetEnded() && userBinder.hasCallFlag() && userBinder.getTotalMembers() == 1 && userBinder.isOwner();
    }

    private boolean checkMissed(Board userBinder) {
        return userBinder.getAccessType() == 0 && userBinder.getStatus() == 10;
    }

    public Board getUserBinder() {
        return userBinder;
    }

    public void setMeetEnded(boolean meetEnded) {
        this.meetEnded = meetEnded;
    }

    public boolean isMeetEnded() {
        // The local flag can only add to the Board's own state: setMeetEnded(false) cannot make
        // this return false once the Board reports the meet ended.
        return meetEnded || getUserBinder().isMeetEnded();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        if (!(obj instanceof MeetImpl)) return false;

        final MeetImpl other = (MeetImpl) obj;
        // Two instances built from equal Boards are equal even when their meetEnded flags differ,
        // and hashCode agrees because it uses the same Board.
        return userBinder.equals(other.userBinder);
    }

    @Override
    public int hashCode() {
        return userBinder.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the item id and then the object id; readMeet must read them in this order.
        dest.writeString(userBinder.getItemId());
        dest.writeString(userBinder.getObjectId());
    }
}

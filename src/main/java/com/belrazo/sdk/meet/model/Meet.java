package com.belrazo.sdk.meet.model;

import android.os.Parcelable;

import com.belrazo.sdk.common.model.User;

import java.util.List;
import java.util.Map;

/**
 * Extends Parcelable so a meet can be put into an Intent or Bundle and rebuilt on the other side.
 * Every implementation must therefore provide writeToParcel and a CREATOR field. There are two
 * pairs of times: getStartTime and getEndTime for the meet itself, and getScheduleStartTime and
 * getScheduleEndTime for its schedule. Keep the pairs separate when changing a model.
 */
public interface Meet extends Parcelable {
    /**
     * Get the meet id
     *
     * @return id of the meet
     */
    String getID();

    /**
     * Get the title/topic of the meet
     *
     * @return The title/topic of the meet
     */
    String getTopic();

    /**
     * Get the agenda of the meet
     *
     * @return The agenda of the meet
     */
    String getAgenda();

    /**
     * Get the tags of the meet
     *
     * @return The tags of the meet
     */
    Map<String, String> getTags();

    /**
     * URL of the meeting for join.
     */
    String getMeetUrl();

    /**
     * Get the start time of the meet
     *
     * @return Start time of meet
     */
    long getStartTime();

    /**
     * Get the end time of the meet
     *
     * @return End time of meet
     */
    long getEndTime();

    /**
     * Start time of the schedule meet.
     */
    long getScheduleStartTime();

    /**
     * End time of the schedule meet.
     */
    long getScheduleEndTime();

    /**
     * Check if the meeting is a missed meet
     *
     * @return true, if the meeting is a missed meet, else false
     */
    boolean isMissed();

    /**
     * Check if the current user has accepted the meet
     *
     * @return true, if the current user has accepted the meet, else false
     */
    boolean isAccepted();

    /**
     * Check if the current user has declined the meet
     *
     * @return true, if the current user has declined the meet, else false
     */
    boolean isDeclined();

    /**
     * Check if the meeting is in progress
     *
     * @return true, if the meeting is in progress, else false
     */
    boolean isInProgress();

    /**
     * Get the recording name of the meet
     *
     * @return recording name
     */
    String getMeetRecordingName();

    /**
     * Get the recording url of the meet
     *
     * @return recording Url
     */
    String getMeetRecordingUrl();

    /**
     * Get the host of the meet
     *
     * @return the host user
     */
    User getHost();

    /**
     * Get the members added to the meet
     *
     * @return List of the member users
     */
    List<User> getMembers();

    /**
     * @return the flag is recurrent meeting.
     */
    boolean isRecurrentMeet();

    /**
     * get the MeetDetail, if the meet is UC meet, then it will contains the UC information.
     *
     * @return the MeetDetail of the meet.
     */
    MeetDetail getMeetDetail();

    /**
     * @return the flag if the meeting is a UC meeting.
     */
    boolean isUCMeet();
}

/*
 * Holds the per-session switches and display values for a meet screen as plain mutable fields.
 * Each field gets a default at its declaration and is read or replaced through a getter and setter
 * pair. Setters store the value as given, with no checks and no coupling between related switches,
 * and nothing here is synchronized. The one exception to plain storage is setMapType, which
 * forwards to a ChatConfigHelper instead of keeping the value. The extra add-file entries list
 * starts as null and is shared by reference, not copied.
 */
package com.belrazo.sdk.meet.controller;

import android.graphics.Color;

import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatConfigHelper;

import java.util.ArrayList;
import java.util.List;

public class MeetSessionConfig {

    /**
     * Audio defaults are telephony and VoIP on, auto-join and joining muted off. These are
     * independent fields, so auto-join can be set true while VoIP is false, and both values are
     * kept as set.
     */
    private boolean mTelephonyEnabled = true;
    private boolean mVoIPEnabled = true;
    private boolean mAutoJoinVoIPEnabled = false;
    private boolean mAttendeeJoinVoIPMutedEnabled = false;
    /**
     * The three unmute switches default to attendee on, host off and presenter off. The class
     * requires no particular combination, so all three may be true or false at once.
     */
    private boolean mUnmuteByAttendeeEnabled = true;
    private boolean mUnmuteByHostEnabled = false;
    private boolean mUnmuteByPresenterEnabled = false;

    /**
     * Video defaults are video and attendee camera activation on, auto-start off; like the audio
     * switches, none of these is checked against the others.
     */
    private boolean mVideoEnabled = true;
    private boolean mActivateCameraByAttendeeEnabled = true;
    private boolean mAutoStartVideoEnabled = false;

    // support recording
    private boolean mRecordingEnabled = true;
    // support auto recording
    private boolean mAutoRecordingEnabled = false;
    private boolean mInviteParticipantEnabled = true;
    // support save meet files
    private boolean mSaveMeetFilesEnabled = true;
    // support clip screen
    private boolean mClipMeetScreenEnabled = true;
    /**
     * This add-file switch is separate from extraAddFileEntries, which is neither cleared nor
     * checked when this is false.
     */
    private boolean mAddFileEnabled = true;

    // support show meet id
    private boolean mMeetIDEnabled = true;
    // support minimize the view
    private boolean mMinimizeViewEnabled = true;

    private boolean mMeetLinkEnabled = true;
    private boolean mProximityMonitoringEnabled = true;
    // meet background color
    private int mMeetBackgroundColor = Color.rgb(255, 255, 255);

    /**
     * Both location switches default to off and are stored independently, so auto-sharing the host
     * location can be true while location is false.
     */
    private boolean mAutoShareHostLocation = false;
    private boolean mLocationEnabled = false;

    private boolean mAnnotationEnabled = true;
    /**
     * Defaults to -1 and is a separate field from the annotation on/off switch; the setter stores
     * any int unchanged.
     */
    private int mAnnotationToolsConfig = -1;

    private boolean mChatEnabled = true;
    /**
     * Has no initializer, so this is null until setExtraAddFileEntries is called. The same list
     * reference is kept and returned, so later changes the caller makes to that list are seen
     * through the getter.
     */
    private List<ChatConfig.AddFileEntry>  extraAddFileEntries;


    public boolean isTelephonyEnabled() {
        return mTelephonyEnabled;
    }

    public void setTelephonyEnabled(boolean enabled) {
        mTelephonyEnabled = enabled;
    }

    public boolean isVoIPEnabled() {
        return mVoIPEnabled;
    }

    public void setVoIPEnabled(boolean enabled) {
        mVoIPEnabled = enabled;
    }

    public boolean isAutoJoinVoIPEnabled() {
        return mAutoJoinVoIPEnabled;
    }

    public void setAutoJoinVoIPEnabled(boolean enabled) {
        mAutoJoinVoIPEnabled = enabled;
    }

    public boolean isAttendeeJoinVoIPMutedEnabled() {
        return mAttendeeJoinVoIPMutedEnabled;
    }

    public void setAttendeeJoinVoIPMutedEnabled(boolean enabled) {
        mAttendeeJoinVoIPMutedEnabled = enabled;
    }

    public boolean isUnmuteByAttendeeEnabled() {
        return mUnmuteByAttendeeEnabled;
    }

    public void setUnmuteByAttendeeEnabled(boolean enabled) {
        mUnmuteByAttendeeEnabled = enabled;
    }

    public boolean isUnmuteByHostEnabled() {
        return mUnmuteByHostEnabled;
    }

    public void setUnmuteByHostEnabled(boolean enabled) {
        mUnmuteByHostEnabled = enabled;
    }

    public boolean isUnmuteByPresenterEnabled() {
        return mUnmuteByPresenterEnabled;
    }

    public void setUnmuteByPresenterEnabled(boolean enabled) {
        mUnmuteByPresenterEnabled = enabled;
    }

    public boolean isVideoEnabled() {
        return mVideoEnabled;
    }

    public void setVideoEnabled(boolean enabled) {
        mVideoEnabled = enabled;
    }

    public boolean isActivateCameraByAttendeeEnabled() {
        return mActivateCameraByAttendeeEnabled;
    }

    public void setActivateCameraByAttendeeEnabled(boolean enabled) {
        mActivateCameraByAttendeeEnabled = enabled;
    }

    public boolean isAutoStartVideoEnabled() {
        return mAutoStartVideoEnabled;
    }

    public void setAutoStartVideoEnabled(boolean enabled) {
        mAutoStartVideoEnabled = enabled;
    }

    // Feature: support recording
    public boolean isRecordingEnabled() {
        return mRecordingEnabled;
    }

    public void setRecordingEnabled(boolean enabled) {
        mRecordingEnabled = enabled;
    }

    // Feature: support auto recording
    public boolean isAutoRecordingEnabled() {
        return mAutoRecordingEnabled;
    }

    public void setAutoRecordingEnabled(boolean enabled) {
        mAutoRecordingEnabled = enabled;
    }

    public boolean isInviteParticipantEnabled() {
        return mInviteParticipantEnabled;
    }

    public void setInviteParticipantEnabled(boolean enabled) {
        mInviteParticipantEnabled = enabled;
    }

    // Feature: support save meet files
    public boolean isSaveMeetFilesEnabled() {
        return mSaveMeetFilesEnabled;
    }

    public void setSaveMeetFilesEnabled(boolean enabled) {
        mSaveMeetFilesEnabled = enabled;
    }

    // Feature: support clip screen
    public boolean isClipMeetScreenEnabled() {
        return mClipMeetScreenEnabled;
    }

    public void setClipMeetScreenEnabled(boolean enabled) {
        mClipMeetScreenEnabled = enabled;
    }

    // Feature: support show meet id
    public boolean isMeetIDEnabled() {
        return mMeetIDEnabled;
    }

    public void setMeetIDEnabled(boolean enabled) {
        mMeetIDEnabled = enabled;
    }

    // Feature: support minimize the view
    public boolean isMinimizeViewEnabled() {
        return mMinimizeViewEnabled;
    }

    public void setMinimizeViewEnabled(boolean enabled) {
        mMinimizeViewEnabled = enabled;
    }

    public boolean isProximityMonitoringEnabled() {
        return mProximityMonitoringEnabled;
    }

    public void setProximityMonitoringEnabled(boolean proximityMonitoringEnabled) {
        mProximityMonitoringEnabled = proximityMonitoringEnabled;
    }

    /**
     * The default is opaque white from Color.rgb(255, 255, 255), which sets alpha to 255. The
     * packed int is therefore 0xFFFFFFFF and reads as -1; the setter stores any int as given.
     */
    public int getMeetBackgroundColor() {
        return mMeetBackgroundColor;
    }

    public void setMeetBackgroundColor(int meetBackgroundColor) {
        mMeetBackgroundColor = meetBackgroundColor;
    }

    public boolean isAutoShareHostLocation() {
        return mAutoShareHostLocation;
    }

    public void setAutoShareHostLocation(boolean enabled) {
        mAutoShareHostLocation = enabled;
    }

    public boolean isLocationEnabled() {
        return mLocationEnabled;
    }
    public void setLocationEnabled(boolean enabled) {
        mLocationEnabled = enabled;
    }

    /**
     * The map type is not stored in this config and does not show up in toString. Each call
     * creates a new ChatConfigHelper and hands the value to it at once, so its effect depends
     * entirely on that helper.
     */
    public void setMapType(ChatConfig.MapType mapType) {
        ChatConfigHelper chatConfigHelper = new ChatConfigHelper();
        chatConfigHelper.setMapType(mapType);
    }

    public List<ChatConfig.AddFileEntry> getExtraAddFileEntries() {
        return extraAddFileEntries;
    }

    /**
     * Accepts only an ArrayList although the field and getter use List; passing null puts the
     * field back to its default of null.
     */
    public void setExtraAddFileEntries(ArrayList<ChatConfig.AddFileEntry> extraAddFileEntries) {
        this.extraAddFileEntries = extraAddFileEntries;
    }

    public boolean isAddFileEnabled() {
        return mAddFileEnabled;
    }

    public void setAddFileEnabled(boolean enabled) {
        mAddFileEnabled = enabled;
    }

    public int getAnnotationToolsConfig() {
        return mAnnotationToolsConfig;
    }

    public void setAnnotationToolsConfig(int config) {
        mAnnotationToolsConfig = config;
    }

    public boolean isChatEnabled() {
        return mChatEnabled;
    }

    public void setChatEnabled(boolean chatEnabled) {
        mChatEnabled = chatEnabled;
    }

    public boolean isAnnotationEnabled() {
        return mAnnotationEnabled;
    }

    public void setAnnotationEnabled(boolean annotationEnabled) {
        mAnnotationEnabled = annotationEnabled;
    }

    public boolean isMeetLinkEnabled() {
        return mMeetLinkEnabled;
    }

    public void setMeetLinkEnabled(boolean enabled) {
        mMeetLinkEnabled = enabled;
    }

    @Override
    public String toString() {
        // Builds a one-line dump of name=value pairs, separated by commas and wrapped in
        // MeetSessionConfig{...}. The pair order follows this expression rather than field
        // declaration order, and the color prints as a signed int, for example -1 for the default
        // white.
        return "MeetSessionConfig{"
                + "mTelephonyEnabled=" + mTelephonyEnabled
                + ", mVoIPEnabled=" + mVoIPEnabled
                + ", mAutoJoinVoIPEnabled=" + mAutoJoinVoIPEnabled
                + ", mAttendeeJoinVoIPMutedEnabled=" + mAttendeeJoinVoIPMutedEnabled
                + ", mUnmuteByAttendeeEnabled=" + mUnmuteByAttendeeEnabled
                + ", mUnmuteByHostEnabled=" + mUnmuteByHostEnabled
                + ", mUnmuteByPresenterEnabled=" + mUnmuteByPresenterEnabled
                + ", mVideoEnabled=" + mVideoEnabled
                + ", mActivateCameraByAttendeeEnabled=" + mActivateCameraByAttendeeEnabled
                + ", mRecordingEnabled=" + mRecordingEnabled
                + ", mAutoRecordingEnabled=" + mAutoRecordingEnabled
                + ", mInviteParticipantEnabled=" + mInviteParticipantEnabled
                + ", mSaveMeetFilesEnabled=" + mSaveMeetFilesEnabled
                + ", mMeetIDEnabled=" + mMeetIDEnabled
                + ", mClipMeetScreenEnabled=" + mClipMeetScreenEnabled
                + ", mMinimizeViewEnabled=" + mMinimizeViewEnabled
                + ", mMeetBackgroundColor=" + mMeetBackgroundColor
                + ", mAutoStartVideoEnabled=" + mAutoStartVideoEnabled
                + ", mProximityMonitoringEnabled=" + mProximityMonitoringEnabled
                + ", mAutoShareHostLocation=" + mAutoShareHostLocation
                + ", mAddFileEnabled=" + mAddFileEnabled
                + ", mAnnotationToolsConfig=" + mAnnotationToolsConfig
                + ", mChatEnabled=" + mChatEnabled
                + ", mMeetLinkEnabled=" + mMeetLinkEnabled
                + '}';
    }
}

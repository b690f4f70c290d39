/*
 * Holds a single lazily created PagerParams whose FlagSettings are plain public booleans for local
 * meet features. FeatureFlags reads some of them, such as shareScreenEnabled, meetLinkEnabled and
 * participantPanelDisabled, and combines them with meet tags and the SDK session config.
 * AppSession.getPagerParams hands out this same singleton.
 */
package com.belrazo.binder.feature;

/**
 * Local meet feature settings.
 */
public class PagerParams {
    /**
     * Assigned only by the constructor, so getFlags always returns the same mutable object, and a
     * write to its fields is seen by every later reader.
     */
    private FlagSettings flags;

    private static PagerParams instance;

    /**
     * Access the flag settings.
     *
     * @return flags
     */
    public FlagSettings getFlags() {
        return flags;
    }

    /**
     * Constructor sets default values.
     */
    public PagerParams() {
        // A direct new PagerParams() gets its own FlagSettings, separate from the one the
        // singleton holds.
        flags = new FlagSettings();
    }

    /**
     * Singleton access.
     *
     * @return flag instance
     */
    public static PagerParams getInstance() {
        // Created on the first call; later calls return the same instance.
        if (instance == null) {
            instance = new PagerParams();
        }
        return instance;
    }

    /**
     * Meet feature flags.
     */
    public static class FlagSettings {
        /**
         * These defaults hold until a caller writes a field. Most features start true, while
         * scheduleMeetEnabled, the auto-join and auto-start flags, the mute and unmute-by-host or
         * presenter flags, chatDisabled, participantPanelDisabled and hideMeetID start false.
         */
        public boolean telephonyEnabled = true;
        public boolean voiceIPEnabled = true;
        public boolean videoEnabled = true;
        public boolean shareScreenEnabled = true;
        public boolean shareDocumentEnabled = true;
        public boolean meetRecordingEnabled = true;
        /**
         * Private with no accessor, so outside this class it only shows up in toString output.
         */
        private boolean scheduleMeetEnabled = false;
        public boolean autoJoinVOIP = false;
        public boolean autoStartVideo = false;
        public boolean inviteParticipants = true;
        public boolean inviteForAttendee = true;
        public boolean inviteViaSMS = true;
        /**
         * Like scheduleMeetEnabled, this is readable only through toString.
         */
        private boolean inviteViaEmail = true;
        public boolean meetLinkEnabled = true;
        public boolean enableAnnotateOfPartcipants = true;
        /**
         * FeatureFlags decides the participant list from participantPanelDisabled, not from this
         * field.
         */
        @Deprecated
        public boolean hasParticipantsList = true;
        public boolean attendeeJoinMeetMuted = false;
        public boolean hasUnmuteForAttendee = true;
        public boolean hasVideoForAttendee = true;
        public boolean unMuteAttendeeForHostEnabled = false;
        public boolean unMuteAttendeeForPresenter = false;
        public boolean supportMeetFloatMode = true;
        public boolean clipMeetScreenEnabled = true;
        public boolean saveMeetFileEnabled = true;
        public boolean chatDisabled = false;
        /**
         * Negative sense: true hides the list. With tag 2, FeatureFlags.isParticipantListEnabled
         * returns the inverse of this field, so false here shows the list. With a set tag, a tag
         * of 0 together with false here also shows it.
         */
        public boolean participantPanelDisabled = false;
        public boolean ringCallEnabled = true;
        public boolean hideMeetID = false;

        @Override
        public String toString() {
            // Uses the commons-lang3 ToStringBuilder default style, listing every field, private
            // ones included, in the order they are appended.
            return new org.apache.commons.lang3.builder.ToStringBuilder(this)
                    .append("telephonyEnabled", telephonyEnabled)
                    .append("voiceIPEnabled", voiceIPEnabled)
                    .append("videoEnabled", videoEnabled)
                    .append("shareScreenEnabled", shareScreenEnabled)
                    .append("shareDocumentEnabled", shareDocumentEnabled)
                    .append("meetRecordingEnabled", meetRecordingEnabled)
                    .append("scheduleMeetEnabled", scheduleMeetEnabled)
                    .append("autoJoinVOIP", autoJoinVOIP)
                    .append("autoStartVideo", autoStartVideo)
                    .append("inviteParticipants", inviteParticipants)
                    .append("inviteForAttendee", inviteForAttendee)
                    .append("inviteViaSMS", inviteViaSMS)
                    .append("inviteViaEmail", inviteViaEmail)
                    .append("meetLinkEnabled", meetLinkEnabled)
                    .append("enableAnnotateOfPartcipants", enableAnnotateOfPartcipants)
                    .append("hasParticipantsList", hasParticipantsList)
                    .append("attendeeJoinMeetMuted", attendeeJoinMeetMuted)
                    .append("hasUnmuteForAttendee", hasUnmuteForAttendee)
                    .append("hasVideoForAttendee", hasVideoForAttendee)
                    .append("unMuteAttendeeForHostEnabled", unMuteAttendeeForHostEnabled)
                    .append("unMuteAttendeeForPresenter", unMuteAttendeeForPresenter)
                    .append("supportMeetFloatMode", supportMeetFloatMode)
                    .append("clipMeetScreenEnabled", clipMeetScreenEnabled)
                    .append("saveMeetFileEnabled", saveMeetFileEnabled)
                    .append("chatDisabled", chatDisabled)
                    .append("participantPanelDisabled", participantPanelDisabled)
                    .append("ringCallEnabled", ringCallEnabled)
                    .append("hideMeetID", hideMeetID)
                    .toString();
        }
    }
}

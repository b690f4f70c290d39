package com.belrazo.binder.feature;

/**
 * Local meet feature settings.
 */
public class PagerParams {
    /**
     * Set in the constructor and never reassigned, so getFlags does not return null.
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
        // The constructor is public, so extra instances can exist. FeatureFlags reads only the one
        // from getInstance.
        flags = new FlagSettings();
    }

    /**
     * Singleton access.
     *
     * @return flag instance
     */
    public static PagerParams getInstance() {
        // Created lazily and never cleared, unlike PagerView.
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
         * The fields are public and mutable. FeatureFlags reads them on every check, so a change
         * applies from the next call.
         */
        public boolean telephonyEnabled = true;
        public boolean voiceIPEnabled = true;
        public boolean videoEnabled = true;
        public boolean shareScreenEnabled = true;
        public boolean shareDocumentEnabled = true;
        public boolean meetRecordingEnabled = true;
        private boolean scheduleMeetEnabled = false;
        public boolean autoJoinVOIP = false;
        public boolean autoStartVideo = false;
        public boolean inviteParticipants = true;
        public boolean inviteForAttendee = true;
        public boolean inviteViaSMS = true;
        private boolean inviteViaEmail = true;
        public boolean meetLinkEnabled = true;
        public boolean enableAnnotateOfPartcipants = true;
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
         * True hides the participant panel when the meet tag is 0 or unset.
         */
        public boolean participantPanelDisabled = false;
        public boolean ringCallEnabled = true;
        public boolean hideMeetID = false;

        @Override
        public String toString() {
            // Lists every field, the private ones included, in declaration order.
            return new org.apache.commons.c.a.c_2(this)
                    .a("telephonyEnabled", telephonyEnabled)
                    .a("voiceIPEnabled", voiceIPEnabled)
                    .a("videoEnabled", videoEnabled)
                    .a("shareScreenEnabled", shareScreenEnabled)
                    .a("shareDocumentEnabled", shareDocumentEnabled)
                    .a("meetRecordingEnabled", meetRecordingEnabled)
                    .a("scheduleMeetEnabled", scheduleMeetEnabled)
                    .a("autoJoinVOIP", autoJoinVOIP)
                    .a("autoStartVideo", autoStartVideo)
                    .a("inviteParticipants", inviteParticipants)
                    .a("inviteForAttendee", inviteForAttendee)
                    .a("inviteViaSMS", inviteViaSMS)
                    .a("inviteViaEmail", inviteViaEmail)
                    .a("meetLinkEnabled", meetLinkEnabled)
                    .a("enableAnnotateOfPartcipants", enableAnnotateOfPartcipants)
                    .a("hasParticipantsList", hasParticipantsList)
                    .a("attendeeJoinMeetMuted", attendeeJoinMeetMuted)
                    .a("hasUnmuteForAttendee", hasUnmuteForAttendee)
                    .a("hasVideoForAttendee", hasVideoForAttendee)
                    .a("unMuteAttendeeForHostEnabled", unMuteAttendeeForHostEnabled)
                    .a("unMuteAttendeeForPresenter", unMuteAttendeeForPresenter)
                    .a("supportMeetFloatMode", supportMeetFloatMode)
                    .a("clipMeetScreenEnabled", clipMeetScreenEnabled)
                    .a("saveMeetFileEnabled", saveMeetFileEnabled)
                    .a("chatDisabled", chatDisabled)
                    .a("participantPanelDisabled", participantPanelDisabled)
                    .a("ringCallEnabled", ringCallEnabled)
                    .a("hideMeetID", hideMeetID)
                    .toString();
        }
    }
}

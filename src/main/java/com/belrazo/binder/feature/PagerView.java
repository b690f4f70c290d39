package com.belrazo.binder.feature;

import android.text.TextUtils;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.controller.MeetSessionConfig;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;

/**
 * Reads the meet tag settings. Each setting is 2 when the tag is not set,
 * 0 when it has the active value and 1 otherwise.
 */
public class PagerView {

    /**
     * Tag based settings of a meet.
     */
    public class TagSettings {
        /**
         * 2 means unset, so checks that test tag != 2 leave the decision to other sources.
         */
        public int audioCall = 2;

        public int video = 2;

        public int shareScreen = 2;

        public int shareDocument = 2;

        public int inviteParticipants = 2;

        public int inviteForAttendee = 2;

        public int annotateAttendee = 2;

        public int participantPanel = 2;

        public int autoJoinVoIP = 2;

        public int attendeeJoinVoIPMuted = 2;

        public int unmuteByAttendee = 2;

        public int activateCameraByAttendee = 2;

        public int unmuteByHost = 2;

        public int unmuteByPresenter = 2;
    }

    private TagSettings tagFlags;

    private static PagerView instance;

    public PagerView() {
    }

    /**
     * Build the tag settings flags according to the current settings of the meet
     *
     * @return meet tag settings
     */
    public TagSettings buildMeetTagFlags() {
        // Fields not set below keep 2: share screen, share document, annotate, participant panel,
        // attendee invite and attendee camera.
        TagSettings flags = new TagSettings();

        MeetSessionControllerImpl meetController = (MeetSessionControllerImpl)
                ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        // Without a controller or a configuration, every field stays 2.
        if (meetController != null && meetController.getMeetSessionConfig() != null) {
            MeetSessionConfig config = meetController.getMeetSessionConfig();
            // 0 when either telephony or VoIP is enabled.
            flags.audioCall = (config.isTelephonyEnabled() || config.isVoIPEnabled()) ? 0 : 1;
            flags.video = config.isVideoEnabled() ? 0 : 1;
            flags.inviteParticipants = config.isInviteParticipantEnabled() ? 0 : 1;
            flags.autoJoinVoIP = config.isAutoJoinVoIPEnabled() ? 0 : 1;
            flags.unmuteByAttendee = config.isUnmuteByAttendeeEnabled() ? 0 : 1;
            flags.attendeeJoinVoIPMuted = config.isAttendeeJoinVoIPMutedEnabled() ? 0 : 1;
            flags.unmuteByHost = config.isUnmuteByHostEnabled() ? 0 : 1;
            flags.unmuteByPresenter = config.isUnmuteByPresenterEnabled() ? 0 : 1;
        }
        return flags;
    }

    /**
     * Access tag flags. During an active meet, read the tag settings,
     * otherwise use the meet configuration settings.
     *
     * @return meet tag settings
     */
    public TagSettings getTagFlags() {
        TagSettings flags;
        // return value not needed here
        MeetManager.getInstance();
        if (!MeetManager.isMeetInProgress()) {
            // Outside a meet, every call returns a new object.
            flags = buildMeetTagFlags();
        } else {
            // During a meet the same object is refilled on every call, so a reference returned
            // earlier changes with later calls.
            if (tagFlags == null) {
                tagFlags = new PagerView.TagSettings();
            }
            tagFlags.audioCall = getTagSetting("MEET_WITHOUT_AUDIO");
            tagFlags.video = getTagSetting("MEET_WITHOUT_VIDEO");
            tagFlags.shareScreen = getTagSetting("MEET_WITHOUT_SHARING");
            tagFlags.shareDocument = getTagSetting("MEET_WITHOUT_SHARE_FILE");
            tagFlags.inviteParticipants = getTagSetting("MEET_WITHOUT_INVITE");
            tagFlags.annotateAttendee = getTagSetting("MEET_ATTENDEE_WITHOUT_ANNOTATE");
            tagFlags.inviteForAttendee = getTagSetting("MEET_ATTENDEE_WITHOUT_INVITE");
            // These tags count "1" as active; the rest use "0".
            tagFlags.participantPanel = getTagSetting("MEET_WITHOUT_PARTICIPANT", "1");
            tagFlags.autoJoinVoIP = getTagSetting("MEET_AUTO_JOIN_AUDIO", "1");
            tagFlags.unmuteByAttendee = getTagSetting("MEET_ATTENDEE_AUDIO_WITHOUT_UNMUTE");
            tagFlags.attendeeJoinVoIPMuted = getTagSetting("MEET_ATTENDEE_AUDIO_MUTEONENTRY", "1");
            tagFlags.activateCameraByAttendee = getTagSetting("MEET_ATTENDEE_WITHOUT_VIDEO");
            tagFlags.unmuteByHost = getTagSetting("MEET_HOST_ENABLE_UNMUTE_ALL", "1");
            tagFlags.unmuteByPresenter = getTagSetting("MEET_PRESENTER_ENABLE_UNMUTE_ALL", "1");
            flags = tagFlags;
        }
        return flags;
    }

    /**
     * Clear singleton instance.
     */
    public void reset() {
        // Clears only the shared reference. This object and its cached tags stay usable, and the
        // next getInstance builds a fresh one.
        instance = null;
    }

    /**
     * Singleton access.
     *
     * @return instance
     */
    public static PagerView getInstance() {
        if (instance == null) {
            instance = new PagerView();
        }
        return instance;
    }

    /**
     * Convenience method with default value.
     *
     * @param tag tag name to check
     * @return tag int
     */
    public int getTagSetting(String tag) {
        return getTagSetting(tag, "0");
    }

    /**
     * Convert a tag string to its setting value.
     *
     * @param tag    tag name to check
     * @param actval value for true setting
     * @return 2 if the tag is not set, 0 if it equals actval, 1 otherwise
     */
    public int getTagSetting(String tag, String actval) {
        int value = 0;
        String settings = MeetManager.getInstance().getMeetTag(tag, null);
        // Both null and "" give 2.
        if (TextUtils.isEmpty(settings)) {
            value = 2;
        } else if (actval.equals(settings)) {
            value = 0;
        } else {
            value = 1;
        }
        return value;
    }
}

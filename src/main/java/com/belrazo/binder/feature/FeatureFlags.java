package com.belrazo.binder.feature;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.util.FeedUtils;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;

/**
 * Meet feature checks. Tag values: 2 when the tag is not set, 0 when it has
 * the active value, 1 otherwise.
 */
public class FeatureFlags {
    /**
     * Checks whether adding files is allowed by the SDK meet configuration.
     *
     * @return true, if allowed
     */
    public static boolean isAddFileAllowed() {
        boolean value = true;
        // With no controller registered under the session key, adding files stays allowed.
        MeetSessionControllerImpl meetController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (meetController != null) {
            value = meetController.getMeetSessionConfig().isAddFileEnabled();
        }
        return value;
    }

    /**
     * This method checks the telephony feature and returns its status.
     *
     * @return true, if allowed
     */
    public static boolean isTelephonyEnabled() {
        boolean isAllowed = false;
        // When the disable_telephony resource flag is on, no other source is consulted and the
        // result is false.
        if (!com.belrazo.binder.ui.config.FeatureFlags.getInstance().isEnabled(R.bool.disable_telephony)) {
            boolean prefsAllow = com.belrazo.binder.ui.settings2.FeatureFlags.getInstance().enableMeetTelephony();
            // Telephony and VoIP share the audioCall tag. Outside a meet it is 0 when either of
            // them is enabled in the SDK configuration.
            int tag = PagerView.getInstance().getTagFlags().audioCall;

            boolean packageAllowed = FeedUtils.isTelephonyPackageEnabled();
            if (MeetManager.isMeetInProgress()) {
                // check package during meet
                packageAllowed = packageAllowed && FeedUtils.isTelephonyPackageEnabled();
            }
            isAllowed = packageAllowed && prefsAllow;

            MeetSessionControllerImpl meetController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
            if (meetController != null) {
                isAllowed = isAllowed && meetController.getMeetSessionConfig().isTelephonyEnabled();
            }

            // A set tag only narrows the result, so it cannot lift an SDK refusal. Example
            // outside a meet: package and preference true, SDK telephony false but VoIP true,
            // so the tag is 0 and the result stays false.
            if (tag != 2) {
                // a set tag keeps the SDK configuration result
                isAllowed = isAllowed && tag == 0;
            }
        }

        return isAllowed;
    }

    /**
     * This method checks the audio feature and returns its status.
     *
     * @return true, if allowed
     */
    public static boolean isVoipEnabled() {
        boolean prefsAllow = com.belrazo.binder.ui.settings2.FeatureFlags.getInstance().showMeetAudio();
        int tag = PagerView.getInstance().getTagFlags().audioCall;
        boolean packageAllowed = FeedUtils.isVoIPPackageEnabled();
        if (MeetManager.isMeetInProgress()) {
            // check package during meet
            packageAllowed = packageAllowed && FeedUtils.isVoIPPackageEnabled();
        }

        boolean isAllowed = packageAllowed && prefsAllow;

        MeetSessionControllerImpl meetController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (meetController != null) {
            isAllowed = isAllowed && meetController.getMeetSessionConfig().isVoIPEnabled();
        }

        // Here the tag only narrows the result. 1 forces false, 0 keeps the earlier result, and 2
        // is ignored.
        if (tag != 2) {
            isAllowed = isAllowed && tag == 0;
        }

        return isAllowed;
    }

    /**
     * This method checks the video feature and returns its status.
     *
     * @return true, if allowed
     */
    public static boolean isVideoEnabled() {
        // Video has no package check. Only the preference, the SDK configuration and the video tag
        // apply.
        boolean prefsAllow = com.belrazo.binder.ui.settings2.FeatureFlags.getInstance().showMeetVideo();
        int tag = PagerView.getInstance().getTagFlags().video;
        boolean isAllowed = prefsAllow;
        MeetSessionControllerImpl meetController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (meetController != null) {
            isAllowed = isAllowed && meetController.getMeetSessionConfig().isVideoEnabled();
        }

        if (tag != 2) {
            isAllowed = isAllowed && tag == 0;
        }
        return isAllowed;
    }

    /**
     * This method checks the share screen feature and returns its status.
     *
     * @return true, if allowed
     */
    public static boolean isScreenShareEnabled() {
        boolean prefsAllow = com.belrazo.binder.ui.settings2.FeatureFlags.getInstance().showMeetShareScreen();
        // This tag is only filled during a meet and stays 2 outside one. No SDK configuration is
        // consulted.
        int tag = PagerView.getInstance().getTagFlags().shareScreen;
        boolean isAllowed;
        // Both branches need the local shareScreenEnabled flag. Tag 2 ignores the tag; otherwise
        // the tag must be 0.
        if (tag == 2) {
            isAllowed = prefsAllow && PagerParams.getInstance().getFlags().shareScreenEnabled;
        } else {
            isAllowed = prefsAllow
                    && tag == 0
                    && PagerParams.getInstance().getFlags().shareScreenEnabled;
        }
        return isAllowed;
    }

    /**
     * This method checks the share document feature and returns its status.
     *
     * @return true, if allowed
     */
    public static boolean isFileShareEnabled() {
        boolean isAllowed;
        boolean prefsAllow = true;
        int tag = PagerView.getInstance().getTagFlags().shareDocument;
        if (tag == 2) {
            // Also requires isAddFileAllowed, so an SDK refusal of file adding disables document
            // sharing.
            isAllowed = prefsAllow && PagerParams.getInstance().getFlags().shareDocumentEnabled && isAddFileAllowed();
        } else {
            isAllowed = prefsAllow
                    && tag == 0
                    && PagerParams.getInstance().getFlags().shareDocumentEnabled
                    && isAddFileAllowed();
        }
        return isAllowed;
    }

    /**
     * This method checks the recording feature and returns its status.
     *
     * @return true, if allowed
     */
    public static boolean isRecordingEnabled() {
        boolean prefsAllow = true;
        // Recording has no tag. The package, the meet package during a meet, and the SDK
        // configuration decide.
        boolean packageAllowed = FeedUtils.isRecordingPackageEnabled();
        if (MeetManager.isMeetInProgress()) {
            // check package during meet
            packageAllowed = packageAllowed && FeedUtils.isRecordingPackageEnabled();
        }
        boolean isAllowed = prefsAllow && packageAllowed;
        MeetSessionControllerImpl meetController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (meetController != null) {
            isAllowed = isAllowed && meetController.getMeetSessionConfig().isRecordingEnabled();
        }
        return isAllowed;
    }

    /**
     * This method checks the invite participant feature and returns its status.
     *
     * @return true, if allowed
     */
    public static boolean isHostInviteEnabled() {
        int tag = PagerView.getInstance().getTagFlags().inviteParticipants;
        boolean isAllowed = true;
        MeetSessionControllerImpl meetController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (meetController != null) {
            // The SDK value replaces the default instead of narrowing it.
            isAllowed = meetController.getMeetSessionConfig().isInviteParticipantEnabled();
        }

        if (tag != 2) {
            isAllowed = isAllowed && tag == 0;
        }
        return isAllowed;
    }

    /**
     * This method checks the invite for attendee.
     *
     * @return true, if allowed
     */
    public static boolean isAttendeeInviteEnabled() {
        // Requires the general invite check. The attendee tag and the local inviteForAttendee flag
        // narrow it further.
        boolean prefsAllow = isHostInviteEnabled();
        int tag = PagerView.getInstance().getTagFlags().inviteForAttendee;
        if (tag == 2) {
            return prefsAllow && PagerParams.getInstance().getFlags().inviteForAttendee;
        }
        return prefsAllow
                && PagerParams.getInstance().getFlags().inviteForAttendee
                && tag == 0;
    }

    /**
     * This method checks auto join audio feature status.
     *
     * @return true, if allowed
     */
    public static boolean isAutoJoinVoip() {
        boolean isAllowed = isVoipEnabled();
        // Stays 2 when VoIP is not allowed, so the tag step below changes nothing and false is
        // returned.
        int tag = 2;
        if (isAllowed) {
            boolean prefsAllow = !com.belrazo.binder.ui.settings2.FeatureFlags.getInstance().isAutoJoinMeetAudioDisabled();
            // During a meet this tag counts the value "1" as active, not "0".
            tag = PagerView.getInstance().getTagFlags().autoJoinVoIP;
            // The VoIP result is dropped here, but it had to be true to reach this branch.
            isAllowed = prefsAllow;
            MeetSessionControllerImpl meetController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
            if (meetController != null) {
                isAllowed = isAllowed && meetController.getMeetSessionConfig().isAutoJoinVoIPEnabled();
            }
        }

        if (tag != 2) {
            isAllowed = isAllowed && tag == 0;
        }
        return isAllowed;
    }

    /**
     * This method checks auto start video feature status.
     *
     * @return true, if allowed
     */
    public static boolean isAutoStartVideo() {
        boolean isAllowed = false;
        if (isVideoEnabled()) {
            // Without a controller this stays false even when video is allowed.
            MeetSessionControllerImpl meetController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
            if (meetController != null) {
                isAllowed = meetController.getMeetSessionConfig().isAutoStartVideoEnabled();
            }
        }
        return isAllowed;
    }

    /**
     * @return false
     */
    public static boolean isLegacyFeatureEnabled() {
        // the share screen check runs, but its result is not used
        isScreenShareEnabled();
        return false;
    }

    /**
     * Checks whether a one-to-one audio call can be started. The call runs over VoIP, so this
     * follows the VoIP check; when it is false callers start a meet instead.
     *
     * @return true, if allowed
     */
    public static boolean isAudioCallEnabled() {
        return isVoipEnabled();
    }

    /**
     * @return false
     */
    public static boolean isAutoShareFile() {
        boolean value = false;
        return value;
    }

    /**
     * @return false
     */
    public static boolean isAutoStartWhiteboard() {
        boolean value = false;
        return value;
    }

    /**
     * This method determines if recording is allowed.
     *
     * @return true, if allowed
     */
    public static boolean isRecordingActive() {
        boolean isAllowed = isRecordingEnabled();
        if (!isAllowed) {
            return false;
        } else {
            // With no controller, passing isRecordingEnabled is enough.
            isAllowed = true;
            MeetSessionControllerImpl meetController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
            if (meetController != null) {
                // allow only if feature is enabled
                isAllowed = meetController.getMeetSessionConfig().isRecordingEnabled();
            }
        }
        return isAllowed;
    }

    /**
     * This method determines if auto recording is allowed.
     *
     * @return true, if allowed
     */
    public static boolean isAutoRecordingEnabled() {
        boolean isAllowed = isRecordingEnabled();
        if (!isAllowed) {
            return false;
        } else {
            // Unlike isRecordingActive, a missing controller gives false.
            isAllowed = false;
            MeetSessionControllerImpl meetController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
            if (meetController != null) {
                isAllowed = meetController.getMeetSessionConfig().isAutoRecordingEnabled();
            }
        }
        return isAllowed;
    }

    /**
     * This method determines if invite via sms is allowed.
     *
     * @return true, if allowed
     */
    public static boolean isSmsMeetLinkEnabled() {
        // All three must hold. isCopyMeetLinkEnabled may replace the local link flag with the SDK
        // value.
        return (isHostInviteEnabled()
                && isCopyMeetLinkEnabled()
                && PagerParams.getInstance().getFlags().inviteViaSMS);
    }

    /**
     * This method determines if meet link is allowed.
     *
     * @return true, if allowed
     */
    public static boolean isCopyMeetLinkEnabled() {
        boolean isAllowed = PagerParams.getInstance().getFlags().meetLinkEnabled;
        MeetSessionControllerImpl meetController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (meetController != null) {
            // A present controller overrides the local meetLinkEnabled flag in both directions.
            isAllowed = meetController.getMeetSessionConfig().isMeetLinkEnabled();
        }
        return isAllowed;
    }

    /**
     * This method determines if meet id is allowed.
     *
     * @return true, if allowed
     */
    public static boolean isCallIdVisible() {
        boolean isAllowed = true;
        MeetSessionControllerImpl meetController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (meetController != null) {
            isAllowed = meetController.getMeetSessionConfig().isMeetIDEnabled();
        }
        return isAllowed;
    }

    /**
     * This method determines if annotate of participants is allowed.
     *
     * @return true, if allowed
     */
    public static boolean isAttendeeActionPanelEnabled() {
        // Only the local flag and the tag decide; there is no SDK lookup.
        boolean isAllowed;
        int tag = PagerView.getInstance().getTagFlags().annotateAttendee;
        boolean prefsAllow = PagerParams.getInstance().getFlags().enableAnnotateOfPartcipants;
        if (tag == 2) {
            isAllowed = prefsAllow;
        } else {
            isAllowed = prefsAllow && tag == 0;
        }
        return isAllowed;
    }

    /**
     * This method determines if participant panel of a meet can be shown.
     *
     * @return true, if allowed
     */
    public static boolean isParticipantListEnabled() {
        boolean isAllowed;
        int tag = PagerView.getInstance().getTagFlags().participantPanel;
        // This flag means disabled, so the result is inverted on return. Tag 1 hides the panel,
        // and tag 0 or 2 defer to participantPanelDisabled. Example: tag 1 with the flag false
        // gives true here, so false is returned.
        boolean prefsAllow = PagerParams.getInstance().getFlags().participantPanelDisabled;
        if (tag == 2) {
            isAllowed = prefsAllow;
        } else {
            isAllowed = tag != 0 || prefsAllow;
        }
        return !isAllowed;
    }

    public static boolean isEndAndSaveEnabled() {
        return true;
    }

    public static boolean isLocationAllowed() {
        return true;
    }

    /**
     * Determine if the presence indicator is enabled.
     *
     * @return true, if enabled
     */
    public static boolean isPresenceEnabled() {
        // Returns the presence indicator preference unchanged.
        boolean prefsAllow = com.belrazo.binder.ui.settings2.FeatureFlags.getInstance().showPresenceIndicator();
        return prefsAllow;
    }

    /**
     * Check status of unmute by attendee feature.
     *
     * @return true, if enabled
     */
    public static boolean isAttendeeSelfUnmuteEnabled() {
        int tag = PagerView.getInstance().getTagFlags().unmuteByAttendee;
        // Only an explicit tag 1 blocks, so an unset tag (2) counts as allowed.
        boolean isAllowed = tag != 1;
        MeetSessionControllerImpl meetController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (meetController != null) {
            isAllowed = isAllowed && meetController.getMeetSessionConfig().isUnmuteByAttendeeEnabled();
        }
        return isAllowed;
    }

    /**
     * Check status of flag for attendee to join muted.
     *
     * @return true, if muted
     */
    public static boolean isJoinAudioMuted() {
        int tag = PagerView.getInstance().getTagFlags().attendeeJoinVoIPMuted;
        // Only tag 0 allows, so an unset tag (2) gives false. During a meet, a
        // MEET_ATTENDEE_AUDIO_MUTEONENTRY value of "1" yields 0.
        boolean isAllowed = tag == 0;
        MeetSessionControllerImpl meetController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (meetController != null) {
            isAllowed = isAllowed && meetController.getMeetSessionConfig().isAttendeeJoinVoIPMutedEnabled();
        }
        return isAllowed;
    }

    /**
     * Check if activating the camera by attendee is enabled or not.
     *
     * @return true, if enabled
     */
    public static boolean isVideoBroadcastEnabled() {
        // Requires video. After that, the attendee camera tag blocks only when it is 1.
        boolean isAllowed = false;
        if (isVideoEnabled()) {
            int tag = PagerView.getInstance().getTagFlags().activateCameraByAttendee;
            isAllowed = tag != 1;
            MeetSessionControllerImpl meetController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
            if (meetController != null) {
                isAllowed = isAllowed && meetController.getMeetSessionConfig().isActivateCameraByAttendeeEnabled();
            }
        }
        return isAllowed;
    }

    /**
     * Check if unmute by presenter is enabled or not.
     *
     * @return true, if enabled
     */
    public static boolean isPresenterUnmuteOthersEnabled() {
        int tag = PagerView.getInstance().getTagFlags().unmuteByPresenter;
        // Only tag 0 allows, so with the tag unset this returns false.
        boolean isAllowed = tag == 0;
        MeetSessionControllerImpl meetController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (meetController != null) {
            isAllowed = isAllowed && meetController.getMeetSessionConfig().isUnmuteByPresenterEnabled();
        }
        return isAllowed;
    }

    /**
     * Check if unmute by host is enabled or not.
     *
     * @return true, if enabled
     */
    public static boolean isHostUnmuteOthersEnabled() {
        int tag = PagerView.getInstance().getTagFlags().unmuteByHost;
        // As for the presenter, an unset tag (2) gives false.
        boolean isAllowed = tag == 0;
        MeetSessionControllerImpl meetController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (meetController != null) {
            isAllowed = isAllowed && meetController.getMeetSessionConfig().isUnmuteByHostEnabled();
        }
        return isAllowed;
    }

    /**
     * Check if clipping the meet screen is enabled or not.
     *
     * @return true, if enabled
     */
    public static boolean isSnapEnabled() {
        // Defaults to allowed when no controller is found.
        boolean isAllowed = true;
        MeetSessionControllerImpl meetController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (meetController != null) {
            isAllowed = meetController.getMeetSessionConfig().isClipMeetScreenEnabled();
        }
        return isAllowed;
    }

    /**
     * @return false
     */
    public static boolean isRecordingRestricted() {
        return false;
    }
}

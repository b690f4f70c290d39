/*
 * Models one participant of a meet session as a MeetRoster contact, reading presence, audio,
 * telephony and video state from its properties. Audio state can be overridden locally through
 * setAudioStatus. Once it is set, getAudioStatus and isInVoipSession follow that value instead of
 * the properties. update_types is a bit field, and the first flag found in the order voip,
 * telephony, video, tag decides getUpdateType. Static helpers look up a roster id for an org and
 * session key and recognise web rosters by id prefix.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.ModelEnums.ApprovalStatus;
import com.belrazo.binder.model.files.NameFormatter;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.util.StringUtils;
import com.belrazo.meetsdk.MeetRoster;
import com.belrazo.util.Log;


public class SessionRoster extends Contact implements MeetRoster {

    /**
     * Bit masks for update_types. One value can carry several, for example 6 has both telephony
     * and video.
     */
    private final int FLAG_NONE = 0;
    private final int FLAG_VOIP = 1;
    private final int FLAG_TELEPHONY = 2;
    private final int FLAG_VIDEO = 4;
    private final int FLAG_TAG = 8;
    private Group team;
    /**
     * Local override of the audio state; null means the properties decide.
     */
    private VoipStatus audioComponentStatus = null;

    public enum UpdateType {
        None,
        Voip,
        Telephony,
        Video,
        Tag,
    }

    public enum InviteState {
        /**
         * Wait for reply.
         */
        WAIT_FOR_RESPONSE(0),
        NO_RESPONSE(1),
        /**
         * User joined the meet.
         */
        JOINED(2),
        /**
         * User left the meet.
         */
        LEFT(3);

        int value;

        InviteState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values, for example 7, fall back to WAIT_FOR_RESPONSE rather than failing.
         */
        public static InviteState fromValue(int value) {
            for (InviteState obj : InviteState.values()) {
                if (obj.getValue() == value) {
                    return obj;
                }
            }
            return WAIT_FOR_RESPONSE;
        }
    }

    /**
     * This entity represents a session roster
     */
    public SessionRoster(IsdkClient sdk, String binderId, String rosterId) {
        super(binderId, rosterId);
    }

    public boolean isVoipOrTelephony() {
        // A value with both the voip and telephony bits yields Voip, and either one makes this
        // true.
        UpdateType updateType = getUpdateType();
        return updateType == UpdateType.Voip || updateType == UpdateType.Telephony;
    }

    @Override
    public String getId() {
        return getString("id");
    }

    @Override
    public boolean isMyself() {
        return getBoolean("is_myself");
    }

    @Override
    public String getGroupId() {
        return getString("org_id");
    }

    public boolean isPureTelephony() {
        return getBoolean("is_pure_telephony_roster");
    }

    @Override
    public VoipStatus getAudioStatus() {
        // The override comes first. Without it, the user's own roster reports None, and other
        // rosters report Mute or Unmute from is_voip_muted.
        return audioComponentStatus != null ? audioComponentStatus :
                isMyself() ? VoipStatus.None : isVoipMuted() ? VoipStatus.Mute : VoipStatus.Unmute;
    }

    @Override
    public PhoneStatus getPhoneStatus() {
        // Outside a telephony session the phone status is None, whatever the mute flag says.
        return !isInTelephonySession() ? PhoneStatus.None : isTelephoneMuted() ? PhoneStatus.Mute : PhoneStatus.Unmute;
    }

    public void setAudioStatus(VoipStatus newStatus) {
        audioComponentStatus = newStatus;
        Log.d("SessionRoster", "updateAudioComponentStatus mAudioComponentStatus=" + audioComponentStatus);
    }

    @Override
    public CameraState getCameraStatus() {
        // Not in video gives NotIn; in video, the broadcast flag picks camera on or off.
        return isInVideoSession() ? (isBroadcast() ? CameraState.InCameraOn : CameraState.InCameraOff) : CameraState.NotIn;
    }

    public UpdateType getUpdateType() {
        int type = getInt("update_types");

        UpdateType updateType = UpdateType.None;
        // Example: 12 has no voip or telephony bit, so video (4) is chosen over tag (8). A value
        // of 16 alone matches no flag and stays None.
        if (type == FLAG_NONE) {
            updateType = UpdateType.None;
        } else if ((type & FLAG_VOIP) == FLAG_VOIP) {
            updateType = UpdateType.Voip;
        } else if ((type & FLAG_TELEPHONY) == FLAG_TELEPHONY) {
            updateType = UpdateType.Telephony;
        } else if ((type & FLAG_VIDEO) == FLAG_VIDEO) {
            updateType = UpdateType.Video;
        } else if ((type & FLAG_TAG) == FLAG_TAG) {
            updateType = UpdateType.Tag;
        }

        return updateType;
    }

    @Override
    public String toString() {
        // identityId is the unique_id property, read through getUniqueId2.
        return "[RosterId=" + getId()
                + ", identityId=" + getUniqueId2()
                + ", email=" + getEmail()
                + ", isPresenter=" + isPresenter()
                + ", isHost=" + isHost()
                + ", inviteState=" + getInviteResponse()
                + ", orgId=" + getGroupId()
                + ", ssrc=" + getSsrc()
                + ",isInVoip=" + isInVoipSession()
                + ", audioStatus=" + getAudioStatus() + "]";
    }


    @Override
    public boolean equals(Object o) {
        boolean ret = this == o;
        if (!ret && o != null && getClass() == o.getClass()) {
            SessionRoster that = (SessionRoster) o;
            // For two rosters of the exact same class, equality goes by the id property only.
            ret = org.apache.commons.lang3.StringUtils.equals(that.getId(), getId());
        }
        return ret;
    }

    public String getUniqueId2() {
        return getString("unique_id");
    }

    public boolean isInVoipSession() {
        boolean inVoip = false;

        // Any override other than None counts as in voip. Without an override, the user's own
        // roster reports false, and other rosters read is_in_voip_session.
        if (audioComponentStatus != null) {
            inVoip = audioComponentStatus != VoipStatus.None;
        } else if (!isMyself()) {
            inVoip = getBoolean("is_in_voip_session");
        }

        return inVoip;
    }

    public String getTimeZone() {
        return getString("time_zone");
    }

    public boolean isInTelephonySession() {
        return getBoolean("is_in_telephony_Session");
    }

    public boolean isTelephoneMuted() {
        return getBoolean("is_telephone_muted");
    }

    public boolean isVoipMuted() {
        return getBoolean("is_voip_muted");
    }

    public boolean isInVideoSession() {
        return getBoolean("is_in_video_session");
    }

    public boolean isBroadcast() {
        return getBoolean("is_broadcast");
    }

    @Override
    public boolean isDeletable() {
        return getBoolean("isonline");
    }

    public boolean isPresenter() {
        return getBoolean("is_presenter");
    }

    public boolean isHost() {
        return getBoolean("is_host");
    }

    public boolean isOnlineNow() {
        return getBoolean("isonline");
    }

    public boolean isTeam() {
        return getBoolean("is_team");
    }

    public Group getTeam() {
        // When StringUtils.isEmpty holds for the team id, the cached Group is dropped. A changed
        // id builds a new Group bound to the current sdk user, and the same id keeps the existing
        // instance.
        String teamId = super.getString("team");
        if (StringUtils.isEmpty(teamId)) {
            team = null;
        } else if(team == null || !teamId.equals(team.getItemId())){
            team = new Group();
            team.setItemId(teamId);
            team.setObjectId(sdk.getUserId());
        }

        return team;
    }

    @Override
    public String getLastName() {
        return getString("last_name");
    }

    @Override
    public String getFirstName() {
        return getString("first_name");
    }

    @Override
    public String getDisplayName() {
        String firstName = getFirstName();
        String lastName = getLastName();
        // Only the first character of a non-empty last name decides the CJK ordering.
        boolean isChineseName = false;
        if (!org.apache.commons.lang3.StringUtils.isEmpty(lastName)) {
            isChineseName = NameFormatter.isCjkCharacter(lastName.charAt(0));
        }
        if (firstName == null) {
            firstName = "";
        }
        if (lastName == null) {
            lastName = "";
        }
        String displayName;
        // When neither name part passes StringUtils.isNotEmpty, the raw "name" property is used.
        if ((org.apache.commons.lang3.StringUtils.isNotEmpty(firstName) || org.apache.commons.lang3.StringUtils.isNotEmpty(lastName))) {
            if (isChineseName) {
                // CJK names put the last name first with no space, so last L and first F give LF.
                // Others give "first last", and the later trim removes the stray space when one
                // part is empty, for example "Ann " becomes "Ann".
                displayName = String.format("%s%s", lastName, firstName);
            } else {
                displayName = String .format("%s %s", firstName, lastName);
            }
        } else {
            displayName = getString("name");
        }

        // When the StringUtils.isEmpty check on the built name holds, the email is returned untrimmed.
        if(org.apache.commons.lang3.StringUtils.isEmpty(displayName)){
            return getEmail();
        }

        return displayName.trim();
    }

    @Override
    public String getEmail() {
        return getString("email");
    }

    public String getPicture2() {
        return getString("picture");
    }

    public String getPicture2x2() {
        return getString("picture2x");
    }

    public String getPicture4x2() {
        return getString("picture4x");
    }

    public InviteState getInviteResponse() {
        int value = getInt("invite_response");
        // Invite response ints map through InviteState.fromValue, so 2 is JOINED and 3 is LEFT.
        return InviteState.fromValue(value);
    }

    public long getParticipantNumber() {
        return super.getLong("participant_number");
    }

    public long getSsrc() {
        long ssrcLong = getLong("ssrc");
        return ssrcLong;
    }

    public ApprovalStatus getWaitingRoomStatus() {
        int value = super.getInt("waiting_room_status");
        return ApprovalStatus.fromValue(value);
    }

    public static String getRosterId(IsdkClient sdk, String orgId, String sessionKey) {
        String rosterId = null;
        // Returns null unless sdk, org id and session key are all non-null. The id property is
        // read on the org's object, with the session key as item key.
        if (sdk != null && orgId != null && sessionKey != null) {
            rosterId = sdk.getStringProperty(orgId, sessionKey, "id");
        }

        return rosterId;
    }

    public static boolean isWebRoster(String rosterId) {
        // A roster id counts as web when it starts with "mxweb"; null does not.
        return rosterId != null && rosterId.startsWith("mxweb");
    }

    /**
     * Hidden rosters take part without being announced or listed.
     */
    public boolean isHidden() {
        return getBoolean("is_hidden");
    }

    /**
     * The roster of the meet's owner, who is not always its host.
     */
    public boolean isMeetOwner() {
        return getBoolean("is_owner");
    }
}

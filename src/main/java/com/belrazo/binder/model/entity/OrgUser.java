/*
 * Reads an organization member's profile from its properties: identity, names, title, org data,
 * SIP state, signature and notification settings. Picture loads start at most one fetch per size
 * at a time. Each size is guarded by its own pending request id, which a completed response
 * clears. Some flags are read from the org's object through the sdk rather than from this user,
 * and teams become Group objects bound to the current sdk user.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.PropertyDownloadHandler;
import com.belrazo.binder.model.files.NameFormatter;
import com.belrazo.isdk.protocol.ApiResponse;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OrgUser extends Contact {
    /**
     * Request id of the in-flight picture2x fetch, and below it the picture4x one; null or empty
     * means no fetch is pending.
     */
    private String pendingPicture2x;
    private String pendingPicture4x;

    @Override
    public String getGroupName() {
        return super.getString("org_name");
    }

    @Override
    public String getUserId() {
        return super.getString("user_id");
    }

    @Override
    public String getUniqueId() {
        return super.getString("unique_id");
    }

    @Override
    public String getDisplayName() {
        // NameFormatter.buildDisplayName combines first name, last name, email and the "name"
        // property.
        return NameFormatter.buildDisplayName(getFirstName(), getLastName(), getEmail(), super.getString("name"));
    }

    @Override
    public String getTitle() {
        return super.getString("title");
    }

    @Override
    public boolean isMyself() {
        return super.getBoolean("is_myself");
    }

    @Override
    public String getPicture2x() {
        return super.getString("picture2x");
    }

    @Override
    public void loadPicture2x(ChangeListener listener) {
        // A second call while a fetch is pending does nothing, so its listener gets no callback
        // from this method.
        if (StringUtils.isEmpty(pendingPicture2x)) {
            pendingPicture2x = UUID.randomUUID().toString();
            super.fetchProperty("picture2x", pendingPicture2x, new PropertyDownloadHandler("picture2x", listener) {
                @Override
                public void onResponse(ApiResponse response, String requestId) {
                    super.onResponse(response, requestId);
                    // Only a completed response frees the slot. Responses that are not completed
                    // leave the id set, so later loads stay blocked.
                    if (response.isCompleted()) {
                        pendingPicture2x = null;
                    }
                }
            });
        }
    }

    @Override
    public String getPicture4x() {
        return super.getString("picture4x");
    }

    @Override
    public void loadPicture4x(ChangeListener listener) {
        // Same single-flight guard as loadPicture2x, with its own id, so both sizes can load at
        // once.
        if (StringUtils.isEmpty(pendingPicture4x)) {
            pendingPicture4x = UUID.randomUUID().toString();
            super.fetchProperty("picture4x", pendingPicture4x, new PropertyDownloadHandler("picture4x", listener) {
                @Override
                public void onResponse(ApiResponse response, String requestId) {
                    super.onResponse(response, requestId);
                    if (response.isCompleted()) {
                        pendingPicture4x = null;
                    }
                }
            });
        }
    }

    @Override
    public int getMemberType() {
        return super.getInt("member_type");
    }

    @Override
    public String getDivision() {
        return super.getString("division");
    }

    @Override
    public String getDepartment() {
        return super.getString("department");
    }

    @Override
    public boolean isDisabled() {
        return super.getBoolean("is_disabled");
    }

    @Override
    public boolean isEmailVerified() {
        return super.getBoolean("is_email_verified");
    }

    public boolean isAdminMember() {
        // Member type 3 is the only one treated as admin.
        return getMemberType() == 3;
    }

    public boolean isSipRegistered() {
        return super.getBoolean("is_sip_registered");
    }

    public int getSipUnreadVoiceMailCount() {
        return (int)super.getLong("sip_unread_voice_mail_count");
    }

    public boolean hasSipUnreadVoiceMail() {
        return super.getBoolean("sip_has_unread_voice_mail");
    }

    @Override
    public String getGroupId() {
        return super.getString("org_id");
    }

    public boolean isOrgOwner() {
        return super.getBoolean("is_org_owner");
    }

    public boolean hasSignature() {
        // has_signature and has_initials are flags read separately from the signature and initials
        // strings.
        return super.getBoolean("has_signature");
    }
    
    public boolean hasInitials() {
    	return super.getBoolean("has_initials");
    }

    public String getSignature(){
        return super.getString("signature");
    }

    public String getInitials() {
        return super.getString("initials");
    }

    public String getOrgType() {
        String orgType = super.getString("org_type");
        // When the StringUtils.isNotEmpty check on the stored value fails, a fixed default org type string is
        // returned instead.
        if (!StringUtils.isNotEmpty(orgType)) {
            orgType = "belrazo-business-single";
        }
        return orgType;
    }

    public String getSipConfiguration() {
        return super.getString("sip_configuration");
    }

    public String getCurrentUserToken() {
        return super.getString("current_user_token");
    }

    public boolean hasAppPortal() {
        String orgId = getGroupId();
        // Reads has_app_portal from the org's object with an empty item key. With no org id the
        // answer is false, and the sdk is not asked.
        return StringUtils.isEmpty(orgId) ? false : sdk.getBooleanProperty(orgId, "", "has_app_portal");
    }

    public boolean hasAppSubscription() {
        String orgId = getGroupId();
        // Same lookup as hasAppPortal, for has_app_subscription.
        return StringUtils.isEmpty(orgId) ? false : sdk.getBooleanProperty(orgId, "", "has_app_subscription");
    }

    public int getBoardNotificationLevel() {
        return getInt("board_notification_level");
    }

    public int getSessionNotificationLevel() {
        return getInt("session_notification_level");
    }

    public boolean isNotificationEmailsEnabled() {
        return getBoolean("enable_notification_emails");
    }

    public List<Group> getTeams() {
        // Each id in the teams string list becomes a Group with that item id, bound to the current
        // sdk user's id. A missing list yields an empty list, not null.
        List<Group> teams = new ArrayList<>();
        List<String> ids = super.getStringList("teams");
        if (ids != null) {
            for (String id:ids) {
                Group team = new Group();
                team.setItemId(id);
                team.setObjectId(sdk.getUserId());

                teams.add(team);
            }
        }
        return teams;
    }

    public int getAccountSettingsMode() {
        return getInt("account_settings_mode");
    }
}

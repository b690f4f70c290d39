/*
 * Declares the getters, checks and asynchronous operations for the signed-in user's organization,
 * SIP setup, tags, personal and meet rooms, and account. Values that are already known come back
 * directly from getters and boolean checks. Fetches and changes finish through either
 * Callbacks.Callback or Callbacks.AsyncCallback, each with an onCompleted result or an onError
 * code and message. Implementations report later changes to every BinderListener registered with
 * addBinderListener, and the upgrade flow is exposed both through getUpgradeStatus and through the
 * onUpgrading and onUpgradeCompleted notifications.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.api.Callbacks.AsyncCallback;
import com.belrazo.binder.model.api.Callbacks.Callback;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.Participant;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.List;

import org.json.JSONObject;

/**
 * Operations on the signed-in user's profile. Most changes report through an AsyncCallback
 * rather than a return value, and listeners receive later changes.
 */
public interface BinderService
{
    String getOrgName();
    String getOrgUserAlias();
    Board getPersonalRoom();

    String getSipConfiguration();
    String getOrgId();
    String getInitials();
    String getPersonalRoomUrl();
    String getSignature();
    String getOrgType();

    boolean isSipConfigured();
    boolean isSipRegistered();
    boolean hasSipUnreadVoiceMail();
    boolean hasSignature();
    boolean hasOrgSip();
    boolean hasInitials();
    boolean isOrgOwner();
    boolean hasSipVoicemail();
    boolean isOrgMember();
    boolean hasBoardOwnerDelegate();

    /**
     * Both logout variants return an int and also report through the callback. This interface does
     * not define what the int means.
     */
    int logoutWithNotification(AsyncCallback<Void> callback);
    int logout(AsyncCallback<Void> callback);
    int getSipUnreadVoiceMailCount();

    /**
     * subscribe and release take no callback, so their effects are seen only through the
     * BinderListener notifications or the getters.
     */
    void subscribe();
    void clearUserInitials(Callback<Void> callback);
    void setBinderNotificationLevel(int level, Callback<Void> callback);
    /**
     * The two strings come back together in one StringPair instead of through two separate
     * callbacks.
     */
    void fetchPersonalRoom(String orgAlias, String orgUserAlias, Callback<StringPair> callback);
    void fetchAllBots(Callback<List<Participant>> callback);
    void fetchPlanPackage(Callback<JSONObject> callback);
    /**
     * Here the callback comes before the topic argument, unlike the other methods.
     */
    void createPersonalRoom(Callback<String> callback, String topic);

    /**
     * Initials and signatures are set from a local file path and cleared with clearUserInitials or
     * clearUserSignature. Their download methods report to an EntityBase.ChangeListener instead of
     * a callback.
     */
    void updateUserInitials(String filePath, Callback<Void> callback);
    void setOrgUserAlias(String alias, Callback<Void> callback);

    void resendEmailConfirmation(Callback<Void> callback);
    void updateUserEmail(String email, Callback<Void> callback);
    void inviteOrgMembers(InviteesVO invitees, Callback<Void> callback);
    void setEmailNotificationEnabled(boolean enabled, Callback<Void> callback);

    void updateUserSignature(String filePath, Callback<Void> callback);
    OrgUser getCurrentUser();

    /**
     * Tags are KeyValuePair entities, so their keys and values are read through getKey and
     * getValue.
     */
    List<KeyValuePair> getTags();
    /**
     * The pair identifies the property, and tagValue is the new value to store for it.
     */
    void updateTag(KeyValuePair tag, String tagValue, Callback<Void> callback);
    void readAppResource(String url, Callback<String> callback);

    void sendBusinessProInfo(Callback<Void> callback);
    void clearUserSignature(Callback<Void> callback);
    void setMeetNotificationLevel(int level, Callback<Void> callback);

    /**
     * Unlike most methods here, this takes an AsyncCallback, and it delivers a Board2 rather than
     * a Board.
     */
    void subscribeMeetRoom(String meetKey, AsyncCallback<Board2> callback);

    void sendFeedback(String subject, String message, Callback<Void> callback);

    void changePassword(String oldPassword, String newPassword, Callback<Void> callback);
    void updateJobTitle(String title, AsyncCallback<Void> callback);
    void createTag(String key, String tagValue, Callback<Void> callback);
    /**
     * Takes three paths in one call, one for each thumbnail variant named by the parameters.
     */
    void updateUserProfilePicture(String thumbnailPath, String thumbnail2xPath, String thumbnail4xPath, Callback<Void> callback);
    void updateUserInfo(String firstName, String lastName, String phoneNumber, Callback<Void> callback);
    void createOrg(String orgName, String planCode, Callback<Void> callback);

    void declineOrgInvitation(String groupId, Callback<Void> callback);
    void acceptOrgInvitation(String groupId, Callback<Void> callback);
    void release();
    UpgradeStatus getUpgradeStatus();

    void addBinderListener(BinderListener callback);
    void removeBinderListener(BinderListener callback);

    void clearUserProfilePicture(Callback<Void> callback);

    void downloadSignature(EntityBase.ChangeListener listener);
    void downloadInitials(EntityBase.ChangeListener listener);

    /**
     * Progress of the user's upgrade as the server reports it; read it through
     * getUpgradeStatus.
     */
    enum UpgradeStatus {
        NONE,
        UPGRADING,
        UPGRADE_COMPLETED,
    }

    /**
     * Change notifications for the signed-in user. onTagUpdated and onMeetRoomUpdated carry the
     * tag or meet room that changed.
     */
    interface BinderListener
    {
        void onUserUpdated();
        void onTagUpdated(KeyValuePair tag);

        void onMeetRoomUpdated(Board2 room);
        void onEmailVerified();
        void onOrgChanged();
        void onUpgrading();
        void onUpgradeCompleted();
        void onOrgUpToDate();
    }

    /**
     * Holder for the two strings that fetchPersonalRoom returns.
     */
    class StringPair
    {
        /**
         * Neither field is set by this class itself; both stay null until the code that fills the
         * pair assigns them.
         */
        public String first;
        public String second;
    }
}

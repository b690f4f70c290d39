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
 * Operations on one binder. Most changes report through an AsyncCallback rather than a return
 * value, and listeners receive later changes.
 */
public interface BinderService
{
    String getId();
    String getType();
    Board getBinder();

    String getOwnerId();
    String getName();
    String getUrl();
    String getMeetKey();
    String getThumbnailUrl();
    String getColor();

    boolean isShared();
    boolean isOwner();
    boolean isArchived();
    boolean isReadOnly();
    boolean isEnabled();
    boolean isDeleted();
    boolean isHidden();
    boolean isNew();
    boolean isPublic();
    boolean isSynced();

    int getUnreadCount(AsyncCallback<Void> callback);
    int getCount(AsyncCallback<Void> callback);
    int getVersion();

    void refresh();
    void save(Callback<Void> callback);
    void setSortOrder(int level, Callback<Void> callback);
    void fetchInfo(String orgAlias, String orgUserAlias, Callback<StringPair> callback);
    void fetchPages(Callback<List<Participant>> callback);
    void fetchJson(Callback<JSONObject> callback);
    /**
     * Here the callback comes before the topic argument, unlike the other methods.
     */
    void fetchLink(Callback<String> callback, String topic);

    void setName(String filePath, Callback<Void> callback);
    void setTitle(String alias, Callback<Void> callback);

    void archive(Callback<Void> callback);
    void leave(String email, Callback<Void> callback);
    void invite(InviteesVO invitees, Callback<Void> callback);
    void setLocked(boolean enabled, Callback<Void> callback);

    void setDescription(String filePath, Callback<Void> callback);
    OrgUser getSettings();

    List<KeyValuePair> getProperties();
    /**
     * The pair identifies the property, and tagValue is the new value to store for it.
     */
    void setProperty(KeyValuePair tag, String tagValue, Callback<Void> callback);
    void getValue(String url, Callback<String> callback);

    void open(Callback<Void> callback);
    void close(Callback<Void> callback);
    void setStatusCode(int level, Callback<Void> callback);

    void getEntity(String meetKey, AsyncCallback<Board2> callback);

    void removeItem(String subject, String message, Callback<Void> callback);

    void addMember(String oldPassword, String newPassword, Callback<Void> callback);
    void removeMember(String title, AsyncCallback<Void> callback);
    void transfer(String key, String tagValue, Callback<Void> callback);
    void changeRole(String thumbnailPath, String thumbnail2xPath, String thumbnail4xPath, Callback<Void> callback);
    void updateMember(String firstName, String lastName, String phoneNumber, Callback<Void> callback);
    void updateName(String orgName, String planCode, Callback<Void> callback);

    void acceptInvite(String groupId, Callback<Void> callback);
    void rejectInvite(String groupId, Callback<Void> callback);
    void upgrade();
    UpgradeStatus getUpgradeStatus();

    void addBinderListener(BinderListener callback);
    void removeBinderListener(BinderListener callback);

    void addEntityListener(Callback<Void> callback);

    void downloadSignature(EntityBase.ChangeListener listener);
    void downloadInitials(EntityBase.ChangeListener listener);

    /**
     * Progress of upgrade(). upgrade() takes no callback, so read the progress through
     * getUpgradeStatus.
     */
    enum UpgradeStatus {
        NONE,
        UPGRADING,
        UPGRADE_COMPLETED,
    }

    /**
     * Change notifications for the binder. onPropertyChanged and onMemberChanged carry the
     * property or member that changed.
     */
    interface BinderListener
    {
        void onUpdated();
        void onPropertyChanged(KeyValuePair property);

        void onMemberChanged(Board2 member);
        void onDeleted();
        void onArchived();
        void onOpened();
        void onClosed();
        void onSynced();
    }

    /**
     * Holder for the two strings that fetchInfo returns.
     */
    class StringPair
    {
        public String first;
        public String second;
    }
}

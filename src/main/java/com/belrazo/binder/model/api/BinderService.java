package com.belrazo.binder.model.api;

import com.belrazo.binder.model.api.Callbacks.AsyncCallback;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderSettings;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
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

    int getUnreadCount(final AsyncCallback<Void> callback);
    int getCount(final AsyncCallback<Void> callback);
    int getVersion();

    void refresh();
    void reset(final AsyncCallback<Void> callback);
    void save(final AsyncCallback<Void> callback);
    void setSortOrder(int mSortOrder, final AsyncCallback<Void> callback);
    void fetchInfo(String info, String val, final AsyncCallback<StringPair> callback);
    void fetchPages(final AsyncCallback<List<Participant>> callback);
    void fetchJson(final AsyncCallback<JSONObject> callback);
    /**
     * Here the callback comes before the role argument, unlike the other methods.
     */
    void fetchLink(final AsyncCallback<String> callback, String role);

    void setName(String name, final AsyncCallback<Void> callback);
    void setTitle(String title, final AsyncCallback<Void> callback);

    void archive(final AsyncCallback<Void> callback);
    void leave(String username, final AsyncCallback<Void> callback);
    void invite(InviteesVO invitees, final AsyncCallback<Void> callback);
    void setLocked(boolean lock, final AsyncCallback<Void> callback);

    void setDescription(String desc, final AsyncCallback<Void> callback);
    BinderSettings getSettings();

    List<KeyValuePair> getProperties();
    /**
     * The pair identifies the property, and value is the new value to store for it.
     */
    void setProperty(KeyValuePair keyValuePair, String value, final AsyncCallback<Void> callback);
    void getValue(String key, final AsyncCallback<String> callback);

    void open(final AsyncCallback<Void> callback);
    void close(final AsyncCallback<Void> callback);
    void setStatusCode(int code, final AsyncCallback<Void> callback);

    void getEntity(String id, final AsyncCallback<BinderMember> callback);

    void removeItem(String entityId, String itemId, final AsyncCallback<Void> callback);

    void addMember(String id, String role, final AsyncCallback<Void> callback);
    void removeMember(String id, final AsyncCallback<Void> callback);
    void transfer(String id, String role, final AsyncCallback<Void> callback);
    void changeRole(String id, String role, final AsyncCallback<Void> callback);
    void updateMember(String userId, String firstName, String lastName, final AsyncCallback<Void> callback);
    void updateName(String id, String firstName, String lastName, final AsyncCallback<Void> callback);

    void acceptInvite(String notes, final AsyncCallback<Void> callback);
    void rejectInvite(String reason, final AsyncCallback<Void> callback);
    void upgrade();
    UpgradeStatus getUpgradeStatus();

    void addBinderListener(BinderListener listener);
    void removeBinderListener(BinderListener listener);

    void addEntityListener(EntityBase.ChangeListener listener);
    void removeEntityListener(EntityBase.ChangeListener listener);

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

        void onMemberChanged(BinderMember member);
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

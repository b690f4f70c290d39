package com.belrazo.sdk.chat.model;

import android.os.Parcelable;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;

import java.util.Map;

public interface Chat extends Parcelable {

    public enum MemberStatus {
        INVITED,
        MEMBER
    }

    public enum MemberAccessType {
        NONE,
        OWNER,
        EDITOR,
        VIEWER
    }

    public String getId();

    public boolean isAccepted();

    void setMute(boolean mute, ApiCallback<Void> cb);

    boolean isMute();

    public String getTopic();

    public Category getCategory();

    public boolean isIndividualChat();

    public long getCreatedTime();

    public User getOwner();

    public Map<String, String> getTags();

    public long getLastFeedTimeStamp();

    public User getLastFeedMember();

    public String getLastFeedContent();

    public int getTotalTodosCount();

    public int getOpenTodosCount();

    public int getAssignToMeTodosCount();

    public long getSignFilesCount();

    public long getMyTurnSignFilesCount();

    public int getUnreadFeedCount();

    void markAsRead(ApiCallback<Void> cb);

    public void markAsFavorite(boolean favorite, ApiCallback<Void> cb);

    public void moveToCategory(Category category, ApiCallback<Void> cb);

    /**
     * The cover comes back as a String through the callback, not as a return value.
     */
    public void fetchCover(ApiCallback<String> cb);

    public boolean isFavorite();

    public ChatDetail getChatDetail();

}

/*
 * Exposes one user board's general info as typed reads of named properties through the EntityBase
 * getters, and sends a few requests about it through the sdk client. Many accessors hinge on the
 * inner board id read from "inner_board_id". getBinder, getMeetRecord, getTags and subscribeFiles
 * all target that inner board rather than objectId, and getInnerCount and getOwner reach it
 * through getBinder. The board id, meet session key and inner board id are cached in
 * AtomicReference fields after their first non-null read. getBinder, getMeetRecord and getCategory
 * each keep one helper object and rebuild it only when the id it should carry changes.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.PropertyDownloadHandler;
import com.belrazo.binder.model.api.Callbacks.Callback;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.ApiResponse.ResponseCode;
import com.belrazo.isdk.protocol.JsonWrapper;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class Board extends EntityBase {
    private ThumbnailItem binder;
    private Resource meetRecord;
    private BoardCategory category;
    private String coverToken;
    /**
     * Each cached reference starts empty, and its getter stores the property on first read. A null
     * read leaves it empty, so the property is read again next time. Once a value is stored, later
     * changes to the property are not seen.
     */
    private AtomicReference<String> cachedBoardId = new AtomicReference<String>();
    private AtomicReference<String> cachedSessionKey = new AtomicReference<String>();
    private AtomicReference<String> cachedInnerBoardId = new AtomicReference<String>();

    /**
     * This entity represents a board's general info.
     */

    public String getBoardId() {
        String value = cachedBoardId.get();
        if (value == null) {
            cachedBoardId.set(super.getString("board_id"));
        }
        return cachedBoardId.get();
    }

    public String getOriginalBoardId() {
        return super.getString("meet_original_board_id");
    }

    public String getName() {
        String name;
        // For a meet, a non-empty topic wins. An empty or null topic, or a board that is not a
        // meet, falls back to the "name" property.
        if(isMeet()) {
            name = getMeetTopic();
            if(!TextUtils.isEmpty(name)) {
                return name;
            }
        }

        name = super.getString("name");

        return name;
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public int getTotalTodos() {
        // The long property is narrowed to int, so a count past Integer.MAX_VALUE would wrap; the
        // same holds for the other int counts here.
        return (int) super.getLong("total_todos");
    }

    public int getTotalOpenTodos() {
        return (int) super.getLong("total_open_todos");
    }

    public int getInnerCount() {
        int innerCnt = 0;
        // The count comes from the members of the ThumbnailItem that getBinder builds for the
        // inner board id. With no inner id, that item is a fresh empty one.
        ThumbnailItem innerBinder = getBinder();
        if(innerBinder != null) {
            innerCnt = innerBinder.getMembersCount();
        }

        return innerCnt;
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    public long getLastFeedTimestamp() {
        return super.getLong("last_feed_timestamp");
    }

    public boolean isFavorite() {
        return super.getBoolean("is_favorite");
    }

    public int getFeedUnreadCount() {
        return (int) super.getLong("feed_unread_count");
    }

    public boolean isNotificationOff() {
        // Only push notification level 20 counts as off; any other level, for example 10 or 30,
        // counts as on.
        return getPushNotificationLevel() == 20;
    }

    public boolean isMeet() {
        return super.getBoolean("is_meet");
    }

    public boolean isRecurringMeet() { return super.getBoolean("is_recurring_meet"); }

    public String getRrule(){
        return super.getString("rrule");
    }

    public boolean isMeetStarted() {
        return super.getBoolean("is_meet_started");
    }

    public boolean isMeetEnded() {
        return super.getBoolean("is_meet_ended");
    }

    public long getStartTime() {
        return super.getLong("meet_start_time");
    }

    public long getEndTime() {
        return super.getLong("meet_end_time");
    }

    public long getScheduledStartTime() {
        return super.getLong("scheduled_start_time");
    }

    public long getScheduledEndTime() {
        return super.getLong("scheduled_end_time");
    }

    public String getMeetSessionKey() {
        // Cached in cachedSessionKey the same way getBoardId caches the board id.
        String value = cachedSessionKey.get();
        if (value == null) {
            cachedSessionKey.set(super.getString("meet_session_key"));
        }
        return cachedSessionKey.get();
    }

    public String getMeetAgenda() {
        return super.getString("meet_agenda");
    }

    public String getMeetUrl() {
        return super.getString("meet_url");
    }

    public Resource getMeetRecord() {
        String innerBinderId = getInnerBoardId();
        // The record id is read from the inner board with an empty item key. The Resource is
        // reused while its id matches and dropped when the StringUtils.isEmpty check on the id holds.
        String meetRecordId = sdk.getStringProperty(innerBinderId, "", "meet_record_resource");

        // Example: if the property changes from r1 to r2, a new Resource with item id r2 and the
        // inner board as object id replaces the old one. isRecordingReady depends on this
        // returning null when the id is empty.
        if (!StringUtils.isEmpty(meetRecordId)) {
            if (meetRecord == null || !StringUtils.equals(meetRecord.getItemId(), meetRecordId)) {
                meetRecord = new Resource();
                meetRecord.setItemId(meetRecordId);
                meetRecord.setObjectId(innerBinderId);
            }
        } else {
            meetRecord = null;
        }

        return meetRecord;
    }

    public boolean isOwner() {
        return super.getBoolean("is_owner");
    }

    public Member getOwner() {
        // The owner is that of the inner board's ThumbnailItem from getBinder, not a property of
        // this board.
        return getBinder().getOwner();
    }

    public boolean isBusinessLibrary() {
        return super.getBoolean("is_business_library");
    }

    public boolean isConversation() {
        return super.getBoolean("isconversation");
    }

    public String getCoverPath() {
        return super.getString("cover_path");
    }

    public void loadCover(ChangeListener listener) {
        // coverToken holds the id of the pending cover request. It follows the same guard and
        // clear pattern as the picture loads.
        if (StringUtils.isEmpty(coverToken)) {
            coverToken = UUID.randomUUID().toString();
            // fetchProperty gets the token as its request id; the handler's base onResponse runs
            // before the token is cleared.
            super.fetchProperty("cover_path", coverToken, new PropertyDownloadHandler("cover_path", listener) {
                @Override
                public void onResponse(ApiResponse response, String requestId) {
                    super.onResponse(response, requestId);
                    // Only a completed response clears the token. Until then, further loadCover
                    // calls are ignored, and so are their listeners.
                    if (response.isCompleted()) {
                        coverToken = null;
                    }
                }
            });
        }
    }

    public long getAccessedTime() {
        return super.getLong("accessed_time");
    }

    public int getAccessType() {
        return super.getInt("access_type");
    }

    public int getTotalMembers() {
        return (int) super.getLong("total_members");
    }

    public boolean isJbhMeet() {
        return super.getBoolean("is_jbh_meet");
    }

    public String getMeetTopic() {
        return super.getString("meet_topic");
    }

    public ThumbnailItem getBinder() {
        String innerBinderId = getInnerBoardId();

        // The cached ThumbnailItem is kept while the inner board id matches. When StringUtils.isNotEmpty rejects the
        // id, a fresh empty item is made on every call.
        if(StringUtils.isNotEmpty(innerBinderId)) {
            // Example: inner id b1 then b2 gives a new item for b2, and repeated calls with b2
            // return that same instance.
            if (binder == null || !StringUtils.equals(binder.getObjectId(), innerBinderId)) {
                binder = new ThumbnailItem();
                binder.setObjectId(innerBinderId);
            }
        } else {
            binder = new ThumbnailItem();
        }

        return binder;
    }

    public boolean isShared() {
        // Any access type of 200 or more counts as shared, for example 200 or 300; 100 does not.
        return getAccessType() >= 200;
    }

    public BoardCategory getCategory() {
        String categoryId = super.getString("category");

        // The category id comes from the "category" property, and the BoardCategory is bound to
        // this board's objectId, not the inner board. An empty id yields null, a changed id builds
        // a new BoardCategory, and the same id keeps the existing one.
        if (!StringUtils.isEmpty(categoryId)) {
            if (category == null || !StringUtils.equals(category.getItemId(), categoryId)) {
                category = new BoardCategory();
                category.setItemId(categoryId);
                category.setObjectId(objectId);
            }
        } else {
            category = null;
        }

        return category;
    }

    public void clearUnreadBadge(final Callback<Void> callback) {
        // The request targets objectId and sends this entry's itemId as userboard_id. Only
        // ResponseCode.SUCCESS reaches onCompleted; any other code goes to onError with the
        // response's error code and message. With a null callback the result is dropped.
        ApiRequest req = new ApiRequest("USER_CLEAR_USERBOARD_UNREAD_BADGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(objectId);
        req.addParam("userboard_id", itemId);
        sdk.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String correlationId) {
                if (response.getCode() == ResponseCode.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    public boolean hasCallFlag() {
        boolean ret = false;
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                // Needs a tag whose key is "API_MXCallFlag" and whose value is exactly the string
                // "true" from Boolean.TRUE.toString(); equals is case-sensitive, so "TRUE" does
                // not match.
                if (tag != null && "API_MXCallFlag".equals(tag.getKey()) && Boolean.TRUE.toString().equals(tag.getValue())) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    public boolean hasCallFlagTag() {
        boolean ret = false;
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                // Only the key matters here, so a flag tag set to false still counts.
                if (tag != null && "API_MXCallFlag".equals(tag.getKey())) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    public List<KeyValue> getTags() {
        // Returns the same list object that the response callback appends to.
        final List<KeyValue> tags = new ArrayList<>();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());

        // This local shadows the objectId field, so both the request and every tag built in the
        // callback use the inner board id.
        final String objectId = getInnerBoardId();
        req.setObjectId(objectId);
        req.addParam("property", "tags");

        sdk.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String correlationId) {
                // A failed response, missing data or a missing tags array leaves the list empty.
                if(response.isSuccess()) {
                    JsonWrapper root = response.getData();
                    if (root != null) {
                        List<JsonWrapper> jsonArray = root.getList("tags");
                        if(jsonArray != null) {
                            for (JsonWrapper jsonObj : jsonArray) {
                                KeyValue tag = new KeyValue();
                                tag.setItemId(jsonObj.getString("id"));
                                tag.setObjectId(objectId);

                                tags.add(tag);
                            }
                        }
                    }
                }
            }
        });

        return tags;
    }

    public boolean isRestricted() {
        return super.getBoolean("is_restricted");
    }

    public boolean isExternal() {
        // Reported external only when the current profile's isOrgMember holds and is_external is set.
        boolean isOrgMember = MyProfileInteractorImpl.getInstance().isOrgMember();
        return isOrgMember && super.getBoolean("is_external");
    }

    public long getBoardTotalSignatures() {
        return super.getLong("board_total_signatures");
    }

    public long getUserBoardWaitingSignatures() {
        return super.getLong("user_board_waiting_signatures");
    }

    /**
     * Cached the same way as getBoardId. Every inner-board method goes through this getter, so
     * once a non-null id is stored a changed inner_board_id property is not seen.
     */
    private String getInnerBoardId() {
        String value = cachedInnerBoardId.get();
        if (value == null) {
            cachedInnerBoardId.set(super.getString("inner_board_id"));
        }
        return cachedInnerBoardId.get();
    }

    public Board createMeetCopy() {
        // The copy shares this board's object id and takes original_recurrent_meet_userboard as
        // its item id. Nothing else is copied, and its caches start empty.
        Board meet = new Board();

        meet.setObjectId(this.getObjectId());
        meet.setItemId(super.getString("original_recurrent_meet_userboard"));

        return meet;
    }

    public int getPushNotificationLevel() {
        return super.getInt("push_notification_level");
    }

    /**
     * A meet not yet started and not ended: it is edited or started rather than joined.
     */
    public boolean isPending() {
        return !isMeetStarted() && !isMeetEnded();
    }

    public boolean isScheduled() {
        // Any positive scheduled start time counts; zero or a negative value means unscheduled.
        return getScheduledStartTime() > 0;
    }

    public boolean isRecordingReady() {
        // Goes through getMeetRecord, so it also rebuilds or drops the cached Resource.
        return getMeetRecord() != null;
    }

    /**
     * The user has joined the board (status 0); an invitation still open (10) is not active.
     */
    public boolean isActive() {
        return getStatus() == 0;
    }

    public boolean isValid() {
        // Both the itemId field and the board_id property must be non-empty; getBoardId caches the
        // latter along the way.
        return !StringUtils.isEmpty(itemId) && !StringUtils.isEmpty(getBoardId());
    }

    /**
     * Asks for the inner board's file list again; the callback only learns whether that worked.
     */
    public void subscribeFiles(final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(getInnerBoardId());
        req.addParam("property", "files");
        // A null callback does not stop the request from being sent; only the result is dropped.
        sdk.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String correlationId) {
                if (null != callback) {
                    if (response.isSuccess()) {
                        callback.onCompleted(null);
                    } else {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }
}

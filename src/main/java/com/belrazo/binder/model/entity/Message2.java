/*
 * Message entity that works in two modes. Online, each getter for times, media flag, media path
 * and duration re-reads the stored property and caches it in a field. Offline, the fields are the
 * only source, and the matching setters fill them. Actor and page ids become Member and Page
 * objects that are reused until the id changes. The media path can also be fetched on demand, with
 * a token allowing one fetch in flight.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.PropertyDownloadHandler;
import com.belrazo.isdk.protocol.ApiResponse;

import org.apache.commons.lang3.StringUtils;

import java.util.UUID;

public class Message2 extends EntityBase {

    private long updatedTime;
    private long createdTime;
    private boolean hasMedia;

    private String mediaPath;
    private String mediaPathToken;
    private long mediaDuration;

    private boolean offline;

    /**
     * Cached wrappers that getActor and getPage rebuild only when the stored id changes.
     */
    private Member actor;
    private Page page;

    public Message2() {
        this(false);
    }

    public Message2(boolean offline) {
        this.offline = offline;
    }

    /**
     * Switching back to online means the next getter call overwrites any locally set value with
     * the stored property.
     */
    public void setOffline(boolean offline) {
        if (this.offline != offline) {
            this.offline = offline;
        }
    }

    public String getText() {
        return super.getString("text");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public String getRichText() {
        return super.getString("rich_text");
    }

    public Member getActor() {
        String id = super.getString("actor");
        if (StringUtils.isNotEmpty(id)) {
            // Reused while the stored id matches, so callers keep the same Member instance; a new
            // one takes this message's objectId.
            if (actor == null || !StringUtils.equals(actor.getItemId(), id)) {
                actor = new Member();
                actor.setItemId(id);
                actor.setObjectId(objectId);
            }
        } else {
            // With no actor id, a fresh empty Member is created on every call.
            actor = new Member();
        }
        return actor;
    }

    public long getUpdatedTime() {
        if (!offline) {
            updatedTime = super.getLong("updated_time");
        }
        return updatedTime;
    }

    public void setUpdatedTime(long timestamp) {
        if (!offline) {
            // Setters are offline-only because online getters would replace the value on their
            // next call.
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        updatedTime = timestamp;
    }

    public long getCreatedTime() {
        if (!offline) {
            createdTime = super.getLong("created_time");
        }
        return createdTime;
    }

    public void setCreatedTime(long timestamp) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        createdTime = timestamp;
    }

    public boolean hasMedia() {
        if (!offline) {
            hasMedia = super.getBoolean("has_media");
        }
        return hasMedia;
    }

    public void setHasMedia(boolean has) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        hasMedia = has;
    }

    public String getMediaPath() {
        if (!offline) {
            mediaPath = super.getString("media_path");
        }
        return mediaPath;
    }

    public void loadMediaPath(ChangeListener listener) {
        // Runs in either mode. A non-empty token means a fetch is already in flight, and the token
        // is cleared only once the response reports completion.
        if (StringUtils.isEmpty(mediaPathToken)) {
            mediaPathToken = UUID.randomUUID().toString();
            super.fetchProperty("media_path", mediaPathToken, new PropertyDownloadHandler("media_path", listener) {
                @Override
                public void onResponse(ApiResponse response, String requestId) {
                    super.onResponse(response, requestId);
                    if (response.isCompleted()) {
                        mediaPathToken = null;
                    }
                }
            });
        }
    }

    public void setMediaPath(String path) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        mediaPath = path;
    }

    public long getMediaDuration() {
        if (!offline) {
            mediaDuration = super.getLong("media_duration");
        }
        // Round up to whole seconds.
        mediaDuration = (long) (Math.ceil(mediaDuration / (double) 1000) * 1000);
        return mediaDuration;
    }

    public boolean isModified() {
        return super.getBoolean("is_modified");
    }

    public Page getPage() {
        String id = super.getString("page");
        if (StringUtils.isNotEmpty(id)) {
            if (page == null || !StringUtils.equals(page.getItemId(), id)) {
                page = new Page();
                page.setItemId(id);
                page.setObjectId(objectId);
            }
        } else {
            // As in getActor, an empty page id yields a new blank Page on every call.
            page = new Page();
        }
        return page;
    }
}

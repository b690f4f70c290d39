/*
 * Reads a page's stored properties and wraps the ids it holds (file, original resource, creator)
 * as handles in the same objectId. Four load methods start property downloads through
 * fetchProperty. Each has its own pending token, so one download per property runs at a time while
 * different properties can load together. Tags are stored as a JSON string and parsed into a map
 * on each call. isGifImage works through getOriginalResource, while isAnnotatable, isSpecialPage
 * and toString derive from page_type and the size values.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.PropertyDownloadHandler;
import com.belrazo.isdk.protocol.ApiResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Page extends EntityBase {

    /**
     * Each token is a random id while its download is in flight and null once a completed response
     * arrives; while it is non-empty, its load method returns without doing anything.
     */
    private String pendingBackgroundPath;
    private String pendingVectorPath;
    private String pendingThumbnailPath;
    private String pendingOriginalImagePath;

    /**
     * Return the internal ID of binder.
     */
    public String getBinderId() {
        return super.getString("binder_id");
    }

    public int getPageType() {
        return super.getInt("page_type");
    }

    public String getName() {
        return super.getString("name");
    }

    /**
     * The time when this page were created.
     */
    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    /**
     * The time when this page were updated.
     */
    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    /**
     * The binder file object
     */
    public BinderFile getFile() {
        // Returns null when no file id is stored; otherwise it makes a new BinderFile handle on
        // each call.
        BinderFile file = null;
        String fileId = super.getString("file");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(fileId)) {
            file = new BinderFile();
            file.setItemId(fileId);
            file.setObjectId(objectId);
        }
        return file;
    }

    /**
     * Reads the same file key as getFile, so both wrap one id, only as different handle types.
     */
    public SignatureFile getSignatureFile() {
        SignatureFile file = null;
        String fileId = super.getString("file");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(fileId)) {
            file = new SignatureFile();
            file.setItemId(fileId);
            file.setObjectId(objectId);
        }
        return file;
    }

    public String getUrl() {
        return super.getString("url");
    }

    /**
     * Is Server Page
     *
     * @return true/false
     */
    public boolean isServerPage() {
        return super.getBoolean("is_server_page");
    }

    public long getWidth() {
        return super.getLong("width");
    }

    public long getHeight() {
        return super.getLong("height");
    }

    public long getRotate() {
        return super.getLong("rotate");
    }

    public int getElementsCount() {
        // Narrowed from long with a plain cast; the other count getters here do the same.
        long count = super.getLong("elements_count");
        return (int) count;
    }

    public int getPositionCommentsCount() {
        long count = super.getLong("position_comments_count");
        return (int) count;
    }

    public boolean hasThumbnail() {
        return super.getBoolean("has_thumbnail");
    }

    public String getThumbnailPath() {
        return super.getString("thumbnail_path");
    }

    /**
     * The total received comments for this page
     */
    public int getCommentsCount() {
        long count = super.getLong("comments_count");
        return (int) count;
    }

    /**
     * The flag of the page being deleted or not
     */
    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public String getVectorUrl() {
        return super.getString("vector_url");
    }

    public String getVectorPath() {
        return super.getString("vector_path");
    }

    public String getVectorResourceName() {
        return super.getString("vector_resource_name");
    }

    public String getBackgroundPath() {
        return super.getString("background_path");
    }

    /**
     * True only when an original resource exists and its content type is exactly "image/gif",
     * compared case-sensitively.
     */
    public boolean isGifImage() {
        boolean isGif = false;
        Resource originalResource = getOriginalResource();
        if (originalResource != null) {
            if (org.apache.commons.lang3.StringUtils.equals("image/gif", originalResource.getContentType())) {
                isGif = true;
            }
        }
        return isGif;
    }

    public boolean isOriginalImageExist() {
        return super.getBoolean("original_image_exist");
    }

    /**
     * Starts a thumbnail_path fetch only when none is pending. The token is cleared only when
     * resp.isCompleted() holds in the callback; until then, later calls are ignored.
     */
    public void loadThumbnail(ChangeListener listener) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(pendingThumbnailPath)) {
            pendingThumbnailPath = UUID.randomUUID().toString();
            super.fetchProperty("thumbnail_path", pendingThumbnailPath, new PropertyDownloadHandler("thumbnail_path", listener) {
                public void onResponse(ApiResponse resp, String tid) {
                    // The base handler processes every response first; only then does a completed
                    // response clear the token, so partial responses keep new calls blocked.
                    super.onResponse(resp, tid);
                    if (resp.isCompleted()) {
                        pendingThumbnailPath = null;
                    }
                }
            });
        }
    }

    /**
     * Same guard as loadThumbnail, for background_path.
     */
    public void loadBackground(ChangeListener listener) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(pendingBackgroundPath)) {
            pendingBackgroundPath = UUID.randomUUID().toString();
            super.fetchProperty("background_path", pendingBackgroundPath, new PropertyDownloadHandler("background_path", listener) {
                public void onResponse(ApiResponse resp, String tid) {
                    super.onResponse(resp, tid);
                    if (resp.isCompleted()) {
                        pendingBackgroundPath = null;
                    }
                }
            });
        }
    }

    /**
     * Same guard as loadThumbnail, for vector_path.
     */
    public void loadVector(ChangeListener listener) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(pendingVectorPath)) {
            pendingVectorPath = UUID.randomUUID().toString();
            super.fetchProperty("vector_path", pendingVectorPath, new PropertyDownloadHandler("vector_path", listener) {
                public void onResponse(ApiResponse resp, String tid) {
                    super.onResponse(resp, tid);
                    if (resp.isCompleted()) {
                        pendingVectorPath = null;
                    }
                }
            });
        }
    }

    /**
     * Reads has_original_image, a key separate from the original_image_exist read by
     * isOriginalImageExist.
     */
    public boolean hasOriginalImage() {
        return super.getBoolean("has_original_image");
    }

    /**
     * Same guard as loadThumbnail, for original_image_path.
     */
    public void loadOriginalImage(ChangeListener listener) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(pendingOriginalImagePath)) {
            pendingOriginalImagePath = UUID.randomUUID().toString();
            super.fetchProperty("original_image_path", pendingOriginalImagePath, new PropertyDownloadHandler("original_image_path", listener) {
                public void onResponse(ApiResponse resp, String tid) {
                    super.onResponse(resp, tid);
                    if (resp.isCompleted()) {
                        pendingOriginalImagePath = null;
                    }
                }
            });
        }
    }

    public String getOriginalResourceName() {
        return super.getString("original_resource_name");
    }

    /**
     * Returns null without original_resource. A new Resource handle is made per call, so
     * isGifImage builds one each time it runs.
     */
    public Resource getOriginalResource() {
        Resource resource = null;
        String rid = super.getString("original_resource");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(rid)) {
            resource = new Resource();
            resource.setItemId(rid);
            resource.setObjectId(objectId);
        }
        return resource;
    }

    /**
     * Parses page_tags as a JSON object: for example, {"lang":"en"} becomes a map with key lang
     * and value en. An empty string gives an empty map.
     */
    public Map<String, String> getPageTags() {
        Map<String, String> pageTagMap = new HashMap<String, String>();
        String pageTags = super.getString("page_tags");

        if (!org.apache.commons.lang3.StringUtils.isEmpty(pageTags)) {
            try {
                JSONObject pageTagsJsonObject = new JSONObject(pageTags);
                Iterator<String> keys = pageTagsJsonObject.keys();
                if (keys != null) {
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = pageTagsJsonObject.getString(key);
                        pageTagMap.put(key, value);
                    }
                }
            } catch (JSONException e) {
                // On a JSONException the trace is printed, and entries put before the failure
                // stay, so a partly filled map may be returned.
                e.printStackTrace();
            }
        }

        return pageTagMap;

    }

    public boolean isAnnotatable() {
        boolean annotatable = true;
        // Page types 30, 40 and 70 are annotatable and every other type is not; the initial true
        // is always overwritten by the switch.
        switch (getPageType()) {
            case 30:
            case 40:
            case 70:
                annotatable = true;
                break;
            default:
                annotatable = false;
                break;
        }
        return annotatable;
    }

    public boolean isSpecialPage() {
        return 80 == getPageType();
    }

    public boolean hasElements() {
        boolean hasElements = false;
        // True only for a positive count; zero, or a negative value after the int cast, gives
        // false.
        if (getElementsCount() > 0) {
            hasElements = true;
        }
        return hasElements;
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    /**
     * Reads the thumbnail key, which is separate from thumbnail_path; the background and vector
     * getters below likewise read keys separate from their path properties.
     */
    public long getThumbnailSequence() {
        return super.getLong("thumbnail");
    }

    public long getBackgroundSequence() {
        return super.getLong("background");
    }

    public long getVectorSequence() {
        return super.getLong("vector");
    }


    /**
     * Cache for getCreator, replaced when the stored creator id changes.
     */
    private Contact creator;
    public Contact getCreator() {
        String creatorId = super.getString("creator");
        if (!org.apache.commons.lang3.StringUtils.isEmpty(creatorId)) {
            if (creator == null || !org.apache.commons.lang3.StringUtils.equals(creator.getItemId(), creatorId)) {
                // Built with the two-argument Contact constructor from this page's objectId and
                // the creator id.
                creator = new Contact(this.objectId, creatorId);
            }
        } else {
            // An empty creator id drops the cache and returns null.
            creator = null;
        }

        return creator;
    }

    public String getDescription() {
        return super.getString("description");
    }

    @Override
    public String toString() {
        // Produces the parent's text followed by the page type and size, e.g. " pageType=30
        // size=(800:600)" after it.
        StringBuilder result = new StringBuilder();
        result.append(super.toString());
        result.append(" ");
        result.append("pageType=");
        result.append(getPageType());
        result.append(" ");
        result.append("size=");
        result.append("(");
        result.append(getWidth());
        result.append(":");
        result.append(getHeight());
        result.append(")");
        return result.toString();
    }
}

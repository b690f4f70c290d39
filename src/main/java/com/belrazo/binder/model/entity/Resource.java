/*
 * Reads a resource's stored properties and starts downloads of its content, or its annotated
 * content, through fetchProperty. Both downloads share one pending token, so only one of them can
 * be in flight per instance. The linked file and contact are wrapped as handles kept in fields and
 * rebuilt only when their stored ids change. getDisplayName prefers the linked file's name over
 * the stored name.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.PropertyDownloadHandler;
import com.belrazo.isdk.protocol.ApiResponse;

import java.util.UUID;

public class Resource extends EntityBase {

    /**
     * Token of an in-flight fetch. Both load methods share it, so while either fetch is pending,
     * both calls do nothing.
     */
    private String pendingContentPath;

    //internal cache
    private BinderFile resourceFile;
    /**
     * Cache for getResource, keyed by the stored resource id.
     */
    private Contact resource;

    public int getStatus() {
        return super.getInt("status");
    }

    public String getDisplayName() {
        String title = "";
        // getResourceFile is called twice here; the second call returns the cached handle, since
        // the id is unchanged. With no resource_file id, the stored name is used instead.
        if(getResourceFile() != null) {
            title = getResourceFile().getFileName();
        } else {
            title = super.getString("name");
        }

        return title;
    }

    public String getName() {
        return super.getString("name");
    }

    public String getUrl() {
        return super.getString("url");
    }
    public String getContentPath() {
        return super.getString("content_path");
    }

    public String getResourceWithAnnotationPath(){
        return super.getString("resource_with_annotation_path");
    }

    /**
     * Starts a content_path fetch only when no fetch is pending. The token is cleared only when
     * resp.isCompleted() holds in the callback.
     */
    public void loadContent(ChangeListener listener) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(pendingContentPath)) {
            pendingContentPath = UUID.randomUUID().toString();
            super.fetchProperty("content_path", pendingContentPath,
                    new PropertyDownloadHandler("content_path", listener) {
                        public void onResponse(ApiResponse resp, String tid) {
                            // The base handler processes every response before a completed one
                            // clears the shared token, which also unblocks
                            // loadResourceWithAnnotation.
                            super.onResponse(resp, tid);
                            if (resp.isCompleted()) {
                                pendingContentPath = null;
                            }
                        }
                    });
        }
    }
    /**
     * Shares pendingContentPath with loadContent, so this does nothing while a content download is
     * pending, and its own download blocks loadContent in turn.
     */
    public void loadResourceWithAnnotation(ChangeListener listener){
        if (org.apache.commons.lang3.StringUtils.isEmpty(pendingContentPath)) {
            pendingContentPath = UUID.randomUUID().toString();
            super.fetchProperty("resource_with_annotation_path", pendingContentPath, new PropertyDownloadHandler("resource_with_annotation_path", listener) {
                public void onResponse(ApiResponse resp, String tid) {
                    super.onResponse(resp, tid);
                    if (resp.isCompleted()) {
                        pendingContentPath = null;
                    }
                }
            });
        }
    }

    public long getContentLength() {
        return super.getLong("content_length");
    }

    public String getContentType() {
        return super.getString("content_type");
    }

    public BinderFile getResourceFile() {
        String fileID = super.getString("resource_file");
        if (!org.apache.commons.lang3.StringUtils.isEmpty(fileID)) {
            // Reuses the cached handle while its item id equals the stored one; the early return
            // gives the same result as falling through would.
            if(resourceFile == null || !org.apache.commons.lang3.StringUtils.equals(resourceFile.getItemId(), fileID)) {
                resourceFile = new BinderFile();
                resourceFile.setItemId(fileID);
                resourceFile.setObjectId(this.objectId);
            } else {
                return resourceFile;
            }
        } else {
            // An empty resource_file id drops the cache and returns null, which is what sends
            // getDisplayName to the name key.
            resourceFile = null;
        }

        return resourceFile;
    }

    public Contact getResource() {
        String resourceID = super.getString("resource");
        if (!org.apache.commons.lang3.StringUtils.isEmpty(resourceID)) {
            if(resource == null || !org.apache.commons.lang3.StringUtils.equals(resource.getItemId(), resourceID)) {
                // Built with the two-argument Contact constructor from this resource's objectId
                // and the stored id; an empty id clears the cache and returns null.
                resource = new Contact(this.objectId, resourceID);
            } else {
                return resource;
            }
        } else {
            resource = null;
        }

        return resource;
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    public int getType() {
        return super.getInt("type");
    }
}

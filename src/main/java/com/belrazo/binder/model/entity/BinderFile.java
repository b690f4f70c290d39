/*
 * Wraps a binder file whose properties are read by key from the store inherited from EntityBase,
 * and exposes related entities as wrappers built from stored ids. The parent, first page, original
 * resource and creator getters each cache one wrapper and rebuild it only when the stored id
 * changes, so repeated calls return the same instance. Page lists come from a RETRIEVE_LIST
 * request sent through sdk and are filled by its callback. Status and progress are held locally,
 * not read from the store, and getProgressPercent combines them.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.IsdkClient.RequestCallback;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BinderFile extends EntityBase {
    /**
     * Cached wrappers, each owned by its getter. The getter replaces it when the stored id changes
     * and sets it to null when the id is empty, so other code should not assign these fields.
     */
    private Folder2 parent;
    private Page firstPage;
    private Contact creator;
    private Resource originalResource;

    /**
     * Local status and progress, changed only through the setters and never read from the stored
     * properties. Status starts at 0, for which getProgressPercent gives 0.
     */
    private int status = 0;
    private float progress;

    /**
     * When StringUtils.isEmpty holds for the stored name, the first page's name is used instead. The result is
     * null if there is no first page either.
     */
    public String getFileName() {
        String name = super.getString("name");
        if (StringUtils.isEmpty(name)) {
            Page firstPage = getFirstPage();
            if (firstPage != null) {
                name = firstPage.getName();
            }
        }

        return name;
    }

    /**
     * Each call sends a new RETRIEVE_LIST request for the pages property and returns a new list,
     * which the callback fills.
     */
    public List<Page> getPages() {
        final List<Page> pages = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setItemId(itemId);
        request.setObjectId(objectId);
        request.addParam("property", "pages");

        // The list is filled only when the callback runs with SUCCESS, and stays empty on any
        // other code. Null entries are skipped, and each Page gets this file's objectId.
        sdk.sendRequest(request, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode ret = response.getCode();
                if (ret == ApiResponse.ResponseCode.SUCCESS) {
                    JsonWrapper data = response.getData();
                    List<JsonWrapper> values = data.getList("pages");
                    for (JsonWrapper item: values) {
                        if (item != null) {
                            String id = item.getString("id");
                            Page page = new Page();
                            page.setItemId(id);
                            page.setObjectId(objectId);
                            pages.add(page);
                        }
                    }
                }
            }
        });
        return pages;
    }

    public int getPageCount() {
        // page_count is read as a long and narrowed to int.
        return (int) super.getLong("page_count");
    }

    public Page getFirstPage() {
        String id = super.getString("first_page");
        if(!StringUtils.isEmpty(id)) {
            // The Page is rebuilt when none is cached or the cached item id differs, so a changed
            // first_page id never leaves a stale Page in place.
            if (firstPage == null || !StringUtils.equals(id, firstPage.getItemId())) {
                firstPage = new Page();
                firstPage.setItemId(id);
                firstPage.setObjectId(objectId);
            }
        } else {
            firstPage = null;
        }
        return firstPage;
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    public String getBoardId() {
        return super.getString("board_id");
    }

    public Folder2 getParent() {
        String id = super.getString("parent");
        if (!StringUtils.isEmpty(id)) {
            if ((parent == null) || !StringUtils.equals(parent.getItemId(), id)) {
                parent = new Folder2();
                parent.setItemId(id);
                parent.setObjectId(objectId);
            }
        } else {
            parent = null;
        }

        return parent;
    }

    /**
     * The original resource's display name is tried first. The file name is used only when StringUtils.isEmpty
     * holds for that result, including when no original resource exists.
     */
    public String getExtension() {
        String extension = null;
        Resource res = getOriginalResource();
        if (res != null) {
            extension = org.apache.commons.io.FilenameUtils.getExtension(res.getDisplayName());
        }

        if(StringUtils.isEmpty(extension)){
            // For example, with no original resource and the file name "notes.txt", the result is
            // "txt".
            extension = org.apache.commons.io.FilenameUtils.getExtension(getFileName());
        }
        return extension;
    }

    public boolean isInFolder(Folder2 folder) {
        Folder2 parent = getParent();
        // The identity check lets a null folder match a file whose parent id is empty, so
        // isInFolder(null) is true for such a file; otherwise equals decides.
        return (parent == folder || (parent != null && parent.equals(folder)));
    }

    public Resource getOriginalResource() {
        String id = super.getString("original_resource");
        if (!StringUtils.isEmpty(id)) {
            if (originalResource == null || !StringUtils.equals(originalResource.getItemId(), id)) {
                originalResource = new Resource();
                originalResource.setItemId(id);
                originalResource.setObjectId(objectId);
            }
        } else {
            originalResource =  null;
        }

        return originalResource;
    }

    public boolean isServerFile() {
        return super.getBoolean("is_server_file");
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getFileCovertStatus() { return super.getInt("file_covert_status"); }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * For example, status 10 with progress 0.25 gives 25, and status 30 gives 100 whatever the
     * progress. Any other status, including the initial 0, gives 0.
     */
    public float getProgressPercent() {
        float percent = 0;
        switch (status) {
            case 10: {
                percent = 100 * this.progress;
                break;
            }
            case 30: {
                percent = 100;
                break;
            }
            default: {
                break;
            }
        }
        return percent;
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    /**
     * A new SignatureFile carrying this file's item and object ids is built on every call; nothing
     * is cached.
     */
    public SignatureFile toSignatureFile() {
        SignatureFile signatureFile = new SignatureFile();
        signatureFile.setItemId(getItemId());
        signatureFile.setObjectId(getObjectId());
        return signatureFile;
    }

    /**
     * The cached Contact is replaced only when the stored creator id changes. It is null when StringUtils.isEmpty
     * holds for that id.
     */
    public Contact getCreator() {
        String id = super.getString("creator");
        if (!StringUtils.isEmpty(id)) {
            if (creator == null || !StringUtils.equals(creator.getItemId(), id)) {
                creator = new Contact(this.objectId, id);
            }
        } else {
            creator =  null;
        }

        return creator;
    }

    public boolean isReady() {
        int covertStatus = getFileCovertStatus();
        // Only convert status values 20 and 10 count as ready; every other value gives false.
        return covertStatus == 20 || covertStatus == 10;
    }

    public boolean isLocal() {
        return !isServerFile();
    }
}

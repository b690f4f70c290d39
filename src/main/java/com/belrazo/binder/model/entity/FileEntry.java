/*
 * File entity exposing name, type, thumbnail path, modified time and length from sdk properties,
 * plus two requests answered by callbacks. loadThumbnail asks for the thumbnail_path property
 * through a PropertyDownloadHandler and allows one such request at a time per entry. fetchEntries
 * asks for the entries list and refills one shared list with child FileEntry objects, dropping
 * replies from superseded calls.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.PropertyDownloadHandler;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.commons.lang3.StringUtils;

public class FileEntry extends EntityBase {

    public String getName(){
        return super.getString("name");
    }

    public int getType(){
        return super.getInt("type");
    }

    /**
     * True for every instance of this class.
     */
    public boolean isFile() {
        return true;
    }

    public String getThumbnailPath() {
        return super.getString("thumbnail_path");
    }

    public long getModifiedTime() {
        return super.getLong("modified");
    }

    public long getLength() {
        return super.getLong("length");
    }

    /**
     * Request id of the pending thumbnail fetch; while it is non-empty, further loadThumbnail
     * calls do nothing.
     */
    private String thumbnailKey;
    public void loadThumbnail(ChangeListener changeListener) {
        if(StringUtils.isEmpty(this.thumbnailKey)) {
            this.thumbnailKey = UUID.randomUUID().toString();
            super.fetchProperty("thumbnail_path", this.thumbnailKey, new PropertyDownloadHandler("thumbnail_path", changeListener) {
                @Override
                public void onResponse(ApiResponse resp, String reqId) {
                    super.onResponse(resp, reqId);
                    // Clearing the key only on a completed response lets the next call start a new
                    // fetch; if no completed response arrives, later calls stay ignored.
                    if (resp.isCompleted()) {
                        thumbnailKey = null;
                    }
                }
            });
        }
    }

    /**
     * Every fetchEntries call returns this same instance, refilled in place; copy-on-write lets
     * readers iterate while the callback adds to it.
     */
    private List<FileEntry> entries = new CopyOnWriteArrayList<>();
    private String entriesRequestId;
    public List<FileEntry> fetchEntries() {
        final String requestId = UUID.randomUUID().toString();
        // Clearing the list and recording the id in one locked step ties the emptied list to the
        // request that will fill it.
        synchronized (entries) {
            entries.clear();
            entriesRequestId = requestId;
        }
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setItemId(itemId);
        req.setObjectId(objectId);
        req.addParam("property", "entries");
        sdk.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                ApiResponse.ResponseCode code = resp.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    JsonWrapper data = resp.getData();
                    if(null != data) {
                        List<JsonWrapper> dataEntries = data.getList("entries");
                        if (dataEntries != null) {
                            List<FileEntry> fetched = new ArrayList<>();
                            for (JsonWrapper dataEntry : dataEntries) {
                                String id = dataEntry.getString("id");
                                // Children share this entry's objectId and take their itemId from
                                // the reply.
                                FileEntry entry = new FileEntry();
                                entry.setItemId(id);
                                entry.setObjectId(objectId);
                                fetched.add(entry);
                            }
                            synchronized (entries) {
                                // Example: calls A then B; if A's reply arrives after B cleared
                                // the list, entriesRequestId holds B's id, so A's entries are
                                // dropped and only B's are added.
                                if (requestId.equals(entriesRequestId)) {
                                    entries.addAll(fetched);
                                }
                            }
                        }
                    }
                }
            }
        });
        // Returned at once; its contents appear when the callback adds them.
        return entries;
    }
}

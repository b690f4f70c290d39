/*
 * Models a list entity that reports deletion flags and the files or pages it references.
 * getReferenceFiles sends a RETRIEVE_LIST request for the "reference_files" property. On a
 * successful response it rebuilds one list kept on the instance, turning each entry into a
 * BinderFile or a Page according to its type string. The method returns that list right after
 * sendRequest, so its contents are whatever the responses handled by then have put in it.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.IsdkClient.RequestCallback;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ReferenceFileList extends EntityBase {

    private static final String KEY_REFERENCE_FILES = "reference_files";
    private static final String KEY_IS_DELETED = "is_deleted";
    private static final String KEY_IS_ORIGINAL_FILE_DELETED = "is_original_file_deleted";
    private static final String KEY_ID = "id";
    private static final String KEY_TYPE = "type";

    private static final String TYPE_FILE = "FILE";
    private static final String TYPE_PAGE = "PAGE";

    /**
     * Created on the first call and never replaced, so a caller holding the returned reference
     * sees every later refill.
     */
    private List<EntityBase> referenceFiles;

    /**
     * The list is created once and kept on the instance, and each response refills it. The same
     * instance is returned on every call.
     */
    public List<EntityBase> getReferenceFiles() {
        if (referenceFiles == null) {
            referenceFiles = new ArrayList<EntityBase>();
        }
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        // The request addresses this entity by its object and item ids, and the "property"
        // parameter names which list to retrieve.
        req.setObjectId(objectId);
        req.setItemId(itemId);
        req.addParam("property", KEY_REFERENCE_FILES);
        sdk.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse rsp, String reqId) {
                ApiResponse.ResponseCode rspcode = rsp.getCode();
                if (rspcode == ApiResponse.ResponseCode.SUCCESS) {
                    JsonWrapper json = rsp.getData();
                    if (json != null) {
                        List<JsonWrapper> values = json.getList(KEY_REFERENCE_FILES);
                        // The list is cleared only once a non-null list arrives. A failed
                        // response, or one with no data or no list, leaves the previous contents
                        // in place.
                        if (values != null) {
                            referenceFiles.clear();
                            for (JsonWrapper value : values) {
                                String refId = value.getString(KEY_ID);
                                String refType = value.getString(KEY_TYPE);

                                // Entries whose type is neither FILE nor PAGE are skipped. Both
                                // kinds are bound to this entity's object id, not to one taken
                                // from the response.
                                if (TYPE_FILE.equals(refType)) {
                                    BinderFile binderFile = new BinderFile();
                                    binderFile.setItemId(refId);
                                    binderFile.setObjectId(objectId);
                                    referenceFiles.add(binderFile);
                                } else if (TYPE_PAGE.equals(refType)) {
                                    Page page = new Page();
                                    page.setItemId(refId);
                                    page.setObjectId(objectId);
                                    referenceFiles.add(page);
                                }
                            }
                        }
                    }
                }
            }
        });

        return referenceFiles;
    }

    public boolean isDeleted() {
        return super.getBoolean(KEY_IS_DELETED);
    }

    public boolean isOriginalFileDeleted() {
        return super.getBoolean(KEY_IS_ORIGINAL_FILE_DELETED);
    }
}

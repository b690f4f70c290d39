/*
 * Fetches the files and pages a reference points to with a RETRIEVE_LIST request on its
 * reference_files property, keeping one result list per instance that each response rewrites. The
 * deletion flags are read straight from stored properties.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Reference extends EntityBase {

    private List<EntityBase> referencedItems;


    public List<EntityBase> getReferencedItems() {
        // Created once and kept; each later response replaces its contents instead of starting a new list.
        if (referencedItems == null) {
            referencedItems = new ArrayList<EntityBase>();
        }
        // Each call sends a new request, even while earlier ones are still unanswered.
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(objectId);
        request.setItemId(itemId);
        request.addParam("property", "reference_files");
        ClientProvider.getInstance().sendRequest(request, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String requestId) {
                ApiResponse.ResponseCode code = apiResponse.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    JsonWrapper data = apiResponse.getData();
                    if (data != null) {
                        List<JsonWrapper> referencesFile = data.getList("reference_files");
                        if(referencesFile!=null){
                            // The list is cleared only when a reference_files list arrives, so
                            // failed responses or responses without data leave the previous
                            // contents in place.
                            referencedItems.clear();
                            for(JsonWrapper item:referencesFile){
                                String itemID = item.getString("id");
                                String itemType = item.getString("type");
                                // Only the "FILE" and "PAGE" types become handles, both in this
                                // objectId; any other type is skipped.
                                if("FILE".equals(itemType)){
                                    BinderFile file = new BinderFile();
                                    file.setItemId(itemID);
                                    file.setObjectId(objectId);
                                    referencedItems.add(file);
                                }else if("PAGE".equals(itemType)){
                                    Page page = new Page();
                                    page.setItemId(itemID);
                                    page.setObjectId(objectId);
                                    referencedItems.add(page);
                                }
                            }
                        }
                    }
                }
            }

        });

        // The same list instance is returned on every call, and its contents change whenever a
        // callback runs.
        return referencedItems;
    }
    public boolean isDeleted()
    {
        return super.getBoolean("is_deleted");
    }

    public boolean isOriginalFileDeleted(){
        return super.getBoolean("is_original_file_deleted");
    }
}

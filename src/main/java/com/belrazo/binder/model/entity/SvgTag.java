/*
 * Reads an SVG tag's type and markup from stored properties, and asks for resource paths with a
 * GET_RESOURCE_PATH request whose answer comes back through a callback. createElement makes a
 * SignatureElement handle for the same item.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;

import java.util.UUID;

public class SvgTag extends EntityBase {
    private static final String RESOURCE_PATH = "resource_path";

    public int getType() {
        // svg_tag_type is stored as a long and narrowed to int with a plain cast.
        int type = (int) super.getLong("svg_tag_type");
        return type;
    }

    public String getSvg() {
        return super.getString("svg_tag");
    }


    public void getResourcePath(String resourceName, final Callbacks.Callback<String> callback) {
        // With an empty or null resource name no request is sent and the callback is never
        // invoked.
        if (!org.apache.commons.lang3.StringUtils.isEmpty(resourceName)) {
            ApiRequest request = new ApiRequest("GET_RESOURCE_PATH");
            request.setRequestId(UUID.randomUUID().toString());
            request.setItemId(itemId);
            request.setObjectId(objectId);
            request.addParam("resource_name", resourceName);

            ClientProvider.getInstance().sendRequest(request, new IsdkClient.RequestCallback() {
                @Override
                public void onResponse(ApiResponse resp, String requestId) {
                    ApiResponse.ResponseCode code = resp.getCode();
                    // On SUCCESS the callback gets properties.resource_path, or null when data or
                    // properties are missing; any other code passes the error code and message to
                    // onError. A null callback is allowed on both paths.
                    if (code == ApiResponse.ResponseCode.SUCCESS) {
                        JsonWrapper data = resp.getData();
                        String resourcePath = null;
                        if (data != null) {
                            JsonWrapper properties = data.getObject("properties");
                            if(properties != null) {
                                resourcePath = properties.getString(RESOURCE_PATH);
                            }
                        }

                        if(callback != null) {
                            callback.onCompleted(resourcePath);
                        }
                    } else {
                        if(callback != null) {
                            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                        }
                    }


                }
            });
        }
    }

    /**
     * Returns a new SignatureElement that shares this tag's item and object ids.
     */
    public SignatureElement createElement(){
        SignatureElement element = new SignatureElement();
        element.setItemId(getItemId());
        element.setObjectId(getObjectId());
        return element;
    }

}

/*
 * Turns one request's responses into download callbacks on an EntityBase.ChangeListener, reading
 * the result path from the response properties under the property name it was built with. A null
 * listener turns every response into a no-op.
 */
package com.belrazo.binder.model;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;

public class PropertyDownloadHandler implements IsdkClient.RequestCallback {
    private final String propertyName;
    private final EntityBase.ChangeListener downloadListener;

    public PropertyDownloadHandler(String propertyName, EntityBase.ChangeListener downloadListener) {
        this.propertyName = propertyName;
        this.downloadListener = downloadListener;
    }

    @Override
    public void onResponse(ApiResponse response, String requestId) {
        ApiResponse.ResponseCode code = response.getCode();
        // On SUCCESS the path is properties[propertyName]; it stays null when data, properties or
        // the key is missing, and completion is still reported.
        if (code == ApiResponse.ResponseCode.SUCCESS) {
            String path = null;
            JsonWrapper data = response.getData();
            if (data != null) {
                JsonWrapper properties = data.getObject("properties");
                if (properties != null) {
                    path = properties.getString(propertyName);
                }
            }
            if (downloadListener != null) {
                downloadListener.onDownloadCompleted(requestId, path);
            }
        } else if (code == ApiResponse.ResponseCode.PENDING) {
            long total = 0L, progress = 0L;
            JsonWrapper data = response.getData();
            if (data != null) {
                total = data.getLong("total_bytes");
                progress = data.getLong("bytes");
            }
            if (downloadListener != null) {
                downloadListener.onDownloadProgress(requestId, progress, total);
            }
        } else {
            if (downloadListener != null) {
                downloadListener.onDownloadFailed(requestId, response.getErrorCode(), response.getErrorMessage());
            }
        }
    }
}

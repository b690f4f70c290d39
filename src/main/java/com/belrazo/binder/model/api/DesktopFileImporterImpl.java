/*
 * Carries out desktop imports by sending one request per call on the user's object, naming the
 * agent, the entry and the target binder. A single response callback sees every answer for that
 * request. Pending answers become progress reports on the listener and stop there; a non-pending
 * answer is reported to the caller's callback as success or error. The user and listener come from
 * init, which must run first because importFiles reads the user's object id.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Device;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import java.util.UUID;

/**
 * Sends one IMPORT_DESKTOP_FILE request per import on the user object. Pending answers carry the
 * progress; the final answer ends the import.
 */
public class DesktopFileImporterImpl implements DesktopFileImporter {
    private static final String TAG = DesktopFileImporterImpl.class.getSimpleName();

    private final IsdkClient client = ClientProvider.getInstance();
    private Contact user;
    private ImportListener listener;

    @Override
    public void init(Contact user, ImportListener listener) {
        this.user = user;
        this.listener = listener;
    }

    @Override
    public void importFiles(Device agent, FileEntry entry, String binderId, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("IMPORT_DESKTOP_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(user.getObjectId());
        req.addParam("agent_id", agent.getAgentId());
        req.addParam("entry_id", entry.getItemId());
        req.addParam("board_id", binderId);
        Log.i(TAG, "importFiles(), req={}", req);
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                // Example: a pending answer with bytes 500 and total_bytes 2000 gives
                // onImportProgress(500, 2000); the callback is not touched until a success or
                // error answer arrives.
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.PENDING) {
                    JsonWrapper data = response.getData();
                    // Progress is dropped after release or when the answer carries no data.
                    if (listener != null && data != null) {
                        listener.onImportProgress(data.getLong("bytes"), data.getLong("total_bytes"));
                    }
                    return;
                }
                // With a null callback, progress is still reported but the final answer is
                // ignored.
                if (callback == null) {
                    return;
                }
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Stops reporting progress; an import in flight still finishes on the agent.
     */
    @Override
    public void release() {
        listener = null;
    }
}

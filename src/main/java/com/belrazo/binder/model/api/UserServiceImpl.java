/*
 * Runs requests about one contact, using the client and the contact stored by init, which must run
 * before any other call. Each method builds an ApiRequest with a fresh random id and sends it. A
 * SUCCESS reply becomes onCompleted with the parsed result, and any other code becomes onError
 * with the server's error code and message. reset does nothing.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UserServiceImpl implements UserService
{
    private static final String TAG = UserServiceImpl.class.getSimpleName();

    /**
     * Protected, so subclasses can read the contact that init stored.
     */
    protected Contact user;

    private IsdkClient sdk;

    @Override
    public void init(IsdkClient sdk, Contact user)
    {
        this.sdk = sdk;
        this.user = user;
    }

    @Override
    public void reset() { }

    @Override
    public void fetchSharedBinders(final AsyncCallback<List<Board>> callback)
    {
        ApiRequest req = new ApiRequest("RETRIEVE_SHARED_BOARDS");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        // The request is addressed to the signed-in user's id from the client, while the contact's
        // own user id goes in the "user_id" parameter.
        req.setObjectId(sdk.getUserId());
        req.addParam("user_id", user.getUserId());
        Log.i(TAG, "fetchSharedBinders(), request={}", req);
        sdk.sendRequest(req, new IsdkClient.RequestCallback()
        {
            @Override
            public void onResponse(ApiResponse response, String reqId)
            {
                Log.i(TAG, "fetchSharedBinders(), response={}", response);
                if (response.getCode() == ApiResponse.ResponseCode.SUCCESS)
                {
                    JsonWrapper data = response.getData();
                    List<Board> binders = new ArrayList<Board>();
                    List<JsonWrapper> boards = data.getList("boards");
                    if (boards != null)
                    {
                        for (JsonWrapper board : boards)
                        {
                            String id = board.getString("id");
                            // Each Board is a stub that holds only the returned id and the
                            // signed-in user's id as its object id; no other board fields are
                            // filled here.
                            Board userBinder = new Board();
                            userBinder.setItemId(id);
                            userBinder.setObjectId(sdk.getUserId());
                            binders.add(userBinder);
                        }

                        if (callback != null) callback.onCompleted(binders);
                    }

                } else
                {
                    if (callback != null) callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void lookupEmailStatus(final AsyncCallback<Integer> callback)
    {
        ApiRequest request = new ApiRequest("LOOKUP_EMAIL_REGISTER_STATUS");
        request.setObjectId(sdk.getUserId());
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        request.addParam("email", user.getEmail());
        Log.i(TAG, "lookupEmailStatus(), request={}", request);
        sdk.sendRequest(request, new IsdkClient.RequestCallback()
        {
            @Override
            public void onResponse(ApiResponse response, String reqId)
            {
                Log.i(TAG, "lookupEmailStatus(), response={}", response);
                if (response.getCode() == ApiResponse.ResponseCode.SUCCESS)
                {
                    // Passes on the raw "register_status" integer from the response data without
                    // interpreting it.
                    int registerStatus = response.getData().getInt("register_status");
                    if (callback != null) callback.onCompleted(registerStatus);

                } else
                {
                    if (callback != null) callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void removeContact(final AsyncCallback<Contact> callback)
    {
        ApiRequest request = new ApiRequest("DELETE_CONTACT");
        request.setRequestId(UUID.randomUUID().toString());
        // Unlike the other two requests, this one uses the contact's object id and sends the
        // contact's item id as "contact_id".
        request.setObjectId(user.getObjectId());
        request.addParam("contact_id", user.getItemId());
        Log.i(TAG, "removeContact(), request={}", request);
        sdk.sendRequest(request, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                // Replies that are not yet complete are ignored, so the callback fires once, when
                // the completed reply arrives.
                if (response.isCompleted()) {
                    if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                        // Success completes with null rather than with the removed contact, even
                        // though the callback is typed for Contact.
                        if (callback != null) callback.onCompleted(null);
                    } else {
                        if (callback != null) callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }
}

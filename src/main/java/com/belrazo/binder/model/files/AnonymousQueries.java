/*
 * Groups static calls that query or act on binders, tokens and files through the shared
 * ClientProvider instance. Each method checks its required argument, then builds an ApiRequest
 * with a random request id and named parameters. It passes the request to sendRequest with a
 * callback that maps a SUCCESS response to onCompleted and any other code to onError, using the
 * response's error code and message. decodeInvitationToken, readViewBinder, copyAllFilesTo,
 * querySignatureInfo and fetchAnonymousUser report an empty argument at once as onError(404, ...)
 * and send nothing. queryAnonymousFileByBoard, queryAnonymousGroupByToken and
 * queryInviteInfoByToken instead do nothing at all when their argument is empty.
 */
package com.belrazo.binder.model.files;

import android.text.TextUtils;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.Callbacks.AsyncCallback;
import com.belrazo.binder.model.api.Callbacks.Callback;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class AnonymousQueries {

    private static final String logTag = AnonymousQueries.class.getSimpleName();

    /**
     * Private, so the class is used only through its static methods.
     */
    private AnonymousQueries() {
    }

    public static void decodeInvitationToken(String invitationToken, final Callback<Map<String, String>> callback) {
        // A non-empty token is logged as "***"; only a null or empty one is logged as it is.
        Log.i(logTag, "decodeInvitationToken: invitationToken={}",
                TextUtils.isEmpty(invitationToken) ? invitationToken : "***");
        if (StringUtils.isEmpty(invitationToken)) {
            if (callback != null) {
                // Reported directly from the calling thread, before any request exists.
                callback.onError(404, "No invitation token");
            }
        } else {
            ApiRequest req = new ApiRequest("decode_invitation_token");
            req.setRequestId(UUID.randomUUID().toString());
            req.addParam("token", invitationToken);
            Log.i(logTag, "decodeInvitationToken: req={}", req);
            ClientProvider.getInstance().sendRequest(req, new IsdkClient.RequestCallback() {
                @Override
                public void onResponse(ApiResponse rsp, String reqId) {
                    if (rsp.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                        Map<String, String> values = new HashMap<String, String>();
                        JsonWrapper data = rsp.getData();
                        if (data != null) {
                            // Only the keys of the "decoded_data" object are copied, each read as
                            // a string. Missing data or keys give an empty map, which is still
                            // delivered through onCompleted.
                            JsonWrapper decodedData = data.getObject("decoded_data");
                            if (decodedData != null) {
                                List<String> keys = decodedData.getKeys();
                                if (keys != null) {
                                    for (String key : keys) {
                                        values.put(key, decodedData.getString(key));
                                    }
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onCompleted(values);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(rsp.getErrorCode(), rsp.getErrorMessage());
                        }
                    }
                }
            });
        }
    }

    public static void readViewBinder(String viewToken, final AsyncCallback<Map<String, String>> callback) {
        if (StringUtils.isEmpty(viewToken)) {
            if (callback != null) {
                // An empty view token is reported as 404 without sending a request.
                callback.onError(404, "No view token");
            }
        } else {
            ApiRequest req = new ApiRequest("READ_BOARD_BY_ACCESS_TOKEN");
            req.setRequestId(UUID.randomUUID().toString());
            req.addParam("access_token", viewToken);
            Log.i(logTag, "readViewBinder: req={}", req);
            ClientProvider.getInstance().sendRequest(req, new IsdkClient.RequestCallback() {
                @Override
                public void onResponse(ApiResponse rsp, String reqId) {
                    if (rsp.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                        // Unlike decodeInvitationToken, every top-level key of the response data
                        // goes into the map, each value read as a string.
                        Map<String, String> values = new HashMap<String, String>();
                        JsonWrapper data = rsp.getData();
                        if (data != null) {
                            List<String> keys = data.getKeys();
                            if (keys != null) {
                                for (String key : keys) {
                                    values.put(key, data.getString(key));
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onCompleted(values);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(rsp.getErrorCode(), rsp.getErrorMessage());
                        }
                    }
                }
            });
        }
    }

    public static void copyAllFilesTo(final String viewBinderId, String dstBinderId,
                                      String viewToken, long lastSig, String uuid,
                                      final Callback<String> callback) {
        Log.i(logTag, "copyAllFilesTo: viewBinderId={}, dstBinderId={}", viewBinderId, dstBinderId);
        // The view binder id is checked before the destination id, so when both are empty only the
        // first error is reported.
        if (StringUtils.isEmpty(viewBinderId)) {
            if (callback != null) {
                callback.onError(404, "No view binder id");
            }
        } else if (StringUtils.isEmpty(dstBinderId)) {
            if (callback != null) {
                callback.onError(404, "No destination binder id");
            }
        } else {
            ApiRequest req = new ApiRequest("COPY_FILE_FROM_BOARD");
            req.setRequestId(UUID.randomUUID().toString());
            req.addParam("access_board_id", viewBinderId);
            req.addParam("new_board_id", dstBinderId);
            req.addParam("access_token", viewToken);
            // lastSig goes out as "sequence" and uuid as "client_uuid". viewToken and uuid are
            // sent even when empty, since only the two ids are checked.
            req.addParam("sequence", lastSig);
            req.addParam("client_uuid", uuid);

            Log.i(logTag, "copyAllFilesTo: req={}", req);
            ClientProvider.getInstance().sendRequest(req, new IsdkClient.RequestCallback() {
                @Override
                public void onResponse(ApiResponse rsp, String reqId) {
                    if (rsp.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                        if (callback != null) {
                            // The completion value is the "file_clientUuid" string from the
                            // response data.
                            callback.onCompleted(rsp.getData().getString("file_clientUuid"));
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(rsp.getErrorCode(), rsp.getErrorMessage());
                        }
                    }
                }
            });
        }
    }

    public static void querySignatureInfo(
            final String viewBinderId,
            long fileSeq,
            final Callback<Map<String, String>> callback) {
        Log.i(logTag, "querySignatureInfo: viewBinderId={}, sequence={}", viewBinderId, fileSeq);
        if (StringUtils.isEmpty(viewBinderId)) {
            if (callback != null) {
                callback.onError(404, "No view binder id");
            }
        } else {
            ApiRequest req = new ApiRequest("ANONYMOUS_QUERY_IS_SIGNATURE");
            req.setRequestId(UUID.randomUUID().toString());
            req.addParam("access_board_id", viewBinderId);
            // fileSeq is sent as "sequence" alongside the view binder id.
            req.addParam("sequence", fileSeq);

            Log.i(logTag, "querySignatureInfo: req={}", req);
            ClientProvider.getInstance().sendRequest(req, new IsdkClient.RequestCallback() {
                @Override
                public void onResponse(ApiResponse rsp, String reqId) {
                    if (rsp.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                        // As in readViewBinder, all top-level keys of the response data are
                        // returned as a string map, which is empty when there is no data.
                        Map<String, String> values = new HashMap<String, String>();
                        JsonWrapper data = rsp.getData();
                        if (data != null) {
                            List<String> keys = data.getKeys();
                            if (keys != null) {
                                for (String key : keys) {
                                    values.put(key, data.getString(key));
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onCompleted(values);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(rsp.getErrorCode(), rsp.getErrorMessage());
                        }
                    }
                }
            });
        }
    }

    public static void fetchAnonymousUser(final String viewBinderId, final AsyncCallback<Member> callback) {
        Log.i(logTag, "fetchAnonymousUser: viewBinderId={}", viewBinderId);
        if (StringUtils.isEmpty(viewBinderId)) {
            if (callback != null) {
                callback.onError(404, "No view binder id");
            }
        } else {
            ApiRequest req = new ApiRequest("QUERY_ANONYMOUS_ACTOR");
            req.setRequestId(UUID.randomUUID().toString());
            // The request is addressed to the current user's id, and the binder is passed as a
            // parameter.
            req.setObjectId(ClientProvider.getInstance().getUserId());
            req.addParam("access_board_id", viewBinderId);
            Log.i(logTag, "fetchAnonymousUser: req={}", req);
            ClientProvider.getInstance().sendRequest(req, new IsdkClient.RequestCallback() {
                @Override
                public void onResponse(ApiResponse rsp, String reqId) {
                    if (rsp.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                        JsonWrapper data = rsp.getData();
                        // When a successful response carries no data, neither onCompleted nor
                        // onError is called.
                        if (data != null) {
                            Member member = new Member();
                            // The returned Member is bound to the view binder, with the response's
                            // "actor_id" as its item id.
                            member.setObjectId(viewBinderId);
                            member.setItemId(data.getString("actor_id"));
                            if (callback != null) {
                                callback.onCompleted(member);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(rsp.getErrorCode(), rsp.getErrorMessage());
                        }
                    }
                }
            });
        }
    }

    public static void queryAnonymousFileByBoard(final String binderId, final long seq, String fileUuid,
                                                 final AsyncCallback<BinderFile> callback) {
        // An empty binder id sends nothing and never calls the callback.
        if (!TextUtils.isEmpty(binderId)) {
            ApiRequest req = new ApiRequest("QUERY_ANONYMOUS_FILE");
            req.setRequestId(UUID.randomUUID().toString());
            req.addParam("board_id", binderId);
            // The file is identified by both its sequence and its client uuid, sent under
            // "file_sequence" and "file_clientUuid".
            req.addParam("file_sequence", seq);
            req.addParam("file_clientUuid", fileUuid);
            Log.i(logTag, "queryAnonymounsFileByBoard: req={}", req);
            ClientProvider.getInstance().sendRequest(req, new IsdkClient.RequestCallback() {
                @Override
                public void onResponse(ApiResponse rsp, String reqId) {
                    if (rsp.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                        BinderFile binderFile = new BinderFile();
                        binderFile.setItemId(rsp.getData().getString("file_id"));
                        // The file is bound to the binder id passed in, and its item id comes from
                        // the response's "file_id".
                        binderFile.setObjectId(binderId);
                        if (callback != null) {
                            callback.onCompleted(binderFile);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(rsp.getErrorCode(), rsp.getErrorMessage());
                        }
                    }
                }
            });

        }
    }

    public static void queryAnonymousGroupByToken(String token, final Callback<Map<String, String>> callback) {
        // An empty token sends nothing and never calls the callback.
        if (!TextUtils.isEmpty(token)) {
            ApiRequest req = new ApiRequest("ANONYMOUS_QUERY_GROUP_BY_TOKEN");
            req.setRequestId(UUID.randomUUID().toString());
            req.addParam("token", token);
            Log.i(logTag, "queryAnonymousGroupByToken: req={}", req);
            ClientProvider.getInstance().sendRequest(req, new IsdkClient.RequestCallback() {
                @Override
                public void onResponse(ApiResponse rsp, String reqId) {
                    if (rsp.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                        Map<String, String> values = new HashMap<String, String>();
                        // Every top-level key of the response data is copied into the map as a
                        // string; with no data or keys, an empty map is delivered.
                        JsonWrapper data = rsp.getData();
                        if (data != null) {
                            JsonWrapper decodedData = rsp.getData();
                            if (decodedData != null) {
                                List<String> keys = decodedData.getKeys();
                                if (keys != null) {
                                    for (String key : keys) {
                                        values.put(key, decodedData.getString(key));
                                    }
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onCompleted(values);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(rsp.getErrorCode(), rsp.getErrorMessage());
                        }
                    }
                }
            });
        }
    }

    public static void queryInviteInfoByToken(String token, int actionType, final Callback callback) {
        if (!TextUtils.isEmpty(token)) {
            ApiRequest req = new ApiRequest("QUERY_INVITE_INFO_BY_TOKEN");
            req.setRequestId(UUID.randomUUID().toString());
            req.addParam("token", token);
            // actionType is sent under the parameter name "QUERY_INVITE_ACTION_TYPE" next to the
            // token.
            req.addParam("QUERY_INVITE_ACTION_TYPE", actionType);
            Log.i(logTag, "queryInviteInfoByToken: req={}", req);
            ClientProvider.getInstance().sendRequest(req, new IsdkClient.RequestCallback() {
                @Override
                public void onResponse(ApiResponse rsp, String reqId) {
                    if (rsp.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                        // Success carries no value, so onCompleted receives null. The callback is
                        // invoked here without a null check, so a caller must pass one.
                        callback.onCompleted(null);
                    } else {
                        callback.onError(rsp.getErrorCode(), rsp.getErrorMessage());
                    }
                }
            });
        }
    }
}

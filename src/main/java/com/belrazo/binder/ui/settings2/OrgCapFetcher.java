/*
 * Fetches an organization's group capabilities from the server and hands them to a callback as a
 * flat map. fetchOrgCap sends one GET_ORG_GROUP_CAP request keyed by the group id. On success it
 * copies selected booleans, three privilege masks wrapped as MemberPrivileges, and an optional
 * string-to-string tags map out of the group_cap object. Any other response code is passed to
 * onError with the response's own code and message.
 */
package com.belrazo.binder.ui.settings2;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.vo.MemberPrivileges;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class OrgCapFetcher {
    private static final String tag = OrgCapFetcher.class.getSimpleName();

    private OrgCapFetcher() {
    }

    public static void fetchOrgCap(String ownerOrgId, final Callbacks.Callback<Map<String, Object>> callback) {
        // When StringUtils.isEmpty(ownerOrgId) is true, no request is sent and the callback gets onError(404) at
        // once.
        if (!StringUtils.isEmpty(ownerOrgId)) {
            // A fresh map per call, filled inside the response callback. It stays empty if the
            // response carries no data or no group_cap object, and onCompleted still receives it.
            final Map<String, Object> caps = new HashMap<>();
            // Each request gets a random UUID as its id.
            String requestId = UUID.randomUUID().toString();
            ApiRequest req = new ApiRequest("GET_ORG_GROUP_CAP");
            req.setRequestId(requestId);
            req.setSessionKey(ClientProvider.getInstance().getSessionKey());
            req.addParam("group_id", ownerOrgId);
            Log.i(tag, "fetchOrgCap: req={}", req);
            ClientProvider.getInstance().sendRequest(req, new IsdkClient.RequestCallback() {
                @Override
                public void onResponse(ApiResponse response, String s) {
                    Log.i(tag, "onResponse: response={}", response);
                    if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                        JsonWrapper data = response.getData();
                        if (data != null) {
                            JsonWrapper dataValue = data.getObject("group_cap");
                            if (dataValue != null) {
                                caps.put("has_branding", dataValue.getBoolean("has_branding"));
                                caps.put("has_board_owner_delegate", dataValue.getBoolean("has_board_owner_delegate"));
                                caps.put("is_board_delegate_option_enabled", dataValue.getBoolean("is_board_delegate_option_enabled"));
                                caps.put("hide_belrazo_logo", dataValue.getBoolean("hide_belrazo_logo"));
                                caps.put("has_sip", dataValue.getBoolean("has_sip"));
                                // Each privilege value is read as a long bit field and wrapped in
                                // a MemberPrivileges object under the matching key.
                                caps.put("board_owner_privileges",
                                        new MemberPrivileges(dataValue.getLong("board_owner_privileges")));
                                caps.put("board_editor_privileges",
                                        new MemberPrivileges(dataValue.getLong("board_editor_privileges")));
                                caps.put("board_viewer_privileges",
                                        new MemberPrivileges(dataValue.getLong("board_viewer_privileges")));
                                // The tags arrive as JSON text inside a string field. For example,
                                // {"a":"1","b":2} becomes the map a=1, b=2, with optString turning
                                // each value into a string.
                                String tagsValue = dataValue.getString("tags");
                                if (!StringUtils.isEmpty(tagsValue)) {
                                    try {
                                        Map<String, String> tags = new HashMap<>();
                                        JSONObject jsonObject = new JSONObject(tagsValue);
                                        Iterator<String> it = jsonObject.keys();
                                        while (it.hasNext()) {
                                            String key = it.next();
                                            tags.put(key, jsonObject.optString(key));
                                        }
                                        // An object with no keys leaves the tags entry out, so
                                        // callers see no tags key rather than an empty map.
                                        if (!tags.isEmpty()) caps.put("tags", tags);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // The callback is optional; with null, the response is only logged.
                        if (callback != null) {
                            callback.onCompleted(caps);
                        }
                    } else if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            });
        } else {
            Log.w(tag, "fetchOwnerCap: no binder owner");
            if (callback != null) {
                callback.onError(404, "No binder owner");
            }
        }
    }
}

// Stand-in for the maker's client SDK and its server (which cannot be had): one request to the server: a type,
// the addressed object and item, parameters and flags.
package com.belrazo.isdk.protocol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApiRequest {
    private final String type;
    private String requestId;
    private String objectId;
    private String itemId;
    private String parentId;
    private String userId;
    private String sessionKey;
    private String filter;
    private final Map<String, Object> params = new LinkedHashMap<>();
    private final Map<String, Boolean> flags = new LinkedHashMap<>();

    public ApiRequest(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void addParam(String key, Object value) {
        params.put(key, value);
    }

    public void addOption(String key, boolean value) {
        params.put(key, value);
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setSubscribe(boolean on) {
        flags.put("subscribe", on);
    }

    public void setLocal(boolean on) {
        flags.put("local", on);
    }

    public void setBoardFlag(boolean on) {
        flags.put("board", on);
    }

    public void setWithFile(boolean on) {
        flags.put("with_file", on);
    }

    public void setBoardLoaded(boolean on) {
        flags.put("board_loaded", on);
    }

    public void setDelegate(boolean on) {
        flags.put("delegate", on);
    }

    public void setDownloadResource(boolean on) {
        flags.put("download_resource", on);
    }

    public void setFileTransfer(boolean on) {
        flags.put("file_transfer", on);
    }

    public void setDetailed(boolean on) {
        flags.put("detailed", on);
    }

    public void setNeedResponse(boolean on) {
        flags.put("need_response", on);
    }

    public void setHasCallback(boolean on) {
        flags.put("has_callback", on);
    }

    public void setForceDelete(boolean on) {
        flags.put("force_delete", on);
    }

    public boolean getFlag(String name) {
        Boolean b = flags.get(name);
        return b != null && b;
    }

    @Override
    public String toString() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("request_id", requestId);
        m.put("object_id", objectId);
        if (itemId != null) {
            m.put("item_id", itemId);
        }
        if (parentId != null) {
            m.put("parent_id", parentId);
        }
        if (filter != null) {
            m.put("filter", filter);
        }
        Map<String, Object> shown = new LinkedHashMap<>(params);
        for (String k : new ArrayList<>(shown.keySet())) {
            if (k.contains("password") || k.equals("passcode") || k.equals("secret") || k.equals("token")) {
                shown.put(k, "***");
            }
        }
        m.put("params", shown);
        m.put("flags", flags);
        return ApiResponse.toJson(m);
    }
}

// Stand-in for the maker's client SDK and its server (which cannot be had): one answer of the server to a
// request: a code, an error code and message, and the data (a JSON object, or a list of ids).
package com.belrazo.isdk.protocol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ApiResponse {
    public enum ResponseCode {
        SUCCESS, PENDING, ERROR
    }

    private final ResponseCode code;
    private final int errorCode;
    private final String errorMessage;
    private final Object data;
    private final boolean cancelled;

    public ApiResponse(ResponseCode code, int errorCode, String errorMessage, Object data, boolean cancelled) {
        this.code = code;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.data = data;
        this.cancelled = cancelled;
    }

    protected ApiResponse(ApiResponse other) {
        this(other.code, other.errorCode, other.errorMessage, other.data, other.cancelled);
    }

    public ResponseCode getCode() {
        return code;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** The data object, or null when there is none or it is a plain list. */
    @SuppressWarnings("unchecked")
    public JsonWrapper getData() {
        return data instanceof Map ? new JsonWrapper((Map<String, Object>) data) : null;
    }

    /** "data" as a list of strings (a list answer), or a list of strings inside the data object. */
    public String[] getStringArray(String key) {
        Object v = data;
        if (!"data".equals(key)) {
            v = data instanceof Map ? ((Map<?, ?>) data).get(key) : null;
        }
        if (!(v instanceof List)) {
            return null;
        }
        List<String> out = new ArrayList<>();
        for (Object o : (List<?>) v) {
            out.add(o instanceof Map ? String.valueOf(((Map<?, ?>) o).get("id")) : String.valueOf(o));
        }
        return out.toArray(new String[0]);
    }

    public boolean isSuccess() {
        return code == ResponseCode.SUCCESS;
    }

    public boolean isPending() {
        return code == ResponseCode.PENDING;
    }

    /** The last answer to a request: anything but a progress or push (PENDING) answer. */
    public boolean isCompleted() {
        return code != ResponseCode.PENDING;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean hasError() {
        return code == ResponseCode.ERROR;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{\"code\":\"").append(code).append('"');
        if (code == ResponseCode.ERROR) {
            sb.append(",\"error_code\":").append(errorCode).append(",\"error_message\":").append(toJson(errorMessage));
        }
        if (data != null) {
            sb.append(",\"data\":").append(toJson(data));
        }
        return sb.append('}').toString();
    }

    static String toJson(Object v) {
        StringBuilder sb = new StringBuilder();
        append(sb, v);
        return sb.toString();
    }

    private static void append(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> e = it.next();
                append(sb, String.valueOf(e.getKey()));
                sb.append(':');
                append(sb, e.getValue());
                if (it.hasNext()) {
                    sb.append(',');
                }
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            for (int i = 0; i < ((List<?>) v).size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                append(sb, ((List<?>) v).get(i));
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            String s = String.valueOf(v);
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}

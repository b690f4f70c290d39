// Stand-in for the maker's client SDK and its server (which cannot be had): the typed
// acknowledgement of an upload call; it carries the protocol response it wraps.
package com.belrazo.isdk.response;

public class ApiResponse<T> extends com.belrazo.isdk.protocol.ApiResponse {
    public ApiResponse(com.belrazo.isdk.protocol.ApiResponse response) {
        super(response);
    }
}

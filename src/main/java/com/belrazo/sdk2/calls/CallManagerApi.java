package com.belrazo.sdk2.calls;

/**
 * The call manager of the SDK (sdk2.call.CallManager), as the type the calls layer names it by.
 */
public interface CallManagerApi {
}

/*
 * For ApiCallback<Void>, onCompleted can only receive null, since null is the only Void value.
 */
package com.belrazo.sdk.common;

/**
 * Result of an asynchronous SDK call: exactly one of the two methods is called.
 */
public interface ApiCallback<T> {

    void onCompleted(T result);

    /**
     * errorCode is one of the SDK codes of ErrorCodeUtils; errorMsg is its message.
     */
    void onError(int errorCode, String errorMsg);
}

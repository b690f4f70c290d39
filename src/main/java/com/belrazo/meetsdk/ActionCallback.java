/*
 * Generic callback that carries either a call's typed response or its MeetError.
 */
package com.belrazo.meetsdk;

/**
 * Result of an asynchronous meet call: exactly one of the two methods is called.
 */
public interface ActionCallback<T> {

    void onCompleted(T response);

    void onFailed(MeetError error);
}

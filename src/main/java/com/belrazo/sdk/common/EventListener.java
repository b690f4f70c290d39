/*
 * One-method callback through which the SDK hands the host app each event's data, typed by T.
 */
package com.belrazo.sdk.common;

/**
 * Tells the host app that something happened, with the data of the event.
 */
public interface EventListener<T> {

    void onEvent(T data);
}

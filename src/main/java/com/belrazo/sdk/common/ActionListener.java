/*
 * With a single abstract method, it can be written as a lambda.
 */
package com.belrazo.sdk.common;

import android.view.View;

/**
 * Lets the host app take over a user action. anchor is the view the action started from, or null.
 */
public interface ActionListener<T> {

    void onAction(View anchor, T data);
}

/*
 * Builds the to-do detail Fragment. The listener is passed at creation, not through a setter, and
 * is told when the detail is closed.
 */
package com.belrazo.sdk.chat.controller;

import android.support.v4.app.Fragment;

import com.belrazo.sdk.common.BaseController;

public interface TodoController extends BaseController {

    /**
     * Told when the user closes the to-do detail screen.
     */
    interface TodoDetailActionListener {
        void onClose();
    }

    Fragment createTodoDetailFragment(TodoDetailActionListener listener);
}

/*
 * Supplies the my-to-dos screen as a Fragment, and lets the host app handle opening a to-do.
 */
package com.belrazo.sdk.chat.controller;

import android.support.v4.app.Fragment;

import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.BaseController;

public interface MyTodosController extends BaseController {

    Fragment createMyTodosFragment();

    void setOpenTodoActionListener(ActionListener<Todo> listener);
}

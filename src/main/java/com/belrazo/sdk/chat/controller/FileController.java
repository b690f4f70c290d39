/*
 * Starts two screens: the file activity and the sign-file activity.
 */
package com.belrazo.sdk.chat.controller;

import com.belrazo.sdk.common.BaseController;

public interface FileController extends BaseController {

    void startFileActivity();

    void startSignFileActivity();
}

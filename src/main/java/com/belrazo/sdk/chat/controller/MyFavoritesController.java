/*
 * Supplies the favorites screen as a Fragment, with the same feed-opening and beyond-permission
 * listeners as the mentions controller.
 */
package com.belrazo.sdk.chat.controller;

import android.support.v4.app.Fragment;

import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.BaseController;
import com.belrazo.sdk.common.EventListener;

public interface MyFavoritesController extends BaseController {

    Fragment createMyFavoritesFragment();

    void setOpenFeedActionListener(ActionListener<FeedData> listener);

    void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> listener);
}

/*
 * Supplies the mentions screen as a Fragment. Opening a feed goes to an ActionListener, and the
 * beyond-permission event carries a Long.
 */
package com.belrazo.sdk.chat.controller;

import android.support.v4.app.Fragment;

import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.BaseController;
import com.belrazo.sdk.common.EventListener;

public interface MentionsController extends BaseController {

    Fragment createMentionsFragment();

    void setOpenFeedActionListener(ActionListener<FeedData> listener);

    void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> listener);
}

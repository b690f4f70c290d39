/*
 * Presenter contract for one binder's notification settings: initialized with the Board, and able
 * to save a new level.
 */
package com.belrazo.binder.ui.conversation.settings.notification;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.base.BasePresenter;

public interface NotificationPresenter extends BasePresenter<NotificationView, Board> {

    void updateNotificationLevel(int level);
}

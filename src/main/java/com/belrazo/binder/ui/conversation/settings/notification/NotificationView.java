/*
 * View callback that displays a notification level and, when asked, saves it.
 */
package com.belrazo.binder.ui.conversation.settings.notification;

import com.belrazo.binder.ui.base.BaseView;

public interface NotificationView extends BaseView {

    void showNotificationLevel(int level, boolean sync);
}

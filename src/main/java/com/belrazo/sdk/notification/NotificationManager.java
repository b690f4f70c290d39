/*
 * Links push notifications to the SDK, either through a device token or through the built-in push
 * path. It also turns a notification Intent back into the Meet or Chat it refers to, delivered
 * through a callback.
 */
package com.belrazo.sdk.notification;

import android.content.Intent;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.meet.model.Meet;

public interface NotificationManager {

    /**
     * Pushes are received by the SDK's own service and handed to the named IntentService.
     */
    void useBuiltInPushNotification(String intentServiceClassName);

    void setNotificationDeviceToken(String token);

    void fetchMeetFromMeetNotification(Intent intent, ApiCallback<Meet> callback);

    void fetchChatFromChatNotification(Intent intent, ApiCallback<Chat> callback);
}

/*
 * Handles pushed intents one at a time on IntentService's worker thread by passing each straight
 * to NotificationHelper.
 */
package com.belrazo.binder;

import android.app.IntentService;
import android.content.Intent;

import com.belrazo.binder.ui.notification.NotificationHelper;

/**
 * Takes each push the push service (MXRemoteNotificationService) hands on and shows it;
 * NotificationHelper drops a push for another user than the signed-in one.
 */
public class PushIntentService extends IntentService {

    public PushIntentService() {
        // The name labels the worker thread.
        super("PushIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NotificationHelper.handleIncomingMessage(this, intent, true);
    }
}

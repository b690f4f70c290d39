/*
 * Keeps the binder and a BinderApi that initialize creates. attachView shows the binder's stored
 * level with sync off, and updateNotificationLevel sends a new level through the API. After
 * release the API is dropped, so later updates are ignored.
 */
package com.belrazo.binder.ui.conversation.settings.notification;

import com.belrazo.binder.model.api.BinderApi;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.util.Log;

public class NotificationPresenterImpl implements NotificationPresenter {
    private static final String TAG = NotificationPresenterImpl.class.getSimpleName();
    private NotificationView view;
    private BinderApi service;
    private Board binder;

    @Override
    public void initialize(Board data) {
        this.binder = data;
        service = new BinderApiImpl();
    }

    @Override
    public void release() {
        if (service != null) {
            // The API is reset and cleared, so updateNotificationLevel does nothing afterwards.
            service.reset();
            service = null;
        }
    }

    @Override
    public void attachView(NotificationView view) {
        this.view = view;
        if (binder != null) {
            // Passes false so the fragment only displays the stored level and does not send it
            // back.
            this.view.showNotificationLevel(binder.getPushNotificationLevel(), false);
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void updateNotificationLevel(int level) {
        Log.i(TAG, "updateNotificationLevel: level={}", level);
        if (service != null) {
            // Assumes initialize set the binder. The level is sent for that binder only.
            service.setNotificationLevel(binder, level, new Callbacks.AsyncCallback<Void>() {
                @Override
                public void onCompleted(Void response) {}

                @Override
                public void onError(int errorCode, String message) {}
            });
        }
    }
}

/*
 * Connects push notifications to the binder layer: it starts the remote push service with three
 * stored domain strings, passes a device token to the shared client provider, and turns a
 * notification Intent into a Meet or a Chat delivered through an ApiCallback. The domains come
 * from setBaseDomain and setDomain and are read only when useBuiltInPushNotification runs. Both
 * fetch methods are asynchronous and convert backend error codes to SDK codes before the caller
 * sees them.
 */
package com.belrazo.sdk.common.impl;

import android.content.Intent;
import android.text.TextUtils;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.BinderApi;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.notification.NotificationManager;
import com.belrazo.util.Log;

public class NotificationManagerImpl implements NotificationManager {
    private static final String LOG_TAG = NotificationManagerImpl.class.getSimpleName();
    /**
     * The three domains stay null until their setters run, and null is what gets passed on in that
     * case.
     */
    private String baseDomain;
    private String wssDomain;
    private String httpsDomain;

    public NotificationManagerImpl() {
    }

    @Override
    public void useBuiltInPushNotification(String intentServiceClassName) {
        Log.i(LOG_TAG, "useBuiltInPushNotification() called with: intentServiceClassName = {}", intentServiceClassName);
        // Each getter reads its field at this moment, so a domain that is not set yet goes to the
        // service as null.
        BinderAppDelegate.startRemoteService(BinderAppDelegate.getContext(), intentServiceClassName, getBaseDomain(), getHttpsDomain(), getWssDomain());
    }

    @Override
    public void setNotificationDeviceToken(String token) {
        Log.i(LOG_TAG, "setNotificationDeviceToken() called with: token = {}", token);
        // TextUtils.isEmpty is true for both null and an empty string, so neither reaches the
        // client provider. Only the token is checked here.
        if (TextUtils.isEmpty(token)) {
            Log.e(LOG_TAG, "setNotificationDeviceToken: user is not linked or empty token");
        } else {
            ClientProvider.getInstance().setDeviceToken(token);
        }
    }

    @Override
    public void fetchMeetFromMeetNotification(Intent intent, final ApiCallback<Meet> apiCallback) {
        Log.d(LOG_TAG, "fetchMeetFromMeetNotification called.");
        // The meet is found by the "session_key" extra. If the extra is absent, getStringExtra
        // returns null and that null is passed to the query.
        String meetId = intent.getStringExtra("session_key");
        UserBinderUtils.queryMeetByMeetId(meetId, new ApiCallback<Board>() {
            @Override
            public void onCompleted(Board result) {
                handleMeet(result);
            }

            public void handleMeet(Board result) {
                Log.d(LOG_TAG, "fetchMeetFromMeetNotification() fetch meet success.");
                // The Board is wrapped in MeetImpl, so the caller gets the SDK type and never the
                // raw entity.
                Meet meet = new MeetImpl(result);
                apiCallback.onCompleted(meet);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(LOG_TAG, "fetchMeetFromMeetNotification : onError() with errorCode = {}, errorMessage = {}", errorCode, errorMsg);
                // The code is converted before the message is built, because the message is looked
                // up from the converted code. The raw message is only logged.
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void fetchChatFromChatNotification(Intent intent, final ApiCallback<Chat> apiCallback) {
        Log.d(LOG_TAG, "fetchChatFromMeetNotification called.");

        // The chat is found by the "board_id" extra and fetched straight from the binder API, not
        // through UserBinderUtils.
        String chatId = intent.getStringExtra("board_id");
        BinderApi interactor = InteractorFactory.getInstance().makeUserBindersInteractor();
        interactor.getBinder(chatId, new Callbacks.Callback<Board>() {
            @Override
            public void onCompleted(Board result) {
                handleChat(result);
            }

            public void handleChat(Board result) {
                Log.d(LOG_TAG, "fetchChatFromMeetNotification fetch chat success.");
                // A null Board is reported as error code 8 with a fixed message, so the caller
                // never receives a Chat that wraps null.
                if (result != null) {
                    Chat chat = new ChatImpl(result);
                    apiCallback.onCompleted(chat);
                } else {
                    apiCallback.onError(8, "Chat not found!");
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(LOG_TAG, "fetchChatFromMeetNotification: onError() called with: errorCode = {}, message = {}", errorCode, message);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMsg);
            }
        });
    }

    public String getBaseDomain() {
        return baseDomain;
    }

    public String getHttpsDomain() {
        return httpsDomain;
    }

    public String getWssDomain() {
        return wssDomain;
    }

    public void setBaseDomain(String baseDomain) {
        this.baseDomain = baseDomain;
    }

    /**
     * The HTTPS and WSS domains are always set together, while the base domain has its own setter.
     */
    public void setDomain(String httpsDomain, String wssDomain) {
        this.httpsDomain = httpsDomain;
        this.wssDomain = wssDomain;
    }
}

/*
 * Registers one BroadcastReceiver on the Application for the system proxy-change broadcast and
 * turns each broadcast into a bare onProxySettingsChanged call, without reading the intent. create
 * is the only way to build an instance, and start must be called before any change is reported.
 */
package com.belrazo.meetsdk.network;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the system proxy settings for the meet layer and tells the listener when they change.
 */
public class MeetClient {

    public interface ProxyListener {
        void onProxySettingsChanged();
    }

    /**
     * android.net.Proxy.PROXY_CHANGE_ACTION
     */
    private static final String ACTION_PROXY_CHANGE = "android.intent.action.PROXY_CHANGE";

    private final Application application;
    private final ProxyListener listener;
    /**
     * Stays null until start runs; once it is set, it also marks the client as started.
     */
    private BroadcastReceiver receiver;

    private MeetClient(Application application, ProxyListener listener) {
        this.application = application;
        this.listener = listener;
    }

    public static MeetClient create(Application application, ProxyListener listener) {
        return new MeetClient(application, listener);
    }

    /**
     * Starts watching; a second call does nothing.
     */
    public void start() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // create does not check the listener, so a null listener makes every broadcast a
                // no-op.
                if (listener != null) {
                    listener.onProxySettingsChanged();
                }
            }
        };
        // The receiver is registered on the Application context, so it is tied to the application
        // and not to any activity.
        application.registerReceiver(receiver, new IntentFilter(ACTION_PROXY_CHANGE));
    }
}

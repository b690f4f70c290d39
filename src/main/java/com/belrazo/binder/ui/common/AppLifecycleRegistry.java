/*
 * Counts the app's activities between onActivityStarted and onActivityStopped and fires listeners
 * only on the steps from 0 to 1 and from 1 to 0. init must run once with the Application;
 * getInstance does this lazily through any context's application context. Listeners are called on
 * the thread that delivers the lifecycle callbacks, the main thread.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the app is in the foreground (one of its activities is started) and tells the
 * registered listeners when that changes.
 */
public class AppLifecycleRegistry implements Application.ActivityLifecycleCallbacks {

    public interface AppStateListener {
        void onAppForeground();

        void onAppBackground();
    }

    private static AppLifecycleRegistry instance;

    private final Context context;
    /**
     * Copy-on-write, so a listener may register or unregister listeners while being notified
     * without breaking the loop.
     */
    private final List<AppStateListener> listeners = new CopyOnWriteArrayList<>();
    private int startedActivities;

    private AppLifecycleRegistry(Application application) {
        this.context = application;
    }

    /**
     * Starts following the app's activities; later calls return the same registry.
     */
    public static synchronized AppLifecycleRegistry init(Application application) {
        if (instance == null) {
            instance = new AppLifecycleRegistry(application);
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static AppLifecycleRegistry getInstance(Context context) {
        if (instance == null) {
            return init((Application) context.getApplicationContext());
        }
        return instance;
    }

    public void register(AppStateListener listener) {
        // Null and repeated registrations are ignored, so each listener hears each change once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(AppStateListener listener) {
        listeners.remove(listener);
    }

    public boolean isForeground() {
        return startedActivities > 0;
    }

    /**
     * In the background, or on a locked screen.
     */
    public boolean isInBackgroundOrLocked() {
        if (!isForeground()) {
            return true;
        }
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Without a keyguard service the screen counts as unlocked.
        return keyguard != null && keyguard.inKeyguardRestrictedInputMode();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // When one activity opens another, the new one starts before the old one stops, so the
        // count goes 1 → 2 → 1 and moving between screens fires nothing.
        startedActivities++;
        if (startedActivities == 1) {
            for (AppStateListener l : listeners) {
                l.onAppForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A stop without a matching start, from an activity started before init registered the
        // callbacks, is ignored so the count never goes below zero.
        if (startedActivities > 0) {
            startedActivities--;
            if (startedActivities == 0) {
                for (AppStateListener l : listeners) {
                    l.onAppBackground();
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

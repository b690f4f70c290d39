/*
 * A singleton that init registers as the application's lifecycle callback. It counts started
 * activities to decide whether the application is in the background, and it weakly holds the last
 * resumed activity as the top one. Listeners are stored in a copy-on-write list, so a listener
 * added during a notification does not disturb the loop in progress.
 */
package com.belrazo.meetsdk.session;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the activities of the application: which one is on top, and whether the application is
 * in the background (no activity started).
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    public interface ActivityListener {
        /**
         * A new activity came to the top. isBackground is the state of the application.
         */
        void onTopActivityChanged(boolean isBackground, Activity topActivity);

        /**
         * The application went to the background or came back.
         */
        void onAppStateChanged(boolean isBackground, Activity topActivity);
    }

    private static final ActivityTracker instance = new ActivityTracker();

    private Application application;
    /**
     * A weak reference does not keep a finished activity alive. It starts empty, so getTopActivity
     * returns null until the first resume.
     */
    private WeakReference<Activity> topActivity = new WeakReference<>(null);
    /**
     * Counts activities that are started but not yet stopped; zero means background.
     */
    private int startedCount = 0;
    private final List<ActivityListener> listeners = new CopyOnWriteArrayList<>();

    public static ActivityTracker getInstance() {
        return instance;
    }

    /**
     * Registers once per application; later calls with the same application do nothing.
     */
    public synchronized void init(Application app) {
        if (app == null || app == application) {
            return;
        }
        // When the application changes, the old registration is removed so callbacks are not
        // delivered twice. startedCount carries over unchanged.
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);
        }
        application = app;
        application.registerActivityLifecycleCallbacks(this);
    }

    public void addListener(ActivityListener listener) {
        // The contains check means that adding the same listener twice still gives one
        // notification per event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public Activity getTopActivity() {
        return topActivity.get();
    }

    private boolean isBackground() {
        return startedCount <= 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the first start reports foreground. For example, A starts (0 to 1) and listeners
        // hear false; B starts (1 to 2) and nothing is reported; A stops (2 to 1) and nothing is
        // reported.
        startedCount++;
        if (startedCount == 1) {
            for (ActivityListener listener : listeners) {
                listener.onAppStateChanged(false, activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resuming the activity that is already on top sends nothing.
        if (topActivity.get() != activity) {
            topActivity = new WeakReference<>(activity);
            for (ActivityListener listener : listeners) {
                listener.onTopActivityChanged(isBackground(), activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count at zero or above when a stop arrives without a counted start,
        // such as for an activity started before init.
        if (startedCount > 0) {
            startedCount--;
        }
        if (startedCount == 0) {
            for (ActivityListener listener : listeners) {
                // Passes the last resumed activity, which is null if it was destroyed or
                // collected. A stop that arrives while the count is already zero reports
                // background again.
                listener.onAppStateChanged(true, topActivity.get());
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the destroyed top activity clears the reference; destroying any other activity
        // leaves it in place.
        if (topActivity.get() == activity) {
            topActivity = new WeakReference<>(null);
        }
    }
}

/*
 * Keeps one app-wide record of which activity is resumed and whether the app is in the background,
 * by registering itself for the Application's activity lifecycle callbacks. setApplication must
 * run before registerCallbacks, since both registration and the foreground check use the stored
 * Application. On each resume the resumed activity becomes current and the background state is
 * read again from ActivityManager. On each stop only the background state is read again, and on
 * destroy the current activity is cleared if it is the one going away. A non-null
 * ForegroundListener hears each of these changes.
 */
package com.belrazo.binder.lifecycle;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.belrazo.util.Log;

import java.util.List;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    private final static String TAG = ForegroundTracker.class.getSimpleName();

    /**
     * Created lazily by getInstance; the class lock makes concurrent first calls share one
     * instance.
     */
    private static ForegroundTracker instance;

    private Application application;
    private Activity currentActivity;
    /**
     * Starts false, so the first check that finds the app in the foreground sends no notification;
     * the listener hears only changes of this flag.
     */
    protected boolean appBackground;

    public interface ForegroundListener {
        void onActivityChanged(Activity activity);
        void onBackgroundStateChanged(boolean isBackground);
    }

    private ForegroundListener listener;

    public static ForegroundTracker getInstance() {
        synchronized (ForegroundTracker.class) {
            if (instance == null) {
                instance = new ForegroundTracker();
            }
        }
        return instance;
    }

    public void setApplication(Application app) {
        this.application = app;
    }

    /**
     * Without an Application this does nothing, so no callbacks arrive and currentActivity stays
     * null.
     */
    public void registerCallbacks() {
        if (application != null) {
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated activity=" + activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "onActivityStarted activity=" + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "onActivityResumed activity=" + activity);
        currentActivity = activity;
        if (listener != null) {
            listener.onActivityChanged(currentActivity);
        }
        // Compared with the stored flag, so repeated resumes in the same state notify nothing.
        boolean isAppBackground = !isAppInForeground();
        Log.d(TAG, "onActivityResumed isAppBackground=" + isAppBackground);
        if (appBackground != isAppBackground) {
            appBackground = isAppBackground;
            if (listener != null) {
                listener.onBackgroundStateChanged(appBackground);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, "onActivityPaused activity=" + activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Same comparison as on resume: appBackground and the listener change only when the
        // queried state differs from the stored one.
        boolean isAppBackground = !isAppInForeground();
        Log.d(TAG, "onActivityStopped isAppBackground=" + isAppBackground + " activity=" + activity);
        if (appBackground != isAppBackground) {
            appBackground = isAppBackground;
            if (listener != null) {
                listener.onBackgroundStateChanged(appBackground);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d(TAG, "onActivitySaveInstanceState activity=" + activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "onActivityDestroyed activity=" + activity);
        // Identity check: destroying an activity other than the current one leaves currentActivity
        // and the listener untouched.
        if (currentActivity == activity) {
            currentActivity = null;
            if (listener != null) {
                listener.onActivityChanged(currentActivity);
            }
        }
    }

    // True when this app's process runs with foreground importance
    private boolean isAppInForeground() {
        // Stays false when no Application is set or the process list is null, which callers read
        // as being in the background.
        boolean result = false;
        if (application != null) {
            ActivityManager activityManager =
                    (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses != null) {
                for (RunningAppProcessInfo appProcess : appProcesses) {
                    // Only the process whose name equals the package name is matched; processes
                    // with other names are ignored.
                    if (appProcess.processName.equals(application.getPackageName())
                            && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }
}

/*
 * Keeps one process-wide initializer whose start wires the foreground tracker, the map factories
 * and the internal sdk, in that order. getInstance creates it lazily; start is synchronized and
 * guarded by started, so after one call completes, later calls only log a warning.
 */
package com.belrazo.binder;

import android.app.Application;

import com.belrazo.binder.lifecycle.ForegroundTracker;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.location.map.MapHelperProvider;
import com.belrazo.binder.ui.location.map.MapPageFactory;
import com.belrazo.binder.ui.page.PageViewFactoryHolder;
import com.belrazo.util.Log;

/**
 * Runs the start-up steps that need the application delegate set up first. BaseApplication calls
 * start() last in init, after the delegate, crash reporting and logging are ready.
 */
public class AppInitializer {
    private static final String TAG = AppInitializer.class.getSimpleName();

    private static AppInitializer instance;

    /**
     * Set only after initInternalSdk returns, so a start that throws leaves it false and a later
     * start runs every step again.
     */
    private boolean started;

    private AppInitializer() {
    }

    public static AppInitializer getInstance() {
        if (instance == null) {
            synchronized (AppInitializer.class) {
                if (instance == null) {
                    instance = new AppInitializer();
                }
            }
        }
        return instance;
    }

    /**
     * Registers the foreground tracker and starts the internal sdk. Runs once; later calls are
     * ignored. The sdk start comes last because it reads the version factory and the proxy
     * settings that BinderAppDelegate.initialize loads.
     */
    public synchronized void start() {
        if (started) {
            Log.w(TAG, "start: already started");
            return;
        }
        Application application = BinderAppDelegate.getInstance().getApplication();
        // The tracker gives BinderAppDelegate the resumed activity for localized strings.
        ForegroundTracker.getInstance().setApplication(application);
        // The tracker gets the application before its callbacks are registered.
        ForegroundTracker.getInstance().registerCallbacks();
        // The map that picks and shows locations, as ChatClient.initialize sets it for the sdk.
        BinderAppDelegate.getInstance().setUiFactory(new MapHelperProvider());
        PageViewFactoryHolder.setFactory(new MapPageFactory());

        BinderAppDelegate.getInstance().initInternalSdk();
        started = true;
    }
}

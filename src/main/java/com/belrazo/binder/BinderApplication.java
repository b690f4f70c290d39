/*
 * Runs the shared start-up at process start, calling init only after super.onCreate has finished.
 */
package com.belrazo.binder;

/**
 * The application named in the manifest. BaseApplication leaves init to its subclass, so the
 * start-up runs here when the process starts.
 */
public class BinderApplication extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }
}

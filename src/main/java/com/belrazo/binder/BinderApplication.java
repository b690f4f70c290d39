package com.belrazo.binder;

/**
 * The application class named in the manifest: BaseApplication leaves init to its subclasses.
 */
public class BinderApplication extends BaseApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }
}

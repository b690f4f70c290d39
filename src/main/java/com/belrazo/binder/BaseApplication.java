/*
 * Abstract application base that wires the app's shared singletons and static settings together.
 * onCreate only chains to the superclass, so a subclass has to call init itself, and reinit when
 * part of the setup must be redone. init writes static fields on the link, camera and filter
 * helpers, maps numeric keys to activity classes, and hands the application and factory objects to
 * BinderAppDelegate before calling its initialize. It then sets up branding, crash reporting and
 * logging, and starts AppInitializer. initLogger points the Log facade at slf4j.
 */
package com.belrazo.binder;

import android.support.multidex.MultiDexApplication;

import com.belrazo.binder.model.api.ApiFilter;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AppLifecycleRegistry;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.deeplink.DeepLinkHandler;
import com.belrazo.binder.ui.deeplink.ShareLinkLauncher;
import com.belrazo.binder.ui.newlogin.LoginActivity;
import com.belrazo.binder.ui.splash.SplashActivity;
import com.belrazo.binder.ui.util.CameraIntentHelper;
import com.belrazo.util.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseApplication extends MultiDexApplication {
    private static final String TAG = BaseApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The order below matters: the app data folder is created before CrashReporter.init reads
     * getAppFolder. The crash sender later reads the same folder to place its crash file.
     */
    protected void init() {
        Log.i(TAG, "init4App: begin");
        // init app scheme for deep link
        ShareLinkLauncher.APP_SCHEME = "belrazo";
        // init camera intent file provider authority
        CameraIntentHelper.fileProviderAuthority = getPackageName();
        // init deep link handler scheme
        DeepLinkHandler.APP_SCHEME = "belrazo";
        // init ApiFilter default value
        ApiFilter.defaultValue = "null";
        // register lifecycle
        AppLifecycleRegistry.init(this);
        FeatureFlags.getInstance().init(this);
        // init activity navigation
        ActivityNavigator.putActivityClass(11, SplashActivity.class);
        ActivityNavigator.putActivityClass(20, LoginActivity.class);
        // init internal sdk
        BinderAppDelegate.getInstance().setApplication(this);
        BinderAppDelegate.getInstance().createAppDataFolder(this);
        // A new ServerConfigFactory is passed here and again in reinit, and each instance builds
        // its own provider lazily on its first getProvider call.
        BinderAppDelegate.getInstance().setBizServerFactory(new ServerConfigFactory());
        BinderAppDelegate.getInstance().setVersionFactory(new VersionProviderFactory());
        BinderAppDelegate.getInstance().setPushFactory(new AppStoreFactory());
        BinderAppDelegate.getInstance().setCalendarBridgeFactory(new com.belrazo.recurrence.RecurrenceProviderFactory());
        BinderAppDelegate.getInstance().setParser(new com.belrazo.recurrence.IcalParserImpl());
        // The application, server factory, delegate and parser are all set before initialize
        // runs.
        BinderAppDelegate.getInstance().initialize();

        BrandingManager.getInstance().loadNames();

        //init crash report config
        CrashReporter.getInstance().init(this, BinderAppDelegate.getInstance().getAppFolder());
        initLogger();
        // start all initializers
        AppInitializer.getInstance().start();
        Log.i(TAG, "init4App: end");
    }

    /**
     * Each level method of the adapter maps one to one onto slf4j: v to trace, d to debug, i to
     * info, w to warn and e to error. The throwable is passed through when one is given.
     */
    protected void initLogger() {
        // route app logging to slf4j
        Log.setLogger(new com.belrazo.sdk.Logger() {
            @Override
            public void v(String name, String msg) {
                // The logger is looked up on every call rather than held in a field, so output is
                // grouped under the name each caller passes.
                Logger logger = LoggerFactory.getLogger(name);
                logger.trace(msg);
            }

            @Override
            public void v(String name, String msg, Throwable t) {
                Logger logger = LoggerFactory.getLogger(name);
                logger.trace(msg, t);
            }

            @Override
            public void d(String name, String msg) {
                Logger logger = LoggerFactory.getLogger(name);
                logger.debug(msg);

            }

            @Override
            public void d(String name, String msg, Throwable t) {
                Logger logger = LoggerFactory.getLogger(name);
                logger.debug(msg, t);
            }

            @Override
            public void i(String name, String msg) {
                Logger logger = LoggerFactory.getLogger(name);
                logger.info(msg);
            }

            @Override
            public void i(String name, String msg, Throwable t) {
                Logger logger = LoggerFactory.getLogger(name);
                logger.info(msg, t);
            }

            @Override
            public void w(String name, String msg) {
                Logger logger = LoggerFactory.getLogger(name);
                logger.warn(msg);
            }

            @Override
            public void w(String name, String msg, Throwable t) {
                Logger logger = LoggerFactory.getLogger(name);
                logger.warn(msg, t);
            }

            @Override
            public void e(String name, String msg) {
                Logger logger = LoggerFactory.getLogger(name);
                logger.error(msg);
            }

            @Override
            public void e(String name, String msg, Throwable t) {
                Logger logger = LoggerFactory.getLogger(name);
                logger.error(msg, t);
            }
        });
        Log.setLogLevel(400);
    }

    /**
     * Repeats only part of init: feature flags, the application reference, a fresh server config
     * factory and the branding names. It does not call initialize, create the data folder, or
     * reset the crash reporter, logger or other factories, so those keep what init gave them.
     */
    protected void reinit() {
        FeatureFlags.getInstance().init(this);
        BinderAppDelegate.getInstance().setApplication(this);
        BinderAppDelegate.getInstance().setBizServerFactory(new ServerConfigFactory());
        BrandingManager.getInstance().loadNames();
    }
}

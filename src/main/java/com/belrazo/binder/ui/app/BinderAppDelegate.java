/*
 * Central singleton that starts the app and then reacts to events from the internal SDK client.
 * initializeWithApplication creates the data folder and starts crash logging, lifecycle
 * forwarding, proxy loading and the meeting client. initInternalSdkWithCert then builds the SDK
 * config from the server factory, the user agent, the app folder and any proxy, and starts the
 * client. As the client's listener, the class logs users in or tears down per-user services, shows
 * proxy dialogs, posts EventBus events and keeps the last user id in preferences. The static
 * resource helpers throw until an application is set, and static fields hold the user id, the top
 * activity and a parked org invite.
 */
package com.belrazo.binder.ui.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.BuildFlags;
import com.belrazo.binder.R;
import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.feature.AppSession;
import com.belrazo.binder.lifecycle.ForegroundTracker;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.UserCapManager;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.call.uc.CallManager;
import com.belrazo.binder.ui.common.AppLifecycleRegistry;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.contacts.ContactsManager;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.home.HomeAppProvider;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.notification.MXRemoteNotificationService;
import com.belrazo.binder.ui.notification.RemoteServiceInterface;
import com.belrazo.binder.ui.push.PushNotificationProvider;
import com.belrazo.binder.ui.session.UserSessionCache;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.FeedUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MXProxyAuthorizationDialog;
import com.belrazo.binder.ui.util.ZipUtils;
import com.belrazo.isdk.IsdkConfig;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.IsdkProxyConfig;
import com.belrazo.isdk.SdkConfig;
import com.belrazo.isdk.core.MessageParser;
import com.belrazo.meetsdk.network.MeetClient;
import com.belrazo.meetsdk.network.ProxyConfig;
import com.belrazo.meetsdk.session.MeetSessionManager;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXNativeCrashLogger;
import com.belrazo.sdk.common.SDKBizServerFactory;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import me.leolin.shortcutbadger.ShortcutBadger;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * This class is used to save global instances or objects inside
 * 
 */
public class BinderAppDelegate implements IsdkClient.UserGroupListener, IsdkClient.ConnectionListener, IsdkClient.UserStateListener, IsdkClient.DetailListener, MeetClient.ProxyListener {

    private final static String TAG = BinderAppDelegate.class.getSimpleName();

    // the singleton instance
    private static BinderAppDelegate instance;
    // the application which this class is attached to.
    private Application application;
    // flag if the framework is initialized.
    private boolean initialized;

    // the factory for creating client instance
    private ProviderHolder bizServerFactory;
    // the factory for creating push notification instance
    private AppFactory pushFactory;
    //the factory for creating UI delegate implementation
    private HasSettingsProvider uiFactory;
    /**
     * Set and returned through its accessors only; no other code in this class reads it.
     */
    private HasCalendarBridge calendarBridgeFactory;

    /**
     * Handed to the client inside initInternalSdkWithCert, so it must be set before that call; the
     * client receives whatever the field holds at that moment, null included.
     */
    private MessageParser parser;

    /**
     * Read by the background crash upload for the version part of each crash file name, so it is
     * needed by the time initInternalSdk starts that upload.
     */
    private HasVersionProvider versionFactory;
    /**
     * Created lazily as a HomeAppProvider on the first getHomeProvider call.
     */
    private AppProvider homeProvider;

    /**
     * Board marked as current by other code; this class only stores and returns it.
     */
    private Board currentBinder;
    /**
     * Absolute path of the app data folder, null until createAppDataFolder runs; getAppFolder
     * throws while it is null, and both the crash logger and the SDK config read it.
     */
    private String appFolder;

    /**
     * Becomes true once the SDK client is configured and started. It stops initInternalSdkWithCert
     * from running twice, lets applyProxySettings act, and only cleanup(true) clears it.
     */
    private boolean internalSdkInitialized = false;
    /**
     * Recomputed on every NONE or ONLINE user-state event from that event's detail code.
     */
    private boolean forceUpgrading;

    /**
     * Static so it survives without an instance. It is loaded by readUserIdFromLocal, replaced
     * from the client on any non-NONE user state, and set to null by logout cleanup.
     */
    private static String userId;

    /**
     * When this is null, onUserGroupStatesChanged parks the org invite in the static fields below
     * instead of starting the join.
     */
    private static Activity topActivity;
    /**
     * Besides setInForeground callers, onUserGroupStatesChanged sets this to true when it parks an
     * invite, and cleanup(false) clears it.
     */
    private static boolean inForeground;
    /**
     * Holds a parked invite together with orgName until logout cleanup sets both to null.
     */
    private static String orgId;
    private static String orgName;
    /**
     * Changed only through its static setter.
     */
    private static boolean fromSignUp = false;

    /**
     * Held for other code through setUriList and getUriList; this class never reads it.
     */
    private List<Uri> uriList;

    /**
     * Created and started in initializeWithApplication with this delegate as its proxy listener,
     * which is how onProxySettingsChanged receives callbacks.
     */
    private MeetClient meetClient;
    /**
     * Application cache directory taken at initialization; getPicturesFolder falls back to it when
     * the user temp folder is empty.
     */
    private File cacheDir;

    /**
     * True while the proxy credential dialog is open. It is set after show and cleared by the Done
     * or Cancel callback, so repeated password errors open a single dialog.
     */
    private boolean authDialogShowing = false;
    /**
     * Allows the proxy warning dialog. It is switched off after the warning shows and switched
     * back on by a successful connection, a non-proxy disconnect or a changed proxy endpoint.
     */
    private boolean proxyRetryAllowed = true;
    /**
     * Counts consecutive non-password proxy disconnects; onConnectionStateChanged compares it with
     * 5.
     */
    private int proxyErrorCount = 0;
    /**
     * One-shot action run on the next CONNECTED event and then dropped. applyProxySettings
     * installs it, so the proxy-updated event is posted only after the client reconnects with the
     * new settings.
     */
    private ConnectionCallback pendingCallback = null;

    /**
     * Works before initialization and returns null until preferences or a user-state event supply
     * an id.
     */
    public static String getUserId() {
        return userId;
    }

    /**
     * Single-method callback type stored in pendingCallback.
     */
    private interface ConnectionCallback {
        void onConnected();
    }

    /**
     * Creates the singleton lazily; the null check is repeated inside the class lock so that
     * threads racing on the first call end up sharing one instance.
     */
    public static BinderAppDelegate getInstance() {
        if (instance == null) {
            synchronized (BinderAppDelegate.class) {
                if (instance == null) {
                    instance = new BinderAppDelegate();

                }
            }
            return instance;
        }
        return instance;
    }

    /**
     * Set the application instance for initializing the framework.
     * 
     * @param application
     */
    public void setApplication(Application application) {
        // Stores the application and starts nothing. That is still enough for the static resource
        // helpers, which only check that an application is present.
        this.application = application;
    }

    /**
     * This method will initialize the application. It will call
     * {@link #initializeWithApplication(Application)} internally.
     * 
     * @throws IllegalStateException
     *             will be thrown if the {@link #setApplication(Application)} is
     *             not called.
     */
    public void initialize() {
        if (application == null) {
            throw new IllegalStateException("You must call setApplication() first!");
        }
        initializeWithApplication(application);
    }

    /**
     * Initializes the framework with the given application.
     * 
     * @param application
     *            -- the applicaiton instance
     */
    public void initializeWithApplication(final Application application) {
        // A repeated call returns here and changes nothing. initialized is set only at the end of
        // the successful branch, so a call made while no server factory was set can be retried
        // later.
        if (initialized) {
            Log.w(TAG, "application delegate is already initialized!");
            return;
        }
        Log.i(TAG, "initialize() begin");

        // Stored before the factory check, so the static helpers work even if initialization stops
        // early.
        this.application = application;

        // enable the custom font when showing the TextView.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/ProximaNova-Reg.otf").setFontAttrId(R.attr.fontPath).build());

        // check if the instance factory has been set.
        if (bizServerFactory == null) {
            // With no factory, no other step runs and initialized stays false.
            Log.e(TAG, "initialize: no BizServerFactory implementation!");
        } else {
            // initialize the data folder for the app
            if (appFolder == null) {
                // The folder must exist before the crash logger below: it receives getAppFolder,
                // which throws IllegalStateException while the path is unset.
                createAppDataFolder(application);
            }

            // Kept for getPicturesFolder's fallback.
            cacheDir = this.application.getCacheDir();

            //initialize the default branding colors.
            BrandingManager.getInstance().init();

            // A MeetManager failure is printed and ignored, so the remaining startup steps still
            // run.
            try {
                MeetManager.initialize(application);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // getContext returns the application stored a few lines above, so its guard passes
            // here.
            MXNativeCrashLogger.initializeLogger(getContext(), getAppFolder());

            // Register for application lifecycle
            AppLifecycleRegistry.init(application).register(new AppLifecycleRegistry.AppStateListener() {

                // Forwards the foreground transition to the SDK client.
                @Override
                public void onAppForeground() {
                    Log.i(TAG, "onAppForeground");
                    ClientProvider.getInstance().onAppForeground();
                }

                @Override
                public void onAppBackground() {
                    // The client receives onAppBackground and then afterAppBackground, in that
                    // order.
                    Log.i(TAG, "onAppBackground");
                    ClientProvider.getInstance().onAppBackground();
                    ClientProvider.getInstance().afterAppBackground();
                }
            });

            // Initialize proxy config after binder app delegate initialized
            ProxyConfig.getInstance().setDomainUrl(SDKConstant.BOARD_DOMAIN_URL);
            // Loaded here so that initInternalSdkWithCert can later copy the proxy into the SDK
            // config, and so that onProxySettingsChanged has a previous value to compare with.
            ProxyConfig.getInstance().load();

            //Initialize meet sdk.
            meetClient = MeetClient.create(application, this);
            // Passing this as the listener routes proxy changes from the meeting client to
            // onProxySettingsChanged.
            meetClient.start();

            // Reached only on the branch where a server factory exists.
            initialized = true;
            Log.i(TAG, "initialize() end");
        }
    }

    public void initInternalSdk() {
        // Same path with certConfig left unset.
        initInternalSdkWithCert(null);
    }

    public void initInternalSdkWithCert(IsdkConfig cert) {
        // The work below needs a server factory and runs once until cleanup(true) clears the flag.
        // It reads appFolder, which initializeWithApplication sets.
        Log.i(TAG, "initInternalSDK: begin");

        Log.i(TAG, "initInternalSDK: mBizServerFactory={}, mISDKInitialized={}, mAppFolder={}", bizServerFactory, internalSdkInitialized, appFolder);

        // initialize the client instance
        if (bizServerFactory != null && !internalSdkInitialized) {
            // register the user state listener
            ClientProvider.getInstance().setUserStateListener((IsdkClient.UserStateListener) this);
            // The listeners are registered before initialize runs below, so they are in place from
            // the client's start.
            ClientProvider.getInstance().addConnectionListener((IsdkClient.ConnectionListener) this);
            ClientProvider.getInstance().setUserGroupListener((IsdkClient.UserGroupListener) this);
            ClientProvider.getInstance().setDetailListener((IsdkClient.DetailListener) this);
            ClientProvider.getInstance().setParser(parser);

            SdkConfig config = new SdkConfig();
            config.userAgent = buildUserAgent();
            config.appFolder = appFolder;
            AppInfo provider = bizServerFactory.getProvider();
            // The server URL fills serverUrl, domain and httpsDomain alike, and only the WebSocket
            // domain comes separately; the provider name serves as both clientId and appId.
            config.serverUrl = provider.getServerUrl();
            config.domain = provider.getServerUrl();
            config.httpsDomain = provider.getServerUrl();
            config.wssDomain = provider.getWssDomain();
            config.clientId = provider.getName();
            config.appId = provider.getName();

            // configuration
            config.enabled = true;
            // tell sdk where the application library location.
            config.nativeLibraryDir = application.getApplicationInfo().nativeLibraryDir;

            // if an optional certificate was given, use it to configure the sdk.
            if (cert != null) {
                // Without a certificate, certConfig keeps whatever default SdkConfig gives it.
                config.certConfig = cert;
            }

            // Setup proxy config
            if (ProxyConfig.getInstance().getNetworkProxy() != null && !org.apache.commons.lang3.StringUtils.isEmpty(ProxyConfig.getInstance().getNetworkProxy().proxy)) {
                // The proxy is copied field by field only when a host is set; with an empty host,
                // proxyEnabled and proxyConfig are left untouched.
                NetworkProxy networkProxy = ProxyConfig.getInstance().getNetworkProxy();
                config.proxyEnabled = true;
                config.proxyConfig = new IsdkProxyConfig();
                config.proxyConfig.authorization = networkProxy.authorization;
                config.proxyConfig.httpEnabled = networkProxy.httpEnabled;
                config.proxyConfig.httpsEnabled = networkProxy.httpsEnabled;
                config.proxyConfig.socket5Enabled = networkProxy.socket5Enabled;
                config.proxyConfig.name = networkProxy.name;
                config.proxyConfig.pass = networkProxy.pass;
                config.proxyConfig.proxy = networkProxy.proxy;
                config.proxyConfig.port = networkProxy.port;
            }

            // initialize the client.
            ClientProvider.getInstance().initialize(config);
            // The DEBUG log level is applied on every start, regardless of build type.
            ClientProvider.getInstance().setLogLevel(IsdkClient.LogLevel.DEBUG);

            // upload the crash logs
            uploadCrashLogs();
            // Branding init runs again here, after initializeWithApplication already ran it.
            BrandingManager.getInstance().init();

            // Set only after every step above has run, so the early-return guard covers a fully
            // started client.
            internalSdkInitialized = true;
        }
        Log.i(TAG, "initInternalSDK: end");
    }

    public boolean isInternalSdkInitialized() {
        return internalSdkInitialized;
    }

    @Override
    public void onUserStateChanged(IsdkClient.UserState userState, int error) {
        // A null state skips everything below: the first block checks for null, and the second
        // needs NONE or ONLINE.
        Log.i(TAG, "onUserStateChanged(), userState={}", userState);
        if (userState != null) {
            // was logout, cleanup
            if (userState == IsdkClient.UserState.NONE) {
                // NONE counts as logout. cleanup(false) resets per-user state but keeps the SDK
                // client and the initialization flags.
                cleanup(false);
            } else {
                Log.e("onUserStateChanged", "User State changes:" + userState);
                if (userState == IsdkClient.UserState.ONLINE) {
                    // Capabilities are fetched only for ONLINE; other non-NONE states still
                    // refresh userId and register the call listener.
                    UserCapManager.getInstance().fetchUserCap(null);
                }
                // The client's id replaces any id read earlier from preferences.
                userId = ClientProvider.getInstance().getUserId();
                CallManager.getInstance().registerCallListener();

                if (userState == IsdkClient.UserState.ONLINE) {
                    // Meeting login and push registration run only for ONLINE; a missing push
                    // factory or provider skips registration without error.
                    MeetSessionManager.getInstance().onLogin();
                    AppFactory pushFactory = getPushFactory();
                    if (pushFactory != null) {
                        PushNotificationProvider provider = pushFactory.getPushNotificationProvider();
                        if (provider != null) {
                            provider.register();
                        }
                    }
                }
                // writeUserIdToLocal skips an empty id, so the previously stored id stays in
                // place.
                writeUserIdToLocal(application, userId);
            }
        }

        if (userState == IsdkClient.UserState.NONE || userState == IsdkClient.UserState.ONLINE) {
            Log.i(TAG, "onUserStateChanged: detailCode={}", error);

            // Detail code 10 is the only value that sets the flag; any other code, including 0,
            // clears it. A local broadcast then lets receivers in this process check for an
            // update.
            forceUpgrading = (error == 10);
            Intent in = new Intent();
            in.setAction("com.belrazo.action.ACTION_CHECK_UPDATE");
            LocalBroadcastManager.getInstance(application).sendBroadcast(in);

            Log.i(TAG, "onUserStateChanged: mIsForceUpgrading={}", forceUpgrading);
        }

    }

    /**
     * Clears every key in the "last_user" preferences file, the same file writeUserIdToLocal
     * fills. commit writes synchronously before returning.
     */
    private static void clearLastUser(Context context) {
        SharedPreferences sp = context.getSharedPreferences("last_user", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.clear();
        edit.commit();
    }

    public boolean isForceUpgrading() {
        return forceUpgrading;
    }

    /**
     * Removes the launcher icon badge count, then posts bus event 170 to EventBus subscribers.
     */
    public void resetBadge() {
        ShortcutBadger.removeCount(getContext());
        BusEvent badge = new BusEvent(170);
        EventBus.getInstance().post(badge);
    }

    /**
     * Static so it can run without an initialized delegate. A null context only logs. A null or
     * empty id writes nothing and leaves any earlier entry; otherwise commit stores it
     * synchronously.
     */
    public static void writeUserIdToLocal(Context context, String userId) {
        if (context == null) {
            Log.w(TAG, "writeUserIdToLocal(), no context!");
            return;
        }

        SharedPreferences sp = context.getSharedPreferences("last_user", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        if (!org.apache.commons.lang3.StringUtils.isEmpty(userId)) {
            edit.putString("userId", userId);
            edit.commit();
        }
    }

    /**
     * Overwrites the static userId with the stored value, or with null if nothing was ever stored;
     * a null context leaves the field unchanged.
     */
    public static void readUserIdFromLocal(Context context) {
        if (context == null) {
            Log.w(TAG, "readUserIdFromLocal(), no context!");
            return;
        }

        SharedPreferences sp = context.getSharedPreferences("last_user", Context.MODE_PRIVATE);
        if (sp != null) {
            userId = sp.getString("userId", null);
            Log.i(TAG, "readUserIdFromLocal(), lastUserId={}", userId);
        }
    }

    @Override
    public void onUserGroupStatesChanged(String orgId, String orgName) {
        // Both values must be non-empty; if either is empty, the event is dropped after a log
        // line.
        if (org.apache.commons.lang3.StringUtils.isEmpty(orgId) || (org.apache.commons.lang3.StringUtils.isEmpty(orgName))) {
            Log.e(TAG, "onUserGroupStatesChanged(), orgId or orgName is empty");
        } else {
            // With a top activity, the join starts at once. Otherwise the invite is parked in the
            // static fields, with inForeground set to true, for later pickup through their
            // getters.
            Activity activity = getTopActivity();
            if (activity != null) {
                BinderUtils.joinBusinessOrg(activity, orgId, orgName);
            } else {
                BinderAppDelegate.setInForeground(true);
                BinderAppDelegate.setOrgId(orgId);
                BinderAppDelegate.setOrgName(orgName);
            }
        }
    }

    @Override
    public void onConnectionStateChanged(IsdkClient.ConnectionState connectionState, IsdkClient.ErrorReason errorReason, IsdkClient.ErrorType errorType) {
        // On CONNECTED, a pending callback runs once and is cleared, then the proxy counters start
        // over.
        if (connectionState == IsdkClient.ConnectionState.CONNECTED) {
            if (pendingCallback != null) {
                pendingCallback.onConnected();
                pendingCallback = null;
            }
            proxyRetryAllowed = true;
            proxyErrorCount = 0;
        } else if (connectionState == IsdkClient.ConnectionState.DISCONNECTED) { // The connection is disconnected
            Log.e(TAG, "connection disconnected and errorType:errorReason=" + errorType + ":" + errorReason);
            // Only proxy-type disconnects take part. A password reason opens the credential dialog
            // and leaves the counter unchanged.
            if (errorType == IsdkClient.ErrorType.ERROR_TYPE_PROXY) {
                if (errorReason == IsdkClient.ErrorReason.PROXY_PASSWD) {
                    showProxyAuthDialog();
                } else {
                    // Worked trace from 0: the first five proxy failures raise the counter to 5.
                    // The sixth finds 5, shows the warning, resets to 0 and blocks further
                    // warnings, and the increment below leaves 1. No more warnings appear until
                    // proxyRetryAllowed is restored.
                    if (proxyRetryAllowed && proxyErrorCount == 5) {
                        showProxyWarningDialog();
                        proxyErrorCount = 0;
                        proxyRetryAllowed = false;
                    }
                    proxyErrorCount++;
                }
            } else {
                // Any disconnect of another type ends the streak and allows the warning again.
                proxyErrorCount = 0;
                proxyRetryAllowed = true;
            }
        }
    }

    /**
     * The warning shows only while the lifecycle registry reports the foreground; otherwise it is
     * dropped, not queued. Its dismiss listener does nothing.
     */
    private void showProxyWarningDialog() {
        if (application != null
            && AppLifecycleRegistry.getInstance(application).isForeground()) {
            //When APP is in foreground
            MXProxyAuthorizationDialog.show(BinderAppDelegate.getContext(), BinderAppDelegate.getBrandedString(R.string.proxy_connection_warning),
                R.string.OK, new MXProxyAuthorizationDialog.DismissListener() {

                @Override
                public void onDismiss() {}
            });
        }
    }

    /**
     * Pushes the current ProxyConfig into the running client, or passes null when no host is set.
     * Before the internal SDK is initialized, it does nothing and installs no callback. Each call
     * replaces any earlier callback, so one reconnect posts a single proxy-updated event.
     */
    private void applyProxySettings() {
        if (internalSdkInitialized) {
            if (ProxyConfig.getInstance().getNetworkProxy() != null && !org.apache.commons.lang3.StringUtils.isEmpty(ProxyConfig.getInstance().getNetworkProxy().proxy)) {
                NetworkProxy networkProxy = ProxyConfig.getInstance().getNetworkProxy();
                IsdkProxyConfig config = new IsdkProxyConfig();
                config.proxy = networkProxy.proxy;
                config.port = networkProxy.port;
                config.name = networkProxy.name;
                config.pass = networkProxy.pass;
                config.httpEnabled = networkProxy.httpEnabled;
                config.httpsEnabled = networkProxy.httpsEnabled;
                config.socket5Enabled = networkProxy.socket5Enabled;
                config.authorization = networkProxy.authorization;
                ClientProvider.getInstance().setProxyConfig(config);
            } else {
                ClientProvider.getInstance().setProxyConfig(null);
            }
            pendingCallback = new ConnectionCallback() {

                @Override
                public void onConnected() {
                    BinderAppDelegate.this.notifyProxyUpdated();
                }
            };
        }
    }

    /**
     * Builds a dialog with user name and password fields, captioned host:port; host proxy.local
     * with port 3128 shows "proxy.local:3128". It returns early if the dialog is already open or
     * no proxy host is configured.
     */
    public void showProxyAuthDialog() {
        if (authDialogShowing) {
            Log.i(TAG, "showAuthorizationDialog, The pass dialog is already showing up!");
            return;
        }
        if (ProxyConfig.getInstance().getNetworkProxy() == null || org.apache.commons.lang3.StringUtils.isEmpty(ProxyConfig.getInstance().getNetworkProxy().proxy)) {
            //Invalid proxy info
            Log.e(TAG, "Proxy needs authorization but proxy info is null!");
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View content = inflater.inflate(R.layout.fragment_userpass, null);
        final EditText edtPassword = (EditText) content.findViewById(R.id.edt_password);
        final EditText userName = (EditText) content.findViewById(R.id.edt_user_name);
        TextView comments = (TextView) content.findViewById(R.id.tv_comment);
        comments.setText(ProxyConfig.getInstance().getNetworkProxy().proxy + ":" + ProxyConfig.getInstance().getNetworkProxy().port);
        // Combining the text class with the password variation makes the field mask what is typed.
        edtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        MXProxyAuthorizationDialog.show(getContext(), BinderAppDelegate.getBrandedString(R.string.proxy_authorization), content, R.string.Done,
            new MXProxyAuthorizationDialog.ProxyAuthListener() {
                @Override
                public void onDone() {
                    // On Done, the keyboard is hidden, the typed values are stored and applied
                    // through submitProxyCredentials, and then the open flag is cleared.
                    ActivityUtils.hideSoftKeyboard(BinderAppDelegate.getContext(), edtPassword);
                    String userPass = edtPassword.getText().toString();
                    String name = userName.getText().toString();
                    submitProxyCredentials(name, userPass);
                    authDialogShowing = false;
                }

                @Override
                public void onCancel() {
                    ActivityUtils.hideSoftKeyboard(BinderAppDelegate.getContext(), edtPassword);
                    authDialogShowing = false;
                }
            });

        // Set after show returns. The guard at the top relies on this flag rather than on the
        // dialog's own state.
        authDialogShowing = true;
    }

    @Override
    public void onProxySettingsChanged() {
        // The previous proxy is taken before load so the two can be compared.
        NetworkProxy preProxySetting = ProxyConfig.getInstance().getNetworkProxy();
        ProxyConfig.getInstance().load();
        NetworkProxy currentProxySetting = ProxyConfig.getInstance().getNetworkProxy();

        boolean needNotify;
        if (preProxySetting == null) {
            // Going from no proxy to any proxy counts as a change; null to null does not.
            needNotify = currentProxySetting != null;
        } else {
            // Host and port are concatenated and compared as strings: host "a" with port 8080
            // gives "a8080". Changes only to credentials or protocol flags compare equal and
            // trigger nothing here.
            needNotify = currentProxySetting == null
                || !org.apache.commons.lang3.StringUtils.equals(preProxySetting.proxy + preProxySetting.port, currentProxySetting.proxy + currentProxySetting.port);
        }
        if (needNotify) {
            // A new endpoint is applied to the client, and the warning state starts over because
            // old failures belonged to the previous endpoint.
            applyProxySettings();

            proxyRetryAllowed = true;
            proxyErrorCount = 0;
        }
    }

    /**
     * Posts bus event 167. It runs only from the pending callback, after the client reconnects.
     */
    private void notifyProxyUpdated() {
        BusEvent proxyUpdated = new BusEvent(167);
        EventBus.getInstance().post(proxyUpdated);
    }

    /**
     * With no proxy host configured, the credentials are discarded. Otherwise they are stored in
     * ProxyConfig and pushed to the client through applyProxySettings.
     */
    private void submitProxyCredentials(String userName, String userPass) {
        if (ProxyConfig.getInstance().getNetworkProxy() == null || org.apache.commons.lang3.StringUtils.isEmpty(ProxyConfig.getInstance().getNetworkProxy().proxy)) {
            return;
        }
        ProxyConfig.getInstance().setCredentials(userName, userPass);
        applyProxySettings();
    }

    /**
     * Bundles delivered by the client are ignored.
     */
    @Override
    public void onBundleReceived(Bundle bundle) {

    }

    @Override
    public void onDetailEvent(int detailedCode, String message) {
        // Events are dropped while no AppSession exists.
        if (AppSession.getInstance() == null) {
            return;
        }
        switch (detailedCode) {
            // Code 160 stores the message with the current feed time and posts event 190; code 170
            // marks messages read and posts 191. Every other code is ignored.
            case 160:
                AppSession.getInstance().updateMessage(message, FeedUtils.getCurrentTime());
                BusEvent refresh = new BusEvent(190);
                EventBus.getInstance().post(refresh);
                break;
            case 170:
                AppSession.getInstance().markMessagesRead();
                BusEvent event = new BusEvent(191);
                EventBus.getInstance().post(event);
                break;
            default:
                break;
        }
    }

    /**
     * Get the instance factory
     * 
     * @return return the instance factory
     */
    public ProviderHolder getBizServerFactory() {
        return bizServerFactory;
    }

    /**
     * True when the embedded SDK set the server factory, that is when the app runs as the SDK.
     */
    public static boolean isSdkMode() {
        return getInstance().getBizServerFactory() instanceof SDKBizServerFactory;
    }

    /**
     * Set the instance factory
     */
    public void setBizServerFactory(ProviderHolder factory) {
        // Must be called before initializeWithApplication, or that call stops after logging an
        // error. isSdkMode tests the type of the factory set here.
        this.bizServerFactory = factory;
    }

    /**
     * Get the push notification factory.
     **/
    public AppFactory getPushFactory() {
        return pushFactory;
    }

    public void setPushFactory(AppFactory factory) {
        // Read on ONLINE for push registration and on logout for unregistration; null skips both.
        pushFactory = factory;
    }

    public HasSettingsProvider getUiFactory() {
        return uiFactory;
    }

    public void setUiFactory(HasSettingsProvider uiFactory) {
        this.uiFactory = uiFactory;
    }

    public HasCalendarBridge getCalendarBridgeFactory() {
        return calendarBridgeFactory;
    }

    public void setCalendarBridgeFactory(HasCalendarBridge calendarBridgeFactory) {
        this.calendarBridgeFactory = calendarBridgeFactory;
    }

    public void setParser(MessageParser parser) {
        // Must be set before initInternalSdk, which hands the current value to the client.
        this.parser = parser;
    }

    public AppProvider getHomeProvider() {
        // Not guarded by a lock; the provider is created on the first call and reused afterwards.
        if (homeProvider == null) {
            homeProvider = new HomeAppProvider();
        }
        return homeProvider;
    }

    public HasVersionProvider getVersionFactory() {
        return versionFactory;
    }

    public void setVersionFactory(HasVersionProvider factory) {
        versionFactory = factory;
    }

    public Application getApplication() {
        // Reads through the singleton field; null until setApplication or
        // initializeWithApplication.
        return instance.application;
    }

    /**
     * Return the login url for SSO.
     */
    public URL getSsoLoginUrl() {
        URL url = null;
        try {
            // Appends the SSO path and query to the provider's server URL. It returns null if the
            // result is not a valid URL and needs a server factory to be set.
            url = new URL(bizServerFactory.getProvider().getServerUrl() + "/ssologin?type=android&target=belrazo-sso-login://");
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return url;
    }

    /**
     * Get the reset password url
     */
    public URL getResetPasswordUrl() {
        URL url = null;
        try {
            // Same pattern as the SSO URL: the server URL plus a fixed path, or null when
            // malformed.
            url = new URL(bizServerFactory.getProvider().getServerUrl() + "/resetpassword?view_model=simple");
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return url;
    }

    /**
     * Get the url for the terms of service.
     */
    public URL getTermsOfServiceUrl() {
        URL url = null;
        try {
            // Branded wording is replaced before parsing, so a replacement that breaks the URL
            // yields null.
            url = new URL(getBrandedString(R.string.terms_of_service_url));
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return url;
    }

    /**
     * Get the url for the privacy policy.
     */
    public URL getPrivacyPolicyUrl() {
        URL url = null;
        try {
            url = new URL(getBrandedString(R.string.privacy_policy_url));
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return url;
    }

    public URL getTermsAndPrivacyUrl() {
        URL url = null;
        try {
            url = new URL(getBrandedString(R.string.terms_of_service_and_privacy_policy_url));
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return url;
    }

    /**
     * Get server url
     */
    public String getServerUrl() {
        // Null when no factory is set, whereas the portal and subscription URLs below call through
        // the factory without a check.
        String serverUrl = null;
        if (bizServerFactory != null) {
            serverUrl = bizServerFactory.getProvider().getServerUrl();
        }
        return serverUrl;
    }

    /**
     * Get APP Portal url
     */
    public String getAppPortalUrl() {
        // The web-app path is appended to the server URL as is.
        return getBizServerFactory().getProvider().getServerUrl() + "/latest/webapp/#/appPortal";
    }

    public String getSubscriptionUrl(String token) {
        // The token is appended as the last fragment segment exactly as given, without escaping.
        return getBizServerFactory().getProvider().getServerUrl() + "/latest/webapp/#/subscription/" + token;
    }

    /**
     * Return the application label which is specified in
     * 'application->android:label' in AndroidManifest.xml file.
     */
    public static String getAppLabel() {
        // Every static helper with this guard throws RuntimeException until an application is set,
        // through either setApplication or initializeWithApplication.
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getApplicationInfo().loadLabel(instance.application.getPackageManager()).toString();
    }

    /**
     * Return the language
     */
    public static String getLanguage() {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        // Read from the current context, so a foreground activity's configuration wins over the
        // application's.
        return getCurrentContext().getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Return the package name
     */
    public static String getPackageName() {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getPackageName();
    }

    private static Context getCurrentContext() {
        // Prefers the activity tracked by ForegroundTracker and falls back to the application when
        // none is tracked.
        ContextWrapper context = ForegroundTracker.getInstance().getCurrentActivity();
        return context == null ? instance.application : context;
    }

    public static String getString(int resId) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return getCurrentContext().getString(resId);
    }

    public static String getBrandedString(int resId) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        // Applies branded wording after lookup, whereas getString returns the raw resource text.
        return BrandingManager.getInstance().replaceWording(getCurrentContext().getString(resId));
    }

    public static String getFormattedString(int resId, Object... formatArgs) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        // Formatting happens before wording replacement, so the replacement also covers text
        // inserted from formatArgs.
        return BrandingManager.getInstance().replaceWording(getCurrentContext().getString(resId, formatArgs));
    }

    public static String getQuantityString(int id, int quantity, Object... formatArgs) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        // Unlike the branded helpers, the result gets no wording replacement.
        return getCurrentContext().getResources().getQuantityString(id, quantity, formatArgs);
    }

    public static Drawable getDrawable(int id) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        // Drawables, colors, dimensions and integers come from application resources, not from the
        // current activity.
        return instance.application.getResources().getDrawable(id);
    }

    public static int getColor(int id) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getResources().getColor(id);
    }

    public static int getDimensionPixelSize(int id) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getResources().getDimensionPixelSize(id);
    }

    public static int getInteger(int resId) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getResources().getInteger(resId);
    }

    public static SharedPreferences getSharedPreferences(String name, int mode) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getSharedPreferences(name, mode);
    }

    public static LayoutInflater getLayoutInflater() {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return (LayoutInflater) instance.application.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private String buildUserAgent() {
        // Builds name/5.0/clientVersion/model/release. Provider "App", client version "2.1", model
        // "X1" and release "12" give "App/5.0/2.1/X1/12". Without a factory the segments stay
        // empty: "/5.0//X1/12".
        StringBuffer buffer = new StringBuffer();
        if (bizServerFactory != null) {
            buffer.append(bizServerFactory.getProvider().getName());
        }
        buffer.append("/");
        buffer.append("5.0");
        buffer.append("/");
        if (bizServerFactory != null) {
            buffer.append(bizServerFactory.getProvider().getClientVersion());
        }
        buffer.append("/");
        buffer.append(Build.MODEL);
        buffer.append("/");
        buffer.append(Build.VERSION.RELEASE);
        return buffer.toString();
    }

    /**
     * creates the application data folder.
     * 
     * @param context
     *            --application context
     */
    public void createAppDataFolder(Context context) {
        File ext_dir;

        // binder.data goes under external files only when the flag is on and external storage is
        // available; otherwise it goes under internal files.
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_write_external_storage)) {
            if (context.getExternalFilesDir(null) == null) {
                ext_dir = new File(context.getFilesDir(), "binder.data");
            } else {
                ext_dir = new File(context.getExternalFilesDir(null), "binder.data");
            }
        }else {
            ext_dir = new File(context.getFilesDir(), "binder.data");
        }

        if (!ext_dir.exists()) {
            // Any missing parent folders are created as well.
            ext_dir.mkdirs();
        }
        // The absolute path is what getAppFolder, the crash logger and the SDK config later use.
        appFolder = ext_dir.getAbsolutePath();
    }

    /**
     * Return the application context.
     */
    public static Context getContext() {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application;
    }

    public static boolean isInitialized() {
        // True only between a successful initializeWithApplication and cleanup(true).
        return instance != null && instance.initialized;
    }

    /**
     * Get the application data folder.
     */
    public String getAppFolder() {
        // Throws until createAppDataFolder has run, which the successful initialization branch
        // does.
        if (appFolder == null) {
            throw new IllegalStateException("Please call createAppDataFolder() first!");
        }
        return appFolder;
    }

    /**
     * @return The picture folder in the user's tmp folder. If the user's tmp folder doesn't exist, then use the cache directory.
     */
    public static String getPicturesFolder() {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        File baseDir;
        String user_tmp_folder = getUserTmpFolder();
        // An empty or null temp folder falls back to the cache directory captured at
        // initialization.
        if (org.apache.commons.lang3.StringUtils.isEmpty(user_tmp_folder)) {
            baseDir = instance.cacheDir;
        } else {
            baseDir = new File(user_tmp_folder);
        }

        String pictures_folder = null;
        // Returns null when the base folder is null or missing; otherwise a "pictures" subfolder
        // is created if needed and its path returned.
        if (baseDir != null && baseDir.exists()) {
            File pics_folder = new File(baseDir, "pictures");
            if (!pics_folder.exists()) {
                pics_folder.mkdirs();
            }
            pictures_folder = pics_folder.getAbsolutePath();
        }
        return pictures_folder;
    }

    /**
     * Return the current user's tmp temp folder
     */
    public static String getUserTmpFolder() {
        return ClientProvider.getInstance().getTempDir();
    }

    public Board getCurrentBinder() {
        return currentBinder;
    }

    public void setCurrentBinder(Board currentBinder) {
        this.currentBinder = currentBinder;
    }

    /**
     * This method is used to manually invoke the notification service
     * 
     * @param context
     *            -- the Activity context instance
     * @param intentServiceClassname
     *            -- the extended intent service class name
     */
    public static void startRemoteService(Context context, String intentServiceClassname, String baseDomain,
                                          String httpsDomain, String wssDomain) {
        // A null context only logs an error; nothing is bound or started.
        if (context == null) {
            Log.e(TAG, "startRemoteService(), please call initialize() first!");
        } else {
            Log.d(TAG, "startRemoteService()");

            ServiceConnection sc = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d(TAG, "onServiceConnected(), component name: {}", name);

                    // On connection, a fresh Binder is registered with the remote service as the
                    // client token; a RemoteException is printed and otherwise ignored.
                    RemoteServiceInterface rsif = RemoteServiceInterface.Stub.asInterface(service);
                    if (rsif != null) {
                        try {
                            rsif.registerClient(new Binder());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.d(TAG, "onServiceDisconnected(), component name: {}", name);
                }
            };

            Intent serviceIntent = new Intent(context, MXRemoteNotificationService.class);
            serviceIntent.setAction("belrazo.intent.action.START_NOTIFICATION");
            // The intent-service class extra is added only when a name is given.
            if(!org.apache.commons.lang3.StringUtils.isEmpty(intentServiceClassname)) {
                serviceIntent.putExtra("belrazo.push.intentservice", intentServiceClassname);
            }

            // A base domain takes precedence. Without one, both the https and wss extras are
            // added, even when they are null.
            if(!org.apache.commons.lang3.StringUtils.isEmpty(baseDomain)) {
                serviceIntent.putExtra("belrazo.push.base_domain", baseDomain);
            } else {
                serviceIntent.putExtra("belrazo.push.https_domain", httpsDomain);
                serviceIntent.putExtra("belrazo.push.wss_domain", wssDomain);
            }

            // The service is both bound, auto-creating it, and started, so under standard Android
            // rules it stays running after the binding ends until it is stopped.
            context.bindService(serviceIntent, sc, Context.BIND_AUTO_CREATE);

            context.startService(serviceIntent);
        }
    }

    public static void startRemoteServiceDefault(Context context, String IntentServiceClass) {
        // Passes null domains, so the intent carries null https and wss extras.
        startRemoteService(context, IntentServiceClass, null, null, null);
    }

    /**
     * upload the crash logs to server.
     */
    private void uploadCrashLogs() {
        // Uploads only while Wi-Fi is connected; otherwise crash files stay in the folder for a
        // later start.
        ConnectivityManager conXMan = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wiFiNetwork = conXMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wiFiNetwork != null && wiFiNetwork.isConnected()) {
            // start upload logs.
            AsyncTask<Void, Void, Void> uploader = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... Void) {
                    File folder, logZipFile, tmpFile, tmpStackTraces;
                    File[] crashFiles;
                    File logFile = null;

                    // Only the top level of the app folder is scanned; null from listFiles skips
                    // all work.
                    folder = new File(getAppFolder());
                    crashFiles = folder.listFiles();
                    if (crashFiles != null) {
                        logZipFile = new File(folder, "lastlogs.zip");
                        try {
                            // An IOException anywhere stops the loop for the remaining files;
                            // files already handled stay moved.
                            for (File file : crashFiles) {

                                String name = file.getName();
                                // Files are classified by substring: names containing ".dmp" are
                                // native dumps, and names containing "lastcrash.exception" are
                                // Java crashes; all other files are skipped.
                                boolean isNativeCrash = (name.indexOf(".dmp") != -1);
                                boolean isJavaCrash = (name.indexOf("lastcrash.exception") != -1);

                                // Upload native or java crash report
                                if (isNativeCrash || isJavaCrash) {
                                    StringBuffer crashFileName = new StringBuffer();
                                    crashFileName.append("android.xeshare.");
                                    String appVer = getVersionFactory().getVersionProvider()
                                        .getVersionName();
                                    if (org.apache.commons.lang3.StringUtils.isEmpty(appVer)) {
                                        // Used whenever the version provider returns an empty
                                        // name.
                                        appVer = "5.0.28";
                                    }
                                    crashFileName.append(appVer);
                                    if (isNativeCrash) {
                                        crashFileName.append("-native");
                                        // Upload with device information(android version/device model)
                                        String originalDeviceInfo = String.format("%s/%s", Build.VERSION.RELEASE, Build.MODEL);
                                        Log.i(TAG, "originalDeviceInfo={}", originalDeviceInfo);

                                        try {
                                            // The device text "release/model" is encoded as
                                            // URL-safe Base64 without padding or line breaks, so
                                            // it can sit inside a file name.
                                            String encodedDeviceInfo = new String(Base64.encode(originalDeviceInfo.getBytes("utf-8"),
                                                Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE), "utf-8");
                                            Log.i(TAG, "encodedDeviceInfo={}", encodedDeviceInfo);
                                            if (encodedDeviceInfo != null) {
                                                crashFileName.append(".").append(encodedDeviceInfo);
                                            }

                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }

                                        // A crash.log beside the dump gets a device line appended
                                        // before it is zipped further down.
                                        logFile = new File(file.getParent(), "crash.log");
                                        if (logFile.exists()) {
                                            String ostr = String.format("\r\n(Device: %s/%s)", Build.VERSION.RELEASE, Build.MODEL);
                                            org.apache.commons.io.FileUtils.writeStringToFile(logFile, ostr, "utf-8", true);
                                        }
                                    } else {
                                        // Java crash names get "-dev" only in debug builds.
                                        if (BuildFlags.DEBUG) {
                                            crashFileName.append("-dev");
                                        }
                                    }

                                    crashFileName.append(".crash.");
                                    // For a release-build Java crash with version 5.1.0, the name
                                    // so far is the fixed prefix plus "5.1.0.crash." and a
                                    // timestamp in MM-dd-yyyy.HH.mm.ss form.
                                    crashFileName.append(getLogTimestamp());

                                    // uploads stack traces/crash log
                                    tmpStackTraces = new File(getUserTmpFolder(), String.format("%s.exception", crashFileName));
                                    // An existing file with the target name is deleted first,
                                    // because Commons IO moveFile refuses an existing destination.
                                    if (tmpStackTraces.exists()) {
                                        tmpStackTraces.delete();
                                    }
                                    Log.v(TAG, "uploadCrashLogs(), stack trace file: {}", tmpStackTraces.getAbsolutePath());
                                    org.apache.commons.io.FileUtils.moveFile(file, tmpStackTraces);
                                    // The crash file is moved out of the app folder before the
                                    // upload, so it is not picked up again on the next scan.
                                    ClientProvider.getInstance().uploadFile(tmpStackTraces.getAbsolutePath());

                                    // uploads logs
                                    if (logZipFile.exists()) {
                                        // lastlogs.zip is sent only with a Java crash and is moved
                                        // away, so at most one Java crash in a pass carries it.
                                        if (isJavaCrash) {
                                            Log.v(TAG, "upload all logs");
                                            tmpFile = new File(getUserTmpFolder(), String.format("%s.zip", crashFileName));
                                            Log.v(TAG, "uploadCrashLogs(), log file: {}", tmpFile.getAbsolutePath());
                                            if (tmpFile.exists()) {
                                                tmpFile.delete();
                                            }
                                            org.apache.commons.io.FileUtils.moveFile(logZipFile, tmpFile);
                                            ClientProvider.getInstance().uploadFile(tmpFile.getAbsolutePath());
                                        }
                                    }

                                    // logFile keeps its value across iterations, so the zip branch
                                    // also requires the current file to be a native dump.
                                    if (logFile != null && logFile.exists()) {
                                        if (isNativeCrash) {
                                            Log.v(TAG, "upload all logs");
                                            tmpFile = new File(getUserTmpFolder(), String.format("%s.zip", crashFileName));
                                            Log.v(TAG, "uploadCrashLogs(), log file: {}", tmpFile.getAbsolutePath());
                                            if (!tmpFile.exists()) {
                                                tmpFile.createNewFile();
                                            }
                                            // crash.log is zipped into the "<name>.zip" temp file
                                            // and deleted, and the zip is then uploaded.
                                            ZipUtils.zipFiles(new File[] { logFile }, tmpFile);
                                            // After zip, then clean up
                                            org.apache.commons.io.FileUtils.deleteQuietly(logFile);

                                            ClientProvider.getInstance().uploadFile(tmpFile.getAbsolutePath());
                                        }
                                    }
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            };
            // The thread-pool executor keeps the upload from waiting behind other AsyncTasks on
            // the default serial executor.
            uploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Return the current timestamp.
     */
    private static String getLogTimestamp() {
        // Uses the default time zone; the pattern gives month-day-year.hour.minute.second.
        return org.apache.commons.lang3.time.DateFormatUtils.format(new Date(), "MM-dd-yyyy.HH.mm.ss");
    }

    /**
     * Synchronized on the class, like its setter.
     */
    public synchronized static Activity getTopActivity() {
        return topActivity;
    }

    public synchronized static void setTopActivity(Activity activity) {
        topActivity = activity;
    }

    public static boolean isInForeground() {
        return inForeground;
    }

    public static void setInForeground(boolean inForeground) {
        BinderAppDelegate.inForeground = inForeground;
    }

    public static String getOrgId() {
        return orgId;
    }

    public static void setOrgId(String orgId) {
        BinderAppDelegate.orgId = orgId;
    }

    public static String getOrgName() {
        return orgName;
    }

    public static void setOrgName(String orgName) {
        BinderAppDelegate.orgName = orgName;
    }

    public static boolean isFromSignUp() {
        return fromSignUp;
    }

    public static void setFromSignUp(boolean fromSignUp) {
        BinderAppDelegate.fromSignUp = fromSignUp;
    }

    /** Return the Content resolver for current App. */
    public static ContentResolver getContentResolver() {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getContentResolver();
    }

    public List<Uri> getUriList() {
        return uriList;
    }

    public void setUriList(List<Uri> uriList) {
        this.uriList = uriList;
    }

    /**
     * Return true if the user is login and the internal sdk has been ready to use.
     */
    public static boolean isBinderModelReady() {
        // Only the singleton's existence is checked; readiness itself comes from the client.
        if (instance == null) {
            throw new RuntimeException("Please call initialize() first!");
        }

        return ClientProvider.getInstance().isReady();
    }

    /**
     * A null application only logs. Otherwise the value goes to the "org_branding" file, and apply
     * writes it asynchronously, unlike the commit used for the last-user file.
     */
    public void writeOrgBranding(String key, String value) {
        if (null == application) {
            Log.w(TAG, "writeOrgBrandingToLocal(), mApplication is null!");
            return;
        }

        Log.i(TAG, "writeOrgBrandingToLocal() called with: key = {}, value = {}", key, value);
        SharedPreferences sp = application.getSharedPreferences("org_branding", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(key, value);
        edit.apply();
    }

    /**
     * Returns null when no application is set or the key was never stored.
     */
    public String readOrgBranding(String key) {
        if (null == application) {
            Log.w(TAG, "readOrgBrandingToLocal(), mApplication is null!");
            return null;
        }

        String value = null;
        Log.i(TAG, "readOrgBrandingFromLocal() called with: key = {}", key);
        SharedPreferences sp = application.getSharedPreferences("org_branding", Context.MODE_PRIVATE);
        if (sp != null) {
            value = sp.getString(key, null);
            Log.i(TAG, "readOrgBrandingFromLocal({}) = {}", key, value);
        }
        return value;
    }

    /**
     * Show an alert about the upload file size limitation.
     */
    public void showFileSizeAlert() {
        // Shown only when the feature flag is on and the current context is an Activity, because
        // the alert is built on that context.
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_file_size_limitation_alert) && getCurrentContext() instanceof Activity) {
            MXAlertDialog.showAlert(getCurrentContext(), BinderAppDelegate.getBrandedString(R.string.Upload_file_size_limitation_alert_info), R.string.OK, null);
        }
    }

    /**
     * Cleanup the BinderAppDelegate, and also the SDK when releasing the core SDK instance
     * 
     * @param releaseCoreSdkInstance
     */
    public void cleanup(boolean releaseCoreSdkInstance) {
        Log.i(TAG, "cleanup: releaseCoreSdkInstance={}", releaseCoreSdkInstance);
        // A full release clears both flags, so initializeWithApplication and initInternalSdk can
        // run again; it releases the profile interactor and then the client. Per-user state is not
        // touched on this path.
        if (releaseCoreSdkInstance) {
            initialized = false;
            internalSdkInitialized = false;

            BinderService myProfileInteractor = InteractorFactory.getInstance().makeMyProfileInteractor();
            myProfileInteractor.release();

            ClientProvider.getInstance().release();
        } else {
            // The logout path keeps the client and the initialization flags and resets only
            // per-user state.
            userId = null;
            // an org invite still waiting for the home screen was the signed-out user's
            inForeground = false;
            orgId = null;
            orgName = null;

            // Proxy settings are reset on logout, together with the badge, branding and session
            // caches.
            ProxyConfig.getInstance().reset();

            resetBadge();

            BrandingManager.getInstance().resetBranding();
            UserSessionCache.getInstance().clear();

            CallManager.getInstance().unregisterCallListener();

            ContactsManager.getInstance().clear();

            MeetSessionManager.getInstance().onLogout();

            // Push unregistration mirrors the registration done on ONLINE; a missing factory or
            // provider skips it.
            AppFactory pushFactory = getPushFactory();
            if (pushFactory != null) {
                PushNotificationProvider provider = pushFactory.getPushNotificationProvider();
                if (provider != null) {
                    provider.unregister();
                }
            }

            // The stored last-user id is removed last, after every service has been told about the
            // logout.
            clearLastUser(application);
        }
    }
}

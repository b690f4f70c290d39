/*
 * Process-wide singleton that prepares a data directory, configures and starts the IsdkClient from
 * the server values a ProviderHolder supplies, and turns incoming pushes into broadcasts limited
 * to this app. init must run before start, because start copies binderDataDir into the client
 * config and only initDataDir sets that field. start overwrites the context stored by init, and
 * broadcastPush uses whichever context was stored last. cleanup releases the client and drops the
 * reference to it.
 */
package com.belrazo.binder.ui.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.belrazo.binder.R;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.ui.app.ProviderHolder;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.isdk.ClientConfig;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.util.Log;

import java.io.File;

/**
 * Helper class for the {@link IsdkClient} API.
 */
public class SdkManager implements IsdkClient.PushListener {

    private static final String TAG = SdkManager.class.getSimpleName();

    private Context appContext;

    /**
     * Created lazily by getInstance under a lock on the class.
     */
    private static SdkManager instance;
    private ProviderHolder bizServerFactory;
    private boolean initialized = false;
    private IsdkClient sdk;
    private String binderDataDir;

    /**
     * Gets instance of the {@link SdkManager} API.
     * @return Instance of the {@link SdkManager} type.
     */
    public static SdkManager getInstance() {
        if (instance == null) {
            synchronized (SdkManager.class) {
                if (instance == null) {
                    instance = new SdkManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the singleton's field directly; the path is set only after init has run.
     */
    static String getBinderDataDir() {
        return instance.binderDataDir;
    }

    private void initDataDir() {
        File dataDir;
        // External app storage is used only when the feature flag allows it and the volume is
        // mounted. Otherwise the directory goes under internal files; either way it is a
        // binder.data.remote subfolder.
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_write_external_storage)) {
            if (appContext.getExternalFilesDir(null) == null) {
                Log.d(TAG, "external storage is not currently mounted");
                dataDir = new File(appContext.getFilesDir(), "binder.data.remote");
            } else {
                dataDir = new File(appContext.getExternalFilesDir(null), "binder.data.remote");
            }
        } else {
            dataDir = new File(appContext.getFilesDir(), "binder.data.remote");
        }
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        binderDataDir = dataDir.getAbsolutePath();
    }

    void init(Context ctx) {
        appContext = ctx;
        initDataDir();
    }

    /**
     * Creates Binder SDK client.
     * @param ctx The instance of the {@link Context}.
     * @param bizFactory The instance of the {@link ProviderHolder}.
     */
    public void start(Context ctx, final ProviderHolder bizFactory) {
        appContext = ctx;
        bizServerFactory = bizFactory;
        // Without a provider holder nothing is configured, and sdk stays as it was.
        if (bizServerFactory == null) {
            Log.e(TAG, "createBinderSDK: no BizServerFactory implementation!");
        } else {
            FeatureFlags.getInstance().init(ctx);
            if (bizFactory != null) {
                ClientConfig config = new ClientConfig();
                config.userAgent = buildUserAgent();
                config.nativeLibDir = ctx.getApplicationInfo().nativeLibraryDir;
                config.dataDir = binderDataDir;
                // The server URL and domain come from the holder's provider. autoStart is set
                // before initialize, and the push listener is attached right after it.
                config.serverUrl = bizServerFactory.getProvider().getServerUrl();
                config.serverConfig = bizServerFactory.getProvider().getWssDomain();
                config.autoStart = true;
                sdk = ClientProvider.getInstance();
                sdk.initialize(config);
                sdk.setPushListener(this);
            }
        }
    }

    /**
     * Joins the provider name, a fixed version string, the client version, the device model and
     * the OS release with "/". A missing holder leaves its fields empty, giving
     * "/5.0.28//MODEL/RELEASE"; inside start the holder is never null.
     */
    private String buildUserAgent() {
        StringBuffer sb = new StringBuffer();
        if (bizServerFactory != null) {
            sb.append(bizServerFactory.getProvider().getName());
        }
        sb.append("/");
        sb.append("5.0.28");
        sb.append("/");
        if (bizServerFactory != null) {
            sb.append(bizServerFactory.getProvider().getClientVersion());
        }
        sb.append("/");
        sb.append(android.os.Build.MODEL);
        sb.append("/");
        sb.append(android.os.Build.VERSION.RELEASE);
        return sb.toString();
    }

    /**
     * Cleanup the resources for the {@link SdkManager}.
     */
    public void cleanup() {
        Log.e(TAG, "cleanup");
        // Clearing the reference lets a later start assign a new client, and makes repeated
        // cleanup calls skip release.
        if (sdk != null) {
            sdk.release();
            sdk = null;
        }
        NotificationHelper.init();
    }

    @Override
    public void broadcastPush(final Bundle data) {
        Intent intent = new Intent("com.belrazo.push.intent.RECEIVE");
        // Limiting the intent to this app's package means only this app's own receivers get the
        // push.
        intent.setPackage(appContext.getPackageName());
        intent.putExtra("belrazo", "");
        // The push data is copied after the marker extra, so a key with the same name in the data
        // overrides it.
        intent.putExtras(data);
        appContext.sendBroadcast(intent);
    }

}

/*
 * Sets up the SDK client on create, starts it on the first start command once the app delegate
 * exists, and tears it down on destroy. In between, a receiver registered in onCreate forwards
 * each push broadcast's extras to the intent service class named most recently in a start intent.
 * The bound interface only records the client binder that the app registers.
 */
package com.belrazo.binder.ui.notification;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.util.Log;

/**
 * Keeps the push connection of the app in a process of its own (":remote"), started and bound
 * by BinderAppDelegate.startRemoteService with action belrazo.intent.action.START_NOTIFICATION.
 * SdkManager runs the client there and broadcasts each push it gets; the push is handed on to the
 * host's intent service named by "belrazo.push.intentservice".
 */
public class MXRemoteNotificationService extends Service {
    private static final String TAG = MXRemoteNotificationService.class.getSimpleName();

    private String intentServiceClass;
    private IBinder client;
    /**
     * Set after the first SdkManager.start, so later start commands do not start it again.
     */
    private boolean started;

    private final RemoteServiceInterface.Stub binder = new RemoteServiceInterface.Stub() {
        @Override
        public void registerClient(IBinder clientBinder) throws RemoteException {
            Log.d(TAG, "registerClient()");
            client = clientBinder;
        }
    };

    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pushes are dropped until a start intent has named the intent service, and broadcasts
            // without extras carry nothing to forward.
            if (TextUtils.isEmpty(intentServiceClass) || intent.getExtras() == null) {
                return;
            }
            Intent push = new Intent();
            // The intent service is looked up in this app's own package.
            push.setClassName(context.getPackageName(), intentServiceClass);
            push.putExtras(intent.getExtras());
            try {
                context.startService(push);
            } catch (RuntimeException e) {
                Log.e(TAG, "cannot hand the push to {}: {}", intentServiceClass, e.getMessage());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        SdkManager.getInstance().init(this);
        // RECEIVER_NOT_EXPORTED exists from API 33, and with it only broadcasts from this app
        // reach the receiver. Older versions register without the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(pushReceiver, new IntentFilter("com.belrazo.push.intent.RECEIVE"),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(pushReceiver, new IntentFilter("com.belrazo.push.intent.RECEIVE"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, hence the null check. The class named
        // earlier is kept when the extra is absent.
        if (intent != null && intent.hasExtra("belrazo.push.intentservice")) {
            intentServiceClass = intent.getStringExtra("belrazo.push.intentservice");
        }
        // The client is made once; later starts only update the intent service.
        if (!started && BinderAppDelegate.getInstance() != null) {
            SdkManager.getInstance().start(this, BinderAppDelegate.getInstance().getBizServerFactory());
            started = true;
        }
        // After the process is killed, the system recreates the service, and onStartCommand may
        // then get a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The receiver registered in onCreate must be unregistered here, or the service leaks it.
        unregisterReceiver(pushReceiver);
        SdkManager.getInstance().cleanup();
        client = null;
        super.onDestroy();
    }
}

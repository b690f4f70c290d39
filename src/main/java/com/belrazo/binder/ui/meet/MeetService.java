/*
 * Keeps a foreground notification up while a meet runs. onCreate registers on the event bus, posts
 * event 146 and enters the foreground. The notification's tap opens the meet activity with
 * meet_foreground_notification set, which LiveMeetActivity checks in onPause. An END_MEET start
 * action stops the service, and onDestroy posts event 147 and unregisters from the bus.
 */
package com.belrazo.binder.ui.meet;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ThemedResources;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.util.Log;

/**
 * The foreground service shown while a meet is in progress.
 */
public class MeetService extends Service {
    private static final String TAG = MeetService.class.getSimpleName();

    private Resources resources;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started and stopped.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate()");

        // Registered here and unregistered in onDestroy, so each registration is paired with one
        // removal.
        EventBus.getInstance().register(this);

        BusEvent ev = new BusEvent(146);
        EventBus.getInstance().post(ev);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.mx_notification_small_icon);
        builder.setColor(BrandingManager.getInstance().getBrandingColor());
        builder.setContentTitle(this.getString(R.string.mx_notification_title));
        builder.setContentText(this.getString(R.string.Meet_In_Progress));
        Intent notificationIntent = new Intent(this, ActivityNavigator.getActivityClass(4));
        notificationIntent.putExtra("meet_foreground_notification", true);
        // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent keeps
        // its identity but gets this intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        // Called during onCreate, so the notification is shown as soon as the service is created.
        super.startForeground(-1001, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand(), intent={}", intent);
        if (intent != null) {
            String action = intent.getAction();
            // Putting the constant first makes a null action compare false, with no
            // NullPointerException.
            if ("belrazo.intent.action.END_MEET".equals(action)) {
                super.stopSelf();
            }
        }
        // Returns Service's default start mode, so this code does not choose the restart behavior.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");

        super.onDestroy();

        // Posted after super.onDestroy, as the counterpart of event 146 posted in onCreate.
        final BusEvent ev = new BusEvent(147);
        EventBus.getInstance().post(ev);

        EventBus.getInstance().unregister(this);
    }

    @Override
    public Resources getResources() {
        // Returns the field when it is set, otherwise wraps the base resources in ThemedResources.
        // Context.getString reads through getResources, so the notification strings in onCreate
        // are resolved through this wrapper.
        return resources == null ? new ThemedResources(super.getResources()) : resources;
    }
}

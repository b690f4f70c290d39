package com.belrazo.binder.ui.clip2;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;

import com.google.android.cameraview.CameraView;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

/**
 * <p><em> Integration service for FloatingWindow </em></p>
 */
public class FloatingWindowService extends Service {

    /**
     * Created in onCreate and cleared in onDestroy; setListener, switchCamera and
     * getCameraView check it for null, so they do nothing after destruction.
     */
    private FloatingWindow floatingWindow;

    @Override
    public void onCreate() {
        Log.i("FloatingWindowService", "onCreate");
        super.onCreate();
        floatingWindow = new FloatingWindow(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("FloatingWindowService", "onStartCommand: intent={}", intent);
        // START_STICKY makes the system recreate the service after it is killed and call this
        // again with a null intent. Nothing is shown from here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i("FloatingWindowService", "onDestroy");
        super.onDestroy();
        floatingWindow.hide();
        floatingWindow = null;
    }

    public void setListener(FloatingWindowListener listener) {
        if (floatingWindow != null) {
            floatingWindow.setListener(listener);
        }
    }

    public void switchCamera(int facing) {
        if (floatingWindow != null) {
            floatingWindow.setFacing(facing);
        }
    }

    /**
     * 这里需要返回一个内容不为空的, 所以不要返回null
     *
     * @param intent
     * @return A non-null {@link IBinder} object is required or the client will never receive
     * the result no matter what is specified as the result of {@link //ServiceConnection
     * #onNullBinding(ComponentName name)}.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("FloatingWindowService", "onBind");
        // The window is shown on bind, not on start. Camera id defaults to the front camera.
        // Status bar height defaults to 0, and it offsets every dragged position.
        if (intent != null) {
            int cameraId = intent.getIntExtra("cameraId", MXCamerasUtil.getFrontCameraId());
            int statusBarHeight = intent.getIntExtra("statusBarHeight", 0);
            if (floatingWindow != null) {
                floatingWindow.show(cameraId);
                floatingWindow.setStatusBarHeight(statusBarHeight);
            }
        }
        return new FloatingWindowBinder();
    }

    public CameraView getCameraView() {
        return floatingWindow != null ? floatingWindow.getCameraView() : null;
    }

    /**
     * Lets a client bound in the same process reach this service instance directly.
     */
    public class FloatingWindowBinder extends Binder {

        public FloatingWindowService getService() {
            return FloatingWindowService.this;
        }
    }

    public void closeWindow() {
        floatingWindow.hide();
    }

    public interface FloatingWindowListener {
        void onMaxClick(View view, int facing);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        android.util.Log.i("FloatingWindowService", "onConfigurationChanged(Configuration)");
        floatingWindow.onConfigurationChanged(newConfig);
    }
}

/*
 * Shows a camera preview in a small overlay window above other apps, and the user can drag it by
 * touching the preview. The constructor sizes the window from the display and inflates the layout.
 * show adds the window to the window manager and starts the camera, and hide stops the camera and
 * removes the window; the attached flag keeps each of these from running twice. Touches on the
 * camera view move the window by updating the shared layout params, and the max button passes the
 * current facing to the listener set with setListener.
 */
package com.belrazo.binder.ui.clip2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.google.android.cameraview.CameraView;
import com.belrazo.binder.R;
import com.belrazo.util.Log;

/**
 * <p><em> a camera window </em></p>
 */
public class FloatingWindow implements View.OnClickListener, View.OnTouchListener {
    private final Context context;
    private final View rootView;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final CameraView cameraView;
    private final ImageButton maxButton;
    /**
     * Finger position inside the camera view at ACTION_DOWN. It is subtracted on each move so the
     * window does not jump to put its corner under the finger.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    /**
     * Last raw screen coordinates of the touch, set on every event before updateLayout reads them.
     */
    private int rawX;
    private int rawY;
    private final Point screenSize = new Point();
    /**
     * Every constructor call overwrites these static sizes, so they hold the values of the most
     * recently built window.
     */
    private static int INITIAL_WIDTH = 200;
    private static int INITIAL_HEIGHT = 267;
    /**
     * Zero until setStatusBarHeight is called; it is subtracted from the window y while dragging.
     */
    private int statusBarHeight;
    private boolean attached;
    private FloatingWindowService.FloatingWindowListener listener;
    private int margin;

    /**
     * Constructor
     */
    public FloatingWindow(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(screenSize);
        // The size is based on the shorter screen side, so it is the same in either orientation: a
        // 1080x1920 display gives w = 360 and a 240x360 window.
        int w = Math.min(screenSize.x, screenSize.y) / 3;
        INITIAL_WIDTH = w * 2 / 3;
        INITIAL_HEIGHT = w;
        Log.i("FloatingWindow", "FloatingWindow: INITIAL_WIDTH={}, INITIAL_HEIGHT={}", INITIAL_WIDTH, INITIAL_HEIGHT);
        layoutParams = createLayoutParams(INITIAL_WIDTH, INITIAL_HEIGHT);

        rootView = LayoutInflater.from(context).inflate(R.layout.layout_camera_view, null);

        cameraView = (CameraView) rootView.findViewById(R.id.camera);
        cameraView.setOnTouchListener(this);
        if (cameraView != null) {
            cameraView.addCallback(cameraCallback);
        }

        maxButton = (ImageButton) rootView.findViewById(R.id.btn_max);
        maxButton.setOnClickListener(this);
        float density = context.getResources().getDisplayMetrics().density;
        // Converts 13 dp to pixels, rounding to the nearest pixel; at density 3 that is 39 px.
        margin = (int) (13 * density + 0.5f);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_max && listener != null) {
            listener.onMaxClick(view, cameraView.getFacing());
        }
    }

    public void show(int facing) {
        Log.i("FloatingWindow", "show: cameraId={}, mIsAttached={}", facing, attached);
        // Calls made while the window is attached are ignored, so a new facing must go through
        // setFacing instead.
        if (!attached) {
            if (cameraView != null) {
                cameraView.setFacing(facing);
                if (!cameraView.isCameraOpened()) {
                    cameraView.start();
                }
            }
            // WindowManager.addView throws if the view is already added, which the attached check
            // above prevents.
            windowManager.addView(rootView, layoutParams);
            windowManager.updateViewLayout(rootView, layoutParams);
            attached = true;
        }
    }

    private CameraView.Callback cameraCallback = new CameraView.Callback() {
        @Override
        public void onCameraOpened(CameraView cameraView) {
        }

        @Override
        public void onCameraClosed(CameraView cameraView) {
        }

    };

    public void hide() {
        Log.i("FloatingWindow", "hide: mIsAttached={}", attached);
        // Only an attached window is torn down, and the camera is stopped before the view leaves
        // the window manager.
        if (attached) {
            if (cameraView != null) {
                cameraView.stop();
                cameraView.removeCallback(cameraCallback);
            }
            windowManager.removeView(rootView);
            attached = false;
        }
    }

    public void setListener(FloatingWindowService.FloatingWindowListener listener) {
        this.listener = listener;
    }

    public void setFacing(int facing) {
        Log.i("FloatingWindow", "setFacing: facing={}", facing);
        if (cameraView != null) {
            cameraView.setFacing(facing);
        }
    }

    private static WindowManager.LayoutParams createLayoutParams(int width, int height) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        // From API 26 the application overlay type is used; older platforms take the system alert
        // type.
        if (Build.VERSION.SDK_INT >= 26) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // Touches outside the window pass to the apps behind it, and the window never takes focus
        // or key input.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.RGBA_8888;
        // The window starts at the top right, 100 px down; updateLayout later switches to left-top
        // gravity for absolute positioning.
        layoutParams.gravity = Gravity.END | Gravity.TOP;
        layoutParams.y = 100;

        return layoutParams;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Refreshes the stored screen size after rotation; the window size itself is left
        // unchanged.
        windowManager.getDefaultDisplay().getSize(screenSize);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        rawX = (int) event.getRawX();
        rawY = (int) event.getRawY();
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchOffsetX = (int) event.getX();
                touchOffsetY = (int) event.getY();
                break;
            case MotionEvent.ACTION_UP:
                updateLayout();
                break;
            case MotionEvent.ACTION_MOVE:
                updateLayout();
                break;
            default:
                break;
        }
        // Every event is consumed, ACTION_DOWN included, which is what lets the view receive the
        // MOVE and UP events that follow.
        return true;
    }

    private void updateLayout() {
        // With left-top gravity, x and y are offsets from the top-left corner, matching the raw
        // touch coordinates. Example: raw (500, 800), touch offset (40, 60), margin 39 and status
        // bar 72 give x = 421 and y = 629.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = rawX - touchOffsetX - margin;
        layoutParams.y = rawY - touchOffsetY - margin - statusBarHeight;
        windowManager.updateViewLayout(rootView, layoutParams);
    }

    public CameraView getCameraView() {
        return cameraView;
    }

    public void setStatusBarHeight(int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }
}

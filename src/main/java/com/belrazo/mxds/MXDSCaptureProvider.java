/*
 * Captures the shared content as a bitmap and hands its raw pixels to an OnDSCaptureEventListener.
 * Two loops share the mBmpScreen slot. The timer callback onTimer fills the slot when it is empty.
 * A background thread calls refresh every 330 ms, copies the slot into a direct ByteBuffer, passes
 * it to the sink and then empties the slot. startCapture must run first, because it sets the
 * shared view, the running flag, the thread and the timer. stopCapture clears them, and
 * setCapturePaused and setNetworkBufferedSize can hold back both loops in between.
 */
package com.belrazo.mxds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * the object for capture client screen, which can send tp server for other
 * attendees to view.
 */
public class MXDSCaptureProvider implements MXUITimer.OnTimerListener {
    final static String TAG = MXDSCaptureProvider.class.getSimpleName();
    /**
     * Hand-off slot between the two loops: onTimer writes it only when null, and refresh sets it
     * back to null after sending, so each captured frame reaches the sink no more than once.
     */
    private Bitmap mBmpScreen;                      // bitmap that saves one shot of screen
    private boolean mStartCapture = false;          // capture started
    private boolean mCapturePaused = false;         // whether the capture screen is paused
    private View mSharedView;                       // content view to be captured
    private List<View> mViews = null;               // all views to be captured
    private OnDSCaptureEventListener mCaptureSink;  // sink to tell caller the DS changes
    private ByteBuffer mByteBuffer = null;          // buffer to contain image of screen
    /**
     * Only right and bottom are ever set, so width() and height() equal the size the current
     * buffer was allocated for.
     */
    private Rect bufferRect = new Rect(0, 0, 0, 0); // buffer rect of screen captured
    private MXUITimer mTimer;                       // timer that trigger screen capture
    private List<String> viewClasses;               // all views to be ignored
    private int mNetworkBufferedSize = 0;           // network buffered size for server
    private Thread mCaptureThread;                  // thread refresh screen view

    /**
     * Sink interface for udpate bitmap
     */
    public interface OnDSCaptureEventListener {
        public abstract void OnScreenCaptured(int width, int height, ByteBuffer buffer);
    }

    /**
     * constructor that set capture event listener
     */
    public MXDSCaptureProvider(OnDSCaptureEventListener sink) {
        mCaptureSink = sink;
    }

    /**
     * The running flag is set before the thread starts so its loop condition holds. If stopCapture
     * returned false and the old thread is still alive, that thread is kept and simply keeps
     * looping. Always returns true.
     */
    public boolean startCapture(View sharedView) {
        Log.d(TAG, "startCapture sharedView=" + sharedView);
        mStartCapture = true;
        mSharedView = sharedView;
        // A Thread object cannot be started twice, so a finished one is replaced with a new
        // instance.
        if(mCaptureThread == null || !mCaptureThread.isAlive()) {
            createCaptureThread();
        }
        if(!mCaptureThread.isAlive()) {
            mCaptureThread.start();
        }
        if(mTimer == null) {
            mTimer = new MXUITimer();
        }
        // Registers this object so that onTimer is called with the period value 1000; the timer
        // object is reused across restarts.
        mTimer.startTimer(this, 1000);
        return true;
    }

    private void createCaptureThread() {
        Log.d(TAG, "createCaptureThread");
        mCaptureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops until mStartCapture is cleared. An interrupt from stopCapture only cuts
                // the sleep short, and the flag, which stopCapture clears first, is what ends the
                // loop.
                while(mStartCapture) {
                    refresh();
                    Lock _lock = new ReentrantLock();
                    _lock.lock();
                    try {
                        Thread.sleep(330);
                    } catch (InterruptedException e) {
                    }
                    _lock.unlock();
                }
                mStartCapture = false;
            }
        });
        Log.w(TAG, "createCaptureThread end");
    }

    /**
     * Both refresh and onTimer check this flag, so while it is true no new frame is captured and
     * any frame already in the slot waits until capture resumes.
     */
    public void setCapturePaused(boolean b) {
        mCapturePaused = b;
    }

    public boolean isCapturePaused() {
        return mCapturePaused;
    }

    // the network buffered size is the buffered data in tp server
    // if the data buffered in tp server too much, we need stop
    // sending new data to tp server.
    public void setNetworkBufferedSize(int n) {
        mNetworkBufferedSize = n;
    }

    /**
     * The steps run in this order: the timer stops so no new frames are captured, the cache is
     * turned off while mSharedView is still set, and the flag is cleared before the interrupt so
     * the woken thread leaves its loop. Returns false if the thread is still alive at the check,
     * and in that case the thread reference is kept.
     */
    public boolean stopCapture() {
        Log.w(TAG, "stopCapture");
        mByteBuffer = null;
        if(mTimer != null) {
            mTimer.stopTimer();
        }
        mTimer = null;
        disableDrawCache();

        Log.w(TAG, "stopCapture clear mStartCapture");
        mStartCapture = false;
        // With no shared view, both refresh and onTimer do nothing.
        mSharedView = null;
        if(mCaptureThread != null) {
            Log.w(TAG, "stopCapture interrupt");
            mCaptureThread.interrupt();
            if(!mCaptureThread.isAlive()) {
                mCaptureThread = null;
            } else {
                Log.w(TAG, "stopCapture thread isAlive");
                return false;
            }
        }
        Log.w(TAG, "stopCapture thread stopped");
        return true;
    }

    // refresh the capture buffer to tp server
    // if the old is sent out, then it will re-capture the screen
    private void refresh() {
        if(mSharedView != null && mBmpScreen != null && !mCapturePaused) {
            // Returns before the slot is cleared, so the pending frame is retried on the next pass
            // and onTimer captures nothing new in the meantime.
            if(mNetworkBufferedSize > 16000) {
                Log.w(TAG, "Stop capture, because of buffered size:" + mNetworkBufferedSize);
                return;
            }

            // while the bitmap is changed, then send the changed bitmap to tp server
            // the capture bitmap is saved in mBmpScreen
            if(!mBmpScreen.isRecycled() && null != mCaptureSink) {
                int w = mBmpScreen.getWidth();
                int h = mBmpScreen.getHeight();

                // if width or hight is changed, reallocate the buffer for transfer
                if(mByteBuffer == null || bufferRect.width() != w || bufferRect.height() != h) {
                    mByteBuffer = null;
                    mByteBuffer = ByteBuffer.allocateDirect(w * h * 4);
                    bufferRect.right = w;
                    bufferRect.bottom = h;
                }

                // copyPixelsToBuffer writes from the current position and advances it, so the
                // position is reset before the copy and again afterwards so the sink reads from
                // byte 0.
                mByteBuffer.position(0);
                mBmpScreen.copyPixelsToBuffer(mByteBuffer);
                mByteBuffer.position(0);

                // The sink gets the same buffer object each time, and the next refresh of the same
                // size overwrites its contents.
                mCaptureSink.OnScreenCaptured(w, h, mByteBuffer);

            }

            // Emptying the slot lets the next onTimer capture a fresh frame; this also happens
            // when the bitmap was recycled or no sink is set.
            mBmpScreen = null;
        }
    }

    @Override
    public void onTimer() {
        Log.d(TAG, "CaptureScreenRun onTimer");
        if(mSharedView != null && !isCapturePaused()) {
            disableDrawCache();

            if(mBmpScreen == null) {
                enableDrawCache();
                long tick = System.currentTimeMillis();

                mBmpScreen = captureSingle();
                long tn = System.currentTimeMillis();
                tn -= tick;
                Log.w(TAG, "Screen Capture took time=" + tn);

                // On failure the cache is turned off again. The slot stays null, so the next tick
                // retries.
                if(null == mBmpScreen) {
                    disableDrawCache();
                }
            }
        }
    }

    public void setIgnoredViews(List<String> views) {
        viewClasses = views;
    }

    /**
     * Before API 14 only the shared view's drawing cache is used. Later versions read the window
     * manager's internal list of root windows by reflection and paint every window into one
     * screen-sized bitmap.
     */
    private Bitmap captureSingle() {
        Bitmap bmpScreen = null;
        if(mSharedView != null) {
            if(Build.VERSION.SDK_INT < 14) {
                bmpScreen = mSharedView.getDrawingCache();
            } else {
                // for android 4.0 and etc
                Display display = null;
                WindowManager wm = (WindowManager)mSharedView.getContext().getSystemService(Context.WINDOW_SERVICE);
                display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // Reset so that a failed reflection leaves it null and the code falls back to the
                // shared view's own cache.
                mViews = null;
                try {
                    if(Build.VERSION.SDK_INT >= 17) {
                        Class clz = wm.getClass();
                        // This window manager class wraps another one in its mDelegate field, so
                        // the wrapped instance is read before the field lookup.
                        if(clz.getName().equals("amazon.view.AmazonWindowManagerImpl")){
                            Field mDelegateField = clz.getDeclaredField("mDelegate");
                            mDelegateField.setAccessible(true);
                            wm = (WindowManager)mDelegateField.get(wm);
                            clz = wm.getClass();
                        }
                        Field mGlobalField = clz.getDeclaredField("mGlobal");
                        mGlobalField.setAccessible(true);
                        Object mGlobal = mGlobalField.get(wm);
                        Field mViewsField = mGlobal.getClass().getDeclaredField("mViews");
                        mViewsField.setAccessible(true);
                        // From API 19 the field holds a List; before that it holds an array, which
                        // is wrapped as a list.
                        if(Build.VERSION.SDK_INT >= 19) {
                            mViews = (List<View>)mViewsField.get(mGlobal);
                        } else {
                            View[] views = (View[])mViewsField.get(mGlobal);
                            mViews = Arrays.asList(views);
                        }
                    } else {
                        Field mViewsField = wm.getClass().getDeclaredField("mViews");
                        mViewsField.setAccessible(true);
                        View[] views = (View[])mViewsField.get(wm);
                        mViews = Arrays.asList(views);
                    }
                } catch (NoSuchFieldException e) {
                    Log.w(TAG, e.getMessage());
                } catch (IllegalAccessException e) {
                    Log.w(TAG, e.getMessage());
                }
                if(mViews != null) {
                    Canvas canvas = null;
                    int[]  location = new int[2];
                    // Indices are sorted rather than the views, so the window manager's own list
                    // is never reordered.
                    List<Integer> idxList = new ArrayList<Integer>(mViews.size());
                    for(int i = 0; i < mViews.size(); i++) {
                        idxList.add(new Integer(i));
                    }
                    // Only two decor views are compared. The one with the larger mDefaultOpacity
                    // value sorts first, so a view with 2 comes before one with 1. On a tie, a
                    // view whose context is the named main activity class comes first. Every other
                    // pair compares equal and keeps its list order, because Collections.sort is
                    // stable.
                    Collections.sort(idxList, new Comparator<Integer>() {
                        public int compare(Integer index1, Integer index2) {
                            View v1 = mViews.get(index1);
                            View v2 = mViews.get(index2);
                            if(v1.getClass().getName().contains("DecorView")
                                    && v2.getClass().getName().contains("DecorView")) {
                                try {
                                    Field field = v1.getClass().getDeclaredField("mDefaultOpacity");
                                    field.setAccessible(true);
                                    int o1 = (Integer)field.get(v1);
                                    int o2 = (Integer)field.get(v2);
                                    if(o1 == o2) {
                                        if(v1.getContext().getClass().getName().equals("com.belrazo.binder.tabs.MainActivity")) {
                                            return -1;
                                        } else if (v2.getContext().getClass().getName().equals("com.belrazo.binder.tabs.MainActivity")) {
                                            return 1;
                                        } else {
                                            return 0;
                                        }
                                    } else if(o1 < o2) {
                                        return 1;
                                    } else if(o1 > o2) {
                                        return -1;
                                    }
                                } catch (NoSuchFieldException e) {
                                    Log.w(TAG, e.getMessage());
                                } catch (IllegalArgumentException e) {
                                    Log.w(TAG, e.getMessage());
                                } catch (IllegalAccessException e) {
                                    Log.w(TAG, e.getMessage());
                                }
                            }
                            return 0;
                        }

                    });
                    for (Integer integer : idxList) {
                        int idx = integer.intValue();
                        View dialogView = mViews.get(idx);
                        // Views are skipped by simple class name, using the list set through
                        // setIgnoredViews.
                        if(viewClasses != null && viewClasses.contains(dialogView.getClass().getSimpleName())) {
                            continue;
                        }
                        if(dialogView == null) {
                            continue;
                        }
                        // The first view drawn creates the screen-sized bitmap and is drawn at its
                        // screen position. Later views are drawn at their position minus the first
                        // view's: with the first view at (0,50), a dialog at (100,300) lands at
                        // (100,250).
                        if(canvas == null) {
                            bmpScreen = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
                            canvas = new Canvas(bmpScreen);
                            // Turning the cache off and then on makes getDrawingCache rebuild it
                            // from the view's current content.
                            if(dialogView.isDrawingCacheEnabled()) {
                                dialogView.setDrawingCacheEnabled(false);
                            }
                            dialogView.setDrawingCacheEnabled(true);
                            Bitmap _temp = dialogView.getDrawingCache();
                            dialogView.getLocationOnScreen(location);
                            if(_temp != null) {
                                canvas.drawBitmap(_temp, location[0], location[1], new Paint());
                            }
                        } else {
                            int[] location2 = new int[2];
                            dialogView.getLocationOnScreen(location2);
                            if(dialogView.isDrawingCacheEnabled()) {
                                dialogView.setDrawingCacheEnabled(false);
                            }
                            dialogView.setDrawingCacheEnabled(true);
                            Bitmap _temp = dialogView.getDrawingCache();
                            if(_temp != null) {
                                canvas.drawBitmap(_temp, location2[0] - location[0], location2[1] - location[1], new Paint());
                            }
                        }
                    }
                } else {
                    // Used when the window list could not be read.
                    bmpScreen = mSharedView.getDrawingCache();
                }
            }
        }
        return bmpScreen;
    }

    /**
     * The old view's cache is turned off before the field changes, because disableDrawCache only
     * acts on mSharedView.
     */
    public void onViewChanged(View newSharedView) {
        if(newSharedView != mSharedView) {
            disableDrawCache();
            mSharedView = newSharedView;
        }
    }

    private void enableDrawCache() {
        if(mSharedView != null) {
            if(!mSharedView.isDrawingCacheEnabled()) {
                mSharedView.setDrawingCacheEnabled(true);
            }
        }
    }

    private void disableDrawCache() {
        if(mSharedView != null) {
            if(mSharedView.isDrawingCacheEnabled()) {
                mSharedView.setDrawingCacheEnabled(false);
            }
        }
    }
}

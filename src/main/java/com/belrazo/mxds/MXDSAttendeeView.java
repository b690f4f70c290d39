package com.belrazo.mxds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import java.nio.ByteBuffer;

/**
 * attendee for meet screen sharing
 * which can receive message from meet server,
 * and translate the message to displaying bitmap.
 */
public class MXDSAttendeeView extends ViewGroup {
    /**
     * The progress bar is added as the first child, and later children are pushed under it with
     * bringToFront so the bar stays on top of the shared screen.
     */
    private final static String TAG = MXDSAttendeeView.class.getSimpleName();

    Context mContext;
    private MXDSDataBitmap mMonitorBitmap;
    private ImageView mMonitorView;

    private MXDSDataBitmap mCursorBitmap;
    private ImageView mCursorView;
    Rect mCursorRect = new Rect();
    private ImageView mProgressIndicator;
    CountDownTimer mCountDownTimer;
    public MXDSAttendeeView(Context context) {
        super(context);
        super.setBackgroundColor(0xFF333333);
        mContext = context;
        mMonitorBitmap = new MXDSDataBitmap();
        mCursorBitmap = new MXDSDataBitmap();
        mProgressIndicator = new ImageView(context);
        mProgressIndicator.setBackgroundColor(0xFF00FF00);
        addView(mProgressIndicator);

    }

    /**
     * clean attended view
     */
    public void cleanup() {
        // cursor timer
        if(mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        mCountDownTimer = null;

        // cursor view
        if(mCursorView != null && indexOfChild(mCursorView) != -1) {
            removeView(mCursorView);
        }
        mCursorView = null;

        // monitor view
        if(mMonitorView != null && indexOfChild(mMonitorView) != -1) {
            removeView(mMonitorView);
        }
        mMonitorView = null;

        // progress view
        if(mProgressIndicator != null && indexOfChild(mProgressIndicator) != -1) {
            removeView(mProgressIndicator);
        }
        mProgressIndicator = null;

        // monitor bitmap
        if(mMonitorBitmap != null) {
            mMonitorBitmap.cleanup();
            mMonitorBitmap = null;
        }

        // cursor bitmap
        if(mCursorBitmap != null) {
            mCursorBitmap.cleanup();
            mCursorBitmap = null;
        }

        // the countdown timer
        if(mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * callback after received percent of screen sharing
     * @param percent received percent
     */
    public void OnDSDataPercent(int percent) {
        // if ds ended, quiet
        if(mProgressIndicator == null || getScaleX() <= 0.01f) {
            return;
        }

        // update progress indicator view status
        int h = (int)(3 / getScaleX());
        if(h < 4) {
            h = 4;
        } else if(h > 16) {
            h = 16;
        }
        // Multiplying before dividing keeps integer precision. For example, a width of 800 at 25
        // percent gives 200.
        int w = getWidth() * percent / 100;
        mProgressIndicator.layout(0, 0, w, h);

        // if the size reach 100 percent, fade the indicator out
        if(percent >= 100) {
            if(mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            mProgressIndicator.animate().setDuration(300).alpha(0).setInterpolator(new DecelerateInterpolator());
        }

        // hide the indicator now, the countdown timer makes it visible again
        if(percent <= 0) {
            mProgressIndicator.setAlpha(0);
            mProgressIndicator.layout(0, 0, 0, h);

            // The timer is built once and restarted on every zero report. Its tick or its finish
            // makes the bar visible again.
            if(mCountDownTimer == null) {
                mCountDownTimer = new CountDownTimer(3000, 3000) {
                    public void onFinish() {
                        mProgressIndicator.setAlpha(1);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        mProgressIndicator.setAlpha(1);
                        mCountDownTimer.cancel();
                    }
                };
            }

            mCountDownTimer.start();
        }
    }

    /**
     * re check the children views.
     * Make sure all children views in attendee view are visible.
     */
    public void recheckChild() {
        // These views are re-added only when they have been detached from this group. Their
        // bitmaps are set again because the view may have been detached while the bitmap changed.
        if(mMonitorView != null && indexOfChild(mMonitorView) == -1) {
            addView(mMonitorView);

            // try to redraw the bitmap
            mMonitorView.setImageBitmap(mMonitorBitmap.getBitmap());
        }

        if(mCursorView != null && indexOfChild(mCursorView) == -1) {
            addView(mCursorView);

            // try to redraw the bitmap
            mCursorView.setImageBitmap(mCursorBitmap.getBitmap());
        }

        // A re-added progress bar starts hidden and with zero size until the next percent report.
        if(mProgressIndicator != null && indexOfChild(mProgressIndicator) == -1) {
            addView(mProgressIndicator);
            mProgressIndicator.setAlpha(0);
            mProgressIndicator.layout(0, 0, 0, 0);
        }
    }
    /**
     * create a monitor buffer and bitmap to render attendee screen
     * @param w monitor width,
     * @param h monitor height,
     * @return the buffer of a bitmap
     */
    public ByteBuffer createMonitorBuffer(int w, int h) {
        Log.d(TAG, "createMonitorBuffer size(" + w + "," + h + ")");
        // The monitor view is created on the first call only. Later calls reuse it with a new
        // bitmap.
        if(mMonitorView == null) {
            mMonitorView = new ImageView(mContext);
            addView(mMonitorView);
            mProgressIndicator.bringToFront();
        }
        ByteBuffer byteBuffer = null;
        if(mMonitorBitmap != null) {
            // The returned buffer is what the caller fills. renderMonitorRect copies it into the
            // bitmap.
            byteBuffer = mMonitorBitmap.createBitmap(w, h);
            mMonitorView.setImageBitmap(mMonitorBitmap.getBitmap());
            layoutImageView(mMonitorView, 0, 0, getAttendeeViewWidth(), getAttendeeViewHeight());
        }
        return byteBuffer;
    }

    //update rect to monitor bitmap.
    public void renderMonitorRect(Rect rect) {
        Log.d(TAG, "renderMonitorRect rect:" + rect.toString());
        if(mMonitorBitmap != null && mMonitorView != null) {
            mMonitorBitmap.updateBitmap(rect);
            mMonitorView.invalidate(rect);
        }
    }

    /**
     * create a cursor buffer and bitmap to render attendee mouse cursor
     * @param w cursor width
     * @param h cursor height
     * @return the buffer of a bitmap
     */
    public ByteBuffer createCursorBuffer(int w, int h) {
        Log.d(TAG, "createCursorBuffer size(" + w + "," + h + ")");
        ByteBuffer byteBuffer = null;
        // A non-positive width or height means there is no cursor to show, so the cursor view is
        // removed and dropped.
        if(w > 0 && h > 0) {
            if(mCursorView == null) {
                mCursorView = new ImageView(mContext);
                addView(mCursorView);
                // requestLayout makes onLayout place the new cursor view at mCursorRect.
                requestLayout();
                mProgressIndicator.bringToFront();
            }
            byteBuffer = mCursorBitmap.createBitmap(w,h);
            mCursorView.setImageBitmap(mCursorBitmap.getBitmap());
        } else {
            if(indexOfChild(mCursorView) != -1) {
                removeView(mCursorView);
                mCursorView.setImageBitmap(null);
                mCursorView = null;
            }
            Log.w(TAG, "createCursorBuffer cursor invisible");
        }
        return byteBuffer;
    }

    //update rect to cursor bitmap
    public void moveCursorRect(Rect rect) {
        Log.d(TAG, "renderBitmapWithByteBuffer rect:" + rect.toString());
        if(mCursorView != null) {
            mCursorBitmap.updateBitmap(rect);
            // The rect is kept so that onLayout can place the cursor again after a size change. It
            // is in shared-screen coordinates and gets scaled by layoutImageView.
            mCursorRect = rect;
            layoutImageView(mCursorView, rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    /**
     * get monitor bitmap to frame it on screen region
     * @return monitor bitmap
     */
    public Bitmap getAttendeeBitmap(){
        if(mMonitorBitmap == null) {
            return null;
        }

        return mMonitorBitmap.getBitmap();
    }

    /**
     * get width of view to be shared.
     */
    public int getAttendeeViewWidth() {
        // These return 0 before the first monitor buffer and after cleanup, and layoutImageView
        // then skips the layout.
        if(mMonitorBitmap == null) {
            return 0;
        }

        return mMonitorBitmap.getWidth();
    }

    /**
     * get height of the view to be shared
     */
    public int getAttendeeViewHeight() {
        if(mMonitorBitmap == null) {
            return 0;
        }

        return mMonitorBitmap.getHeight();
    }

    @Override
    //layout the attendee view,
    //contain image view share and mouse cursor view
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if(mMonitorView != null) {
            layoutImageView(mMonitorView, 0, 0, getAttendeeViewWidth(), getAttendeeViewHeight());
        }

        if(mCursorView != null) {
            layoutImageView(mCursorView, mCursorRect.left, mCursorRect.top, mCursorRect.right, mCursorRect.bottom);
        }
    }

    //layout image to view, scaled to fit and centered
    private void layoutImageView(ImageView imageView, int left, int top, int right, int bottom) {
        // The whole shared screen is scaled to fit inside this view and then centred.
        int dsWidth = getAttendeeViewWidth();
        int dsHeight = getAttendeeViewHeight();
        int pW = getWidth();
        int pH = getHeight();
        if(dsHeight == 0 || dsWidth == 0) {
            Log.w(TAG, "Unable to layout DS view(" + left + "," + top + " " + right + "," + bottom + "): invalid DS size(" + dsWidth + ", " + dsHeight + ") ");
            return;
        }
        if(pW == 0 || pH == 0) {
            Log.w(TAG, "Unable to layout DS view(" + left + "," + top + " " + right + "," + bottom + "): invalid parent size(" + pW + ", " + pH + ") ");
            return;
        }
        // The smaller of the two ratios wins so that neither side overflows. For example, a
        // 1080x1920 view showing a 1280x720 screen uses 0.84375 (x), not 2.667 (y).
        float zoom = pW * 1.0f / dsWidth;
        float zoomY = pH * 1.0f / dsHeight;
        if(zoom > zoomY) {
            zoom = zoomY;
        }

        // In that example the scaled height is 607.5, so offsetTop is 1312, which places the
        // picture 656 px from the top. offsetLeft is 0.
        int offsetLeft = (int) (getWidth() - dsWidth * zoom);
        int offsetTop = (int) (getHeight() - dsHeight * zoom);

        // The compound assignment truncates back to int. For example, 100 * 0.84375 becomes 84.
        left *= zoom;
        right *= zoom;
        top *= zoom;
        bottom *= zoom;

        imageView.layout(left + offsetLeft/2, top + offsetTop/2, right + offsetLeft/2, bottom + offsetTop/2);
    }
}

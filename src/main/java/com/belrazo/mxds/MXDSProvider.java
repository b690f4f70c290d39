package com.belrazo.mxds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXNativeLogTracer;
import com.belrazo.mxtracer.MXServerLogTracer;
import com.belrazo.mxtracer.OnNativeLogListener;
import com.belrazo.mxtracer.OnServerLogListener;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Class to provide Data Share Conference related functions
 * Externally provide functions: StartDSConference, JoinDSConference, StopDSConference.
 * StartCaptureView, PauseCapture, SetViewContainer
 * Events send to UI: OnDSStarted, OnDSStarting, OnDSStopped, OnDSError, OnDSAttendeeSize.
 */
public class MXDSProvider {
    private Context mContext = null;
    /**
     * Zero means no native provider: the constructor never finishes with zero, and
     * StopDSConference sets it back to zero before destroying the provider.
     */
    private long mNativeProviderHandle = 0; // the pointer to native provider
    private MXDSCaptureProvider mCaptureProvider = null;
    private OnDSEventListener mDSProviderCallback = null;
    private MXServerLogTracer mServerLogTracer = null;
    private MXNativeLogTracer   mClientLogTracer = null;
    private MXDSAttendeeView mAttendeeView = null;
    private ViewGroup mViewContainer = null;
    /**
     * Set by StartDSConference and JoinDSConference; IsPresenter reads it.
     */
    MXDSConfConfig mDSConfConfig = null;

    private static final String TAG = MXDSProvider.class.getSimpleName();
    private static final String TAG_LOG = "MXDS_JAVA";

    /**
     * The constructor calls this first, because every native method below needs the library
     * already loaded.
     */
    public void loadSharedLibrary() {
        String libName = "mxds";
        Log.w(TAG, "System.loadLibrary " + libName + ".so");
        System.loadLibrary(libName);
    }

    public void setOnServerLogListener(OnServerLogListener listener)
    {
        // Log message at client side
        mClientLogTracer.i(TAG_LOG, "setOnServerLogListener listener=" + listener);
        if (mServerLogTracer != null)
            mServerLogTracer.setOnServerLogListener(listener);
    }

    public void setOnNativeLogListener(OnNativeLogListener listener) {
        // Log message at client side
        mClientLogTracer.i(TAG_LOG, "setOnNativeLogListener listener=" + listener);
        if(mClientLogTracer != null)
            mClientLogTracer.setOnLogListener(listener);
    }

    /**
     * The library is loaded and both tracers exist before NCreateNativeProvider receives them. A
     * zero handle throws, so no instance with a zero handle is ever returned.
     */
    public MXDSProvider(Context context, OnDSEventListener listener) throws Exception{
        loadSharedLibrary();
        mContext = context;
        mDSProviderCallback = listener;
        // Tracer for server side logs.
        mServerLogTracer = new MXServerLogTracer();
        // Set up the native client log channel.
        mClientLogTracer = new MXNativeLogTracer();
        mNativeProviderHandle = NCreateNativeProvider(context, context.getApplicationInfo().nativeLibraryDir, mServerLogTracer, mClientLogTracer);

        if (mNativeProviderHandle == 0)
        {
            String message = "Can't create Native DSProivder Object";
            Log.e(TAG, message);
            throw new Exception(message);
        }
    }

    /**
     * Prepare data share conference Object and start data share conference as presenter.
     * it will call native function NStartDS to start conference
     **/
    public boolean StartDSConference(MXDSConfConfig config, NetworkProxy proxy, String presenter_roster_id)
    {
        // Changes the caller's config in place, so native code and IsPresenter() both see the
        // presenter flag.
        config.IsPresenter = true;
        mDSConfConfig = config;
        Log.w(TAG, "StartDSConference config=" + config.toString());
        return NStartDS(mNativeProviderHandle, config, proxy, presenter_roster_id);
    }

    /**
     * Join the data share conference as attendee
     */
    public boolean JoinDSConference(MXDSConfConfig config, NetworkProxy proxy, String presenter_roster_id)
    {
        // Same path as StartDSConference with the flag cleared on the caller's config.
        config.IsPresenter = false;

        Log.w(TAG, "JoinDSConference config=" + config.toString());
        mDSConfConfig = config;
        return NStartDS(mNativeProviderHandle, config, proxy, presenter_roster_id);
    }

    /**
     * Stop the data share conference, it will release the capture and native provider objects
     */

    public void StopDSConference()
    {
        Log.w(TAG, "stopDSConference");
        // Capture stops first so no more frames reach the provider being destroyed. The handle is
        // zeroed before the provider is destroyed, and the capture callback checks it.
        if (mCaptureProvider != null)
        {
            mCaptureProvider.stopCapture();
            mCaptureProvider = null;
        }
        long handle = mNativeProviderHandle;
        mNativeProviderHandle = 0;
        NStopDS(handle);
        NDestroyNativeProvider(handle);
        if (mAttendeeView != null)
        {
            // Only detach if the view is still a child of the current container, which may have
            // been replaced.
            if (mViewContainer != null  && mViewContainer.indexOfChild(mAttendeeView) != -1)
                mViewContainer.removeView(mAttendeeView);
            mAttendeeView.cleanup();
            mAttendeeView = null;
        }
        // Clearing the listener makes later native status callbacks silent.
        mDSProviderCallback = null;
        mNativeProviderHandle = 0;
    }

    public boolean IsPresenter()
    {
        // Valid only after StartDSConference or JoinDSConference has stored a config.
        return mDSConfConfig.IsPresenter;
    }

    /**
     * Start the screen capture of the given view and put capture data into the data share conference.
     *
     * @param sharedView the view to capture
     * @return true if successfully, otherwise return false
     */
    public boolean StartCaptureView(View sharedView)
    {
        // The log line calls toString on the view, so sharedView must not be null.
        Log.w(TAG, "startCaptureView view=" + sharedView.toString());

        // StopDSConference releases the native provider and resets mNativeProviderHandle to 0,
        // so capturing must not start again once the capture provider exists or the handle is gone.
        
        if(mCaptureProvider != null)
        {
            Log.w(TAG, "startCaptureView failed, already started.");
            return false;
        }

        if (mNativeProviderHandle == 0)
        {
            Log.w(TAG, "startCaptureView failed, native not initialized.");
            return false;
        }
        mCaptureProvider = new MXDSCaptureProvider(new MXDSCaptureProvider.OnDSCaptureEventListener(){
            @Override
            public void OnScreenCaptured(int width, int height, ByteBuffer buf) {
                Log.w(TAG, "OnScreenCaptured new buffer: width=" + width + ", height=" + height);
                // Checked per frame, because StopDSConference can zero the handle while capture is
                // still delivering buffers.
                if (mNativeProviderHandle != 0) {
                    NCaptureData(mNativeProviderHandle, width, height, buf);
                }
            }
        });
        mCaptureProvider.startCapture(sharedView);
        return true;
    }

    /**
     * Set the view container to show the data share conference view
     * @param container the view container
     * @return always true
     */
    public boolean SetViewContainer(ViewGroup container)
    {
        Log.w(TAG, "SetViewContainer set attendee view container");
        // Replacing a container empties the previous one entirely, not only the attendee view.
        if (mViewContainer!= null)
        {
            mViewContainer.removeAllViews();
            mViewContainer = null;
        }
        mViewContainer = container;
        // If sharing info already created the attendee view, move it into the new container.
        // Otherwise onDSConferenceSharingInfo adds it later.
        if (mAttendeeView != null) {
            mViewContainer.addView(mAttendeeView);
            mAttendeeView.recheckChild();
            mViewContainer.requestLayout();
        }
        return true;
    }

    public void PauseCapture(boolean pause)
    {
        Log.w(TAG, "PauseCaptureView pause=" + pause);
        if (mCaptureProvider != null)
        {
            mCaptureProvider.setCapturePaused(pause);
        }
    }

    /// Set views to be ignored in capturing, given as a list of class names.
    /// You must call it AFTER StartCaptureView method.
    public void setIgnoredViews(List<String> viewClasses) {
        if (mCaptureProvider != null)
        {
            mCaptureProvider.setIgnoredViews(viewClasses);
        }
    }

    /**
     * Re-reports the current attendee size; does nothing without both an attendee view and a
     * listener.
     */
    public void refreshSharing()
    {
        Log.w(TAG, "refreshSharing");
        if (mAttendeeView != null && mDSProviderCallback != null)
        {
            mDSProviderCallback.OnDSAttendeeSize(mAttendeeView.getAttendeeViewWidth(), mAttendeeView.getAttendeeViewHeight());
        }
    }

    public Bitmap getAttendeeBitmap()
    {
        Log.w(TAG, "getAttendeeBitmap");
        return (mAttendeeView != null)? mAttendeeView.getAttendeeBitmap(): null;
    }

    // Send annotation to server
    public void sendAnnotationCommand(int type, int color, int lineWidth, List<android.graphics.Point> ptList)
    {
        NSDSsendAnnotation(mNativeProviderHandle, type, color, lineWidth, ptList);
    }

    /**
     * These status callbacks are called from native code, and each forwards only while a listener
     * is set.
     */
    public void onDSConferenceStatusStarted()
    {
        mClientLogTracer.i(TAG_LOG, "OnDSStarted ");
        if (mDSProviderCallback != null)
            mDSProviderCallback.OnDSStarted();
    }

    public void onDSConferenceStatusStarting()
    {
        mClientLogTracer.i(TAG_LOG, "OnDSStarting ");
        if (mDSProviderCallback != null)
            mDSProviderCallback.OnDSStarting();
    }

    public void onDSConferenceStatusStopped()
    {
        mClientLogTracer.i(TAG_LOG, "OnDSStopped ");
        if (mDSProviderCallback != null)
            mDSProviderCallback.OnDSStopped();
    }

    public void onDSConferenceStatusError(int code, int codeType)
    {
        mClientLogTracer.i(TAG_LOG, "OnDSError ");
        if (mDSProviderCallback != null)
            mDSProviderCallback.OnDSError(code, codeType);
    }

    public void onDSConferenceDataPercent(int percent)
    {
        mClientLogTracer.i(TAG_LOG, "OnDSDataPercent [" + percent + "]");
        if (mAttendeeView != null)
            mAttendeeView.OnDSDataPercent(percent);
    }

    /**
     * Ignored unless capture has started.
     */
    public void onDSNetworkBufferedSize(int size)
    {
        if (mCaptureProvider != null)
        {
            mCaptureProvider.setNetworkBufferedSize(size);
        }
    }

    /**
     * Called with the shared screen size. The attendee view is created lazily on the first call
     * and attached only if a container is already set. The returned buffer comes from the attendee
     * view.
     */
    public ByteBuffer onDSConferenceSharingInfo(int size_x, int size_y)
    {
        if (mAttendeeView == null)
        {
            mAttendeeView = new MXDSAttendeeView(mContext);
            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mAttendeeView.setLayoutParams(params);
            if (mViewContainer != null)
            {
                mViewContainer.addView(mAttendeeView);
                mViewContainer.requestLayout();
            }
        }
        if (mDSProviderCallback != null)
            mDSProviderCallback.OnDSAttendeeSize(size_x, size_y);
        // mAttendeeView is non-null here, because the block above creates it.
        ByteBuffer bmpBuffer = mAttendeeView.createMonitorBuffer(size_x, size_y);
        return bmpBuffer;
    }

    /**
     * Width and height become right and bottom edges: left 10, width 100 gives right 110.
     */
    public void onDSConferenceMonitorUpdated(int left, int top, int width, int height)
    {
        if (mAttendeeView != null)
            mAttendeeView.renderMonitorRect(new Rect(left, top, left + width, top + height));
    }

    /**
     * Returns null until the first sharing info has created the attendee view.
     */
    public ByteBuffer onDSConferenceCursorInfo(int size_x, int size_y)
    {
        return (mAttendeeView != null) ? mAttendeeView.createCursorBuffer(size_x, size_y) : null;
    }

    public void onDSConferenceMouseInfo(int left, int top, int width, int height)
    {
        Log.w(TAG, "onDSConferenceMouseInfo mouse {" + left + "," + top + ",[" + width + "," + height + "]}");
        if (mAttendeeView != null)
            mAttendeeView.moveCursorRect(new Rect(left, top, left+width, top + height));
    }

    /// JNI native declaration
    //////////////////////////////////////////////////////////////////////////////////////
    private native long NCreateNativeProvider(Context context, String modulePath, MXServerLogTracer logTracerServerSide, MXNativeLogTracer logTracerClientSide);
    private native void NDestroyNativeProvider(long providerHandle);
    private native boolean NSDSsendAnnotation(long providerHandle, int type, int color, int lineWidth, List<android.graphics.Point> ptList);
    private native boolean NStartDS(long providerHandle, MXDSConfConfig confConfig, NetworkProxy proxy, String presenterRosterId);
    private native void NStopDS(long providerHandle);
    private native boolean NCaptureData(long providerHandle, int width, int height, ByteBuffer buf);
}

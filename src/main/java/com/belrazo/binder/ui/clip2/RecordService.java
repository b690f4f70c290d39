/*
 * Records the screen to an MP4 file with microphone audio by mirroring it through a
 * MediaProjection into a MediaRecorder's input surface. Clients bind to get the service object and
 * hand it a projection with setMediaProjection. They may set size, dpi and frame rate with
 * setVideoConfig before calling startRecord. startRecord prepares the recorder, creates the
 * virtual display on its surface and starts recording. stopRecord stops the recorder and releases
 * the display, and the recording flag keeps starts and stops paired.
 */
package com.belrazo.binder.ui.clip2;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.util.DisplayMetrics;

import com.belrazo.util.Log;

import java.io.IOException;

public class RecordService extends Service {

    private static final String TAG = RecordService.class.getSimpleName();

    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    /**
     * Guards against overlapping sessions: startRecord refuses while it is set, and stopRecord
     * does nothing when it is clear.
     */
    private boolean recording;
    private int dpi = DisplayMetrics.DENSITY_XHIGH;
    private int frameRate = 10;
    /**
     * These are used if setVideoConfig is never called, and so are the dpi and frame rate above.
     */
    private int videoWidth = 720;
    private int videoHeight = 1280;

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
        return new RecordServiceBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if it is killed after being started.
        return START_STICKY;
    }

    public class RecordServiceBinder extends Binder {

        public RecordService getService() {
            return RecordService.this;
        }
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
        HandlerThread serviceThread = new HandlerThread("record_service_thread", Process.THREAD_PRIORITY_BACKGROUND);
        serviceThread.start();
        recording = false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // Any session is stopped first, so the recorder and virtual display are released before
        // the projection they depend on is stopped.
        stopRecord();
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    public void setMediaProjection(MediaProjection projection) {
        mediaProjection = projection;
    }

    public void setVideoConfig(int vw, int vh, int d, int f) {
        videoWidth = vw;
        videoHeight = vh;
        dpi = d;
        frameRate = f;
    }

    public boolean startRecord(String output) {
        Log.i(TAG, "startRecord: videoPath={}", output);
        Log.i(TAG, "startRecord: running={}", recording);
        // Returns false without touching anything when no projection is set or a session is
        // already running.
        boolean res = mediaProjection != null && !recording;
        if (res) {
            // The order matters: the recorder must be prepared before its surface exists for the
            // virtual display, and recording starts only once frames can reach it.
            initRecorder(output);
            createVirtualDisplay();
            mediaRecorder.start();
            recording = true;
        }
        return res;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean stopRecord() {
        boolean res = false;
        if (recording) {
            // The flag is cleared first, so a later call returns false even if stopping the
            // recorder throws.
            recording = false;
            if (mediaRecorder != null) {
                mediaRecorder.stop();
                // reset returns the recorder to its idle state, and the reference is dropped so
                // the next startRecord builds a new one.
                mediaRecorder.reset();
                mediaRecorder = null;
            }
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            res = true;
        }
        return res;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createVirtualDisplay() {
        // AUTO_MIRROR has the virtual display mirror the default display's content, rendered at
        // videoWidth x videoHeight and the given dpi into the recorder's surface.
        virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen", videoWidth, videoHeight, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initRecorder(String videoPath) {
        Log.i(TAG, "initRecorder: frameRate={}, width={}, height={}, videoPath={}", frameRate, videoWidth, videoHeight, videoPath);
        mediaRecorder = new MediaRecorder();
        // MediaRecorder requires this order: sources first, then output format, then file, size,
        // encoders and rates, then prepare.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(videoPath);
        mediaRecorder.setVideoSize(videoWidth, videoHeight);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setCaptureRate(frameRate);
        mediaRecorder.setVideoFrameRate(frameRate);
        // The bit rate is 500000 bits per second. Capture rate and output frame rate are the same
        // value, so playback runs at normal speed.
        mediaRecorder.setVideoEncodingBitRate(500000);

        try {
            // A failed prepare is only printed, and startRecord still goes on to create the
            // display and start.
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

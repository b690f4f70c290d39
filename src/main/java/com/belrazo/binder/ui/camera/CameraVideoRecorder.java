/*
 * Records an MP4 of what the user sees, made from an overlay view and a camera preview, drawn onto
 * a MediaRecorder input surface. startRecording works out the video size and frame rate, and
 * prepareRecorder starts a recorder that writes a numbered clip in the cache directory. While a
 * clip records, three pieces share the surface and latestCameraInfo. CaptureTask snapshots the
 * overlay view on the handler thread into bitmapQueue. onPreviewFrame turns camera frames into
 * bitmaps on a background HandlerThread. CompositeTask paints both onto the surface at the frame
 * interval. Pausing ends the current clip and resuming starts the next one; stopRecording records
 * a short watermark clip, then buildOutputVideo joins all clips into the output path.
 */
package com.belrazo.binder.ui.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.Surface;
import android.view.View;

import com.coremedia.iso.boxes.Container;
import com.google.android.cameraview.CameraView;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.belrazo.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CameraVideoRecorder implements CameraView.PreviewCallback, CameraController {
    /**
     * The tag is built from the CameraController interface, so log lines show the interface name
     * rather than this class's name.
     */
    private static final String TAG = CameraController.class.getSimpleName();

    private final Context context;
    private MediaRecorder recorder;
    private boolean recording = false;
    private String outputPath;
    /**
     * The clip the live recorder writes to; it joins clipPaths only after recorder.stop succeeds.
     */
    private String currentClipPath;
    /**
     * Written by prepareRecorder and stopCurrentRecording, and read by CompositeTask on the
     * background thread; clearing it to null is what makes compositing stop.
     */
    private volatile Surface surface;

    /**
     * Factor from view pixels to video pixels, chosen in startRecording; CompositeTask scales
     * every drawing by it.
     */
    private float scale = 1.0f;
    private int frameRate = 10;
    /**
     * Derived once from the default rate, for example 10 fps gives 100 ms, and recomputed only
     * when startRecording lowers frameRate.
     */
    private int frameIntervalMs = 1000 / frameRate;

    /**
     * Wall-clock time of the most recent recorder.start, including the watermark clip's start; it
     * is passed to onClipSaved.
     */
    private long startTime;
    private int videoWidth;
    private int videoHeight;

    /**
     * Finished clips in recording order; its size also names the next clip file, so clip n is
     * written to cacheDir/n.mp4.
     */
    private final List<String> clipPaths = new ArrayList<>(); // temp files
    /**
     * Top of the window's visible frame, subtracted from on-screen y positions so camera placement
     * lines up with the overlay view's own coordinates.
     */
    private final int statusBarOffset;
    private boolean paused = false;

    private Handler backgroundHandler;
    private final Handler mainHandler = new Handler();

    /**
     * Frame produced by listener.processFrame for the trailing watermark clip; it is recycled once
     * that clip has enough frames.
     */
    private Bitmap watermarkBitmap;
    /**
     * Decides whether buildOutputVideo repeats the last clip as a watermark tail.
     */
    private boolean hasWatermark = true;
    /**
     * Frames drawn into the current watermark clip, reset to zero when a clip stops.
     */
    private int watermarkFrames;
    /**
     * Length of the YUV buffer the RenderScript allocations were sized for; zero forces them to be
     * built on the first raw frame.
     */
    private int lastDataLength = 0;

    /**
     * Reused across frames and rebuilt only when the raw frame length changes.
     */
    private Allocation bufferAllocation;
    private Allocation argbAllocation;

    private final RenderScript renderScript;
    private final ScriptIntrinsicYuvToRGB scriptH264ToRGB;

    private RecordingListener listener;
    private View view;
    private CameraView cameraView;

    /**
     * Most recent converted camera frame, published by the background conversion and read by
     * CompositeTask.
     */
    private volatile CameraBitmapInfo latestCameraInfo;
    /**
     * Cleared once a converted frame is published and set again at the end of each CompositeTask
     * run, so preview frames arriving in between are dropped.
     */
    private volatile boolean readyForFrame = true;
    /**
     * Holds at most three overlay snapshots; older ones are recycled when CaptureTask outruns
     * CompositeTask.
     */
    private final BitmapQueue bitmapQueue = new BitmapQueue(3);

    private Runnable captureTask;
    private Runnable watermarkTask;
    /**
     * Volatile because CompositeTask reposts itself through this field from the background thread,
     * while stopCurrentRecording clears it.
     */
    private volatile Runnable compositeTask;

    /**
     * Profile size turned to match the screen orientation (width is the shorter side in portrait),
     * plus the profile frame rate.
     */
    private static final class RecordingInfo {
        final int width;
        final int height;
        final int frameRate;

        RecordingInfo(int width, int height, int frameRate) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
        }

        @Override
        public String toString() {
            return "RecordingInfo{" + "width=" + width + ", height=" + height + ", frameRate=" + frameRate + "}";
        }
    }

    /**
     * Pairs the camera view's geometry, read when a preview frame arrives, with the bitmap
     * converted later on the background thread through setResult. fullScreen holds when the camera
     * is open and at least as large as the overlay view in both directions.
     */
    private class CameraBitmapInfo {
        private Bitmap bitmap;
        private int bitmapWidth;
        private int bitmapHeight;
        private int rotate;

        private final int facing;
        private final int viewHeight;
        private final int viewWidth;
        private final int[] viewPosition = new int[2];
        private boolean fullScreen;

        /**
         * Reads size, facing and on-screen position from the camera view on the caller's thread,
         * so the drawn frame uses the geometry of the moment the frame arrived.
         */
        CameraBitmapInfo(CameraView cv) {
            this.fullScreen = canCameraCoverView(cv, view);
            this.facing = cv.getFacing();
            this.viewHeight = cv.getHeight();
            this.viewWidth = cv.getWidth();
            cv.getLocationOnScreen(viewPosition);
        }

        void setResult(Bitmap result, int width, int height, int rotate) {
            this.bitmap = result;
            this.bitmapWidth = width;
            this.bitmapHeight = height;
            this.rotate = rotate;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("CameraBitmapInfo=[")
                    .append("bitmap=").append(bitmap).append(", ")
                    .append("bitmapHeight=").append(bitmapHeight).append(", ")
                    .append("bitmapWidth=").append(bitmapWidth).append(", ")
                    .append("rotate=").append(rotate).append(", ")
                    .append("viewHeight=").append(viewHeight).append(", ")
                    .append("viewWidth=").append(viewWidth).append(", ")
                    .append("viewPosition=").append(viewPosition[0]).append("-").append(viewPosition[1]).append(", ")
                    .append("facing=").append(facing)
                    .append("]");
            return builder.toString();
        }
    }

    /**
     * FIFO of overlay snapshots with a soft limit; a push that finds the queue full drops and
     * recycles the oldest entry first.
     */
    private static class BitmapQueue {
        private final ConcurrentLinkedQueue<Bitmap> queue = new ConcurrentLinkedQueue<>();
        private int capacity = 0;

        BitmapQueue(int capacity) {
            this.capacity = capacity;
        }

        /**
         * With capacity 3 and three queued bitmaps, a fourth push polls the first, offers the new
         * one and recycles the polled one, so the bitmap returned is already recycled, or null
         * when nothing was dropped.
         */
        public Bitmap push(Bitmap bitmap) {
            Bitmap result = null;
            if (queue.size() >= capacity) {
                result = queue.poll(); // pop out first one
            }
            queue.offer(bitmap);
            recycleBitmap(result);
            return result;
        }

        public Bitmap pollFirst() {
            return queue.poll();
        }

        public Bitmap peekFirst() {
            return queue.peek();
        }

        /**
         * Drains the queue and recycles every bitmap that is still valid; stopCurrentRecording
         * calls this so snapshots do not carry over into the next clip.
         */
        public void recycleAll() {
            while (true) {
                Bitmap bitmap = queue.poll();
                if (bitmap == null)
                    break;
                recycleBitmap(bitmap);
            }
        }

        private void recycleBitmap(Bitmap bitmap) {
            if (isBitmapValid(bitmap)) {
                bitmap.recycle();
            }
        }
    }

    /**
     * The context must be an Activity, because it is cast to read the visible display frame.
     * RenderScript and the YUV to RGB intrinsic are created once here and reused for every raw
     * frame.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public CameraVideoRecorder(Context context) {
        this.context = context;

        Rect rect = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        this.statusBarOffset = rect.top;

        this.renderScript = RenderScript.create(context);
        this.scriptH264ToRGB = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
    }

    @Override
    public void setFrameListener(RecordingListener listener) {
        this.listener = listener;
    }

    @Override
    public void setOverlayView(View view) {
        this.view = view;
    }

    /**
     * A non-null path starts a new recording: it works out scale, size and frame rate and fires
     * onRecordingStarted if the recorder starts. A null path, used by resumeRecording, keeps the
     * earlier size and output path and only starts the next clip.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void startRecording(final String path) {
        Log.d(TAG, "startRecording");

        if (path != null) {
            final RecordingInfo draft = queryRecordingInfo();
            scale = 1.0f;

            // The overlay view must be set and laid out, because its size decides the video size.
            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();
            // The view must fit the profile both ways round, so one size serves portrait and
            // landscape without another scale.
            if (viewWidth <= draft.width
                    && viewHeight <= draft.height
                    && viewHeight <= draft.width
                    && viewWidth <= draft.height) {
                // good, no need to change scale
            } else {
                // The scale keeps shrinking by 0.1 until the video fits inside the profile size
                // both ways round, so the same size works in portrait and landscape. For example,
                // a 1080x1920 view against a 1080x1920 profile stops near 0.5, giving about
                // 540x960. The scale starts again from 1.0 for each new recording.
                do {
                    scale -= 0.1f;
                } while (!(viewWidth * scale <= draft.width)
                        || !(viewHeight * scale <= draft.height)
                        || !(viewWidth * scale <= draft.height)
                        || !(viewHeight * scale <= draft.width));
            }

            // keep multiple of 2
            videoWidth = (int) (viewWidth * scale);
            videoHeight = (int) (viewHeight * scale);
            // Odd sizes are rounded up to the next even number; for example 1080 at scale 0.7
            // truncates to 755, which becomes 756.
            if (videoWidth % 2 == 1) {
                videoWidth += 1;
            }
            if (videoHeight % 2 == 1) {
                videoHeight += 1;
            }

            // The rate can only fall: a profile of 30 fps keeps the default 10, and a profile of 8
            // fps lowers it to 8 with a 125 ms interval.
            if (frameRate > draft.frameRate) {
                frameRate = draft.frameRate;
                frameIntervalMs = 1000 / frameRate;
            }

            Log.d(TAG, "Record parameters: mScale = " + scale + ", mVideoWidth = " + videoWidth + ", mVideoHeight = " + videoHeight + ", mFrameRate = " + frameRate);

            outputPath = path;
        }

        // The recorder is prepared even for a null path; onRecordingStarted fires only for a fresh
        // recording that started.
        if (prepareRecorder(false) && path != null) {
            if (listener != null) {
                listener.onRecordingStarted();
            }
        }
    }

    /**
     * With isForWaterMark false it starts a normal clip with microphone audio. With true it first
     * builds the watermark frame, and if the listener returns none it goes straight to assembling
     * the output without a recorder. Otherwise it records a video-only clip. Returns false only
     * when preparing or starting the recorder threw.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean prepareRecorder(boolean isForWaterMark) {
        if (isForWaterMark) { // process watermark first for an empty video file
            // An existing, unrecycled watermark bitmap is reused; the listener must be set here,
            // because processFrame is called on it without a null check.
            if (watermarkBitmap == null || watermarkBitmap.isRecycled()) {
                view.setDrawingCacheEnabled(true);
                Bitmap bitmap;
                // Below scale 1 the drawing cache is resized to the video size; at scale 1 it is
                // deep-copied, since the cache belongs to the view and is dropped when caching is
                // turned off.
                if (scale < 1.0f) {
                    bitmap = Bitmap.createScaledBitmap(view.getDrawingCache(), videoWidth, videoHeight,
                            false);
                } else {
                    Bitmap screenBitmap = view.getDrawingCache();
                    bitmap = screenBitmap.copy(screenBitmap.getConfig(), true);
                }
                watermarkBitmap = listener.processFrame(bitmap);
                view.setDrawingCacheEnabled(false);
                // A null result means no watermark clip; clips already in clipPaths are joined at
                // once and true is returned without creating a recorder.
                if (watermarkBitmap == null) {
                    // we don't need watermark then
                    hasWatermark = false;
                    buildOutputVideo();
                    return true;
                } else {
                    hasWatermark = true;
                }
            }
        }

        boolean result = true;
        recorder = new MediaRecorder();
        Log.d(TAG, "MediaRecorder({}) created!", recorder);

        // for an empty video file, there is no audio input.
        if (!isForWaterMark) {
            // MediaRecorder needs its sources set before the output format, and the encoders, rate
            // and size after it; changing this order makes these calls throw.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        if (!isForWaterMark) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        recorder.setVideoFrameRate(frameRate);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoSize(videoWidth, videoHeight);
        // Fixed video bit rate of 3.5 Mbit/s, whatever the video size.
        recorder.setVideoEncodingBitRate(3500000);
        // For example, after two finished clips the next one goes to cacheDir/2.mp4; any file
        // already at that name is deleted first.
        currentClipPath = context.getCacheDir() + "/" + clipPaths.size() + ".mp4";
        FileUtils.deleteQuietly(new File(currentClipPath));
        Log.d(TAG, "Write to " + currentClipPath);
        recorder.setOutputFile(currentClipPath);

        try {
            // Set before prepare and turned back to false in the catch block if any step fails.
            recording = true;
            recorder.prepare();
            // The input surface exists only after prepare, and CompositeTask and WatermarkTask
            // draw through this field.
            surface = recorder.getSurface();
            Log.d(TAG, "Surface({}) retrieved.", surface);
            recorder.start();
            startTime = System.currentTimeMillis();

            // A watermark clip only redraws one bitmap. A normal clip starts overlay capture at
            // once and delays the first composite by two frame intervals, 200 ms at 10 fps, so a
            // snapshot or camera frame can arrive first.
            if (isForWaterMark) {
                watermarkTask = new WatermarkTask();
                mainHandler.post(watermarkTask);
            } else {
                captureTask = new CaptureTask();
                mainHandler.post(captureTask);
                getBackgroundHandler();
                compositeTask = new CompositeTask();
                backgroundHandler.postDelayed(compositeTask, 2 * frameIntervalMs);
            }
        } catch (Throwable error) {
            Log.e(TAG, "startRecording: ", error);
            recording = false;
            if (listener != null) {
                listener.onRecordingFailed();
            }
            result = false;
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopCurrentRecording() {
        Log.d(TAG, "stopCurrentRecording");
        if (recording) {
            // clean previous task
            mainHandler.removeCallbacks(captureTask);
            captureTask = null;
            bitmapQueue.recycleAll();

            mainHandler.removeCallbacks(watermarkTask);
            watermarkTask = null;
            backgroundHandler.removeCallbacks(compositeTask);
            compositeTask = null;

            try {
                // MediaRecorder.stop throws when the clip got no valid data; the clip is then not
                // added to clipPaths, but the recorder is still released below.
                recorder.stop();
                clipPaths.add(currentClipPath);
            } catch (Throwable error) {
                Log.e(TAG, "Error when stop recorder.", error);
            } finally {
                // The surface field is cleared before release, so a CompositeTask still running
                // fails canComposite instead of drawing into a released surface.
                surface = null;
                recorder.reset();
                recorder.release();
                recorder = null;
            }
            recording = false;
            watermarkFrames = 0;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void stopRecording() {
        Log.d(TAG, "stopRecording");

        paused = false;

        stopCurrentRecording();
        prepareRecorder(true);
    }

    /**
     * Joins every clip in clipPaths into outputPath with mp4parser and reports the outcome through
     * onClipSaved, with a null path on an empty list or an IOException. The listener must be set.
     * Afterwards it quits the background thread.
     */
    private void buildOutputVideo() {
        try {
            if (clipPaths.size() <= 0) {
                listener.onClipSaved(null, 0L);
                Log.e(TAG, "mVideoClips.size() <=0");
                return;
            }

            // The last clip is the watermark clip; adding it five more times plays it six times in
            // all, so clips 0, 1 and watermark clip 2 make a list of eight entries.
            if (hasWatermark) {
                String watermarkClip = clipPaths.get(clipPaths.size() - 1);
                // append the watermark clip several times
                int count = 5;
                for (int i = 0; i < count; i++) {
                    clipPaths.add(watermarkClip);
                }

                getRecordedSize();
            }

            List<Movie> result = new ArrayList<>(clipPaths.size());
            for (String path : clipPaths) {
                Movie movie = MovieCreator.build(path);
                result.add(movie);
            }

            // Tracks are sorted by their ISO media handler type, "soun" for audio and "vide" for
            // video, and each kind is joined in clip order by AppendTrack. Watermark clips carry
            // no audio, so the audio track ends before the video.
            List<Track> videoTracks = new LinkedList<>();
            List<Track> audioTracks = new LinkedList<>();
            for (Movie m : result) {
                for (Track t : m.getTracks()) {
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                    if (t.getHandler().equals("vide")) {
                        videoTracks.add(t);
                    }
                }
            }

            Movie outputVideo = new Movie();
            if (!audioTracks.isEmpty()) {
                outputVideo.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }
            if (!videoTracks.isEmpty()) {
                outputVideo.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }

            Container out = new DefaultMp4Builder().build(outputVideo);
            FileChannel fc = new RandomAccessFile(outputPath, "rw").getChannel();
            Log.d(TAG, "Write to " + outputPath);
            out.writeContainer(fc);
            fc.close();

            // remove temp files
            for (int i = 0; i < clipPaths.size(); i++) {
                // Deletes cacheDir/i.mp4 for every list index; repeated watermark entries make the
                // list longer than the set of files, and deleteQuietly ignores names that no
                // longer exist.
                String clipPath = context.getCacheDir() + "/" + i + ".mp4";
                FileUtils.deleteQuietly(new File(clipPath));
            }  
            clipPaths.clear();
            
            listener.onClipSaved(outputPath, startTime);
        } catch (IOException e) {
            Log.e(TAG, "Error when build audio track", e);
            listener.onClipSaved(null, 0L);
        }

        // quit handler
        if (backgroundHandler != null) {
            // quitSafely lets messages already due run before the looper ends; it needs API 18, so
            // older releases quit at once. The field is nulled so CompositeTask stops reposting
            // and getBackgroundHandler makes a new thread next time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                backgroundHandler.getLooper().quitSafely();
            } else {
                backgroundHandler.getLooper().quit();
            }
            backgroundHandler = null;
        }  
    }

    @Override
    public void pauseRecording() {
        Log.d(TAG, "pauseRecording");
        paused = true;

        stopCurrentRecording();
        if (listener != null) {
            listener.onRecordingPaused();
        }
    }

    @Override
    public void resumeRecording() {
        Log.d(TAG, "resumeRecording");
        paused = false;

        startRecording(null);
        if (listener != null) {
            listener.onRecordingResumed();
        }
    }

    @Override
    public void setCameraView(CameraView newView) {
        Log.d(TAG, "setCameraView: " + newView);
        if (newView == null) {
            latestCameraInfo = null;
        }
        if (cameraView != newView) {
            if (cameraView != null) {
                cameraView.setPreviewCallback(null); // detach callback
            }
            cameraView = newView;
            if (cameraView != null) {
                cameraView.setPreviewCallback(this); // attach callback
            }
        }
    }

    @Override
    public boolean isRecording() {
        return recording || paused;
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public long getRecordedSize() {
        long result = 0L;
        // finished clips
        for (String clipPath : clipPaths) {
            File file = new File(clipPath);
            if (file.exists()) {
                result += file.length();
            }
        }
        // clip being recorded
        if (recording) {
            File file = new File(currentClipPath);
            if (file.exists()) {
                result += file.length();
            }
        }

        // estimate new coming frames
        result += videoHeight * videoWidth * 4L * 3 / 100;

        return result;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onPreviewFrame(final byte[] data, final int cameraType, final int previewWidth, final int previewHeight, final int displayOrientation) {
        if (readyForFrame && cameraView != null) {

            // Built before the recording check, so camera view geometry is read even for frames
            // that are then ignored.
            final CameraBitmapInfo cameraBitmapInfo = new CameraBitmapInfo(cameraView);
            if (!recording || paused) {
                return;
            }

            // camera type 1 delivers raw YUV data
            if (cameraType == 1) {
                // Allocations are sized from the frame: one byte per element for the raw buffer
                // and RGBA at preview size for the output; they are rebuilt only when the buffer
                // length changes.
                if (lastDataLength == 0 || lastDataLength != data.length) {
                    Type.Builder yuvBuilder = new Type.Builder(renderScript, Element.U8(renderScript)).setX(data.length);
                    bufferAllocation = Allocation.createTyped(renderScript, yuvBuilder.create(), Allocation.USAGE_SCRIPT);

                    Type.Builder rgbBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(previewWidth).setY(previewHeight);
                    argbAllocation = Allocation.createTyped(renderScript, rgbBuilder.create(), Allocation.USAGE_SCRIPT);
                    lastDataLength = data.length;
                }
            }
            getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (cameraType == 1) {
                        // A fresh ARGB bitmap for each frame; if conversion throws, the frame is
                        // discarded and latestCameraInfo and the gate are left unchanged.
                        Bitmap bmpRGB = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
                        try {
                            bufferAllocation.copyFrom(data);
                            scriptH264ToRGB.setInput(bufferAllocation);
                            scriptH264ToRGB.forEach(argbAllocation);
                            argbAllocation.copyTo(bmpRGB);
                        } catch (RSIllegalArgumentException exception) {
                            Log.e(TAG, "Error when convert.", exception);
                            return;
                        }

                        cameraBitmapInfo.setResult(bmpRGB, previewWidth, previewHeight, displayOrientation);
                    } else {  // compressed image data
                        // A first pass with inJustDecodeBounds reads only the image size, which is
                        // used to report the sampled bitmap size.
                        BitmapFactory.Options what = new BitmapFactory.Options();
                        what.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, what);
                        int srcWidth = what.outWidth;
                        int srcHeight = what.outHeight;

                        // The decode is subsampled to roughly the video scale: scale 1 gives 1 and
                        // scale 0.3 gives 3, so a 1920 pixel wide image is decoded about 640 wide.
                        int inSampleSize = (int) (1.0 / scale);
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inSampleSize = inSampleSize;
                        int bitmapWidth = srcWidth / inSampleSize;
                        int bitmapHeight = srcHeight / inSampleSize;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                        cameraBitmapInfo.setResult(bitmap, bitmapWidth, bitmapHeight, displayOrientation);
                    }

                    // Publishes the frame, then closes the gate until the next composite run
                    // reopens it.
                    latestCameraInfo = cameraBitmapInfo;
                    readyForFrame = false;
                }
            });
        }
    }

    /**
     * Starts the background HandlerThread on first use; the same thread serves conversion and
     * compositing until buildOutputVideo quits it.
     */
    private Handler getBackgroundHandler() {
        if (backgroundHandler == null) {
            HandlerThread bgThread = new HandlerThread("background");
            bgThread.start();
            backgroundHandler = new Handler(bgThread.getLooper());
        }
        return backgroundHandler;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private RecordingInfo queryRecordingInfo() {
        Configuration config = context.getResources().getConfiguration();
        boolean isLandscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);

        int cameraWidth = 640;
        int cameraHeight = 480;
        int cameraFrameRate = 30;

        CamcorderProfile draft = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        if (draft != null) {
            cameraWidth = draft.videoFrameWidth;
            cameraHeight = draft.videoFrameHeight;
            cameraFrameRate = draft.videoFrameRate;
        }

        Log.d(TAG, "CamcorderProfile: cameraWidth = " + cameraWidth + ", cameraHeight = " + cameraHeight + ", cameraFrameRate = " + cameraFrameRate + ", isLandscape = " + isLandscape);
        if (!isLandscape) {
            return new RecordingInfo(cameraHeight, cameraWidth, cameraFrameRate);
        } else {
            return new RecordingInfo(cameraWidth, cameraHeight, cameraFrameRate);
        }
    }

    private static boolean isBitmapValid(Bitmap bmp) {
        return bmp != null && !bmp.isRecycled();
    }

    /**
     * When this holds, CaptureTask skips overlay snapshots and CompositeTask draws the camera
     * frame alone.
     */
    private static boolean canCameraCoverView(CameraView cv, View v) {
        return cv != null && v != null && cv.isCameraOpened()
                && cv.getWidth() >= v.getWidth() && cv.getHeight() >= v.getHeight();
    }

    /**
     * Runs on the background thread and draws at most one frame per run; the do-while(false) block
     * is a breakable block for the skip cases. After each run it reopens the camera gate and
     * reposts itself, unless there have been more than three errors in a row or the background
     * thread is gone. lastCapture keeps the last overlay snapshot, so it repeats when no new one
     * arrives.
     */
    private class CompositeTask implements Runnable {
        private Bitmap lastCapture = null;
        private int errorCount = 0;

        /**
         * Read again after drawing, because pausing or stopping can happen while a frame is being
         * drawn.
         */
        private boolean canComposite() {
            Surface current = surface;
            return  !isPaused() && backgroundHandler != null && current != null && current.isValid();
        }

        private boolean hasCameraBitmap(CameraBitmapInfo info) {
            return info != null && isBitmapValid(info.bitmap);
        }

        /**
         * Takes the next snapshot, if any, and recycles the one it replaces. Snapshots are at view
         * resolution, so the canvas is scaled down to video size; at scale 0.5 a 1080 pixel wide
         * snapshot covers 540 pixels.
         */
        private void drawCapture(Canvas canvas) {
            Bitmap captureBitmap = bitmapQueue.pollFirst();
            if (isBitmapValid(captureBitmap)) {
                if (isBitmapValid(lastCapture)) {
                    lastCapture.recycle();
                }
                lastCapture = captureBitmap;
            }

            if (!isBitmapValid(lastCapture)) {
                Log.e(TAG, "SHOULD NOT BE HERE! No capture to draw");
                return;
            }

            canvas.save();
            canvas.scale(scale, scale);
            canvas.drawBitmap(lastCapture, 0, 0, null);
            canvas.restore();
        }

        /**
         * Draws the camera frame over the camera view's on-screen rectangle in video coordinates.
         * It rotates by the display orientation around the view's centre, mirrors the front
         * camera, and crops the bitmap to the view's aspect ratio.
         */
        private void drawCameraBitmap(Canvas canvas) {
            // camera bitmap
            if (hasCameraBitmap(latestCameraInfo)) {
                Bitmap cameraBitmap = latestCameraInfo.bitmap;
                int cameraViewHeight = latestCameraInfo.viewHeight;
                int cameraViewWidth = latestCameraInfo.viewWidth;
                int cameraFacing = latestCameraInfo.facing;
                int cameraBitmapHeight = latestCameraInfo.bitmapHeight;
                int cameraBitmapWidth = latestCameraInfo.bitmapWidth;

                int canvasRotate = latestCameraInfo.rotate;

                int[] pos = latestCameraInfo.viewPosition;

                // For 90 or 270 degrees the sides are swapped, so the crop is worked out on the
                // bitmap as it appears after rotation.
                if (canvasRotate % 180 != 0) {
                    int tmp = cameraBitmapHeight;
                    cameraBitmapHeight = cameraBitmapWidth;
                    cameraBitmapWidth = tmp;
                }

                canvas.save();
                // rotate
                if (canvasRotate != 0) {
                    // The pivot is the camera view's centre, with the status bar offset removed
                    // from y, then scaled into video pixels.
                    canvas.rotate(canvasRotate, (pos[0] + cameraViewWidth / 2) * scale, (pos[1] - statusBarOffset + cameraViewHeight / 2) * scale);
                }
                // mirror the front camera
                if (cameraFacing == 1) {
                    canvas.scale(-1, 1, (pos[0] + cameraViewWidth / 2) * scale, 0);
                }
                // center crop
                float wScale = (float) cameraViewWidth / cameraBitmapWidth;
                float hScale = (float) cameraViewHeight / cameraBitmapHeight;
                // The larger ratio fills the view and the other axis is cropped evenly. For
                // example, a 1080x1080 view over a 1280x720 bitmap gives ratios 0.84375 and 1.5;
                // at 1.5, dw = (1280 - 720) / 2 = 280, taking the square from 280 to 1000.
                float maxScale = Math.max(wScale, hScale);
                int dw = 0;
                int dh = 0;
                if (maxScale != wScale) {
                    dw = (int) ((cameraBitmapWidth - cameraViewWidth / maxScale) / 2);
                }
                if (maxScale != hScale) {
                    dh = (int) ((cameraBitmapHeight - cameraViewHeight / maxScale) / 2);
                }

                Rect src, dst;
                int left = (int) (pos[0] * scale);
                int top = (int) ((pos[1] - statusBarOffset) * scale);
                // Unrotated frames map the cropped source straight onto the view rectangle in
                // video pixels.
                if (canvasRotate % 180 == 0) {
                    src = new Rect(dw, dh, cameraBitmapWidth - dw, cameraBitmapHeight - dh);
                    dst = new Rect(left, top, (int) (left + cameraViewWidth * scale), (int) (top + cameraViewHeight * scale));
                } else {
                    // The source keeps the bitmap's own axes, so dw and dh swap. The target has
                    // the view's sides swapped and the same centre: a 1080x1920 view at scale 0.5
                    // gives deltaF 210 and a 960x540 target, which covers 540x960 after the 90
                    // degree turn.
                    int deltaF = (int) ((cameraViewHeight - cameraViewWidth) * scale / 2);
                    src = new Rect(dh, dw, cameraBitmapHeight - dh, cameraBitmapWidth - dw);
                    dst = new Rect(left - deltaF, top + deltaF, (int) (left - deltaF + cameraViewHeight * scale), (int) (top + deltaF + cameraViewWidth * scale));
                }
                canvas.drawBitmap(cameraBitmap, src, dst, null);
                canvas.restore();
            } else {
                Log.d(TAG, "SHOULD NOT BE HERE, cameraBitmap = " + latestCameraInfo);
            }
        }

        /**
         * Captures the surface once, so one run locks and posts through the same surface even if
         * the field changes meanwhile.
         */
        @Override
        public void run() {
            long startTime = SystemClock.uptimeMillis();
            Surface currentSurface = surface;
            do {
                if (currentSurface == null || !canComposite()) {
                    Log.i(TAG, "Do NOT composite, isPaused:" + isPaused() + ", mBgHandler:"
                            + backgroundHandler + ", surfaceValid:" + (currentSurface != null && currentSurface.isValid()));
                    break;
                }

                // peek only; the capture is polled when it is drawn
                Bitmap capture = bitmapQueue.peekFirst();
                // The queue is only peeked here; drawCapture polls it, so an earlier snapshot
                // still counts when the queue is empty.
                boolean hasCapture = isBitmapValid(capture) || isBitmapValid(lastCapture);
                boolean hasCameraBitmap = hasCameraBitmap(latestCameraInfo);
                boolean isFullScreenCamera = latestCameraInfo != null && latestCameraInfo.fullScreen;
                // A frame is drawn only when there is a snapshot, or a camera frame large enough
                // to stand alone; otherwise the run skips but still reposts itself.
                if (!hasCapture) {
                    if (!hasCameraBitmap) {
                        Log.d(TAG, "Skip to composite: no data");
                        break;
                    } else if (!isFullScreenCamera) {
                        // no bottom layer, skip
                        Log.d(TAG, "Skip to composite: no capture data");
                        break;
                    }
                }
                Canvas canvas;
                try {
                    // A failed lock counts as an error and ends this run; errorCount goes back to
                    // zero only after a successful post.
                    canvas = currentSurface.lockCanvas(null);
                } catch (Exception error) {
                    errorCount++;
                    Log.e(TAG, "lockCanvas error, surface=" + surface, error);
                    break;
                }
                // CLEAR mode resets every pixel to transparent, so nothing from the last frame
                // remains where no layer is drawn.
                canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);

                // A full-screen camera hides the overlay, so only the camera is drawn; otherwise
                // the camera frame is drawn on top of the overlay snapshot.
                if (hasCameraBitmap && isFullScreenCamera) { // no capture needed
                    drawCameraBitmap(canvas);
                } else {
                    // capture layer
                    drawCapture(canvas);
                    if (hasCameraBitmap) {
                        drawCameraBitmap(canvas);
                    }
                }

                // If recording paused or stopped during drawing, the frame is not posted.
                if (!canComposite()) {
                    Log.i(TAG, "Do NOT unlockCanvasAndPost, isPaused:" + isPaused() + ", mBgHandler:" +
                            backgroundHandler + ", surfaceValid:" + currentSurface.isValid());
                    break;
                }
                try {
                    currentSurface.unlockCanvasAndPost(canvas);
                    errorCount = 0;
                } catch (Exception error) {
                    errorCount++;
                    Log.e(TAG, "unlockCanvasAndPost error, surface=" + surface, error);
                }
            } while (false);

            // Reopens the gate whatever happened in this run, so onPreviewFrame can accept a new
            // frame.
            readyForFrame = true;
            // More than three errors in a row report failure and end the loop by not reposting.
            if (errorCount > 3) {
                Log.w(TAG, "Too many errors, stop!");
                if (listener != null) {
                    listener.onRecordingFailed();
                }
            } else {
                // calculate running cost
                long deltaTimeMs = (SystemClock.uptimeMillis() - startTime);
                // The delay is the full interval, not the interval minus the run time: at 10 fps a
                // 30 ms run waits 100 ms, giving a 130 ms period. A run longer than the interval
                // reposts at once.
                if (backgroundHandler == null) {
                    Log.d(TAG, "Stop to composite video frame");
                } else if (deltaTimeMs > frameIntervalMs) {
                    backgroundHandler.post(compositeTask);
                } else {
                    backgroundHandler.postDelayed(compositeTask, frameIntervalMs);
                }
            }
        }
    }

    /**
     * Runs on the handler's thread, because it reads the view's drawing cache, and it reposts
     * itself until stopCurrentRecording removes it. The delay subtracts the run time: with a 100
     * ms interval and a 30 ms snapshot, the next one comes 70 ms later.
     */
    private class CaptureTask implements Runnable {
        @Override
        public void run() {
            long startTime = SystemClock.uptimeMillis();
            // When the camera covers the whole view, no snapshot is taken and compositing draws
            // the camera alone.
            if (!canCameraCoverView(cameraView, view)) {
                if (view == null) {
                    Log.w(TAG, "Skip to capture: view is null");
                } else {
                    view.setDrawingCacheEnabled(true);
                    Bitmap bitmap = view.getDrawingCache();
                    // deep copy of the drawing cache
                    Bitmap capture = bitmap.copy(bitmap.getConfig(), true);
                    view.setDrawingCacheEnabled(false);
                    // The snapshot is a deep copy, so it stays valid after the drawing cache is
                    // turned off; a full queue recycles its oldest entry.
                    bitmapQueue.push(capture);
                }
            }

            // calculate running cost
            long deltaTimeMs = (SystemClock.uptimeMillis() - startTime);
            if (deltaTimeMs > frameIntervalMs) {
                mainHandler.post(captureTask);
            } else {
                mainHandler.postDelayed(captureTask, frameIntervalMs - deltaTimeMs);
            }
        }
    }

    /**
     * Draws the watermark frame once per frame interval until frameRate / 2 frames are written,
     * about half a second, for example five frames at 10 fps. It then recycles the bitmap, stops
     * the clip so it joins clipPaths, and assembles the output.
     */
    private class WatermarkTask implements Runnable {
        @Override
        public void run() {
            // Without a bitmap nothing is drawn and the branch below ends the clip at once.
            if (watermarkBitmap != null) {
                Canvas canvas = surface.lockCanvas(null);
                canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(watermarkBitmap, 0, 0, null);
                surface.unlockCanvasAndPost(canvas);
                watermarkFrames += 1;
            } else {
                Log.w(TAG, "No watermark");
            }

            if (watermarkFrames < frameRate / 2 && watermarkBitmap != null) {
                mainHandler.postDelayed(watermarkTask, frameIntervalMs);

            } else {
                if (isBitmapValid(watermarkBitmap)) {
                    watermarkBitmap.recycle();
                }

                // Stopping first adds the watermark clip to clipPaths, where buildOutputVideo
                // expects it as the last entry.
                stopCurrentRecording();
                buildOutputVideo();
            }
        }
    }
}

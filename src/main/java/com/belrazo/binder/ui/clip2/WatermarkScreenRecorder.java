/*
 * Records the screen as a series of numbered clip files through RecordService, then joins them
 * into one MP4 at the path given to startRecording. startRecording fits the overlay view's size
 * within the device's high-quality camcorder profile and records the first clip. pauseRecording
 * closes the current clip and resumeRecording starts the next, so each pause adds one file.
 * stopRecording closes the last screen clip and records a short extra clip by drawing a bitmap
 * onto a MediaRecorder surface; the listener builds that bitmap from the last recorded frame.
 * mergeClips then appends all audio and video tracks in order, writes the result, deletes the
 * numbered files and reports the path to the listener.
 */
package com.belrazo.binder.ui.clip2;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.Surface;
import android.view.View;

import com.google.android.cameraview.CameraView;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.belrazo.binder.ui.camera.CameraController;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * <p><em>Screen Recorder</em></p>
 */
public class WatermarkScreenRecorder implements CameraController {
    private static final String TAG = WatermarkScreenRecorder.class.getSimpleName();

    /**
     * startRecording shrinks this in 0.1 steps and never resets it, so a later session starts from
     * the value the previous one left.
     */
    private float scale = 1f;
    private int videoWidth;
    private int videoHeight;
    /**
     * Lowered to the profile's frame rate if higher; it also sets the timing of the watermark
     * clip's frames.
     */
    private int frameRate = 10;

    private RecordService recordService;
    private MediaRecorder mediaRecorder;
    private View view;
    private RecordingListener listener;
    private boolean recording;
    private String outputPath;
    /**
     * Recorded clip files in play order. Their count names the next clip, so clip n is written to
     * n.mp4.
     */
    private List<String> clipPaths = new ArrayList<>();

    private boolean paused = false;
    /**
     * Bound to the looper of the thread that builds this object; the watermark drawing task runs
     * there.
     */
    private Handler handler = new Handler();
    private Runnable watermarkTask;
    /**
     * Built from the last frame when a stop needs it and recycled after its clip is written, so
     * the next stop builds a new one.
     */
    private Bitmap watermark;
    /**
     * False when the listener returned no bitmap. In that case no watermark clip is recorded and
     * mergeClips adds no repeated tail.
     */
    private boolean hasWatermark = true;
    private long startTime;
    /**
     * Counts drawn watermark frames; finishClip resets it to zero.
     */
    private int frameCount;
    /**
     * Input surface of the watermark recorder, which is valid only after prepare.
     */
    private Surface surface;
    /**
     * Destination of the merged file; it is set only when startRecording gets a non-null path.
     */
    private String finalPath;
    private Context context;
    /**
     * Passed to RecordService as the virtual display dpi.
     */
    private final int densityDpi;

    public WatermarkScreenRecorder(Context context, int densityDpi) {
        this.context = context;
        this.densityDpi = densityDpi;
    }

    @Override
    public void setFrameListener(RecordingListener listener) {
        this.listener = listener;
    }

    @Override
    public void setOverlayView(View view) {
        this.view = view;
    }

    public void setRecordService(RecordService recordService) {
        this.recordService = recordService;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startRecording(String outputPath) {
        if (outputPath != null) {
            RecordingInfo info = getRecordingInfo();
            int w = view.getWidth();
            int h = view.getHeight();
            // Scaling is needed when either side exceeds either profile side, so the view must fit
            // the profile's shorter side in both dimensions. Example: a 1080x1920 view with a
            // 1080x1920 portrait profile needs 1920 × scale ≤ 1080, so scale drops through 0.9,
            // 0.8, 0.7 and 0.6 to about 0.5, giving 540x960.
            if (w > info.width || h > info.height || h > info.width || w > info.height) {
                do {
                    scale -= 0.1f;
                } while (!(w * scale <= info.width) || !(h * scale <= info.height) || !(w * scale <= info.height) || !(h * scale <= info.width));
            }

            videoWidth = (int) (w * scale);
            videoHeight = (int) (h * scale);

            // Odd sizes are rounded up by one because H.264 encoders commonly need even
            // dimensions; 541 becomes 542.
            if (videoWidth % 2 == 1) {
                videoWidth++;
            }

            if (videoHeight % 2 == 1) {
                videoHeight++;
            }

            // Lowers the rate to the profile's rate; the default of 10 already fits a 30 fps
            // profile.
            if (frameRate > info.frameRate) {
                do {
                    frameRate--;
                } while (frameRate > info.frameRate);
            }

            Log.d(TAG, "Record parameters: mScale = " + scale + ", mVideoWidth = " + videoWidth
                    + ", mVideoHeight = " + videoHeight + ", mFrameRate = " + frameRate);
            // Only a non-null path begins a new session. resumeRecording passes null to record
            // another clip with the settings already computed.
            this.finalPath = outputPath;
        }

        // This runs for both new sessions and resumes, but only a new session that starts
        // successfully reports onRecordingStarted.
        boolean res = recordNow(false);
        if (outputPath != null && res && listener != null) {
            listener.onRecordingStarted();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean recordNow(boolean watermarkMode) {
        Log.i(TAG, "recordNow: isForWaterMark={}", watermarkMode);
        boolean res = true;
        // True records the closing watermark clip and false records the next screen clip. Each
        // branch catches only the exception its path is expected to throw, and either failure
        // reports onRecordingFailed.
        if (watermarkMode) {
            try {
                recordWaterMark();
            } catch (IOException e) {
                Log.e(TAG, "recordWaterMark: ", e);
                res = false;
            }
        } else {
            try {
                recordScreen();
            } catch (IllegalStateException e) {
                Log.e(TAG, "recordScreen: ", e);
                res = false;
            }
        }
        Log.i(TAG, "recordNow: success={}", res);
        if (!res && listener != null) {
            listener.onRecordingFailed();
        }

        return res;
    }

    private Bitmap getLastFrame() {
        if (clipPaths == null || clipPaths.isEmpty()) {
            Log.w(TAG, "getLastFrame: no recorded video list!");
            return null;
        }

        String last = clipPaths.get(clipPaths.size() - 1);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(last);
        long duration = 0;
        try {
            // The duration is in milliseconds; a missing value makes parseLong throw and leaves it
            // at 0.
            duration = Long.parseLong(retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        float timeWithOffset = duration / 1000F;
        // getFrameAtTime takes microseconds. Example: 4500 ms gives 4.5 s, so frames are tried at
        // 4,500,000, then 3,500,000, then 2,500,000 µs, stepping one second back until a frame is
        // found or the time reaches zero.
        Bitmap firstFrame = retriever.getFrameAtTime((int) (timeWithOffset * 1000 * 1000));
        while (firstFrame == null) {
            timeWithOffset -= 1.0F;
            firstFrame = retriever.getFrameAtTime((int) (timeWithOffset * 1000 * 1000));
            if (firstFrame != null || timeWithOffset <= 0F) {
                break;
            }
        }
        if (firstFrame == null) {
            // As a last resort the retriever picks its default frame.
            firstFrame = retriever.getFrameAtTime();
        }

        return firstFrame;
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void recordWaterMark() throws IOException {
        // A watermark still alive from an earlier call is reused. Otherwise the listener builds
        // one from the last recorded frame, or from a transparent bitmap of the video size when
        // there are no clips.
        if (watermark == null || watermark.isRecycled()) {
            Bitmap lasFrame = getLastFrame();
            if (lasFrame == null) {
                Log.w(TAG, "recordWaterMark: create an empty bitmap!");
                lasFrame = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
                lasFrame.eraseColor(Color.TRANSPARENT);
            }
            watermark = listener.processFrame(lasFrame);
            hasWatermark = watermark != null;
        }

        Log.i(TAG, "recordWaterMark: mHasWaterMark={}", hasWatermark);
        // Without a watermark, the recorded clips are merged right away.
        if (!hasWatermark) {
            mergeClips();

        } else {
            // The recorder takes video only, fed from a surface the task below draws on, so this
            // clip has no audio track.
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoFrameRate(frameRate);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoSize(videoWidth, videoHeight);
            mediaRecorder.setVideoEncodingBitRate(500000);

            // Named by clip index like the screen clips, so it follows them in clipPaths and is
            // deleted with them after merging.
            outputPath = getOutputDir() + "/" + clipPaths.size() + ".mp4";
            FileUtils.deleteQuietly(new File(outputPath));
            Log.d(TAG, "Write to " + outputPath);
            mediaRecorder.setOutputFile(outputPath);
            mediaRecorder.prepare();
            surface = mediaRecorder.getSurface();

            mediaRecorder.start();

            // startTime marks the start of the watermark clip and is the value onClipSaved
            // reports.
            startTime = System.currentTimeMillis();
            // Set so that finishClip will add this clip to clipPaths.
            recording = true;
            watermarkTask = new Runnable() {
                @Override
                public void run() {
                    frameCount++;
                    if (watermark != null) {
                        Log.d(TAG, "watermark is created");
                        Canvas canvas = WatermarkScreenRecorder.this.surface.lockCanvas(null);
                        canvas.drawBitmap(watermark, 0, 0, null);
                        WatermarkScreenRecorder.this.surface.unlockCanvasAndPost(canvas);
                    }

                    // Draws frameRate / 2 frames, one every 1000 / frameRate ms. At 10 fps that is
                    // 5 frames, the first at once and the rest 100 ms apart, for about 0.4 s.
                    if (frameCount < frameRate / 2) {
                        handler.postDelayed(watermarkTask, 1000 / frameRate);

                    } else {
                        // Stop failures are only logged, and the recorder is still reset, released
                        // and cleared in finally.
                        try {
                            if (mediaRecorder != null) {
                                mediaRecorder.stop();
                            }
                        } catch (Throwable t) {
                            Log.e(TAG, "Error when stop recorder.", t);
                        } finally {
                            if (mediaRecorder != null) {
                                mediaRecorder.reset();
                                mediaRecorder.release();
                                mediaRecorder = null;
                            }
                        }

                        if (watermark != null && !watermark.isRecycled()) {
                            watermark.recycle();
                        }
                        // Adds the watermark clip to the list before merging, so it lands at the
                        // end.
                        WatermarkScreenRecorder.this.finishClip();
                        WatermarkScreenRecorder.this.mergeClips();
                    }
                }
            };

            handler.post(watermarkTask);
        }
    }

    private void recordScreen() {
        // recordNow turns this exception into a failed start.
        if (recordService == null) {
            throw new IllegalStateException("Record service is not started!");
        }

        outputPath = getOutputDir() + "/" + clipPaths.size() + ".mp4";
        FileUtils.deleteQuietly(new File(outputPath));
        // Pushes the computed size, dpi and frame rate to the service before each clip.
        recordService.setVideoConfig(videoWidth, videoHeight, densityDpi, frameRate);
        recordService.startRecord(outputPath);
        recording = true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void finishClip() {
        // Does nothing unless a clip is open, so pausing twice or stopping while paused adds no
        // clip. It also stops the service after a watermark clip, where the service's stopRecord
        // returns false because it is not recording.
        if (recording) {
            handler.removeCallbacks(watermarkTask);
            watermarkTask = null;

            if (recordService != null) {
                recordService.stopRecord();
            }
            clipPaths.add(outputPath);

            recording = false;
            frameCount = 0;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopRecording() {
        // Closes the open screen clip, if there is one, then records the watermark clip, which
        // merges when it finishes.
        paused = false;
        finishClip();
        recordNow(true);
    }

    @Override
    public void pauseRecording() {
        paused = true;
        finishClip();
        if (listener != null) {
            listener.onRecordingPaused();
        }
    }

    private void mergeClips() {
        try {
            // An empty list reports a null path and stops here.
            if (clipPaths.size() <= 0) {
                listener.onClipSaved(null, 0);
                Log.e(TAG, "mVideoClips.size() <=0");
                return;
            }

            // The last clip, the watermark clip, is listed five more times, so it plays six times
            // in a row at the end.
            if (hasWatermark) {
                String last = clipPaths.get(clipPaths.size() - 1);
                for (int i = 0; i < 5; i++) {
                    clipPaths.add(last);
                }
            }

            List<Movie> inMovies = new ArrayList<Movie>(clipPaths.size());
            for (String url : clipPaths) {
                Log.i(TAG, "doneRecording: url={}", url);
                Movie movie = com.googlecode.mp4parser.authoring.container.mp4.MovieCreator.build(url);
                inMovies.add(movie);
            }
            List<Track> videoTracks = new LinkedList<>();
            List<Track> audioTracks = new LinkedList<>();
            // Tracks are split by handler type, "soun" for audio and "vide" for video, and each
            // kind is appended in clip order into one track.
            for (Movie m : inMovies) {
                for (Track t : m.getTracks()) {
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                    if (t.getHandler().equals("vide")) {
                        videoTracks.add(t);
                    }
                }
            }

            Movie result = new Movie();
            if (!audioTracks.isEmpty()) {
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }
            if (!videoTracks.isEmpty()) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }
            com.coremedia.iso.boxes.Container out = new DefaultMp4Builder().build(result);
            FileChannel fc = new RandomAccessFile(finalPath, "rw").getChannel();
            Log.d(TAG, "Write to " + finalPath);
            out.writeContainer(fc);
            fc.close();

            // Files are deleted by index rather than by stored path. The five repeated entries
            // raise the count, so extra indexes with no file are skipped quietly.
            for (int i = 0; i < clipPaths.size(); i++) {
                String s = getOutputDir() + "/" + i + ".mp4";
                FileUtils.deleteQuietly(new File(s));
            }
            clipPaths.clear();
            listener.onClipSaved(finalPath, startTime);
        } catch (IOException e) {
            Log.e(TAG, "Error when build audio track", e);
            // Any IOException reports a null path and time 0, and the clip list is left as it was.
            listener.onClipSaved(null, 0);
        }
    }

    @Override
    public void resumeRecording() {
        paused = false;
        // A null path reuses the size, frame rate and final path from the start of the session and
        // records the next clip.
        startRecording(null);
        if (listener != null) {
            listener.onRecordingResumed();
        }
    }

    @Override
    public void setCameraView(CameraView cameraView) {

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private RecordingInfo getRecordingInfo() {
        Configuration config = context.getResources().getConfiguration();
        // In portrait the profile's width and height are swapped, so RecordingInfo.width is the
        // short side.
        boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE ? true : false;
        // QUALITY_HIGH gives the device's best camcorder profile; when it is null, 640x480 at 30
        // fps is used instead.
        CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

        int cameraWidth = camcorderProfile != null ? camcorderProfile.videoFrameWidth : 640;
        int cameraHeight = camcorderProfile != null ? camcorderProfile.videoFrameHeight : 480;
        int cameraFrameRate = camcorderProfile != null ? camcorderProfile.videoFrameRate : 30;

        Log.d(TAG, "CamcorderProfile: cameraWidth = " + cameraWidth + ", cameraHeight = "
                + cameraHeight + ", cameraFrameRate = " + cameraFrameRate + ", isLandscape = "
                + landscape);

        return landscape ? new RecordingInfo(cameraWidth, cameraHeight, cameraFrameRate) :
                new RecordingInfo(cameraHeight, cameraWidth, cameraFrameRate);
    }

    @Override
    public boolean isRecording() {
        // A paused session still counts as recording.
        return recording || paused;
    }

    @Override
    public long getRecordedSize() {
        long l = 0L;
        for (String s : clipPaths) {
            File file = new File(s);
            if (file.exists()) {
                l += file.length();
            }
        }

        // The open clip is not in clipPaths yet, so its current file size is added separately.
        if(recording) {
            File file = new File(outputPath);
            if (file.exists()) {
                l += file.length();
            }
        }
        // Adds an estimate of width × height × 4 × 3 / 100 bytes; 540x960 adds 62,208.
        return (l + videoHeight * videoWidth * 4L * 3L / 100L);
    }

    private String getOutputDir() {
        String path = null;
        // Uses a ScreenRecord folder on external storage and creates it if needed. It returns null
        // when storage is not mounted or the folder cannot be made.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ScreenRecord";
            File file = new File(dir);
            if (file.exists() || file.mkdirs()) {
                path = dir;
            }
        }
        return path;
    }

    /**
     * Recording limits from the camcorder profile, with width and height already matched to the
     * orientation.
     */
    static final class RecordingInfo {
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
            return "RecordingInfo{" +
                    "width=" + width +
                    ", height=" + height +
                    ", frameRate=" + frameRate +
                    '}';
        }
    }
}

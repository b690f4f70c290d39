/*
 * Plays a local audio file and lets the user hold the phone to the ear to listen through the
 * earpiece. A non-VoIP AudioRouter chooses speaker or earpiece, and it allows the earpiece only on
 * devices with telephony. play() registers this object as the router's proximity listener. A near
 * reading pauses playback, takes the proximity wake lock to blank the screen, and resumes after
 * 1.5 s. progressUpdater reports progress every 200 ms on a Handler. stop, reset, error, failed
 * play, and completion with a listener set all call restoreAudioRouting and cancel the updater.
 * release() stops the router and player and clears the shared instance.
 */
package com.belrazo.audio2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;

public class ProximityAudioPlayer implements SensorEventListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Created lazily by getInstance and cleared in release(), so the next getInstance call builds
     * a new player.
     */
    static ProximityAudioPlayer instance;

    private Context context;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private AudioRouter audioRouter;
    private MediaPlayer mediaPlayer;
    private PlaybackListener playListener;
    private Handler handler;
    private String currentPath;

    public static final String TAG = ProximityAudioPlayer.class.getSimpleName();

    /**
     * Keeps the context from the first call; the context passed to later calls is ignored.
     */
    public static ProximityAudioPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new ProximityAudioPlayer(context);
        }

        return instance;
    }

    public ProximityAudioPlayer(Context context) {
        super();

        this.context = context;
        // hasEarphone comes from the telephony feature. Without it, the router never registers
        // proximity and routes to the speaker.
        audioRouter = new AudioRouter(this.context, false, hasTelephony(this.context));
        powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        // Holding this lock lets the screen turn off while the proximity sensor reads near.
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        // The router is started once here and stopped only in release().
        audioRouter.start(true);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    public void play(String path) {
        // Switching to a different path tells the listener the previous clip stopped. On the first
        // play currentPath is null, so the listener is notified too; replaying the same path does
        // not notify.
        if (!path.equals(currentPath) && playListener != null) {
            playListener.onPlaybackStopped();
        }

        // Reset returns the player to idle so setDataSource is accepted whatever its prior state.
        mediaPlayer.reset();

        try {
            currentPath = path;
            mediaPlayer.setDataSource(path);
            // prepare() is synchronous and blocks the calling thread until the file is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
            if (audioRouter != null) {
                // Proximity routing is active only from a successful start until playback ends.
                audioRouter.setProximityListener(this);
            }

            // A new Handler is created on the calling thread's Looper for each play;
            // progressUpdater reposts itself on it.
            handler = new Handler();
            handler.post(progressUpdater);
        } catch (Exception ex) {
            if (playListener != null) {
                playListener.onPlaybackCompleted();
            }
            restoreAudioRouting();
            if (handler != null) {
                handler.removeCallbacks(progressUpdater);
                handler = null;
            }
        }
    }

    public void stop() {
        // Does nothing unless the player is currently playing, including during the short
        // proximity pause.
        if (isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            currentPath = null;
            restoreAudioRouting();

            if (handler != null) {
                handler.removeCallbacks(progressUpdater);
                handler = null;
            }

            if (playListener != null) {
                playListener.onPlaybackStopped();
            }
        }
    }

    public void reset() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            restoreAudioRouting();
            if (handler != null) {
                handler.removeCallbacks(progressUpdater);
                handler = null;
            }
        }
    }

    public void release() {
        currentPath = null;
        restoreAudioRouting();

        if (audioRouter != null) {
            audioRouter.stop();
            audioRouter = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (wakeLock != null) {
            // Only the reference is dropped here; the lock was already released by
            // restoreAudioRouting above.
            wakeLock = null;
        }

        instance = null;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void setPlayListener(PlaybackListener onAudioPlayListener) {
        playListener = onAudioPlayListener;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Cleanup runs only when a listener is set; without one, the updater handler and routing
        // state are left as they are.
        if (playListener != null) {
            currentPath = null;
            mp.reset();
            restoreAudioRouting();
            if (handler != null) {
                handler.removeCallbacks(progressUpdater);
                handler = null;
            }
            playListener.onPlaybackCompleted();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        float[] values = event.values;

        switch (event.sensor.getType()) {
            case Sensor.TYPE_PROXIMITY:

                if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                    // Every near reading while playing pauses playback and posts another resume
                    // 1.5 s later; a far reading only releases the wake lock.
                    if (values[0] == 0.0) {
                        mediaPlayer.pause();
                        acquireWakeLock();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mediaPlayer != null) {
                                    // Seeks to the paused position before restarting playback.
                                    mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                                    mediaPlayer.start();
                                }
                            }
                        }, 1500);
                    } else {
                        releaseWakeLock();
                    }
                }
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public interface PlaybackListener {

        public void onProgress(float total, float current);

        public void onPlaybackStopped();

        public void onPlaybackCompleted();
    }

    //
    // restore audio routing
    //

    public void restoreAudioRouting() {
        if (audioRouter != null) {
            audioRouter.setProximityListener(null);
        }

        releaseWakeLock();
    }

    //
    // wakelock utils
    //
    public void releaseWakeLock() {
        if (wakeLock != null) {
            // Turning off reference counting makes one release undo any number of acquires.
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
        }
    }

    public void acquireWakeLock() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public boolean isScreenOn() {
        return powerManager != null ? powerManager.isScreenOn() : false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        currentPath = null;
        mp.reset();
        restoreAudioRouting();
        if (handler != null) {
            handler.removeCallbacks(progressUpdater);
            handler = null;
        }
        if (playListener != null) {
            playListener.onPlaybackCompleted();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playListener != null && mediaPlayer != null) {
                // Both values are MediaPlayer milliseconds, passed as floats, for example 30000
                // and 1200.
                float duration = mediaPlayer.getDuration();
                float current = mediaPlayer.getCurrentPosition();
                playListener.onProgress(duration, current);

                // The loop stops once handler is nulled or the listener or player is gone.
                if (handler != null) {
                    handler.postDelayed(progressUpdater, 200L);
                }
            }
        }
    };

    /**
     * Check whether the context has a telephony system feature.
     *
     * @param context
     * @return whether the context has a telephony system feature.
     */
    public boolean hasTelephony(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}

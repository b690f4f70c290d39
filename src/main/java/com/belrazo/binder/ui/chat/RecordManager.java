/*
 * Keeps one MediaRecorder at a time behind a lazily made singleton. The order is prepareRecord,
 * then startRecord, then stop; startRecord prepares a path itself when none is set. stop(true)
 * clears the path so the next start gets a new file, while stop(false) leaves it for
 * getRecordAbsPath. The recorder and the recording flag change only inside the synchronized start
 * and stop.
 */
package com.belrazo.binder.ui.chat;

import android.media.MediaRecorder;
import android.text.TextUtils;

import com.belrazo.binder.ui.app.BinderAppDelegate;

import java.io.File;
import java.io.IOException;

/**
 * The app's one voice recorder (voice messages, voice bubbles). prepareRecord picks a new file
 * under the root path; startRecord records AAC audio into it; stop ends the recording and keeps
 * the file, or deletes it when the recording is discarded.
 */
public class RecordManager {

    private static RecordManager instance;

    private String rootPath;
    private String recordPath;
    private MediaRecorder recorder;
    /**
     * True from a successful start until stop; startRecord uses it to return early instead of
     * making a second recorder.
     */
    private boolean recording;

    public static synchronized RecordManager getInstance() {
        if (instance == null) {
            instance = new RecordManager();
        }
        return instance;
    }

    RecordManager() {
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    /** Picks the file of the next recording (under the root path, or the user's temp folder). */
    public void prepareRecord() {
        String root = !TextUtils.isEmpty(rootPath) ? rootPath : BinderAppDelegate.getUserTmpFolder();
        // With no usable folder, or one that cannot be created, the path is left null, so
        // startRecord returns false.
        if (TextUtils.isEmpty(root)) {
            recordPath = null;
            return;
        }
        File dir = new File(root);
        if (!dir.exists() && !dir.mkdirs()) {
            recordPath = null;
            return;
        }
        // The .m4a name matches the MPEG-4 container that startRecord writes.
        recordPath = new File(dir, "record_" + System.currentTimeMillis() + ".m4a").getAbsolutePath();
    }

    /** The file of the current (or last) recording; null before prepareRecord. */
    public String getRecordAbsPath() {
        return recordPath;
    }

    public boolean isRecording() {
        return recording;
    }

    /** Starts recording into the prepared file (preparing one if needed); false if it fails. */
    public synchronized boolean startRecord() {
        if (recording) {
            return true;
        }
        if (recordPath == null) {
            prepareRecord();
            if (recordPath == null) return false;
        }
        // The setters follow MediaRecorder's state machine: source, then format, then encoder and
        // its settings, then output file, prepare and start. Out of order it throws
        // IllegalStateException, which the catch below turns into false.
        MediaRecorder r = new MediaRecorder();
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setAudioSamplingRate(44100);
            r.setAudioEncodingBitRate(64000);
            r.setOutputFile(recordPath);
            r.prepare();
            r.start();
        } catch (IOException | RuntimeException e) {
            // The half-set recorder is released and the fields are left untouched, so recording
            // stays false.
            r.release();
            return false;
        }
        recorder = r;
        recording = true;
        return true;
    }

    /**
     * Ends the recording. With {@code discard} the file is deleted and forgotten; otherwise it is
     * kept at {@link #getRecordAbsPath()}.
     */
    public synchronized void stop(boolean discard) {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stopped right after starting: nothing was recorded
                discard = true;
            }
            // Released whether or not stop succeeded, so the microphone is freed in both cases.
            recorder.release();
            recorder = null;
        }
        recording = false;
        if (discard && recordPath != null) {
            new File(recordPath).delete();
            recordPath = null;
        }
    }
}

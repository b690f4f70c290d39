/*
 * Shared base for the speech-bubble editor screen: it holds the bubble's style record (tagData),
 * the text field, the audio recorder panel and the style picker, and routes events from each of
 * them. Style picker callbacks write a value into tagData and push the same value to editText, so
 * the stored data and the screen stay in step; applyStyle pushes everything at once. Recorder
 * panel callbacks drive the RecordManager and ProximityAudioPlayer singletons and keep audioPath
 * pointing at the current recording file. Layout resizes become keyboard-shown or keyboard-hidden
 * calls through a Handler, and subclasses supply the title, those two hooks and the three views.
 */
package com.belrazo.binder.ui.pageview.annotation.bubble;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.belrazo.audio2.ProximityAudioPlayer;
import com.belrazo.binder.R;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.pageview.widget.OutlinedEditText;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.chat.RecordManager;
import com.belrazo.binder.ui.pageview.annotation.widget.TextStyleSelectView;
import com.belrazo.binder.ui.util.PermissionUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public abstract class BaseBubbleFragment extends BaseFragment2 implements SensorEventListener,
        MediaPlayer.OnCompletionListener, ActionBarListenerProvider,
        AudioRecorderPanel.OnRecordEventListener, ResizeLinearLayout.OnResizeListener, TextStyleSelectView.Listener {

    private static final String TAG = BaseBubbleFragment.class.getSimpleName();

    /**
     * Set by subclasses before any style callback or applyStyle runs; every style method below
     * writes into it without a null check.
     */
    protected BubbleTagData tagData;

    /**
     * Bound to the looper of the thread that constructs the fragment, so keyboard messages from
     * onResize are handled on that thread in a later pass of its message loop.
     */
    private BubbleHandler handler = new BubbleHandler();

    /**
     * These views are assigned by the subclass when it builds its layout; the methods here
     * dereference them directly.
     */
    protected OutlinedEditText editText;
    protected AudioRecorderPanel audioPanel;
    protected TextStyleSelectView styleSelectView;

    private SensorManager sensorManager;

    /**
     * Absolute path of the current recording, or null when there is none; set by onStartRecord,
     * cleared by onDeleteRecord, and read for playback and for the duration shown on the panel.
     */
    protected String audioPath;

    /**
     * Reads the recording's duration metadata through a file descriptor and shows it on the panel
     * in whole seconds; the metadata value is in milliseconds, so "12345" becomes 12 by integer
     * division. Any failure, such as a missing file or an unparsable number, is logged and leaves
     * the panel untouched. Does nothing when audioPath is null.
     */
    public void loadAudioDuration() {
        if (audioPath != null) {
            FileInputStream inputStream = null;
            MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
            try {
                inputStream = new FileInputStream(audioPath);
                mRetriever.setDataSource(inputStream.getFD());
                String sDuration = mRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // An empty or absent duration value skips the panel update rather than reporting
                // zero seconds.
                if (!TextUtils.isEmpty(sDuration)) {
                    long duration = Long.parseLong(sDuration) / 1000L;
                    audioPanel.setState(AudioRecorderPanel.RecordState.REC_DONE, (int) duration);
                }
            } catch (Throwable t) {
                Log.e(TAG, "initAudioStatus", t);
            } finally {
                // Both resources are released in finally so the stream and the retriever are
                // closed even when setDataSource or parsing throws.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (mRetriever != null) {
                    try {
                        mRetriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Stops recording, passing false to stop, and releases the shared proximity player, so neither
     * keeps running after the screen closes.
     */
    protected void stopRecording() {
        RecordManager.getInstance().stop(false);
        ProximityAudioPlayer.getInstance(getActivity()).release();
    }

    /**
     * Points the recorder at the user temp folder, prepares it, and records only if a target path
     * was produced. The path is stored in audioPath before recording starts so that later play,
     * delete and done steps can find the file; returning false tells the panel that recording did
     * not start.
     */
    @Override
    public boolean onStartRecord(View v) {
        RecordManager.getInstance().setRootPath(BinderAppDelegate.getUserTmpFolder());
        RecordManager.getInstance().prepareRecord();
        audioPath = RecordManager.getInstance().getRecordAbsPath();
        if (audioPath == null) {
            Log.e(TAG, "onStartRecord getRecordAbsPath is null");
            return false;
        } else {
            return RecordManager.getInstance().startRecord();
        }
    }

    @Override
    public void onStopRecord(View v) {
        RecordManager.getInstance().stop(false);
    }

    /**
     * Plays only when a recording exists.
     */
    @Override
    public void onPlayRecord(View v) {
        if (audioPath != null) {
            ProximityAudioPlayer.getInstance(getActivity()).play(audioPath);
        }

    }

    /**
     * Deletes the recording file if present and forgets the path, so a later Done reports no
     * audio.
     */
    @Override
    public void onDeleteRecord(View v) {
        if (audioPath != null) {
            File file = new File(audioPath);
            if (file.exists()) {
                file.delete();
            }
            audioPath = null;
        }
    }

    /**
     * Either asks for RECORD_AUDIO with request code 104 or starts panel recording at once,
     * depending on what PermissionUtils.checkPermission returns; the code 104 has to match the
     * case in onRequestPermissionsResult.
     */
    @Override
    public void onRecordRequest(View v) {
        if (PermissionUtils.checkPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
            Log.i(TAG, "Request <RECORD_AUDIO> permission");
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    104);
        } else {
            audioPanel.startRecording(null);
        }
    }

    /**
     * Handles the answer for request code 104: recording starts only when the first result is
     * granted, and an empty result array, as on cancellation, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
        case 104: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                audioPanel.startRecording(null);
            } else {
                // permission denied
                Log.w(TAG, "Permission RECORD_AUDIO was not granted.");
            }
        }
            break;
        default: break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    /**
     * Called when a MediaPlayer finishes playback; resets the panel's play state.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        audioPanel.setPlayDone(null);
    }

    /**
     * Treats a drop in layout height as the soft keyboard opening and any other change as it
     * closing; for example oldh 1200 to h 700 sends arg1 = 1. The result is posted as message 1
     * rather than acted on here, so the hooks run after this resize callback returns.
     */
    @Override
    public void onResize(int w, int h, int oldw, int oldh) {
        // The layout shrinks when the soft keyboard comes up
        boolean keyboardShown = false;
        if (oldh > h) {
            keyboardShown = true;
        }else {
            keyboardShown = false;
        }
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = keyboardShown ? 1 : 0;
        handler.sendMessage(msg);
    }

    protected abstract int getTitleRes();

    protected abstract void onKeyboardShown();

    protected abstract void onKeyboardHidden();

    /**
     * Dispatches message 1 to onKeyboardShown when arg1 is 1 and to onKeyboardHidden otherwise;
     * other message codes are ignored.
     */
    class BubbleHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                if (msg.arg1 == 1) {
                    onKeyboardShown();
                } else {
                    onKeyboardHidden();
                }
                break;

            default:
                break;
            }
            super.handleMessage(msg);
        }
    }


    /**
     * Each style callback from here on stores the new value in tagData and applies it to editText,
     * so the record returned on Done matches what the user sees.
     */
    @Override
    public void onFontChanged(String fontName) {
        tagData.i = fontName;
        editText.setTypeface(tagData.c());
    }

    @Override
    public void onBoldChanged(boolean bold) {
        tagData.k = bold;
        editText.setTypeface(tagData.c());
    }

    @Override
    public void onItalicChanged(boolean italic) {
        tagData.l = italic;
        editText.setTypeface(tagData.c());
    }

    @Override
    public void onFontColorChanged(int color) {
        tagData.o = color;
        editText.setFontColor(color);
    }

    @Override
    public void onOutlineColorChanged(int color) {
        tagData.m = color;
        editText.setOutlineColor(color);
    }

    @Override
    public void onAlignChanged(String align) {
        tagData.j = align;
        applyAlignment(align);
    }

    /**
     * Hides the soft keyboard from the window holding editText.
     */
    @Override
    public void onDone() {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Maps the alignment name case-insensitively to gravity: center centers both ways, start and
     * end keep vertical centering with left or right; any other value, including null, leaves the
     * current gravity unchanged.
     */
    private void applyAlignment(String align) {
        if ("center".equalsIgnoreCase(align)) {
            editText.setGravity(Gravity.CENTER);

        } else if ("start".equalsIgnoreCase(align)) {
            editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        } else if ("end".equalsIgnoreCase(align)) {
            editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        }
    }

    /**
     * Steps tagData.p by one unit and reapplies the size; there is no lower or upper bound here.
     */
    @Override
    public void onFontSizeDecrease() {
        tagData.p -= 1;
        updateTextSize();
    }

    @Override
    public void onFontSizeIncrease() {
        tagData.p += 1;
        updateTextSize();
    }

    /**
     * Divides tagData.p by the screen's scaled density before passing it to setTextSize; for
     * example p = 30 on a device with scaledDensity 2.0 gives 15.
     */
    private void updateTextSize() {
        final float scaledDensity = getContext().getResources().getDisplayMetrics().scaledDensity;
        editText.setTextSize(tagData.p / scaledDensity);
    }

    /**
     * Pushes all of tagData to the editor and then mirrors it on the style picker, so both start
     * from the saved state. Colors o and m are applied to the editor only when non-null, while the
     * picker's setFontColor receives o even when it is null.
     */
    protected void applyStyle() {
        updateTextSize();

        if (tagData.o != null) {
            editText.setFontColor(tagData.o);
        }
        if (tagData.m != null) {
            editText.setOutlineColor(tagData.m);
        }
        editText.setTypeface(tagData.c());
        editText.setStrokeWidth(tagData.n);

        applyAlignment(tagData.j);

        styleSelectView.setBold(tagData.k);
        styleSelectView.setItalic(tagData.l);
        styleSelectView.setAlign(tagData.j);
        styleSelectView.setFontColor(tagData.o);
        if (tagData.m != null) {
            styleSelectView.setOutlineColor(tagData.m);
        }
        styleSelectView.setFontName(tagData.i);
    }

    /**
     * Action bar setup is delegated to setupActionBar so subclasses can override it.
     */
    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                BaseBubbleFragment.this.setupActionBar(actionbar);
            }
        };
    }

    protected void setupActionBar(ActionBarView actionbar) {
        actionbar.setTitle(getTitleRes());
        actionbar.setLeftText(R.string.Cancel);
        actionbar.setRightBoldText(R.string.Done);
    }

    /**
     * Registers for proximity events each time the screen resumes; onPause removes the
     * registration and relies on onResume having set sensorManager first.
     */
    @Override
    public void onResume() {
        super.onResume();
        sensorManager = (SensorManager) getActivity().getSystemService(Activity.SENSOR_SERVICE);
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

}

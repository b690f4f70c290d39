/*
 * Builds a horizontal row of attach button, text field, hold-to-talk button and send button into
 * the container found under the given root, and forwards each user action to a single listener.
 * Call init first: until it runs, or when the container is missing or not a ViewGroup, every view
 * field stays null, so the setters only store their flags and the other methods do nothing.
 * setAudioEnabled and setAttachEnabled may come before or after init, because applyEnabled runs
 * again at the end of init. Recording goes through the RecordManager singleton. Pressing the talk
 * button starts a recording and stamps recordStartedAt. Releasing or cancelling the press stops it
 * and measures its length from that stamp.
 */
package com.belrazo.binder.ui.flow;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.chat.RecordManager;
import com.belrazo.binder.ui.input.InputController;
import com.belrazo.binder.ui.member.ParticipantAdapter;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;

/**
 * The message box under a flow's details: a text field with @mentions, a send button, an attach
 * button and a hold-to-talk button. What the user does goes to the {@link InputListener}: text
 * to send, a finished voice recording (with its length), a tap on attach. Built into the screen's
 * {@code layout_input_box} with {@link #builder()}.
 */
public class InputBoxHelper implements InputController {

    /** What the box reports. */
    public interface InputListener {
        void onSendText(String text);

        void onAttachClick(View view);

        /** Asked before recording; false stops the recording from starting. */
        boolean checkAudioPermission();

        void onRecordStart();

        void onRecordStop();

        void onAudioFileCreated(String audioFilePath);

        void onAudioRecorded(String audioFilePath, long duration);

        void onUnsupported();

        /** A recording was cancelled or too short and is dropped. */
        default void discardRecording() {
        }
    }

    /** Recordings shorter than this are dropped. */
    static final long MIN_RECORD_MILLIS = 1000;

    /**
     * Set before init checks for the container, so hide() can still use it when the box was never
     * built.
     */
    private Activity activity;
    private LinearLayout box;
    private EmojiconAutoMentionedTextView input;
    private ImageButton sendButton;
    private ImageButton attachButton;
    private ImageButton recordButton;
    private InputListener listener;
    private boolean audioEnabled = true;
    private boolean attachEnabled = true;
    /**
     * Elapsed-realtime stamp of the last successful start; stopRecording only reads it while
     * RecordManager reports a recording in progress.
     */
    private long recordStartedAt;

    /**
     * Returns an unconfigured instance; chain init and the setters onto it.
     */
    public static InputBoxHelper builder() {
        return new InputBoxHelper();
    }

    /**
     * Package-private, so code outside this package has to go through builder().
     */
    InputBoxHelper() {
    }

    /** Builds the box into the {@code layout_input_box} of the screen's view. */
    public InputBoxHelper init(Activity activity, View root) {
        this.activity = activity;
        // A null root gives a null container, which the next check turns into an early return.
        View container = root == null ? null : root.findViewById(R.id.layout_input_box);
        // instanceof is also false for null, so a missing container and a missing activity both
        // leave the helper without views.
        if (!(container instanceof ViewGroup) || activity == null) {
            return this;
        }
        box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);

        attachButton = new ImageButton(activity);
        attachButton.setImageResource(android.R.drawable.ic_input_add);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onAttachClick(v);
            }
        });
        box.addView(attachButton);

        input = new EmojiconAutoMentionedTextView(activity);
        // Zero width with weight 1 makes the field take whatever space the buttons leave.
        box.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        recordButton = new ImageButton(activity);
        recordButton.setImageResource(android.R.drawable.ic_btn_speak_now);
        // The listener returns true for every event so the button keeps receiving the gesture
        // until UP or CANCEL. The button has no click listener; the whole press-and-hold lives
        // here.
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startRecording();
                        return true;
                    case MotionEvent.ACTION_UP:
                        stopRecording(false);
                        return true;
                    // CANCEL arrives when the gesture is taken away from the button, for example
                    // by a parent view; the recording is then always discarded, whatever its
                    // length.
                    case MotionEvent.ACTION_CANCEL:
                        stopRecording(true);
                        return true;
                    default:
                        return true;
                }
            }
        });
        box.addView(recordButton);

        sendButton = new ImageButton(activity);
        sendButton.setImageResource(android.R.drawable.ic_menu_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        box.addView(sendButton);

        ((ViewGroup) container).addView(box, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Picks up flags that were set before init, when the buttons did not exist yet.
        applyEnabled();
        return this;
    }

    /**
     * Turning audio off hides the record button, and startRecording also refuses with
     * onUnsupported.
     */
    public InputBoxHelper setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
        applyEnabled();
        return this;
    }

    public InputBoxHelper setAttachEnabled(boolean enabled) {
        attachEnabled = enabled;
        applyEnabled();
        return this;
    }

    /**
     * The listener may be null; every callback site checks for it.
     */
    public InputBoxHelper setListener(InputListener listener) {
        this.listener = listener;
        return this;
    }

    /** The text shown in the empty message field. */
    public void setHint(int resId) {
        if (input != null) input.setHint(resId);
    }

    public void setMentionAdapter(ParticipantAdapter<Contact> adapter) {
        if (input != null) input.setAdapter(adapter);
    }

    /** Marks the attach panel open or closed (the attach button shows which). */
    public void setFileSelectorVisible(boolean visible) {
        if (attachButton != null) attachButton.setSelected(visible);
    }

    @Override
    public void setInputVisible(boolean visible) {
        // GONE frees the row's layout space; hiding the row also dismisses the keyboard and clears
        // the attach mark through hide().
        if (box != null) box.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) hide();
    }

    /** Hides the soft keyboard and closes the attach panel mark. */
    public void hide() {
        setFileSelectorVisible(false);
        if (input != null && activity != null) {
            // The keyboard is closed against the field's window token, and focus is then cleared
            // from the field.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            input.clearFocus();
        }
    }

    /**
     * GONE, not INVISIBLE, so the remaining buttons and the field close up the gap.
     */
    private void applyEnabled() {
        if (attachButton != null) attachButton.setVisibility(attachEnabled ? View.VISIBLE : View.GONE);
        if (recordButton != null) recordButton.setVisibility(audioEnabled ? View.VISIBLE : View.GONE);
    }

    /** Sends the trimmed text (nothing when it is blank) and clears the field. */
    void send() {
        if (input == null) return;
        // For example "  hi " is sent as "hi". Whitespace-only text trims to empty and returns
        // early, and the field keeps its spaces.
        String text = input.getText().toString().trim();
        if (TextUtils.isEmpty(text)) return;
        // The field is cleared before the listener is called, so onSendText already sees an empty
        // field.
        input.setText("");
        if (listener != null) listener.onSendText(text);
    }

    /**
     * Order of checks: audio flag, then permission, then RecordManager. A null listener skips the
     * permission check. A refused permission ends silently, while a disabled feature or a failed
     * start reports onUnsupported.
     */
    private void startRecording() {
        if (!audioEnabled) {
            if (listener != null) listener.onUnsupported();
            return;
        }
        if (listener != null && !listener.checkAudioPermission()) return;
        RecordManager rm = RecordManager.getInstance();
        rm.prepareRecord();
        // The path is read after prepareRecord and before startRecord. A null path or a failed
        // start returns without stamping recordStartedAt.
        String path = rm.getRecordAbsPath();
        if (path == null || !rm.startRecord()) {
            if (listener != null) listener.onUnsupported();
            return;
        }
        // elapsedRealtime is monotonic, so changes to the wall clock do not distort the measured
        // length.
        recordStartedAt = SystemClock.elapsedRealtime();
        if (listener != null) {
            listener.onRecordStart();
            // onRecordStart always comes before onAudioFileCreated for the same recording.
            listener.onAudioFileCreated(path);
        }
    }

    private void stopRecording(boolean cancel) {
        RecordManager rm = RecordManager.getInstance();
        // When the start was refused or failed, nothing is recording, so a release produces no
        // callbacks at all.
        if (!rm.isRecording()) return;
        // For example, started at 5000 ms and released at 5600 ms gives 600, which is below the
        // minimum, so the recording is discarded.
        long duration = SystemClock.elapsedRealtime() - recordStartedAt;
        boolean discard = cancel || duration < MIN_RECORD_MILLIS;
        // The path is taken before stop so it is still at hand for onAudioRecorded.
        String path = rm.getRecordAbsPath();
        rm.stop(discard);
        if (listener != null) {
            // onRecordStop always precedes either discardRecording or onAudioRecorded.
            listener.onRecordStop();
            if (discard) {
                listener.discardRecording();
            } else {
                listener.onAudioRecorded(path, duration);
            }
        }
    }
}

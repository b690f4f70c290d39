/*
 * Builds the pad in code. Each key button calls pressKey, which plays the key's tone through the
 * listener and then sends its digit. The hide and end buttons are only created here and handed out
 * through their getters, so whoever shows the pad attaches their actions.
 */
package com.belrazo.binder.ui.call;

import android.content.Context;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import com.belrazo.binder.R;

/**
 * The dial pad shown during a call: twelve keys that send their DTMF digit (and play its tone),
 * and the buttons to hide the pad and to end the call.
 */
public class KeypadView extends LinearLayout {
    /**
     * Read left to right into a three-column grid, so the rows are 1 2 3, 4 5 6, 7 8 9 and * 0 #.
     */
    private static final String KEYS = "123456789*0#";

    public interface KeypadListener {
        void onDtmf(String dtmf);

        void onPlayTone(int tone, int durationMs);

        void onKeypadClosed();
    }

    private KeypadListener listener;
    private final Button hideButton;
    private final Button endButton;

    public KeypadView(Context context) {
        this(context, null);
    }

    public KeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(3);
        for (int i = 0; i < KEYS.length(); i++) {
            final char key = KEYS.charAt(i);
            Button button = new Button(context);
            button.setText(String.valueOf(key));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pressKey(key);
                }
            });
            grid.addView(button);
        }
        addView(grid);
        LinearLayout buttons = new LinearLayout(context);
        hideButton = new Button(context);
        // Given resource ids so the buttons can also be found with findViewById.
        hideButton.setId(R.id.hideKeypadButton);
        hideButton.setText("\u25BC");
        endButton = new Button(context);
        endButton.setId(R.id.dialpad_floating_action_button);
        endButton.setText("\u2715");
        buttons.addView(hideButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(endButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(buttons);
    }

    public void setOnKeypadListener(KeypadListener listener) {
        this.listener = listener;
    }

    public Button getHideButton() {
        return hideButton;
    }

    public Button getEndButton() {
        return endButton;
    }

    /**
     * The DTMF tone of a key.
     */
    static int toneOf(char key) {
        if (key >= '0' && key <= '9') {
            // The digit tones are consecutive constants, so '7' gives TONE_DTMF_0 + 7, which is
            // TONE_DTMF_7.
            return ToneGenerator.TONE_DTMF_0 + (key - '0');
        }
        // Every other character, '#' included, gets TONE_DTMF_P.
        return key == '*' ? ToneGenerator.TONE_DTMF_S : ToneGenerator.TONE_DTMF_P;
    }

    void pressKey(char key) {
        if (listener != null) {
            // Each press plays 150 ms of tone before the digit is sent; with no listener set, a
            // press does nothing.
            listener.onPlayTone(toneOf(key), 150);
            listener.onDtmf(String.valueOf(key));
        }
    }
}

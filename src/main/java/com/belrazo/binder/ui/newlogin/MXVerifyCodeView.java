/*
 * Wraps one number-only EditText limited to CODE_LENGTH characters and watches every text change.
 * onCodeChanged reports a full code once. It re-arms the report whenever the text drops below full
 * length, so editing a digit and retyping it reports the new code. The reported flag is the only
 * state shared by the watcher, reset and the listener call.
 */
package com.belrazo.binder.ui.newlogin;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The field for an emailed verification code: digits only, {@link #CODE_LENGTH} of them. When
 * the last digit is typed the code is handed to the {@link OnCodeFinishListener} (once per
 * code; {@link #reset()} clears it for another try).
 */
public class MXVerifyCodeView extends LinearLayout {

    public interface OnCodeFinishListener {
        void onCodeFinish(String code);
    }

    public static final int CODE_LENGTH = 6;

    private final EditText codeEdit;
    private OnCodeFinishListener listener;
    private boolean reported;

    public MXVerifyCodeView(Context context) {
        this(context, null);
    }

    public MXVerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        codeEdit = new EditText(context);
        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The length filter keeps the text at no more than CODE_LENGTH characters, so a full code
        // has exactly that length.
        codeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        codeEdit.setGravity(Gravity.CENTER);
        codeEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        codeEdit.setLetterSpacing(0.5f);
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onCodeChanged(s.toString());
            }
        });
        addView(codeEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnCodeFinishListener(OnCodeFinishListener listener) {
        this.listener = listener;
    }

    void onCodeChanged(String code) {
        // Example: 12345 re-arms the report; typing 6 gives 123456, which is reported; backspace
        // re-arms; typing 7 then reports 123457.
        if (code.length() < CODE_LENGTH) {
            reported = false;
            return;
        }
        // With no listener set, nothing is marked as reported, so a listener set later gets the
        // code on the next change.
        if (!reported && listener != null) {
            reported = true;
            listener.onCodeFinish(code);
        }
    }

    /** Clears the code (after a wrong code or a resend). */
    public void reset() {
        reported = false;
        // Clearing the text also runs the watcher with an empty string, which re-arms the report
        // as well.
        codeEdit.setText("");
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        codeEdit.setEnabled(enabled);
        // Focus is requested on enable so the user can type again at once.
        if (enabled) codeEdit.requestFocus();
    }
}

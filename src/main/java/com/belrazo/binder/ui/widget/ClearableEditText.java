package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belrazo.binder.R;

/**
 * 类似Android SearchView,提供清除按钮 <br>
 *
 * 1. When user clicks the clear button, the whole text will be deleted. <br>
 * 2. Set padding according to your own image. Otherwise the text may be mixed with clear button on EditText. <br>
 * 3. Set your own icon as the right compound drawable; otherwise the default one is used. <br>
 */
public class ClearableEditText extends android.support.v7.widget.AppCompatEditText implements View.OnTouchListener, View.OnFocusChangeListener {

    /**
     * The view registers itself as touch and focus listener and forwards events to these fields.
     * The overrides below store callers' listeners here, so the internal handling is never
     * replaced.
     */
    private OnFocusChangeListener focusListener;
    private OnTouchListener touchListener;
    private OnEventListener eventListener;
    private Drawable clearIcon;

    public void setOnEventListener(OnEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        super.setSingleLine(true);

        // Get clearIcon: which is set by user or the default one
        // Note that the clearIcon is defined on the position of Right
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(R.drawable.icon_clear);
        }
        // Set clearIcon bounds
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        // by default, make the clearIcon invisible!!!
        setClearIconVisible(false);

        // set touch listener
        super.setOnTouchListener(this);

        // set focus listener
        super.setOnFocusChangeListener(this);

        // set text change listener
        addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Changes made while unfocused neither show the icon nor reach eventListener.
                if (isFocused()) {
                    setClearIconVisible(!isBlank(s.toString()));
                    if (eventListener != null) {
                        eventListener.onTextChanged(s.toString());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Stored rather than registered, so that this view stays the real touch listener.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        this.touchListener = l;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener f) {
        this.focusListener = f;
    }

    /**
     * touchListener is called unless the touch presses the visible clearIcon.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Index 2 is the right drawable, which is non-null only while the icon is shown. A hit
        // needs x past width minus right padding minus icon width, e.g. 300 - 16 - 48 = 236.
        if (getCompoundDrawables()[2] != null && event.getAction() == MotionEvent.ACTION_DOWN) {

            boolean isInnerWidth = (event.getX() > (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()));
            if (isInnerWidth) {

                this.setText("");
                if (eventListener != null) {
                    eventListener.onClear();
                }
                // The tap is consumed, so touchListener never sees this ACTION_DOWN.
                return true;
            }
        }

        return (touchListener != null) ? touchListener.onTouch(v, event) : false;

    }

    /**
     * When input box loses focus: Hide the clearIcon. When it gains focus: Display
     * the clearIcon if the text is not blank.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if (hasFocus) {
            setClearIconVisible(!isBlank(getText().toString()));
        } else {
            setClearIconVisible(false);
        }

        if (focusListener != null) {
            focusListener.onFocusChange(v, hasFocus);
        }

    }

    /**
     * @param visible
     *            true, Display the cancel button false, hidden
     *
     */
    protected void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearIcon : null;
        // setCompoundDrawables uses each drawable's current bounds, which is why init sets
        // clearIcon's bounds once.
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1],
                right,
                getCompoundDrawables()[3]);
    }

    /**
     * check for Blank, which means '' or full of whitespace
     *
     */
    private static boolean isBlank(String string) {
        return (string == null || string.trim().length() == 0);
    }

    public interface OnEventListener {

        public void onClear();

        public void onTextChanged(String text);
    }
}

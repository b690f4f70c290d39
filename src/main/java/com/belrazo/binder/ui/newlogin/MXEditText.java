/*
 * Draws a labeled text input with two states: a collapsed hint row and an expanded content row
 * with a title and the actual EditText. Clicking the hint expands it and focuses the input; focus
 * changes go through applyColor, which sets the 1dp border and the title color and collapses back
 * to the hint when the input is unfocused and empty. Styled attributes set the colors, icons,
 * texts and password behavior at construction, and the show/hide button switches the password
 * input type. Every text change is passed on to an optional TextChangeListener.
 */
package com.belrazo.binder.ui.newlogin;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.util.ActivityUtils;

public class MXEditText extends LinearLayout implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener {
    private View rootView;
    private RelativeLayout layoutContainer;
    private LinearLayout hintLayout;
    private ImageView hintIndicatorIcon;
    private TextView hintText;
    private LinearLayout contentLayout;
    private TextView titleText;
    private TextView passwordShowButton;
    private EditText contentEditText;
    private ImageView rightIndicator;
    private Context context;
    private int normalBorderColor; // border and title color when not focused
    private int focusColor; // border and text color for focus
    /**
     * Color used by showErrorState for the border and title; like the others it comes from the
     * styled attributes and falls back to an app color.
     */
    private int errorColor;
    /**
     * Starts false, which matches the hidden password input type set in initViews.
     */
    private boolean passwordVisible;
    private boolean isPassword;
    private boolean showHintIcon;
    /**
     * Must be assigned before initViews runs, because initViews reads every setting from it.
     */
    private TypedArray attributes;
    private TextChangeListener textChangeListener;
    private TextView.OnEditorActionListener editorActionListener;

    public MXEditText(Context context) {
        super(context);
        this.context = context;
        attributes = context.obtainStyledAttributes(null, R.styleable.CustomEditText);
        initViews(context);
    }

    public MXEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        attributes = context.obtainStyledAttributes(attrs, R.styleable.CustomEditText);
        initViews(context);
    }

    public MXEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        attributes = context.obtainStyledAttributes(attrs, R.styleable.CustomEditText);
        this.context = context;
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with this view as the root attaches the layout to this view, so rootView is
        // this view itself.
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_custom_edittext, this);
        layoutContainer = (RelativeLayout) rootView.findViewById(R.id.mx_edittext_layout);
        // The numeric indexes are positions in the CustomEditText styleable array: 0 focus color,
        // 1 normal color, 2 error color, 3 show hint icon, 4 password, 5 hint text, 6 hint icon, 7
        // title, 8 show password button, 9 initial focus.
        normalBorderColor = attributes.getColor(1, BinderAppDelegate.getColor(cn.com.betalk.R.color.transaction_neutral_border));
        focusColor = attributes.getColor(0, BinderAppDelegate.getColor(cn.com.betalk.R.color.mxColorPrimary));
        errorColor = attributes.getColor(2, BinderAppDelegate.getColor(R.color.password_rule_error));
        hintLayout = (LinearLayout) rootView.findViewById(R.id.hint_layout);
        hintLayout.setOnClickListener(this);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.content_layout);
        contentLayout.setOnClickListener(this);
        hintIndicatorIcon = (ImageView) rootView.findViewById(R.id.hint_indicator_icon);
        showHintIcon = attributes.getBoolean(3, false);
        hintIndicatorIcon.setVisibility(showHintIcon ? VISIBLE : GONE);
        if (showHintIcon) {
            hintIndicatorIcon.setImageResource(attributes.getResourceId(6, 0));
        }
        hintText = (TextView) rootView.findViewById(R.id.hint_text);
        hintText.setText(attributes.getText(5));
        titleText = (TextView) rootView.findViewById(R.id.mx_edittext_title);
        titleText.setText(attributes.getText(7));
        contentEditText = (EditText) rootView.findViewById(R.id.mx_edittext_content);
        isPassword = attributes.getBoolean(4, false);
        contentEditText.setInputType(isPassword ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
        boolean isFocus = attributes.getBoolean(9, false);
        // Focus is requested before the focus listener is attached below, so this initial focus
        // does not call applyColor and the border keeps its drawable's own stroke.
        if (isFocus) {
            contentEditText.requestFocus();
            showContentLayout();
        }
        contentEditText.setOnFocusChangeListener(this);
        contentEditText.addTextChangedListener(this);
        passwordShowButton = (TextView) rootView.findViewById(R.id.content_password_show);
        passwordShowButton.setVisibility(attributes.getBoolean(8, false) ? VISIBLE : GONE);
        passwordShowButton.setOnClickListener(this);
        rightIndicator = (ImageView) rootView.findViewById(R.id.indicator_right);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Reacts only to the inner EditText; focusing gives the focus color, and losing focus
        // gives the normal color, which also collapses an empty field back to the hint.
        if (v.getId() == R.id.mx_edittext_content) {
            if (hasFocus) {
                applyColor(focusColor);
            } else {
                applyColor(normalBorderColor);
            }
        }
    }

    public void showHintLayout() {
        if (hintLayout.getVisibility() == GONE) {
            hintLayout.setVisibility(VISIBLE);
        }
        if (contentLayout.getVisibility() == VISIBLE) {
            contentLayout.setVisibility(GONE);
        }
    }

    public void showContentLayout() {
        if (contentLayout.getVisibility() == GONE) {
            contentLayout.setVisibility(VISIBLE);
        }
        if (hintLayout.getVisibility() == VISIBLE) {
            hintLayout.setVisibility(GONE);
        }
    }

    public void setIndicatorVisible(boolean isShow) {
        if (rightIndicator != null) {
            rightIndicator.setVisibility(isShow ? VISIBLE : GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.hint_layout) {
            focusInput();
            showContentLayout();
        } else if (v.getId() == R.id.content_layout) {
            focusInput();
            applyColor(focusColor);

        } else if (v.getId() == R.id.content_password_show) {
            togglePasswordVisibility();
        }


    }

    private void focusInput() {
        contentEditText.requestFocus();
        ActivityUtils.showKeyboard(context, contentEditText);
    }


    public void applyColor(int color) {
        // Empty and unfocused means there is nothing to show, so the field falls back to the hint
        // row whatever color is applied, including the error color.
        if (!contentEditText.hasFocus() && TextUtils.isEmpty(contentEditText.getText())) {
            showHintLayout();
        }
        // The container background must be a GradientDrawable, because the cast and setStroke
        // depend on it.
        GradientDrawable bgDrawable = (GradientDrawable) layoutContainer.getBackground();
        bgDrawable.setStroke(ActivityUtils.dpToPx(context, 1.0F), color);
        titleText.setTextColor(color);

    }


    private void togglePasswordVisibility() {
        if (passwordVisible) {
            passwordVisible = false;
            // The label names the next action: after hiding it reads SHOW, and after revealing it
            // reads HIDE.
            passwordShowButton.setText(BinderAppDelegate.getBrandedString(R.string.SHOW));
        } else {
            passwordVisible = true;
            passwordShowButton.setText(BinderAppDelegate.getBrandedString(R.string.HIDE));
        }
        contentEditText.setInputType(passwordVisible ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Moves the cursor back to the end of the text after the input type has changed.
        contentEditText.setSelection(contentEditText.getText().length());

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (textChangeListener != null) {
            // The listener receives the whole current text on each change, not only the changed
            // range.
            textChangeListener.onTextChanged(this, s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public String getText() {
        return contentEditText.getText().toString();
    }

    public void setOnTextChangedListener(TextChangeListener onTextChangedListener) {
        textChangeListener = onTextChangedListener;
    }

    public void requestInput() {
        if (contentEditText != null) {
            contentEditText.requestFocus();
            ActivityUtils.showKeyboard(context, contentEditText);
            showContentLayout();
        }
    }

    public void setImeOptions(int imeOptions) {
        if (contentEditText != null) {
            contentEditText.setImeOptions(imeOptions);
        }
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        editorActionListener = onEditorActionListener;
        if (contentEditText != null) {
            contentEditText.setOnEditorActionListener(editorActionListener);
        }
    }

    public void showErrorState() {
        applyColor(errorColor);
    }

    public void clearText() {
        if (contentEditText != null) {
            // Clearing goes through onTextChanged, so a listener sees an empty string. If the
            // input has no focus, no color is applied and the current row is left as it is.
            contentEditText.setText("");
            if (contentEditText.hasFocus()) {
                applyColor(focusColor);
            }
        }
    }

    /**
     * Implemented by callers that want the field and its full text after each edit; it is set
     * through setOnTextChangedListener.
     */
    public interface TextChangeListener {
        public void onTextChanged(MXEditText editText, String text);
    }
}

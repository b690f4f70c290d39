/*
 * A horizontal toolbar for editing the style of a text annotation. It offers a font picker popup,
 * bold and italic toggles, smaller and bigger size buttons, a color popup for fill and outline, an
 * alignment button that cycles through values, and a Done button. Style is kept in fields, shown
 * through the button icons and reported to the Listener on each click. setTextTagData and the
 * public setters load existing state and do not notify the listener. No click does anything until
 * setListener has been called, and the popups need the view's context to be an Activity.
 */
package com.belrazo.binder.ui.pageview.annotation.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.Space;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.annotation.model.TextTagData;

public class TextStyleSelectView extends LinearLayout implements View.OnClickListener {
    /**
     * The align button cycles through these values in this order; "center" matches the starting
     * value of align and the icon that setup gives the align button.
     */
    private static final String[] ALIGNMENTS = {"start", "center", "end"};

    /**
     * Current style state: clicks and setters change it, and the update*Icon methods copy it into
     * the button icons.
     */
    private String align = "center";
    private boolean bold = false;
    private boolean italic = false;

    /**
     * Stays 0 until setFontColor or a fill selection sets it, while setup paints the color button
     * red, so the preview and the stored value can differ until a color is set.
     */
    private int fontColor;
    /**
     * Integer.MIN_VALUE stands for no outline: the color button is deselected for it, and
     * ColorPickerPopup receives it when no outline has been chosen.
     */
    private int outlineColor = Integer.MIN_VALUE;
    private String fontName;

    /**
     * The popups are kept so that a repeat click replaces the open one instead of stacking a new
     * one, and so onDetachedFromWindow can dismiss them.
     */
    private com.coderhour.tooltip.Tooltip fontPopup;
    private com.coderhour.tooltip.Tooltip colorPopup;

    private ImageButton fontButton;
    private ImageButton boldButton;
    private ImageButton italicButton;
    private ImageButton smallButton;
    private ImageButton biggerButton;
    private ColorButton colorButton;

    private ImageButton alignButton;
    private Button doneButton;

    /**
     * Receives style changes; its methods are called only from user clicks and popup selections,
     * never from the public setters.
     */
    public interface Listener {
        void onFontChanged(String font);

        void onFontSizeDecrease();

        void onFontSizeIncrease();

        void onBoldChanged(boolean bold);

        void onItalicChanged(boolean italic);

        void onFontColorChanged(int color);

        void onOutlineColorChanged(int color);

        void onAlignChanged(String align);

        void onDone();
    }

    public TextStyleSelectView(Context context) {
        super(context);
        setup();
    }

    public TextStyleSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    /**
     * Builds an image button with the given icon and background, sends its clicks to onClick and
     * appends it, so the call order in setup fixes the left-to-right order.
     */
    private ImageButton createToolbarButton(@DrawableRes int drawableRes, @DrawableRes int bgRes, LinearLayout.LayoutParams lp) {
        ImageButton iv = new ImageButton(getContext());
        iv.setImageDrawable(ContextCompat.getDrawable(getContext(), drawableRes));
        iv.setBackgroundResource(bgRes);
        iv.setOnClickListener(this);
        addView(iv, lp);
        return iv;
    }

    /**
     * Both constructors call this. It adds the children in this order: font, bold, italic,
     * smaller, bigger, color, align, a weight-1 spacer, then Done.
     */
    public void setup() {
        setBackgroundResource(R.drawable.general_toolbar_bg);

        // The theme's selectableItemBackground is resolved once, and its resource id becomes the
        // background of every image button and of Done.
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(10, 0, 10, 0);
        lp.gravity = Gravity.CENTER_VERTICAL;
        fontButton = createToolbarButton(R.drawable.text_font, outValue.resourceId, lp);
        boldButton = createToolbarButton(R.drawable.text_font_bold, outValue.resourceId, lp);
        italicButton = createToolbarButton(R.drawable.text_font_italic, outValue.resourceId, lp);
        smallButton = createToolbarButton(R.drawable.text_font_small, outValue.resourceId, lp);
        biggerButton = createToolbarButton(R.drawable.text_font_bigger, outValue.resourceId, lp);
        colorButton = new ColorButton(getContext());
        colorButton.setFilledColor(Color.RED);
        colorButton.setOnClickListener(this);
        // The color button gets a fixed 56 by 56 size, in pixels as LayoutParams uses, instead of
        // wrap content.
        LinearLayout.LayoutParams lpForColorBtn = new LinearLayout.LayoutParams(56, 56);
        lpForColorBtn.setMargins(10, 0, 10, 0);
        lpForColorBtn.gravity = Gravity.CENTER_VERTICAL;
        addView(colorButton, lpForColorBtn);
        alignButton = createToolbarButton(R.drawable.text_center_selected, outValue.resourceId, lp);

        // Zero width with weight 1 lets the spacer take all leftover width, which pushes Done to
        // the far end.
        LinearLayout.LayoutParams spaceLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        addView(new Space(getContext()), spaceLp);

        doneButton = new Button(getContext());
        doneButton.setText(R.string.Done);
        doneButton.setOnClickListener(this);
        doneButton.setBackgroundResource(outValue.resourceId);
        addView(doneButton, lp);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Without a listener even the bold and italic toggles do nothing: their state and icons
        // stay unchanged.
        if (listener != null) {
            if (v == fontButton) {
                // Any font popup still showing is dismissed before a new one is built, so only one
                // is open at a time.
                if (fontPopup != null && fontPopup.isShowing())
                    fontPopup.dismiss();

                // Passing the current fontName lets the picker start from the font already in use.
                final FontPickerPopup popupWindowView = new FontPickerPopup(getContext(), fontName);
                fontPopup = new com.coderhour.tooltip.Tooltip(popupWindowView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                popupWindowView.setListener(new FontPickerPopup.FontPickerListener() {
                    @Override
                    public void onFontSelected(String name) {
                        Log.d("TextStyleSelectView", "onFont() called with: fontName = [" + name + "]");
                        // The field update, the notification and the dismissal happen only while a
                        // listener is still set.
                        if (listener != null) {
                            fontName = name;
                            listener.onFontChanged(fontName);
                            fontPopup.dismiss();
                        }
                    }
                });
                // show casts the context to Activity to reach the decor view; any other context
                // type throws ClassCastException.
                fontPopup.setPosition(1)
                        .setAnchor(fontButton)
                        .setDismissOnTouchOutside(true)
                        .setBackgroundColorRes(R.color.mxGray)
                        .show(((Activity) getContext()).getWindow().getDecorView());
            } else if (v == boldButton) {
                bold = !bold;
                updateBoldIcon();
                listener.onBoldChanged(bold);
            } else if (v == italicButton) {
                italic = !italic;
                updateItalicIcon();
                listener.onItalicChanged(italic);
            } else if (v == colorButton) {
                if (colorPopup != null && colorPopup.isShowing())
                    colorPopup.dismiss();

                // The popup starts from the current fill and outline; the outline may be
                // Integer.MIN_VALUE.
                final ColorPickerPopup popupWindowView = new ColorPickerPopup(getContext(), fontColor, outlineColor);
                popupWindowView.setListener(new ColorPickerPopup.ColorPickerListener() {
                    @Override
                    public void onFillColorSelected(int fontColor) {
                        // The button preview updates even without a listener, but the stored
                        // fontColor and the notification need one.
                        colorButton.setFilledColor(fontColor);
                        if (listener != null) {
                            TextStyleSelectView.this.fontColor = fontColor;
                            listener.onFontColorChanged(fontColor);
                        }
                    }

                    @Override
                    public void onOutlineColorSelected(int color) {
                        // A MIN_VALUE selection clears the outline indicator instead of drawing a
                        // stroke.
                        if (color != Integer.MIN_VALUE) {
                            colorButton.setSelected(true);
                            colorButton.setStrokeColor(color);
                        } else {
                            colorButton.setSelected(false);
                        }
                        if (listener != null) {
                            outlineColor = color;
                            listener.onOutlineColorChanged(color);
                        }
                    }
                });

                colorPopup = new com.coderhour.tooltip.Tooltip(popupWindowView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                        .setPosition(4)
                        .setAnchor(colorButton)
                        .setDismissOnTouchOutside(true)
                        .setBackgroundColorRes(R.color.mxGray);
                colorPopup.show(((Activity) getContext()).getWindow().getDecorView());
            } else if (v == alignButton) {
                // indexOf gives the current position, or -1 for a value not in ALIGNMENTS. For
                // example, "center" is 1 and becomes 2, "end"; "end" wraps to 0, "start"; an
                // unknown value gives -1 and becomes 0, "start".
                int index = org.apache.commons.lang3.ArrayUtils.indexOf(ALIGNMENTS, align);
                index = (index == ALIGNMENTS.length - 1 ? 0 : index + 1);
                align = ALIGNMENTS[index];

                updateAlignIcon();
                listener.onAlignChanged(align);
            } else if (v == doneButton) {
                listener.onDone();
            } else if (v == smallButton) {
                listener.onFontSizeDecrease();
            } else if (v == biggerButton) {
                listener.onFontSizeIncrease();
            }
        }
    }

    private void updateBoldIcon() {
        boldButton.setImageDrawable(ContextCompat.getDrawable(getContext(), bold ? R.drawable.text_font_bold_selected : R.drawable.text_font_bold));
    }

    private void updateItalicIcon() {
        italicButton.setImageDrawable(ContextCompat.getDrawable(getContext(), italic ? R.drawable.text_font_italic_selected : R.drawable.text_font_italic));
    }

    /**
     * Chooses the icon case-insensitively; anything other than start or end, null included, shows
     * the centered icon.
     */
    private void updateAlignIcon() {
        @DrawableRes int res = R.drawable.text_center_selected;
        if ("start".equalsIgnoreCase(align)) {
            res = R.drawable.text_left_selected;
        } else if ("end".equalsIgnoreCase(align)) {
            res = R.drawable.text_right_selected;
        }
        alignButton.setImageDrawable(ContextCompat.getDrawable(getContext(), res));
    }

    /**
     * These setters change state and icons only; they never call the listener.
     */
    public void setBold(boolean bold) {
        this.bold = bold;
        updateBoldIcon();
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
        updateItalicIcon();
    }

    public void setAlign(String align) {
        this.align = align;
        updateAlignIcon();
    }

    /**
     * colorButton always exists here, because both constructors run setup first.
     */
    public void setFontColor(int color) {
        this.fontColor = color;
        colorButton.setFilledColor(fontColor);
    }

    public void setOutlineColor(int color) {
        outlineColor = color;
        if (outlineColor != Integer.MIN_VALUE) {
            colorButton.setSelected(true);
            colorButton.setStrokeColor(outlineColor);
        } else {
            colorButton.setSelected(false);
        }
    }

    /**
     * The font has no icon; the stored name is used only to seed the picker when it opens.
     */
    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    /**
     * tag.outlineColor is nullable; when it is null, the current outline state stays as it was.
     */
    public void setTextTagData(TextTagData tag) {
        setBold(tag.bold);
        setItalic(tag.italic);
        setAlign(tag.align);
        setFontName(tag.fontName);
        setFontColor(tag.fontColor);
        if (tag.outlineColor != null)
            setOutlineColor(tag.outlineColor);
    }

    /**
     * GONE takes the button out of the layout, so the spacer absorbs its width.
     */
    public void hideAlignButton() {
        alignButton.setVisibility(GONE);
    }

    /**
     * Any open popup is dismissed when the toolbar leaves the window, so none outlives its anchor.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (fontPopup != null && fontPopup.isShowing()) {
            fontPopup.dismiss();
        }
        if (colorPopup != null && colorPopup.isShowing()) {
            colorPopup.dismiss();
        }
    }
}

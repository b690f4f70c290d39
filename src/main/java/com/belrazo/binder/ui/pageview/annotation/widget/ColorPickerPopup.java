/*
 * Builds two rows of swatches from AnnotationColors.COLORS, one for the text colour and one for
 * the outline colour. The outline row has an extra "none" cell first. Each swatch starts selected
 * when it equals the colour passed in. A tap marks that swatch alone in its row and then reports
 * the colour to the listener, or NO_OUTLINE for the "none" cell.
 */
package com.belrazo.binder.ui.pageview.annotation.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.annotation.model.AnnotationColors;

/**
 * The content of the text-colour popup: a row of text colours and a row of outline colours,
 * the latter starting with "none" (reported as {@link #NO_OUTLINE}). The current choices are
 * marked.
 */
public class ColorPickerPopup extends LinearLayout {

    public interface ColorPickerListener {
        void onFillColorSelected(int color);

        void onOutlineColorSelected(int color);
    }

    /** The outline value meaning "no outline". */
    public static final int NO_OUTLINE = Integer.MIN_VALUE;

    private ColorPickerListener listener;
    private final LinearLayout fillRow;
    private final LinearLayout outlineRow;

    public ColorPickerPopup(Context context, int fontColor, int outlineColor) {
        super(context);
        setOrientation(VERTICAL);
        int pad = dp(8);
        setPadding(pad, pad, pad, pad);
        fillRow = new LinearLayout(context);
        outlineRow = new LinearLayout(context);
        addView(fillRow);
        addView(outlineRow);

        // The "none" cell is the first child of outlineRow, so select clears it along with the
        // swatches.
        TextView none = new TextView(context);
        none.setText("\u2205");
        none.setGravity(Gravity.CENTER);
        none.setTextColor(Color.WHITE);
        // It starts marked only when the current outline is NO_OUTLINE.
        none.setSelected(outlineColor == NO_OUTLINE);
        none.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select(outlineRow, v);
                if (listener != null) listener.onOutlineColorSelected(NO_OUTLINE);
            }
        });
        outlineRow.addView(none, new LayoutParams(dp(32), dp(32)));

        for (final int color : AnnotationColors.COLORS) {
            // Each colour gets a swatch in each row at the same index. A colour that matches the
            // text colour and the outline colour is marked in both rows.
            fillRow.addView(swatch(color, color == fontColor, false), new LayoutParams(dp(32), dp(32)));
            outlineRow.addView(swatch(color, color == outlineColor, true), new LayoutParams(dp(32), dp(32)));
        }
    }

    public void setListener(ColorPickerListener listener) {
        this.listener = listener;
    }

    private View swatch(final int color, boolean selected, final boolean outline) {
        ColorButton b = new ColorButton(getContext());
        b.setFilledColor(color);
        // The white ring is what shows a swatch as selected.
        b.setStrokeColor(Color.WHITE);
        b.setSelected(selected);
        b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mark moves before the listener is called, so it changes even when no
                // listener is set.
                select(outline ? outlineRow : fillRow, v);
                if (listener == null) return;
                if (outline) {
                    listener.onOutlineColorSelected(color);
                } else {
                    listener.onFillColorSelected(color);
                }
            }
        });
        return b;
    }

    /**
     * Marks exactly the chosen child of the row and unmarks all the others.
     */
    private static void select(LinearLayout row, View chosen) {
        for (int i = 0; i < row.getChildCount(); i++) {
            row.getChildAt(i).setSelected(row.getChildAt(i) == chosen);
        }
    }

    private int dp(int v) {
        // Rounds to the nearest pixel. For example, dp(8) at density 1.5 gives 12.5, which becomes
        // 12.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}

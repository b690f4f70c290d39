/*
 * Lists each family in FONTS as a row drawn in its own typeface. The row whose name equals the
 * current font starts selected, and a tap reports that family name to the listener.
 */
package com.belrazo.binder.ui.pageview.annotation.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The content of the font popup: the font families a text annotation can use, each shown in its
 * own face; the current one is marked.
 */
public class FontPickerPopup extends LinearLayout {

    public interface FontPickerListener {
        void onFontSelected(String fontName);
    }

    /** The font family names offered, as Typeface.create understands them. */
    static final String[] FONTS = {"sans-serif", "serif", "monospace", "sans-serif-condensed",
            "sans-serif-light", "casual", "cursive"};

    private FontPickerListener listener;

    public FontPickerPopup(Context context, String currentFont) {
        super(context);
        setOrientation(VERTICAL);
        // 12 dp, which gives 24 px at density 2. Rows get the full value left and right and half
        // of it above and below.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        for (final String name : FONTS) {
            TextView item = new TextView(context);
            item.setText(name);
            item.setTypeface(Typeface.create(name, Typeface.NORMAL));
            item.setPadding(pad, pad / 2, pad, pad / 2);
            // TextUtils.equals accepts null, so a null current font leaves every row unmarked.
            item.setSelected(TextUtils.equals(name, currentFont));
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap only informs the listener. The selected marks are not moved here.
                    if (listener != null) listener.onFontSelected(name);
                }
            });
            addView(item);
        }
    }

    public void setListener(FontPickerListener listener) {
        this.listener = listener;
    }
}

/*
 * Auto-complete text field for @-mentions. Filtering runs only on the text from the last '@'
 * onward, and a chosen suggestion replaces that fragment instead of the whole text. A listener
 * registered with setOnAutoMentionedListener is told each mention filter before the adapter
 * filters.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

public class AutoMentionedTextView extends android.support.v7.widget.AppCompatAutoCompleteTextView {

    private OnAutoMentionedListener listener;

    public AutoMentionedTextView(Context context) {
        super(context);
        init();
    }

    public AutoMentionedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoMentionedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setOnAutoMentionedListener(OnAutoMentionedListener listener) {
        this.listener = listener;
    }

    private void init() {
    }

    @Override
    protected void replaceText(CharSequence text) {

        Log.d("AutoMentionedTextView", " replaceText(), " + text);

        String t = super.getText().toString();
        // Text after the last '@' is replaced by the trimmed suggestion plus a space, e.g. "hi
        // @jo" with "John" becomes "hi @John ". Without an '@', or with an empty suggestion, the
        // default replacement runs.
        int index = t.lastIndexOf('@');
        if (index != -1 && !TextUtils.isEmpty(text)) {
            t = t.substring(0, index);
            super.replaceText(String.format("%s@%s ", t, text.toString().trim()));
        } else {
            super.replaceText(text);
        }

    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        Log.d("AutoMentionedTextView", "performFiltering(), text = " + text + ", keyCode = " + keyCode);
        // filter only on the text starting at the last '@'
        String t = text.toString();
        // The filter string keeps the '@', e.g. "hi @jo" filters on "@jo"; text with no '@' closes
        // the drop-down instead of filtering.
        int index = t.lastIndexOf('@');
        if (index != -1) {
            String filterString = t.substring(index);

            if (listener != null) {
                listener.onMentionFilter(filterString);
            }
            super.performFiltering(filterString, keyCode);
        } else {
            dismissDropDown();
        }
    }

    public interface OnAutoMentionedListener {
        void onMentionFilter(CharSequence constraint);
    }
}

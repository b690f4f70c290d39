/*
 * Handles '@' mentions in an auto-complete text field. performFiltering filters the suggestions on
 * the text from the last '@' on. replaceText puts the chosen suggestion back in place of that
 * text. onKeyDown reports the delete key before the field handles it.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * Message input that completes mentions: typing '@' filters the adapter on the text from the
 * last '@', and choosing a suggestion replaces that text with "@name ". It also reports the
 * delete key, so a screen can react to delete on an empty input.
 */
public class EmojiconAutoMentionedTextView extends AppCompatAutoCompleteTextView {

    /**
     * Hears the mention completion; override what is needed.
     */
    public static class OnAutoMentionedListener {
        /**
         * A suggestion was chosen; mention is its text.
         */
        public void onAutoMentioned(CharSequence mention) {
        }

        /**
         * The text from the last '@' on, which the suggestions are filtered by.
         */
        public void onMentionFilter(CharSequence filter) {
        }
    }

    public static class OnDelKeyEventListener {
        public void onDelKeyEvent() {
        }
    }

    private OnAutoMentionedListener mentionListener;
    private OnDelKeyEventListener delKeyListener;

    public EmojiconAutoMentionedTextView(Context context) {
        super(context);
    }

    public EmojiconAutoMentionedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconAutoMentionedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnAutoMentionedListener(OnAutoMentionedListener listener) {
        this.mentionListener = listener;
    }

    public void setDelKeyEventListener(OnDelKeyEventListener listener) {
        this.delKeyListener = listener;
    }

    @Override
    protected void replaceText(CharSequence text) {
        String current = getText().toString();
        // The last '@' anywhere in the text is used, not the one nearest the caret.
        int index = current.lastIndexOf('@');
        // With no '@', or an empty suggestion, the default replacement applies.
        if (index == -1 || text == null || text.length() == 0) {
            super.replaceText(text);
            return;
        }
        String mention = text.toString().trim();
        // Everything from the last '@' on is replaced. For "hi @jo" and suggestion " John ", the
        // text becomes "hi @John ", and the trailing space ends the mention.
        super.replaceText(current.substring(0, index) + "@" + mention + " ");
        if (mentionListener != null) {
            mentionListener.onAutoMentioned(mention);
        }
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        String t = text.toString();
        int index = t.lastIndexOf('@');
        // Text without '@' shows no suggestions at all.
        if (index == -1) {
            dismissDropDown();
            return;
        }
        // The filter keeps the '@' itself. For "hi @jo", the filter is "@jo", and that is what the
        // adapter's filter receives.
        String filter = t.substring(index);
        if (mentionListener != null) {
            mentionListener.onMentionFilter(filter);
        }
        super.performFiltering(filter, keyCode);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && delKeyListener != null) {
            // The listener runs before super handles the key, so the text it sees still holds the
            // character about to be deleted, or is already empty.
            delKeyListener.onDelKeyEvent();
        }
        return super.onKeyDown(keyCode, event);
    }
}

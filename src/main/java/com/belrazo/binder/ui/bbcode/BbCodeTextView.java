/*
 * Shows a BbCodeText in an emoji-capable text view. On the way in it can highlight mentions, and
 * it swaps a trailing edit marker for the edited label. The highlight choice is fixed when the
 * view is built.
 */
package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.belrazo.binder.ui.util.EditedLabel;
import com.belrazo.binder.ui.util.MentionHighlighter;
import com.belrazo.binder.ui.widget.emoji.EmojiconTextView;

public class BbCodeTextView extends EmojiconTextView {
    public int flags;

    /*
     * whether to highlight mentions of the current user, true by default
     */
    private boolean highlightMention = true;

    public BbCodeTextView(Context context, boolean isNeedHighLightMentionMe) {
        super(context);
        highlightMention = isNeedHighLightMentionMe;
    }

    /**
     * Works on the caller's object itself: span is the same BbCodeText, so highlighting and marker
     * removal change the passed text.
     */
    public void setTextWithFormula(BbCodeText textWithFormula) {
        SpannableStringBuilder span = textWithFormula;
        if (highlightMention) {
            MentionHighlighter.highlightMentionsInBuilder(span);
        }
        // The marker is 18 characters long. The replace removes that many characters from the end
        // of the text, so this relies on the marker being the last thing in it.
        if (span.toString().contains("~!@#_EDIT_TAG_~!@#")) {
            span.replace(span.length() - "~!@#_EDIT_TAG_~!@#".length(), span.length(), "");
            setText(EditedLabel.appendEditedLabel(span));
        } else {
            setText(span);
        }
    }
}

/*
 * An editable spannable text that also keeps a growing list of tag records, each holding a content
 * string and two index ranges. Callers append records through addTag and read them back through
 * getTags; the public flags and edited fields are stored here but never read in this class.
 */
package com.belrazo.binder.ui.bbcode;

import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.List;

public class BbCodeText extends SpannableStringBuilder {
    public int flags;
    public boolean edited = false;

    /**
     * Starts empty, and entries are only appended: nothing here removes or reorders them.
     */
    private List<BbCodeTag> tags = new ArrayList<>();

    public BbCodeText(CharSequence chars) {
        super(chars);
    }

    public void addTag(int start, int end, String content, int contentStart, int contentEnd) {
        BbCodeTag tag = new BbCodeTag(start, end, content, contentStart, contentEnd);
        tags.add(tag);
    }

    /**
     * Returns the live list rather than a copy, so changes made by a caller change this text's
     * tags.
     */
    public List<BbCodeTag> getTags() {
        return tags;
    }

    public static class BbCodeTag {
        public int start;
        public int end;
        public String content;
        public int contentStart;
        public int contentEnd;

        public BbCodeTag(int start, int end, String content, int contentStart, int contentEnd) {
            this.start = start;
            this.end = end;
            this.content = content;
            this.contentStart = contentStart;
            this.contentEnd = contentEnd;
        }
    }

}

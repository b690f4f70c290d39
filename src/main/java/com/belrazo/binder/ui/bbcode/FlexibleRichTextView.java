/*
 * Turns a BBCode string into a vertical stack of child views. setText splits the normalized text
 * on block tags: each stretch of inline text becomes a BbCodeTextView styled through toSpanned,
 * while images, buttons and quotes get their own children in document order. Most style fields are
 * read only when a child is made, so setters reach existing children only where they loop over
 * them. All children report taps to one shared listener and long presses to the shared longClicks
 * handler. The linkTapped flag is shared by LinkSpan and the text click listener so that a link
 * tap is not reported twice.
 */
package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.bumptech.glide.Glide;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows BBCode message text. Inline tags (b, i, u, s, color, url, list items) become styled
 * text; [img]…[/img] becomes an image, [button=link]label[/button] a button (see addButton) and
 * [quote]…[/quote] an indented block, each laid out below the text before it. Taps and long
 * presses are reported to the {@link ViewClickListener}.
 */
public class FlexibleRichTextView extends LinearLayout {

    /**
     * addButton acts only on BUTTON_STYLE_TEXT, so this style and the flow style keep the look
     * BbCodeStateButton gives itself.
     */
    public static final int DEFAULT_BUTTON_STYLE = 0;
    /**
     * Buttons drawn as plain link-coloured text
     */
    public static final int BUTTON_STYLE_TEXT = 1;
    /**
     * Buttons of the flow (to-do, meet) detail screens
     */
    public static final int BUTTON_STYLE_FLOW = 2;

    /**
     * There is one alternative per block kind. Group 1 is the attribute text after img, and group
     * 2 is its URL of at least one character. Groups 3 and 4 are a button's link and label, and
     * group 5 is a quote's body, with or without =name. Lazy bodies stop at the first closing tag,
     * so in [quote]a[quote]b[/quote]c[/quote] the quote ends after b and "c[/quote]" stays plain
     * text.
     */
    private static final Pattern BLOCK = Pattern.compile(
            "\\[img([^\\]]*)\\]([\\s\\S]+?)\\[/img\\]"
                    + "|\\[button=([^\\]]+)\\]([\\s\\S]*?)\\[/button\\]"
                    + "|\\[quote(?:=[^\\]]*)?\\]([\\s\\S]*?)\\[/quote\\]",
            Pattern.CASE_INSENSITIVE);
    /**
     * Finds name="value" pairs that follow whitespace, e.g. ' type="bot_postback"' gives type and
     * bot_postback; a value cannot hold a double quote.
     */
    private static final Pattern BUTTON_ATTRIBUTE = Pattern.compile("\\s(\\w+)=\"([^\"]*)\"");

    /**
     * Receives the taps on the content; override what is needed.
     */
    public static class ViewClickListener {
        /**
         * Any tap on the content, before the more specific callback.
         */
        public void onViewClick(View view) {
        }

        /**
         * A tap on the text outside links.
         */
        public void onTextClick(View view) {
        }

        /**
         * A press on the content that ended without a tap.
         */
        public void onViewClickCancelled(View view) {
        }

        /**
         * An image was tapped; its tag holds the image URL.
         */
        public void onImageClick(ImageView view) {
        }

        /**
         * A [button] was tapped; its tag holds the button's link.
         */
        public void onButtonClick(View view) {
        }

        public void onAttachmentClick(BBCodeAttachment attachment) {
        }

        /**
         * @return true when the long press is handled, false to pass it to the view's own
         * long-click listener
         */
        public boolean onViewLongClick(View view) {
            return false;
        }
    }

    /**
     * May stay null; every callback path checks it before calling.
     */
    private ViewClickListener listener;
    private int textColor = Color.BLACK;
    private int linkTextColor = Color.BLUE;
    private int buttonStyle = DEFAULT_BUTTON_STYLE;
    private boolean imgClickable;
    private boolean linkClickable = true;
    private boolean highlightMentionMe = true;
    /**
     * No limit by default; copied into each text child when it is made.
     */
    private int maxLines = Integer.MAX_VALUE;
    /**
     * Zero or below, as in the default -1, leaves new text children without a max width (see
     * addText).
     */
    private int maxWidth = -1;
    /**
     * Null keeps the TextView's own default for new children.
     */
    private TextUtils.TruncateAt ellipsize;
    /**
     * Set by a link tap, so the click that follows it is not also reported as a text tap.
     */
    private boolean linkTapped;

    public FlexibleRichTextView(Context context) {
        this(context, null);
    }

    public FlexibleRichTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnViewClickListener(ViewClickListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the color for children made later and recolours the current text children; buttons
     * and images keep their colors.
     */
    public void setTextColor(int color) {
        this.textColor = color;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof BbCodeTextView) {
                ((TextView) getChildAt(i)).setTextColor(color);
            }
        }
    }

    /**
     * Read only while text and buttons are built, so existing links and buttons keep their old
     * color until the next setText.
     */
    public void setLinkTextColor(int color) {
        this.linkTextColor = color;
    }

    /**
     * Read only in addButton, so it affects buttons made by the next setText.
     */
    public void setButtonStyle(int style) {
        this.buttonStyle = style;
    }

    /**
     * Read when an image is tapped, so it also applies to images already shown.
     */
    public void setImgClickable(boolean clickable) {
        this.imgClickable = clickable;
    }

    /**
     * Read while text is built, both for LinkSpans and for the movement method, so it applies from
     * the next setText.
     */
    public void setLinkClickable(boolean clickable) {
        this.linkClickable = clickable;
    }

    /**
     * Passed to each BbCodeTextView's constructor, so it applies from the next setText.
     */
    public void setNeedHighLightMentionMe(boolean highlight) {
        this.highlightMentionMe = highlight;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof BbCodeTextView) {
                ((TextView) getChildAt(i)).setMaxLines(maxLines);
            }
        }
    }

    public void setEllipsize(TextUtils.TruncateAt where) {
        this.ellipsize = where;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof BbCodeTextView) {
                ((TextView) getChildAt(i)).setEllipsize(where);
            }
        }
    }

    /**
     * Unlike the other setters, this reaches every current child that is a TextView of any kind;
     * only text children made later read the stored value.
     */
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof TextView) {
                ((TextView) getChildAt(i)).setMaxWidth(maxWidth);
            }
        }
    }

    /**
     * Sets the layout's own minimum width; the children are not touched.
     */
    public void setMinWidth(int minWidth) {
        setMinimumWidth(minWidth);
    }

    /**
     * Replaces the content with the given BBCode; null shows nothing.
     */
    public void setText(String bbcode) {
        // Old children are removed first, so a null or empty string leaves the view blank.
        removeAllViews();
        if (TextUtils.isEmpty(bbcode)) {
            return;
        }
        // Block tags are matched on the normalized text, after the URL rules and list
        // normalization have run.
        String text = normalize(bbcode);
        Matcher m = BLOCK.matcher(text);
        // End of the previous block; the text between two blocks becomes its own text child.
        int last = 0;
        while (m.find()) {
            // The text before this block; addText skips it when it is only whitespace.
            addText(text.substring(last, m.start()), false);
            // Only one alternative matches, so the first non-null group tells which one: group 2
            // means an image, group 3 a button, and anything else a quote.
            if (m.group(2) != null) {
                addImage(m.group(2).trim());
            } else if (m.group(3) != null) {
                // For example, "[button=go ]OK[/button]" gives the link "go" and the label "OK";
                // the label may be empty.
                addButton(m.group(3).trim(), m.group(4));
            } else {
                addText(m.group(5), true);
            }
            last = m.end();
        }
        // The text after the last block, or the whole text when no block matched.
        addText(text.substring(last), false);
    }

    /**
     * Applies each regex from BbCodeUtils.getUrlRules in the map's iteration order, with the key
     * as the pattern and the value as the replacement, then passes the result to
     * BbCodeUtils.normalizeLists.
     */
    static String normalize(String bbcode) {
        String text = bbcode;
        for (Map.Entry<String, String> rule : BbCodeUtils.getUrlRules().entrySet()) {
            text = text.replaceAll(rule.getKey(), rule.getValue());
        }
        return BbCodeUtils.normalizeLists(text);
    }

    /**
     * Inline BBCode to styled text: the text is HTML-escaped, the tags become HTML and
     * Html.fromHtml builds the spans.
     */
    static Spanned toSpanned(String bbcode) {
        // Escaping runs first so that user text such as < or & is not read as HTML; square
        // brackets are not escaped, so the BBCode tags survive for the steps below.
        String html = TextUtils.htmlEncode(bbcode);
        // [b], [/i] and the like map straight to HTML tags of the same name; $1 carries the slash
        // of a closing tag.
        html = html.replaceAll("(?i)\\[(/?)(b|i|u)\\]", "<$1$2>");
        html = html.replaceAll("(?i)\\[s\\]", "<strike>").replaceAll("(?i)\\[/s\\]", "</strike>");
        // A colour name or value, with or without #, becomes a font color; e.g. [color=red] gives
        // <font color="red">.
        html = html.replaceAll("(?i)\\[color=(#?\\w+)\\]", "<font color=\"$1\">").replaceAll("(?i)\\[/color\\]", "</font>");
        html = html.replaceAll("(?i)\\[url=([^\\]]+)\\]", "<a href=\"$1\">").replaceAll("(?i)\\[/url\\]", "</a>");
        // Each list item becomes a bullet and ends with a line break, which a later step turns
        // into <br>.
        html = html.replaceAll("(?i)\\[li\\]", "&#8226; ").replaceAll("(?i)\\[/li\\]", "\n");
        // Tags with no inline form here are dropped and their inner text is kept.
        html = html.replaceAll("(?i)\\[/?(list|ul|ol|size[^\\]]*|center|left|right|code)\\]", "");
        // HTML collapses raw line breaks, so each one must become <br> to survive Html.fromHtml.
        html = html.replace("\n", "<br>");
        return Html.fromHtml(html);
    }

    private void addText(String bbcode, boolean quote) {
        // Whitespace-only stretches, such as the newline between two blocks, make no child.
        if (bbcode.trim().isEmpty()) {
            return;
        }
        // A mutable copy, so the link spans can be swapped below.
        SpannableStringBuilder spans = new SpannableStringBuilder(toSpanned(bbcode));
        // Every [url] link is recoloured with linkTextColor. When links are clickable it also gets
        // a LinkSpan over the same range; otherwise it keeps only the color and does nothing when
        // tapped.
        for (URLSpan url : spans.getSpans(0, spans.length(), URLSpan.class)) {
            int start = spans.getSpanStart(url);
            int end = spans.getSpanEnd(url);
            spans.removeSpan(url);
            spans.setSpan(new ForegroundColorSpan(linkTextColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (linkClickable) {
                spans.setSpan(new LinkSpan(url.getURL()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (quote) {
            // 10 dp, e.g. 30 px at density 3.0.
            int margin = (int) (10 * getResources().getDisplayMetrics().density);
            // A paragraph span over the whole quote indents every line of it, not only the first.
            spans.setSpan(new LeadingMarginSpan.Standard(margin), 0, spans.length(), Spannable.SPAN_PARAGRAPH);
        }
        // highlightMentionMe is fixed when the view is constructed.
        final BbCodeTextView tv = new BbCodeTextView(getContext(), highlightMentionMe);
        tv.setTextColor(textColor);
        tv.setMaxLines(maxLines);
        if (ellipsize != null) {
            tv.setEllipsize(ellipsize);
        }
        // Only a positive width is applied; the default -1 leaves the TextView's own setting.
        if (maxWidth > 0) {
            tv.setMaxWidth(maxWidth);
        }
        tv.setTextWithFormula(new BbCodeText(spans));
        // LinkMovementMethod is what delivers touches on the text to the LinkSpans.
        if (linkClickable) {
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A link tap sets linkTapped before this click arrives, so that tap is not also
                // reported as a text tap; the flag is cleared either way for the next tap.
                if (listener != null && !linkTapped) {
                    listener.onViewClick(v);
                    listener.onTextClick(v);
                }
                linkTapped = false;
            }
        });
        // A long press goes to the listener first, then to this layout's own long-click listener.
        tv.setOnLongClickListener(longClicks);
        addView(tv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private void addImage(String url) {
        final BbCodeImageView iv = new BbCodeImageView(getContext());
        // The tag carries the URL that onImageClick reads.
        iv.setTag(url);
        // The view resizes to the image's aspect ratio, and the image is drawn from the top-left
        // corner.
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_START);
        iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // imgClickable is checked at tap time; with it false, taps on images report
                // nothing.
                if (imgClickable && listener != null) {
                    listener.onViewClick(v);
                    listener.onImageClick(iv);
                }
            }
        });
        iv.setOnLongClickListener(longClicks);
        addView(iv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Loaded through the application context, so the request is not tied to an activity's
        // lifecycle; the view fills in whenever the image arrives.
        Glide.with(getContext().getApplicationContext()).load(url).into(iv);
    }

    /**
     * A button's action: [button=value type="bot_postback" reply_message="..."]label[/button]. The
     * tag keys 1 to 4 carry its type, value, reply message (the label when none is given) and
     * label, which the chat reads when it is tapped.
     */
    private void addButton(String action, String label) {
        Matcher attr = BUTTON_ATTRIBUTE.matcher(action);
        // The link is the text before the first attribute, e.g. 'go type="x"' gives go; with no
        // attributes the whole action is the link.
        String link = attr.find() ? action.substring(0, attr.start()).trim() : action;
        Map<String, String> attributes = new java.util.HashMap<>();
        // reset rewinds the matcher used above so that every attribute is collected; a repeated
        // name keeps its last value.
        for (attr.reset(); attr.find(); ) {
            attributes.put(attr.group(1), attr.group(2));
        }
        // The label goes through toSpanned, so inline tags style the button text, while text keeps
        // only its trimmed plain characters.
        Spanned shown = toSpanned(label);
        String text = shown.toString().trim();
        BbCodeStateButton button = new BbCodeStateButton(getContext());
        button.setText(shown);
        button.setTag(link);
        // Null when the button has no type attribute.
        button.setTag(R.id.tag_key_1, attributes.get("type"));
        button.setTag(R.id.tag_key_2, link);
        // For example, "[button=go][b]Yes[/b][/button]" has no reply_message, so its reply is
        // "Yes".
        button.setTag(R.id.tag_key_3, attributes.containsKey("reply_message") ? attributes.get("reply_message") : text);
        button.setTag(R.id.tag_key_4, text);
        // Keeps the label's case as written.
        button.setAllCaps(false);
        if (buttonStyle == BUTTON_STYLE_TEXT) {
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setTextColor(linkTextColor);
        }
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onViewClick(v);
                    listener.onButtonClick(v);
                }
            }
        });
        button.setOnLongClickListener(longClicks);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Long presses on the parts go to the listener first and, unless it handles them, to the
     * long-click listener set on this view.
     */
    private final OnLongClickListener longClicks = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (listener != null && listener.onViewLongClick(v)) {
                return true;
            }
            // Passes the long press to this layout's own long-click listener, so a long press on
            // any child counts as one on the whole view.
            return performLongClick();
        }
    };

    /**
     * Opens a link the usual way and keeps the tap from also counting as a text tap.
     */
    private class LinkSpan extends ClickableSpan {
        private final String url;

        LinkSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            // Set before the link opens so that the text click listener skips its text-tap report.
            linkTapped = true;
            // Delegates to URLSpan, which starts a view intent for the URL.
            new URLSpan(url).onClick(widget);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Removes the underline that ClickableSpan draws by default.
            ds.setUnderlineText(false);
        }
    }
}

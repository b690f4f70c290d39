/*
 * Shows quoted BBCode text as a selectable, left-indented TextView placed inside the FrameLayout
 * that must be this layout's first child. Both init and setTokens do their work in posted
 * runnables, which run in the order they were posted, so the TextView built in init already exists
 * when the setTokens runnable fills it. setTextColor only stores a value that the setTokens
 * runnable reads, so a color must be set before that runnable runs to take effect. inflate2
 * creates an instance from a layout resource and records which layout it came from.
 */
package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.util.ActivityUtils;

import java.util.List;

public class QuoteView extends LinearLayout {
    TextView contentView;
    Context context;
    List<BBCodeParser.Token> tokens;
    int buttonId;

    private int textColor = 0;

    int layoutId;

    public QuoteView(Context context) {
        super(context);
        init(context, null);
    }

    public QuoteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.QuoteView, 0, 0
        );

        try {
            // Falls back to -1 when the buttonId attribute is absent; the finally block recycles
            // the TypedArray even if reading throws.
            buttonId = a.getResourceId(R.styleable.QuoteView_buttonId, -1);
        } finally {
            a.recycle();
        }
        init(context, null);
    }

    public QuoteView(Context context, List<BBCodeAttachment> attachments) {
        super(context);
        init(context, attachments);
    }

    /**
     * Inflates with attachToRoot false, so the parent supplies only layout params and the caller
     * must add the view itself.
     */
    static QuoteView inflate2(ViewGroup parent, int layoutId){

        QuoteView quoteView = (QuoteView) LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        quoteView.layoutId = layoutId;
        return quoteView;
    }

    private void init(final Context context, List<BBCodeAttachment> attachmentList){
        // Children declared in layout XML are added only after the constructor returns, so the
        // work is posted until getChildAt(0) can find them; a first child that is not a
        // FrameLayout fails at the cast, and having no child fails at addView.
        post(new Runnable() {
            @Override
            public void run() {
                QuoteView.this.context = context;
                contentView = new TextView(context);
                LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                contentView.setLayoutParams(contentParams);
                contentView.setTextIsSelectable(true);
                contentView.setVisibility(View.VISIBLE);

                FrameLayout rootView = (FrameLayout) QuoteView.this.getChildAt(0);
                rootView.addView(contentView);
            }
        });
    }

    public void setTokens(final List<BBCodeParser.Token> tokens) {
        post(new Runnable() {
            @Override
            public void run() {
                QuoteView.this.tokens = tokens;
                String content = BBCodeParser.Token.toText(tokens);
                SpannableString spannableString = new SpannableString(content);
                // Converts 10 dp to pixels, e.g. at density 2.0 the margin is 20 px.
                int margin = (int) (10 * ActivityUtils.getDensity(context));
                LeadingMarginSpan span =  new LeadingMarginSpan.Standard(margin);
                // SPAN_PARAGRAPH over the whole text indents every paragraph of the quote, not
                // only the first line.
                spannableString.setSpan(span, 0 , spannableString.length(), Spannable.SPAN_PARAGRAPH);
                contentView.setText(spannableString);
                contentView.setEllipsize(TextUtils.TruncateAt.END);
                // 0 means no color was set, so the TextView keeps its default color in that case.
                if (textColor != 0)
                    contentView.setTextColor(textColor);
            }
        });
    }

    public void setTextColor(int textColor) {
        // Read later by the setTokens runnable; it does not recolor text that has already been
        // set.
        this.textColor = textColor;
    }


}

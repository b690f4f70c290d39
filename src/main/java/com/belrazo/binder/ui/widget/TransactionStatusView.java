/*
 * Text view driven by setStatus, which copies the text field of a status object and shows or hides
 * the view depending on whether that text is empty.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import org.json.JSONObject;

/**
 * Shows a transaction's display status (its "text"); hidden while there is none.
 */
public class TransactionStatusView extends AppCompatTextView {

    public TransactionStatusView(Context context) {
        super(context);
    }

    public TransactionStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStatus(JSONObject status) {
        // optString gives an empty string when the key is absent, so a null status and a missing
        // text both end up GONE.
        String text = status != null ? status.optString("text") : "";
        setText(text);
        setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }
}

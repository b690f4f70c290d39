/*
 * A preference row that shows a progress bar with right-aligned text and an optional unit label.
 * The setters store values and call notifyChanged. The next bind then copies them into the views,
 * so a value set before the row is shown still appears.
 */
package com.belrazo.binder.ui.billing;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.widget.InvertedTextProgressbar;

public class ProgressPreference extends Preference {
    private InvertedTextProgressbar progressBar;
    private TextView unitView;

    /**
     * Used as the bar's maximum; the minimum is always 0.
     */
    private long total;
    private long progress;
    /**
     * 0 means no unit label.
     */
    private int unitResId;

    public ProgressPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        progressBar = (InvertedTextProgressbar) holder.findViewById(R.id.progress);
        if (progressBar != null) {
            progressBar.setMaxProgress(total);
            progressBar.setMinProgress(0L);
            // Both the normal and the inverted text paint are aligned right, so the text stays in
            // the same place as the fill passes under it.
            progressBar.getTextPaint().setTextAlign(Paint.Align.RIGHT);
            progressBar.getTextInvertedPaint().setTextAlign(Paint.Align.RIGHT);
            // Set after the range, so the progress is measured against the current total.
            progressBar.setProgress(progress);
        }

        unitView = (TextView) holder.findViewById(R.id.tv_unit);
        if (unitView != null) {
            if (unitResId != 0) {
                unitView.setText(unitResId);
            }
            // INVISIBLE rather than GONE keeps the label's space in the layout even when there is
            // no unit.
            unitView.setVisibility(unitResId != 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setUnitResId(int unitResId) {
        this.unitResId = unitResId;
        // Always refreshes, even when the id has not changed.
        super.notifyChanged();
    }

    /**
     * Both values are set together before one refresh, so the bar never binds with a new progress
     * against an old total.
     */
    public void setProgress(long progress, long total) {
        this.progress = progress;
        this.total = total;
        notifyChanged();
    }

    private void initLayout(Context context) {
        super.setLayoutResource(R.layout.layout_progress_pref);
    }
}

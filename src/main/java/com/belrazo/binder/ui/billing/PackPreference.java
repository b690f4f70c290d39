/*
 * A preference row for choosing a pack through a radio group. It also shows a plan title,
 * limitation text, a standard option and a separator. The views are captured on each bind. Setter
 * calls made before the first bind do nothing and are not stored for later. The compact-layout
 * flag and the check listener are kept in fields and reapplied on every bind.
 */
package com.belrazo.binder.ui.billing;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belrazo.binder.R;

public class PackPreference extends Preference {
    private RadioGroup packGroup;
    private TextView planTitle;
    private TextView planLimitations;
    private RadioGroup.OnCheckedChangeListener checkListener;
    private RadioButton standardRadio;
    private View separator;
    /**
     * Read only in onBindViewHolder. setNeedHideView does not request a rebind, so a change takes
     * effect at the next bind.
     */
    private boolean needHideView = false;

    public boolean getNeedHideView() {
        return needHideView;
    }

    public void setNeedHideView(boolean needHideView) {
        this.needHideView = needHideView;
    }

    public PackPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    /**
     * Stored and attached to the radio group at the next bind; an already bound group keeps its
     * old listener.
     */
    public void setCheckListener(RadioGroup.OnCheckedChangeListener checkListener) {
        this.checkListener = checkListener;
    }

    /**
     * packId is a view id inside the radio group.
     */
    public void checkPack(int packId) {
        if (packGroup != null) {
            packGroup.check(packId);
        }
    }

    /**
     * Hides the pack choices and the limitation text and gives the title 12dp of top padding and
     * 18dp of bottom padding. Every step is gated on packGroup being bound.
     */
    public void applyCompactLayout() {
        if (packGroup != null) {
            packGroup.setVisibility(View.GONE);
        }
        if (packGroup != null) {
            planLimitations.setVisibility(View.GONE);
        }
        if (packGroup != null) {
            planTitle.setPadding(0, dpToPx(12), 0, dpToPx(18));
        }
    }

    private int dpToPx(int dp) {
        Resources r = getContext().getResources();
        // Converts using the display density and then truncates. At density 2.0, 12dp becomes
        // 24px, and at density 1.5, 18dp becomes 27px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        packGroup = (RadioGroup) holder.findViewById(R.id.radio_group_pack);
        if (packGroup != null) {
            packGroup.setOnCheckedChangeListener(checkListener);
        }
        planTitle = (TextView) holder.findViewById(R.id.tv_your_plan);
        planLimitations = (TextView) holder.findViewById(R.id.tv_plan_limitations);
        standardRadio = (RadioButton) holder.findViewById(R.id.radio_standard);
        separator = holder.findViewById(R.id.separator);
        // Reapplied here because a rebind recreates or reuses views without the compact changes.
        if (getNeedHideView()) {
            applyCompactLayout();
        }
    }

    public void setPlanTitle(String title) {
        // An empty or null title is ignored, so the previous text stays.
        if (planTitle != null && !TextUtils.isEmpty(title)) {
            planTitle.setText(title);
        }
    }

    public void setPlanLimitations(String planLimitationsString) {
        if (planLimitations != null ) {
            // Empty text hides the view instead of leaving a blank line.
            if (!TextUtils.isEmpty(planLimitationsString)) {
                planLimitations.setText(planLimitationsString);
                planLimitations.setVisibility(View.VISIBLE);
            } else {
                planLimitations.setVisibility(View.GONE);
            }
        }
    }

    private void initLayout(Context context) {
        super.setLayoutResource(R.layout.layout_pack_pref);
    }

    public void setStandardVisible(boolean visible) {
        // The standard radio and its separator are always shown or hidden together.
        if (standardRadio != null) {
            standardRadio.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (separator != null) {
            separator.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}

/*
 * Turns a list of RowItems into views built in code, with two view types so that recycled headers
 * and rows never swap. Headers become a bold padded TextView. Every other item gets a RowHolder,
 * whose bind shows or hides the icon, subtitle, arrow and switch per item, because one holder
 * layout serves all row kinds. The switch writes its state back into the RowItem and then forwards
 * it to the item's own listener. Items are only appended, and addItem does not notify the list.
 */
package com.belrazo.binder.ui.member;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists RowItems: group headers, plain rows (icon, title, subtitle, arrow) and switch rows.
 * Headers are not enabled, so they cannot be tapped.
 */
public class RowAdapter extends BaseAdapter {
    private static final int VIEW_HEADER = 0;
    private static final int VIEW_ROW = 1;

    private final Context context;
    private final List<RowItem> items = new ArrayList<>();

    public RowAdapter(Context context) {
        this.context = context;
    }

    public void addItem(RowItem item) {
        items.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RowItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids come from RowItem.setId and default to 0, so rows without an id share id 0.
        return items.get(position).getId();
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, VIEW_HEADER and VIEW_ROW.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).isHeader() ? VIEW_HEADER : VIEW_ROW;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are disabled, so the list neither highlights them nor reports clicks on them.
        return !items.get(position).isHeader();
    }

    private int dp(int value) {
        // Converts dp to whole pixels by truncating. For example, 16 dp at density 1.5 is 24 px,
        // and 12 dp at density 2.625 is 31.5, which becomes 31.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowItem item = items.get(position);
        if (item.isHeader()) {
            // The view type keeps row views away from headers, and the instanceof check still
            // guards against any other recycled view.
            TextView header = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
            header.setPadding(dp(16), dp(16), dp(16), dp(4));
            header.setTypeface(Typeface.DEFAULT_BOLD);
            header.setText(item.getTitle());
            return header;
        }
        RowHolder holder;
        // A recycled row is reused only when its tag is a RowHolder; otherwise a new holder builds
        // its own views and tags its root.
        if (convertView != null && convertView.getTag() instanceof RowHolder) {
            holder = (RowHolder) convertView.getTag();
        } else {
            holder = new RowHolder(context);
            holder.root.setTag(holder);
        }
        holder.bind(item);
        return holder.root;
    }

    private final class RowHolder {
        final LinearLayout root;
        final ImageView icon;
        final TextView title;
        final TextView subtitle;
        final SwitchCompat toggle;
        final ImageView arrow;

        RowHolder(Context context) {
            root = new LinearLayout(context);
            root.setOrientation(LinearLayout.HORIZONTAL);
            root.setGravity(Gravity.CENTER_VERTICAL);
            icon = new ImageView(context);
            root.addView(icon);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            title = new TextView(context);
            subtitle = new TextView(context);
            texts.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            texts.addView(subtitle);
            // Zero width with weight 1 lets the texts take all the space left by the icon, switch
            // and arrow.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins(dp(12), 0, dp(12), 0);
            root.addView(texts, lp);
            toggle = new SwitchCompat(context);
            root.addView(toggle);
            arrow = new ImageView(context);
            arrow.setImageResource(android.R.drawable.ic_media_play);
            root.addView(arrow);
        }

        void bind(final RowItem item) {
            // A padding resource of 0 means the default 12 dp top and bottom.
            int pad = item.getPaddingRes() != 0
                    ? context.getResources().getDimensionPixelSize(item.getPaddingRes()) : dp(12);
            root.setPadding(dp(16), pad, dp(16), pad);
            // Icon 0 hides the icon with GONE, so the texts move to the left edge.
            if (item.getIcon() != 0) {
                icon.setImageResource(item.getIcon());
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
            title.setText(item.getTitle());
            title.setGravity(item.getGravity());
            // A text colour of 0 leaves the title's current colour unchanged.
            if (item.getTextColor() != 0) {
                title.setTextColor(item.getTextColor());
            }
            subtitle.setText(item.getSubtitle());
            subtitle.setVisibility(TextUtils.isEmpty(item.getSubtitle()) ? View.GONE : View.VISIBLE);
            arrow.setVisibility(item.isShowArrow() ? View.VISIBLE : View.GONE);
            boolean isSwitch = item.getType() == RowItem.ItemType.Switch;
            toggle.setVisibility(isSwitch ? View.VISIBLE : View.GONE);
            // The old listener is removed first, so setChecked on a recycled switch does not
            // report a change to the previous item.
            toggle.setOnCheckedChangeListener(null);
            toggle.setChecked(item.isChecked());
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // The item keeps the new state, so the row shows it again when it is rebound
                    // after scrolling.
                    item.setChecked(checked);
                    if (item.getOnCheckedChangeListener() != null) {
                        item.getOnCheckedChangeListener().onCheckedChanged(button, checked);
                    }
                }
            });
        }
    }
}

/*
 * Builds a horizontal settings row in code on top of the platform one-line list layout. That
 * layout's text view is taken out and reused as the title, inside a vertical text column that
 * takes all spare width. Every other part is created hidden, and each setter fills a part and sets
 * its visibility. setChecked and setSwitchOn only ever show their control, so once shown it stays
 * visible for later rows bound to the same view. Getters hand out the child views for callers that
 * need listeners or styling.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.uitableview.model.AccessoryType;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;

/**
 * A settings row: image, title with two subtitles below it, then at the right end a right
 * image, a check box, a switch and the accessory arrow, each shown only when set.
 */
public class TableCellView extends TableCellView2 {

    private ImageView imageView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView subtitle2View;
    private ImageView rightImageView;
    private CheckBox checkBox;
    private SwitchCompat switchView;
    private ImageView accessoryView;

    public TableCellView(Context context, IndexPath indexPath) {
        super(context, indexPath);
    }

    @Override
    protected int getLayoutId() {
        // A single TextView, used as the title
        return android.R.layout.simple_list_item_1;
    }

    @Override
    protected void initViews() {
        Context context = getContext();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 12dp in pixels, used for the row's side padding and for all four sides of the text
        // column. For example, density 3 gives 36px.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);

        titleView = (TextView) findViewById(android.R.id.text1);
        // The title must leave this row before the column adds it, because a view can have only
        // one parent.
        removeView(titleView);
        // The list item's own padding is cleared, so the column's padding alone spaces the text.
        titleView.setPadding(0, 0, 0, 0);

        imageView = new ImageView(context);
        imageView.setVisibility(GONE);
        addView(imageView);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(pad, pad, pad, pad);
        texts.addView(titleView);
        subtitleView = new TextView(context);
        subtitleView.setVisibility(GONE);
        texts.addView(subtitleView);
        subtitle2View = new TextView(context);
        subtitle2View.setVisibility(GONE);
        texts.addView(subtitle2View);
        // Width 0 with weight 1 gives the column all the width left after the image and the
        // right-end controls. Children sit left to right in the order they are added.
        addView(texts, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        rightImageView = new ImageView(context);
        rightImageView.setVisibility(GONE);
        addView(rightImageView);
        checkBox = new CheckBox(context);
        checkBox.setVisibility(GONE);
        addView(checkBox);
        switchView = new SwitchCompat(context);
        switchView.setVisibility(GONE);
        addView(switchView);
        accessoryView = new ImageView(context);
        // The arrow reuses the platform play icon.
        accessoryView.setImageResource(android.R.drawable.ic_media_play);
        accessoryView.setVisibility(GONE);
        addView(accessoryView);
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getSubtitleView() {
        return subtitleView;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public ImageView getRightImageView() {
        return rightImageView;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public SwitchCompat getSwitchView() {
        return switchView;
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSubtitle(String subtitle) {
        setText(subtitleView, subtitle);
    }

    public void setSubtitle2(String subtitle) {
        setText(subtitle2View, subtitle);
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        // Null or empty text hides the line, so an absent subtitle takes no height.
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    /**
     * Shows the image at the left; 0 hides it.
     */
    public void setImage(int resId) {
        setImage(imageView, resId);
    }

    /**
     * Shows the image at the right; 0 hides it.
     */
    public void setRightImage(int resId) {
        setImage(rightImageView, resId);
    }

    private static void setImage(ImageView view, int resId) {
        // The drawable is cleared as well as hidden, so a recycled row does not keep the previous
        // picture.
        if (resId == 0) {
            view.setImageDrawable(null);
            view.setVisibility(GONE);
        } else {
            view.setImageResource(resId);
            view.setVisibility(VISIBLE);
        }
    }

    public void setChecked(boolean checked) {
        // The box is shown for either value; only its checked state differs.
        checkBox.setVisibility(VISIBLE);
        checkBox.setChecked(checked);
    }

    public void setSwitchOn(boolean on) {
        switchView.setVisibility(VISIBLE);
        switchView.setChecked(on);
    }

    public void setAccessory(AccessoryType accessory) {
        // NONE and null both hide the arrow.
        accessoryView.setVisibility(accessory == AccessoryType.DISCLOSURE ? VISIBLE : GONE);
    }

    /**
     * Disables the row and its controls together.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // super disables only the row itself and not its children, so the title, check box and
        // switch are set here. Subtitles and images are left as they are.
        super.setEnabled(enabled);
        titleView.setEnabled(enabled);
        checkBox.setEnabled(enabled);
        switchView.setEnabled(enabled);
    }
}

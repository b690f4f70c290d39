/*
 * Plain data holder read by RowAdapter. The header flag is fixed by the constructor chosen, and
 * the display fields are mutable and set after construction. Zero in the int fields means unset:
 * no icon, default padding, the default text colour and id 0. The switch listener is optional.
 */
package com.belrazo.binder.ui.member;

import android.view.Gravity;
import android.widget.CompoundButton;

/**
 * A row of a settings-style list (RowAdapter): a group header, or a row with icon, title,
 * subtitle and an arrow or a switch.
 */
public class RowItem {

    /**
     * Row types given to setType.
     */
    public static final class ItemType {
        /**
         * A row with an on/off switch
         */
        public static final int Switch = 10;

        /**
         * Only holds constants, so it is never instantiated.
         */
        private ItemType() {
        }
    }

    /**
     * Fixed at construction. Header rows have no type or subtitle, and RowAdapter does not let
     * them be tapped.
     */
    private final boolean header;
    private String title;
    private String subtitle;
    /**
     * Compared with ItemType.Switch; any other value, including 0 for headers, gives a plain row.
     */
    private int type;
    private int id;
    /**
     * A drawable resource id; 0 hides the icon.
     */
    private int icon;
    /**
     * A dimension resource id for top and bottom padding; 0 gives 12 dp.
     */
    private int paddingRes;
    private boolean showArrow;
    /**
     * 0 first of its group, 2 in the middle, 1 last (or alone); -1 unset
     */
    private int position = -1;
    private int textColor;
    /**
     * Applied to the title text only; the default is start-aligned and vertically centred.
     */
    private int gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    private boolean checked;
    /**
     * Called after RowAdapter has updated the item's own checked state.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    /**
     * A group header with this title.
     */
    public RowItem(String header) {
        this.header = true;
        this.title = header;
    }

    /**
     * A row; imagePath and detail are not shown.
     */
    public RowItem(String imagePath, String detail, String title, String subtitle, int type) {
        this.header = false;
        this.title = title;
        this.subtitle = subtitle;
        this.type = type;
    }

    public boolean isHeader() {
        return header;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getPaddingRes() {
        return paddingRes;
    }

    public void setPaddingRes(int paddingRes) {
        this.paddingRes = paddingRes;
    }

    public boolean isShowArrow() {
        return showArrow;
    }

    public void setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * 0 for the default colour
     */
    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
        return onCheckedChangeListener;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }
}

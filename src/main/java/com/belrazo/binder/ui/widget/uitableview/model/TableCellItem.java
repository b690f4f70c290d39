/*
 * Mutable model of one table row, read by the table through getters. The setters present here
 * store a value and also set changed. The changed flag starts true and no method here resets it,
 * so hasChanged returns true for every instance. Several fields, such as title, subtitle2 and the
 * image URLs, only have getters in this class.
 */
package com.belrazo.binder.ui.widget.uitableview.model;

/**
 * Contents of a table row: id, title (a resource or text), subtitles, images, switch and check
 * state, accessory. Any change marks the item changed, so the table rewrites its cell texts.
 */
public class TableCellItem {
    private int id;
    private int titleRes;
    private String title;
    private String subtitle;
    private String subtitle2;
    private String imageUrl;
    private String rightImageUrl;
    private boolean checked;
    private boolean switchOn;
    /**
     * Rows start enabled; TableCellView.setEnabled turns the row and its controls off together.
     */
    private boolean enabled = true;
    private boolean editable;
    /**
     * Defaults to NONE, so a row shows no arrow unless told to. A null passed to setAccessory is
     * stored as it is, and TableCellView hides the arrow for it as for NONE.
     */
    private AccessoryType accessory = AccessoryType.NONE;
    /**
     * Starts true, so a newly made item already counts as changed.
     */
    private boolean changed = true;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
        changed = true;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
        changed = true;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        changed = true;
    }

    public String getSubtitle2() {
        return subtitle2;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getRightImageUrl() {
        return rightImageUrl;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isSwitchOn() {
        return switchOn;
    }

    public void setSwitchOn(boolean switchOn) {
        this.switchOn = switchOn;
        changed = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        changed = true;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        changed = true;
    }

    public AccessoryType getAccessory() {
        return accessory;
    }

    public void setAccessory(AccessoryType accessory) {
        this.accessory = accessory;
        changed = true;
    }

    /**
     * Whether the item was set up or changed since it was made; the table then rewrites the
     * cell's title, second subtitle and right image.
     */
    public boolean hasChanged() {
        return changed;
    }
}

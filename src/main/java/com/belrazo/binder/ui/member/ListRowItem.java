/*
 * Holds the data for one list row: a label, a detail text, a type, an item id, a resource id and
 * whether the row shows a disclosure marker. Rows built with the three-argument constructor have
 * disclosure turned on. A row counts as equal to another of the same class when type and item id
 * match, whatever its label or detail.
 */
package com.belrazo.binder.ui.member;

public class ListRowItem {
    protected CharSequence label;
    /**
     * Stays zero until setResId is called.
     */
    private int resId = 0;
    protected CharSequence detail;
    protected boolean disclosure;
    protected int type;
    protected int itemId;

    public ListRowItem() {

    }

    public ListRowItem(CharSequence label, CharSequence detail, int type) {
        this.label = label;
        this.detail = detail;
        this.disclosure = true;
        this.type = type;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }

    public CharSequence getDetail() {
        return detail;
    }

    /**
     * Returns this row so a caller can chain setters.
     */
    public ListRowItem setDetail(CharSequence detail) {
        this.detail = detail;
        return this;
    }

    public CharSequence getLabel() {
        return label;
    }

    public boolean isDisclosure() {
        return disclosure;
    }

    public void setDisclosure(boolean disclosure) {
        this.disclosure = disclosure;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setItemId(int id) {
        itemId = id;
    }

    public int getItemId() {
        return itemId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ListRowItem that = (ListRowItem) o;

        // Label, detail, disclosure and resource id play no part in equality.
        if (type != that.type) return false;
        if (itemId != that.itemId) return false;
        return true;
    }
}

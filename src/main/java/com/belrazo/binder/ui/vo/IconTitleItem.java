/*
 * Pairs an int item id and an int icon resource id, both fixed at construction, with a title that
 * starts null and can be set later.
 */
package com.belrazo.binder.ui.vo;

public class IconTitleItem {
  private int itemId;

  private int iconResId;

  private String title;

  public IconTitleItem(int itemId, int iconResId) {
    this.itemId = itemId;
    this.iconResId = iconResId;
  }

  public int getItemId() {
    return itemId;
  }

  public int getIconResId() {
    return iconResId;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }
}

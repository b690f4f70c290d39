/*
 * Plain mutable holder of two colour ints, read and written through its getters and setters.
 */
package com.belrazo.sdk.appearance.model;

/**
 * Navigation bar colours of the chat screens. -1 means "no override": the branding colours apply.
 */
public class ChatAppearance {
    private int navBackgroundColor = -1;
    private int navForegroundColor = -1;

    public int getNavBackgroundColor() {
        return navBackgroundColor;
    }

    /**
     * No check is made; any int is stored as given, and passing -1 goes back to no override.
     */
    public void setNavBackgroundColor(int color) {
        this.navBackgroundColor = color;
    }

    public int getNavForegroundColor() {
        return navForegroundColor;
    }

    public void setNavForegroundColor(int color) {
        this.navForegroundColor = color;
    }
}

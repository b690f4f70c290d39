/*
 * Pairs a tool id with whether the user keeps that tool on the toolbar.
 */
package com.belrazo.binder.ui.pageview.annotation.tools;

/**
 * An annotation tool of the page toolbar and whether the user keeps it on the toolbar.
 */
public class AnnotationTool {
    private final int id;
    /**
     * This is the only mutable part. The toolbar editor changes it before the list is passed to
     * saveTools.
     */
    private boolean active;

    public AnnotationTool(int id, boolean active) {
        this.id = id;
        this.active = active;
    }

    public int getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}

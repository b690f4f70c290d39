/*
 * A process-wide singleton holding a weak reference to at most one AnnotationView. Callers set and
 * clear the active view, and undo and redo are forwarded to it only while it is still reachable.
 * Access to the reference is synchronized.
 */
package com.belrazo.binder.ui.annotation.pageview.manager;

import com.belrazo.binder.ui.annotation.pageview.AnnotationView;

import java.lang.ref.WeakReference;

/**
 * Sends the toolbar's undo and redo to the page being annotated: the annotation view that was
 * last made primary (the page shown) or drawn on. Nothing happens while there is none.
 */
public class PageAnnotationManager {

    private static PageAnnotationManager instance;

    /**
     * The weak reference keeps the manager from holding a view alive; get returns null once the
     * view is collected.
     */
    private WeakReference<AnnotationView> active = new WeakReference<>(null);

    public static synchronized PageAnnotationManager getInstance() {
        if (instance == null) {
            instance = new PageAnnotationManager();
        }
        return instance;
    }

    /**
     * Not private, so code in this package can create instances apart from the singleton.
     */
    PageAnnotationManager() {
    }

    public synchronized void setActiveView(AnnotationView view) {
        active = new WeakReference<>(view);
    }

    /** Forgets the view if it is the active one. */
    public synchronized void clearActiveView(AnnotationView view) {
        // Compared by identity, so an old view clearing itself does not drop a newer view that has
        // since become active.
        if (active.get() == view) {
            active = new WeakReference<>(null);
        }
    }

    public synchronized AnnotationView getActiveView() {
        return active.get();
    }

    /**
     * The view is read under the lock, but undo runs outside it, so a slow undo does not block
     * other calls.
     */
    public void undo() {
        AnnotationView v = getActiveView();
        if (v != null) v.undo();
    }

    public void redo() {
        AnnotationView v = getActiveView();
        if (v != null) v.redo();
    }
}

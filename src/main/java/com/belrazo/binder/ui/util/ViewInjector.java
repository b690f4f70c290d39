/*
 * Keeps, for each owner object, weak references to the views it registered, and on release hands
 * every view still alive to KeyboardUtils.recycleView. The map has weak keys and the lists hold
 * weak references, so the registry alone keeps neither an owner nor its views alive. inject and
 * bind add views; release and unbind drain them. recycle forwards a bitmap to BitmapRecycler.
 */
package com.belrazo.binder.ui.util;

import android.graphics.Bitmap;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps track of the row views an adapter has made, so their images can be let go when the
 * adapter is done with.
 */
public class ViewInjector {

    /**
     * WeakHashMap is not thread-safe, so every access holds the ViewInjector class lock. An entry
     * goes away once its owner is collected.
     */
    private static final Map<Object, List<WeakReference<View>>> VIEWS = new WeakHashMap<>();

    private ViewInjector() {
    }

    /**
     * Records the view as one made by the owner.
     */
    public static synchronized void inject(Object owner, View view) {
        List<WeakReference<View>> views = VIEWS.get(owner);
        if (views == null) {
            views = new ArrayList<>();
            VIEWS.put(owner, views);
        }
        // The identity scan stops the same view from being registered twice, so release recycles
        // it only once.
        for (WeakReference<View> ref : views) {
            if (ref.get() == view) {
                return;
            }
        }
        views.add(new WeakReference<>(view));
    }

    public static void bind(Object owner, View view) {
        inject(owner, view);
    }

    /**
     * Lets go of the images of every view the owner made, or of the owner itself when it is a
     * view.
     */
    public static void release(Object owner) {
        // An owner that is a View is recycled directly, and any views registered under it stay in
        // the map.
        if (owner instanceof View) {
            KeyboardUtils.recycleView((View) owner);
            return;
        }
        List<WeakReference<View>> views;
        // The list is removed under the lock and recycled outside it. recycleView then runs
        // without holding the lock, and a second release finds nothing to recycle.
        synchronized (ViewInjector.class) {
            views = owner == null ? null : VIEWS.remove(owner);
        }
        if (views != null) {
            for (WeakReference<View> ref : views) {
                View view = ref.get();
                // References whose views were already collected are skipped.
                if (view != null) {
                    KeyboardUtils.recycleView(view);
                }
            }
        }
    }

    public static void unbind(Object owner) {
        release(owner);
    }

    /**
     * Frees a bitmap that has been saved and is no longer needed.
     */
    public static void recycle(Bitmap bitmap) {
        BitmapRecycler.recycle(bitmap);
    }
}

/*
 * Maps list positions to the row holders showing them, so selection code can reach a visible row
 * by position or walk all live rows. bindHolder keeps each holder under at most one position.
 * getHolder and getHolders skip holders that have already been garbage-collected.
 */
package com.belrazo.binder.ui.files;

import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Which row holder shows which position. Holders are held weakly, and a holder bound to a new
 * position no longer answers for its old one.
 */
class HolderRegistry {
    private final SparseArray<WeakReference<SelectionHolder>> byPosition = new SparseArray<>();

    /**
     * Scans backwards so that removeAt does not shift entries still to be checked. For example, a
     * holder moving from position 3 to 7 loses key 3 before it is put under 7.
     */
    void bindHolder(SelectionHolder holder, int position) {
        for (int i = byPosition.size() - 1; i >= 0; i--) {
            if (byPosition.valueAt(i).get() == holder) {
                byPosition.removeAt(i);
            }
        }
        byPosition.put(position, new WeakReference<>(holder));
    }

    SelectionHolder getHolder(int position) {
        WeakReference<SelectionHolder> ref = byPosition.get(position);
        return ref != null ? ref.get() : null;
    }

    List<SelectionHolder> getHolders() {
        List<SelectionHolder> holders = new ArrayList<>();
        for (int i = 0; i < byPosition.size(); i++) {
            SelectionHolder holder = byPosition.valueAt(i).get();
            if (holder != null) {
                holders.add(holder);
            }
        }
        return holders;
    }
}

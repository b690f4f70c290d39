package com.belrazo.binder.feature;

/**
 * Folder listener callback.
 */
public interface FolderListener {
    /**
     * Has one abstract method, so it is a functional interface.
     */
    public void onSelected(String id);
}

/*
 * A layer calls these for every element change. Each call reports its outcome through a
 * Callbacks.AsyncCallback rather than a return value, so the layer must wait for the callback to
 * know whether the store succeeded.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.callback;

import com.belrazo.binder.model.api.Callbacks;

import java.util.List;

/**
 * Where an annotation layer stores its elements: creates, updates and deletes them and finds
 * the local path of a resource (image, audio) an element refers to.
 */
public interface AnnotationLayerCallback {

    /**
     * @param svgTag      the element's SVG
     * @param undoRedoIds ids of the elements the change replaces, for undo and redo
     * @param files       local files the element uses
     */
    void createElement(String id, String svgTag, int elementType, List<String> undoRedoIds, List<String> files,
                       Callbacks.AsyncCallback<Void> callback);

    /**
     * Takes the same arguments as createElement, so a changed element is sent in full, not as a
     * difference.
     */
    void updateElement(String id, String svgTag, int elementType, List<String> undoRedoIds, List<String> files,
                       Callbacks.AsyncCallback<Void> callback);

    /**
     * Deleting needs only the id and the element type.
     */
    void deleteElement(String id, int elementType, Callbacks.AsyncCallback<Void> callback);

    /**
     * The local path arrives as a String through the callback.
     */
    void getResourcePath(String id, String name, Callbacks.AsyncCallback<String> callback);
}

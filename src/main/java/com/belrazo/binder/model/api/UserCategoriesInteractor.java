/*
 * Declares the operations on the current user's binder categories. setListener comes before
 * subscribeCategories, whose callback gets the whole list once while later changes go to the
 * listener. The create, rename, delete and assign calls each report through their own callback.
 * cleanup ends the subscription.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BoardCategory;

import java.util.List;

/**
 * The current user's binder categories: the list, creating, renaming and deleting them, and
 * putting a binder into one.
 */
public interface UserCategoriesInteractor extends Callbacks {

    /**
     * Changes of the category list while subscribed.
     */
    interface UserCategoriesListener {
        /**
         * Each call carries the categories touched by one change.
         */
        void onCategoriesCreated(List<BoardCategory> categories);

        void onCategoriesUpdated(List<BoardCategory> categories);

        void onCategoriesDeleted(List<BoardCategory> categories);
    }

    /**
     * Set this before subscribeCategories so no change after the first answer is missed.
     */
    void setListener(UserCategoriesListener listener);

    /**
     * The callback gets the whole list once; later changes go to the listener.
     */
    void subscribeCategories(AsyncCallback<List<BoardCategory>> callback);

    /**
     * The callback gets the new category.
     */
    void createCategory(String name, AsyncCallback<BoardCategory> callback);

    void renameCategory(BoardCategory category, String name, AsyncCallback<Void> callback);

    /**
     * The callback gets no value; success completes with null.
     */
    void deleteCategory(BoardCategory category, AsyncCallback<Void> callback);

    /**
     * Puts the binder into the category; a null category takes it out of its category.
     */
    void assignCategory(Board binder, BoardCategory category, AsyncCallback<Void> callback);

    /**
     * Ends the subscription and forgets the listener.
     */
    void cleanup();
}

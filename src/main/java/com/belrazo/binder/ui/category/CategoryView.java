/*
 * Callbacks a category screen implements: the result of creating a category, the full list on
 * subscription, and lists of created, updated or deleted categories.
 */
package com.belrazo.binder.ui.category;

import com.belrazo.binder.model.entity.BoardCategory;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface CategoryView extends BaseView {

    void onCategoryCreated(BoardCategory category);

    void onCreateCategoryFailed(int errorCode, String message);

    void showCategories(List<BoardCategory> categories);

    void addCategories(List<BoardCategory> category);

    void updateCategories(List<BoardCategory> category);

    void removeCategories(List<BoardCategory> category);
}

/*
 * Presenter contract for a category screen: create, rename and delete a category, with no
 * initialization data.
 */
package com.belrazo.binder.ui.category;

import com.belrazo.binder.model.entity.BoardCategory;
import com.belrazo.binder.ui.base.BasePresenter;

public interface CategoryPresenter extends BasePresenter<CategoryView, Void> {

    void updateCategoryName(BoardCategory category, String s);

    void createCategory(String name);

    void deleteCategory(BoardCategory category);
}

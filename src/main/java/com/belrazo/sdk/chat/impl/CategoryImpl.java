/*
 * Wraps a BoardCategory as an SDK Category, copying its id, name and default flag once in the
 * constructor. It keeps the original object so the repository can hand it back to the categories
 * interactor.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BoardCategory;
import com.belrazo.sdk.chat.model.Category;

/**
 * The class handles category
 *
 * @see Category
 */
public class CategoryImpl implements Category {

    private final BoardCategory userCategory;
    private final String id;
    private final String name;
    private final boolean isDefault;

    public CategoryImpl(BoardCategory userCategory) {
        this.userCategory = userCategory;
        // The id is turned into a String once, e.g. an id of 42 is returned as "42"; getId,
        // getName and isDefault return these stored copies.
        this.id = String.valueOf(userCategory.getId());
        this.name = userCategory.getName();
        this.isDefault = userCategory.isDefaultCategory();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public String toString() {
        return "Category{" +
                "mId='" + id + '\'' +
                ", mName='" + name + '\'' +
                ", mIsDefault'" + isDefault + '\'' +
                '}';
    }

    /**
     * Lets CategoryRepoImpl recover the wrapped entity that interactor calls need.
     */
    public BoardCategory getUserCategory() {
        return userCategory;
    }
}

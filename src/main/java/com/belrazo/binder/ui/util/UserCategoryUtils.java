/*
 * Holds one static test for whether two BoardCategory values stand for the same category.
 */
package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.BoardCategory;

/**
 * Comparing the user's binder categories.
 */
public class UserCategoryUtils {

    private UserCategoryUtils() {
    }

    /**
     * Whether both name the same category: the same entity, or the same sequence in the user's
     * list of categories
     */
    public static boolean isSameCategory(BoardCategory category, BoardCategory other) {
        if (category == null || other == null) {
            return false;
        }
        // A sequence of 0 never counts as a match, so two categories that both have sequence 0 are
        // the same only when equals says so.
        return category.equals(other) || (category.getSequence() != 0 && category.getSequence() == other.getSequence());
    }
}

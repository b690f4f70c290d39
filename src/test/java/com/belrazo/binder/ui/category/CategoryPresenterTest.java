/*
 * Checks CategoryPresenterImpl against Categories, a view that records each callback.
 * initialize(null) and attachView come first, then every create, rename and delete is followed by
 * idle(0), so its result reaches the view before the assertions read it. release ends the
 * presenter.
 */
package com.belrazo.binder.ui.category;

import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.BoardCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's binder categories through the first commit's presenter and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryPresenterTest {

    /**
     * showCategories replaces all, while the other lists only grow, so index 0 is always the first
     * category reported; a failed create is dropped and shows up as created.get(0) failing.
     */
    static class Categories implements CategoryView {
        List<BoardCategory> all;
        final List<BoardCategory> created = new ArrayList<>();
        final List<BoardCategory> added = new ArrayList<>();
        final List<BoardCategory> updated = new ArrayList<>();
        final List<BoardCategory> removed = new ArrayList<>();

        @Override
        public void onCategoryCreated(BoardCategory category) {
            created.add(category);
        }

        @Override
        public void onCreateCategoryFailed(int errorCode, String message) {
        }

        @Override
        public void showCategories(List<BoardCategory> categories) {
            all = categories;
        }

        @Override
        public void addCategories(List<BoardCategory> category) {
            added.addAll(category);
        }

        @Override
        public void updateCategories(List<BoardCategory> category) {
            updated.addAll(category);
        }

        @Override
        public void removeCategories(List<BoardCategory> category) {
            removed.addAll(category);
        }
    }

    @Test
    public void createRenameAndDeleteACategory() {
        signUp("cat");
        Categories view = new Categories();
        CategoryPresenterImpl presenter = new CategoryPresenterImpl();
        presenter.initialize(null);
        presenter.attachView(view);
        idle(0);
        // A new user has no categories; if showCategories never ran, all is still null and this
        // line throws.
        assertTrue(view.all.isEmpty());

        presenter.createCategory("Clients");
        idle(0);
        BoardCategory clients = view.created.get(0);
        assertEquals("Clients", clients.getName());
        // The created category must also be pushed to the list through addCategories under the
        // same item id.
        assertEquals(clients.getItemId(), view.added.get(0).getItemId());

        presenter.updateCategoryName(clients, "Customers");
        idle(0);
        assertEquals("Customers", view.updated.get(0).getName());

        presenter.deleteCategory(clients);
        idle(0);
        assertEquals(clients.getItemId(), view.removed.get(0).getItemId());
        presenter.release();
    }
}

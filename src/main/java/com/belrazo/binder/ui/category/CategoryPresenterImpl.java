/*
 * Connects a CategoryView to a UserCategoriesInteractor. initialize registers on the EventBus,
 * creates the interactor and makes this presenter its listener. attachView subscribes and pushes
 * the full category list to the view, and the listener callbacks then forward created, updated or
 * deleted lists. Create, rename and delete go through the interactor and hide the loading
 * indicator on success or error. Every action checks that service is set, so any call made before
 * initialize does nothing.
 */
package com.belrazo.binder.ui.category;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.UserCategoriesInteractor;
import com.belrazo.binder.model.api.UserCategoriesInteractorImpl;
import com.belrazo.binder.model.entity.BoardCategory;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.util.Log;

import java.util.List;

public class CategoryPresenterImpl extends BasePresenter2<CategoryView, Void>
        implements UserCategoriesInteractor.UserCategoriesListener, CategoryPresenter {

    private static final String TAG = CategoryPresenterImpl.class.getSimpleName();
    /**
     * Null until initialize runs.
     */
    private UserCategoriesInteractor service;

    @Override
    public void initialize(Void data) {
        EventBus.getInstance().register(this);
        service = new UserCategoriesInteractorImpl();
        service.setListener(this);
    }

    @Override
    public void release() {
        // Stops listening for events and cleans up the interactor after the base release.
        super.release();
        EventBus.getInstance().unregister(this);
        if (service != null) {
            service.cleanup();
        }
    }

    @Override
    public void attachView(CategoryView view) {
        super.attachView(view);
        if (service != null) {
            // The subscription result is the full list and goes to showCategories. Later changes
            // arrive through the listener methods below.
            service.subscribeCategories(new Callbacks.AsyncCallback<List<BoardCategory>>() {
                @Override
                public void onCompleted(List<BoardCategory> response) {
                    // The view may have been detached before the asynchronous answer arrives, so
                    // it is checked again at that point.
                    if (CategoryPresenterImpl.this.view != null) {
                        CategoryPresenterImpl.this.view.showCategories(response);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    // A subscription error is only logged, and the view is not told.
                    Log.e(TAG, "subscribeCategories(), errorCode={}, message={}",
                            errorCode, message);
                }
            });
        }
    }

    @Override
    public void onCategoriesCreated(List<BoardCategory> categories) {
        // Incremental changes are pushed by the interactor because this presenter registered
        // itself as listener in initialize.
        if (view != null) {
            view.addCategories(categories);
        }
    }

    @Override
    public void onCategoriesUpdated(List<BoardCategory> categories) {
        if (view != null) {
            view.updateCategories(categories);
        }
    }

    @Override
    public void onCategoriesDeleted(List<BoardCategory> categories) {
        if (view != null) {
            view.removeCategories(categories);
        }
    }

    @Override
    public void createCategory(String name) {
        if (service != null) {
            service.createCategory(name, new Callbacks.AsyncCallback<BoardCategory>() {
                @Override
                public void onCompleted(BoardCategory response) {
                    Log.i(TAG, "createCategory() success");
                    hideLoading();
                    if (view != null) {
                        view.onCategoryCreated(response);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createCategory(), errorCode={}, message={}", errorCode, message);
                    hideLoading();
                    if (view != null) {
                        view.onCreateCategoryFailed(errorCode, message);
                    }
                }
            });
        }
    }

    @Override
    public void updateCategoryName(BoardCategory category, String name) {
        if (service != null) {
            showLoading();
            service.renameCategory(category, name, new Callbacks.AsyncCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "updateCategoryName() success");
                    hideLoading();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "updateCategoryName(), errorCode={}, message={}", errorCode, message);
                    hideLoading();
                }
            });
        }
    }

    @Override
    public void deleteCategory(BoardCategory category) {
        if (service != null) {
            showLoading();
            service.deleteCategory(category, new Callbacks.AsyncCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "deleteCategory() success");
                    hideLoading();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteCategory(), errorCode={}, message={}", errorCode, message);
                    hideLoading();
                }
            });
        }
    }
}

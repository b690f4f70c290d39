/*
 * Exposes the user's chat categories by turning each call into a request on the user-categories
 * interactor from InteractorFactory. BoardCategory results are wrapped as CategoryImpl objects.
 * Results come back through the caller's ApiCallback, with interactor error codes converted to SDK
 * codes and messages first. Change events reach a registered OnRepoChangedListener through an
 * interactor listener, and passing null, as cleanup does, tears that down. No list is held
 * locally, so getList is unsupported and fetchCategories must be used.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.UserCategoriesInteractor;
import com.belrazo.binder.model.entity.BoardCategory;
import com.belrazo.sdk.chat.model.Category;
import com.belrazo.sdk.chat.repo.CategoryRepo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The class handles category
 * @see com.belrazo.sdk.chat.model.Category
 */
public class CategoryRepoImpl implements CategoryRepo {

    private static final String TAG = CategoryRepoImpl.class.getSimpleName();

    @Override
    public void setOnChangedListener(final BaseRepo.OnRepoChangedListener<Category> listener) {
        Log.i(TAG, "setOnChangedListener() called with listener = {}", listener);
        // A non-null listener is installed on the interactor and gets each created, updated or
        // deleted batch as a CategoryImpl list. A null listener instead runs cleanup on the
        // interactor, which is how unregistering works here.
        if(listener != null) {
            InteractorFactory.getInstance().makeUserCategoriesInteractor().setListener(new UserCategoriesInteractor.UserCategoriesListener() {
                @Override
                public void onCategoriesCreated(List<BoardCategory> list) {
                    Log.i(TAG, "CategoryEventListener onCategoriesCreated()");
                    listener.onCreated(toCategoryList(list));
                }

                @Override
                public void onCategoriesUpdated(List<BoardCategory> list) {
                    Log.i(TAG, "CategoryEventListener onCategoriesUpdated()");
                    listener.onUpdated(toCategoryList(list));
                }

                @Override
                public void onCategoriesDeleted(List<BoardCategory> list) {
                    Log.i(TAG, "CategoryEventListener onCategoriesDeleted()");
                    listener.onDeleted(toCategoryList(list));
                }
            });
        } else {
            InteractorFactory.getInstance().makeUserCategoriesInteractor().cleanup();
        }
    }

    @Override
    public List<Category> getList() {
        // Always throws; callers must use the asynchronous fetchCategories.
        throw new UnsupportedOperationException("Use API fetchCategories() instead.");
    }

    @Override
    public void deleteCategory(Category category, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "deleteCategory() called with category = {}, callback = {}", category.getName(), apiCallback);
        // Precondition: category must be a CategoryImpl, since the cast recovers the BoardCategory
        // the interactor needs.
        BoardCategory userCategory = ((CategoryImpl)category).getUserCategory();
        InteractorFactory.getInstance().makeUserCategoriesInteractor().deleteCategory(userCategory, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "deleteCategory() success.");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "deleteCategory() failed with errorCode = {}, errorMessage = {}", errorCode, message);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    @Override
    public void fetchCategories(final ApiCallback<List<Category>> apiCallback) {
        Log.i(TAG, "getCategories() called");
        // Filled only in the success callback, so the caller receives the list once the interactor
        // has answered.
        final List<Category> categoryList = new ArrayList<>();

        // subscribeCategories serves as the fetch; its result is converted and handed to
        // apiCallback.
        InteractorFactory.getInstance().makeUserCategoriesInteractor().subscribeCategories(new Callbacks.Callback<List<BoardCategory>>() {
            @Override
            public void onCompleted(List<BoardCategory> response) {
                Log.i(TAG, "getCategories() success");
                categoryList.addAll(toCategoryList(response));
                apiCallback.onCompleted(categoryList);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "getCategories() failed with errorCode = {}, errorMessage = {}", errorCode, message);
                // The message is rebuilt from the converted SDK code, so the interactor's own
                // message reaches only the log.
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    @Override
    public void cleanup() {
        // cleanup runs on the interactor here and again through setOnChangedListener(null), whose
        // null branch also calls cleanup.
        if(InteractorFactory.getInstance().makeUserCategoriesInteractor() != null) {
            InteractorFactory.getInstance().makeUserCategoriesInteractor().cleanup();
        }
        setOnChangedListener(null);
    }

    /**
     * A null input gives an empty list rather than null, so listeners and fetch callers always get
     * a list; e.g. two BoardCategory items become two CategoryImpl items in the same order.
     */
    private List<Category> toCategoryList(List<BoardCategory> categories) {
        List<Category> categoryList = new ArrayList<>();
        if(categories != null) {
            for(BoardCategory category : categories) {
                categoryList.add(new CategoryImpl(category));
            }
        }
        return categoryList;
    }

    @Override
    public void createCategory(String name, final ApiCallback<Category> apiCallback) {
        Log.i(TAG, "createCategory() called with name = {}, callback = {}", name, apiCallback);

        InteractorFactory.getInstance().makeUserCategoriesInteractor().createCategory(name, new Callbacks.Callback<BoardCategory>() {
            @Override
            public void onCompleted(BoardCategory response) {
                Log.i(TAG, "createCategory() success.");
                // The created entity is wrapped so the caller can pass it straight back to
                // updateCategoryName or deleteCategory.
                apiCallback.onCompleted(new CategoryImpl(response));
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createCategory() failed with errorCode = {}, errorMessage = {}", errorCode, message);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    @Override
    public void updateCategoryName(Category category, String newName, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "updateCategoryName() called with new name = {}, callback = {}", newName, apiCallback);
        // Same precondition as deleteCategory: category must be a CategoryImpl.
        BoardCategory userCategory = ((CategoryImpl)category).getUserCategory();
        InteractorFactory.getInstance().makeUserCategoriesInteractor().renameCategory(userCategory, newName, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "updateCategoryName() success.");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updateCategoryName() failed with errorCode = {}, errorMessage = {}", errorCode, message);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }
}

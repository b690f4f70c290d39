/*
 * Presenter for picking an avatar. initialize fetches the shared profile interactor, attachView
 * stores a non-null view, and saveAvatar forwards the three thumbnail paths to that interactor and
 * pushes the largest path to the view. initialize must run before saveAvatar. After detachView,
 * saveAvatar still sends the update but skips the view.
 */
package com.belrazo.binder.ui.settings;

import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;

public class AvatarPickPresenterImpl implements AvatarPickPresenter {
    private static final String TAG = AvatarPickPresenterImpl.class.getSimpleName();

    private AvatarPickView view;
    private BinderService interactor;

    @Override
    public void initialize(Void t) {
        // getInstance returns the shared interactor, so release only drops this reference and
        // leaves the instance itself alone.
        interactor = MyProfileInteractorImpl.getInstance();

    }

    @Override
    public void attachView(AvatarPickView view) {
        this.view = view;
        if (this.view == null) {
            throw new IllegalStateException("mView must not be null");
        }
    }

    @Override
    public void detachView() {
       this.view = null;
    }

    @Override
    public void release() {
        interactor = null;
    }

    /**
     * Throws if init was never called or release() already ran. The view shows thumbnail4xPath
     * straight away, because updateUserProfilePicture is given no callback to wait for.
     */
    @Override
    public void saveAvatar(String thumbnailPath, String thumbnail2xPath, String thumbnail4xPath) {
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        interactor.updateUserProfilePicture(thumbnailPath, thumbnail2xPath, thumbnail4xPath, null);

        if (view != null) {
            view.setAvatar(thumbnail4xPath);
        }
    }
}

/*
 * A presenter that saves a previewed clip into a binder. setChat creates the repository bound to
 * the binder, and saveClip checks the clip, shows progress and asks the repository to create the
 * file. The callbacks report to whichever view is attached at that moment, so a detached view
 * receives nothing.
 */
package com.belrazo.binder.ui.pageview.preview;

import com.belrazo.binder.model.api.BinderContentService;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.FileCreationRepository;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.ui.util.FeedUtils;
import com.belrazo.binder.ui.vo.MediaFileVO;
import com.belrazo.util.Log;

/**
 * The presenter implementation of clip preview.
 */
public class ClipPreviewPresenterImpl implements ClipPreviewPresenter {
    private static final String TAG = ClipPreviewPresenterImpl.class.getSimpleName();

    private ClipPreviewView view;
    private Board2 chat;
    private BinderContentService clipModel;
    private BinderService3 task;

    @Override
    public void setChat(Board2 board) {
        chat = board;
        clipModel = new FileCreationRepository();
        clipModel.setBinder(chat);
    }

    @Override
    public void release() {
        // Once clipModel is dropped, later saveClip calls do nothing.
        clipModel = null;

        if (task != null) {
            task.release();
            task = null;
        }
    }

    @Override
    public void attachView(ClipPreviewView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void saveClip(MediaFileVO clip, Folder2 folder) {
        // A null clip, or one over the feed size limit below, is rejected with only a log line and
        // no progress shown.
        if (clip == null) {
            Log.w(TAG, "<clip> cannot be null!");
            return;
        }

        if (FeedUtils.isOverSizeLimit(clip.getPath())) {
            Log.w(TAG, "share: exceed max file size!");
            return;
        }

        Log.i(TAG, "save(), clip info: {}", clip);
        // Progress is shown only when a save request is actually sent.
        if (clipModel != null) {
            if (view != null) {
                view.showProgress();
            }

            clipModel.createClipFile(folder, clip.getPath(), clip.getName(),
                    clip.getWidth(), clip.getHeight(), clip.getBackgroundPath(), clip.getThumbnailPath(), clip.getLength(),
                    false, new Callbacks.Callback() {
                        @Override
                        public void onCompleted(Object response) {
                            // The response is cast to BinderFile, so the repository has to return
                            // one for a successful clip creation.
                            handleClipSaved((BinderFile) response);
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.e(TAG, "createClipFile(), errorCode = {}, message = {}", errorCode, errorMsg);
                            if (view != null) {
                                view.hideProgress();
                            }
                        }
                    });
        }
    }

    /**
     * Hides progress, hands the file to the view for navigation and then finishes it, in that
     * order, and only if a view is still attached.
     */
    private void handleClipSaved(BinderFile response) {
        Log.i(TAG, "createClipFile(), response = {}", response);
        if (view != null) {
            view.hideProgress();
            view.onClipSaved(response);
            view.finishView();
        }
    }
}

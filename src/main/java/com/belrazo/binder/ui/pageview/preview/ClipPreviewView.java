package com.belrazo.binder.ui.pageview.preview;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.base.BaseView;

/**
 * The view of clip preview.
 */
public interface ClipPreviewView extends BaseView {

    /**
     * Closes the screen; the presenter calls it right after onClipSaved.
     */
    void finishView();

    /**
     * The clip file has been saved successfully.
     *
     * @param clip the clip which is saved.
     */
    void onClipSaved(BinderFile clip);
}

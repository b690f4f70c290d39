package com.belrazo.binder.ui.pageview.preview;

import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.vo.MediaFileVO;

/**
 * The presenter of clip preview.
 */
public interface ClipPreviewPresenter extends BasePresenter<ClipPreviewView, Board2> {

    void setChat(Board2 board);


    /**
     * Save the clip into the folder.
     */
    void saveClip(MediaFileVO clip, Folder2 folder);
}

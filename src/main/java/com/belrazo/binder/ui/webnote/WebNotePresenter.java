/*
 * Presenter contract for the web note screen, bound to a WebNoteView and a Board, adding one
 * operation that uploads an image into a folder with its size and local thumbnail.
 */
package com.belrazo.binder.ui.webnote;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.ui.base.BasePresenter;

public interface WebNotePresenter extends BasePresenter<WebNoteView, Board> {
    void uploadImage(Folder2 folder, String mediaUrl, String fullFilePath, int width, int height, String localThumbUrl);
}

/*
 * Presenter contract for the binder info editor: reads the current description and pushes new
 * description, cover and name values for a Board.
 */
package com.belrazo.binder.ui.conversation.settings;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.base.BasePresenter;

public interface BinderInfoEditPresenter extends BasePresenter<BinderInfoEditView, Board> {
     String getDescription();
     void setDescription(String newDescription);

     public void setCover(String coverPath, String coverName);
     void setName(String newName);
}

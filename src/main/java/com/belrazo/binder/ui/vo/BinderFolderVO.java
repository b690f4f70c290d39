/*
 * Moves the object id and item id between a Folder2 entity and this view object; toEntity builds a
 * new Folder2 on each call.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Folder2;

public class BinderFolderVO extends ObjectItemVO {
	public void fromEntity(Folder2 binderFolder) {
		setObjectId(binderFolder.getObjectId());
		setItemId(binderFolder.getItemId());
	}
	
	public Folder2 toEntity() {
		Folder2 binderFolder = new Folder2();
		binderFolder.setObjectId(getObjectId());
		binderFolder.setItemId(getItemId());
		return binderFolder;
	}
}

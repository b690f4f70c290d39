/*
 * Moves object and item ids between a Board2 entity and this view object, and also keeps a
 * separate innerObjectId string.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Board2;

public class BinderObjectVO extends ObjectItemVO {

	private String innerObjectId;
	
	public String getInnerObjectId() {
		return innerObjectId;
	}
	public void setInnerObjectId(String id) {
		innerObjectId = id;
	}
	
	public void fromEntity(Board2 binderObject) {
		setObjectId(binderObject.getObjectId());
		setItemId(binderObject.getItemId());
		// innerObjectId gets the board's object id here, but toEntity does not read it back.
		setInnerObjectId(binderObject.getObjectId());
	}
	
	public Board2 toEntity() {
		Board2 binderObject = new Board2();
		binderObject.setObjectId(getObjectId());
		binderObject.setItemId(getItemId());
		return binderObject;
	}
}

/*
 * Moves the object id and item id between a Flow entity and this view object; toEntity builds a
 * new Flow on each call.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Flow;

public class BinderFlowVO extends ObjectItemVO {
	public void fromEntity(Flow binderFlow) {
		setObjectId(binderFlow.getObjectId());
		setItemId(binderFlow.getItemId());
	}
	
	public Flow toEntity() {
		Flow binderFlow = new Flow();
		binderFlow.setObjectId(getObjectId());
		binderFlow.setItemId(getItemId());
		return binderFlow;
	}
}

/*
 * Moves the object id and item id between a Page entity and this view object; toEntity builds a
 * new Page on each call.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Page;

public class BinderPageVO extends ObjectItemVO {
	public void fromEntity(Page binderPage) {
		setObjectId(binderPage.getObjectId());
		setItemId(binderPage.getItemId());
	}
	
	public Page toEntity() {
		Page binderPage = new Page();
		binderPage.setObjectId(getObjectId());
		binderPage.setItemId(getItemId());
		return binderPage;
	}
}

/*
 * Copies the object id and item id between a Feed entity and this view object, in either
 * direction, and holds no other state.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Feed;

public class BinderFeedVO extends ObjectItemVO {
	public void fromEntity(Feed binderFeed) {
		setObjectId(binderFeed.getObjectId());
		setItemId(binderFeed.getItemId());
	}
	
	public Feed toEntity() {
		Feed binderFeed = new Feed();
		binderFeed.setObjectId(getObjectId());
		binderFeed.setItemId(getItemId());
		return binderFeed;
	}
}

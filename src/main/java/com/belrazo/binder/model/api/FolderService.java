/*
 * Declares feed operations: subscribeChanges ties a ChangeListener to an entity, which is then
 * told of added, updated and deleted feeds in batches; favorites are fetched and removed through
 * async callbacks, and cleanup is also offered.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;

import java.util.List;

public interface FolderService extends Callbacks
{
	public interface ChangeListener
	{
		void onFeedsAdded(List<Feed> items);
		void onFeedsUpdated(List<Feed> items);
		void onFeedsDeleted(List<Feed> items);
	}
	
	public <T extends EntityBase> void subscribeChanges(T binder,ChangeListener listener);
	public void retrieveFavorites(AsyncCallback<List<Feed>> callback);
	public void unfavoriteFeed(Feed feed, AsyncCallback<Void> callback);
	public void cleanup();
}

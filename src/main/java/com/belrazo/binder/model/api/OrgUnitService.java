package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.OrgUnit;
import com.belrazo.binder.model.entity.Participant;

import java.util.Collection;
import java.util.List;

public interface OrgUnitService extends Callbacks
{
	/**
	 * Returns every root unit known so far, not only those in the latest reply.
	 */
	void retrieveRootGroupUnits2(AsyncCallback<Collection<OrgUnit>> callback);
	/**
	 * startIndex and batch are sent as start and limit for paging.
	 */
	void retrieveGroupMembers2(OrgUnit grp, int startIndex, int batch, AsyncCallback<List<Participant>> callback);
	void searchGroupMembers2(OrgUnit grp, String key, int startIndex, int batch, AsyncCallback<List<Participant>> callback);
	void searchGroupUnits2(OrgUnit grp, String key, AsyncCallback<List<OrgUnit>> callback);
}

/*
 * Declares async lookups in the organization's unit tree: the root units, and member listing or
 * keyword search within a unit, paged by start index and batch size, each answered through an
 * AsyncCallback.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.OrgUnit;
import com.belrazo.binder.model.entity.Participant;

import java.util.Collection;
import java.util.List;

public interface OrgUnitService extends Callbacks
{
	void retrieveRootGroupUnits(AsyncCallback<Collection<OrgUnit>> callback);
	void retrieveGroupMembers(OrgUnit grp, int startIndex, int batch, AsyncCallback<List<Participant>> callback);
	void searchGroupMembers(OrgUnit grp, String key, int startIndex, int batch, AsyncCallback<List<Participant>> callback);
	void searchGroupUnits(OrgUnit grp, String key, AsyncCallback<List<OrgUnit>> callback);
}

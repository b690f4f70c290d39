/*
 * Sends organization-unit queries through the shared client and maps the JSON results into OrgUnit
 * and Participant objects, which are handed to async callbacks. Each public method first checks
 * the current profile's org id and, when it is empty, reports error 404 without sending anything.
 * Root-unit listing stores units in a per-instance map and reports the whole map, while unit
 * search builds new objects every time. Both member queries send SEARCH_ORG_MEMBER and share
 * handleMembersResponse; they differ only in the keyword and the recursively flag.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.OrgUnit;
import com.belrazo.binder.model.entity.Participant;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OrgUnitServiceImpl implements OrgUnitService
{
	private static final String TAG = OrgUnitServiceImpl.class.getSimpleName();
	private IsdkClient isdkClient;
	/**
	 * Keyed by unit id. Entries are only ever added, so the reported collection holds every unit
	 * this instance has seen.
	 */
	private Map<String, OrgUnit> units;

	public OrgUnitServiceImpl()
	{
		this.isdkClient = ClientProvider.getInstance();
		this.units = new HashMap<String, OrgUnit>();
	}

	@Override
	public void retrieveRootGroupUnits(final AsyncCallback<Collection<OrgUnit>> callback)
	{
		String orgId = MyProfileInteractorImpl.getInstance().getOrgId();
		if (org.apache.commons.lang3.StringUtils.isEmpty(orgId)) {
			Log.w(TAG, "retrieveRootGroupUnits(), no org id!");
			if (callback != null) {
				// 404 here is a local code for the missing org id, given before any request
				// exists, not one that came back from the server.
				callback.onError(404, "No org id");
			}
			return;
		}

		ApiRequest req = new ApiRequest("RETRIEVE_LIST");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
		req.addParam("property", "org_units");
		Log.i(TAG, "retrieveRootGroupUnits(), req={}", req);

		isdkClient.sendRequest(req, new IsdkClient.RequestCallback() {
			@Override
			public void onResponse(ApiResponse response, String requestId) {
				ApiResponse.ResponseCode code = response.getCode();
				if (code == ApiResponse.ResponseCode.SUCCESS) {
					JsonWrapper data = response.getData();
					if (data != null) {
						List<JsonWrapper> units = data.getList("org_units");
						if (units != null) {
							for (JsonWrapper unitData : units) {
								String id = unitData.getString("id");
								// Existing entries are kept as they are; only ids not seen before
								// get a new OrgUnit, whose object id is the org id.
								OrgUnit unit = OrgUnitServiceImpl.this.units.get(id);
								if (unit == null) {
									unit = new OrgUnit();
									unit.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
									unit.setItemId(id);
									OrgUnitServiceImpl.this.units.put(id, unit);
								}
							}
						}
					}

					if (callback != null) {
						// Hands out the map's live values view, in HashMap order, which also holds
						// units from earlier calls.
						callback.onCompleted(OrgUnitServiceImpl.this.units.values());
					}

				} else {
					if (callback != null) {
						callback.onError(response.getErrorCode(), response.getErrorMessage());
					}
				}
			}
		});
	}

	@Override
	public void retrieveGroupMembers(OrgUnit grp, int startIndex, int batch, final AsyncCallback<List<Participant>> callback)
	{
		String orgId = MyProfileInteractorImpl.getInstance().getOrgId();
		if (org.apache.commons.lang3.StringUtils.isEmpty(orgId)) {
			Log.w(TAG, "retrieveGroupMembers(), no org id!");
			if (callback != null) {
				callback.onError(404, "No org id");
			}
			return;
		}

		ApiRequest req = new ApiRequest("SEARCH_ORG_MEMBER");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
		// Without a group no item id is set, and recursively is false whatever grp is, unlike
		// searchGroupMembers.
		if (grp != null) {
			req.setItemId(grp.getItemId());
		}
		req.addParam("start", startIndex);
		req.addParam("limit", batch);
		req.addParam("recursively", false);
		Log.i(TAG, "retrieveGroupMembers(), req={}", req);

		isdkClient.sendRequest(req, new IsdkClient.RequestCallback() {
			@Override
			public void onResponse(ApiResponse response, String requestId) {
				handleMembersResponse(response, callback);
			}
		});
	}

	@Override
	public void searchGroupUnits(OrgUnit grp, String key,
			final AsyncCallback<List<OrgUnit>> callback)
	{
		String orgId = MyProfileInteractorImpl.getInstance().getOrgId();
		if (org.apache.commons.lang3.StringUtils.isEmpty(orgId)) {
			Log.w(TAG, "searchGroupUnits(), no org id!");
			if (callback != null) {
				callback.onError(404, "No org id");
			}
			return;
		}

		ApiRequest req = new ApiRequest("SEARCH_ORG_UNIT");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
		// Unlike the member queries, a null group still sets an item id, the empty string, and a
		// null key is sent as empty too.
		req.setItemId((grp == null)? "" : grp.getItemId());
		req.addParam("keyword", (key == null)? "" : key);
		Log.i(TAG, "searchGroupUnits(), req={}", req);

		isdkClient.sendRequest(req, new IsdkClient.RequestCallback() {
			@Override
			public void onResponse(ApiResponse response, String requestId) {
				ApiResponse.ResponseCode code = response.getCode();
				if (code == ApiResponse.ResponseCode.SUCCESS) {
					// New OrgUnit objects on each call, not put into the units map, so they are
					// separate from those retrieveRootGroupUnits returns.
					List<OrgUnit> results = new ArrayList<OrgUnit>();
					JsonWrapper data = response.getData();
					if (data != null) {
						List<JsonWrapper> units = data.getList("org_units");
						if (units != null) {
							for (JsonWrapper item : units) {
								OrgUnit newUnit = new OrgUnit();
								newUnit.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
								newUnit.setItemId(item.getString("id"));
								results.add(newUnit);
							}
						}
					}

					if (callback != null) {
						callback.onCompleted(results);
					}

				} else {
					if (callback != null) {
						callback.onError(response.getErrorCode(), response.getErrorMessage());
					}
				}
			}
		});
	}

	@Override
	public void searchGroupMembers(OrgUnit grp, String key, int startIndex, int batch,
			final AsyncCallback<List<Participant>> callback)
	{
		String orgId = MyProfileInteractorImpl.getInstance().getOrgId();
		if (org.apache.commons.lang3.StringUtils.isEmpty(orgId)) {
			Log.w(TAG, "searchGroupMembers(), no org id!");
			if (callback != null) {
				callback.onError(404, "No org id");
			}
			return;
		}

		ApiRequest req = new ApiRequest("SEARCH_ORG_MEMBER");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
		if (grp != null) {
			req.setItemId(grp.getItemId());
		}
		req.addParam("keyword", (key == null)? "" : key);
		req.addParam("start", startIndex);
		req.addParam("limit", batch);
		// grp null sends recursively true with no item id, while a non-null grp sends its item id
		// and false.
		req.addParam("recursively", (grp == null));
		Log.i(TAG, "searchGroupMembers(), req={}", req);

		isdkClient.sendRequest(req, new IsdkClient.RequestCallback() {
			@Override
			public void onResponse(ApiResponse response, String requestId) {
				handleMembersResponse(response, callback);
			}
		});
	}

	/**
	 * Shared by both member queries. On success it returns one Participant per group_users entry,
	 * with the org id as object id and the entry's id as item id. A missing data block or list
	 * gives an empty list rather than an error. Any other code passes the server's error code and
	 * message on.
	 */
	private void handleMembersResponse(ApiResponse response, AsyncCallback<List<Participant>> callback) {
		ApiResponse.ResponseCode code = response.getCode();
		if (code == ApiResponse.ResponseCode.SUCCESS) {
			List<Participant> result = new ArrayList<Participant>();
			JsonWrapper data = response.getData();
			if (data != null) {
				List<JsonWrapper> members = data.getList("group_users");
				if (members != null) {
					for (JsonWrapper memberData : members) {
						String id = memberData.getString("id");
						Participant participant = new Participant();
						participant.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
						participant.setItemId(id);
						result.add(participant);
					}
				}
			}

			if (callback != null) {
				callback.onCompleted(result);
			}

		} else {
			if (callback != null) {
				callback.onError(response.getErrorCode(), response.getErrorMessage());
			}
		}
	}

}

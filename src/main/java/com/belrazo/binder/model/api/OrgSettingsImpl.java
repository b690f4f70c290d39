/*
 * Answers organization settings from the client's cached properties. Branding values (cover path,
 * watermark path, logo flag) are read on each call under the current profile's org id, and fall
 * back to null or false when there is no profile or org id. Tags come from one JSON property that
 * is parsed lazily into orgTags and kept until clearTags resets it. The cover can also be fetched
 * from the server with a RETRIEVE_PROPERTY request, whose result goes to the caller's listener.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.PropertyDownloadHandler;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.util.StringUtils;
import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class OrgSettingsImpl implements OrgSettings
{
	private static final String TAG = OrgSettingsImpl.class.getSimpleName();
	private final IsdkClient isdkClient;
	/**
	 * Null until a non-empty org_tags value has been read, and again after clearTags; an empty
	 * object once a parse has failed.
	 */
	private JSONObject orgTags; 

	public OrgSettingsImpl()
	{
		this.isdkClient = ClientProvider.getInstance();
	}

	@Override
	public int getIntTag(String key, int defaultValue) 
	{
		int ret = defaultValue;
		JSONObject tags = getOrgTags();
		if (tags != null)
		{
			// optInt also returns defaultValue for a missing key or for a value that isn't a
			// number, so callers get a number in every case.
			ret = tags.optInt(key, defaultValue);			
		}
		return ret;
	}

	@Override
	public String getBinderCoverPath() 
	{
		BinderService userInteractor = MyProfileInteractorImpl.getInstance();
		if (userInteractor != null) {
			String orgId = userInteractor.getOrgId();
			if (!org.apache.commons.lang3.StringUtils.isEmpty(orgId)) {
				return isdkClient.getStringProperty(orgId, "", "branding_binder_cover_path");
			}
		}
		return null;
	}

	@Override
	public void downloadBinderCover(EntityBase.ChangeListener listener) 
	{
		// A fresh id for each call; it tags the request and is also passed to the listener when no
		// download is started.
		String downRequest = UUID.randomUUID().toString();
		BinderService userInteractor = MyProfileInteractorImpl.getInstance();
		if (userInteractor != null) {
			String orgId = userInteractor.getOrgId();
			if (!org.apache.commons.lang3.StringUtils.isEmpty(orgId))
			{
				requestProperty("branding_binder_cover_path", downRequest, orgId, 
						new PropertyDownloadHandler("branding_binder_cover_path", listener) {
							@Override
							public void onResponse(ApiResponse resp, String reqId) {
								super.onResponse(resp, reqId);
								if (resp.isSuccess()) {
									
								}
							}
				});
			} else {
				// With no org id the listener is told at once, with an empty result, and no
				// request is made.
				listener.onDownloadCompleted(downRequest, "");
			}
		} else {
			listener.onDownloadCompleted(downRequest, "");
		}
	}

	protected void requestProperty(String propName, String reqId, String orgId, final IsdkClient.RequestCallback handler) 
	{
		if (isdkClient != null) {
			ApiRequest req = new ApiRequest("RETRIEVE_PROPERTY");
			req.setRequestId(reqId);
			req.setObjectId(orgId);
			req.addParam("properties", Arrays.asList(propName));
			// A response is asked for only when there is a handler to receive it; with a null
			// client nothing is sent and the handler is never called.
			if (handler != null) {
				req.setNeedResponse(true);
			}			
			isdkClient.sendRequest(req, handler);
		}
	}

	@Override
	public String getWaterMarkPath() 
	{
		BinderService userInteractor = MyProfileInteractorImpl.getInstance();
		if (userInteractor != null) {
			String orgId = userInteractor.getOrgId();
			if (!org.apache.commons.lang3.StringUtils.isEmpty(orgId)) {
				return isdkClient.getStringProperty(orgId, "", "branding_record_water_mark_path");
			}
		}
		return null;
		
	}
	
	@Override
	public String getStringTag(String key, String defaultValue) 
	{
		String ret = defaultValue;
		JSONObject tags = getOrgTags();
		if (tags != null)
		{
			ret = tags.optString(key, defaultValue);
		}
		return ret;
	}


	@Override
	public boolean isLogoHidden() 
	{
		boolean ret = false;
		BinderService userInteractor = MyProfileInteractorImpl.getInstance();
		if (userInteractor != null) {
			String orgId = userInteractor.getOrgId();
			if (!org.apache.commons.lang3.StringUtils.isEmpty(orgId)) {
				ret = isdkClient.getBooleanProperty(orgId, "", "org_is_hide_belrazo_logo");
			}
		}
		return ret;
	}

	@Override
	public void clearTags() {
		orgTags = null;
		
	}	
	
	private JSONObject getOrgTags() {
		JSONObject ret = null;
		if (isdkClient != null)
		{
			if (orgTags == null) 
			{			
				// Read under the user id, not the org id, with an empty second argument.
				String json = isdkClient.getStringProperty(isdkClient.getUserId(), "", "org_tags");
				Log.d (TAG, "getOrgTags(), json={}", json);
				
				try 
				{
					// An empty value leaves orgTags null, so callers get their defaults and the
					// next call reads the property again.
					if ( !StringUtils.isEmpty(json)){
						orgTags = new JSONObject(json);	
					}					
				}
				catch (JSONException ex)
				{
					// Caching an empty object after a parse error stops later calls from
					// reparsing, and every lookup then returns its default.
					orgTags = new JSONObject();
				}
			}
			ret = orgTags;	
		}		
		else
		{
			// Without a client a new empty object is returned each time and nothing is cached.
			ret = new JSONObject();
		}		
		return ret;
	}

}

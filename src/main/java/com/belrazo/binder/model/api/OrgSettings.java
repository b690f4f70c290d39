/*
 * Declares read access to organization settings: typed tag lookups that fall back to the caller's
 * default, a tag cache reset, and branding values for the binder cover, watermark and logo.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.EntityBase;

public interface OrgSettings 
{
	int getIntTag(String key, int defaultValue);
	String getStringTag(String key, String defaultValue);
	void clearTags();
	
	// binder cover - branding key = branding_binder_cover_path
	String getBinderCoverPath();
	void downloadBinderCover(EntityBase.ChangeListener listener);
	
	// watermark
	String getWaterMarkPath();
	
	// hide logo
	boolean isLogoHidden();

}

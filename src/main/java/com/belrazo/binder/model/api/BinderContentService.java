/*
 * Declares how new files are made inside a parent Folder2: video, image, location, URL,
 * whiteboard, web and clip files, plus a resource upload. Each creator takes a feed flag and
 * reports the resulting BinderFile through an AsyncCallback, while the ApiResponse-returning ones
 * also hand back the request they sent. setBinder takes the Board2, and generateUploadFileFeed
 * takes a ContentOptions pair.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.isdk.protocol.ApiResponse;

import java.util.Map;

public interface BinderContentService extends Callbacks
{

	/**
	 * One key and value pair, handed in through generateUploadFileFeed.
	 */
	public class ContentOptions
	{
		public String key;
		public String value;
	}

	/**
	 * The video and clip creators take the same parameters, a background and a duration as well as
	 * size and thumbnail, but only this one returns a response.
	 */
	ApiResponse createVideoFile(Folder2 parent, String path, String name,
			long width, long height, String bg, String thumb, long duration, boolean feed, 
			final AsyncCallback<BinderFile> callback);

	ApiResponse createImageFile(Folder2 parent, String path, String name,
			long width, long height, String thumb, String upload_id, boolean feed,
			AsyncCallback<BinderFile> callback);
	
	ApiResponse createLocationFile(Folder2 parent, String path, String name,
			long width, long height,  String thumb, Map<String, String> tags,
			boolean feed, AsyncCallback<BinderFile> callback);
			
	ApiResponse createUrlFile(Folder2 parent, String url, String name, boolean feed,
			AsyncCallback<BinderFile> callback);
	
	void generateUploadFileFeed (BinderContentService.ContentOptions options);

	void createWhiteboardFile(Folder2 parent, int width, int height,
			String name, boolean feed, AsyncCallback<BinderFile> callback);

	void createWebFile(Folder2 parent, String path, String name, int width, int height,
			String thumb, boolean feed, AsyncCallback<BinderFile> callback);
	
	void setBinder(Board2 board);

	/**
	 * Returns the generic response type from the response package, not the protocol ApiResponse
	 * that the create methods above return.
	 */
	com.belrazo.isdk.response.ApiResponse<BinderFile> uploadResourceFile(Folder2 parent,
			String path, String name, boolean feed,
			AsyncCallback<BinderFile> callback);

	void createClipFile(Folder2 parent, String path, String name, long width,
			long height, String bg, String thumb, long duration, boolean feed,
			AsyncCallback<BinderFile> callback);

}

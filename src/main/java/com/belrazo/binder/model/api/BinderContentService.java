package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.isdk.protocol.ApiResponse;

import java.util.Map;

public interface BinderContentService extends Callbacks
{

	/**
	 * One key and value pair, handed in through setOptions.
	 */
	public class ContentOptions
	{
		public String key;
		public String value;
	}

	ApiResponse submitPage(Folder2 binder, String remoteId, String url,
			long docid, long revisionNo, String mimeType, String label, long pageNumber, boolean createEmptyFilePar, 
			final AsyncCallback<BinderFile> callback);

	ApiResponse submitFile(Folder2 binder, String remoteId, String url,
			long docid, long revisionNo, String mimeType, String label, boolean visible,
			AsyncCallback<BinderFile> callback);
	
	ApiResponse submitPageWithTags(Folder2 binder, String remoteId, String url,
			long docid, long revisionNo,  String key, Map<String, String> tags,
			boolean awaitDownload, AsyncCallback<BinderFile> callback);
			
	ApiResponse fetchEntity(Folder2 binder, String itemId, String message, boolean showRemote,
			AsyncCallback<BinderFile> callback);
	
	void setOptions (BinderContentService.ContentOptions o);

	/**
	 * start and end bound the range of pages to load for file.
	 */
	void loadPageRange(Folder2 file, int start, int end,
			String message, boolean showRemote, AsyncCallback<BinderFile> callback);

	/**
	 * pages names the pages to load, and start and end bound the range.
	 */
	void loadPageRangeById(Folder2 file, String pages, String message, int start, int end,
			String type, boolean showRemote, AsyncCallback<BinderFile> callback);
	
	void setBinder(Board2 board);

	com.belrazo.isdk.response.ApiResponse<BinderFile> fetchAttachment(Folder2 folder,
			String fileId, String message, boolean showRemote,
			AsyncCallback<BinderFile> callback);

	void updatePage(Folder2 folder, String content, String message, long revisionNo,
			long total, String updateId, String msgId, long pageNo, boolean showRemote,
			AsyncCallback<BinderFile> callback);

}

/*
 * Sends CREATE_FILE requests of several types, and an UPLOAD_ORIGINAL_FILE upload, for the binder
 * set through setBinder. Each creation method checks the binder and any required argument. It then
 * builds a request with a fresh random request id and the binder's object id and adds the board
 * flag when the client reports the binder as supported. Type-specific parameters, the parent
 * folder's item id and the supress_feed option follow, and the request is sent with a callback
 * that passes the reply to handleCreateFileResponse. That handler turns a successful reply into a
 * BinderFile holding the binder's object id and the new item id.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Builds CREATE_FILE and upload requests against one binder. setBinder must be called first
 * to set it, or every creation method throws IllegalStateException.
 */
public class FileCreationRepository implements BinderContentService {
    private static final String TAG = FileCreationRepository.class.getSimpleName();

    /**
     * Taken from ClientProvider when the repository is built; every request and reply goes through
     * it.
     */
    private IsdkClient client = ClientProvider.getInstance();
    /**
     * Read again when a reply arrives, so handleCreateFileResponse stamps the created file with
     * whatever binder is set at that moment, not necessarily the one the request was sent for.
     */
    private Board2 binder;

    @Override
    public void setBinder(Board2 binder) {
        this.binder = binder;
    }

    /**
     * Creates a blank whiteboard. A width or height of 0 falls back to 768 or 1024 separately,
     * e.g. 0 by 600 is sent as 768 by 600, and a null name is sent as an empty string. The reply
     * arrives only through callback, since the sendRequest result is dropped.
     */
    @Override
    public void createWhiteboardFile(final Folder2 parent, int width, int height, String name, boolean feed, final AsyncCallback<BinderFile> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        ApiRequest req = new ApiRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        // The board flag is set only when the client reports this object id as supported;
        // otherwise the request keeps its default flag.
        if (client.isSupportedBoard(binder.getObjectId())) {
            req.setBoardFlag(true);
        }
        req.addParam("type", "whiteboard");
        if (width == 0) width = 768;
        req.addParam("width", width);
        if (height == 0) height = 1024;
        req.addParam("height", height);
        if (name == null) name = "";
        req.addParam("name", name);
        // With no parent folder the request carries no parent id.
        if (parent != null) {
            req.setParentId(parent.getItemId());
        }
        // The feed argument is passed through unchanged as the supress_feed option.
        req.addOption("supress_feed", feed);
        Log.i(TAG, "createWhiteboardFile(), req={}", req);
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Creates a link file. An empty or null url throws before anything is sent, and unlike the
     * other types, the name parameter is left out entirely when name is empty or null. Returns
     * whatever sendRequest returns, while the parsed file still arrives through callback.
     */
    @Override
    public ApiResponse createUrlFile(final Folder2 parent, String url, String name, boolean feed, final AsyncCallback<BinderFile> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if (StringUtils.isEmpty(url)) {
            throw new IllegalArgumentException("<url> must not be empty!");
        }

        ApiRequest req = new ApiRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (client.isSupportedBoard(binder.getObjectId())) {
            req.setBoardFlag(true);
        }
        req.addParam("type", "url");
        req.addParam("url", url);

        if (!StringUtils.isEmpty(name)) {
            req.addParam("name", name);
        }

        if (parent != null) {
            req.setParentId(parent.getItemId());
        }
        req.addOption("supress_feed", feed);
        Log.i(TAG, "createUrlFile(), req={}", req);
        return client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Creates a web-type file from path, with a null name sent as an empty string; an empty path
     * throws IllegalArgumentException before anything is sent.
     */
    @Override
    public void createWebFile(final Folder2 parent, String path, String name, int width, int height, String thumb, boolean feed, final AsyncCallback<BinderFile> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        ApiRequest req = new ApiRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (client.isSupportedBoard(binder.getObjectId())) {
            req.setBoardFlag(true);
        }
        req.addParam("type", "web");
        req.addParam("path", path);
        if (name == null) name = "";
        req.addParam("name", name);
        if (parent != null) {
            req.setParentId(parent.getItemId());
        }
        req.addOption("supress_feed", feed);
        Log.i(TAG, "createWebFile(), req={}", req);
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Creates an image file whose content travels with the request, as marked by setWithFile.
     * Width and height are sent as given with no defaults. thumbnail_path is sent only when thumb
     * is non-empty, and original_path, taken from upload_id, only when that is non-empty.
     */
    @Override
    public ApiResponse createImageFile(final Folder2 parent, String path, String name, long width, long height, String thumb, final String upload_id, boolean feed, final AsyncCallback<BinderFile> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        ApiRequest req = new ApiRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (client.isSupportedBoard(binder.getObjectId())) {
            req.setBoardFlag(true);
        }
        req.setWithFile(true);
        req.addParam("type", "image");
        req.addParam("width", width);
        req.addParam("height", height);
        req.addParam("path", path);
        if (name == null) name = "";
        req.addParam("name", name);
        if (!StringUtils.isEmpty(thumb)) {
            req.addParam("thumbnail_path", thumb);
        }
        if (parent != null) {
            req.setParentId(parent.getItemId());
        }
        if (!StringUtils.isEmpty(upload_id)) {
            req.addParam("original_path", upload_id);
        }
        req.addOption("supress_feed", feed);
        Log.i(TAG, "createImageFile(), req={}", req);
        return client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Creates a video file with the file attached. thumb and bg become thumbnail_path and
     * background_path only when non-empty, and duration is sent as media_length along with width
     * and height, all as given.
     */
    @Override
    public ApiResponse createVideoFile(final Folder2 parent, String path, String name, long width, long height, String bg, String thumb, long duration, boolean feed, final AsyncCallback<BinderFile> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        ApiRequest req = new ApiRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (client.isSupportedBoard(binder.getObjectId())) {
            req.setBoardFlag(true);
        }
        req.setWithFile(true);
        req.addParam("type", "video");
        req.addParam("path", path);
        if (name == null) name = "";
        req.addParam("name", name);
        if (StringUtils.isNotEmpty(thumb)) {
            req.addParam("thumbnail_path", thumb);
        }
        if (StringUtils.isNotEmpty(bg)) {
            req.addParam("background_path", bg);
        }
        req.addParam("width", width);
        req.addParam("height", height);
        req.addParam("media_length", duration);
        if (parent != null) {
            req.setParentId(parent.getItemId());
        }
        req.addOption("supress_feed", feed);
        Log.i(TAG, "createVideoFile(), req={}", req);
        return client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Builds the same request as createVideoFile, including media_length and the optional
     * thumbnail and background paths, but with type note. It returns nothing, so callback is the
     * only result.
     */
    @Override
    public void createClipFile(final Folder2 parent, String path, String name, long width, long height, String bg, String thumb, long duration, boolean feed, final AsyncCallback<BinderFile> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        ApiRequest req = new ApiRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (client.isSupportedBoard(binder.getObjectId())) {
            req.setBoardFlag(true);
        }
        req.setWithFile(true);
        req.addParam("type", "note");
        req.addParam("path", path);
        if (name == null) name = "";
        req.addParam("name", name);
        if (StringUtils.isNotEmpty(thumb)) {
            req.addParam("thumbnail_path", thumb);
        }
        if (StringUtils.isNotEmpty(bg)) {
            req.addParam("background_path", bg);
        }
        req.addParam("width", width);
        req.addParam("height", height);
        req.addParam("media_length", duration);
        if (parent != null) {
            req.setParentId(parent.getItemId());
        }
        req.addOption("supress_feed", feed);
        Log.i(TAG, "createClipFile(), req={}", req);
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Creates a geo_location file; unlike image, video and note, it does not mark the request as
     * carrying a file. Returns the sendRequest result.
     */
    @Override
    public ApiResponse createLocationFile(final Folder2 parent, String path, String name, long width, long height, String thumb, Map<String, String> tags, boolean feed, final AsyncCallback<BinderFile> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        ApiRequest req = new ApiRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (client.isSupportedBoard(binder.getObjectId())) {
            req.setBoardFlag(true);
        }
        req.addParam("type", "geo_location");
        req.addParam("path", path);
        if (name == null) name = "";
        req.addParam("name", name);
        req.addParam("width", width);
        req.addParam("height", height);
        if (StringUtils.isNotEmpty(thumb)) {
            req.addParam("thumbnail_path", thumb);
        }
        // Each tag becomes an object with name and string_value, e.g. an entry with key k and
        // value v gives {name: k, string_value: v}, in the order keySet yields them. An empty map
        // sends an empty list, and a null map sends no tags parameter.
        if (tags != null) {
            List<JSONObject> objects = new ArrayList<>();
            Set<String> keys = tags.keySet();
            try {
                for (String k : keys) {
                    JSONObject object = new JSONObject();
                    object.put("name", k);
                    object.put("string_value", tags.get(k));
                    objects.add(object);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            req.addParam("tags", objects);
        }

        if (parent != null) {
            req.setParentId(parent.getItemId());
        }
        req.addOption("supress_feed", feed);
        Log.i(TAG, "createLocationFile(), req={}", req);
        return client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Uploads the original of a local file to the binder. When the upload is skipped, callback is
     * never called; otherwise the raw send result is wrapped in the typed response class.
     */
    @Override
    public com.belrazo.isdk.response.ApiResponse<BinderFile> uploadResourceFile(final Folder2 parent, String path, String name, boolean feed, final AsyncCallback<BinderFile> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        // Both upload ids come from generateUploadFileFeed. The upload is sent only when both are non-empty;
        // otherwise null is returned.
        ContentOptions options = new ContentOptions();
        // options is read as soon as this call returns, so the upload goes out only if the ids
        // have been written into it by then.
        generateUploadFileFeed(options);
        Log.i(TAG, "uploadResourceFile(), uploadId={}, uploadFileId={}", options.key, options.value);

        ApiResponse result = null;
        if (StringUtils.isEmpty(options.key) || StringUtils.isEmpty(options.value)) {
            Log.w(TAG, "uploadResourceFile(), generate upload id failed.");
        } else {
            // Unlike the CREATE_FILE methods, no board flag is set on this request.
            ApiRequest req = new ApiRequest("UPLOAD_ORIGINAL_FILE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(binder.getObjectId());
            req.setWithFile(true);
            req.addParam("path", path);
            if (name == null) name = "";
            req.addParam("name", name);

            // The feed id from generateUploadFileFeed goes out as upload_id, and the file id as
            // upload_file_id.
            req.addParam("upload_id", options.key);
            req.addParam("upload_file_id", options.value);

            if (parent != null) {
                req.setParentId(parent.getItemId());
            }
            req.addOption("supress_feed", feed);
            Log.i(TAG, "uploadResourceFile(), req={}", req);
            result = client.sendRequest(req, new IsdkClient.RequestCallback() {
                @Override
                public void onResponse(ApiResponse response, String requestId) {
                    handleCreateFileResponse(response, callback);
                }
            });
        }
        return result == null ? null : new com.belrazo.isdk.response.ApiResponse<BinderFile>(result);
    }

    /**
     * Asks the server for upload ids for the current binder; binder must already be set, since its
     * object id is read without a check. A null options logs a warning and sends nothing.
     */
    @Override
    public void generateUploadFileFeed(final ContentOptions options) {
        if (options == null) {
            Log.w(TAG, "<feed> cannot be null!");
            return;
        }

        /**
         * Get upload feed id
         */
        ApiRequest req = new ApiRequest("GET_UPLOAD_FEED_ID");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        Log.i(TAG, "generateUploadFileFeed(), req={}", req);
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                // Only a SUCCESS reply with data writes key and value; any other reply leaves
                // options as it was, and uploadResourceFile treats empty values as failure.
                if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    JsonWrapper data = response.getData();
                    if (data != null) {
                        options.key = data.getString("upload_feed_id");
                        options.value = data.getString("upload_file_id");
                    }
                }
            }
        });
    }

    /**
     * Turns a create reply into callback calls. Only SUCCESS and ERROR produce a call; other
     * codes, such as PENDING, are dropped.
     */
    private void handleCreateFileResponse(ApiResponse response, final AsyncCallback<BinderFile> callback) {
        ApiResponse.ResponseCode code = response.getCode();
        if (code == ApiResponse.ResponseCode.SUCCESS) {
            BinderFile file = null;
            JsonWrapper data = response.getData();
            if (data != null) {
                String fileId = null;
                // file_id may be a list of objects or a plain string. A list uses the first
                // entry's item_id, e.g. [{item_id: A}, {item_id: B}] gives A, while an empty or
                // missing list falls back to reading file_id as a string.
                List<JsonWrapper> ids = data.getList("file_id");
                if (ids == null || ids.isEmpty()) {
                    fileId = data.getString("file_id");
                } else {
                    JsonWrapper id = ids.get(0);
                    if (id != null) {
                        fileId = id.getString("item_id");
                    }
                }
                Log.d(TAG, "handleCreateFileResponse(), id={}", fileId);
                // With no usable id, or no data at all, onCompleted still fires, but with null.
                if (!StringUtils.isEmpty(fileId)) {
                    file = new BinderFile();
                    file.setObjectId(binder.getObjectId());
                    file.setItemId(fileId);
                }
            }

            if (callback != null) {
                callback.onCompleted(file);
            }
        } else if (code == ApiResponse.ResponseCode.ERROR) {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }
}

/*
 * Wraps a request client to manage one binder's folders, files, pages and signature files.
 * One-shot operations build an ApiRequest keyed by a fresh UUID, send it, and map the reply's
 * response code to the caller's callback as either a completed result or an error code and
 * message. Three subscriptions (sub-folders, files of the current folder, and signatures) each
 * keep their request id in a field and register a ResponseListener under it. The first reply goes
 * to the caller's callback, and later pushes go to the listeners given to init. File and signature
 * replies fill id-keyed caches that later pushes consult, so an UPDATE or DELETE for an id not
 * seen in an earlier reply or ADD push is dropped. init must run before most calls, since they
 * read the binder's object id; clear cancels all three subscriptions.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.Callbacks.Callback;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.IsdkClient.RequestCallback;
import com.belrazo.isdk.IsdkClient.ResponseListener;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.ApiResponse.ResponseCode;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * This is a manager to handle folder/file service.
 */
public class FileFolderManager implements SignatureService {
    private static final String TAG = FileFolderManager.class.getSimpleName();

    /**
     * The client is obtained from ClientProvider.getInstance() when the manager is constructed.
     * Every send, listener registration and unregistration in this class goes through it, and
     * deleteFiles also asks it whether the current user owns this binder.
     */
    private IsdkClient requestManager = ClientProvider.getInstance();

    /**
     * Source binder for almost every request. Its object id becomes the request's object id and is
     * stamped on each Folder2, BinderFile, Page and SignatureFile built from a reply. It stays
     * null until init runs, so any method that calls binder.getObjectId() before then throws a
     * NullPointerException.
     */
    private Board2 binder;
    /**
     * Receives folder, file and page pushes from the folder and file subscriptions. clear sets it
     * to null; after that, handleFoldersUpdate and handleFilesUpdate still parse pushes but notify
     * no one.
     */
    private SignatureEventListener fileFolderCallback;
    /**
     * Receives signature-file pushes from the signature subscription. Unlike fileFolderCallback,
     * clear leaves it in place.
     */
    private SignatureFileListener signatureFileCallback;

    /**
     * Each of these three ids names the live subscription of its kind, or is null when none is
     * live. The cancel methods unregister the listener under the id and null it, and the subscribe
     * methods then overwrite it with a fresh UUID. As a result, at most one listener per kind
     * stays registered through this manager.
     */
    private String folderRequestId;
    private String fileRequestId;
    private String signatureRequestId;
    /** Set by BinderInteractorImpl's local mode; flags the files request of subscribeFolder local. */
    boolean localMode;

    /**
     * Cache of files known for currentFolder, keyed by item id. handleFilesResponse fills it from
     * the first reply, and handleFilesUpdate adds to it on ADD. UPDATE, DELETE and page pushes are
     * forwarded only for ids found here. subscribeFolder empties it when the folder changes.
     */
    private Map<String, BinderFile> filesById = new HashMap<>();
    /**
     * Plays the same role for signatures. It is filled by handleSignatureFilesResponse and by ADD
     * pushes, emptied on every subscribeSignatureFiles call, and consulted before UPDATE or DELETE
     * pushes are forwarded. No code in this class removes an entry, so after a DELETE push a later
     * UPDATE for the same id is still forwarded.
     */
    private Map<String, SignatureFile> signaturesById = new HashMap<>();
    /**
     * Holds the folder last passed to subscribeFolder, where null means the binder's top level.
     * deleteFolder sends its id as the request item id, mergePages copies into it, and
     * handleFilesUpdate caches an ADDed file only when the file belongs to it.
     */
    private Folder2 currentFolder;

    /**
     * Set the API binder and callback with the <code>manager</code>
     *
     * @param binder                - binder
     * @param fileFolderCallback    - The callback
     * @param signatureFileCallback - The signature file callback
     */
    @Override
    public void init(Board2 binder,
                             SignatureEventListener fileFolderCallback,
                             SignatureFileListener signatureFileCallback) {
        // Only stores the three references: nothing is sent and no subscription is cancelled. The
        // handlers read these fields when each reply arrives, not when the subscription was made.
        // A later init therefore changes which binder id is stamped on, and which listeners
        // receive, pushes from subscriptions that are already live.
        this.binder = binder;
        this.fileFolderCallback = fileFolderCallback;
        this.signatureFileCallback = signatureFileCallback;
    }

    /**
     * A null parent sends no item id, so the folder list is requested for the binder itself; a
     * non-null parent scopes it to that folder's item id. Unlike subscribeFolder, this leaves
     * currentFolder and the file cache untouched, and folder replies are never cached.
     */
    @Override
    public void subscribeSubFolders(Folder2 parent, AsyncCallback<List<Folder2>> callback) {
        // The ordering matches subscribeFolder: the previous folder subscription is cancelled
        // through folderRequestId while the field still names it, then the field is replaced.
        this.cancelFoldersRequest();

        // Subscribed list: the first reply goes to the callback through the *Response2 handler,
        // and later pushes go through the *Update2 handler to the listener from init.
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");

        folderRequestId = UUID.randomUUID().toString();
        // The listener is registered under the new id before sendRequest, so a handler is already
        // in place for that id by the time the request goes out.
        requestManager.registerListener(folderRequestId, new ResponseListener() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleFoldersResponse(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                handleFoldersUpdate(response);
            }
        });

        req.setRequestId(folderRequestId);
        if (parent != null) {
            req.setItemId(parent.getItemId());
        }
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);
        req.addParam("property", "folders");

        Log.i(TAG, "subscribeSubFolders(), req={}", req);
        requestManager.sendRequest(req);
    }

    /**
     * The cache is cleared whenever parent is a different object from currentFolder, because the
     * reference test short-circuits before equals is reached. For example, a new Folder2 with the
     * same item id as currentFolder still clears it, while null after null keeps it. currentFolder
     * is updated before the files request goes out, so handleFilesUpdate filters ADD pushes
     * against the new folder.
     */
    @Override
    public void subscribeFolder(Folder2 parent, Callback<List<BinderFile>> callback) {
        if (parent != currentFolder || (parent != null && !parent.equals(currentFolder))) {
            // reset the files hashtable because we are navigating to a new folder
            filesById.clear();
        }

        currentFolder = parent;

        // This must run before fileRequestId gets a new UUID below. cancelFilesRequest cancels
        // whatever id the field holds, so after reassignment the previous subscription would stay
        // live and keep feeding handleFilesUpdate.
        this.cancelFilesRequest();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");

        fileRequestId = UUID.randomUUID().toString();
        requestManager.registerListener(fileRequestId, new ResponseListener() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleFilesResponse(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                handleFilesUpdate(response);
            }
        });

        req.setRequestId(fileRequestId);
        if (parent != null) {
            req.setItemId(parent.getItemId());
        }
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);
        // The folder and signature subscriptions never set this flag, whatever localMode holds.
        if (localMode) {
            req.setLocal(true);
        }
        req.addParam("property", "files");

        Log.i(TAG, "subscribeSubFolders(), req={}", req);
        requestManager.sendRequest(req);
    }

    /**
     * Signatures are always listed for the whole binder, since no item id is sent. Unlike the file
     * cache, the signature cache is emptied on every call, so the first reply rebuilds it from
     * scratch. The previous signature subscription is cancelled before signatureRequestId is
     * replaced, following the same ordering as subscribeFolder.
     */
    @Override
    public void subscribeSignatureFiles(final AsyncCallback<List<SignatureFile>> callback) {
        // reset the signature files hashtable
        signaturesById.clear();

        this.cancelSignaturesRequest();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");

        signatureRequestId = UUID.randomUUID().toString();
        requestManager.registerListener(signatureRequestId, new ResponseListener() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleSignatureFilesResponse(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                handleSignatureFilesUpdate(response);
            }
        });

        req.setRequestId(signatureRequestId);
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);
        req.addParam("property", "signatures");

        Log.i(TAG, "subscribeSignatureFiles(), req={}", req);
        requestManager.sendRequest(req);
    }

    @Override
    public void createFolder(String name, Folder2 parent,
                             final Callback<Folder2> callback) {
        // StringUtils.isEmpty treats null and an empty name alike, and both throw before any
        // request is built. A null parent sends no item id, so the folder is created at the
        // binder's top level.
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("The folder name must not be empty!");
        }

        ApiRequest req = new ApiRequest("CREATE_FOLDER");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addParam("name", name);
        if (parent != null) {
            req.setItemId(parent.getItemId());
        }
        requestManager.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ResponseCode code = response.getCode();
                if (code == ResponseCode.SUCCESS) {
                    // On success the callback gets a Folder2 carrying only the returned folder_id
                    // and this binder's object id. If the reply had no data, the callback gets
                    // null instead of a folder.
                    Folder2 folder = null;
                    JsonWrapper data = response.getData();
                    if (data != null) {
                        String id = data.getString("folder_id");
                        folder = new Folder2();
                        folder.setItemId(id);
                        folder.setObjectId(binder.getObjectId());
                    }

                    if (callback != null) {
                        callback.onCompleted(folder);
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
    public void renameFolder(Folder2 folder, String newName,
                             final AsyncCallback<Void> callback) {
        // A null folder throws here rather than logging and returning, because null is how this
        // class names the top level, which has nothing to rename. An empty new name throws as
        // well. On success the callback receives null, since nothing from the reply is used.
        if (folder == null) {
            throw new IllegalArgumentException("Cannot rename the root folder");
        }
        if (StringUtils.isEmpty(newName)) {
            throw new IllegalArgumentException("Cannot set name to be empty!");
        }

        ApiRequest req = new ApiRequest("UPDATE_FOLDER");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addParam("name", newName);
        req.setItemId(folder.getItemId());

        requestManager.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ResponseCode code = response.getCode();
                if (code == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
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
    public void deleteFolder(Folder2 folder, boolean recursively,
                             final AsyncCallback<Void> callback) {
        // A null folder throws. The folder list is not edited locally; the removal is reported
        // only if the server pushes a DELETE, which handleFoldersUpdate forwards to the listener.
        if (folder == null) {
            throw new IllegalArgumentException("<folder> must not be null!");
        }

        ApiRequest req = new ApiRequest("DELETE_FOLDER");

        req.setRequestId(UUID.randomUUID().toString());
        // The request's item id is currentFolder, the folder last passed to subscribeFolder, not
        // necessarily the parent of the folder being deleted. The target goes in folder_id. A null
        // currentFolder sends no item id.
        if (currentFolder != null) {
            req.setItemId(currentFolder.getItemId());
        }
        req.setObjectId(binder.getObjectId());
        req.addParam("folder_id", folder.getItemId());
        req.addParam("recursively", recursively);

        requestManager.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ResponseCode code = response.getCode();
                if (code == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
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
    public void copyFiles(List<BinderFile> files, Board destBinder,
                          Folder2 destFolder, Callback<List<BinderFile>> callback) {
        // Copies with feed suppression turned off. copyFilesWithFeedFlag chooses the destination
        // binder id.
        this.copyFilesWithFeedFlag(files, destBinder, destFolder, false, callback);
    }

    @Override
    public void copyFilesWithFeedFlag(List<BinderFile> files, Board destBinder,
                                      Folder2 destFolder, boolean suppressFeed,
                                      Callback<List<BinderFile>> callback) {
        // A null destBinder copies within this binder by using its object id as to_board_id;
        // otherwise the destination's board id is used. Validation and the request itself are in
        // copyFilesToBinderId.
        if (destBinder != null) {
            this.copyFilesToBinderId(files, destBinder.getBoardId(), destFolder, suppressFeed, callback);
        } else {
            this.copyFilesToBinderId(files, binder.getObjectId(), destFolder, suppressFeed, callback);
        }
    }

    @Override
    public void copyFilesToBinder(List<BinderFile> files, Board destBinder,
                                  Folder2 destFolder, boolean suppressFeedEnabled,
                                  boolean suppressFeed,
                                  Callback<List<BinderFile>> callback) {
        // Builds the same request as copyFilesToBinderId, plus the enable_supress_feed_new option
        // taken from suppressFeedEnabled, and it requires a non-null destination. A null or empty
        // file list, or a destination without a board id, logs a warning and returns without
        // calling back.
        if (files == null || files.isEmpty()) {
            Log.w(TAG, "copyFilesWithBinderId(), <files> cannot be empty!");
            return;
        }

        if (destBinder == null || StringUtils.isEmpty(destBinder.getBoardId())) {
            Log.w(TAG, "copyFilesWithBinderId: destBinderId cannot be empty!");
            return;
        }

        // A BinderManager is subscribed to this binder's object id with a null callback for the
        // life of the request. It is released at the end of the response handler, on both the
        // success and error paths.
        final BinderService3 interactor = new BinderManager();
        interactor.subscribeBinderById(binder.getObjectId(), null);

        ApiRequest req = new ApiRequest("BOARD_COPY_FILE");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        if (destFolder != null) {
            req.addParam("to_folder_id", destFolder.getItemId());
        }

        req.addParam("to_board_id", destBinder.getBoardId());

        // Null entries are skipped, so files [a, null, b] send the ids [a, b]. A list holding only
        // nulls still sends an empty id list, because the emptiness check ran on the original
        // list.
        List<String> fileIds = new ArrayList<String>();
        for (BinderFile file : files) {
            if (file != null) {
                fileIds.add(file.getItemId());
            }
        }
        req.addOption("supress_feed", suppressFeed);
        req.addOption("enable_supress_feed_new", suppressFeedEnabled);
        req.addParam("files", fileIds);

        Log.i(TAG, "copyFilesWithBinderId(), req={}", req);
        requestManager.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ResponseCode code = response.getCode();
                if (code == ResponseCode.SUCCESS) {
                    // Each copied file becomes a BinderFile with the id from the reply's files
                    // list and this binder's object id, whatever the destination. A reply without
                    // data or without a files list yields an empty list, not null.
                    List<BinderFile> newFiles = new ArrayList<BinderFile>();
                    JsonWrapper data = response.getData();
                    if (data != null) {
                        List<JsonWrapper> values = data.getList("files");
                        if (values != null) {
                            for (JsonWrapper c_ : values) {
                                String id = c_.getString("id");

                                BinderFile file = new BinderFile();
                                file.setItemId(id);
                                file.setObjectId(binder.getObjectId());

                                newFiles.add(file);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(newFiles);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }

                interactor.release();
            }
        });
    }

    @Override
    public void copyFilesToBinderId(List<BinderFile> files, String destBinderId,
                                    Folder2 destFolder, boolean suppressFeed,
                                    Callback<List<BinderFile>> callback) {
        // A null or empty destBinderId logs and returns with no callback. Unlike
        // copyFilesToBinder, only the supress_feed option is sent.
        if (files == null || files.isEmpty()) {
            Log.w(TAG, "copyFilesWithBinderId(), <files> cannot be empty!");
            return;
        }

        if (StringUtils.isEmpty(destBinderId)) {
            Log.w(TAG, "copyFilesWithBinderId: destBinderId cannot be empty!");
            return;
        }

        final BinderService3 interactor = new BinderManager();
        interactor.subscribeBinderById(binder.getObjectId(), null);

        ApiRequest req = new ApiRequest("BOARD_COPY_FILE");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (destFolder != null) {
            req.addParam("to_folder_id", destFolder.getItemId());
        }

        req.addParam("to_board_id", destBinderId);

        List<String> fileIds = new ArrayList<String>();
        for (BinderFile file : files) {
            if (file != null) {
                fileIds.add(file.getItemId());
            }
        }
        req.addOption("supress_feed", suppressFeed);
        req.addParam("files", fileIds);

        Log.i(TAG, "copyFilesWithBinderId(), req={}", req);
        requestManager.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ResponseCode code = response.getCode();
                if (code == ResponseCode.SUCCESS) {
                    List<BinderFile> newFiles = new ArrayList<BinderFile>();
                    JsonWrapper data = response.getData();
                    if (data != null) {
                        List<JsonWrapper> values = data.getList("files");
                        if (values != null) {
                            for (JsonWrapper c_ : values) {
                                String id = c_.getString("id");

                                BinderFile file = new BinderFile();
                                file.setItemId(id);
                                file.setObjectId(binder.getObjectId());

                                newFiles.add(file);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(newFiles);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }

                interactor.release();
            }
        });
    }

    @Override
    public void renameFile(BinderFile file, String newName,
                            final Callback<Void> callback) {
        // A null file logs and returns without calling back, while a name rejected by StringUtils.isEmpty throws.
        if (file == null) {
            Log.w(TAG, "renameFile(), < file> cannot be empty!");
            return;
        }

        if (StringUtils.isEmpty(newName)) {
            throw new IllegalArgumentException("<newName> must not be empty!");
        }

        // A SignatureFile is renamed with UPDATE_BOARD_SIGNATURE and the name param; any other
        // BinderFile uses FILE_PAGE and new_name. The object id comes from the file itself, not
        // from this.binder, so a file's own object id is sent even when it differs from this
        // binder's.
        ApiRequest req;
        if (file instanceof SignatureFile) {
            req = new ApiRequest("UPDATE_BOARD_SIGNATURE");
        } else {
            req = new ApiRequest("FILE_PAGE");
        }

        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(file.getItemId());
        req.setObjectId(file.getObjectId());
        if (file instanceof SignatureFile) {
            req.addParam("name", newName);
        } else {
            req.addParam("new_name", newName);
        }

        Log.i(TAG, "renameFile(), req={}", req);
        requestManager.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ResponseCode code = response.getCode();
                if (code == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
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
    public void deleteFiles(List<BinderFile> files, final Callback<Void> callback) {
        // A null or empty list logs and returns without calling back. Otherwise the ids are
        // collected in list order and sent in one DELETE_FILE request.
        if (files == null || files.isEmpty()) {
            Log.w(TAG, "deleteFiles(), <files> cannot be empty");
            return;
        }

        ApiRequest req = new ApiRequest("DELETE_FILE");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        // When the client reports the current user as owner of this binder, the request is marked
        // force delete; otherwise it is sent without that flag.
        if (requestManager.isBoardOwner(binder.getObjectId())) {
            req.setForceDelete(true);
        }

        List<String> fileIds = new ArrayList<String>();
        for (BinderFile file : files) {
            fileIds.add(file.getItemId());
        }
        req.addParam("files", fileIds);

        Log.i(TAG, "deleteFiles(), req={}", req);
        requestManager.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ResponseCode code = response.getCode();
                if (code == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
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
    public void cancelUploadFile(BinderFile file, final Callback<Void> callback) {
        // Sends the single file's id, wrapped in a one-element files list, under this binder's
        // object id. The file is dereferenced without a null check, so the caller must pass a
        // non-null file.
        ApiRequest req = new ApiRequest("CANCEL_UPLOAD_FILE");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        List<String> fileIds = new ArrayList<String>();

        fileIds.add(file.getItemId());

        req.addParam("files", fileIds);

        requestManager.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ResponseCode code = response.getCode();
                if (code == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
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
    public void moveFiles(List<BinderFile> files, Folder2 destFolder,
                           Board destBinder, final Callback<Void> callback) {
        // The parameters take the folder before the binder, the reverse of copyFiles. A null list
        // logs and returns without calling back.
        if (files == null || files.isEmpty()) {
            Log.w(TAG, "moveFiles(), <files> cannot be empty");
            return;
        }

        ApiRequest req = new ApiRequest("BOARD_MOVE_FILE");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (destFolder != null) {
            req.addParam("to_folder_id", destFolder.getItemId());
        }

        // A null destBinder falls back to this binder's object id. For example, moveFiles(files,
        // folder, null, cb) moves the files into folder within the same binder, and a null
        // destFolder omits to_folder_id.
        if (destBinder != null) {
            req.addParam("to_board_id", destBinder.getBoardId());
        } else {
            req.addParam("to_board_id", binder.getObjectId());
        }

        List<String> fileIds = new ArrayList<String>();
        for (BinderFile file : files) {
            fileIds.add(file.getItemId());
        }
        req.addParam("files", fileIds);

        Log.i(TAG, "moveFiles(), req={}", req);
        requestManager.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ResponseCode code = response.getCode();
                if (code == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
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
    public void mergeFiles(List<BinderFile> files, String newFileName,
                            final Callback<Void> callback) {
        // The list check runs first, so a null list with an empty name logs and returns rather
        // than throwing. A non-empty list with an empty name throws. All ids go into one
        // BOARD_MERGE_FILE request together with new_file_name.
        if (files == null || files.isEmpty()) {
            Log.w(TAG, "mergeFiles(), <files> cannot be empty!");
            return;
        }

        if (StringUtils.isEmpty(newFileName)) {
            throw new IllegalArgumentException("<newFileName> must not be empty!");
        }

        ApiRequest req = new ApiRequest("BOARD_MERGE_FILE");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        List<String> fileIds = new ArrayList<String>();
        for (BinderFile file : files) {
            fileIds.add(file.getItemId());
        }
        req.addParam("files", fileIds);
        req.addParam("new_file_name", newFileName);

        Log.i(TAG, "mergeFiles(), req={}", req);
        requestManager.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ResponseCode code = response.getCode();
                if (code == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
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
    public void requestFolderPublicUrl(Folder2 folder, final ErrorReporter callback) {
        // Wraps the one folder in a list and delegates to shareFolders. A null folder logs and
        // returns without reporting anything to the callback.
        if (folder == null) {
            Log.w(TAG, "requestPublicViewUrl(), <folder> cannot be null!");
            return;
        }

        shareFolders(Arrays.asList(folder), callback);
    }

    @Override
    public void shareFolders(List<Folder2> folders, final ErrorReporter callback) {
        // A null list logs and returns. An empty list still sends the request, only without a
        // folders param. The reply goes through handlePublicUrlResponse, so success reaches
        // callback.reportDetail and failure reaches callback.report.
        if (folders == null) {
            Log.w(TAG, "requestPublicViewUrl(), <folders> cannot be null!");
            return;
        }

        ApiRequest req = new ApiRequest("GET_PAGES_FILES_FOLDERS_PUBLIC_URL");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (folders != null && !folders.isEmpty()) {
            List<String> folderIds = new ArrayList<String>();
            for (Folder2 f : folders) {
                folderIds.add(f.getItemId());
            }
            req.addParam("folders", folderIds);
        }

        Log.i(TAG, "requestPublicViewUrl(), req={}", req);
        requestManager.sendRequest(req, new RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handlePublicUrlResponse(response, callback);
            }
        });
    }

    @Override
    public void requestFilePublicUrl(BinderFile file, final ErrorReporter callback) {
        // Passes a null page list, so requestFilesPagesPublicUrl adds no pages param.
        requestFilesPagesPublicUrl(Arrays.asList(file), null, callback);
    }

    @Override
    public void requestFilesPagesPublicUrl(List<BinderFile> files, List<Page> pages,
                                           final ErrorReporter callback) {
        // There is no early return here. A null list is skipped, but an empty one is sent as an
        // empty id list. With files and pages both null, the request is still sent with neither
        // param.
        ApiRequest req = new ApiRequest("GET_PAGES_FILES_FOLDERS_PUBLIC_URL");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (files != null) {
            List<String> fileIds = new ArrayList<String>();
            for (BinderFile file : files) {
                fileIds.add(file.getItemId());
            }
            req.addParam("files", fileIds);
        }
        if (pages != null) {
            List<String> pageIds = new ArrayList<String>();
            for (Page page : pages) {
                pageIds.add(page.getItemId());
            }
            req.addParam("pages", pageIds);
        }

        Log.i(TAG, "requestPublicViewUrl(), req={}", req);
        requestManager.sendRequest(req, new RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handlePublicUrlResponse(response, callback);
            }
        });
    }

    @Override
    public void emailPublicViewUrls(List<Folder2> folders, List<BinderFile> files, List<Page> pages,
                                    List<String> emails, String message, final Callback<Void> callback) {
        // Each of the three id lists is added only when it is non-null and non-empty, so folders,
        // files and pages can be shared in any combination within one request. The callback
        // receives null on success.
        ApiRequest req = new ApiRequest("EMAIL_PAGES_FILES_FOLDERS_PUBLIC_URL");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (folders != null && !folders.isEmpty()) {
            List<String> folderIds = new ArrayList<String>();
            for (Folder2 f : folders) {
                folderIds.add(f.getItemId());
            }
            req.addParam("folders", folderIds);
        }
        if (files != null && !files.isEmpty()) {
            List<String> fileIds = new ArrayList<String>();
            for (BinderFile f : files) {
                fileIds.add(f.getItemId());
            }
            req.addParam("files", fileIds);
        }
        if (pages != null && !pages.isEmpty()) {
            List<String> pageIds = new ArrayList<String>();
            for (Page p : pages) {
                pageIds.add(p.getItemId());
            }
            req.addParam("pages", pageIds);
        }
        // Emails are sent as passed, even when null or empty. The message is added only when
        // StringUtils.isNotEmpty(message) holds.
        req.addParam("emails", emails);
        if (StringUtils.isNotEmpty(message)) {
            req.addParam("message", message);
        }

        Log.i(TAG, "emailPublicViewUrl(), req={}", req);
        requestManager.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ResponseCode code = response.getCode();
                if (code == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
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
    public void deletePages(List<Page> pages, final Callback<Void> callback) {
        // A null or empty list logs and returns without calling back. Otherwise one request
        // carries all page ids, in list order, under this binder's object id.
        if (pages == null || pages.isEmpty()) {
            Log.w(TAG, "deletePages(), <pages> cannot be empty!");
            return;
        }

        ApiRequest req = new ApiRequest("BOARD_DELETE_PAEG");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        List<String> pageIds = new ArrayList<String>();
        for (Page page : pages) {
            pageIds.add(page.getItemId());
        }
        req.addParam("pages", pageIds);

        Log.i(TAG, "deletePages(), req={}", req);
        requestManager.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ResponseCode code = response.getCode();
                if (code == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Each page of the file goes through rotatePage. Pages whose type fails isRotatable are
     * skipped one by one, while the rest are still sent.
     */
    @Override
    public void rotateFile(BinderFile file, long degree) {
        if (file == null) {
            Log.w(TAG, "rotateFile(), < file> cannot be null!");
            return;
        }

        // A null or empty page list from the file is logged in rotatePages, and nothing is sent.
        rotatePages(file.getPages(), degree);
    }

    /**
     * Sends the request and takes no callback; a failed reply is only logged with its error code
     * and message. The request targets the page's own item and object ids, and degree is sent
     * unchanged as rotate, so calling with 90 twice sends two separate requests that each carry
     * rotate 90.
     */
    public void rotatePage(Page page, long degree) {
        if (page == null) {
            Log.w(TAG, "rotatePage(), <page> cannot be null!");
            return;
        }

        if (!isRotatable(page)) {
            Log.w(TAG, "rotatePage(), the page cannot be rotatable.");
            return;
        }

        ApiRequest req = new ApiRequest("UPDATE_PAGE");

        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());
        req.addParam("rotate", degree);

        Log.i(TAG, "rotatePage(), req={}", req);
        requestManager.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ResponseCode code = response.getCode();
                if (code != ResponseCode.SUCCESS) {
                    Log.e(TAG, "rotatePage(), errorCode={}, message={}",
                            response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Sends one UPDATE_PAGE request per page with the degree unchanged. rotatePage skips null
     * pages one by one.
     */
    public void rotatePages(List<Page> pages, long degree) {
        if (pages == null || pages.isEmpty()) {
            Log.w(TAG, "rotatePages(), <pages> cannot be empty!");
            return;
        }

        for (Page page : pages) {
            rotatePage(page, degree);
        }
    }

    @Override
    public void mergePages(List<Page> pages, String newName,
                           final Callback<Void> callback) {
        // Merges by copying within this binder. copyPagesToBinder gets a null destination, so
        // to_board_id falls back to this binder. The target folder is currentFolder, annotations
        // and comments are not copied, and newName is sent as new_file_name. An empty newName
        // makes copyPagesToBinder log and return, because a null destination then fails its first
        // check.
        copyPagesToBinder(pages, null, currentFolder, false, false, newName, callback);
    }

    @Override
    public void copyPages(List<Page> pages, Board binder, Folder2 folder,
                           boolean withAnnotations, boolean withComments,
                           AsyncCallback<Void> callback) {
        // No new file name is passed, so a null binder here makes copyPagesToBinder log and return
        // without calling back.
        copyPagesToBinder(pages, binder, folder, withAnnotations, withComments, null, callback);
    }

    /**
     * The binder parameter is the destination and shadows the field; the source board is
     * this.binder. Null pages, or a null destination without a new file name, log and return
     * without calling back; a null destination with a new file name targets this.binder. An
     * empty page list is still sent.
     */
    public void copyPagesToBinder(List<Page> pages, Board binder,
                                  Folder2 folder,
                                  boolean withAnnotations,
                                  boolean withComments,
                                  String newFileName,
                                  final AsyncCallback<Void> callback) {
        if (pages == null || (binder == null && StringUtils.isEmpty(newFileName))) {
            Log.w(TAG, "copyPages(), <pages> or <binder> cannot be null");
            return;
        }

        ApiRequest req = new ApiRequest("BOARD_COPY_PAGE");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        List<String> pageIds = new ArrayList<String>();
        for (Page page : pages) {
            pageIds.add(page.getItemId());
        }
        req.addParam("pages", pageIds);

        if (folder != null) {
            req.addParam("to_folder_id", folder.getItemId());
        }

        req.addParam("to_board_id", binder != null ? binder.getBoardId() : this.binder.getObjectId());
        req.addParam("copy_annotations", withAnnotations);
        req.addParam("copy_comments", withComments);
        // new_file_name is sent only when StringUtils.isEmpty(newFileName) is false. copyPages passes null, so it
        // never sends one.
        if (!StringUtils.isEmpty(newFileName)) {
            req.addParam("new_file_name", newFileName);
        }
        Log.i(TAG, "copyPages(), req={}", req);
        requestManager.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ResponseCode code = response.getCode();
                if (code == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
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
    public void movePages(List<Page> pages, Folder2 folder, Board binder,
                           boolean withAnnotations, boolean withComments,
                           String newFileName, final Callback<Void> callback) {
        // pages, a destination binder and a non-empty newFileName are all required; if any is
        // missing, the method logs and returns without calling back. Unlike copyPagesToBinder,
        // there is no same-binder fallback. The binder parameter is the destination and shadows
        // the field, and the source is this.binder.
        if (pages == null || binder == null || StringUtils.isEmpty(newFileName)) {
            Log.w(TAG, "movePages(), <pages>, <binder> or <newFileName> cannot be null!");
            return;
        }

        ApiRequest req = new ApiRequest("BOARD_MOVE_PAEG");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        req.addParam("to_board_id", binder.getBoardId());
        req.addParam("new_file_name", newFileName);
        req.addParam("copy_comments", withComments);
        req.addParam("copy_annotations", withAnnotations);
        List<String> pageIds = new ArrayList<String>();
        for (Page page : pages) {
            pageIds.add(page.getItemId());
        }
        req.addParam("pages", pageIds);
        if (folder != null) {
            req.addParam("to_folder_id", folder.getItemId());
        }

        Log.i(TAG, "movePages(), req={}", req);
        requestManager.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ResponseCode code = response.getCode();
                if (code == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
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
    public void clear() {
        // Cancels all three live subscriptions. Only the folder/file listener is detached; binder,
        // signatureFileCallback and both caches keep their values. Folder and file updates are not
        // forwarded again until init supplies a listener.
        this.cancelFoldersRequest();
        this.cancelFilesRequest();
        this.cancelSignaturesRequest();

        fileFolderCallback = null;
    }

    /**
     * The first reply carries folder ids as a string array under data, and each id becomes a bare
     * Folder2 with this binder's object id. A missing array yields an empty list. A null response
     * only logs, so in that case the callback is never called.
     */
    private void handleFoldersResponse(ApiResponse response, final AsyncCallback<List<Folder2>> callback) {
        if (response == null) {
            Log.w(TAG, "handleFoldersResponse(), no response content!");
            return;
        }

        ResponseCode code = response.getCode();
        if (code == ResponseCode.SUCCESS) {
            List<Folder2> folders = new ArrayList<Folder2>();

            String[] folderIds = response.getStringArray("data");
            if (folderIds != null) {

                for (String id : folderIds) {
                    Folder2 folder = new Folder2();
                    folder.setItemId(id);
                    folder.setObjectId(binder.getObjectId());
                    folders.add(folder);
                }
            }
            if (callback != null) {
                callback.onCompleted(folders);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }

    }

    /**
     * Folders are not cached, so each pushed id becomes a fresh Folder2 whatever its operation.
     * Operations other than ADD, UPDATE or DELETE are dropped. The listener is called in that
     * order, once for each non-empty list: items [a ADD, b DELETE] give onFoldersAdded([a]) and
     * then onFoldersDeleted([b]). A push whose code is not success is ignored without a log.
     */
    private void handleFoldersUpdate(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleFoldersUpdate(), no response content!");
            return;
        }

        ResponseCode code = response.getCode();
        if (code == ResponseCode.SUCCESS) {

            List<Folder2> updatedArray = new ArrayList<Folder2>();
            List<Folder2> addedArray = new ArrayList<Folder2>();
            List<Folder2> deletedArray = new ArrayList<Folder2>();

            // get the folder array and parse it
            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> values = data.getList("folders");
                if (values != null) {
                    for (JsonWrapper item : values) {
                        String id = item.getString("id");

                        Folder2 folder = new Folder2();
                        folder.setItemId(id);
                        folder.setObjectId(binder.getObjectId());

                        String operation = item.getString("operation");
                        if ("ADD".equals(operation)) {
                            addedArray.add(folder);
                        } else if ("UPDATE".equals(operation)) {
                            updatedArray.add(folder);
                        } else if ("DELETE".equals(operation)) {
                            deletedArray.add(folder);
                        }
                    }
                }
            }

            // notify the folder changes
            if (fileFolderCallback != null) {
                if (!addedArray.isEmpty()) {
                    fileFolderCallback.onFoldersAdded(addedArray);
                }
                if (!updatedArray.isEmpty()) {
                    fileFolderCallback.onFoldersUpdated(updatedArray);
                }
                if (!deletedArray.isEmpty()) {
                    fileFolderCallback.onFoldersDeleted(deletedArray);
                }
            }
        }
    }

    /**
     * Reads the signatures list from the data object, whereas the folder and file replies read a
     * string array. Each id is both returned and put into signaturesById, replacing any earlier
     * instance with the same id.
     */
    private void handleSignatureFilesResponse(ApiResponse response,
                                               final AsyncCallback<List<SignatureFile>> callback) {
        if (response == null) {
            Log.w(TAG, "handleSignatureFilesResponse(), no response content!");
            return;
        }

        ResponseCode code = response.getCode();
        if (code == ResponseCode.SUCCESS) {
            List<SignatureFile> files = new ArrayList<SignatureFile>();

            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> values = data.getList("signatures");
                if (values != null) {
                    for (JsonWrapper c_ : values) {
                        String id = c_.getString("id");

                        SignatureFile file = new SignatureFile();
                        file.setItemId(id);
                        file.setObjectId(binder.getObjectId());
                        files.add(file);
                        signaturesById.put(id, file);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(files);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }

    }

    /**
     * ADD reuses a cached instance for a known id, or else creates one and caches it. UPDATE and
     * DELETE forward only cached instances, so listeners see the same object that the first reply
     * or an ADD produced. The result lists start null and are created on first use, and the
     * listener is called for added, updated and deleted, in that order, only for lists that got
     * entries.
     */
    private void handleSignatureFilesUpdate(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleSignatureFilesUpdate(), no response content!");
            return;
        }
        ResponseCode code = response.getCode();
        if (code == ResponseCode.SUCCESS) {

            //for files have been updated
            List<SignatureFile> fileUpdatedArray = null;
            //for files have been added
            List<SignatureFile> fileAddedArray = null;
            //for files have been deleted
            List<SignatureFile> fileDeletedArray = null;

            // get signature array and parse it
            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> values = data.getList("signatures");
                if (values != null) {
                    for (JsonWrapper item : values) {
                        String id = item.getString("id");

                        // check if it is a file change, e.g added, deleted, updated
                        String operation = item.getString("operation");
                        if ("ADD".equals(operation)) {
                            SignatureFile file = signaturesById.get(id);
                            if (file == null) {
                                file = new SignatureFile();
                                file.setItemId(id);
                                file.setObjectId(binder.getObjectId());
                                signaturesById.put(id, file);
                            }
                            if (fileAddedArray == null) {
                                fileAddedArray = new ArrayList<SignatureFile>();
                            }
                            fileAddedArray.add(file);

                        } else if ("UPDATE".equals(operation)) {

                            // only process the update event for those
                            // known files
                            SignatureFile file = signaturesById.get(id);
                            if (file != null) {
                                // cache file to file list
                                if (fileUpdatedArray == null) {
                                    fileUpdatedArray = new ArrayList<SignatureFile>();
                                }

                                fileUpdatedArray.add(file);

                            }

                        } else if ("DELETE".equals(operation)) {

                            // only process the delete event for those
                            // known files
                            SignatureFile file = signaturesById.get(id);
                            if (file != null) {
                                // cache file to delete list
                                if (fileDeletedArray == null) {
                                    fileDeletedArray = new ArrayList<SignatureFile>();
                                }
                                fileDeletedArray.add(file);

                            }

                        }

                    }
                }
            }

            // process the updated files
            if (signatureFileCallback != null) {
                if (fileAddedArray != null && !fileAddedArray.isEmpty()) {
                    signatureFileCallback.onSignatureFilesAdded(fileAddedArray);
                }

                if (fileUpdatedArray != null && !fileUpdatedArray.isEmpty()) {
                    signatureFileCallback.onSignatureFilesUpdated(fileUpdatedArray);
                }

                if (fileDeletedArray != null && !fileDeletedArray.isEmpty()) {
                    signatureFileCallback.onSignatureFilesDeleted(fileDeletedArray);
                }
            }
        }
    }

    /**
     * Each id in the data string array becomes a BinderFile that is added both to the returned
     * list and to filesById. Entries from an earlier folder are not removed here, because
     * subscribeFolder handles the clearing.
     */
    private void handleFilesResponse(ApiResponse response,
                                      final Callback<List<BinderFile>> callback) {
        if (response == null) {
            Log.w(TAG, "handleFilesResponse(), no response content!");
            return;
        }

        ResponseCode code = response.getCode();
        if (code == ResponseCode.SUCCESS) {
            List<BinderFile> files = new ArrayList<BinderFile>();

            String[] fileIds = response.getStringArray("data");
            if (fileIds != null) {

                for (String id : fileIds) {
                    BinderFile file = new BinderFile();
                    file.setItemId(id);
                    file.setObjectId(binder.getObjectId());
                    files.add(file);
                    filesById.put(id, file);
                }
            }
            if (callback != null) {
                callback.onCompleted(files);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }

    }

    /**
     * Sorts each pushed item by operation into three file lists and three page lists. File
     * operations look up instances in filesById. Page operations use it only as a gate: a PAGE_*
     * item is forwarded only when its id, the owning file, is cached, and the page is built fresh
     * from page_id. For example, with file f cached, items [f PAGE_CREATE page p, g UPDATE] give
     * onPagesAdded([p]) and nothing for the uncached g.
     */
    private void handleFilesUpdate(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleFilesUpdate(), no response content!");
            return;
        }

        ResponseCode code = response.getCode();
        if (code == ResponseCode.SUCCESS) {

            //for files have been updated(ex. uploading)
            List<BinderFile> fileUpdatedArray = null;
            //for files have been added
            List<BinderFile> fileAddedArray = null;
            //for files have been deleted
            List<BinderFile> fileDeletedArray = null;

            //for pages updated
            List<Page> pageUpdatedArray = null;
            //for pages added
            List<Page> pageAddedArray = null;
            //for pages deleted
            List<Page> pageDeletedArray = null;

            // get file/page array and parse them
            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> values = data.getList("files");
                if (values != null) {
                    for (JsonWrapper item : values) {
                        String id = item.getString("id");

                        // check if it is a file change, e.g added, deleted, updated
                        String operation = item.getString("operation");
                        if ("ADD".equals(operation)) {
                            // An ADD is always forwarded, but a new file enters the cache only
                            // when isInFolder(currentFolder) accepts it. If it is not accepted,
                            // later UPDATE, DELETE or page pushes for that id are dropped. An id
                            // that is already cached is forwarded as the existing instance.
                            BinderFile file = filesById.get(id);
                            if (file == null) {
                                file = new BinderFile();
                                file.setItemId(id);
                                file.setObjectId(binder.getObjectId());
                                // add files only belong current folder
                                if (file.isInFolder(currentFolder)) {
                                    filesById.put(id, file);
                                }
                            }
                            if (fileAddedArray == null) {
                                fileAddedArray = new ArrayList<BinderFile>();
                            }
                            fileAddedArray.add(file);

                        } else if ("UPDATE".equals(operation)) {
                            // only process the update event for those
                            // known files
                            BinderFile file = filesById.get(id);
                            if (file != null) {
                                // cache file to file list
                                if (fileUpdatedArray == null) {
                                    fileUpdatedArray = new ArrayList<BinderFile>();
                                }
                                fileUpdatedArray.add(file);

                                // The cached instance is changed in place, so the object in
                                // filesById and the one reported as updated are the same. Only a
                                // FILE_UPLOAD event changes state. UPLOADING sets status 10 and
                                // the pushed progress, cast from double to float. DONE sets status
                                // 30 and progress 100, ERROR sets 40, and CONVERT_INVALID_PASSWORD
                                // sets 80. Any other status leaves the file unchanged, but it is
                                // still reported as updated.
                                JsonWrapper eventData = item.getObject("event");
                                if (eventData != null) {
                                    String event = eventData.getString("name");
                                    if ("FILE_UPLOAD".equals(event)) {
                                        String status = eventData.getString("upload_status");
                                        if ("UPLOADING".equals(status)) {
                                            float progress = (float) eventData.getDouble("progress");
                                            file.setStatus(10);
                                            file.setProgress(progress);
                                        } else if ("DONE".equals(status)) {
                                            file.setStatus(30);
                                            file.setProgress(100.0F);
                                        } else if ("ERROR".equals(status)) {
                                            file.setStatus(40);
                                        } else if ("CONVERT_INVALID_PASSWORD".equals(status)) {
                                            file.setStatus(80);
                                        }
                                    }
                                }
                            }

                        } else if ("DELETE".equals(operation)) {

                            // only process the delete event for those
                            // known files
                            BinderFile file = filesById.get(id);
                            // The file stays in filesById after a DELETE push, so a later push
                            // that names the same id still finds it.
                            if (file != null) {
                                // cache file to delete list
                                if (fileDeletedArray == null) {
                                    fileDeletedArray = new ArrayList<BinderFile>();
                                }
                                fileDeletedArray.add(file);

                            }

                        } else if ("PAGE_CREATE".equals(operation)) {

                            // only process the page create event for those
                            // registered files
                            BinderFile file = filesById.get(id);
                            if (file != null) {
                                // cache page to page list
                                if (pageAddedArray == null) {
                                    pageAddedArray = new ArrayList<Page>();
                                }

                                String pageId = item.getString("page_id");
                                Page page = new Page();
                                page.setItemId(pageId);
                                page.setObjectId(binder.getObjectId());

                                pageAddedArray.add(page);

                            }
                        } else if ("PAGE_UPDATE".equals(operation)) {

                            // only process the page update event for those
                            // registered files
                            BinderFile file = filesById.get(id);
                            if (file != null) {
                                // cache page to page list
                                if (pageUpdatedArray == null) {
                                    pageUpdatedArray = new ArrayList<Page>();
                                }

                                String pageId = item.getString("page_id");
                                Page page = new Page();
                                page.setItemId(pageId);
                                page.setObjectId(binder.getObjectId());

                                pageUpdatedArray.add(page);

                            }
                        } else if ("PAGE_DELETE".equals(operation)) {

                            // only process the page delete event for those
                            // registered files
                            BinderFile file = filesById.get(id);
                            if (file != null) {
                                // cache page to page delete list
                                if (pageDeletedArray == null) {
                                    pageDeletedArray = new ArrayList<Page>();
                                }

                                String pageId = item.getString("page_id");
                                Page page = new Page();
                                page.setItemId(pageId);
                                page.setObjectId(binder.getObjectId());

                                pageDeletedArray.add(page);

                            }
                        }

                        boolean fileThumbnailChanged = item.getBoolean("file_thumbnail_changed");
                        if (fileThumbnailChanged) {
                        }

                        boolean pageThumbanilChanged = item.getBoolean("page_thumbnail_changed");
                        if (pageThumbanilChanged) {
                        }
                    }
                }
            }

            // process the updated files
            if (fileFolderCallback != null) {
                // Order flags are read from the top-level data object, not from the per-item
                // entries, and are delivered before any add/update/delete list. A file order
                // change is reported as onFolderChanged, which always receives null here; a page
                // order change as onCleared, so listeners read the pages again.
                if (data != null && data.getBoolean("file_order_update")) {
                    fileFolderCallback.onFolderChanged(null);
                }

                if (data != null && data.getBoolean("page_order_update")) {
                    fileFolderCallback.onCleared();
                }

                // After the order callbacks, the lists are delivered files before pages. Within
                // each group they go in added, updated, deleted order, and only when non-empty.
                if (fileAddedArray != null && !fileAddedArray.isEmpty()) {
                    fileFolderCallback.onFilesAdded(fileAddedArray);
                }

                if (fileUpdatedArray != null && !fileUpdatedArray.isEmpty()) {
                    fileFolderCallback.onFilesUpdated(fileUpdatedArray);
                }

                if (fileDeletedArray != null && !fileDeletedArray.isEmpty()) {
                    fileFolderCallback.onFilesDeleted(fileDeletedArray);
                }

                if (pageAddedArray != null && !pageAddedArray.isEmpty()) {
                    fileFolderCallback.onPagesAdded(pageAddedArray);
                }

                if (pageUpdatedArray != null && !pageUpdatedArray.isEmpty()) {
                    fileFolderCallback.onPagesUpdated(pageUpdatedArray);
                }

                if (pageDeletedArray != null && !pageDeletedArray.isEmpty()) {
                    fileFolderCallback.onPagesDeleted(pageDeletedArray);
                }
            }
        }

    }

    private void handlePublicUrlResponse(ApiResponse response, final ErrorReporter callback) {
        // Shared by shareFolders and requestFilesPagesPublicUrl, and so by requestFolderPublicUrl
        // and requestFilePublicUrl too. On success it reports the url, picture_url and
        // download_url fields, each null if absent or if the reply had no data. On failure it
        // reports the error code and message.
        ResponseCode code = response.getCode();
        if (code == ResponseCode.SUCCESS) {
            // Get the public URLs
            String viewUrl = null;
            String pictureUrl = null;
            String downloadUrl = null;
            JsonWrapper data = response.getData();
            if (data != null) {
                viewUrl = data.getString("url");
                pictureUrl = data.getString("picture_url");
                downloadUrl = data.getString("download_url");
            }

            if (callback != null) {
                callback.reportDetail(viewUrl, pictureUrl, downloadUrl);
            }
        } else {
            if (callback != null) {
                callback.report(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private boolean isRotatable(Page page) {
        // Accepts any non-null page whose type is not 40, 20 or 60. The null test repeats the
        // check rotatePage already makes before calling this.
        return page != null
                && page.getPageType() != 40
                && page.getPageType() != 20
                && page.getPageType() != 60;
    }

    private void cancelFilesRequest() {
        // A null or empty id means no subscription is live, so the call does nothing. After
        // unregistering, the id is set to null, so a second call also does nothing.
        if (!StringUtils.isEmpty(fileRequestId)) {
            requestManager.unregisterListener(fileRequestId);
            fileRequestId = null;
        }
    }

    private void cancelFoldersRequest() {
        // Follows the same pattern as cancelFilesRequest for the folder subscription; it is called
        // by subscribeSubFolders and clear.
        if (!StringUtils.isEmpty(folderRequestId)) {
            requestManager.unregisterListener(folderRequestId);
            folderRequestId = null;
        }
    }

    private void cancelSignaturesRequest() {
        // Follows the same pattern for the signature subscription; it is called by
        // subscribeSignatureFiles and clear.
        if (!StringUtils.isEmpty(signatureRequestId)) {
            requestManager.unregisterListener(signatureRequestId);
            signatureRequestId = null;
        }
    }

}

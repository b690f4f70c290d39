/*
 * Runs file presenting for one meet session. Each share method builds an ApiRequest aimed at the
 * meet's board and sends it through IsdkClient, then completes or fails its ActionCallback from
 * the server's reply. startListening subscribes to the board's document-share events and forwards
 * page switches, pointer events and the end of sharing to the FileShareListener. That end, stop,
 * quit and a confirmed forceStop all go through notifyStopped, which tells the presenting listener
 * from join and the stopped listener once each. The inner Tools object is the ToolProvider for the
 * UI, and cleanup drops the subscription and every reference.
 */
package com.belrazo.meetsdk.filepresenting;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.belrazo.binder.model.api.BinderEventSubscriber;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MeetingService;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Device;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.meetsdk.ActionCallback;
import com.belrazo.meetsdk.FilePresentingSession;
import com.belrazo.meetsdk.ToolProvider;
import com.belrazo.meetsdk.error.ErrorCodes;
import com.belrazo.meetsdk.presenting.AnnotationProvider;
import com.belrazo.meetsdk.session.ShareComponent;
import com.belrazo.meetsdk.share.FileShareFragment;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * File presenting of a session. The shares are requests on the meet's binder; the shared page and
 * its end arrive as document-share events of that binder.
 */
public class FilePresentingProvider implements FilePresentingProvider2, ShareComponent {
    private static final String TAG = FilePresentingProvider.class.getSimpleName();

    private final Context context;
    /**
     * Null after cleanup; send and startListening test it so that a released provider does no
     * work.
     */
    private IsdkClient sdk;
    private MeetingService sessionInteractor;
    /**
     * Non-null only while subscribed, which keeps startListening from subscribing twice.
     */
    private BinderEventSubscriber documentEvents;
    /**
     * Set by join and cleared by notifyStopped, so each join gets at most one stop notification.
     */
    private FilePresentingListener presentingListener;
    /**
     * One-shot: notifyStopped clears it before calling it.
     */
    private StoppedListener stoppedListener;
    private FileShareListener fileShareListener;
    /**
     * Fragments registered by the UI; each is kept once, and the list is emptied on cleanup.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    /**
     * A single Tools instance lives as long as the provider, so a listener set on it stays across
     * getToolProvider calls.
     */
    private final Tools tools = new Tools();

    public FilePresentingProvider(Context context, IsdkClient sdk, MeetingService sessionInteractor) {
        this.context = context;
        this.sdk = sdk;
        this.sessionInteractor = sessionInteractor;
    }

    public void setStoppedListener(StoppedListener listener) {
        this.stoppedListener = listener;
    }

    /**
     * Follows the document-share events of the meet's binder.
     */
    public void startListening() {
        // A second call does nothing, and after cleanup the null sdk and interactor block any new
        // subscription.
        if (documentEvents != null || sdk == null || sessionInteractor == null) {
            return;
        }
        // Events are taken from the meet's board, the same object id that newRequest puts on every
        // share request.
        documentEvents = new BinderEventSubscriber(sdk, sessionInteractor.getBoardId());
        documentEvents.setDocumentShareListener(new BinderEventSubscriber.DocumentShareListener() {
            @Override
            public void onSharingSwitched() {
                if (fileShareListener != null) {
                    // The page is read from the interactor when the event arrives, not carried by
                    // the event, and it is null once cleanup has run.
                    fileShareListener.onFileChanged(FilePresentingProvider.this, sessionInteractor != null ? sessionInteractor.getSharingPage() : null);
                }
            }

            @Override
            public void onLaserPointMoved(String pageItemId, long x, long y) {
                // Neither the page item id nor the coordinates are passed on; the listener only
                // learns that a pointer event arrived.
                if (fileShareListener != null) {
                    fileShareListener.onPointerReceived(FilePresentingProvider.this);
                }
            }

            @Override
            public void onLaserPointCleared(String pageItemId) {
                // A cleared pointer is reported the same way as a moved one.
                if (fileShareListener != null) {
                    fileShareListener.onPointerReceived(FilePresentingProvider.this);
                }
            }

            @Override
            public void onSharingStopped() {
                // The share listener hides the file first, then the presenting and stopped
                // listeners hear of the end.
                if (fileShareListener != null) {
                    fileShareListener.onFileHidden();
                }
                notifyStopped();
            }
        });
        documentEvents.subscribeEvents();
    }

    public void join(FilePresentingListener listener, ActionCallback<Void> callback) {
        // No server call is made: the listener is stored and the callback completes at once, and a
        // later join replaces the listener.
        presentingListener = listener;
        complete(callback, null);
    }

    public void quit(ActionCallback<Void> callback) {
        // Listeners hear of the stop before the callback completes.
        notifyStopped();
        complete(callback, null);
    }

    /**
     * This user became presenter: the page on show is his to change now.
     */
    public void onPresenterGranted() {
        if (fileShareListener != null) {
            fileShareListener.onFileShown(this);
        }
    }

    public void cleanup() {
        // The subscription is released first; then the fragments and every listener and reference
        // are dropped, so later share calls fail with 260.
        if (documentEvents != null) {
            documentEvents.cleanup();
            documentEvents = null;
        }
        fragments.clear();
        presentingListener = null;
        stoppedListener = null;
        fileShareListener = null;
        sessionInteractor = null;
        sdk = null;
    }

    @Override
    public ToolProvider getToolProvider() {
        return tools;
    }

    @Override
    public void setFileShareListener(FileShareListener listener) {
        this.fileShareListener = listener;
    }

    @Override
    public void register(Fragment fragment) {
        // A null fragment, or one already registered as judged by equals, is ignored.
        if (fragment != null && !fragments.contains(fragment)) {
            fragments.add(fragment);
        }
    }

    @Override
    public void unregister(Fragment fragment) {
        // Removing a fragment that was never registered leaves the list unchanged.
        fragments.remove(fragment);
    }

    @Override
    public Fragment createFragment() {
        FileShareFragment fragment = new FileShareFragment();
        // Example: with a page on show, the fragment gets that page's object id and item id; with
        // none it gets only the board id; after cleanup it gets neither.
        fragment.setFileShare(true);
        Page page = sessionInteractor != null ? sessionInteractor.getSharingPage() : null;
        if (page != null) {
            fragment.setObjectId(page.getObjectId());
            fragment.setPageId(page.getItemId());
        } else if (sessionInteractor != null) {
            fragment.setObjectId(sessionInteractor.getBoardId());
        }
        return fragment;
    }

    @Override
    public void shareExistingFiles(ActionCallback<Void> callback) {
        // The request carries only the type, the random request id and the board id from
        // newRequest.
        send(newRequest("MEET_SHARE_EXISTING_FILES"), callback);
    }

    @Override
    public void shareWhiteBoard(long width, long height, String fileName, ActionCallback<Void> callback) {
        ApiRequest req = newRequest("MEET_SHARE_WHITEBOARD");
        req.addParam("width", width);
        req.addParam("height", height);
        req.addParam("name", fileName);
        send(req, callback);
    }

    @Override
    public void shareFile(String filePath, ActionCallback<Void> callback) {
        // A null path fails here with 772, "Invalid file path", and nothing is sent; an empty path
        // is sent as it is.
        if (filePath == null) {
            fail(callback, 772);
            return;
        }
        ApiRequest req = newRequest("MEET_SHARE_FILE");
        req.addParam("path", filePath);
        send(req, callback);
    }

    @Override
    public void shareVideoFile(String filePath, String fileName, long width, long height, String backgroundPath,
                               String thumbnailPath, long length, ActionCallback<Void> callback) {
        ApiRequest req = newRequest("MEET_SHARE_VIDEO");
        req.addParam("path", filePath);
        req.addParam("name", fileName);
        req.addParam("width", width);
        req.addParam("height", height);
        req.addParam("background_path", backgroundPath);
        req.addParam("thumbnail_path", thumbnailPath);
        req.addParam("length", length);
        send(req, callback);
    }

    @Override
    public void shareBinderFiles(String binderId, List<BinderFile> files, ActionCallback<Void> callback) {
        // Only item ids go to the server; a null list sends an empty id list, and a null element
        // throws NullPointerException.
        List<String> fileIds = new ArrayList<>();
        if (files != null) {
            for (BinderFile file : files) {
                fileIds.add(file.getItemId());
            }
        }
        ApiRequest req = newRequest("MEET_SHARE_BINDER_FILES");
        req.addParam("binder_id", binderId);
        req.addParam("file_ids", fileIds);
        send(req, callback);
    }

    @Override
    public void shareWebNote(String filePath, String fileName, ActionCallback<Void> callback) {
        ApiRequest req = newRequest("MEET_SHARE_WEB_NOTE");
        req.addParam("path", filePath);
        req.addParam("name", fileName);
        send(req, callback);
    }

    @Override
    public void shareUrlFile(String url, String fileName, ActionCallback<Void> callback) {
        ApiRequest req = newRequest("MEET_SHARE_URL");
        req.addParam("url", url);
        req.addParam("name", fileName);
        send(req, callback);
    }

    @Override
    public void shareGeoLocation(String path, String fileName, long width, long height, String thumbnailPath,
                                 Map<String, String> tags, ActionCallback<Void> callback) {
        ApiRequest req = newRequest("MEET_SHARE_LOCATION");
        req.addParam("path", path);
        req.addParam("name", fileName);
        req.addParam("width", width);
        req.addParam("height", height);
        req.addParam("thumbnail_path", thumbnailPath);
        req.addParam("tags", tags);
        send(req, callback);
    }

    @Override
    public void shareAgentFiles(Device agent, FileEntry entry, ActionCallback<Void> callback) {
        ApiRequest req = newRequest("MEET_SHARE_AGENT_FILE");
        // A null agent or entry is sent as a null id rather than refused.
        req.addParam("agent_id", agent != null ? agent.getItemId() : null);
        req.addParam("entry_id", entry != null ? entry.getItemId() : null);
        send(req, callback);
    }

    @Override
    public void deleteCurrentPage(final ActionCallback<Boolean> callback) {
        // With nothing on show, or with no interactor after cleanup, the callback completes with
        // false instead of failing.
        if (sessionInteractor == null || sessionInteractor.getSharingPage() == null) {
            complete(callback, false);
            return;
        }
        // The callback gets true right after deletePage is called, without waiting for any result.
        sessionInteractor.deletePage(sessionInteractor.getSharingPage());
        complete(callback, true);
    }

    @Override
    public void stop(ActionCallback<Void> callback) {
        // Unlike forceStop, this sends no request to the server; only the local listeners are
        // told.
        notifyStopped();
        complete(callback, null);
    }

    @Override
    public void forceStop(final ActionCallback<Void> callback) {
        // Without an interactor the call fails with 260, "Component is not joined".
        if (sessionInteractor == null) {
            fail(callback, 260);
            return;
        }
        sessionInteractor.stopPageSharing(new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                // Listeners are told only once the server has confirmed the stop.
                notifyStopped();
                complete(callback, null);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // The server's code and message go into the MeetError unchanged.
                fail(callback, errorCode, errorMsg);
            }
        });
    }

    @Override
    public void onSessionReconnecting() {
    }

    @Override
    public void onSessionReconnected() {
    }

    @Override
    public void onSessionReconnectingTimeout() {
    }

    /**
     * Every share request is addressed to the meet's board; after cleanup the object id is null,
     * but send refuses the request anyway.
     */
    private ApiRequest newRequest(String type) {
        ApiRequest req = new ApiRequest(type);
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sessionInteractor != null ? sessionInteractor.getBoardId() : null);
        return req;
    }

    private void send(ApiRequest req, final ActionCallback<Void> callback) {
        // Released references fail the call with 260 before anything is sent.
        if (sdk == null || sessionInteractor == null) {
            fail(callback, 260);
            return;
        }
        Log.i(TAG, "send {}", req);
        sdk.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                // A success completes the callback with null; an error response fails it with the
                // server's own code and message.
                if (response.isSuccess()) {
                    complete(callback, null);
                } else if (response.hasError()) {
                    fail(callback, response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    private void notifyStopped() {
        // Each listener is taken and cleared before it is called, so repeated or re-entrant stops
        // reach it only once; the presenting listener is told before the stopped listener.
        FilePresentingListener listener = presentingListener;
        presentingListener = null;
        if (listener != null) {
            listener.onFilePresentingStopped(this);
        }
        if (stoppedListener != null) {
            StoppedListener stopped = stoppedListener;
            stoppedListener = null;
            stopped.onStopped();
        }
    }

    /**
     * Shared by both callback types; a null callback is allowed and skipped.
     */
    private static <T> void complete(ActionCallback<T> callback, T value) {
        if (callback != null) {
            callback.onCompleted(value);
        }
    }

    /**
     * The message comes from ErrorCodes for the given code; for example, 260 gives "Component is
     * not joined".
     */
    private static void fail(ActionCallback<?> callback, int code) {
        if (callback != null) {
            callback.onFailed(ErrorCodes.create(code));
        }
    }

    private static void fail(ActionCallback<?> callback, int code, String message) {
        if (callback != null) {
            callback.onFailed(ErrorCodes.create(code, message));
        }
    }

    /**
     * The annotation tools of the presented page: the chosen tool, colour, stroke and shape.
     */
    private class Tools implements AnnotationProvider {
        /**
         * Starts with no tool and no shape; colour and stroke are 0 until set.
         */
        private ToolType tool = ToolType.None;
        private AnnotationType annotationType = AnnotationType.None;
        private int color;
        private float strokeSize;
        private ToolListener toolListener;

        @Override
        public void setTool(ToolType tool) {
            // Null is taken as None, and the listener hears of the selection even when the tool
            // did not change.
            this.tool = tool != null ? tool : ToolType.None;
            if (toolListener != null) {
                toolListener.onToolSelected(this, this.tool);
            }
        }

        @Override
        public void setColor(int color) {
            this.color = color;
        }

        @Override
        public void setStrokeSize(float strokeSize) {
            this.strokeSize = strokeSize;
        }

        @Override
        public void setToolListener(ToolListener listener) {
            this.toolListener = listener;
        }

        @Override
        public void setAnnotationType(AnnotationType type) {
            annotationType = type != null ? type : AnnotationType.None;
            // Example: LaserPointer gives the LaserPointer tool, None gives None, and any other
            // shape gives the Annotation tool.
            setTool(annotationType == AnnotationType.None ? ToolType.None
                    : annotationType == AnnotationType.LaserPointer ? ToolType.LaserPointer : ToolType.Annotation);
        }

        @Override
        public void loadFile(String path) {
            // The file is shared with no callback, so a failure, such as 772 for a null path, is
            // reported to no one.
            shareFile(path, null);
        }

        @Override
        public void clearAnnotations() {
            // Only tells the listener that undo and redo are now both off.
            undoRedoChanged();
        }

        @Override
        public void addBubbleTag(BubbleTagData data) {
            undoRedoChanged();
        }

        @Override
        public void addPointerLocation(int[] location) {
            // The location itself is not passed on; the share listener only learns that a pointer
            // event happened.
            if (fileShareListener != null) {
                fileShareListener.onPointerReceived(FilePresentingProvider.this);
            }
        }

        @Override
        public void sendSnapshot() {
            if (fileShareListener != null) {
                // Reports the page on show, read from the interactor, as changed; the page is null
                // after cleanup.
                fileShareListener.onPageChanged(FilePresentingProvider.this, sessionInteractor != null ? sessionInteractor.getSharingPage() : null);
            }
        }

        @Override
        public void resetTool() {
            // Through setTool, this also fires onToolSelected with None.
            setAnnotationType(AnnotationType.None);
        }

        @Override
        public void finishAnnotation() {
            // Finishing and cancelling both end in the same reset to no tool.
            resetTool();
        }

        @Override
        public void cancelAnnotation() {
            resetTool();
        }

        /**
         * Undo and redo are always both reported as disabled.
         */
        private void undoRedoChanged() {
            if (toolListener != null) {
                toolListener.onUndoStatusChanged(this, false);
                toolListener.onRedoStatusChanged(this, false);
            }
        }
    }
}

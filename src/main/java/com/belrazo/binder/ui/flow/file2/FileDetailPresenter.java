/*
 * Backs the page detail screen. It fetches the page's view URLs for sharing and keeps a
 * PageManager-based comment service for creating, editing and deleting the page's comments. That
 * service exists only between onBinderLoaded and release, so the comment methods do nothing
 * outside that window. The file and page update and delete callbacks compare item ids with the
 * base page and tell the FileView to show or hide its empty state. Bus event 118 with action
 * module 3 copies the base page into the chosen binder and folder.
 */
package com.belrazo.binder.ui.flow.file2;

import android.text.TextUtils;

import com.belrazo.binder.model.api.CommentService;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.PageManager;
import com.belrazo.binder.model.api.SignatureService;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.flow.FlowPresenter;
import com.belrazo.binder.ui.flow.file.FileView;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.List;

import org.parceler.Parcels;

public class FileDetailPresenter extends FlowPresenter implements SignatureService.SignatureEventListener {
    public static final String TAG6 = FileDetailPresenter.class.getSimpleName();

    /**
     * Created in onBinderLoaded and cleared in release; each comment method below checks it for
     * null.
     */
    private CommentService commentService;

    @Override
    public void handleEntity(EntityBase entity) {
        // Any entity that is not a Page throws ClassCastException here.
        loadEntity((Page) entity);
    }

    @Override
    public void onBinderLoaded(boolean isUpToDate) {
        super.onBinderLoaded(isUpToDate);
        // Each binder load builds a fresh PageManager bound to the base page, with null as the
        // second init argument.
        commentService = new PageManager();
        commentService.init((Page) baseObject, null);
    }

    @Override
    public void release() {
        // super.release runs first. Then the comment service is released and dropped, so later
        // comment calls see null.
        super.release();
        if (commentService != null) {
            commentService.release();
            commentService = null;
        }
    }

    @Override
    public void subscribeFileCallback() {
        super.subscribeFileCallback();
        // Subscribes to the folder holding the page's file. A page without a file passes a null
        // folder to subscribeFolder.
        if (baseObject != null) {
            BinderFile file = ((Page) baseObject).getFile();
            Folder2 parentFolder = null;
            if (file != null) parentFolder = file.getParent();
            interactor.subscribeFolder(parentFolder, null);
        } else {
            Log.w(TAG6, "subscribeFileCallback: no base object!");
        }
    }

    public void loadEntity(Page entity) {
        fetchPageViewUrls(entity);
    }

    @Override
    public void onFoldersAdded(List folders) {
    }

    @Override
    public void onFoldersUpdated(List folders) {
    }

    @Override
    public void onFoldersDeleted(List folders) {

    }

    @Override
    public void onFilesAdded(List files) {
        Log.i(TAG6, "onBinderFilesCreated");
    }

    @Override
    public void onFilesUpdated(List files) {
        Log.i(TAG6, "onBinderFilesUpdated");
        // Stops at the first file whose item id matches the page's file, and ends at once when the
        // page has no file. Example: updates for files A and B, where the page's file is B, show
        // the empty state once, on B.
        for (BinderFile file : (List<BinderFile>) files) {
            BinderFile f = ((Page) baseObject).getFile();
            if (f == null) break;
            if (TextUtils.equals(file.getItemId(), f.getItemId())) {
                if (view != null) {
                    ((FileView) view).showEmptyState();
                }
                break;
            }
        }
    }

    @Override
    public void onFilesDeleted(List files) {
        Log.i(TAG6, "onBinderFilesDeleted");
        // Uses the same matching as onFilesUpdated but hides the empty state instead.
        for (BinderFile file : (List<BinderFile>) files) {
            BinderFile f = ((Page) baseObject).getFile();
            if (f == null) break;
            if (TextUtils.equals(file.getItemId(), f.getItemId())) {
                if (view != null) {
                    ((FileView) view).hideEmptyState();
                }
                break;
            }
        }
    }

    @Override
    public void onFolderChanged(Folder2 folder) {
        Log.i(TAG6, "onBinderFileOrderUpdated");
    }

    @Override
    public void onPagesAdded(List pages) {
        Log.i(TAG6, "onBinderPagesCreated");
    }

    @Override
    public void onPagesUpdated(List pages) {
        Log.i(TAG6, "onBinderPagesUpdated");
        // Matches on the base page's own item id. There is no null check here, so baseObject must
        // be set before page events arrive.
        for (Page page : (List<Page>) pages) {
            if (TextUtils.equals(page.getItemId(), ((Page) baseObject).getItemId())) {
                if (view != null) {
                    ((FileView) view).showEmptyState();
                }
                break;
            }
        }
    }

    @Override
    public void onPagesDeleted(List pages) {
        Log.i(TAG6, "onBinderPagesDeleted");
        // Uses the same matching as onPagesUpdated and stops after the first hit, hiding the empty
        // state.
        for (Page page : (List<Page>) pages) {
            if (TextUtils.equals(page.getItemId(), ((Page) baseObject).getItemId())) {
                if (view != null) {
                    ((FileView) view).hideEmptyState();
                }
                break;
            }
        }
    }

    @Override
    public void onCleared() {
    }

    @Override
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        switch (event.getId()) {
            case 118: {
                int actionModule = event.getBundle().getInt("action_module");
                // Module 3 is the value FileDetailFragment.copyPages puts in its request, so
                // copies from other modules are ignored here.
                if (actionModule == 3) {
                    BinderFolderVO targetFolderVO = (BinderFolderVO) Parcels.unwrap(event.getBundle().getParcelable("BinderFolderVO"));

                    // A missing folder leaves targetFolder null and the copy still runs; a missing
                    // binder skips the copy altogether.
                    Folder2 targetFolder = null;
                    if (targetFolderVO != null) {
                        targetFolder = targetFolderVO.toEntity();
                    }
                    Board targetBinder = (Board) event.getData();
                    if (targetBinder != null) {
                        // Progress is hidden in both the completion and the error callback, so the
                        // spinner is cleared however the copy ends.
                        showProgress();
                        interactor.copyPages(Arrays.asList((Page) baseObject), targetBinder, targetFolder, true, false, new Callbacks.AsyncCallback() {
                            @Override
                            public void onCompleted(Object o) {
                                onCopyCompleted((Void) o);
                            }

                            public void onCopyCompleted(Void v) {
                                hideProgress();
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG6, "copyPages errorCode = {}, message = {}", errorCode, message);
                                hideProgress();
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void sendTextMessage(String text, List mentionedUserIds) {
        if (commentService != null) {
            // Text comments pass no file and a duration of 0; the result is only logged.
            commentService.createComment(text, mentionedUserIds, null, 0L, new Callbacks.AsyncCallback() {
                @Override
                public void onCompleted(Object o) {
                    onCommentCreated((Message2) o);
                }

                public void onCommentCreated(Message2 v) {
                    Log.i(TAG6, "PAGE createComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG6, "PAGE createComment(), errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    @Override
    public void sendMediaMessage(String file, long duration, String filename) {
        if (commentService != null) {
            // Media comments reuse createComment with the file path and duration, the filename as
            // the text, and no mentions.
            commentService.createComment(filename, null, file, duration, new Callbacks.AsyncCallback() {
                @Override
                public void onCompleted(Object o) {
                    onMediaMessageSent((Message2) o);
                }

                public void onMediaMessageSent(Message2 v) {
                    Log.i(TAG6, "PAGE sendVoiceMessage(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG6, "PAGE sendVoiceMessage errorCode = {}, message = {}", errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * Edits the page comment inside the feed. A null feed, a feed without a page comment or a
     * missing comment service makes this do nothing, and the outcome is only logged.
     */
    public void updateComment3(Feed vo, String comment, List<String> ids) {
        if (vo != null) {
            Message2 message = vo.getPageComment();
            if (message != null && commentService != null) {
                commentService.updateComment(message, comment, ids, new Callbacks.AsyncCallback() {
                    @Override
                    public void onCompleted(Object o) {
                        onCommentUpdated((Void) o);
                    }

                    public void onCommentUpdated(Void v) {
                        Log.i(TAG6, "PAGE updateComment(), completed.");
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG6, "PAGE updateComment(), errorCode={}, message={}", errorCode, errorMsg);
                    }
                });
            }
        }
    }

    /**
     * Protected access still lets FileDetailFragment in the same package call this. It uses the
     * same null guards as updateComment3, and the outcome is only logged.
     */
    protected void deleteComment3(Feed vo) {
        if (vo != null) {
            Message2 message = vo.getPageComment();
            if (message != null && commentService != null) {
                commentService.deleteComment(message, new Callbacks.AsyncCallback() {
                    @Override
                    public void onCompleted(Object o) {
                        onCommentDeleted((Void) o);
                    }

                    public void onCommentDeleted(Void v) {
                        Log.i(TAG6, "PAGE deleteComment(), completed.");
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG6, "PAGE deleteComment(), errorCode={}, message={}", errorCode, errorMsg);
                    }
                });
            }
        }
    }
}

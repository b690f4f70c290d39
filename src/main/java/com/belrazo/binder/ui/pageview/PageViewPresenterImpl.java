/*
 * Presenter for a page and file viewer inside one binder. It turns view requests such as share,
 * rename, rotate, download, copy, bookmark and comment into calls on service objects, and reports
 * the results back to the attached view. It also runs the signing workflow, holding the current
 * SignatureFile and the current signee's fields and pages as state shared by the signing
 * callbacks, field navigation and completion checks. initialize must run before attachView, which
 * uses the service built there, and release undoes initialize, including the event-bus
 * registration. Results arrive through callbacks that check the view before use, and bus events
 * reach onSubscribeEvent, which dispatches them by numeric id.
 */
package com.belrazo.binder.ui.pageview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.feature.AppSession;
import com.belrazo.binder.feature.ErrorHandler;
import com.belrazo.binder.model.api.BinderInteractor;
import com.belrazo.binder.model.api.BinderInteractorImpl;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderModel;
import com.belrazo.binder.model.api.BinderModelImpl;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks.Callback;
import com.belrazo.binder.model.api.CommentService;
import com.belrazo.binder.model.api.DocumentService;
import com.belrazo.binder.model.api.ErrorReporter;
import com.belrazo.binder.model.api.FileFolderManager;
import com.belrazo.binder.model.api.FlowManager;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.api.PageManager;
import com.belrazo.binder.model.api.SignatureService;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignRequest;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.vo.MemberPrivileges;
import com.belrazo.binder.ui.annotation.model.AnnotationColors;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.binder.ui.files.ItemListProvider;
import com.belrazo.binder.ui.page.util.PageFileUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.binder.ui.util.ShareHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;
import com.radaee.pdf.Document;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.parceler.Parcels;

/**
 * Acts as the view's presenter and also as a listener for signature, binder-change and item-list
 * callbacks. Callbacks can arrive after detachView or release, so they test view, and most test
 * the service fields, for null before use. setRecording, setSignFile and the sign methods that
 * call boardInteractor directly expect initialize to have run and release not yet.
 */
public class PageViewPresenterImpl implements SignatureService.SignatureItemListener, SignatureService.SignatureFileListener, BinderService3.BinderChangeListener, ItemListProvider, PageViewPresenter {

    private static final String TAG = PageViewPresenterImpl.class.getSimpleName();

    /**
     * Page types that both discardChanges's white list and canAnnotate use. Changing this set
     * changes both.
     */
    private static final Integer[] UPLOAD_PAGE_TYPES = new Integer[]{0, 10, 20, 50, 60};


    /**
     * The attached view. It is null before attachView and after detachView, which is why each
     * callback below checks it before use.
     */
    private PageView view;
    /**
     * Created and bound to the binder in initialize, and set to null in release. addFileTodo tests
     * it, while setRecording and setSignFile call it directly, so they need a presenter that has
     * been initialized and not yet released.
     */
    private BinderInteractor binderInteractor;
    private Board2 binder;
    /**
     * Signature-file service bound to the binder, with this presenter passed as its listener.
     * onBinderLoaded starts its signature-file subscription, and release clears it.
     */
    private SignatureService fileInteractor;
    private String binderId;
    /**
     * Written by the listItems subscription callback and read right after that subscription is
     * requested. release sets it to null.
     */
    private AtomicReference<List<SvgTag>> elementsRef = new AtomicReference<>();
    /**
     * Flow service for the entity last passed to loadEntity. bindFlowInteractor clears and
     * replaces it, and release clears it.
     */
    private DocumentService flowInteractor;
    /**
     * Converted PDF resource of the signature file last passed to shareFile. The email branch for
     * shared type 2 consumes it and sets it back to null whatever the result.
     */
    private Resource pendingEmailResource = null;
    /**
     * Set to the single page last shared by sharePage once its public URL arrives. The email
     * branch for shared type 1 mails these pages and then resets the field.
     */
    private List<Page> pendingEmailPages = null;
    /**
     * Files for the email branch of shared type 3. shareFile replaces the content with the shared
     * file on success while a view is attached, and nothing here empties it otherwise.
     */
    private List<BinderFile> pendingEmailFiles = new ArrayList<>();
    /**
     * Filled from the owner-capability map in onBinderUpToDate and returned unchanged by
     * isDeleteRestricted. It stays false until that fetch returns the key.
     */
    private boolean hasBoardOwnerDelegate;
    /**
     * Flag from the last startSignWithAnnotation call, passed to createSignatureFile by both
     * sign-file creation methods. It is false if that call never happened.
     */
    private boolean signWithAnnotation;
    /**
     * Binder tag map from the owner-capability fetch. While it is null, isSimpleCopy, canAddTodo
     * and canShare all return true.
     */
    private Map<String, String> binderTags;
    /**
     * Page service used for position comments. prepareElementInteractor rebuilds it on every add
     * or move, and only detachView releases it.
     */
    private CommentService elementInteractor;

    /**
     * The current signee's signature fields, collected by startMySign in the order its page
     * subscriptions deliver them. getPrevElement and getNextElement walk this list and return null
     * while it is null or empty.
     */
    private List<SignatureElement> signElements;
    /**
     * Maps each collected field to the page it was found on. It is filled together with
     * signElements, so both hold the same fields.
     */
    private Map<SignatureElement, Page> elementPageMap;
    private BinderService3 boardInteractor;
    /**
     * Scratch results of the mode 4 check in isInEdit, reset at its start and changed from the
     * subscription callbacks. They are fields rather than locals because anonymous callbacks
     * cannot assign captured local variables.
     */
    private boolean hasSignatureElement = false;
    private boolean allElementsSignable = false;
    /**
     * The signature file the workflow is working on. It is set by startSign, setSignFile and both
     * sign-file creation callbacks, read by the signing, navigation and notification methods, and
     * cleared by release.
     */
    private SignatureFile signatureFile;
    /**
     * True only while a submitSignatureFile request is in flight. onSignatureFilesUpdated uses it
     * to tell this presenter's own submission apart from other updates.
     */
    private boolean submittingSignature = false;
    /**
     * Gates startMySign. It is set by onBinderLoaded with bUpdated true or by the first
     * onBinderUpToDate, and reset by release. Anonymous binders skip this gate.
     */
    private boolean binderLoaded = false;
    /**
     * Callback from startSign. It is completed with null at the end of startMySign, once the field
     * subscriptions have been requested.
     */
    private Callback<Void> signCallback;
    /**
     * Signature file whose deletion deleteFile started. onSignatureFilesDeleted compares against
     * it to skip the view update, and only the success callback resets it to null.
     */
    private SignatureFile deletingSignatureFile;
    private BinderFile pendingDeleteFile;
    /**
     * Privilege sets per role. loadMemberPrivileges fills them from the owner-capability map, or
     * from fixed fallback masks on failure, and getMemberPrivileges picks one by the binder's
     * access type.
     */
    private MemberPrivileges ownerPrivileges;
    private MemberPrivileges editorPrivileges;
    private MemberPrivileges viewerPrivileges;

    /**
     * Builds the per-binder services in a fixed order. The binder field comes first, since each
     * service is bound to it, then the services, then the cached object id that attachView
     * subscribes by. Registering on the event bus last lets onSubscribeEvent receive bus events,
     * and release must be called to unregister.
     */
    @Override
    public void initialize(Board2 binder) {
        this.binder = binder;
        this.binderInteractor = new BinderInteractorImpl();
        this.binderInteractor.init(binder, this);
        this.boardInteractor = new BinderManager();
        this.fileInteractor = new FileFolderManager();
        fileInteractor.init(this.binder, null, this);
        this.binderId = this.binder.getObjectId();
        EventBus.getInstance().register(this);
    }

    /**
     * Tears down what initialize built. Each service is released or cleared and then set to null,
     * so callbacks and methods that test those fields afterwards do nothing. Pending email, sign
     * and load state is dropped, so startMySign refuses to run until a binder load is reported
     * again, unless the binder is anonymous. The position-comment service is left to detachView.
     */
    @Override
    public void release() {
        if (binderInteractor != null) {
            binderInteractor.release();
            binderInteractor = null;
        }

        if (boardInteractor != null) {
            boardInteractor.release();
            boardInteractor = null;
        }

        if (fileInteractor != null) {
            fileInteractor.clear();
            fileInteractor = null;
        }

        if (flowInteractor != null) {
            flowInteractor.clear();
            flowInteractor = null;
        }

        pendingDeleteFile = null;
        signatureFile = null;
        signCallback = null;

        binderLoaded = false;

        pendingEmailResource = null;
        pendingEmailPages = null;

        elementsRef.set(null);
        EventBus.getInstance().unregister(PageViewPresenterImpl.this);
    }

    /**
     * Stores the view, then registers this presenter for binder changes before subscribing by the
     * id cached in initialize, so the listener is in place before the subscription reports
     * anything. It needs initialize first and no release yet, because boardInteractor must be
     * non-null.
     */
    @Override
    public void attachView(PageView view) {
        this.view = view;
        boardInteractor.setBinderChangeListener(this);
        boardInteractor.subscribeBinderById(binderId, null);
    }

    /**
     * Releases only the position-comment service. The binder, file and flow services stay alive,
     * so a view attached again keeps receiving their results.
     */
    @Override
    public void detachView() {
        if (elementInteractor != null) {
            elementInteractor.release();
            elementInteractor = null;
        }
        this.view = null;
    }

    /**
     * Runs on each binder load report. Privileges are fetched, the signature-file subscription is
     * started, and members and bots are pushed to an attached view, with their errors ignored.
     * Only a load with bUpdated true marks the binder as loaded. If startSign came earlier,
     * startMySign only logged a warning, and the sign session left in signatureFile is started
     * here.
     */
    @Override
    public void onBinderLoaded(boolean bUpdated) {
        Log.i(TAG, "onBinderLoadSuccess: upToDate={}", bUpdated);
        loadMemberPrivileges();
        if (fileInteractor != null) {
            fileInteractor.subscribeSignatureFiles(null);
        }

        if (boardInteractor != null) {
            boardInteractor.subscribeMembers(new Callback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> response) {
                    if (view != null) {
                        view.showMembers(response);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });

            boardInteractor.fetchBots(new Callback<List<Bot>>() {
                @Override
                public void onCompleted(List<Bot> response) {
                    if (view != null) {
                        view.showBots(response);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
        }

        // bUpdated true sets binderLoaded even when onBinderUpToDate already did, so a waiting
        // sign session may be started twice. startMySign empties its lists first, so the second
        // run rebuilds the fields rather than duplicating them.
        if (bUpdated) {
            binderLoaded = true;
            if (signatureFile != null) {
                startMySign();
            }
        }
    }

    @Override
    public void onBinderLoadFailed(int errorCode, String errorMessage) {
        Log.d(TAG, "onBinderLoadFailed==" + errorMessage);
    }

    /**
     * Refreshes the owner-delegate flag and the binder tags from the owner-capability map each
     * time the binder reports up to date, and a key missing from the map leaves the old value. The
     * first report also marks the binder as loaded and starts any sign session that startSign left
     * waiting. Later reports skip that step.
     */
    @Override
    public void onBinderUpToDate() {
        if (boardInteractor != null) {
            boardInteractor.fetchOwnerCap(new Callback<Map<String, Object>>() {
                @Override
                public void onCompleted(Map<String, Object> map) {
                    // hasBoardOwnerDelegate and binderTags keep their previous values until this
                    // fetch completes. isDeleteRestricted stays false and the tag checks default
                    // to true until then.
                    if (map.containsKey("has_board_owner_delegate")) {
                        hasBoardOwnerDelegate = (Boolean) map.get("has_board_owner_delegate");
                    }
                    if (map.containsKey("tags")) {
                        binderTags = (Map<String, String>) map.get("tags");
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }

        if (!binderLoaded) {
            binderLoaded = true;
            if (signatureFile != null) {
                startMySign();
            }
        }

    }


    @Override
    public void onBinderAccessFailed(int errorCode, String errorMessage) {
        Log.d(TAG, "onBinderUpToDateFailed==" + errorMessage);
    }

    @Override
    public void onMembersAdded(List<Member> members) {
        //do nothing.
    }

    /**
     * A member removal closes the view once the current user is no longer a member.
     */
    @Override
    public void onMembersDeleted(List<Member> members) {
        // Checks the binder's full member list rather than the removed members passed in. Finding
        // the current user anywhere means the user is still a member, and the view stays open.
        for (Member member : binder.getAllMembers()) {
            if (member.isMyself()) {
                return;
            }
        }
        if (view != null) {
            view.finishView();
        }
    }

    @Override
    public void onMembersUpdated(List<Member> members) {
        //do nothing.
    }

    @Override
    public void onBinderThumbnailUpdated() {
        //do nothing.
    }

    @Override
    public void onBinderDeleted() {
        //do nothing.
    }

    /**
     * Any binder update hides the sign panel, whatever changed.
     */
    @Override
    public void onBinderUpdated() {
        if (view != null) {
            view.hideSignPanel();
        }
    }

    @Override
    public void onMemberTyping(Member user, long syncId) {
        //do nothing.
    }

    @Override
    public void onMemberEnterBinder(BinderService3.BinderRef ref) {

    }

    /**
     * Requests public URLs for one page through a new service bound to the binder with no
     * listener. A GIF page is sent as its file instead of as a page, so exactly one of the two
     * lists is non-null. The page becomes the pending email page only when the URLs arrive, even
     * if the view has gone by then, and a failure leaves the previous pending pages unchanged.
     */
    @Override
    public void sharePage(final Page page) {
        if (view != null) {
            view.showLoading();
        }
        List<Page> pages = null;
        List<BinderFile> files = null;
        if (page.isGifImage()) {
            files = Arrays.asList(page.getFile());
        } else {
            pages = Arrays.asList(page);
        }
        SignatureService interactor = new FileFolderManager();
        interactor.init(binder, null, null);
        interactor.requestFilesPagesPublicUrl(files, pages, new ErrorReporter() {
            @Override
            public void reportDetail(String viewUrl, String pictureUrl, String downloadUrl) {
                if (view != null) {
                    view.hideLoading();
                    view.showPageDetails(page, viewUrl, pictureUrl, downloadUrl);
                }

                pendingEmailPages = Arrays.asList(page);
            }

            @Override
            public void report(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideLoading();
                    view.showMessage(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Signature files are shared by the public URL of their converted PDF resource. That resource
     * becomes the pending email resource before the request is made, so the type 2 email can use
     * it even if the URL request fails. Other files get a loading indicator and a fresh file
     * service, and only a successful URL with a view still attached makes the file the single
     * pending email file.
     */
    @Override
    public void shareFile(final BinderFile file) {
        if (file instanceof SignatureFile) {
            SignatureFile signatureFile = (SignatureFile) file;
            pendingEmailResource = signatureFile.getConvertedPdfResource();
            boardInteractor.requestResourcePublicUrl(pendingEmailResource, new ErrorReporter() {
                @Override
                public void reportDetail(String viewUrl, String pictureUrl, String downloadUrl) {
                    view.showDocumentWith(file, viewUrl, pictureUrl, downloadUrl);
                }

                @Override
                public void report(int errorCode, String errorMessage) {
                    Log.e(TAG, "onRequestPublicViewUrlFailed() called with: code = {}, message = {}", errorCode, errorMessage);
                }
            });

        } else {
            if (view != null) {
                view.showLoading();
            }
            SignatureService interactor = new FileFolderManager();
            // Bound to the binder held by boardInteractor, not the binder field used by the other
            // fresh file services in this class.
            interactor.init(this.boardInteractor.getBinder(), null, null);
            interactor.requestFilePublicUrl(file, new ErrorReporter() {
                        @Override
                        public void reportDetail(String viewUrl, String pictureUrl, String downloadUrl) {
                            if (view != null) {
                                view.hideLoading();

                                pendingEmailFiles.clear();
                                pendingEmailFiles.add(file);

                                view.showDocumentWith(file, viewUrl, pictureUrl, downloadUrl);
                            }
                        }

                        @Override
                        public void report(int errorCode, String errorMessage) {
                            Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode,
                                    errorMessage);
                            if (view != null) {
                                view.hideLoading();
                                view.showShareError(errorCode, errorMessage);
                            }
                        }
                    }

            );
        }
    }

    /**
     * Validates before rotating. A null page, or one that PageUtils.canRotate rejects, is only
     * logged.
     */
    @Override
    public void requestRotatePage(Page page) {
        if (page == null) {
            Log.w(TAG, "<page> cannot be null!");
            return;
        }

        if (!PageUtils.canRotate(page)) {
            Log.w(TAG, "The page cannot be rotated!");
            return;
        }

        // A page with no elements and no position comments is rotated at once. Otherwise the page
        // goes to view.confirmRotatePage instead of being rotated here.
        if (page.getElementsCount() <= 0 && page.getPositionCommentsCount() <= 0) {
            rotatePage(page);
        } else {
            if (view != null) {
                view.confirmRotatePage(page);
            }
        }
    }

    /**
     * Asks a fresh page service to rotate by 90 and only logs the outcome. The view is not told
     * anything here.
     */
    @Override
    public void rotatePage(Page page) {
        if (page == null) {
            Log.w(TAG, "<page> cannot be null!");
            return;
        }

        CommentService interactor = new PageManager();
        interactor.init(page, null);
        interactor.rotate(90L, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "rotate() success!");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "rotate(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });

    }

    /**
     * Renames through a fresh page service bound to the page. The view gets onRenamed only on
     * success, and failures are only logged.
     */
    @Override
    public void renamePage(Page page, final String newName) {
        if (page == null) {
            Log.w(TAG, "<page> cannot be null!");
            return;
        }

        CommentService interactor = new PageManager();
        interactor.init(page, null);
        interactor.rename(newName, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "rename(), success!");
                if (view != null) {
                    view.onRenamed();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "rename(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Keeps the file's extension unless the extension ends in digits, since the pattern \d+$ tests
     * only its end. For example, extension pdf with new name report gives report.pdf, while
     * extension 001 or mp3 leaves report unchanged because both end in a digit. An empty or null
     * extension also leaves the name unchanged.
     */
    @Override
    public void renameFile(BinderFile file, String newName) {
        if (file == null) {
            Log.w(TAG, "< file> cannot be null!");
            return;
        }
        if (!org.apache.commons.lang3.StringUtils.isEmpty(file.getExtension())) {
            Pattern pt = Pattern.compile("\\d+$");
            Matcher mt = pt.matcher(file.getExtension());
            if (!mt.find()) {
                newName = newName + "." + file.getExtension();
            }
        }

        SignatureService interactor = new FileFolderManager();
        interactor.init(binder, null, null);
        interactor.renameFile(file, newName, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "renameFile(), success!");
                if (view != null) {
                    view.onRenamed();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "renameFile(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Signature files are deleted through the binder service. They are marked in
     * deletingSignatureFile first, so the resulting delete notification is not shown as a deletion
     * made elsewhere, and success hides the sign panel. Any other file goes through a fresh file
     * service as a one-item list, and both outcomes are only logged.
     */
    @Override
    public void deleteFile(BinderFile file) {
        if (file == null) {
            Log.w(TAG, "< file> cannot be null!");
            return;
        }

        if (file instanceof SignatureFile) {
            deletingSignatureFile = (SignatureFile) file;
            boardInteractor.deleteSignatureFile(file, new Callback<Void>() {

                @Override
                public void onCompleted(Void aVoid) {
                    deletingSignatureFile = null;
                    if (view != null) {
                        view.hideSignPanel();
                    }
                }

                @Override
                public void onError(int error, String message) {
                    Log.e(TAG, "deleteSignatureFile - onError() called with: errorCode = {}, message = {}", error, message);
                }
            });

        } else {
            SignatureService pageProfileInteractor = new FileFolderManager();
            pageProfileInteractor.init(binder, null, null);
            pageProfileInteractor.deleteFiles(Arrays.asList(file), new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.e(TAG, "deleteFile(), success!");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "deleteFile(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void addFileTodo(String message, List<String> mentions, final BinderFile file) {
        if (binderInteractor != null) {
            binderInteractor.createTodo(message, mentions, new Callback<TodoItem2>() {
                        @Override
                        public void onCompleted(final TodoItem2 todo) {
                            if (todo != null) {
                                final BinderModel interactor = new BinderModelImpl();
                                interactor.init(todo, null);
                                final List<EntityBase> files = new ArrayList<>();
                                files.add(file);
                                interactor.createAttachments(files, new Callback<Void>() {
                                    @Override
                                    public void onCompleted(final Void response) {
                                        Log.i(TAG, "addTodoAttachments: success");
                                        interactor.release();
                                    }

                                    @Override
                                    public void onError(final int errorCode, final String errorMessage) {
                                        Log.e(TAG, "createReferences(), errorCode={}, message={}", errorCode, errorMessage);
                                        interactor.release();
                                    }
                                });
                            }

                            if (view != null) {
                                view.onTodoCreated();
                            }
                        }

                        @Override
                        public void onError(final int errorCode, final String errorMessage) {
                            Log.e(TAG, "createTodo(), errorCode={}, message={}", errorCode, errorMessage);
                            if (view != null) {
                                view.showAlert(errorCode, errorMessage);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Resolves the page's file and delegates to addFileTodo. A null page, or a page without a
     * file, does nothing.
     */
    @Override
    public void addPageTodo(final String message, final List<String> mentions, final Page page) {
        Log.i(TAG, "createTodo: title={}, page={}", message, page);
        if (page != null) {
            BinderFile file = page.getFile();
            Log.i(TAG, "createTodo: file={}", file);
            if (file != null) {
                addFileTodo(message, mentions, file);
            }
        }
    }

    /**
     * Passes bLocal to setLocalMode, and both outcomes are only logged.
     */
    @Override
    public void setRecording(final boolean bLocal) {
        binderInteractor.setLocalMode(bLocal, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "setLocalMode(), completed!");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.i(TAG, "setLocalMode(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Only pages whose original resource name is known and does not end in .eml or .html are
     * opened; the rest, including a null name, do nothing. The page's vector file is downloaded,
     * read back into one string and handed with the page to showPageNamed.
     */
    @Override
    public void openPage(final Page page) {
        if (page != null) {
            String docName = page.getOriginalResourceName();
            if (docName != null && !docName.endsWith(".eml") && !docName.endsWith(".html")) {
                if (view != null) {
                    view.showLoading();
                }
                page.loadVector(new EntityBase.ChangeListener() {
                    @Override
                    public void onDownloadCompleted(String requestId, String result) {
                        Log.i(TAG, "downloadVectorPath(), result={}", result);
                        if (view != null) {
                            view.hideLoading();

                            // The content is null if the download reported an empty path;
                            // readWebContent2 decides how the lines are joined.
                            String content = readWebContent2(result);
                            view.showPageNamed(page, content);
                        }
                    }

                    @Override
                    public void onDownloadFailed(String requestId, int result, String message) {
                        Log.e(TAG, "downloadVectorPath(), errorCode={}, errorMessage={}", result, message);
                        if (view != null)
                            view.hideLoading();
                    }

                    @Override
                    public void onDownloadProgress(String requestId, long bytesWritten,
                                              long totalBytes) {
                        // ignore
                    }
                });
            }
        }
    }

    @Override
    public void lockWebEditor(final Page page, final String content, boolean lock) {
        if (page == null) {
            Log.w(TAG, "lockWebEditor(), <page> cannot be null!");
            return;
        }
        CommentService interactor = new PageManager();
        interactor.init(page, null);
        // lock=true requests the page editor and updates the view only once it is granted.
        // lock=false releases the editor.
        if (lock) {
            interactor.requestEditorLock(new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "requestPageEditor(), completed!");
                    if (view != null) {
                        view.openWebEditor(page, content);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "requestPageEditor(), errorCode={}, message={}", errorCode,
                            errorMessage);
                    if (view != null) {
                        view.showEditorLocked(errorCode, errorMessage);
                    }
                }
            });
        } else {
            interactor.removeEditorLock(new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "removePageEditor(), completed!");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "removePageEditor(), errorCode={}, message={}", errorCode,
                            errorMessage);
                }
            });
        }
    }

    /**
     * Rejects a null page or empty content, then writes the content as the page's new vector
     * through a fresh page service, passing true as the second argument. The outcome is only
     * logged.
     */
    @Override
    public void updateWebNote(final Page page, String content) {
        if (page == null || org.apache.commons.lang3.StringUtils.isEmpty(content)) {
            Log.w(TAG, "updateWebNote(), <page> or <path> cannot be null!");
            return;
        }
        CommentService interactor = new PageManager();
        interactor.init(page, null);
        interactor.updateVector(content, true, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "updateVector(), completed!");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "updateVector(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * The file, folder, page and clear notifications below are received but ignored by this
     * presenter.
     */
    @Override
    public void onFilesAdded(List<BinderFile> files) {
        //do nothing.
    }

    @Override
    public void onFilesDeleted(List<BinderFile> files) {
        //do nothing.
    }

    @Override
    public void onFilesUpdated(List<BinderFile> files) {
        //do nothing.
    }

    @Override
    public void onFolderChanged(Folder2 folder) {
        //do nothing.
    }

    @Override
    public void onPagesAdded(List<Page> pages) {
        //do nothing.
    }

    @Override
    public void onPagesDeleted(List<Page> pages) {
        //do nothing.
    }

    @Override
    public void onPagesUpdated(List<Page> pages) {
        //do nothing.
    }

    @Override
    public void onCleared() {
        //do nothing.
    }

    /**
     * Bus handler, invoked through the Otto Subscribe annotation, that dispatches on the event id;
     * ids without a case are ignored. Each case casts the event data to the type it expects, so
     * whoever posts must put matching data under that id. Inside the switch, return leaves the
     * whole handler, which here has the same effect as break.
     */
    @Subscribe
    public void onSubscribeEvent(final BusEvent event) {
        int eventId = event.getId();
        switch (eventId) {
            case 124:
                copyFileToBinder(event);
                break;
            case 118:
                copyPageToBinder(event);
                break;
            case 141:
                openEntity(event);
                break;
            case 169:
                // Data for this id must be a Page, which the view scrolls to.
                Page page = (Page) event.getData();
                if (view != null) {
                    view.scrollToPage(page);
                }
                break;
            // Data is a FileItem list whose entities must be BinderFile objects. An empty list is
            // logged and ignored, and with no view the selection is dropped with a warning.
            case 1100:
                List<FileItem> fileItemList = (List<FileItem>) event.getData();
                int size = fileItemList.size();

                if (size == 0) {
                    Log.w(TAG, "Unexpected file number({}) selected for clip!", size);
                    return;
                }

                if (view != null) {
                    List<BinderFile> files = new ArrayList<>();
                    for (FileItem item : fileItemList) {
                        files.add((BinderFile) item.getEntity());
                    }
                    view.showFiles(files);
                } else {
                    Log.w(TAG, "file selected for clip, but no view exists!");
                }
                break;
            case 112:
                // The bundle's shared type picks the email branch: 2 mails pendingEmailResource, 1
                // mails pendingEmailPages and 3 mails pendingEmailFiles. Other values send
                // nothing. Recipients come from each selected contact's secondary name, and a null
                // list gives an empty recipient list.
                final int sharedObjectType = event.getBundle().getInt("email_public_link_type");
                List<SortedContactItem<?>> inviteeList = (List<SortedContactItem<?>>) event.getData();
                event.getBundle().getString("email_public_link_url");
                List<String> toList = new ArrayList<>();
                if (inviteeList != null) {
                    for (SortedContactItem<?> item : inviteeList) {
                        toList.add(item.getSecondaryName());
                    }
                }
                if (sharedObjectType == 2) {
                    // return leaves the whole event handler. Without a resource prepared by
                    // shareFile there is nothing to mail.
                    if (pendingEmailResource == null) {
                        return;
                    }
                    // A local binder service with no listener, shadowing the field, sends this one
                    // mail.
                    BinderService3 boardInteractor = new BinderManager();
                    boardInteractor.setBinderChangeListener(null);
                    boardInteractor.emailPublicViewUrl(pendingEmailResource, toList, null,
                            new Callback<Void>() {
                                @Override
                                public void onCompleted(Void response) {
                                    Log.d(TAG, "emailPublicViewUrl onCompleted");
                                    // The pending resource is dropped on success and on failure
                                    // alike, so a second mail needs a fresh shareFile.
                                    pendingEmailResource = null;
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, errorMessage);
                                    pendingEmailResource = null;
                                }
                            });
                } else if (sharedObjectType == 1) {
                    // pendingEmailPages is set only after sharePage's URL request succeeds.
                    // Without it the event is ignored.
                    if (pendingEmailPages == null) {
                        return;
                    }
                    SignatureService interactor = new FileFolderManager();
                    interactor.init(binder, null, null);
                    interactor.emailPublicViewUrls(null, null, pendingEmailPages, toList, null,
                            new Callback<Void>() {
                                @Override
                                public void onCompleted(Void response) {
                                    Log.d(TAG, "emailPublicViewUrl onCompleted");
                                    pendingEmailPages = null;
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, errorMessage);
                                    pendingEmailPages = null;
                                }
                            });
                }
                // Type 3 does not clear pendingEmailFiles afterwards. The list is only replaced by
                // the next successful shareFile for a non-signature file.
                if (sharedObjectType == 3) {
                    SignatureService interactor = new FileFolderManager();
                    interactor.init(binder, null, null);
                    interactor.emailPublicViewUrls(null, pendingEmailFiles, null, toList, null,
                            new Callback<Void>() {
                                @Override
                                public void onCompleted(Void response) {
                                    Log.d(TAG, "emailPublicViewUrl onCompleted");

                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, errorMessage);
                                }
                            });
                }
                break;
            // Data is the chosen Contact, which gets an annotation color first. Without a sign
            // file, one is created for the current entity with signNow false and the contact added
            // as signee. With a sign file, the contact is added as signee on its first page.
            // Nothing happens while no view is attached.
            case 163:
                Contact contact = (Contact) event.getData();
                AnnotationColors.getInstance().assignColor(contact);
                if (view != null) {
                    if (signatureFile == null) {
                        createSignFile(view.getCurrentEntity(), false, contact);
                    } else {
                        if (view != null) {
                            view.showLoading();
                        }
                        CommentService pageProfileInteractor = new PageManager();
                        pageProfileInteractor.init(signatureFile.getFirstPage(), null);
                        pageProfileInteractor.createSignee(contact, new Callback<SignRequest>() {
                            @Override
                            public void onCompleted(SignRequest response) {
                                Log.i(TAG, "createSignee - onCompleted() called with: response = {}", response);
                                if (view != null) {
                                    view.hideLoading();
                                    view.updateSigner();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.i(TAG, "createSignee - onError() called with: errorCode = {}, message = {}", errorCode, message);
                                if (view != null) {
                                    view.hideLoading();
                                    view.showError(message);
                                }
                            }
                        });
                    }
                }
                break;
            // Same flow as the contact case but keyed by email. On success, the color is
            // reassigned to the actor of the returned sign request.
            case 182:
                String email = (String) event.getData();
                AnnotationColors.getInstance().assignColorForEmail(email);
                if (view != null) {
                    if (signatureFile == null) {
                        createSignFileForEmail(view.getCurrentEntity(), false, email);
                    } else {
                        if (view != null) {
                            view.showLoading();
                        }
                        CommentService pageProfileInteractor = new PageManager();
                        pageProfileInteractor.init(signatureFile.getFirstPage(), null);
                        pageProfileInteractor.createSigneeByEmail(email, new Callback<SignRequest>() {
                            @Override
                            public void onCompleted(SignRequest response) {
                                AnnotationColors.getInstance().assignColor(response.getActor());
                                Log.i(TAG, "createSignee - onCompleted() called with: response = {}", response);
                                if (view != null) {
                                    view.hideLoading();
                                    view.updateSigner();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.i(TAG, "createSignee - onError() called with: errorCode = {}, message = {}", errorCode, message);
                                if (view != null) {
                                    view.hideLoading();
                                    view.showError(message);
                                }
                            }
                        });
                    }
                }
                break;
            // Signee change notice, passed straight to the view.
            case 168:
                if (view != null) {
                    view.onSigneesChanged();
                }
                break;
        }
    }

    /**
     * Handles only a bundle with action_module 0 and a parceled BinderPageVO; anything else is
     * ignored without a log. The copy is requested with a bare Page carrying just the item and
     * object ids, a target folder when one was parceled, and the target Board taken from the event
     * data.
     */
    private void copyPageToBinder(BusEvent event) {
        Bundle args = event.getBundle();
        if (args == null) {
            return;
        }
        int module = args.getInt("action_module");
        if (module == 0) {
            Parcelable parcelable = args.getParcelable("entity");
            Object object = Parcels.unwrap(parcelable);
            if (object instanceof BinderPageVO) {
                Page page = new Page();
                page.setItemId(((BinderPageVO) object).getItemId());
                page.setObjectId(((BinderPageVO) object).getObjectId());

                // Reads the folder through event.getBundle() again, which is the same bundle as
                // args.
                Parcelable binderFolderVOParcelable = event.getBundle().getParcelable("BinderFolderVO");
                BinderFolderVO binderFolderVO = Parcels.unwrap(binderFolderVOParcelable);
                Folder2 entity = null;
                if (binderFolderVO != null) {
                    entity = binderFolderVO.toEntity();
                }
                final Board targetBinder = (Board) event.getData();
                SignatureService interactor = new FileFolderManager();
                interactor.init(binder, null, null);
                interactor.copyPages(Arrays.asList(page), targetBinder, entity, true, false, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        if (view != null) {
                            view.showPagesCopied(targetBinder);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (view != null) {
                            view.showPagesCopyFailed(errorCode, errorMessage);
                        }
                    }
                });
            }
        }
    }

    /**
     * Same shape as copyPageToBinder, but for a parceled BinderFileVO copied as a one-item list.
     * Whether the copy suppresses the feed comes from a feature flag rather than a fixed value.
     */
    private void copyFileToBinder(BusEvent event) {
        Bundle args = event.getBundle();
        if (args == null) {
            return;
        }
        int module = args.getInt("action_module");
        if (module == 0) {
            Parcelable parcelable = args.getParcelable("entity");
            Object object = Parcels.unwrap(parcelable);
            if (object instanceof BinderFileVO) {
                BinderFile binderFile = new BinderFile();
                binderFile.setItemId(((BinderFileVO) object).getItemId());
                binderFile.setObjectId(((BinderFileVO) object).getObjectId());

                Parcelable binderFolderVOParcelable = event.getBundle().getParcelable("BinderFolderVO");
                BinderFolderVO binderFolderVO = Parcels.unwrap(binderFolderVOParcelable);
                Folder2 folder2 = null;
                if (binderFolderVO != null) {
                    folder2 = binderFolderVO.toEntity();
                }

                final Board targetBinder = (Board) event.getData();
                // Read at copy time, so a change to the flag applies to the next copy.
                boolean suppressFeed = FeatureFlags.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
                SignatureService interactor = new FileFolderManager();
                interactor.init(binder, null, null);
                interactor.copyFilesToBinder(Arrays.asList(binderFile), targetBinder, folder2, suppressFeed, false, new Callback<List<BinderFile>>() {
                    @Override
                    public void onCompleted(List<BinderFile> updatedFiles) {
                        if (view != null) {
                            view.showFilesCopied(targetBinder);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (view != null) {
                            view.showFilesCopyFailed(errorCode, errorMessage);
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads the file as UTF-8, line by line, and joins the lines with nothing between them, so
     * line breaks are dropped: a file holding a, a newline and b yields ab. An empty path returns
     * null. A read error is logged, and the text read so far is returned.
     */
    private String readWebContent2(String vectorPath) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(vectorPath)) {
            Log.w(TAG, "readWebContent(), <vectorPath> is empty!");
            return null;
        }
        BufferedReader br = null;
        String line;
        StringBuilder sb = new StringBuilder();
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(vectorPath), "UTF-8"));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            // Closing here and again in finally is harmless, since a second close of a
            // BufferedReader does nothing.
            br.close();
        } catch (IOException e) {
            Log.e(TAG, "readWebContent()", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns whatever elementsRef holds when subscribeElements returns. That is the new list if
     * the callback ran during that call, otherwise the list from an earlier call, or null if none
     * was stored.
     */
    @Override
    public List<SvgTag> listItems(Page page) {
        CommentService interactor = new PageManager();
        interactor.init(page, null);
        interactor.subscribeElements(new Callback<List<SvgTag>>() {
            @Override
            public void onCompleted(List<SvgTag> svgTags) {
                elementsRef.set(svgTags);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
        // The element list is answered at once, so the page service is released here.
        interactor.release();

        return elementsRef.get();
    }

    /**
     * Always returns false.
     */
    @Override
    public boolean handleShareLinks(String viewUrl, String chatUrl, String pdfUrl) {
        return false;
    }

    /**
     * True when the session's global error handler exists and has been given the error. False when
     * there is none.
     */
    @Override
    public boolean handleShareError(final int errorCode, String errorMessage) {
        ErrorHandler handler = AppSession.getErrorHandler();
        if (handler != null) {
            handler.handleError(errorCode, errorMessage);
        } else {
            return false;
        }
        return true;
    }

    /**
     * A null resource or a released presenter does nothing, and the resource's display name
     * becomes the saved file name. When the public URL request fails, the download falls back to
     * the resource's own URL. Only when that URL is empty does the view get the error, through
     * showProgress.
     */
    @Override
    public void downloadResource(final String url, final Resource rsc) {
        if (rsc == null) {
            return;
        }
        final String subPath = rsc.getDisplayName();
        if (boardInteractor != null) {
            if (view != null) {
                view.showLoading();
            }
            boardInteractor.requestResourcePublicUrl(rsc, new ErrorReporter() {
                        @Override
                        public void reportDetail(String viewUrl, String chatUrl, String pdfUrl) {
                            Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, chatUrl, pdfUrl);
                            // Same URL scheme as downloadPages: the server URL, "/board/", the binder
                            // id and url, then the last "&t=" parameter of pdfUrl. pdfUrl must
                            // contain "&t=" for the substring to succeed.
                            String downloadUrl = BinderAppDelegate.getInstance().getServerUrl() + "/board/" + binder.getObjectId() + url;
                            // Worked example: when pdfUrl ends in ?id=9&t=abc, the suffix appended
                            // is &t=abc. When it has two t parameters, only the last one and what
                            // follows it are kept.
                            downloadUrl += pdfUrl.substring(pdfUrl.lastIndexOf("&t="), pdfUrl.length());
                            if (view != null) {
                                view.hideLoading();
                                view.downloadFile(downloadUrl, subPath);
                            }
                        }

                        @Override
                        public void report(int errorCode, String errorMessage) {
                            Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, errorMessage);
                            if (view != null) {
                                String downloadUrl = rsc.getUrl();
                                view.hideLoading();
                                if (TextUtils.isEmpty(downloadUrl)) {
                                    view.showProgress(errorCode, errorMessage);
                                } else {
                                    view.downloadFile(downloadUrl, subPath);
                                }
                            }
                        }
                    }

            );
        }
    }

    /**
     * Names the download after the first page only, though every page in the list goes into the
     * URL request. The name is the page file's name, or else the page sequence number. Type 70
     * pages get .mp4 added, and when toOriginal is false everything from the first dot on is
     * replaced by .pdf. A null or empty list does nothing.
     */
    @Override
    public void downloadPages(final String url, final List<Page> pages, final boolean toOriginal) {
        if (pages == null || pages.isEmpty()) {
            return;
        }
        Page page = pages.get(0);
        BinderFile binderFile = page.getFile();
        String subPath = null;
        if (binderFile != null) {
            subPath = binderFile.getFileName();
        }

        if (TextUtils.isEmpty(subPath)) {
            subPath = String.valueOf(page.getSequence());
        }

        if (page.getPageType() == 70) {  //video page;
            subPath += ".mp4";
        }
        // Traces: file scan.jpg with toOriginal false gives scan.pdf. With no file name, sequence
        // 3 and type 70, the name is 3.mp4 when toOriginal is true and 3.pdf when false.
        // report.v2.doc gives report.pdf, because the cut is at the first dot.
        if (!toOriginal) {
            if (subPath.contains(".")) {
                subPath = subPath.substring(0, subPath.indexOf("."));
            }
            subPath += ".pdf"; //reset subPath to be the download pdf name.
        }

        final String downloadSubPath = subPath;
        if (view != null) {
            view.showLoading();
        }
        SignatureService interactor = new FileFolderManager();
        interactor.init(boardInteractor.getBinder(), null, null);
        interactor.requestFilesPagesPublicUrl(null, pages, new ErrorReporter() {
            @Override
            public void reportDetail(String viewUrl, String chatUrl, String pdfUrl) {
                Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, chatUrl, pdfUrl);
                // Built the same way as in downloadResource: the server URL, /board/, the binder
                // id, url, then the last &t= part of pdfUrl.
                String downloadUrl = BinderAppDelegate.getInstance().getServerUrl() + "/board/" + binder.getObjectId() + url;
                downloadUrl += pdfUrl.substring(pdfUrl.lastIndexOf("&t="), pdfUrl.length());

                if (view != null) {
                    view.hideLoading();
                    view.downloadFile(downloadUrl, downloadSubPath);
                }
            }

            @Override
            public void report(int errorCode, String errorMessage) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideLoading();
                    view.showProgress(errorCode, errorMessage);
                }
            }
        });

    }

    /**
     * Anonymous binders keep their signature path in AnnotationColors. Otherwise the profile
     * signature is used when one exists, and the chosen path is cached back into AnnotationColors.
     * A value containing base64 is replaced by the temp-folder file mysignature.png, which
     * startMySign writes from that value. Returns null when the profile has no signature.
     */
    @Override
    public String getSignaturePath() {
        String w = null;
        if (binder.isAnonymousBoard()) {
            w = AnnotationColors.getInstance().getSignaturePath();
        } else {
            if (MyProfileInteractorImpl.getInstance().hasSignature()) {
                w = MyProfileInteractorImpl.getInstance().getSignature();
                if (w.contains("base64")) {
                    w = BinderAppDelegate.getUserTmpFolder() + "/mysignature.png";
                }
                AnnotationColors.getInstance().setSignaturePath(w);
            }

        }
        return w;
    }

    /**
     * Same as getSignaturePath but for initials, with no base64 replacement: the profile value is
     * returned and cached unchanged.
     */
    @Override
    public String getInitialsPath() {
        String w = null;
        if (binder.isAnonymousBoard()) {
            w = AnnotationColors.getInstance().getInitialsPath();
        } else {
            if (MyProfileInteractorImpl.getInstance().hasInitials()) {
                w = MyProfileInteractorImpl.getInstance().getInitials();
                AnnotationColors.getInstance().setInitialsPath(w);
            }
        }
        return w;
    }

    /**
     * False for any binder that is not restricted, and for any item that is not a Page. A page of
     * type 0 qualifies at once. Other pages need a thumbnail, a type outside the excluded list,
     * and must not be a GIF. For example, a non-GIF type 10 page with a thumbnail is available,
     * type 10 without one is not, and type 20 never is.
     */
    @Override
    public boolean isESignAvailable(final EntityBase item) {
        if (!binder.isRestricted()) {
            return false;
        } else {
            if (item instanceof Page) {
                if (((Page) item).getPageType() == 0) {
                    return true;
                }
                if (((Page) item).hasThumbnail()) {
                    int type = ((Page) item).getPageType();
                    if (type != 60 && type != 20
                            && type != 70
                            && type != 30
                            && type != 40
                            && type != 90
                            && type != 999
                            && type != 1
                            && type != 80

                            && !((Page) item).isGifImage()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when any page of the item's file has elements, not only the item itself. Items that are
     * not pages are never reported as modified.
     */
    @Override
    public boolean isModified(EntityBase item) {
        if (item instanceof Page) {
            BinderFile file = ((Page) item).getFile();
            for (Page page : file.getPages()) {
                if (page.hasElements()) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Only records isDirect for the next sign-file creation and opens the sign menu. No request is
     * made here.
     */
    @Override
    public void startSignWithAnnotation(EntityBase items, boolean isDirect) {
        Log.i(TAG, "startSignWithAnnotation() called with: file = {}, withAnnotation = {}", items, isDirect);
        signWithAnnotation = isDirect;

        if (view != null) {
            view.showSignMenu();
        }
    }

    /**
     * Resolves the target file from a file or a page; any other item passes null on. Nothing
     * happens without an attached view. The created file becomes the current sign file even if the
     * view has gone. When a contact is given, it is added as signee on the file's first page
     * before signing starts. Every end branch hides the loading indicator, and either failure
     * resets the sign actions instead of starting signing.
     */
    @Override
    public void createSignFile(final EntityBase item, final boolean signNow, final Contact contact) {
        Log.i(TAG, "createSignFile() called with: file = {}, signNow = {}", item, signNow);
        BinderFile file = null;
        if (item instanceof BinderFile) {
            file = (BinderFile) item;
        } else if (item instanceof Page) {
            file = ((Page) item).getFile();
        }

        if (view != null) {
            view.showLoading();

            // signWithAnnotation comes from the last startSignWithAnnotation call.
            boardInteractor.createSignatureFile(file, signWithAnnotation, new Callback<SignatureFile>() {
                @Override
                public void onCompleted(SignatureFile signatureFile) {
                    Log.i(TAG, "createSignatureFile() - onCompleted() called with: response = {}", signatureFile);
                    PageViewPresenterImpl.this.signatureFile = signatureFile;

                    if (view != null) {
                        if (contact != null) {
                            //set the color
                            AnnotationColors.getInstance().assignColor(contact);

                            CommentService interactor = new PageManager();
                            interactor.init(PageViewPresenterImpl.this.signatureFile.getFirstPage(), null);
                            interactor.createSignee(contact, new Callback<SignRequest>() {
                                @Override
                                public void onCompleted(SignRequest response) {
                                    Log.i(TAG, "createSignee - onCompleted() called with: response = {}", response);
                                    if (view != null) {
                                        view.hideLoading();

                                        // signNow decides whether the view starts signing now or
                                        // starts local signing.
                                        if (signNow) {
                                            view.startSignNow(PageViewPresenterImpl.this.signatureFile);
                                        } else {
                                            view.startLocalSigning(PageViewPresenterImpl.this.signatureFile);
                                        }
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    Log.i(TAG, "createSignee - onError() called with: errorCode = {}, message = {}", errorCode, message);
                                    if (view != null) {
                                        view.hideLoading();
                                        view.resetSignActions();
                                    }
                                }
                            });
                        } else {
                            view.hideLoading();
                            if (signNow) {
                                view.startSignNow(PageViewPresenterImpl.this.signatureFile);
                            } else {
                                view.startLocalSigning(PageViewPresenterImpl.this.signatureFile);
                            }
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createSignatureFile() - onError() called with: errorCode = {}, message = {}", errorCode, message);
                    if (view != null) {
                        view.hideLoading();
                        view.resetSignActions();
                    }
                }
            });
        }

    }

    /**
     * Email twin of createSignFile. An empty email skips adding a signee and goes straight to the
     * startSignNow/startLocalSigning step.
     */
    public void createSignFileForEmail(final EntityBase item, final boolean isLast, final String email) {
        Log.i(TAG, "createSignFile() called with: file = {}, signNow = {}", item, isLast);
        BinderFile file = null;
        if (item instanceof BinderFile) {
            file = (BinderFile) item;
        } else if (item instanceof Page) {
            file = ((Page) item).getFile();
        }

        if (view != null) {
            view.showLoading();

            boardInteractor.createSignatureFile(file, signWithAnnotation, new Callback<SignatureFile>() {
                @Override
                public void onCompleted(SignatureFile signatureFile) {
                    Log.i(TAG, "createSignatureFile() - onCompleted() called with: response = {}", signatureFile);
                    PageViewPresenterImpl.this.signatureFile = signatureFile;

                    if (view != null) {
                        if (!TextUtils.isEmpty(email)) {
                            // The color is assigned for the bare email before the request, and
                            // reassigned to the returned actor afterwards.
                            AnnotationColors.getInstance().assignColorForEmail(email);

                            CommentService interactor = new PageManager();
                            interactor.init(PageViewPresenterImpl.this.signatureFile.getFirstPage(), null);
                            interactor.createSigneeByEmail(email, new Callback<SignRequest>() {
                                @Override
                                public void onCompleted(SignRequest response) {
                                    AnnotationColors.getInstance().assignColor(response.getActor());
                                    Log.i(TAG, "createSignee - onCompleted() called with: response = {}", response);
                                    if (view != null) {
                                        view.hideLoading();
                                        if (isLast) {
                                            view.startSignNow(PageViewPresenterImpl.this.signatureFile);
                                        } else {
                                            view.startLocalSigning(PageViewPresenterImpl.this.signatureFile);
                                        }

                                    }
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    Log.i(TAG, "createSignee - onError() called with: errorCode = {}, message = {}", errorCode, message);
                                    if (view != null) {
                                        view.hideLoading();
                                        view.resetSignActions();
                                    }
                                }
                            });
                        } else {
                            view.hideLoading();
                            if (isLast) {
                                view.startSignNow(PageViewPresenterImpl.this.signatureFile);
                            } else {
                                view.startLocalSigning(PageViewPresenterImpl.this.signatureFile);
                            }

                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createSignatureFile() - onError() called with: errorCode = {}, message = {}", errorCode, message);
                    if (view != null) {
                        view.hideLoading();
                        view.resetSignActions();
                    }
                }
            });
        }
    }

    /**
     * Deletes the current signature file without setting deletingSignatureFile. The delete
     * notification that follows therefore reaches view.onSignFileDeleted in sign modes 2 and 3.
     */
    @Override
    public void discardSignSetup() {
        // The signatureFile field keeps its value here, and both outcomes are only logged.
        if (signatureFile != null) {
            boardInteractor.deleteSignatureFile(signatureFile, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "deleteSignatureFile() - onCompleted() called with: response = {}", aVoid);

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteSignatureFile() - onError() called with: errorCode = {}, message = {}", errorCode, message);
                }
            });

        }
    }

    /**
     * Event data for id 141 must be an EntityBase, which is shown as a sign item detail.
     */
    private void openEntity(BusEvent event) {
        EntityBase entity = (EntityBase) event.getData();
        if (view != null) {
            view.showSignItemDetail(entity);

        }

    }

    /**
     * Signed signees of the current sign file, as reported by getSignedSignees, or null when there
     * is no sign file.
     */
    @Override
    public List<SignRequest> getSignees() {
        List<SignRequest> signees = null;
        if (signatureFile != null) {
            signees = signatureFile.getSignedSignees();
        }
        return signees;
    }

    /**
     * Finalizes the current sign file. On success it is shown through showSignature, and a failure
     * shows the message.
     */
    @Override
    public void finishSignSetup() {
        Log.i(TAG, "doneAssignField() called");
        if (view != null) {
            view.showLoading();
        }
        if (signatureFile != null) {
            boardInteractor.finalizeSignatureFile(signatureFile, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "finalizeSignatureFile - onCompleted() called with: response = {}", response);
                    if (view != null) {
                        view.hideLoading();
                        view.showSignature(signatureFile);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "finalizeSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                    if (view != null) {
                        view.hideLoading();
                        view.showError(message);
                    }
                }
            });
        }

    }

    /**
     * The file passed in is submitted, but on success the view is shown the current signatureFile
     * field. The early return happens before submittingSignature is set, so a refused submit
     * leaves the flag false.
     */
    @Override
    public void submitSignFile(final BinderFile file) {
        Log.i(TAG, "onSignConfirm() called with: file = {}", file);
        // Submitting is refused unless isInEdit(null) reports every required field as done.
        if (!isInEdit(null)) {
            Log.e(TAG, "onSignConfirm: not all elements signed");
            if (view != null) {
                view.resetSignActions();
            }
            return;
        }

        // Set before the request, so mode 2 update notifications arriving meanwhile skip the
        // signed-elsewhere branch and recount the fields instead.
        submittingSignature = true;
        boardInteractor.submitSignatureFile(file, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "submitSignatureFile - onCompleted() called with: response = {}", response);
                submittingSignature = false;
                if (view != null) {
                    view.hideSignButtons();
                    view.showSignature(signatureFile);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(TAG, "submitSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                submittingSignature = false;
                if (view != null) {
                    view.resetSignActions();
                }
            }
        });

    }

    /**
     * Makes the file the current sign file and subscribes to its pages. Both callbacks read the
     * field rather than the parameter, so if a later call replaced it, that later file is the one
     * checked. A deleted file goes to onSignFileDeleted instead of showing pages; on error, that
     * happens after the message.
     */
    @Override
    public void setSignFile(final SignatureFile signatureFile) {
        Log.i(TAG, "reloadPages() called with: signatureFile = {}", signatureFile);
        this.signatureFile = signatureFile;
        if (view != null) {
            view.showLoading();
        }

        binderInteractor.subscribePages(signatureFile, new Callback<List<Page>>() {
            @Override
            public void onCompleted(List<Page> pages) {
                Log.i(TAG, "subscribePages - onCompleted() called with: response = {}", pages);
                if (view != null) {
                    view.hideLoading();
                    if (PageViewPresenterImpl.this.signatureFile != null && PageViewPresenterImpl.this.signatureFile.isDeleted()) {
                        view.onSignFileDeleted(PageViewPresenterImpl.this.signatureFile);
                    } else {
                        List<EntityBase> items = new ArrayList<>();
                        items.addAll(pages);
                        view.showPages(items);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribePages - onError() called with: errorCode = {}, message = {}", errorCode, message);
                if (view != null) {
                    view.hideLoading();
                    view.showError(message);
                    if (PageViewPresenterImpl.this.signatureFile != null && PageViewPresenterImpl.this.signatureFile.isDeleted()) {
                        view.onSignFileDeleted(PageViewPresenterImpl.this.signatureFile);
                    }
                }
            }
        });

    }

    /**
     * Sends the new signee order for the current sign file. Success asks the view to confirm
     * finishing, and failure shows the message.
     */
    @Override
    public void reorderSignees(final List<SignRequest> type) {
        Log.i(TAG, "reorderSignees() called with: signees = {}", type);
        boardInteractor.reorderSignees(type, signatureFile, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "reorderSignees - onCompleted() called with: response = {}", response);
                if (view != null) {
                    view.confirmSignFinish();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "reorderSignees - onError() called with: errorCode = {}, message = {}", errorCode, message);
                if (view != null) {
                    view.showError(message);
                }
            }
        });

    }

    /**
     * Calls downloadSignature on the profile singleton and only logs the outcome. Nothing here
     * writes the temp file or updates the view.
     */
    public void uploadSignature() {
        MyProfileInteractorImpl.getInstance().downloadSignature(new EntityBase.ChangeListener() {
            @Override
            public void onDownloadCompleted(String requestId, String result) {
                Log.i(TAG, "onComplete() called with: requestId = {}, result = {}", requestId, result);
            }

            @Override
            public void onDownloadFailed(String requestId, int errorCode, String errorMsg) {
                Log.e(TAG, "onError() called with: requestId = {}, errorCode = {}, errorMessage = {}", requestId, errorCode, errorMsg);
            }

            @Override
            public void onDownloadProgress(String s, long l, long l1) {
                // ignore
            }
        });
    }

    /**
     * Initials counterpart of uploadSignature, with the same logging-only callbacks.
     */
    public void uploadInitials() {
        MyProfileInteractorImpl.getInstance().downloadInitials(new EntityBase.ChangeListener() {
            @Override
            public void onDownloadCompleted(String requestId, String result) {
                Log.i(TAG, "onComplete() called with: requestId = {}, result = {}", requestId, result);
            }

            @Override
            public void onDownloadFailed(String requestId, int errorCode, String errorMsg) {
                Log.e(TAG, "onError() called with: requestId = {}, errorCode = {}, errorMessage = {}", requestId, errorCode, errorMsg);
            }

            @Override
            public void onDownloadProgress(String s, long l, long l1) {
                // ignore
            }
        });
    }

    /**
     * Stores the file and the callback before startMySign, so a start deferred until the binder
     * loads can still find both.
     */
    @Override
    public void startSign(SignatureFile signatureFile, Callback<Void> callback) {
        Log.i(TAG, "initSign: signatureFile={}", signatureFile);
        this.signatureFile = signatureFile;
        signCallback = callback;
        startMySign();
    }

    /**
     * Runs only once the binder is loaded, or at once for an anonymous binder; otherwise it logs
     * and leaves signatureFile for the load callbacks to resume. It requests the profile signature
     * when the stored value is empty, or decodes an inline base64 value into the temp file, and
     * requests initials only when empty. It then subscribes to every page's elements and keeps the
     * fields whose signee matches the current signee. signCallback completes right after the
     * subscriptions are requested, so the lists hold only what has been delivered by then.
     */
    private void startMySign() {
        Log.i(TAG, "startMySign: mIsBinderLoaded={}", binderLoaded);
        if (binderLoaded || binder.isAnonymousBoard()) {
            if (MyProfileInteractorImpl.getInstance().hasSignature()) {
                if (TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getSignature())) {
                    // No stored signature image: sync it. An inline base64 image is decoded into
                    // the same temp file that getSignaturePath reports.
                    uploadSignature();
                } else if (MyProfileInteractorImpl.getInstance().getSignature().contains("base64")) {
                    Bitmap bitmap = KeyboardUtils.decodeBase64(MyProfileInteractorImpl.getInstance().getSignature());
                    KeyboardUtils.saveBitmap(bitmap, BinderAppDelegate.getUserTmpFolder() + "/mysignature.png");
                }

            }
            if (MyProfileInteractorImpl.getInstance().hasInitials()) {
                if (TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getInitials())) {
                    uploadInitials();
                }
            }
            // Emptied rather than replaced, so a second run, for example after both load
            // callbacks, rebuilds the lists without duplicate fields.
            if (signElements == null) {
                signElements = new ArrayList<SignatureElement>();
            } else {
                signElements.clear();
            }

            if (elementPageMap == null) {
                elementPageMap = new HashMap<SignatureElement, Page>();
            } else {
                elementPageMap.clear();
            }

            List<Page> pages = signatureFile.getPages();
            for (final Page page : pages) {
                CommentService interactor = new PageManager();
                interactor.init(page, null);
                interactor.subscribeElements(new Callback<List<SvgTag>>() {
                    @Override
                    public void onCompleted(List<SvgTag> binderPageElements) {
                        // Read inside each page callback, so each page uses whoever is the current
                        // signee when its elements arrive.
                        final SignRequest currentSignee = signatureFile.getCurrentSignee();
                        for (SvgTag svgTag : binderPageElements) {
                            if (PageFileUtils.isSpecialElementType(svgTag.getType())) {
                                final SignatureElement signatureFieldElement = svgTag.createElement();
                                if (signatureFieldElement == null) {
                                    Log.w(TAG, "startMySign: cannot convert to signature element!");
                                    continue;
                                }

                                // Fields that yield no signee are skipped. The rest get a color
                                // for their signee whether or not they belong to the current user,
                                // and only the current signee's fields are collected below.
                                final SignRequest signee = signatureFieldElement.getElementSignatureSignee();
                                if (signee == null) {
                                    Log.w(TAG, "startMySign: cannot get signee from element!");
                                    continue;
                                }

                                //set all pin id's color
                                AnnotationColors.getInstance().setElementColor(signatureFieldElement.getItemId(), signee.getActor());

                                // Compared by signee item id with a null-safe equals. With no
                                // current signee, nothing is collected.
                                if (currentSignee != null && org.apache.commons.lang3.StringUtils.equals(signee.getItemId(), currentSignee.getItemId())) {
                                    //my signature
                                    signElements.add(signatureFieldElement);
                                    elementPageMap.put(signatureFieldElement, page);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(int error, String message) {
                        Log.e(TAG, "subscribeElements - onError() called with: errorCode = {}, message = {}", error, message);
                    }
                });

            }
            if (signCallback != null) {
                signCallback.onCompleted(null);
            }
        } else {
            Log.w(TAG, "startMySign: the binder is not loaded!");
        }
    }

    /**
     * Returns the field before current, wrapping to the last one. With fields A, B, C: current B
     * gives A, and current A gives C because no earlier field was seen. Null gives C. An id not in
     * the list also gives C, because the loop runs to the end and keeps the last field it passed.
     */
    @Override
    public SignatureElement getPrevElement(String current) {
        ListIterator<SignatureElement> iterator;
        // signElements is only created in startMySign. Both navigation methods return null until
        // that has run.
        if (signatureFile == null || signElements == null || signElements.size() == 0) {
            return null;
        }
        SignatureElement element = null;
        if (current != null) {
            iterator = signElements.listIterator();
            SignatureElement e;
            while (iterator.hasNext()) {
                e = iterator.next();
                if (e.getItemId().equals(current)) {
                    break;
                } else {
                    element = e;
                }
            }
            element = element != null ? element : signElements.get(signElements.size() - 1);
        } else {
            element = signElements.get(signElements.size() - 1);
        }
        return element;
    }

    /**
     * Mirror of getPrevElement, walking backwards from the end. With fields A, B, C: current B
     * gives C, and current C wraps to A. Null or an unknown id gives A.
     */
    @Override
    public SignatureElement getNextElement(String current) {
        ListIterator<SignatureElement> iterator;
        if (signatureFile == null || signElements == null || signElements.size() == 0) {
            return null;
        }
        SignatureElement element = null;
        if (current != null) {
            iterator = signElements.listIterator(signElements.size());
            SignatureElement e;
            while (iterator.hasPrevious()) {
                e = iterator.previous();
                if (e.getItemId().equals(current)) {
                    break;
                } else {
                    element = e;
                }
            }
            element = element != null ? element : signElements.get(0);
        } else {
            element = signElements.get(0);
        }
        return element;
    }

    /**
     * Returns the page that startMySign recorded for this field, or null for a field it did not
     * collect. The lookup relies on SignatureElement's equals and hashCode, and the map exists
     * only after startMySign has run.
     */
    @Override
    public Page getPageOfElement(SignatureElement element) {
        if (elementPageMap.containsKey(element)) {
            return elementPageMap.get(element);
        }

        return null;
    }

    @Override
    public void onSignatureFilesAdded(List<SignatureFile> files) {
        // do nothing
    }

    /**
     * Reacts only when the update list contains the current sign file and a view is attached. In
     * mode 2, an update while this presenter is not submitting and the file status is not 20 shows
     * the file and stops. Otherwise the view is told whether every field of my signee is marked
     * signed. In mode 3, any such update shows the file.
     */
    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> files) {
        if (AnnotationColors.getInstance().getMode() == 2) {
            if (signatureFile != null && files.contains(signatureFile) && view != null) {
                if (!submittingSignature && signatureFile.getStatus2() != 20) {
                    Log.w(TAG, "onSignatureFilesUpdated: Signed on another client.");
                    view.showSignature(signatureFile);
                    return;
                }

                // Counts my fields already marked signed in AnnotationColors. For example, 3
                // elements with 3 signed gives updateUIForSign(true), and 2 signed gives updateUIForSign(false).
                final int totalCount = signatureFile.getMySignee().getElementsCount();
                int signedCount = 0;
                List<SignatureElement> elements = signatureFile.getMySignee().getElements();
                for (SignatureElement element : elements) {
                    if (AnnotationColors.getInstance().isElementSigned(element.getItemId())) {
                        signedCount++;
                    }
                }
                //finished all
                view.updateUIForSign(totalCount <= signedCount);
            }
        }
        if (AnnotationColors.getInstance().getMode() == 3) {
            if (signatureFile != null && files.contains(signatureFile) && view != null) {
                view.showSignature(signatureFile);
            }
        }

    }

    /**
     * Deletions this presenter started through deleteFile are recognised by
     * deletingSignatureFile and do not update the view. Any other deletion of the current file in
     * sign mode 2 or 3 does.
     */
    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> files) {
        if (signatureFile == null) {
            return;
        }
        if ((AnnotationColors.getInstance().getMode() == 2
                || AnnotationColors.getInstance().getMode() == 3)
                && files != null && files.contains(signatureFile)) {
            //check whether is deleted by me
            if (!signatureFile.equals(deletingSignatureFile)) {
                if (view != null) {
                    view.onSignFileDeleted(signatureFile);
                }
            }
        }
    }


    @Override
    public SignatureFile getSignatureFile() {
        return signatureFile;
    }

    /**
     * Runs only when the current signee is the current user. Each of that signee's fields is
     * updated with null values through one page service bound to the first page, even fields on
     * other pages, and the results are ignored.
     */
    @Override
    public void leaveSignFile() {
        Log.i(TAG, "resetSignedElements() called");
        if (signatureFile != null) {
            SignRequest signee = signatureFile.getCurrentSignee();
            if (signee != null && signee.getActor().isMyself()) {
                //reset the signee completed field
                CommentService interactor = new PageManager();
                interactor.init(signatureFile.getFirstPage(), null);
                for (SignatureElement e : signee.getElements()) {
                    interactor.updateElement(e, null, null, null, new Callback<SvgTag>() {
                        @Override
                        public void onCompleted(SvgTag response) {
                            //do nothing
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        }
                    });
                }
            }

        }

    }

    /**
     * No sign file gives false. Mode 1 is true when any signed signee has at least one field. Mode
     * 4 scans every page's fields through subscriptions: false when no special field was seen,
     * otherwise whether every field except excludedFieldId is signed, judged only from callbacks
     * that ran before the method returns. Any other mode returns false as soon as one of my
     * signee's fields, other than the excluded one, is neither signed nor sign-completed.
     */
    @Override
    public boolean isInEdit(final String excludedFieldId) {
        if (signatureFile == null) {
            return false;
        }

        if (AnnotationColors.getInstance().getMode() == 1) {
            for (SignRequest signee : signatureFile.getSignedSignees()) {
                if (signee.getElements().size() > 0) {
                    return true;
                }
            }
            return false;
        }

        if (AnnotationColors.getInstance().getMode() == 4) {
            hasSignatureElement = false;
            allElementsSignable = true;
            for (final Page page : signatureFile.getPages()) {
                CommentService interactor = new PageManager();
                interactor.init(page, null);
                interactor.subscribeElements(new Callback<List<SvgTag>>() {
                    @Override
                    public void onCompleted(List<SvgTag> binderPageElements) {
                        for (SvgTag svgTag : binderPageElements) {
                            if (!PageFileUtils.isSpecialElementType(svgTag.getType())) {
                                continue;
                            }
                            hasSignatureElement = true;
                            final SignatureElement element = svgTag.createElement();
                            if (!element.getItemId().equals(excludedFieldId)) {
                                if (!element.isSigned()) {
                                    allElementsSignable = false;
                                    // break leaves only this page's element loop. Later pages can
                                    // still set hasSignatureElement, but nothing sets
                                    // allElementsSignable back to true.
                                    break;
                                }
                            }
                        }

                    }

                    @Override
                    public void onError(int error, String message) {
                        Log.e(TAG, "onError() called with: errorCode = {}, message = {}", error, message);
                    }
                });
            }
            if (!hasSignatureElement) {
                return false;
            }
            return allElementsSignable;
        } else {
            final List<SignatureElement> elements = signatureFile.getMySignee().getElements();
            for (SignatureElement e : elements) {
                // Worked example: with F1 signed and F2 unsigned, the result is true when
                // excludedFieldId is F2 and false when it is null, since equals(null) never
                // matches. submitSignFile passes null, so all fields count.
                if (!e.getItemId().equals(excludedFieldId)) {
                    if (!e.isSigned() && !e.isSignCompleted()) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Declines the given file with the reason. Success hides the sign panel, and failures other
     * than the not-found case reset the sign actions.
     */
    @Override
    public void declineSign(SignatureFile file, String reason) {
        Log.i(TAG, "declineSign() called with: signatureFile = {}, reason = {}", file, reason);

        if (view != null) {
            view.showLoading();
        }

        boardInteractor.declineSignatureFile(file, reason, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "declineSignatureFile - onCompleted() called with: response = {}", aVoid);
                if (view != null) {
                    view.hideLoading();
                    view.hideSignPanel();
                }
            }

            @Override
            public void onError(int error, String message) {
                Log.e(TAG, "declineSignatureFile - onError() called with: errorCode = {}, message = {}", error, message);
                if (view != null) {
                    view.hideLoading();
                }
                if (view != null) {
                    // A 400 error with "item object not found" is treated as the file already
                    // being gone, so the view gets onSignFileDeleted(null) instead of onStop.
                    if (error == 400 && "item object not found".equals(message)) {
                        view.onSignFileDeleted(null);
                    } else {
                        view.resetSignActions();
                    }
                }
            }
        });
    }

    /**
     * A position comment without an item id has no flow yet, so the view opens an empty Flow at
     * once. Anything else is fetched first, and a null flow or an error opens nothing. A released
     * presenter does nothing.
     */
    @Override
    public void openFlow(EntityBase item, final Bundle args, final boolean fromInbox) {
        if (boardInteractor != null) {
            if(item instanceof PositionComment && TextUtils.isEmpty(item.getItemId())) {
                if (view != null) {
                    view.openFlow(new Flow(), args, fromInbox);
                }
            }else {
                boardInteractor.fetchFlow(item, new Callback<Flow>() {
                    @Override
                    public void onCompleted(Flow todoItem2) {
                        if (view != null && todoItem2 != null) {
                            view.openFlow(todoItem2, args, fromInbox);
                        }
                    }

                    @Override
                    public void onError(int i, String s) {

                    }
                });
            }
        }
    }

    /**
     * Binds a new page service for the page on each call, then creates the comment at x, y with
     * its attachment, duration and mentions. Both outcomes are only logged.
     */
    @Override
    public void addPositionComment(Page page, int x, int y, String comment, String attachment, final long duration, List<String> mentionedUserIds) {
        prepareElementInteractor(page);

        elementInteractor.createPositionComment(x, y, comment, attachment, duration, mentionedUserIds, new Callback<PositionComment>() {
            @Override
            public void onCompleted(PositionComment response) {
                Log.i(TAG, "onCompleted() called with: response = {}", response);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Overwrites elementInteractor with a new page service whose element and page callbacks are
     * all empty. detachView releases whichever instance is current at that time.
     */
    private void prepareElementInteractor(Page page) {
        elementInteractor = new PageManager();
        elementInteractor.init(page, new CommentService.ElementInteractorCallback() {
            @Override
            public void onElementsAdded(List<SvgTag> svgTagList) {

            }

            @Override
            public void onElementsUpdated(List<SvgTag> svgTagList) {

            }

            @Override
            public void onElementsDeleted(List<SvgTag> svgTagList) {

            }

            @Override
            public void onPageVectorUpdated() {

            }

            @Override
            public void onPageUpdated() {

            }

            @Override
            public void onPageDeleted() {

            }

            @Override
            public void onPositionCommentsAdded(List<PositionComment> positionComments) {

            }

            @Override
            public void onPositionCommentsUpdated(List<PositionComment> positionComments) {

            }

            @Override
            public void onPositionCommentsDeleted(List<PositionComment> positionComments) {

            }
        });
    }

    /**
     * False after release; otherwise whatever write permission the binder service reports.
     */
    @Override
    public boolean isCommentEnabled() {
        return boardInteractor != null ? boardInteractor.canWrite() : false;
    }

    @Override
    public void updateFile(final BinderFile file) {
        if (view != null) {
            if (pendingDeleteFile != null && pendingDeleteFile.equals(file)) {
                if (file.getFileCovertStatus() == 80) {
                    view.showInvalidPassword(file);
                }
                pendingDeleteFile = null;
            }
        }
    }

    /**
     * Uses action id 1100, the same value the bus handler's file-selection case listens for. The
     * allowed page types are the same UPLOAD_PAGE_TYPES that canAnnotate checks.
     */
    @Override
    public void discardChanges() {
        if (view != null) {
            final Bundle args = new Bundle();
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.fromEntity(binder.getUserBoard());
            args.putInt("action_id", 1100);
            args.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
            args.putString("binder_id", binder.getUserBoard().getBoardId());
            args.putBoolean("uploading_select", true);
            args.putIntegerArrayList("page_type_white_list", new ArrayList<>(Arrays.asList(UPLOAD_PAGE_TYPES)));
            view.chooseTranslation(args);
        }
    }

    /**
     * True only for the page types in UPLOAD_PAGE_TYPES. For example, type 10 passes, type 70
     * fails, and a null page fails.
     */
    @Override
    public boolean canAnnotate(Page binderPage) {
        if (binderPage != null) {
            int pageType = binderPage.getPageType();
            for (Integer integer : UPLOAD_PAGE_TYPES) {
                if (pageType == integer) {
                    return true;
                }
            }
        }

        return false;

    }

    /**
     * Fetches the owner-capability map again, separately from onBinderUpToDate, and takes only the
     * three privilege keys; a missing key keeps the earlier value. The view gets
     * onPrivilegesLoaded after success and after failure.
     */
    public void loadMemberPrivileges() {
        if (boardInteractor != null) {
            boardInteractor.fetchOwnerCap(new Callback<Map<String, Object>>() {
                @Override
                public void onCompleted(Map<String, Object> map) {
                    if (map.containsKey("board_owner_privileges")) {
                        ownerPrivileges = (MemberPrivileges) map.get("board_owner_privileges");
                    }
                    if (map.containsKey("board_editor_privileges")) {
                        editorPrivileges = (MemberPrivileges) map.get("board_editor_privileges");
                    }

                    if (map.containsKey("board_viewer_privileges")) {
                        viewerPrivileges = (MemberPrivileges) map.get("board_viewer_privileges");
                    }
                    if (view != null) {
                        view.onPrivilegesLoaded();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "fetchBinderMemberPrivileges errorCode = {}, message = {}", errorCode, errorMessage);
                    // On failure, fixed fallback masks are used, so getMemberPrivileges never returns
                    // null after this callback.
                    ownerPrivileges = new MemberPrivileges(16380L);
                    editorPrivileges = new MemberPrivileges(16364L);
                    viewerPrivileges = new MemberPrivileges(12288L);
                    if (view != null) {
                        view.onPrivilegesLoaded();
                    }
                }
            });

        }

    }

    /**
     * Access type 300 selects owner privileges, 200 selects editor privileges, and any other value
     * selects viewer privileges. A null binder gives null, and so does any role whose privileges
     * have not been loaded yet.
     */
    @Override
    public MemberPrivileges getMemberPrivileges() {
        return binder != null ? binder.getAccessType() == 300 ?
                ownerPrivileges : (binder.getAccessType() == 200) ?
                editorPrivileges : viewerPrivileges : null;
    }

    /**
     * Removes the current document view for the file, downloads its original resource and opens it
     * with the password. An empty download path stops after hiding the loading indicator, and a
     * file without an original resource does nothing.
     */
    @Override
    public void openWithPassword(final BinderFile file, final String password) {
        Log.i(TAG, "validatePassword");
        if (file != null) {
            final Resource rsc = file.getOriginalResource();
            Log.i(TAG, "validatePassword: rsc={}", rsc);
            if (rsc != null) {
                if (view != null) {
                    view.removeDocumentView(file);
                }
                rsc.loadContent(new EntityBase.ChangeListener() {
                    @Override
                    public void onDownloadCompleted(String requestId, String result) {
                        Log.i(TAG, "validatePassword: file path={}", result);

                        if (view != null) {
                            view.hideLoading();
                        }
                        if(!org.apache.commons.lang3.StringUtils.isEmpty(result)) {
                            Document doc = new Document();
                            // Document.Open returns an int code, and only 0 is treated as a
                            // successful open with this password.
                            int ret = doc.Open(result, password);
                            Log.i(TAG, "validatePassword: result={}", ret);
                            if (view != null) {
                                if (ret == 0) {
                                    view.showPdf(file, result, password);
                                } else {
                                    view.showInvalidPassword(file);
                                }
                            }
                        }
                    }

                    @Override
                    public void onDownloadFailed(String requestId, int errorCode, String errorMessage) {
                        Log.e(TAG, "validatePassword: errorCode={}, errorMessage={}", errorCode, errorMessage);

                        if (view != null) {
                            view.hideLoading();
                        }
                    }

                    @Override
                    public void onDownloadProgress(String s, long l, long l1) {
                        //do nothing
                    }
                });
            }
        } else {
            Log.w(TAG, "validatePassword: no file object!");
        }
    }

    /**
     * The bookmark shows as active only when a flow exists for the page and is bookmarked. A fetch
     * error changes nothing.
     */
    @Override
    public void updateBookmarkState(final EntityBase page) {
        Log.i(TAG, "checkBookmarkFlag: page={}", page);
        if (boardInteractor != null && page != null) {
            boardInteractor.fetchFlow(page, new Callback<Flow>() {
                @Override
                public void onCompleted(Flow flow) {
                    Log.i(TAG, "checkBookmarkFlag: completed");
                    if (view != null) {
                        view.setBookmarkActivated(flow != null && flow.isBookmarked());
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "checkBookmarkFlag: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Looks up the flow for the page, then sets its bookmark through a new flow service used only
     * for this call. The result is only logged, and the view is not updated here.
     */
    @Override
    public void setBookmark(final EntityBase page, final boolean activated) {
        Log.i(TAG, "setBookmark: page={}, activated={}", page, activated);
        if (boardInteractor != null && page != null) {
            boardInteractor.fetchFlow(page, new Callback<Flow>() {
                @Override
                public void onCompleted(Flow flow) {
                    Log.i(TAG, "setBookmark: completed");
                    final DocumentService flowInteractor = new FlowManager();
                    flowInteractor.bind(flow, null, null, null, null);
                    flowInteractor.setBookmarked(activated, new Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "setBookmarked: completed");
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "setBookmarked: errorCode={}, message={}", errorCode, errorMessage);
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "setBookmark: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * True when either the binder user record or the member record of the current user is an owner
     * delegate or has view access. For example, no board user but a member with view access gives
     * true. A null binder gives false.
     */
    @Override
    public boolean canDeleteFile() {
        return binder != null ? (((binder.getSelfBoardUser() != null) && (binder.getSelfBoardUser().isOwnerDelegate() || binder.getSelfBoardUser().isViewAccess()))
                || (binder.getSelfMember() != null && (binder.getSelfMember().isOwnerDelegate() || binder.getSelfMember().isViewAccess()))) : false;
    }

    @Override
    public boolean isDeleteRestricted() {
        return hasBoardOwnerDelegate;
    }

    /**
     * The int casts truncate the coordinates toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
     * The move goes through a freshly bound page service, and its result is ignored.
     */
    @Override
    public void movePositionComment(final Page page, final PositionComment item, float positionX, float positionY) {
        prepareElementInteractor(page);
        elementInteractor.updateCommentIndex(item, (int) positionX, (int) positionY, null, null, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                //do nothing
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });


    }

    /**
     * Fetches the flow for the subject, shows its comment count, then binds the flow service so
     * later activity keeps the count current. bindFlowInteractor runs even when the flow is null,
     * and errors are ignored.
     */
    @Override
    public void loadEntity(EntityBase subject) {
        if (boardInteractor != null) {
            boardInteractor.fetchFlow(subject, new Callback<Flow>() {
                @Override
                public void onCompleted(final Flow flow) {
                    if (view != null && flow != null) {
                        view.setCommentsCount(flow.getCommentCount());
                    }
                    bindFlowInteractor(flow);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });


        }
    }
    /**
     * Clears the previous flow service first, so only one activity subscription stays live. Added
     * and updated activities refresh the count from the flow, but deletions do not.
     */
    private void bindFlowInteractor(final Flow flow) {
        if (flowInteractor != null) {
            flowInteractor.clear();
            flowInteractor = null;
        }
        flowInteractor = new FlowManager();
        flowInteractor.bind(flow, null, new DocumentService.FolderListener() {
            @Override
            public void onActivitiesAdded(List<Feed> addedArray) {
                if (view != null) {
                    view.setCommentsCount(flow.getCommentCount());
                }
            }

            @Override
            public void onActivitiesUpdated(List<Feed> updatedArray) {
                if (view != null) {
                    view.setCommentsCount(flow.getCommentCount());
                }
            }

            @Override
            public void onActivitiesDeleted(List<Feed> deletedArray) {
            }
        }, null, null);

        flowInteractor.subscribeActivities(null);
    }

    /**
     * True unless the tag Allow_CopyMove_AnotherBinder is present with a value other than 1. No
     * tags, a missing tag or the value 1 give true, and 0 gives false.
     */
    @Override
    public boolean isSimpleCopy() {
        boolean w = true;
        if (binderTags != null) {
            if (binderTags.containsKey("Allow_CopyMove_AnotherBinder")) {
                if (!binderTags.get("Allow_CopyMove_AnotherBinder").equals("1")) {
                    w = false;
                }
            }
        }
        return w;
    }

    /**
     * Same rule as isSimpleCopy, applied to the Show_Todo tag.
     */
    @Override
    public boolean canAddTodo() {
        boolean w = true;
        if (binderTags != null) {
            if (binderTags.containsKey("Show_Todo")) {
                String tag = binderTags.get("Show_Todo");
                if (!tag.equals("1")) {
                    w = false;
                }
            }
        }
        return w;
    }

    /**
     * Same rule, applied to the Show_Share tag.
     */
    @Override
    public boolean canShare() {
        boolean w = true;
        if (binderTags != null) {
            if (binderTags.containsKey("Show_Share")) {
                String tag = binderTags.get("Show_Share");
                if (!tag.equals("1")) {
                    w = false;
                }
            }
        }
        return w;
    }

    /**
     * Delegates to the shared ShareHelper instance, which receives the listener.
     */
    @Override
    public void download(String downloadUrl, String parent, String subPath, ShareHelper.DownloadListener2 downloadListener) {
        ShareHelper.getInstance().download(downloadUrl, parent, subPath, downloadListener);
    }

    /**
     * Cancels through the shared ShareHelper instance, with no reference to any particular
     * download.
     */
    @Override
    public void cancelDownload() {
        ShareHelper.getInstance().cancelDownload();
    }
}

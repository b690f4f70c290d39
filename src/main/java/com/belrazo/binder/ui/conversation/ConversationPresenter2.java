/*
 * Drives a chat view for one binder by combining a binder interactor, a file-creation repository,
 * the Otto event bus and the meeting manager. The lifecycle runs initialize, then attachView, then
 * detachView. BinderService3 reports load and member changes back through the listener methods,
 * which update the title, member count and call button. Bus events and view calls start file
 * copies, uploads, desktop imports, calls and meetings, each finishing through callbacks that
 * touch the view only while it is attached. Organization tags fetched at attach time gate several
 * menu options, and the member list and peer decide whether calling is offered.
 */
package com.belrazo.binder.ui.conversation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.feature.AppSession;
import com.belrazo.binder.model.api.BinderApi;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.DesktopFileImporter;
import com.belrazo.binder.model.api.DesktopFileImporterImpl;
import com.belrazo.binder.model.api.FileCreationRepository;
import com.belrazo.binder.model.api.FileCreationRepository;
import com.belrazo.binder.model.api.FileFolderManager;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.api.SignatureService;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Device;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.files.MemberFilter;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.binder.ui.call.AudioCallStarter;
import com.belrazo.binder.ui.call.flow.CallSessionManager;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.binder.ui.image.ImageSizeUtils;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.settings2.OrgCapFetcher;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.FeedUtils;
import com.belrazo.binder.ui.util.FileUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.ObjectItemVO;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatMemberImpl;
import com.belrazo.sdk.chat.model.ChangedChatMemberInfo;
import com.belrazo.sdk.chat.model.UploadFilesData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.parceler.Parcels;

/**
 * <p/>
 * Conversation Presenter2 for binder interaction
 */
public class ConversationPresenter2 extends BasePresenter2<ChatView, Board> implements BinderService3.BinderChangeListener, ConversationPresenter {
    private static final String TAG = ConversationPresenter2.class.getSimpleName();

    /**
     * The board passed to initialize. Its id keys the chat controller lookup, its owner's group id
     * keys the tag fetch, and it is the copy target and the call topic.
     */
    private Board binder;
    /**
     * Built in initialize with the same object id as binder. Title, member lists, the conversation
     * test and the upload total size are read from it, and the file repository is bound to it.
     */
    private Board2 binderObject;

    /**
     * In a conversation, the first member who is not the current user. It is set in onBinderLoaded
     * or lazily in startAudioCall, and cleared on detach or when fewer than two members remain.
     */
    private Member peerMember;
    /**
     * Stays null until subscribeMembers delivers a list or a member add or delete event creates
     * it. While it is null, updateCallButton skips its single-member rule and refreshMembers does
     * nothing.
     */
    private List<Member> binderMembers;

    /**
     * Set to null in detachView, so every later use guards against null.
     */
    private BinderService3 conversationInteractor;
    private FileCreationRepository fileInteractor;

    /**
     * Tag map from fetchOrgTags, null until that callback stores it. The can/show helpers treat a
     * null map or an absent key as enabled, and a present key as enabled only for the exact value
     * "1".
     */
    private Map<String, String> binderTags;

    /**
     * Holds the number of batch uploads not yet finished. uploadFilePaths sets it, and each
     * missing file, completion or error decrements it. The import dialog is dismissed once it
     * reaches zero or below.
     */
    private int pendingUploadCount = 0;
    /**
     * Looked up by board id under the name "ChatController" and may be null. When it carries the
     * needed listener, member changes, uploads and "more files" go to that listener instead of
     * being handled here.
     */
    private ChatControllerImpl chatController;

    /**
     * Package-private factory. A subclass can override it to supply another BinderService3 without
     * changing initialize.
     */
    BinderService3 createInteractor() {
        return new BinderManager();
    }

    @Override
    public void initialize(Board binder) {
        // Registration here pairs with unregister in detachView, so bus events reach
        // onSubscribeEvent only between the two calls.
        EventBus.getInstance().register(this);

        this.binder = binder;

        this.binderObject = new Board2();
        this.binderObject.setObjectId(this.binder.getBoardId());

        this.conversationInteractor = createInteractor();
        // The listener is attached before loadFeed calls subscribeBinder, so the first load result
        // cannot be missed.
        this.conversationInteractor.setBinderChangeListener(this);

        this.fileInteractor = new FileCreationRepository();
        // Binding the repository to binderObject makes every whiteboard, image, video and upload
        // created below land in this binder.
        this.fileInteractor.setBinder(binderObject);

        this.chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(this.binder.getBoardId(), "ChatController");
    }

    /**
     * initialize must run first: fetchOrgTags reads binder, and loadFeed needs the interactor. The
     * progress shown here is hidden in onBinderLoaded.
     */
    public void attachView(ChatView view) {
        super.attachView(view);

        // The fetch is asynchronous. If it has not returned when onBinderLoaded calls
        // showBinderOptions, binderTags is still null and the option defaults to visible.
        fetchOrgTags();

        view.showProgress();

        loadFeed();
    }

    /**
     * Subscription results arrive through the BinderChangeListener methods, not a return value.
     * onBinderAccessFailed reuses this to retry once the connection comes back, and the null guard
     * turns that retry into a no-op after detach.
     */
    private void loadFeed() {
        if (this.conversationInteractor != null) {
            this.conversationInteractor.subscribeBinder(this.binder, null);
        }
    }

    @Override
    public void detachView() {
        super.detachView();

        // Cleared so a later attach picks the peer again from fresh member data.
        this.peerMember = null;

        // Released and nulled, so loadFeed and the other guarded calls become no-ops until
        // initialize runs again.
        if (this.conversationInteractor != null) {
            this.conversationInteractor.release();
            this.conversationInteractor = null;
        }

        if (this.fileInteractor != null) {
            this.fileInteractor = null;
        }

        // Reset so uploads still running from this session cannot leave the next attach with a
        // stale count.
        this.pendingUploadCount = 0;

        EventBus.getInstance().unregister(this);
    }

    /*********************************************************
     * BinderChangeListener
     *********************************************************/
    @Override
    public void onBinderLoaded(boolean upToDate) {
        // For a conversation, the first non-self member in getAllMembers becomes the peer. The
        // view is then finished, with the progress from attachView hidden, and members are
        // subscribed so the call button can be re-evaluated once the full list is known.
        Log.i(TAG, "The binder was loaded: {}" + this.binder.getBoardId());

        if (this.binderObject.isConversation()) {
            List<Member> members = this.binderObject.getAllMembers();
            for (Member member : members) {
                if (!member.isMyself()) {
                    this.peerMember = member;
                    break;
                }
            }
        }

        if (this.view != null) {
            this.view.setTitle(BinderUtils.getBinderTitle(this.binderObject));
            this.view.onReady();
            this.view.showProgress2();
            this.view.setBinderOptionsVisible(showBinderOptions());
            this.view.hideProgress();

            // At this point binderMembers may still be null, so only the conversation and write
            // rules apply. The subscription below re-runs the check with real members.
            updateCallButton();
        }

        this.conversationInteractor.subscribeMembers(new Callbacks.Callback<List<Member>>() {
            @Override
            public void onCompleted(List<Member> members) {
                // The delivered list replaces any list built earlier by member events. An error
                // leaves the field as it was.
                ConversationPresenter2.this.binderMembers = members;
                updateCallButton();
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    /**
     * Call button rules, checked in order: hidden when exactly one normal member remains after
     * filtering, for example 3 members of whom 1 passes filterNormalMembers. In a conversation it
     * is hidden with no peer or when StringUtils.isEmpty holds for the peer's user id, and otherwise it follows
     * Start_Meet_From_Binder. In any other binder the user must also be able to write. Until
     * subscribeMembers delivers a list, binderMembers is null and the first rule is skipped.
     */
    private void updateCallButton() {
        if (this.binderObject == null || this.conversationInteractor == null) {
            Log.w(TAG, "checkCallButton: no binder object!");
            return;
        }

        if (this.view == null) {
            Log.w(TAG, "View is null.");
            return;
        } else if (this.binderMembers != null && MemberFilter.filterNormalMembers(this.binderMembers).size() == 1) {
            this.view.setCallButtonVisible(false);
        } else if (this.binderObject.isConversation()) {
            if (this.peerMember == null || StringUtils.isEmpty(this.peerMember.getUserId())) {
                this.view.setCallButtonVisible(false);
            } else {
                this.view.setCallButtonVisible(canStartMeetFromBinder());
            }
        } else {
            this.view.setCallButtonVisible(this.conversationInteractor.canWrite() && canStartMeetFromBinder());
        }
    }

    @Override
    public void onBinderLoadFailed(int errorCode, String errorMessage) {
        // Hides the progress shown in attachView, so the view does not stay in its loading state,
        // then shows the server message.
        Log.e(TAG, "onBinderLoadFailed(), errorCode={}, message={}", errorCode, errorMessage);
        if (this.view != null) {
            this.view.hideProgress();
            this.view.showError(errorMessage);
        }
    }

    @Override
    public void onMembersAdded(List<Member> members) {
        Log.d(TAG, "onBinderMembersCreated");
        // Created events can arrive before subscribeMembers completes, so the list is created
        // lazily. New members are appended without checking for item ids already present.
        if (this.binderMembers == null) {
            this.binderMembers = new ArrayList<>();
        }
        this.binderMembers.addAll(members);
        // The listener receives JOINED entries built only from the members just added, not from
        // the whole list.
        if (chatController != null && chatController.getOnMembersChangedEventListener() != null) {
            chatController.getOnMembersChangedEventListener().onEvent(buildChangedMemberInfos(members, ChangedChatMemberInfo.ChangedStatus.JOINED));
        }
        if (this.view != null) {
            updateCallButton();
            this.view.updateMemberCount(this.binderMembers.size());
        }
    }

    @Override
    public void onMembersUpdated(List<Member> members) {
        // binderMembers is not changed here. The call button is re-evaluated only when the updated
        // batch includes the current user; other members' updates just reach the chat listener.
        Log.d(TAG, "onBinderMembersUpdated");
        if (members != null) {
            for (Member member : members) {
                if (member.isMyself()) {
                    updateCallButton();
                    break;
                }
            }
        }
        // A null list still fires the listener, with an empty list from buildChangedMemberInfos.
        if (chatController != null && chatController.getOnMembersChangedEventListener() != null) {
            chatController.getOnMembersChangedEventListener().onEvent(buildChangedMemberInfos(members, ChangedChatMemberInfo.ChangedStatus.UPDATED));
        }
    }

    @Override
    public void onMembersDeleted(List<Member> members) {
        // Removes every stored member whose item id matches a deleted one. For example, stored A,
        // B, C and deleted B leaves A, C. The list is created first if needed, so the size checks
        // below always have a list.
        Log.d(TAG, "onBinderMembersDeleted");
        if (this.binderMembers == null) {
            this.binderMembers = new ArrayList<>();
        }
        Iterator<Member> iterator = this.binderMembers.iterator();
        while (iterator.hasNext()) {
            Member binderMember = iterator.next();
            for (Member member : members) {
                if (binderMember.getItemId().equals(member.getItemId())) {
                    iterator.remove();
                }
            }
        }
        if (chatController != null && chatController.getOnMembersChangedEventListener() != null) {
            chatController.getOnMembersChangedEventListener().onEvent(buildChangedMemberInfos(members, ChangedChatMemberInfo.ChangedStatus.LEFT));
        }
        // This test uses the binder field, not binderObject. Dropping below two members clears the
        // peer, so updateCallButton then hides the call button in a conversation. For example, two
        // members with the peer deleted leaves one, and the peer becomes null.
        if (binder != null && binder.isConversation()) {
            if (this.binderMembers.size() < 2) {
                this.peerMember = null;
            }
        }
        if (this.view != null) {
            updateCallButton();
            this.view.updateMemberCount(this.binderMembers.size());
        }
    }

    @Override
    public void onBinderUpToDate() {
        Log.d(TAG, "onBinderUpToDate");
        // Asks for a whole-feed refresh, passing null and -1L instead of a specific feed.
        if (this.view != null) {
            this.view.refreshFeed(null, -1L);
        }
    }

    @Override
    public void onBinderThumbnailUpdated() {
        Log.d(TAG, "onBinderThumbnailUpdated");
        if (this.view != null) {
            this.view.refreshBinderInfo();
        }
    }

    @Override
    public void onBinderUpdated() {
        Log.d(TAG, "onBinderUpdated");
        if (this.view != null) {
            this.view.refreshBinderInfo();
        }
    }

    @Override
    public void onBinderDeleted() {
        // Unlike the two handlers above, deletion calls refreshBinderDetails rather than
        // refreshBinderInfo.
        Log.d(TAG, "onBinderUpdated");
        if (this.view != null) {
            this.view.refreshBinderDetails();
        }
    }

    @Override
    public void onMemberTyping(Member member, long timestamp) {
    }

    @Override
    public void onMemberEnterBinder(BinderService3.BinderRef binderRef) {
    }

    @Override
    public void onBinderAccessFailed(int errorCode, String errorMessage) {
        // Only error code 3000 is handled; any other code is ignored. A fresh BinderApiImpl
        // observes the connection state, and when state 1 arrives the feed is subscribed again.
        // Other states keep the observer waiting.
        if (errorCode == 3000) {
            final BinderApi interactor = new BinderApiImpl();
            interactor.observeConnectionState(new Callbacks.Callback<Integer>() {
                @Override
                public void onCompleted(Integer integer) {
                    switch (integer) {
                        case 1:
                            loadFeed();

                            // Passing null ends the observation, so the retry runs once per
                            // failure.
                            interactor.observeConnectionState(null);
                            break;
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onSubscribeEvent(final BusEvent event) {
        // Events whose bundle marks REQUEST_FROM as "MEET" are dropped before the switch, whatever
        // their id. Ids not listed below fall through with no effect.
        if (event.getBundle() != null) {
            String reqId = event.getBundle().getString("REQUEST_FROM");
            if ("MEET".equals(reqId)) {
                return;
            }
        }

        switch (event.getId()) {
            case 121: {
                // Copies files chosen from another binder into this one. The data holds FileItems
                // and the extra is a Bundle with the source "binder_id". Missing items or a
                // missing id only log.
                final List<FileItem> items = (List<FileItem>) event.getData();
                final String binderId = ((Bundle) event.getExtra()).getString("binder_id", null);
                if (items == null || binderId == null) {
                    Log.e(TAG, "Error, files or binder is null when import pages from binder.");
                    break;
                }

                List<BinderFile> files = new ArrayList<>();
                for (FileItem fileItem : items) {
                    // Each item's entity is cast to BinderFile, so every item in this event must
                    // wrap a BinderFile.
                    files.add((BinderFile) fileItem.getEntity());
                }

                final SignatureService fileFolderInteractor = new FileFolderManager();
                Board2 binderObject = new Board2();
                binderObject.setObjectId(binderId);
                Folder2 destFolder = null;
                // The destination folder arrives as a Parceler-wrapped BinderFolderVO. When it is
                // absent, destFolder stays null and is passed as null.
                final BinderFolderVO vo = Parcels.unwrap(((Bundle) event.getExtra()).getParcelable("BinderFolderVO"));
                if (vo != null) {
                    destFolder = vo.toEntity();
                }

                boolean suppressFeed = FeatureFlags.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
                // The manager is set up on the source binder before copying into this.binder. Both
                // callbacks clear it, so it is released whether the copy succeeds or fails.
                fileFolderInteractor.init(binderObject, null, null);
                fileFolderInteractor.copyFilesToBinder(files, this.binder, destFolder, suppressFeed, false, new Callbacks.Callback<List<BinderFile>>() {
                    @Override
                    public void onCompleted(List<BinderFile> files) {
                        if (fileFolderInteractor != null) {
                            fileFolderInteractor.clear();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);

                        if (fileFolderInteractor != null) {
                            fileFolderInteractor.clear();
                        }
                    }
                });
                break;
            }
            case 123: {
                // Paths addressed to another conversation (ChatPresenter.sendPathsToChat) are its own.
                String addressee = event.getBundle() == null ? null : event.getBundle().getString("current_binder_id");
                if (addressee != null && !addressee.equals(this.binder.getBoardId())) {
                    break;
                }
                List<String> paths = (List<String>) event.getExtra();
                Folder2 destFolder = (Folder2) event.getData();
                // With an upload listener, the destination folder is recorded in AppSession and
                // the paths go out with binderObject's total size. Otherwise this presenter
                // uploads the paths itself.
                if (this.chatController != null && this.chatController.getUploadFilesDataEventListener() != null) {
                    AppSession.setCurrentFolder(this.binderObject, destFolder);
                    long totalSize = this.binderObject.getTotalSize();
                    this.chatController.getUploadFilesDataEventListener().onEvent(new UploadFilesData(totalSize, paths));
                } else {
                    uploadFilePaths(destFolder, paths);
                }
                break;
            }
            case 128: {
                // Handles event ids 128, 129 and 132 by refreshing view parts. Each checks the
                // view first.
                if (this.view != null) this.view.reloadFeeds();
                break;
            }
            case 129: {
                TodoItem2 todoItem = (TodoItem2) event.getData();
                if (todoItem != null && this.view != null) {
                    this.view.scrollToTodo(todoItem);
                }
                break;
            }
            case 132: {
                if (this.view != null) {
                    this.view.refreshBinderMenu();
                }
                break;
            }
            case 136: {
                Board binder = (Board) event.getData();
                // Title (136) and cover (165) events update the view only when their board matches
                // this binder, so a rename in another binder changes nothing here.
                if (binder != null && this.binder != null && BinderUtils.isSameBinder(binder, this.binder)) {
                    String title = (String) event.getExtra();
                    if (this.view != null) {
                        this.view.setTitle(title);
                    }
                }
                break;
            }
            case 165: {
                Board binder = (Board) event.getData();
                if (binder != null && this.binder != null && BinderUtils.isSameBinder(binder, this.binder)) {
                    String coverPath = (String) event.getExtra();
                    if (this.view != null) {
                        this.view.setCoverPath(coverPath);
                    }
                }
                break;
            }
            case 145: {
                // The data must be a Device and the extra a FileEntry. Null values are rejected
                // inside importDesktopFiles.
                Device agent = (Device) event.getData();
                FileEntry fileEntry = (FileEntry) event.getExtra();
                importDesktopFiles(agent, fileEntry);
                break;
            }
            case 162: {
                // Unboxing a non-null Boolean is required. A call on hold (true) disables calling
                // and false enables it.
                boolean onHold = (boolean) event.getData();
                if (this.view != null) {
                    this.view.setCallEnabled((!onHold));
                }
                break;
            }
            case 198: {
                // Without a peer, the member checks in startAudioCall decide what happens. With a
                // peer, the call starts directly with that member.
                Member peer = (Member) event.getData();
                if (peer == null) {
                    startAudioCall();
                } else {
                    startCallWithPeer(peer);
                }
                break;
            }
        }
    }

    public void importDesktopFiles(Device agent, FileEntry fileEntry) {
        // Progress is shown before the importer is built. The importer is set up for the current
        // user, and the target is the user board of the interactor's binder. Both outcomes hide
        // progress and release the importer.
        if (agent == null || fileEntry == null) {
            return;
        } else if (this.view != null) {
            this.view.showProgress();
        }

        BinderService profileInteractor = MyProfileInteractorImpl.getInstance();
        final Contact settings = profileInteractor.getCurrentUser();
        final DesktopFileImporter interactor = new DesktopFileImporterImpl();
        interactor.init(settings, null);

        if (interactor == null || this.conversationInteractor == null) {
            return;
        }

        // The board id comes from the interactor's binder object, not from the binder field.
        Board binder = this.conversationInteractor.getBinder().getUserBoard();
        if (binder == null) {
            return;
        }

        interactor.importFiles(agent, fileEntry, binder.getBoardId(), new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void object) {
                Log.i(TAG, "import desktop files - import files successfully!");
                if (ConversationPresenter2.this.view != null) {
                    ConversationPresenter2.this.view.hideProgress();
                }
                if (interactor != null) {
                    interactor.release();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "import desktop files failed and error code is " +
                        errorCode + ", error message is " + errorMessage);
                if (ConversationPresenter2.this.view != null) {
                    ConversationPresenter2.this.view.hideProgress();
                }
                if (ConversationPresenter2.this.view != null) {
                    ConversationPresenter2.this.view.showError(errorCode, errorMessage);
                }
                if (interactor != null) {
                    interactor.release();
                }
            }
        });
    }

    /*********************************************************
     * ConversationPresenter implementation
     *********************************************************/
    @Override
    public void createFile(Folder2 folder, int width, int height, String fileName) {
        // Creates a whiteboard file of the given size and name in folder. On success the view
        // opens it through onFileSelected; failures are only logged. Nothing happens after detach
        // because fileInteractor is null then.
        if (this.fileInteractor != null) {
            this.fileInteractor.createWhiteboardFile(folder, width, height, fileName, false, new Callbacks.Callback<BinderFile>() {
                @Override
                public void onCompleted(BinderFile binderFile) {
                    if (ConversationPresenter2.this.view != null) {
                        ConversationPresenter2.this.view.onFileSelected(binderFile);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Build changed member information list
     *
     * @param memberList BinderMember list
     * @return Changed member information list
     */
    private List<ChangedChatMemberInfo> buildChangedMemberInfos(List<Member> memberList, ChangedChatMemberInfo.ChangedStatus status) {
        // Keeps the input order and gives every entry the same status, wrapping each member in
        // ChatMemberImpl. A null or empty list yields a new empty list, never null.
        List<ChangedChatMemberInfo> memberInfoList = new ArrayList<ChangedChatMemberInfo>();
        if ((memberList == null) || memberList.isEmpty()) {
            return memberInfoList;
        }

        for (Member bm : memberList) {

            ChangedChatMemberInfo memberInfo = new ChangedChatMemberInfo(status,
                    new ChatMemberImpl(bm));
            memberInfoList.add(memberInfo);
        }

        return memberInfoList;
    }

    private boolean uploadFilePaths(Folder2 folder, List<String> filePaths) {
        // If FeedUtils rejects the batch, nothing uploads and the counter is left alone. A batch
        // that FileUtils deems large shows import progress first.
        if (FeedUtils.isOverSizeLimit(filePaths)) return false;
        if (FileUtils.exceedsSizeLimit(filePaths) && view != null) {
            view.showImportProgress();
        }
        // Set before the loop because a missing file decrements synchronously inside
        // uploadFilePath. For example, with 3 paths and one missing file, the count reaches 2
        // during the loop and the two callbacks bring it to 0, which dismisses the dialog.
        pendingUploadCount = filePaths.size();
        for (int i = 0; i < filePaths.size(); i++) {
            uploadFilePath(folder, filePaths.get(i));
        }
        return true;
    }

    private void uploadFilePath(Folder2 folder, String filePath) {
        File file = new File(filePath);
        // A missing file counts as finished, so the dialog still closes when the last real upload
        // ends.
        if (!file.exists()) {
            if (--pendingUploadCount <= 0 && view != null) {
                view.dismissImportDialog();
            }
            return;
        }

        uploadResourceFile(folder, filePath, file.getName());
    }

    @Override
    public void uploadResourceFile(Folder2 folder, String filePath, String fileName) {
        // Both callbacks decrement the shared counter, and an error also shows the message. Called
        // outside a batch, the counter goes from 0 to -1 and the <= 0 test still dismisses. With
        // no repository, no callback ever fires.
        if (this.fileInteractor != null) {
            this.fileInteractor.uploadResourceFile(folder, filePath, fileName, false, new Callbacks.Callback<BinderFile>() {
                @Override
                public void onCompleted(BinderFile binderFile) {
                    Log.i(TAG, "uploadResourceFile onCompleted");
                    pendingUploadCount--;
                    if (pendingUploadCount <= 0 && view != null) {
                        view.dismissImportDialog();
                    }
                };

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                    pendingUploadCount--;
                    if (pendingUploadCount <= 0 && view != null) {
                        view.dismissImportDialog();
                    }
                    if (view != null) {
                        view.showError(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    @Override
    public void createVideo(ImageSizeUtils.ProcessDataInfo processedData, Folder2 folder) {
        // Stops quietly on a null info, an empty path or an oversize file. A large file shows
        // import progress. The video is then created with the info's dimensions, rotation,
        // thumbnail and duration, and either outcome dismisses the dialog.
        if (processedData == null) {
            Log.e(TAG, "createVideo(), info is null");
            return;
        }
        String filePath = processedData.filePath;
        if (TextUtils.isEmpty(filePath)) return;
        if (FeedUtils.isOverSizeLimit(filePath)) {
            Log.w(TAG, "createVideoFile: exceed max file size!");
            return;
        } else if (FileUtils.exceedsSizeLimit(Arrays.asList(filePath)) && view != null) {
            view.showImportProgress();
        }
        File file = new File(filePath);
        if (file.exists() && this.fileInteractor != null) {
            this.fileInteractor.createVideoFile(folder, file.getAbsolutePath(), null, processedData.width, processedData.height, processedData.rotation, processedData.thumbnailPath, processedData.duration, false, new Callbacks.Callback<BinderFile>() {
                @Override
                public void onCompleted(BinderFile binderFile) {
                    if (view != null) {
                        view.dismissImportDialog();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, errorMessage);
                    if (view != null) {
                        view.dismissImportDialog();
                        view.showError(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    @Override
    public void createPhoto(ImageSizeUtils.PhotoInfo photoInfo, Folder2 folder) {
        // GIF detection only ever sets isGif to true and never clears a value the caller set. When
        // it is true, originalPath is passed through; otherwise null is passed. Success has no
        // visible effect, and errors are shown.
        if (FeedUtils.isOverSizeLimit(photoInfo.filePath)) {
            return;
        }
        if (this.fileInteractor != null) {
            if (!TextUtils.isEmpty(photoInfo.originalPath) && KeyboardUtils.isGif(photoInfo.originalPath)) {
                photoInfo.isGif = true;
            }
            this.fileInteractor.createImageFile(folder, photoInfo.filePath, null, photoInfo.width, photoInfo.height, photoInfo.rotation, photoInfo.isGif ? photoInfo.originalPath : null, false, new Callbacks.Callback<BinderFile>() {
                @Override
                public void onCompleted(BinderFile binderFile) {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                    if (view != null) {
                        view.showError(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    @Override
    public void createImageWithGroup(List<ImageSizeUtils.PhotoInfo> modelList, Folder2 folder) {
        // Every photo goes through createPhoto on its own, so each applies its own size check and
        // error display. No combined result exists, and an empty list does nothing.
        if (modelList == null) {
            Log.e(TAG, "Oops! createImageWithGroup(), model is null");
            return;
        }
        if (modelList.size() > 0) {
            for (ImageSizeUtils.PhotoInfo p : modelList) {
                createPhoto(p, folder);
            }
        }
    }

    @Override
    public boolean isChatEnabled() {
        // Always reports chat as disabled, whatever the binder or its tags.
        return false;
    }

    @Override
    public boolean openMoreFiles(Context context, Folder2 destFolder) {
        // Returns true when the chat controller took the action, after recording the destination
        // folder in AppSession. false tells the caller to open the picker itself.
        if (this.chatController != null && this.chatController.getMoreFilesActionListener() != null) {
            AppSession.setCurrentFolder(this.binderObject, destFolder);
            this.chatController.getMoreFilesActionListener().onAction(null, null);
            return true;
        }
        return false;
    }

    @Override
    public void createLocationFile(ImageSizeUtils.PhotoInfo photoInfo, Folder2 folder, String place) {
        if (this.fileInteractor != null) {
            // Passes place and the photo's attachmentPath where createPhoto passes null and a GIF
            // path. Both outcomes are only logged.
            this.fileInteractor.createImageFile(folder, photoInfo.filePath, place, photoInfo.width, photoInfo.height, photoInfo.rotation, photoInfo.attachmentPath, false, new Callbacks.Callback<BinderFile>() {
                @Override
                public void onCompleted(BinderFile binderFile) {
                    Log.d(TAG, "createLocationFile onCompleted(),getName {}", binderFile.getFileName());
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "createLocationFile onError(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    @Deprecated
    public void inviteByPhone(String phoneNum) {
    }

    @Override
    public void inviteMembers(InviteesVO invitees) {
        // After a successful invite, a user who is not owner or delegate triggers a fetchOwnerCap
        // lookup. The view shows the owner-delegate option only when has_board_owner_delegate is
        // present and true; every other path hides it.
        if (this.conversationInteractor != null) {
            this.conversationInteractor.inviteMembers(invitees, 200, null, true, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void object) {
                    Log.d(TAG, "inviteMembers onCompleted");
                    if (ConversationPresenter2.this.conversationInteractor != null && BinderUtils.isNotOwnerOrDelegate(ConversationPresenter2.this.binderObject)) {
                        ConversationPresenter2.this.conversationInteractor.fetchOwnerCap(new Callbacks.Callback<Map<String, Object>>() {
                            @Override
                            public void onCompleted(Map<String, Object> result) {
                                if (result.containsKey("has_board_owner_delegate")) {
                                    // The value must be a non-null Boolean for this unboxing cast.
                                    boolean value = (boolean) result.get("has_board_owner_delegate");
                                    Log.i(TAG, "fetchOwnerCap: value={}", value);
                                    if (ConversationPresenter2.this.view != null) {
                                        if (value) {
                                            ConversationPresenter2.this.view.showOwnerDelegate();
                                        } else {
                                            ConversationPresenter2.this.view.hideOwnerDelegate();
                                        }
                                    }
                                } else {
                                    if (ConversationPresenter2.this.view != null) {
                                        ConversationPresenter2.this.view.hideOwnerDelegate();
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                if (ConversationPresenter2.this.view != null) {
                                    ConversationPresenter2.this.view.hideOwnerDelegate();
                                }
                            }
                        });
                    } else {
                        if (ConversationPresenter2.this.view != null) {
                            ConversationPresenter2.this.view.hideOwnerDelegate();
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                    // The error is reported globally through FeedUtils and also to the view, when
                    // one is attached.
                    FeedUtils.showError(errorCode);
                    if (view != null) {
                        view.onInviteFailed(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    @Override
    public void startAudioCall() {
        // A direct call is tried only when the binder has exactly two members, no member is an
        // editor and a peer is found. Otherwise the view gets the member list to pick from. For
        // example, the current user plus one non-editor gives a call, while any editor, including
        // the current user, gives the list.
        Log.i(TAG, "startAudioCall: begin");

        if (this.binderObject != null) {
            if (this.binderObject.getMembersCount() == 2) {
                List<Member> members;

                boolean hasTeam = false;
                members = this.binderObject.getMembers(true);
                if (members != null) {
                    for (Member member : members) {
                        if (member.isEditor()) {
                            hasTeam = true;
                        } else if (!member.isMyself()) {
                            // An existing peer from onBinderLoaded is kept; only the first
                            // qualifying member fills an empty one.
                            if (this.peerMember == null) {
                                this.peerMember = member;
                            }
                        }
                    }
                }

                Log.i(TAG, "startAudioCall: mPeerMember={}", this.peerMember);
                if (this.peerMember != null && !hasTeam) {
                    // On the VoIP path the call session is stored in CallSessionManager before the
                    // view navigates, so the call screen can find it.
                    if (com.belrazo.binder.feature.FeatureFlags.isVoipEnabled()) {
                        this.view.showConnecting();
                        AudioCallStarter.CallConfig options = new AudioCallStarter.CallConfig();
                        options.binder = this.binder;
                        MeetManager.getInstance().startAudioCallWithTopic(null, new UserImpl(this.peerMember), options, new ApiCallback<CallSession>() {
                            @Override
                            public void onCompleted(CallSession result) {
                                CallSessionManager.getInstance().setCallSession(result);
                                if (ConversationPresenter2.this.view != null) {
                                    ConversationPresenter2.this.view.navigateToAudioCall(ConversationPresenter2.this.peerMember);
                                    ConversationPresenter2.this.view.hideProgress();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                if (ConversationPresenter2.this.view != null) {
                                    ConversationPresenter2.this.view.onCallFailed();
                                    ConversationPresenter2.this.view.hideProgress();
                                }
                            }
                        });
                    } else {
                        if (this.view != null) {
                            this.view.showStarting();
                        }

                        // On the non-VoIP path a meeting is titled with the current user's display
                        // name. Once it starts, the peer is invited by email, or by user id when
                        // the email is empty.
                        String meetingFmt = BinderAppDelegate.getFormattedString(R.string._Meet, MyProfileInteractorImpl.getInstance().getCurrentUser().getDisplayName());
                        MeetManager.getInstance().startMeet(meetingFmt, null, new MeetManager.MeetCallback() {
                            @Override
                            public void onStarted(String meetId) {
                                InviteesVO inviteesVO = new InviteesVO();
                                List<String> emails = new ArrayList<String>();
                                if (!TextUtils.isEmpty(ConversationPresenter2.this.peerMember.getEmail())) {
                                    emails.add(ConversationPresenter2.this.peerMember.getEmail());
                                }
                                inviteesVO.setEmails(emails);
                                if (emails.isEmpty()) {
                                    List<String> userIds = new ArrayList<>();
                                    userIds.add(ConversationPresenter2.this.peerMember.getUserId());
                                    inviteesVO.setUserIds(userIds);
                                }
                                MeetManager.getInstance().inviteToMeetVO(inviteesVO, null, null);
                                if (ConversationPresenter2.this.view != null) {
                                    ConversationPresenter2.this.view.openSession(meetId);
                                    ConversationPresenter2.this.view.hideProgress();
                                }
                            }

                            @Override
                            public void onError(int errCode, String errMsg) {
                                if (ConversationPresenter2.this.view != null) {
                                    ConversationPresenter2.this.view.hideProgress();
                                }
                            }
                        });
                    }
                } else {
                    this.view.setMemberVOs(buildMemberVOs());
                }
            } else {
                this.view.setMemberVOs(buildMemberVOs());
            }
        }

        Log.i(TAG, "startAudioCall: end");
    }

    /**
     * Used for a scheduled meet that has not started yet when VoIP is enabled. It starts an audio
     * call on that meet board with the other member, and a null peer only logs.
     */
    private void startMeetWithPeer(Board meet, final Member peer) {
        if (peer == null) {
            Log.w(TAG, "startAudioCall: no peer!");
            return;
        } else if (this.view != null) {
            this.view.showConnecting();
        }
        MeetManager.getInstance().startAudioCall(meet, new UserImpl(peer), new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession result) {
                CallSessionManager.getInstance().setCallSession(result);
                if (ConversationPresenter2.this.view != null) {
                    ConversationPresenter2.this.view.navigateToAudioCall(peer);
                    ConversationPresenter2.this.view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (ConversationPresenter2.this.view != null) {
                    ConversationPresenter2.this.view.onCallFailed();
                    ConversationPresenter2.this.view.hideProgress();
                }
            }
        });
    }

    /**
     * Reached from bus event 198 with an explicit peer. It makes the same VoIP call as
     * startAudioCall but skips the member-count and editor checks.
     */
    private void startCallWithPeer(final Member peer) {
        if (this.view != null) {
            this.view.showConnecting();
        }

        AudioCallStarter.CallConfig options = new AudioCallStarter.CallConfig();
        options.binder = this.binder;

        MeetManager.getInstance().startAudioCallWithTopic(null, new UserImpl(peer), options, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession result) {
                CallSessionManager.getInstance().setCallSession(result);
                if (ConversationPresenter2.this.view != null) {
                    ConversationPresenter2.this.view.navigateToAudioCall(peer);
                    ConversationPresenter2.this.view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (ConversationPresenter2.this.view != null) {
                    ConversationPresenter2.this.view.onCallFailed();
                    ConversationPresenter2.this.view.hideProgress();
                }
            }
        });
    }

    @Override
    public void refreshMembers() {
        // Nothing is scheduled until the member list is known. Only members passing
        // filterNormalMembers are offered.
        if (this.view == null || this.binderMembers == null) return;

        this.view.scheduleMeetingWithMembers(MemberFilter.filterNormalMembers(this.binderMembers));
    }

    private ArrayList<ObjectItemVO> buildMemberVOs() {
        // Returns null when binderObject is null, otherwise one VO per member carrying only the
        // object and item ids.
        ArrayList<ObjectItemVO> result = null;
        if (this.binderObject != null) {
            List<Member> members;

            members = this.binderObject.getMembers(true);
            result = new ArrayList<>();
            for (Member member : members) {
                BinderMemberVO vo = new BinderMemberVO();
                vo.setObjectId(member.getObjectId());
                vo.setItemId(member.getItemId());
                result.add(vo);
            }
        }
        return result;
    }

    @Override
    public void startScheduledMeet(Board meet) {

        // Refuses while any meet is in progress or when the board is not a meet. A started meet is
        // joined. A pending one becomes a VoIP call when VoIP is on and another member exists, and
        // otherwise starts as a regular scheduled meet.
        if (MeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        } else if (meet == null || !meet.isMeet()) {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
            return;
        }

        if (meet.isMeetStarted()) {
            joinMeet(meet);
        } else {
            Member peer = BinderUtils.getOtherMeetMember(meet);
            Log.i(TAG, "startScheduledMeet: peer={}", peer);

            if (peer != null && com.belrazo.binder.feature.FeatureFlags.isVoipEnabled()) {
                startMeetWithPeer(meet, peer);
            } else {
                startScheduledMeetNow(meet);
            }
        }
    }

    private void startScheduledMeetNow(Board meet) {
        // On success the view opens the session returned by MeetManager. On error only the
        // progress is hidden.
        if (this.view != null) {
            this.view.showStarting();
        }

        MeetManager.getInstance().startScheduledMeet(meet, null, new MeetManager.MeetCallback() {
            @Override
            public void onStarted(String meetId) {
                if (ConversationPresenter2.this.view != null) {
                    ConversationPresenter2.this.view.openSession(meetId);
                    ConversationPresenter2.this.view.hideProgress();
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (ConversationPresenter2.this.view != null) {
                    ConversationPresenter2.this.view.hideProgress();
                }
            }

        }, null);
    }

    @Override
    public void joinMeet(Board meet) {
        // Joining needs a meet session key. With an empty key nothing happens and no progress is
        // shown. Join state changes are ignored; only the joined and error outcomes reach the
        // view.
        if (MeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");

            return;
        }

        Log.d("CalendarPresenterImpl", "joinMeet meetId" + meet.getMeetSessionKey());
        if (!TextUtils.isEmpty(meet.getMeetSessionKey())) {
            if (this.view != null) {
                this.view.showProgress();
            }

            MeetManager.getInstance().joinMeetById(meet.getMeetSessionKey(), new MeetManager.JoinCallback() {
                @Override
                public void onJoined(String meetId) {

                    if (ConversationPresenter2.this.view != null) {
                        ConversationPresenter2.this.view.openSession(meetId);
                        ConversationPresenter2.this.view.hideProgress();
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {

                    if (ConversationPresenter2.this.view != null) {
                        ConversationPresenter2.this.view.hideProgress();
                    }
                }

                @Override
                public void onStateChanged(MeetManager.JoinState status) {

                }
            }, null);
        }
    }

    @Override
    public void fetchEntityBySequence(String type, long sequence) {
        if (this.conversationInteractor != null) {
            this.conversationInteractor.fetchEntityBySequence(type, sequence, new Callbacks.Callback<EntityBase>() {

                @Override
                public void onCompleted(EntityBase entity) {
                    if (ConversationPresenter2.this.view != null) {
                        if (entity instanceof Feed) {
                            Feed binderFeed = (Feed) entity;
                            view.openFeed(binderFeed);
                        } else if (entity instanceof Flow) {
                            view.openFlow((Flow) entity);
                        } else if (entity instanceof TodoItem) {
                            view.openTodoPreview((TodoItem) entity);
                        } else if (entity instanceof Page) {
                            view.openPage((Page) entity);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "fetchEntityBySequence onError(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    public void fetchOrgTags() {
        OrgCapFetcher.fetchOrgCap(binder.getOwner().getGroupId(), new Callbacks.Callback<Map<String, Object>>() {
            @Override
            public void onCompleted(Map<String, Object> result) {
                if (result.containsKey("tags")) {
                    Map<String, String> tags = (Map<String, String>) result.get("tags");
                    binderTags = tags;
                    // Check todo feature
                    if (tags.containsKey("Show_Todo") && !tags.get("Show_Todo").equals("1")) {
                        if (view != null) {
                            view.setShowTodo(false);
                        }
                        return;
                    }
                }
                if (view != null) {
                    view.setShowTodo(true);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.setShowTodo(true);
                }
            }
        });
    }

    /**
     * All the tag helpers follow one rule: an absent map or key means true, and a present key is
     * true only for exactly "1". For example, "1" gives true, and "0" or "true" gives false.
     */
    private boolean showBinderOptions() {
        if (binderTags == null || !binderTags.containsKey("Show_Binder_Options")) {
            return true;
        } else {
            return binderTags.get("Show_Binder_Options").equals("1");
        }
    }

    private boolean canStartMeetFromBinder() {
        // Feeds both branches of updateCallButton. A tag that disallows it hides the call button
        // even when a peer exists.
        if (binderTags == null || !binderTags.containsKey("Start_Meet_From_Binder")) {
            return true;
        } else {
            return binderTags.get("Start_Meet_From_Binder").equals("1");
        }
    }

    @Override
    public boolean canShowAddFile() {
        // The remaining three public checks use the same rule for their own tag keys. They report
        // the tags as last fetched, so before fetchOrgTags returns they all give true.
        if (binderTags == null || !binderTags.containsKey("Show_Add_File")) {
            return true;
        } else {
            return binderTags.get("Show_Add_File").equals("1");
        }
    }

    @Override
    public boolean canShowMeetNow() {
        if (binderTags == null || !binderTags.containsKey("Show_Meet_Now")) {
            return true;
        } else {
            return binderTags.get("Show_Meet_Now").equals("1");
        }
    }

    @Override
    public boolean canShowScheduleMeet() {
        if (binderTags == null || !binderTags.containsKey("Show_Schedule_Meet")) {
            return true;
        } else {
            return binderTags.get("Show_Schedule_Meet").equals("1");
        }
    }

}

/*
 * Drives the conversation settings screen. initialize copies the object and item ids into
 * userBinder, creates the interactor with mBinderChangeListener and registers on the EventBus.
 * attachView must come next: it throws without an interactor, subscribes the binder and loads
 * privilege masks. Interactor callbacks and bus events then push member lists, binder info, names,
 * cover paths and deletion to the view. detachView clears the view, releases the interactor and
 * unregisters, after which the member actions that check for an interactor return early.
 */
package com.belrazo.binder.ui.conversation.settings;

import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.api.UserCategoriesInteractor;
import com.belrazo.binder.model.api.UserCategoriesInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.BoardCategory;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Participant;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.model.vo.MemberPrivileges;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.settings2.OrgCapFetcher;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.FeedUtils;
import com.belrazo.binder.ui.util.UrlUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ConversationSettingsPresenter extends BasePresenter2<SettingsView, UserBinderVO> implements BinderSettingsView, SettingsDataProvider {
    private final static String TAG = ConversationSettingsPresenter.class.getSimpleName();

    /**
     * Created in initialize and released and nulled in detachView. It stays null when initialize
     * receives null data.
     */
    private BinderService3 interactor;

    /**
     * Holds only the board id set in attachView. Owner, conversation and access-type checks read
     * it.
     */
    private Board2 binder;

    /**
     * When the current user owns a non-conversation binder, this comes from the profile in
     * onBinderLoaded. Otherwise it comes from the fetchOwnerCap result. If a result lacks the key,
     * the previous value is kept.
     */
    private boolean hasBoardOwnerDelegate;

    private boolean categoryReady = false;
    /**
     * Set by bus event 130. While it is null, updateUserCategory does nothing.
     */
    private BoardCategory category = null;
    /**
     * Carries the object and item ids copied in initialize. It is passed to subscribeBinder, and
     * bus events are matched against it.
     */
    private Board userBinder = new Board();

    /**
     * The three masks stay null until the org caps arrive or initDefaultPrivileges runs.
     * getPrivileges picks one by access type.
     */
    private MemberPrivileges ownerPrivileges;

    private MemberPrivileges editorPrivileges;

    private MemberPrivileges viewerPrivileges;

    /**
     * initialize calls this to get a new interactor, a BinderManager here.
     */
    BinderService3 createInteractor() {
        return new BinderManager();
    }

    @Override
    public void initialize(UserBinderVO data) {
        // With null data nothing is registered and interactor stays null, so a later attachView
        // throws IllegalStateException.
        if (data == null) {
            Log.w(TAG, "initialize(), no data");
        } else {
            userBinder.setObjectId(data.getObjectId());
            userBinder.setItemId(data.getItemId());
            interactor = createInteractor();
            interactor.setBinderChangeListener(mBinderChangeListener);
            EventBus.getInstance().register(this);
        }
    }

    @Override
    public void attachView(SettingsView view) {
        mView = view;
        // mView is assigned before these checks, so a failed check leaves the view set.
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }
        if (mView == null) {
            throw new IllegalStateException("mView must not be null");
        }

        // A fresh Board2 keyed by the user binder's board id. It is never null after attachView,
        // which decides the branch taken in isCurrentUserOwner and the other binder checks.
        binder = new Board2();
        binder.setObjectId(userBinder.getBoardId());
        // The callback is null, so load results arrive only through mBinderChangeListener.
        interactor.subscribeBinder(userBinder, null);

        if (userBinder != null) {
            Member owner = userBinder.getOwner();
            // Org caps are fetched only when the owner has a non-empty group id. In every other
            // case the defaults are set at once.
            if (owner != null && !UrlUtils.isEmpty(owner.getGroupId())) {
                OrgCapFetcher.fetchOrgCap(userBinder.getOwner().getGroupId(), new Callbacks.Callback<Map<String, Object>>() {
                    @Override
                    public void onCompleted(Map<String, Object> data) {
                        // A null map changes no mask and skips showPrivileges. Each missing key
                        // keeps that mask's current value.
                        if (data != null) {
                            if (data.containsKey("board_owner_privileges")) {
                                ownerPrivileges = (MemberPrivileges) data.get("board_owner_privileges");
                            }
                            if (data.containsKey("board_editor_privileges")) {
                                editorPrivileges = (MemberPrivileges) data.get("board_editor_privileges");
                            }
                            if (data.containsKey("board_viewer_privileges")) {
                                viewerPrivileges = (MemberPrivileges) data.get("board_viewer_privileges");
                            }

                            if (null != mView) {
                                mView.showPrivileges();
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "fetchOwnerCap: errorCode={}, message={}", errorCode, message);
                        // On failure the defaults replace all three masks, and the view is told to
                        // refresh.
                        initDefaultPrivileges();
                    }
                });
            } else {
                initDefaultPrivileges();
            }
        }
    }

    // Fallback privilege masks used when the owner's organization capabilities are unavailable
    private void initDefaultPrivileges() {
        ownerPrivileges = new MemberPrivileges(16380L);
        editorPrivileges = new MemberPrivileges(16364L);
        viewerPrivileges = new MemberPrivileges(12288L);
        // The view is checked because this may run from an async error after detachView.
        if (null != mView) {
            mView.showPrivileges();
        }
    }

    @Override
    public void detachView() {
        // The view is cleared first so callbacks still in flight skip view updates.
        mView = null;
        if (interactor != null) {
            interactor.release();
            interactor = null;
        }
        EventBus.getInstance().unregister(this);
    }

    @Override
    public boolean isCurrentUserOwner() {
        // Before attachView, binder is null and ownership comes from userBinder. After it,
        // binder.getOwner() must be non-null or this throws.
        return binder == null ? userBinder.isOwner() : binder.getOwner().isMyself();
    }

    @Override
    public void setOwnerDelegateEnabled(boolean enabled) {
        if (interactor != null) {
            // Either outcome is only logged, and the view is not updated.
            interactor.setOwnerDelegateEnabled(enabled, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void data) {
                    Log.i(TAG, "setOwnerDelegateEnabled: success!");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "setOwnerDelegateEnabled: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public boolean isBoardOwnerDelegate() {
        // This is false when binder is null or a conversation, otherwise the cached flag. For
        // example, a non-conversation binder whose owner's profile reports a delegate gives true.
        return binder == null || binder.isConversation() ? false : hasBoardOwnerDelegate;
    }

    @Override
    public boolean canManageMembers() {
        // Like isBoardOwnerDelegate, but it reads the binder's own owner-delegate setting.
        return binder == null || binder.isConversation() ? false : binder.isOwnerDelegateEnabled();
    }

    @Override
    public boolean canRemoveMembers() {
        return false;
    }

    @Override
    public String getBinderId() {
        // Needs a live interactor: it is null before initialize with data and after detachView.
        return interactor.getBinder().getDescription();
    }

    @Override
    public boolean isUserBinderOwner() {
        // The result is userBinder.isConversation(), not an ownership check.
        return userBinder.isConversation();
    }

    @Override
    public boolean canAddExistingMembers() {
        // Examples: a conversation with 2 members gives true; a conversation with 3 members gives
        // false; a non-conversation binder gives false.
        return userBinder.isConversation() && userBinder.getTotalMembers() == 2;
    }

    @Override
    public boolean isAloneInBinder() {
        // This stays false without an interactor or a loaded binder. Otherwise it becomes true
        // unless some member is both the current user and an editor. For example, if the current
        // user is a viewer, the result is true.
        boolean isAlone = false;
        if (interactor != null) {
            Board2 binder = interactor.getBinder();
            if (binder != null) {
                isAlone = true;
                List<Member> memberList = binder.getAllMembers();
                for (Member m : memberList) {
                    if (m.isEditor() && m.isMyself()) {
                        isAlone = false;
                        break;
                    }
                }
            }
        }
        return isAlone;
    }


    @Override
    public void openBinderEmail() {
        // The view is checked first.
        if (mView == null) {
            throw new IllegalStateException("mView must not be null");
        }
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        // The address is read synchronously and handed to the view as returned, including null.
        String email = interactor.getEmailAddress();
        mView.showBinderEmail(email);
    }

    /**
     * A new categories interactor is built on each call. The loading indicator is hidden on both
     * outcomes. On success the view receives the category field as it is at completion time, which
     * a later event 130 may already have replaced.
     */
    private void updateUserCategory() {
        if (interactor != null && category != null && userBinder != null) {
            showLoading();
            UserCategoriesInteractor userCategoriesInteractor = new UserCategoriesInteractorImpl();
            userCategoriesInteractor.setListener(null);
            userCategoriesInteractor.assignCategory(userBinder, category, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void data) {
                    hideLoading();
                    if (mView != null) {
                        mView.showCategory(category);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideLoading();
                }
            });
        }
    }

    @Override
    public void removeBinder() {
        if (mView == null) {
            throw new IllegalStateException("mView must not be null");
        }

        // This only asks the view to confirm, and nothing is deleted here. Before attachView,
        // binder is null and nothing happens.
        if (binder != null) {
            mView.confirmDeleteBinder(binder);
        }

    }

    @Override
    public void deleteOrLeaveBinder() {
        if (mView == null) {
            throw new IllegalStateException("mView must not be null");
        }

        // Progress is shown before the interactor check. If that check throws, hideProgress is not
        // reached.
        mView.showProgress();
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        interactor.deleteBinder(new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void data) {
                if (mView != null) {
                    mView.hideProgress();
                    mView.onBinderDeleted();
                }
                // The bus event is posted even when the view is already detached, with userBinder
                // as data and id 132.
                BusEvent event = new BusEvent(userBinder, 132);
                EventBus.getInstance().post(event);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "Error when delete binder with error code: " + errorCode + ", message: " + message);
                if (mView != null) {
                    mView.hideProgress();
                }
            }
        });
    }

    @Override
    public void handleAdd() {
    }

    @Override
    public boolean canInviteMembers() {
        // Always true here, so ConversationSettingsFragment.openInvite never skips on this check.
        return true;
    }

    @Override
    public void reinviteMember(Member member) {
        if (member == null || interactor == null) {
            return;
        }

        InviteesVO invitees = new InviteesVO();
        // One email is re-sent with role value 200, the same value changeToEditor uses. The
        // callback is null, so the result is not reported.
        invitees.setEmails(Arrays.asList(new String[]{member.getEmail()}));
        interactor.inviteMembers(invitees, 200, null, false, null);
    }

    @Override
    public void changeToEditor(Member member) {
        if (member == null || interactor == null) {
            return;
        }

        // Role value 200 here and 100 in changeToViewer are the two role values this class sends.
        // The callback is null.
        interactor.changeMemberRole(member, 200, null);
    }

    @Override
    public void changeToViewer(Member member) {
        if (member == null || interactor == null) {
            return;
        }

        interactor.changeMemberRole(member, 100, null);
    }

    @Override
    public void transferOwner(Member member) {
        if (member == null || interactor == null) {
            return;
        }

        // No callback is passed, so the outcome is not reported here.
        interactor.setMemberAsOwner(member, null);

    }


    @Override
    public void setOwnerDelegate(Member member, boolean delegate) {
        if (member == null) {
            Log.w(TAG, "makeAsDelegate(), <member> cannot be null!");
            return;
        }

        // After the member check, a missing interactor is ignored without a log.
        if (interactor != null) {
            interactor.setMemberAsDelegate(member, delegate, null);
        }
    }

    @Override
    public void addInvitees(InviteesVO invitees, boolean delegate) {
        if (interactor != null) {
            // Invitees get role value 200, and the delegate flag is forwarded. On success the
            // owner-delegate switch is re-evaluated. On failure the error is shown both through
            // FeedUtils and through the view.
            interactor.inviteMembers(invitees, 200, null, false, delegate, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void data) {
                    Log.d(TAG, "inviteMembers onCompleted");
                    // The interactor is re-checked because detachView may have run while the
                    // invite was pending. Users who are not owner or delegate refetch the caps.
                    // Everyone else gets the switch turned off.
                    if (null != interactor && BinderUtils.isNotOwnerOrDelegate(binder)) {
                        interactor.fetchOwnerCap(new Callbacks.Callback<Map<String, Object>>() {
                            @Override
                            public void onCompleted(Map<String, Object> data) {
                                // Outcomes: the key is true → on; the key is false, absent, or the
                                // fetch fails → off.
                                if (data.containsKey("has_board_owner_delegate")) {
                                    boolean value = (Boolean) data.get("has_board_owner_delegate");
                                    Log.i(TAG, "fetchOwnerCap: value={}", value);
                                    if (null != mView) {
                                        if (value) {
                                            mView.showOwnerDelegateOn();
                                        } else {
                                            mView.showOwnerDelegateOff();
                                        }
                                    }
                                } else {
                                    if (null != mView) {
                                        mView.showOwnerDelegateOff();
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                if (null != mView) {
                                    mView.showOwnerDelegateOff();
                                }
                            }
                        });
                    } else {
                        if (null != mView) {
                            mView.showOwnerDelegateOff();
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                    FeedUtils.showError(errorCode);
                    if (null != mView) {
                        mView.showError(errorCode, message);
                    }
                }
            });
        }
    }

    @Override
    public void removeMember(Member member) {
        if (member == null || interactor == null) {
            return;
        }

        interactor.removeMember(member, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void data) {
                Log.i(TAG, "removeMember: completed");
                // Unlike addInvitees, only a true value changes the view, to on. A false value, a
                // missing key or an error leaves the switch as it was.
                if (null != interactor && BinderUtils.isNotOwnerOrDelegate(binder)) {
                    interactor.fetchOwnerCap(new Callbacks.Callback<Map<String, Object>>() {
                        @Override
                        public void onCompleted(Map<String, Object> data) {
                            if (data.containsKey("has_board_owner_delegate")) {
                                boolean value = (Boolean) data.get("has_board_owner_delegate");
                                Log.i(TAG, "fetchOwnerCap: value={}", value);
                                if (null != mView && value) {
                                    mView.showOwnerDelegateOn();
                                }
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {

                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "removeMember: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    private void subscribeMembers3() {
        if (interactor != null) {
            // Members are split by type: type 100 goes to the bot list, everything else to the
            // member list. Both lists are shown with interactor.canWrite(). A null or empty result
            // still shows two empty lists.
            interactor.subscribeMembersFiltered(false, new Callbacks.Callback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> data) {
                    List<Member> binderMembers = new ArrayList<>();
                    List<Member> bots = new ArrayList<>();

                    // Example: [A of type 100, B of type 0] shows bots [A] and members [B].
                    if (data != null && data.size() > 0) {
                        for (Member member : data) {
                            if (member.getType() == 100) {
                                bots.add(member);
                            } else {
                                binderMembers.add(member);
                            }
                        }
                    }
                    if (mView != null) {
                        mView.showBinderMembers(binderMembers, interactor.canWrite());
                        mView.showBotMembers(bots, interactor.canWrite());
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeMembers(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * This reads the member list synchronously from the interactor's binder, with the same bot
     * split as subscribeMembers3. It then checks whether the current user is still listed.
     */
    private void refreshMembers2() {
        if (interactor != null) {
            List<Member> allMemberList = interactor.getBinder().getMembers(false);
            List<Member> binderMembers = new ArrayList<>();
            List<Member> bots = new ArrayList<>();
            if (allMemberList != null && allMemberList.size() > 0) {
                for (Member member : allMemberList) {
                    if (member.getType() == 100) {
                        bots.add(member);
                    } else {
                        binderMembers.add(member);
                    }
                }
            }
            if (mView != null) {
                mView.showBinderMembers(binderMembers, interactor.canWrite());
                mView.showBotMembers(bots, interactor.canWrite());
            }
            boolean isContains = false;
            for (Member member : allMemberList) {
                if (member.isMyself()) {
                    isContains = true;
                    break;
                }
            }

            // The warning shows when no member is the current user; an empty list also triggers
            // it.
            if (!isContains && mView != null) {
                mView.showNoMemberWarning();
            }
        }
    }

    /**
     * This listener is registered on the interactor in initialize. Callbacks with empty bodies
     * leave the screen unchanged.
     */
    private BinderService3.BinderChangeListener mBinderChangeListener = new BinderService3.BinderChangeListener() {

        @Override
        public void onBinderLoaded(boolean isSubscribe) {
            // Nothing happens unless a view is attached. Members are cleared and re-subscribed
            // before the binder info is shown.
            if (ConversationSettingsPresenter.this.mView != null) {
                ConversationSettingsPresenter.this.mView.clearMembers();
                subscribeMembers3();
                mView.onUserBinderUpdated(userBinder);
                // The owner of a non-conversation binder takes the delegate flag from the profile.
                // The info flag is shown when there is no delegate and the owner has a group id.
                // For example, no delegate and group "g" give true.
                if (!binder.isConversation() && binder.getOwner().isMyself()) {
                    hasBoardOwnerDelegate = MyProfileInteractorImpl.getInstance().hasBoardOwnerDelegate();
                    mView.updateBinderInfo(binder);
                    mView.showBinderInfoWithFlag(binder, !hasBoardOwnerDelegate && !UrlUtils.isEmpty(binder.getOwner().getGroupId()));
                }
                // Caps are fetched on every load. They decide email visibility for all binders and
                // the delegate flag for non-owners.
                interactor.fetchOwnerCap(new Callbacks.Callback<Map<String, Object>>() {
                    @Override
                    public void onCompleted(Map<String, Object> data) {
                        if (data != null) {
                            if (data.containsKey("tags")) {
                                Map<String, String> tags = (Map<String, String>) data.get("tags");
                                if (tags.containsKey("Show_Binder_Email_Address")) {
                                    // Examples: a tag of "0" hides the email; "1" or a missing tag
                                    // leaves it visible.
                                    if (!tags.get("Show_Binder_Email_Address").equals("1")) {
                                        if (null != mView) {
                                            mView.showEmailHidden();
                                        }
                                    }
                                }
                            }
                            // Non-owners of non-conversation binders take the flag from the caps.
                            // Owners were already handled above from the profile.
                            if (!binder.isConversation() && !binder.getOwner().isMyself()) {
                                if (data.containsKey("has_board_owner_delegate")) {
                                    hasBoardOwnerDelegate = (Boolean) data.get("has_board_owner_delegate");
                                }
                                if (null != mView) {
                                    mView.updateBinderInfo(binder);
                                    mView.showBinderInfoWithFlag(binder, !hasBoardOwnerDelegate && !UrlUtils.isEmpty(binder.getOwner().getGroupId()));
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, " : errorCode={}, message={}", errorCode, message);
                    }
                });
            }
        }

        @Override
        public void onBinderLoadFailed(int errorCode, String message) {
        }

        @Override
        public void onBinderThumbnailUpdated() {
        }

        @Override
        public void onMemberTyping(Member member, long total) {
        }

        @Override
        public void onBinderAccessFailed(int errorCode, String message) {
        }

        @Override
        public void onBinderUpToDate() {
            // Only the name is refreshed here, while onBinderUpdated also refreshes the binder
            // info.
            if (mView != null) {
                mView.showUserBinderName(userBinder);
            }
        }

        @Override
        public void onBinderUpdated() {
            if (mView != null) {
                mView.showUserBinderName(userBinder);
                mView.updateBinderInfo(binder);
            }
        }

        @Override
        public void onMemberEnterBinder(BinderService3.BinderRef s) {

        }

        @Override
        public void onBinderDeleted() {

        }

        @Override
        public void onMembersAdded(List<Member> members) {
            // All three member callbacks ignore the list passed in and re-read the full list
            // through refreshMembers2.
            refreshMembers2();
        }

        @Override
        public void onMembersUpdated(List<Member> members) {
            refreshMembers2();
            if (mView != null && binder != null) {
                mView.updateBinderInfo(binder);
            }
        }

        @Override
        public void onMembersDeleted(List<Member> members) {
            refreshMembers2();
        }

    };

    /**
     * This receives BusEvents while registered, which is from initialize with data until
     * detachView. Ids other than the four cases below are ignored.
     */
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        int code = event.getId();
        switch (code) {
            case 130:
                // The category is stored and then assigned to the user binder on the server.
                category = (BoardCategory) event.getData();
                categoryReady = true;
                updateUserCategory();
                break;
            case 135:
                // A null or empty list is ignored. The screen is told the binder was deleted when
                // any entry's item id equals userBinder's.
                List<Board> binders = (List<Board>) event.getData();
                if (binders == null || binders.isEmpty()) {
                    break;
                }
                boolean isBinderDelete = false;
                for (int i = 0; i < binders.size(); i++) {
                    Board deleted = binders.get(i);
                    if (deleted.getItemId().equals(userBinder.getItemId())) {
                        isBinderDelete = true;
                        break;
                    }
                }
                if (isBinderDelete && null != mView) {
                    mView.onBinderDeleted();
                }
                break;
            case 136:
                Board updatedBinder = (Board) event.getData();
                // The new name comes from the event's extra, applied only when
                // BinderUtils.isSameBinder matches.
                if (updatedBinder != null && userBinder != null && BinderUtils.isSameBinder(updatedBinder, userBinder)) {
                    String newBinderName = (String) event.getExtra();
                    if (null != mView) {
                        mView.showBinderName(newBinderName);
                    }
                }
                break;
            case 165: {
                // This reuses the updatedBinder variable declared in case 136, which is in the
                // same switch scope. The extra carries the new cover path.
                updatedBinder = (Board) event.getData();
                if (updatedBinder != null && userBinder != null && BinderUtils.isSameBinder(updatedBinder, userBinder)) {
                    String newCoverPath = (String) event.getExtra();
                    if (null != mView) {
                        mView.showCoverPath(newCoverPath);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void copyBinder(String name) {
        if (null != interactor) {
            // On success the view gets onBinderDuplicated and then onBinderDeleted, in that order.
            // Errors are only logged.
            interactor.duplicateBinder(name, new Callbacks.Callback<Board>() {
                @Override
                public void onCompleted(Board data) {
                    Log.d(TAG, "duplicateBinder onCompleted");
                    if (null != mView) {
                        mView.onBinderDuplicated();
                        mView.onBinderDeleted();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public boolean isInviteRestricted() {
        // Always false for conversations, as is interceptProfileClick.
        return false;
    }

    @Override
    public boolean interceptProfileClick(Member member) {
        return false;
    }

    @Override
    public void loadData() {
        // An empty or null bot list, or a failed fetch, calls showOwnerDelegate(false). A
        // non-empty list makes no view call.
        MyProfileInteractorImpl.getInstance().fetchAllBots(new Callbacks.Callback<List<Participant>>() {
            @Override
            public void onCompleted(List<Participant> data) {
                if ((null == data || data.size() == 0) && null != mView) {
                    mView.showOwnerDelegate(false);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (null != mView) {
                    mView.showOwnerDelegate(false);
                }
            }
        });
    }

    @Override
    public MemberPrivileges getPrivileges() {
        // This is null before attachView. Access type 300 picks the owner mask, 200 the editor
        // mask and any other value the viewer mask; for example, 100 gives viewer. The chosen mask
        // may itself still be null.
        MemberPrivileges memberPrivileges = null;
        if (null != binder) {
            if (binder.getAccessType() == 300) {
                memberPrivileges = ownerPrivileges;
            } else if (binder.getAccessType() == 200) {
                memberPrivileges = editorPrivileges;
            } else {
                memberPrivileges = viewerPrivileges;
            }
        }
        return memberPrivileges;
    }
}

/*
 * Supplies member data and invitations for one meet. initialize registers on the EventBus, creates
 * the invite service, the profile interactor and a BinderManager data source, and stores the
 * board. attachView must follow initialize, because it installs a change listener on that data
 * source and subscribes to the board. Load, add, delete and update callbacks each refetch the
 * whole member list and push it to the view, and a deleted board sends the view back. Bus event
 * 105 carries contacts to invite. release clears the services and unregisters from the bus.
 */
package com.belrazo.binder.ui.flow.meet;

import android.text.TextUtils;

import com.belrazo.binder.model.api.BinderApi2;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks.Callback;
import com.belrazo.binder.model.api.MeetManager;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MeetParticipantsPresenterImpl implements MeetParticipantsPresenter {

    private static final String TAG = MeetParticipantsPresenterImpl.class.getSimpleName();

    private BinderApi2 meetService;
    private BinderService meetManager;
    private MeetParticipantsView view;
    private BinderService3 meetDataSource;
    private Board meet;

    @Override
    public void initialize(Board data) {
        EventBus.getInstance().register(this);
        meetService = createService();
        meetManager = MyProfileInteractorImpl.getInstance();
        meet = data;
        meetDataSource = new BinderManager();
    }

    /**
     * A package-private factory called once from initialize; a subclass in this package can
     * override it to return another BinderApi2.
     */
    BinderApi2 createService() {
        return new MeetManager();
    }

    @Override
    public void attachView(MeetParticipantsView view) {
        this.view = view;
        // The listener is installed before subscribeBinder is called. Each member-related callback
        // reloads the full list instead of applying the changed members, so the view always gets a
        // complete list.
        meetDataSource.setBinderChangeListener(new BinderService3.BinderChangeListener() {
            @Override
            public void onBinderLoaded(boolean upToDate) {
                reloadMembers();
            }

            @Override
            public void onBinderLoadFailed(int errCode, String message) {

            }

            @Override
            public void onBinderUpdated() {

            }

            @Override
            public void onBinderAccessFailed(int code, String message) {

            }

            @Override
            public void onMembersAdded(List<Member> joinedMembers) {
                reloadMembers();
            }

            @Override
            public void onMembersDeleted(List<Member> leftMembers) {
                reloadMembers();
            }

            @Override
            public void onMembersUpdated(List<Member> updatedMembers) {
                reloadMembers();
            }

            @Override
            public void onBinderThumbnailUpdated() {

            }

            @Override
            public void onBinderUpToDate() {

            }

            @Override
            public void onBinderDeleted() {
                Log.d(TAG, "onBinderDeleted");
                // The view may already be detached when the board is deleted, so the view is used
                // only if still present.
                if (MeetParticipantsPresenterImpl.this.view != null) {
                    MeetParticipantsPresenterImpl.this.view.goBack();
                }
            }

            @Override
            public void onMemberTyping(Member member, long time) {

            }

            @Override
            public void onMemberEnterBinder(BinderService3.BinderRef status) {

            }
        });
        // The second argument is passed as null.
        meetDataSource.subscribeBinder(meet, null);
    }

    @Override
    public void detachView() {
        // Only the view reference is dropped; the board subscription and bus registration stay
        // until release, and callbacks check the view for null.
        view = null;
    }

    @Override
    public void release() {
        // Each service is nulled after clearing, so a second release call skips it.
        if (meetService != null) {
            meetService.clear();
            meetService = null;
        }

        if (meetManager != null) {
            meetManager = null;
        }

        if (meetDataSource != null) {
            meetDataSource.release();
            meetDataSource = null;
        }

        EventBus.getInstance().unregister(this);
    }

    /**
     * Delivered by the Otto bus because initialize registered this instance. Only event id 105 is
     * acted on.
     */
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        int eventCode = event.getId();

        switch (eventCode) {
            case 105:
                // Event 105 must carry a List of SortedContactItem. The cast is unchecked, so
                // other data would fail only when addInvitees reads its elements.
                List<SortedContactItem<?>> inviteeList = (List<SortedContactItem<?>>) event.getData();
                addInvitees(inviteeList);
                break;
            default:
                break;
        }

    }

    @Override
    public void removeMembers(List<Member> removeMembers) {
        // removeMembers needs a non-null list and sends one remove request per member. Results are
        // only logged. The view's list changes only when the data source reports the deletion
        // through onMembersDeleted.
        for (Member member : removeMembers) {
            if (meetDataSource != null) {
                meetDataSource.removeMember(member, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.d(TAG, "removeMember success");
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "removeMember errorCode{} message{}", errorCode, errorMsg);
                    }
                });
            }
        }
    }

    /**
     * Sorts invitees into three id lists. Null items are skipped. A Group adds its own id to
     * teamIds, and a Member flagged as editor adds its group's id. Any other item adds its
     * secondary name to emails when that is non-empty, else its user id to userIds, and is dropped
     * if both are empty. For example, an item with secondary name "a@x" and user id "u1" lands
     * only in emails.
     */
    public void addInvitees(final List<SortedContactItem<?>> addInvitees) {
        if (addInvitees == null) {
            return;
        }
        if (meet == null) {
            return;
        }
        List<String> emails = new ArrayList<>();
        List<String> userIds = new ArrayList<>();
        List<String> teamIds = new ArrayList<>();

        for (SortedContactItem<?> invitee : addInvitees) {
            if (invitee == null) {
                continue;
            }
            if (invitee.getUserObject() instanceof Group) {
                teamIds.add(((Group) invitee.getUserObject()).getId());
                continue;
            }
            if (invitee.getUserObject() instanceof Member && ((Member) invitee.getUserObject()).isEditor()) {
                teamIds.add(((Member) invitee.getUserObject()).getGroup().getId());
                continue;
            }
            String email = invitee.getSecondaryName();
            String userId = invitee.getUserId();
            if (!TextUtils.isEmpty(email)) {
                emails.add(email);
            } else {
                if (!TextUtils.isEmpty(userId)) {
                    userIds.add(userId);
                }
            }
        }
        InviteesVO inviteesVO = new InviteesVO();
        inviteesVO.setEmails(emails);
        inviteesVO.setUserIds(userIds);
        inviteesVO.setTeamIds(teamIds);
        // meetService must be non-null here, so this only works between initialize and release. On
        // success the view receives the original list, including entries that were skipped above.
        meetService.inviteUsers(meet, null, inviteesVO, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.d(TAG, "inviteToMeet success");
                if (view != null) {
                    view.showInvitees(addInvitees);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "inviteToMeet errorCode{} message{}", errorCode, errorMsg);
            }
        });

    }

    /**
     * Fetches the full current member list from the data source and hands it to the attached view.
     * Errors are ignored, so the view keeps its last list.
     */
    private void reloadMembers() {
        if (meetDataSource != null) {
            meetDataSource.subscribeMembers(new Callback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> response) {
                    if (view != null) {
                        view.showMembers(response);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {

                }
            });
        }
    }
}

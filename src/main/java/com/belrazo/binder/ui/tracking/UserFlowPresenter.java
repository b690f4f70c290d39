/*
 * Loads the user's tracked flows and keeps a UserFlowView in step with them. initialize must run
 * first: it creates the UserFlowApi, becomes its listener for added, updated and deleted flows,
 * and registers on the event bus; release undoes all three. Each time a view attaches, a full load
 * starts, and flows recorded as deleted through bus events are dropped from the result before the
 * view sees it. The newest updated time of a load is saved as a profile tag, and later added or
 * updated flows are compared with it to decide whether highlights show. Bookmark changes and
 * opening a flow use short-lived FlowManager or BinderManager objects, while dismissal goes
 * through the UserFlowApi.
 */
package com.belrazo.binder.ui.tracking;

import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.DocumentService;
import com.belrazo.binder.model.api.FlowManager;
import com.belrazo.binder.model.api.KeyValuePair;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.api.UserFlowApi;
import com.belrazo.binder.model.api.UserFlowApiImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class UserFlowPresenter extends BasePresenter2<UserFlowView, Void>
        implements UserFlowApi.UserFlowListener {

    private static final String TAG = UserFlowPresenter.class.getSimpleName();

    private UserFlowApi flowInteractor;
    /**
     * Holds flows reported by bus event 193; each later load filters them out. Cleared in release.
     */
    private List<Flow> deletedFlows = new ArrayList<>();
    /**
     * Newest updated time from the last successful load. The highlight checks use the larger of
     * this value and the stored tag.
     */
    private long highlightsAccessTime = 0l;

    @Override
    public void initialize(Void initParam) {
        this.flowInteractor = new UserFlowApiImpl();
        this.flowInteractor.setListener(this);
        // Registration lets processEvent receive bus events until release unregisters.
        EventBus.getInstance().register(this);
    }

    @Override
    public void attachView(UserFlowView view) {
        super.attachView(view);
        // Every attach starts a fresh load.
        loadUserFlows();
    }

    public void loadUserFlows() {
        // Needs an attached view: showProgress is called without a null check, and attachView
        // calls this right after attaching one.
        view.showProgress();
        flowInteractor.retrieveUserFlows(new Callbacks.AsyncCallback<List<UserFlow>>() {
            @Override
            public void onCompleted(List<UserFlow> result) {
                handleResponse(result);
            }

            public void handleResponse(List<UserFlow> result) {
                if (view != null) {
                    view.hideProgress();
                    // Order matters: the list is cleared, deleted flows are removed from the
                    // result, the rest is shown, and only then is the list sorted to find the
                    // newest time. If the view detached before the reply arrived, the result is
                    // dropped.
                    view.clearFlows();
                    removeDeletedFlows(result);
                    view.setFlows(result);
                    updateHighlightsAccessTime(result);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                    // On failure the list is emptied rather than left showing older flows.
                    view.clearFlows();
                }
            }
        });
    }

    private List<UserFlow> removeDeletedFlows(List<UserFlow> userFlows) {
        Log.i(TAG, "Before removeDeletedUserFlow userFlows.size() = {} ", userFlows.size());

        // Returns the same list, filtered in place. With no recorded deletions it comes back
        // untouched.
        if (deletedFlows == null || deletedFlows.isEmpty()) {
            Log.i(TAG, "mDeleteFlows is null. After removeDeletedUserFlow userFlows.size() = {} ", userFlows.size());
            return userFlows;
        }


        if (userFlows != null) {
            Iterator<UserFlow> iterator = userFlows.iterator();
            while (iterator.hasNext()) {
                UserFlow userFlow = iterator.next();
                Flow flow = userFlow.getFlow();
                if (flow != null) {
                    for (Flow deletedFlow : deletedFlows) {
                        // A user flow matches a deleted flow when their item ids are equal and its
                        // board id equals the deleted flow's object id. The break stops at the
                        // first match, so the iterator removes each entry at most once.
                        if (flow.getItemId().equals(deletedFlow.getItemId()) && userFlow.getFlowBoardId().equals(deletedFlow.getObjectId())) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
        }

        Log.i(TAG, "After removeDeletedUserFlow userFlows.size() = {} ", userFlows.size());
        return userFlows;
    }

    @Subscribe
    public void processEvent(BusEvent event) {
        switch (event.getId()) {
            case 188:
                if (view != null) {
                    view.showActivity((TodoItem2) event.getData());
                }
                break;
            case 193:
                if (view != null) {
                    // The flow is recorded before the error is shown, so the next load hides it.
                    // With no view the event is ignored entirely and nothing is recorded.
                    Flow flow = (Flow) event.getData();
                    if(deletedFlows != null && flow != null) {
                        deletedFlows.add(flow);
                    }
                    view.showError();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    @Override
    public void release() {
        super.release();
        // Clearing and nulling the interactor makes a later deleteUserFlow do nothing.
        if (flowInteractor != null) {
            flowInteractor.clear();
            flowInteractor = null;
        }
        deletedFlows.clear();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onFlowsAdded(List<UserFlow> flows) {
        Log.i(TAG, "onUserFlowsCreated: flows={}", flows);
        if (view != null) {
            view.addFlows(flows);
        }

        if (flows != null && !flows.isEmpty()) {
            // Only the first flow of the batch is checked, by updated time alone.
            checkHighlightsByUpdate(flows.get(0));
        }
    }

    @Override
    public void onFlowsUpdated(List<UserFlow> flows) {
        Log.i(TAG, "onUserFlowsUpdated: flows={}", flows);
        if (view != null) {
            view.updateFlows(flows);
        }

        if (flows != null && !flows.isEmpty()) {
            // For updates, highlights also require that the last activity's actor is not the
            // current user.
            checkHighlightsByActor(flows.get(0));
        }
    }

    @Override
    public void onFlowsDeleted(List<UserFlow> flows) {
        Log.i(TAG, "onUserFlowsDeleted: flows={}", flows);
        if (view != null) {
            // Passes false here, while deleteUserFlow passes true after a dismissal succeeds.
            view.removeFlows(flows, false);
        }
    }

    public void dismissUserFlow(UserFlow userFlow) {
        Log.i(TAG, "dismiss: userFlow={}", userFlow);
        if (userFlow != null) {
            Flow flow = userFlow.getFlow();
            // A bookmarked flow is unbookmarked first. That request has no callback, and deletion
            // starts without waiting for it.
            if (flow != null && flow.isBookmarked()) {
                DocumentService flowInteractor = new FlowManager();
                flowInteractor.bind(flow, null, null, null, null);
                flowInteractor.setBookmarked(false, null);
            }
            deleteUserFlow(userFlow);
        }
    }

    private void deleteUserFlow(UserFlow userFlow) {
        // Does nothing after release, when the interactor is null.
        if (flowInteractor != null) {

            if (view != null) {
                view.showProgress();
            }

            flowInteractor.dismissFlow(userFlow, new Callbacks.AsyncCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    handleResponse(result);
                }

                public void handleResponse(Void result) {
                    hideLoading();
                    if (view != null) {
                        // Passes true to mark a removal caused by dismissal, unlike the false from
                        // onFlowsDeleted.
                        view.removeFlows(Arrays.asList(userFlow), true);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    hideLoading();
                    showErrorMessage(errorMessage);
                }
            });
        }
    }

    public void toggleBookmark(UserFlow userFlow) {
        Log.i(TAG, "toggleBookmark: userFlow={}", userFlow);
        if (userFlow != null) {
            Flow flow = userFlow.getFlow();
            if (flow != null) {
                if (view != null) {
                    view.showProgress();
                }
                DocumentService flowInteractor = new FlowManager();
                flowInteractor.bind(flow, null, null, null, null);
                // Sends the opposite of the current flag. This method does not hide the progress
                // shown above; the callback comes from the base class's createCallback.
                flowInteractor.setBookmarked(!flow.isBookmarked(),super.createCallback(Void.class,TAG));
            }
        }
    }

    public void openBinder(UserFlow userFlow) {
        Log.i(TAG, "openBinder: userFlow={}", userFlow);
        // The view is asked to open the binder only when the flow has a binder with a user board;
        // otherwise the call does nothing.
        if (userFlow != null) {
            Board2 board2 = userFlow.getFlowBinder();
            if (board2 != null) {
                Board userBinder = board2.getUserBoard();
                if (userBinder != null) {
                    if (view != null) {
                        view.openBinder(userBinder, userFlow.getFlow());
                    }
                }
            }
        }
    }

    public void openUserFlow(final UserFlow userFlow, final boolean isShowKeyboard) {
        if (view != null) {
            view.showProgress();
        }

        // Subscribes to the flow's board first. Once the board is up to date or loaded,
        // showUserFlow subscribes to the flow and opens it. The interactor is released after
        // success, load failure and access failure.
        final BinderService3 interactor = new BinderManager();
        interactor.setBinderChangeListener(new BinderService3.BinderChangeListener() {
            @Override
            public void onBinderUpToDate() {
                showUserFlow(userFlow, isShowKeyboard);
                interactor.release();
            }

            @Override
            public void onBinderLoaded(boolean success) {
                if (success) {
                    showUserFlow(userFlow, isShowKeyboard);
                    interactor.release();
                }
            }

            @Override
            public void onBinderLoadFailed(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                }
                interactor.release();
            }

            @Override
            public void onBinderAccessFailed(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                }
                interactor.release();
            }

            @Override
            public void onBinderUpdated() {

            }

            @Override
            public void onBinderThumbnailUpdated() {

            }

            @Override
            public void onBinderDeleted() {

            }

            @Override
            public void onMemberTyping(Member member, long accessTime) {

            }

            @Override
            public void onMembersAdded(List<Member> members) {

            }

            @Override
            public void onMembersUpdated(List<Member> members) {

            }

            @Override
            public void onMembersDeleted(List<Member> members) {

            }

            @Override
            public void onMemberEnterBinder(BinderService3.BinderRef binderRef) {

            }
        });
        // userFlow must be non-null here; it is dereferenced without a check.
        interactor.subscribeBinderById(userFlow.getFlowBoardId(), null);
    }

    private void showUserFlow(UserFlow userFlow, boolean isShowKeyboard) {
        final DocumentService flowManager = new FlowManager();
        // A bare Flow carrying only the item id and board id is enough to bind the manager for the
        // subscription. userFlow.getFlow() must be non-null.
        Flow item = new Flow();
        item.setItemId(userFlow.getFlow().getItemId());
        item.setObjectId(userFlow.getFlowBoardId());
        flowManager.bind(item, null, null, null, null);
        flowManager.subscribeFlow(new Callbacks.AsyncCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                handleResponse(result);
            }

            public void handleResponse(Void result) {
                if (view != null) {
                    view.hideProgress();
                    view.openFlow(userFlow, isShowKeyboard);
                }
                // The manager is cleared on both success and error.
                flowManager.clear();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.showError();
                }
                flowManager.clear();
            }
        });
    }

    // Orders user flows by updated time, newest first.
    private Comparator<UserFlow> timestampComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareFlows((UserFlow) o1, (UserFlow) o2);
        }

        public int compareFlows(UserFlow f1, UserFlow f2) {
            long time1 = f1.getUpdatedTime();
            long time2 = f2.getUpdatedTime();

            // For times 5 and 9, compare returns 1, so 9 sorts first; equal times give 0.
            return (time1 < time2) ? 1 : (time1 > time2) ? -1 : 0;
        }
    };

    /**
     * Sorts in place, then stores the newest time as a decimal string. If the property is missing
     * it is created with createTag; otherwise it is updated. A null or empty list changes nothing.
     */
    private void updateHighlightsAccessTime(List<UserFlow> userFlows) {
        if(userFlows != null && !userFlows.isEmpty()) {

            Collections.sort(userFlows, timestampComparator);

            // After the sort, the first entry has the largest updated time.
            long time = userFlows.get(0).getUpdatedTime();
            highlightsAccessTime = time;
            Log.i(TAG, "updateHighlightsAccessTime time = {}", time);

            KeyValuePair pair = findHighlightsTag();
            if (pair == null) {
                MyProfileInteractorImpl.getInstance().createTag("highlights_access_timestamp",
                        String.valueOf(time), null);
            } else {
                MyProfileInteractorImpl.getInstance().updateTag(pair,
                        String.valueOf(time), null);
            }
        }
    }

    /**
     * Returns null when no property has the key. getTags must not return null.
     */
    private KeyValuePair findHighlightsTag() {
        List<KeyValuePair> pairs = MyProfileInteractorImpl.getInstance().getTags();
        KeyValuePair pair = null;
        for (KeyValuePair p : pairs) {
            if ("highlights_access_timestamp".equals(p.getKey())) {
                pair = p;
                break;
            }
        }
        return pair;
    }

    private void checkHighlightsByUpdate(UserFlow userFlow) {
        KeyValuePair pair = findHighlightsTag();

        boolean isShow = false;
        // With no stored tag, highlights always show.
        if(pair == null) {
            isShow = true;
        } else {
            Log.i(TAG, "checkHighLightsTag time = {}, userFlow.getUpdatedTime() = {} ", pair.getValue(), userFlow.getUpdatedTime());

            // Uses the larger of the in-memory time and the tag's parsed value. For example,
            // in-memory 1000 and tag "1500" give 1500, so a flow updated at 1600 shows highlights
            // and one updated at 1500 does not. A tag value that is not a decimal long makes
            // Long.valueOf throw.
            long highLightsAccessTime = (highlightsAccessTime > Long.valueOf(pair.getValue())) ? highlightsAccessTime : Long.valueOf(pair.getValue());
            if(highLightsAccessTime < userFlow.getUpdatedTime()) {
                isShow = true;
            }

        }

        if(view != null) {
            view.showHighlights(isShow);
        }
    }

    private void checkHighlightsByActor(UserFlow userFlow) {
        KeyValuePair pair = findHighlightsTag();

        boolean isShow = false;
        if(pair == null) {
            isShow = true;
        } else {

            Flow flow = userFlow.getFlow();
            Member actor = null;
            if(flow != null) {
                List<Feed> feedList = flow.getActivities();
                if (feedList != null && !feedList.isEmpty()) {
                    // The actor comes from the last activity. With no flow or no activities it
                    // stays null, and highlights stay off.
                    Feed lastFeed = feedList.get(feedList.size() - 1);
                    actor = lastFeed.getActor();
                }
            }

            Log.i(TAG, "checkHighLightsTag time = {}, userFlow.getUpdatedTime() = {} ", pair.getValue(), userFlow.getUpdatedTime());

            long highLightsAccessTime = (highlightsAccessTime > Long.valueOf(pair.getValue())) ? highlightsAccessTime : Long.valueOf(pair.getValue());
            // For example, with a tag of 1500, an update at 1600 by another member shows
            // highlights; the same update by the current user does not.
            if(highLightsAccessTime < userFlow.getUpdatedTime() && actor != null && !actor.isMyself()) {
                isShow = true;
            }

        }

        if(view != null) {
            view.showHighlights(isShow);
        }

    }

}

package com.belrazo.binder.ui.timeline;

import com.belrazo.binder.R;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.BinderApi;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.UserCategoriesInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BoardCategory;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.SimpleEntity;
import com.belrazo.binder.model.entity.ThumbnailItem;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.FeedHelper;
import com.belrazo.subscription.SubscriptionAppManager;
import com.belrazo.subscription.SubscriptionHub;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TimelinePresenter2 extends BasePresenter2<TimelineView, Void>
        implements BinderApi.BinderListener, TimelinePresenter, TimelineBinderFormatter {
    private static final String TAG = TimelinePresenter2.class.getSimpleName();
    private BinderApi interactor;
    private Map<String, Integer> badgeCounts = new HashMap<>();

    private final SubscriptionAppManager.SubscriptionAppListener subscriptionListener = new SubscriptionAppManager.SubscriptionAppListener() {
        @Override
        public void onChanged() {
            mView.refreshBinders();

            List<Board> subs = new ArrayList<>(1);
            subs.add(meetBinder);
            updateBadges(subs);
        }
    };
    private SimpleEntity currentUser = new SimpleEntity();
    private final SubscriptionAppManager subscriptionManager;
    private final SubscriptionItem meetBinder;

    /*package*/ TimelinePresenter2(SubscriptionAppManager sortedSubscriptionAppManager) {
        currentUser.setObjectId(ClientProvider.getInstance().getUserId());
        subscriptionManager = sortedSubscriptionAppManager;
        meetBinder = new SubscriptionItem(subscriptionManager);
    }

    public TimelinePresenter2() {
        this(SubscriptionHub.getInstance().getSortedSubscriptionAppManager());
    }

    @Override
    public void onBinderClick(Board userBinder) {
        if (userBinder.isMeet()) {
            if (mView != null) {
                mView.openMeetDetails(userBinder);
            }
        } else if (userBinder instanceof SubscriptionItem) {
            if (mView != null) {
                mView.openSubscriptions();
            }
        } else if (userBinder.getStatus() != 10) {
            if (mView != null) {
                mView.openBinder(userBinder);
            }
        }
    }

    @Override
    public void onItemClick(Board userBinder) {
        if (userBinder == null || userBinder.getBinder().isDeleted()) {
            Log.w(TAG, "onMenuSettings(), the selected binder is not existing");
            return;
        }
        if (mView == null) {
            throw new IllegalStateException("mView must not be null");
        }
        mView.showBinderMenu(userBinder);
    }

    /*package*/ BinderApi createInteractor() {
        return new BinderApiImpl();
    }

    @Override
    public void initialize(Void data) {
        Log.i(TAG, "initialize");

        EventBus.getInstance().register(this);

        interactor = createInteractor();
        interactor.setListener(this);

        // Subscribe connection status change
        interactor.observeConnectionState(new Callbacks.Callback<Integer>() {
            @Override
            public void onCompleted(Integer response) {
                Log.i(TAG, "Connection status changed to {}", response);
                if (mView != null) {
                    mView.showConnectionStatus(response);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(TAG, "Connection status errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    @Override
    public void onBindersAdded(List<Board> binders) {
        Log.i(TAG, "onUserBindersCreated()");
        if (binders != null) {
            updateBadges(binders);
            if (mView != null) {
                mView.addBinders(binders);
            }
        }
    }

    @Override
    public void onBindersUpdated(List<Board> binders) {
        Log.i(TAG, "onUserBindersUpdated()");
        updateBadges(binders);
        if (mView != null) {
            mView.updateBinders(binders);
        }
    }

    @Override
    public void onBindersDeleted(List<Board> binders) {
        Log.i(TAG, "onUserBindersDeleted()");
        if (binders != null) {
            boolean badgeChanged = false;
            for (Board item : binders) {
                Integer value = badgeCounts.remove(item.getBoardId());
                if (value != null && value > 0) {
                    badgeChanged = true;
                }
            }
            if (badgeChanged) {
                postTotalBadgeCount();
            }
        }
        if (mView != null) {
            mView.removeBinders(binders);
        }
        // notify observers that binders were deleted
        BusEvent e = new BusEvent(binders, 135);
        EventBus.getInstance().post(e);

    }

    @Override
    public void setFavorite(Board binder, final boolean favorite) {
        Log.i(TAG, "markAsFavorite(), favorite={}", favorite);

        showProgress();
        if (interactor != null) {
            interactor.setFavorite(binder, favorite, createCallback(Void.class, TAG));
        }
    }

    @Override
    public void markAsRead(Board binder) {
        showProgress();
        if (interactor != null) {
            interactor.markAsRead(binder, createCallback(Void.class, TAG));
        }
    }

    @Override
    public void setNotification(Board binder, final boolean mute) {
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        Log.i(TAG, "mute(), mute={}", mute);

        showProgress();
        interactor.setMute(binder, mute, createCallback(Void.class, TAG));
    }

    @Override
    public void attachView(TimelineView view) {
        super.attachView(view);
        showProgress();
        if (interactor != null) {
            interactor.subscribe(false, new Callbacks.Callback<Collection<Board>>() {
                @Override
                public void onCompleted(Collection<Board> response) {
                    hideProgress();
                    List<Board> badges = new ArrayList<>(response);
                    badges.add(meetBinder);
                    updateBadges(badges);
                    if (mView != null) {
                        mView.setBinders(new ArrayList<Board>(response));
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideProgress();
                    showError(message);
                }
            });
        }
        subscriptionManager.addListener(subscriptionListener);
    }

    @Override
    public void release() {
        super.release();
        subscriptionManager.removeListener(subscriptionListener);
    }

    @Override
    public void detachView() {
        mView = null;
        if (interactor != null) {
            interactor.reset();
            interactor = null;
        }
        badgeCounts.clear();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public String getBinderName(Board userBinder) {
        return BinderUtils.getChatDisplayTitle(userBinder);
    }

    @Override
    public long getBinderTimestamp(Board userBinder) {
        long timestamp = 0;
        ThumbnailItem innerBinder = userBinder.getBinder();
        if (innerBinder != null) {
            Feed lastFeedObject = innerBinder.getLastFeed();
            if (lastFeedObject != null) {
                timestamp = lastFeedObject.getTimestamp();
            } else {
                timestamp = innerBinder.getUpdatedTime();
            }

            if (timestamp == 0) {
                timestamp = userBinder.getUpdatedTime();
            }
        }
        return timestamp;
    }

    @Override
    public String getBinderDetail(Board userBinder) {
        return FeedHelper.getBinderLastFeedMessage(userBinder);
    }

    @Override
    public void onAcceptInvitation(final Board binder) {
        showProgress();
        interactor.acceptBinder(binder, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                // Meet binders are left as they are
                if (binder != null && !binder.isMeet()) {
                    if (mView != null) {
                        mView.openBinder(binder);
                    }
                }

                hideProgress();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "acceptBinder errorCode {} message {}", errorCode, message);

                hideProgress();
            }
        });
    }

    @Override
    public void onRejectInvitation(Board binder) {

        if (binder == null) {
            return;
        }
        final boolean isMeet = binder.isMeet();

        InviteesVO invitees = new InviteesVO();
        if (isMeet) {
            List<String> emails = new ArrayList<>();
            emails.add(binder.getBinder().getOwner().getEmail());
            invitees.setEmails(emails);
            if (emails.isEmpty()) {
                List<String> userIds = new ArrayList<>();
                userIds.add(binder.getBinder().getOwner().getUserId());
                invitees.setUserIds(userIds);
            }
        }

        showProgress();
        interactor.declineBinder(binder, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                hideProgress();

                if (isMeet && mView != null) {
                    mView.showLeaveMessage(invitees);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                hideProgress();
            }
        });
    }

    @Override
    public String getMeetBinderName(Board userBinder) {
        String firstName = currentUser.getFirstName();
        if (org.apache.commons.lang3.StringUtils.isEmpty(firstName)) {
            firstName = currentUser.getLastName();
        }
        if (org.apache.commons.lang3.StringUtils.isEmpty(firstName)) {
            firstName = currentUser.getDisplayName();
        }

        return BinderAppDelegate.getFormattedString(R.string._Meet, new Object[]{firstName});
    }

    @Override
    public void loadData() {
        loadCategories();
    }

    @Override
    public boolean canShowSubscriptions() {
        return subscriptionManager.hasSubscriptions();
    }

    @Override
    public SubscriptionItem getSubscriptionItem() {
        return meetBinder;
    }

    @com.squareup.otto.Subscribe
    public void onSubscribeEvent(BusEvent event) {
        int id = event.getId();
        switch (id) {
            case 146:
            case 147:
                if (mView != null) {
                    mView.updateBinders(null);
                }
                break;
            default:
                break;
        }
    }

    private void loadCategories() {
        final UserCategoriesInteractorImpl userCategoriesInteractor = new UserCategoriesInteractorImpl();
        userCategoriesInteractor.subscribeCategories(new Callbacks.Callback<List<BoardCategory>>() {
            @Override
            public void onCompleted(List<BoardCategory> response) {
                if (mView != null) {
                    mView.showCategories(response);
                }
                userCategoriesInteractor.cleanup();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeCategories(), errorCode={}, message={}", errorCode, message);
                userCategoriesInteractor.cleanup();
            }
        });
    }


    private void updateBadges(Collection<Board> binders) {
        if (binders != null) {
            boolean badgeChanged = false;
            for (Board item : binders) {
                if (item == null || item.isMeet()) {
                    // skip Meet board
                    continue;
                }

                int badge = item.getFeedUnreadCount();
                String binderId = item.getBoardId();
                if (badgeCounts.containsKey(binderId)) {
                    Integer oldBadge = badgeCounts.get(binderId);
                    if (oldBadge == null) {
                        continue;
                    }

                    if (oldBadge != badge) {
                        badgeCounts.put(binderId, badge);
                        badgeChanged = true;
                    }
                } else {
                    if (badge > 0) {
                        badgeCounts.put(binderId, badge);
                        badgeChanged = true;
                    }
                }
            }
            if (badgeChanged) {
                postTotalBadgeCount();
            }
        }
    }

    private void postTotalBadgeCount() {
        int total = 0;
        Set<String> keys = badgeCounts.keySet();
        for (String key : keys) {
            total += badgeCounts.get(key);
        }
        BusEvent evt = new BusEvent(148);
        evt.setData(Integer.valueOf(total));
        EventBus.getInstance().post(evt);
    }
}

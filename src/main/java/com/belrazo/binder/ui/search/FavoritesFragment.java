/*
 * Shows a list of favorited feeds and opens or removes them. onCreate builds a presenter scoped by
 * the "entity" argument, as a user or a binder, and looks up two SDK controllers by name.
 * onViewCreated wires the list to a FavoritesAdapter that formats rows through the same presenter,
 * then attaches this view, which starts retrieval; the results come back through showFeeds. A tap
 * opens a feed through a controller listener or, failing that, the presenter. Removal comes from
 * the context menu or the adapter's change callback, and both end in updateFeed.
 */
package com.belrazo.binder.ui.search;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.base.BaseListFragment;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.search.global.GlobalSearchFragment2;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.FeedUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.impl.GlobalSearchControllerImpl;
import com.belrazo.sdk.chat.impl.MyFavoritesControllerImpl;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserBinderUtils;

import java.util.List;

import org.parceler.Parcels;

public class FavoritesFragment extends BaseListFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, ActionBarListenerProvider, FavoritesView,
        FavoritesAdapter.OnFeedChangeListener {

    private static final String TAG = FavoritesFragment.class.getSimpleName();

    protected FavoritesAdapter feedAdapter;
    protected FavoritesPresenter presenter;
    protected MyFavoritesControllerImpl myFavoritesController;
    protected GlobalSearchControllerImpl globalSearchController;

    /**
     * Group 10 and item 100 must match the ids checked in onContextItemSelected.
     */
    private View.OnCreateContextMenuListener contextMenuListener =
            new View.OnCreateContextMenuListener() {

                @Override
                public void onCreateContextMenu(ContextMenu menu, View v,
                        ContextMenu.ContextMenuInfo menuInfo) {
                    menu.add(10, 100, 0, FavoritesFragment.this.getString(R.string.Remove));
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        presenter = new FavoritesPresenterImpl();
        // Without arguments the presenter is never initialized and both controllers stay null, so
        // taps fall through to the presenter path.
        final Bundle args = super.getArguments();
        if (null != args) {
            Object value = Parcels.unwrap(args.getParcelable("entity"));
            if (value instanceof UserObjectVO) {
                presenter.initialize(((UserObjectVO) value).toEntity());
            } else if (value instanceof BinderObjectVO) {
                Board2 binderObject = ((BinderObjectVO) value).toEntity();
                presenter.initialize(binderObject);
            }

            // Controllers are fetched from a shared registry by name. If a lookup yields null,
            // onItemClick uses the other branch or the presenter.
            myFavoritesController = (MyFavoritesControllerImpl)
                    ActionListenerManager.getInstance()
                            .getObject(null, "MyFavoritesController");
            globalSearchController = (GlobalSearchControllerImpl)
                    ActionListenerManager.getInstance()
                            .getObject(null, "GlobalSearchController");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_favorite_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set the list empty view
        getListView().setEmptyView(view.findViewById(R.id.empty));

        // create feed adapter
        feedAdapter = new FavoritesAdapter(getActivity(), 1, this,
                (FavoritesAdapter.FeedSource) presenter);
        getListView().setAdapter(feedAdapter);

        // register context menu
        getListView().setOnCreateContextMenuListener(contextMenuListener);
        // set list item click
        getListView().setOnItemClickListener(this);

        // hide the empty view before you got any response
        getListView().getEmptyView().setVisibility(View.GONE);

        // attach this view to the presenter
        presenter.attachView(this);
    }

    /**
     * Adapter callback, handled the same way as a context-menu removal.
     */
    @Override
    public void onFeedChanged(DecoratedFeed feed) {
        updateFeed(feed);
    }

    /**
     * Matches the right-hand Close button configured in getActionBarListener.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            ActivityUtils.finishActivity(getActivity());
        }
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Bookmarks);
                actionbar.hideLeftSwitcher();
                actionbar.setRightText(R.string.Close);
                actionbar.setHeaderbarBackgroundColor(
                        BinderAppDelegate.getColor(R.color.search_action_bar_bg));
                actionbar.setTitleTextColor(Color.WHITE);
                actionbar.setRightButtonTextColor(Color.WHITE);
            }
        };
    }

    @Override
    public void showFeeds(List<Feed> feeds) {
        // The retrieval callback can arrive after the fragment is removed; the results are then
        // dropped instead of touching views.
        if (isAdded()) {
            feedAdapter.setLoading(false);
            feedAdapter.setFeeds(DecoratedFeed.wrapFeeds(feeds));
            feedAdapter.refresh();

            // A null or empty result shows the empty view; otherwise it is hidden.
            getListView().getEmptyView()
                    .setVisibility(feeds == null || feeds.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void closeSearch() {
        FragmentActivity parent = getActivity();
        ActivityUtils.hideKeyboard(parent);
        parent.finish();
    }

    @Override
    public void showFeed(Feed feed) {
        if (feed != null) {
            ActivityNavigator.navigateToSearchResult(getActivity(), null, feed.getBoardId(),
                    0, feed, null);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the Remove entry added by contextMenuListener is handled. The feed at the
        // long-pressed position is removed, and the call still goes to super.
        if (item.getGroupId() == 10) {
            if (item.getItemId() == 100) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                        .getMenuInfo();
                DecoratedFeed feed = (DecoratedFeed) getListView().getItemAtPosition(info.position);
                updateFeed(feed);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Adapter items are DecoratedFeed wrappers; the raw feed is unwrapped for the permission
        // check and the listeners.
        Feed feed = ((DecoratedFeed) parent.getAdapter().getItem(position)).getFeed();
        EventListener<Long> eventListener = null;
        ActionListener<FeedData> actionListener = null;

        // Inside GlobalSearchFragment2 the global controller's listeners apply, elsewhere the
        // favorites controller's. A missing controller leaves both listeners null.
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof GlobalSearchFragment2) {
            if (globalSearchController != null) {
                eventListener = globalSearchController
                        .getMessageHistoryBeyondPermissionEventListener();
                actionListener = globalSearchController.getOpenFeedActionListener();
            }
        } else {
            if (myFavoritesController != null) {
                eventListener = myFavoritesController
                        .getMessageHistoryBeyondPermissionEventListener();
                actionListener = myFavoritesController.getOpenFeedActionListener();
            }
        }

        // FeedUtils decides, given the possibly null event listener, whether the feed is beyond
        // permission. Such a feed is not opened.
        if (!FeedUtils.isBeyondPermission(feed, eventListener)) {
            // An open-feed listener takes precedence over the presenter. It receives a chat
            // wrapping the board's user binder, or null when none is found, plus the feed item id.
            if (actionListener != null) {
                Board userBinder = UserBinderUtils.getUserBinder(feed.getBoardId());
                actionListener.onAction(view,
                        new FeedData(userBinder == null ? null : new ChatImpl(userBinder),
                                feed.getItemId()));
            } else if (getActivity() instanceof BaseActivity && presenter != null) {
                presenter.jumpToFeed(feed);
            }
        }
    }

    /**
     * Updates the adapter row first, then asks the presenter to unfavorite the raw feed. feed must
     * be non-null whenever a presenter exists, since getFeed is called on it.
     */
    private void updateFeed(DecoratedFeed feed) {
        if (feedAdapter != null) {
            feedAdapter.updateFeed(feed);
            feedAdapter.notifyDataSetChanged();
        }
        if (presenter != null) {
            presenter.removeFeed(feed.getFeed());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing ends the presenter's feed subscription. Nulling it turns the later
        // null-guarded presenter calls in this class into no-ops.
        if (presenter != null) {
            presenter.release();
            presenter = null;
        }
    }

}

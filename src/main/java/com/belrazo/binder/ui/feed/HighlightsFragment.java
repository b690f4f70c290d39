/*
 * Hosts the bookmarked-feed list, with swipe-to-refresh, an empty view and a HighlightsAdapter. It
 * serves both as the view the presenter drives and as the row listener the adapter hands to each
 * holder. A row tap first checks the adapter's id cache: a cached feed is treated as deleted and
 * raises an alert whose dismissal reloads the list. Any other feed goes to the presenter to open
 * its flow or remove its bookmark. The presenter answers with navigation callbacks, which read the
 * showKeyboard value stored by the latest tap. A FlowController is created on the first play and
 * stopped on pause, reload and destroy.
 */
package com.belrazo.binder.ui.feed;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.flow.FlowController;
import com.belrazo.binder.ui.flow.todo2.TodoDetailFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.EmptyRecyclerView;
import com.belrazo.util.Log;

import java.util.List;

import org.parceler.Parcels;

public class HighlightsFragment extends BaseFragment3<HighlightsPresenter> implements FlowController.FlowListener, BookmarkListView, BaseFeedViewHolder.FeedItemListener {
    private static final String TAG = HighlightsFragment.class.getSimpleName();

    private HighlightsAdapter adapter;
    private EmptyRecyclerView recyclerView;
    private FlowController flowController;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Set by every onReply and read later by showFlow and showFeedItem, so it holds the value from
     * the most recent tap.
     */
    boolean showKeyboard = true;

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.stopRefreshing();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (flowController != null) {
            // Playback stops here, but the controller is kept for reuse; onDestroy stops it and
            // drops it.
            flowController.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (flowController != null) {
            flowController.stop();
            flowController = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new BookmarkListPresenter();
        // The presenter's argument type is Void, so null is the only value it can take.
        presenter.init(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bookmarks, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        adapter = new HighlightsAdapter(getActivity());
        // The listener is set before setAdapter, so the first holders created already carry it.
        adapter.setListener(this);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        refreshLayout = view.findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        refreshLayout.setColorSchemeResources(R.color.light_blue, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_purple);
        View emptyView = view.findViewById(R.id.bookMark_empty);
        recyclerView.setEmptyView(emptyView);
        if (presenter != null) {
            // Attaching comes last, once the adapter and refresh layout exist for the presenter's
            // callbacks to update.
            presenter.attachView(this);
        }
    }

    /**
     * Jumps to the top, empties the list, which also refreshes it, asks the presenter for fresh
     * feeds and halts playback. The refresh spinner is cleared later through stopRefreshing.
     */
    public void reload() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
        if (adapter != null) {
            adapter.clearItems();
        }
        if (presenter != null) {
            presenter.loadFeeds();
        }
        if (flowController != null) {
            flowController.stop();
        }
    }

    @Override
    public void stopRefreshing() {
        // This is skipped once the fragment has lost its activity.
        if (getActivity() != null && refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onAdded(List<Feed> feed) {
        if (adapter != null) {
            // The whole list is replaced; setItems sorts it newest first and refreshes.
            adapter.setItems(DecoratedFeed.wrapFeeds(feed));
        }
    }

    @Override
    public void showBookmarksWithFlag(List<Feed> feed, boolean forceDelete) {
        Log.i(TAG, "notifyItemsDeleted");
        if (adapter != null) {
            // With forceDelete, each feed is removed and then one sortItems refreshes the list
            // once; a null or empty list causes no refresh. Without it, the feeds are only marked
            // as deleted, so their rows stay but taps raise the deleted alert.
            if (forceDelete) {
                if (feed != null && !feed.isEmpty()) {
                    for (Feed r : feed) {
                        adapter.removeFeed(r);
                    }
                    adapter.sortItems();
                }
            } else {
                adapter.cacheFeeds(feed);
            }
        }
    }

    @Override
    public void onUpdated(List<Feed> feed) {
        Log.i(TAG, "notifyItemsCreated");
    }

    @Override
    public void onDeleted(List<Feed> feed) {
        Log.i(TAG, "notifyItemsUpdated");
        if (adapter != null) {
            // Only redraws the current rows; the list itself is not changed here.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onReply(View view, Feed feed, boolean showKeyboard) {
        Log.i(TAG, "onReplyClick feed = {}", feed);
        this.showKeyboard = showKeyboard;
        if (adapter != null) {
            // Deleted feeds get the alert with needRemove false, so dismissing it only reloads.
            if (adapter.isCached(feed)) {
                showDeletedDialog(feed, false);
            } else if (presenter != null) {
                presenter.openFlow(feed);
            }
        }
    }

    @Override
    public void onDismiss(View view, Feed feed) {
        if (adapter != null) {
            // This is the same deleted check as in onReply; only live feeds reach removeBookmark.
            if (adapter.isCached(feed)) {
                showDeletedDialog(feed, false);
            } else if (presenter != null) {
                presenter.removeBookmark(feed);
            }
        }
    }

    @Override
    public void onBinderNameClick(View view, Feed feed) {
        Log.i(TAG, "onBinderClick feed = {}", feed);
        if (presenter != null) {
            presenter.openBinder(feed);
        }
    }

    @Override
    public void onReplyClick(View view, Feed feed, boolean showKeyboard) {
        Log.i(TAG, "onItemClick feed = {}", feed);
        onReply(view, feed, showKeyboard);
    }

    @Override
    public void onPlay(View view, DecoratedFeed feed) {
        if (flowController == null) {
            // The controller is created on first play, with this fragment as its listener.
            ensureController();
        }
        if (flowController != null) {
            flowController.playFeed(feed);
        }
    }

    @Override
    public void onPlayCompleted(DecoratedFeed feed) {
        Log.i(TAG, "onPlayCompleted: feed={}");
    }

    private void ensureController() {
        if (flowController == null) {
            this.flowController = new FlowController(this);
        }
    }

    @Override
    public void showBinder(Board binder, Feed feed) {
        Log.i(TAG, "openBinder feed = {}", feed);
        // The binder is only null-checked; navigation uses the feed's own board id.
        if (binder != null) {
            ActivityNavigator.navigateToSearchResult(getActivity(), null, feed.getBoardId(), 0, feed, null);
        }
    }

    @Override
    public void showFlow(Flow flow) {
        Log.i(TAG, "openFlow flow = {}", flow);
        ActivityNavigator.navigateToFlowDetailWithOptions(getContext(), flow, showKeyboard, false, true);
    }

    @Override
    public void showFeedItem(TodoItem2 todo) {
        Log.i(TAG, "openTodoDetail todo = {}", todo);
        BinderTodoVO vo = new BinderTodoVO();
        vo.fromEntity(todo);
        Bundle args = new Bundle();
        args.putBoolean("arg_flow_detail_show_keyboard", showKeyboard);
        args.putParcelable("BinderTodoVO", Parcels.wrap(vo));
        args.putBoolean("arg_flow_detail_show_binder_name", true);
        args.putBoolean("extra_need_clear_focus_for_edittext", true);
        ActivityUtils.startFragmentActivity(getActivity(), ActivityNavigator.getActivityClass(8), TodoDetailFragment.class.getName(), args, TodoDetailFragment.TAG);
    }

    @Override
    public void showDeletedDialog(Feed feed, boolean needRemove) {
        MXAlertDialog.showMessageAlert(getContext(), getString(R.string.This_item_has_been_deleted),
                new MXAlertDialog.AlertListener() {
                    @Override
                    public void onCancel() {
                        // Both callers in this class pass needRemove false, so their dismissals
                        // only reload; a true value also removes the bookmark first.
                        if (needRemove && presenter != null) {
                            presenter.removeBookmark(feed);
                        }
                        reload();
                    }
                });
    }

    @Override
    public void updateFeedItem(DecoratedFeed feed) {
        if (recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager line = (LinearLayoutManager) layoutManager;
                // The rebind only happens when the item is on screen. The child index is the
                // adapter position minus the first visible position: item 7 with first visible 5
                // is child 2. Only flowDetails is rebound, not the whole row.
                int first = line.findFirstVisibleItemPosition();
                int end = line.findLastVisibleItemPosition();
                int index = adapter.indexOf(feed);
                if (index >= 0 && index >= first && index <= end) {
                    View view = recyclerView.getChildAt(index - first);
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                    BaseFeedViewHolder itemHolder = (BaseFeedViewHolder) holder;
                    if (itemHolder != null) {
                        itemHolder.flowDetails.bind(feed);
                    }
                }
            }
        }
    }

}

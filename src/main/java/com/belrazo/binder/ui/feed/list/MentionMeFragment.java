/*
 * A fragment that lists mention feeds in a RecyclerView, with swipe-to-refresh and a "new
 * activities" bubble that also triggers a refresh. A MentionFeedPresenter is created and started
 * in onCreate, attached in onViewCreated once the adapter exists, and released in onDestroy. A
 * refresh scrolls to the top, empties the adapter, asks the presenter to reload and hides the
 * bubble. The presenter answers through replaceFeeds, addFeeds, updateFeeds and hideLoading. Row
 * actions reach the fragment through the holder listener. They go to the presenter, except for
 * feeds indexed in the adapter, which get the deleted-item alert followed by a refresh.
 */
package com.belrazo.binder.ui.feed.list;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.flow.todo2.TodoDetailFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.widget.EmptyRecyclerView;
import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;

import org.parceler.Parcels;

public class MentionMeFragment extends BaseFragment3<FeedListPresenter> implements View.OnClickListener, MentionFeedView, MentionFeedViewHolder.FeedActionListener {

    private static final String TAG = MentionMeFragment.class.getSimpleName();
    private EmptyRecyclerView recyclerView;

    private SwipeRefreshLayout refreshLayout;

    private FeedListAdapter feedAdapter;

    private LinearLayout newActivitiesLayout;
    boolean keyboardShown = true;

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.stopRefresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter exists and is started before any view exists. It only gets this fragment
        // as its view later, in onViewCreated.
        presenter = new MentionFeedPresenter();
        presenter.start(null);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.release();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mention_me, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter and its listener are set up before attachView at the end of this method, so
        // presenter callbacks such as replaceFeeds find an adapter in place.
        feedAdapter = new FeedListAdapter();
        feedAdapter.setListener(this);

        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(feedAdapter);


        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFeeds();
            }
        });

        refreshLayout.setColorSchemeResources(R.color.light_blue,
                R.color.holo_green_light, R.color.holo_orange_light, R.color.holo_purple);


        View emptyView = view.findViewById(R.id.empty);
        recyclerView.setEmptyView(emptyView);
        newActivitiesLayout = (LinearLayout) view.findViewById(R.id.new_activities_layout);
        newActivitiesLayout.setOnClickListener(this);
        // The cast requires the bubble layout's background to be a GradientDrawable. Any other
        // drawable type throws a ClassCastException.
        GradientDrawable background = (GradientDrawable) newActivitiesLayout.getBackground();
        // When the chat bubble branding flag is on, the bubble takes the branding colour.
        // Otherwise it takes the default primary colour.
        int bubbleColor = FeatureFlags.getInstance().isEnabled(R.bool.enable_chat_bubble_branding) ?
                BrandingManager.getInstance().getBrandingColor() :
                BinderAppDelegate.getColor(R.color.def_primary_color);
        background.setColor(bubbleColor);

        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Scrolling to the top and clearing the adapter come before the presenter reload, so stale
     * rows are not shown while the new data loads. The bubble is hidden because the list is being
     * reloaded anyway.
     */
    public void refreshFeeds() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }

        if (feedAdapter != null) {
            feedAdapter.clearFeeds();
        }

        if (presenter != null) {
            presenter.refresh();
        }
        MentionMeFragment.this.setHighlightsVisible(false);

    }

    @Override
    public void replaceFeeds(List<Feed> listData) {
        if (this.feedAdapter != null) {
            this.feedAdapter.setFeeds(listData);
        }
    }

    @Override
    public void hideLoading() {
        if (getActivity() == null) {
            // User has left the screen! We need not update anything!
            return;
        }
        if (this.refreshLayout != null) {
            this.refreshLayout.setRefreshing(false);
        }
    }


    @Override
    public void onReplyOrComment(View v, Feed feed, boolean showKeyboard) {
        keyboardShown = showKeyboard;
        if (feedAdapter != null) {
            if (feedAdapter.containsFeed(feed)) {
                updateFeed(feed, false);
            } else if (presenter != null) {
                presenter.openFeed(feed);
            }
        }
    }

    @Override
    public void onDismiss(View v, Feed feed) {
        if (feedAdapter != null) {
            if (feedAdapter.containsFeed(feed)) {
                updateFeed(feed, false);
            } else if (presenter != null) {
                presenter.removeFeed(feed);
            }
        }
    }

    @Override
    public void onBinderNameClick(View v, Feed feed) {
        Log.i(TAG, "onBinderClick feed = {}", feed);
        if (presenter != null) {
            presenter.openBinder(feed);
        }
    }

    @Override
    public void addFeeds(List<Feed> items, boolean forceDelete) {
        Log.i(TAG, "notifyItemsDeleted");
        if (this.feedAdapter != null) {
            if (this.feedAdapter != null) {
                if (forceDelete) {
                    if (items != null && !items.isEmpty()) {
                        Iterator iterator = items.iterator();
                        while (iterator.hasNext()) {
                            Feed feed = (Feed) iterator.next();
                            this.feedAdapter.removeFeed(feed);
                        }

                        this.feedAdapter.sortAndRefresh();
                    }
                } else {
                    this.feedAdapter.indexFeeds(items);
                }
            }
        }
    }

    @Override
    public void removeFeedItems(List<Feed> items) {
        Log.i(TAG, "notifyItemsCreated");


    }

    @Override
    public void updateFeeds(List<Feed> items) {
        Log.i(TAG, "notifyItemsUpdated");
        if (this.feedAdapter != null) {
            this.feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void openFlow(Flow flow) {
        ActivityNavigator.navigateToFlowDetailWithOptions(getContext(), flow, keyboardShown, false, true);
    }

    @Override
    public void openBinderFeed(Board userBinder, Feed binderFeed) {
        if (userBinder != null) {
            // userBinder is checked only for null. Navigation itself uses the board id and the
            // feed from binderFeed.
            ActivityNavigator.navigateToSearchResult(getActivity(), null, binderFeed.getBoardId(), 0, binderFeed, null);
        }
    }

    @Override
    public void updateFeed(Feed feed, boolean needRemove) {
        MXAlertDialog.showMessageAlert(getContext(), getString(R.string.This_item_has_been_deleted),
                new MXAlertDialog.AlertListener() {
                    @Override
                    public void onCancel() {
                        if (needRemove && MentionMeFragment.this.presenter != null) {
                            MentionMeFragment.this.presenter.removeFeed(feed);
                        }
                        MentionMeFragment.this.refreshFeeds();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.new_activities_layout) {
            refreshFeeds();
        }

    }

    @Override
    public void setHighlightsVisible(boolean visible) {
        // A null bubble layout, before onViewCreated has run, is ignored in both branches.
        if (visible) {
            if (newActivitiesLayout != null)
                newActivitiesLayout.setVisibility(View.VISIBLE);
        } else {
            if (newActivitiesLayout != null)
                newActivitiesLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void openFlowItem(TodoItem2 todo) {
        BinderTodoVO vo = new BinderTodoVO();
        vo.fromEntity(todo);
        Bundle args = new Bundle();
        args.putBoolean("arg_flow_detail_show_keyboard", keyboardShown);
        args.putParcelable("BinderTodoVO", Parcels.wrap(vo));
        args.putBoolean("arg_flow_detail_show_binder_name", true);
        args.putBoolean("extra_need_clear_focus_for_edittext", true);
        ActivityUtils.startFragmentInActivity(getActivity(),
                ActivityNavigator.getActivityClass(8),
                TodoDetailFragment.class.getName(), args, TodoDetailFragment.TAG);

    }
}

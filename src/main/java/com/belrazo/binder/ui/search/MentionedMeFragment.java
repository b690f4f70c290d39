/*
 * Screen listing feeds that mention the user, grouped by day. onCreate reads the entity from the
 * arguments, hands it to a MentionedMePresenterImpl and looks up two controllers by name.
 * onViewCreated installs a DateGroupedFeedAdapter and attaches this fragment as the presenter's
 * view; the presenter then loads feeds and calls back showFeeds. The presenter is detached when
 * the view is destroyed and released with the fragment. A row click opens the feed through a
 * controller's listener when one exists and through openFeed otherwise, and a context menu item
 * removes a row from the adapter.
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
import android.widget.ExpandableListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.base.BaseListFragment;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.search.global.GlobalSearchFragment2;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.FeedUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.impl.GlobalSearchControllerImpl;
import com.belrazo.sdk.chat.impl.MentionsControllerImpl;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserBinderUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.parceler.Parcels;

public class MentionedMeFragment extends BaseListFragment implements View.OnClickListener,
		ExpandableListView.OnChildClickListener, ActionBarListenerProvider, MentionedMeView {

	protected MentionedMePresenter presenter;

	protected DateGroupedFeedAdapter adapter;

	protected MentionsControllerImpl mentionsController;
	protected GlobalSearchControllerImpl globalSearchController;

	/**
	 * True when the arguments held a user entity and false for a binder; openFeed uses it to
	 * choose between opening a search result and closing this screen with a bus event.
	 */
	private boolean isVoFeed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		presenter = new MentionedMePresenterImpl();

		Bundle bundle = super.getArguments();
		if (bundle != null) {
			// Only a UserObjectVO or a BinderObjectVO initializes the presenter; the binder path
			// passes a Board2, which the presenter loads with a different fetcher than other
			// entities.
			Object vo = Parcels.unwrap(bundle.getParcelable("entity"));
			if(vo instanceof UserObjectVO) {
				isVoFeed = true;
				presenter.initialize(((UserObjectVO)vo).toEntity());
			} else if (vo instanceof BinderObjectVO) {
				isVoFeed = false;
				Board2 binder = ((BinderObjectVO)vo).toEntity();
				presenter.initialize(binder);
			}

            // Both controllers are looked up by name and stay null when no arguments were passed;
            // onChildClick allows for either being null.
            mentionsController = (MentionsControllerImpl)ActionListenerManager.getInstance().getObject(null,
                    "MentionsController");

			globalSearchController = (GlobalSearchControllerImpl)ActionListenerManager.getInstance().getObject(null,
					"GlobalSearchController");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_mentioned_me_list, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The empty view is hidden at first so it does not show while feeds load; showFeeds makes
		// it visible once an empty result arrives.
		getListView().setEmptyView(view.findViewById(R.id.empty));

		adapter = new DateGroupedFeedAdapter();
		((ExpandableListView)getListView()).setAdapter(adapter);
		((ExpandableListView)getListView()).setGroupIndicator(null);
		((ExpandableListView)getListView()).setOnChildClickListener(this);
		((ExpandableListView)getListView()).setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Consuming the click stops the list from collapsing the day, so headers stay
				// expanded.
				return true;
			}
		});
		getListView().getEmptyView().setVisibility(View.GONE);

		// Attached last, after the adapter exists, because attaching starts the load whose result
		// goes to showFeeds.
		if (presenter != null) {
			presenter.attachView(this);
		}
	}

	@Override
	public void onDestroyView() {
		// Detaching before teardown lets a load that finishes later skip updating views that are
		// going away.
		if (presenter != null) {
			presenter.detachView();
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Releasing cleans up the feed loader, which exists only if onCreate initialized the
		// presenter.
		if (presenter != null) {
			presenter.release();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// This id matches the right-side text that configure sets to Close; it finishes the
		// hosting activity.
		if (id == R.id.btn_right_text) {
			ActivityUtils.finishActivity(getActivity());
		}
	}

	@Override
	public ActionBarListener getActionBarListener(boolean isRootView) {
		return new ActionBarListener() {
			@Override
			public void configure(ActionBarView actionbar) {
				actionbar.setTitle(R.string.Mentions);
				actionbar.hideLeftSwitcher();
				actionbar.setRightText(R.string.Close);
				actionbar.setHeaderbarBackgroundColor(BinderAppDelegate.getColor(R.color.search_action_bar_bg));
				actionbar.setTitleTextColor(Color.WHITE);
				actionbar.setRightButtonTextColor(Color.WHITE);
			}
		};
	}

	/**
	 * Adds a single Remove item with group 10 and id 100, the pair that onContextItemSelected
	 * checks for.
	 */
	private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menu.add(10,100,0,getString(R.string.Remove));
		}
	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int groupId = item.getGroupId();
		int itemId = item.getItemId();

		// Only the Remove item is handled here; every item, handled or not, still goes on to the
		// superclass.
		if (groupId == 10 && itemId == 100) {
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo();

			// The packed position from the menu info is split into the day index and the row index
			// within that day.
			int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int child = ExpandableListView.getPackedPositionChild(info.packedPosition);

			if (adapter != null) {
				Object obj = adapter.getChild(group, child);
				if (obj instanceof DecoratedFeed) {
					DecoratedFeed feed = (DecoratedFeed)obj;

					if (adapter != null) {
						// removeFeed does not notify, so the refresh follows it.
						adapter.removeFeed(feed);
						adapter.notifyDataSetChanged();
					}

					Feed feed2 = feed.getFeed();
				}
			}
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		Feed feed = ((DecoratedFeed)adapter.getChild(groupPosition, childPosition)).getFeed();

		EventListener<Long> eventListener = null;
		ActionListener<FeedData> actionListener = null;
		// Inside a GlobalSearchFragment2 both listeners come from the global search controller,
		// and otherwise from the mentions controller; a missing controller leaves both null.
		Fragment parentFragment = getParentFragment();
		if (parentFragment != null && parentFragment instanceof GlobalSearchFragment2) {
			if (globalSearchController != null) {
				eventListener = globalSearchController.getMessageHistoryBeyondPermissionEventListener();
				actionListener = globalSearchController.getOpenFeedActionListener();
			}
		} else {
			if (mentionsController != null) {
				eventListener = mentionsController.getMessageHistoryBeyondPermissionEventListener();
				actionListener = mentionsController.getOpenFeedActionListener();
			}
		}

		// When isBeyondPermission returns true, nothing opens and the click is reported as
		// unhandled.
		if (FeedUtils.isBeyondPermission(feed, eventListener)) {
			return false;
		}

		// With an open-feed listener, the feed is passed as FeedData, built from the user binder
		// for its board wrapped in a ChatImpl (or null when none is found) and the feed's item id.
		if (actionListener != null) {
			Board binder = UserBinderUtils.getUserBinder(feed.getBoardId());
			actionListener.onAction(v, new FeedData(binder == null ? null : new ChatImpl(binder), feed.getItemId()));
		} else {
			// Without a listener the feed opens only when hosted by a BaseActivity; the click
			// counts as handled either way.
			if (getActivity() instanceof BaseActivity) {
				openFeed(feed);
			}
		}

		return true;
	}

	@Override
	public void showFeeds(Map<Date, List<DecoratedFeed>> items, List<Date> groups) {
		if (adapter != null) {
			adapter.setFeeds(items, groups);
		}

		// The empty view follows the map: it is shown when the map is null or has no days, and
		// hidden otherwise.
		getListView().getEmptyView().setVisibility(items == null || items.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void openFeed(Feed feed) {
		FragmentActivity activity = getActivity();
		// User-entity screens open the feed's board as a search result; binder screens close
		// themselves and post the feed on the event bus with event code 128.
		if (isVoFeed) {
			Bundle extras = null;

			ActivityNavigator.navigateToSearchResult(activity, null,
					feed.getBoardId(), 0, feed, null);
		} else {
			closeActivity();
			BusEvent evt = new BusEvent(feed, 128);
			EventBus.getInstance().post(evt);
		}
	}

	private void closeActivity() {
		FragmentActivity activity = getActivity();
		// The keyboard is hidden before the activity is finished.
		ActivityUtils.hideKeyboard(activity);
		activity.finish();
	}
}

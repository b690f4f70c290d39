/*
 * Loads the mention feeds for one entity, groups them by calendar day and hands them to the view
 * newest first. initialize picks the loader and has to run before attachView, which shows progress
 * and starts a fetch. The callback wraps, groups and sorts the feeds, then calls showFeeds and
 * hides progress if a view is still attached. The map and date list are reused across fetches and
 * passed to the view by reference, so the adapter that receives them shares these collections.
 */
package com.belrazo.binder.ui.search;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MemberService;
import com.belrazo.binder.model.api.MentionFeedFetcher;
import com.belrazo.binder.model.api.MentionFeedManager;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MentionedMePresenterImpl implements MemberService.MemberListener, MentionedMePresenter {

	private static final String TAG = MentionedMePresenterImpl.class.getSimpleName();
	private MentionedMeView view;

	private MemberService feedLoader;

	private Map<Date, List<DecoratedFeed>> feedsByDate = new HashMap<>();
	private List<Date> dates = new ArrayList<>();
	private Comparator<Date> dateComparator;
	private Comparator<DecoratedFeed> feedComparator;

	@Override
	public void initialize(EntityBase entity) {
		// A Board2 entity gets a MentionFeedFetcher and anything else a MentionFeedManager;
		// release sets the loader back to null, so later attachView calls start no fetch.
		if (entity instanceof Board2) {
			feedLoader = new MentionFeedFetcher();
		} else {
			feedLoader = new MentionFeedManager();
		}
		feedLoader.addListener(entity, this);
	}

	@Override
	public void release() {
		if (feedLoader != null) {
			feedLoader.cleanup();
			feedLoader = null;
		}
	}

	@Override
	public void onItemsLoaded(List<Feed> feeds) {
	}

	private void groupFeeds(List<DecoratedFeed> feeds) {
		if (feeds == null) {
			Log.w(TAG, "prepareData(), no feeds!!");
			return;
		}

		// A null list returns before this point, leaving the previous grouping in place.
		dates.clear();
		feedsByDate.clear();

		for (DecoratedFeed feed : feeds) {
			long ts = feed.getFeed().getTimestamp();
			// Truncating at DAY_OF_MONTH zeroes the time of day in the local calendar, so feeds at
			// 09:10 and 14:35 on the same day map to one equal Date and share a header.
			Date date = org.apache.commons.lang3.time.DateUtils.truncate(new Date(ts), Calendar.DAY_OF_MONTH);
			// dates keeps first-seen order until it is sorted; the contains check relies on Date
			// equality by milliseconds.
			if (!dates.contains(date)) {
				dates.add(date);
			}

			List<DecoratedFeed> list = feedsByDate.get(date);
			if (list == null) {
				list = new ArrayList<>();
				feedsByDate.put(date, list);
			}
			list.add(feed);
		}
	}

	@Override
	public void onItemsUpdated(List<Feed> feeds) {
	}

	@Override
	public void onItemsRemoved(List<Feed> feeds) {
	}

	private void createComparators() {
		// Both comparators sort newest first: for timestamps 200 and 100 the feed comparator
		// returns -1, which places the feed at 200 ahead.
		dateComparator = new Comparator<Date>() {
			@Override
			public int compare(Date lhs, Date rhs) {
				return rhs.compareTo(lhs);
			}
		};

		feedComparator = new Comparator<DecoratedFeed>() {
			@Override
			public int compare(DecoratedFeed lhs, DecoratedFeed rhs) {
				Feed feed1 = lhs.getFeed();
				Feed feed2 = rhs.getFeed();

				long time1 = feed1.getTimestamp();
				long time2 = feed2.getTimestamp();

				return time1 > time2 ? -1 : (time1 < time2 ? 1 : 0);
			}
		};
	}

	@Override
	public void attachView(MentionedMeView view) {
		this.view = view;

		createComparators();
		if (this.view != null) {
			this.view.showProgress();
		}
		if (feedLoader != null) {
			feedLoader.fetchItems(new Callbacks.Callback<List<Feed>>() {
				@Override
				public void onCompleted(List<Feed> response) {
					handleFeeds(response);
				}

				private void handleFeeds(List<Feed> response) {
					List<DecoratedFeed> feeds = DecoratedFeed.wrapFeeds(response);

					// Caching is enabled on each feed only while grouping and sorting call
					// getTimestamp, and it is turned off again before the feeds are shown.
					for (DecoratedFeed feed : feeds) {
						feed.getFeed().setCacheEnabled(true);
					}

					groupFeeds(feeds);
					Collections.sort(dates, dateComparator);

					Collection<List<DecoratedFeed>> lists = feedsByDate.values();
					for (List<DecoratedFeed> list : lists) {
						Collections.sort(list, feedComparator);
					}

					for (DecoratedFeed feed : feeds) {
						feed.getFeed().setCacheEnabled(false);
					}

					if (MentionedMePresenterImpl.this.view != null) {
						MentionedMePresenterImpl.this.view.showFeeds(feedsByDate, dates);
						MentionedMePresenterImpl.this.view.hideProgress();
					}
				}

				@Override
				public void onError(int errorCode, String message) {
					Log.e(TAG,	"errorCode={}, message={}", errorCode, message);
					if (MentionedMePresenterImpl.this.view != null) {
						MentionedMePresenterImpl.this.view.hideProgress();
					}
				}
			});
		}
	}

	@Override
	public void detachView() {
		// Load callbacks check for a null view and skip UI updates once detached.
		view = null;
	}
}

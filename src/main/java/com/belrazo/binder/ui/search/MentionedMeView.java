/*
 * View side of the mentions screen: receives the feed lists for each day and the order of the day
 * headers.
 */
package com.belrazo.binder.ui.search;

import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.vo.DecoratedFeed;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface MentionedMeView extends BaseView {

	void showFeeds(Map<Date, List<DecoratedFeed>> items, List<Date> groups);
}

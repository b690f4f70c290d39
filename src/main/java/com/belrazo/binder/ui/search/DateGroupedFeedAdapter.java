/*
 * Shows feeds in an expandable list with one header per day and that day's feeds as rows beneath
 * it. setFeeds takes an ordered list of day dates, which sets the header order, and a map from
 * each date to its feeds, and keeps both references as given. Every getter goes through the date
 * at a group position to reach the rows. Headers expand themselves as they are drawn, and rows
 * reuse a view holder kept in the view's tag. removeFeed edits the same collections in place and
 * leaves the refresh to the caller.
 */
package com.belrazo.binder.ui.search;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.feature.FeatureFlags;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.FeedHelper;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DateGroupedFeedAdapter extends BaseExpandableListAdapter {

	/**
	 * Header order; each entry is also the key that getChildrenCount, getChild and removeFeed use
	 * to find its rows in feedsByDate.
	 */
	private List<Date> groups;
	private Map<Date, List<DecoratedFeed>> feedsByDate;
	/**
	 * Shared by all instances; it formats a header as year, month and day digits joined by
	 * hyphens.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	public int getGroupCount() {
		return groups == null ? 0 : groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int count = 0;

		// Null collections, a null date, or a date with no entry in the map all count as zero
		// rows.
		if (groups != null && feedsByDate != null) {
			Date group = groups.get(groupPosition);
			if (group != null) {
				List<DecoratedFeed> children = feedsByDate.get(group);
				if (children != null) {
					count = children.size();
				}
			}
		}
		return count;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups == null ?  null : groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object o = null;
		if (groups == null || feedsByDate == null) {
			return null;
		}

		Date group = groups.get(groupPosition);
		if (group != null) {
			List<DecoratedFeed> children = feedsByDate.get(group);
			if (children != null) {
				o = children.get(childPosition);
			}
		}
		return o;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are just positions, and hasStableIds returns false, so the list does not treat
		// these ids as tied to particular items across data changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if(convertView == null) {
			// The root of the inflated layout is cast straight to TextView below, so that layout's
			// root has to be a TextView.
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mentioned_me_section_view, null);
		}
		Date group = (Date)getGroup(groupPosition);
		if(group != null) {
			((TextView)convertView).setText(dateFormat.format(group));
		}

		// Every header expands itself each time it is drawn; because the fragment also consumes
		// group clicks, no day can stay collapsed.
		ExpandableListView mExpandableListView = (ExpandableListView) parent;
		mExpandableListView.expandGroup(groupPosition);

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// The row's views are looked up once per inflated row and kept in the tag, so recycled
		// rows skip findViewById.
		if(convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_mentioned_me, null);
			FeedViewHolder holder = new FeedViewHolder();
			holder.avatar = (MXAvatarImageView) convertView.findViewById(R.id.avatar);
			holder.title = ((TextView) convertView.findViewById(R.id.title));
			holder.content = ((TextView) convertView.findViewById(R.id.content));
			convertView.setTag(holder);
		}
		FeedViewHolder holder = (FeedViewHolder) convertView.getTag();

		DecoratedFeed feed = (DecoratedFeed)getChild(groupPosition, childPosition);

		if(feed != null) {
			bindAvatar(holder, feed);

			Feed f = feed.getFeed();
			if (f != null) {
				Message2 feedComment = FeedHelper.getFeedComment(f);
				String text = feedComment == null ? null : feedComment.getText();
				// An empty string stands in for a missing comment so a recycled row does not keep
				// the previous feed's text.
				if(text == null) text = "";

				holder.content.setText(text);

				if(holder.title != null) {
					// The title reads actor, time of day and feed title, separated by bullets
					// padded with two spaces; the time flags combine the user's time-format flag
					// with showing the time and capitalised AM/PM.
					String title = String.format("%s  \u2022  %s  \u2022  %s", FeedHelper.getActorName(f),
                            DateUtils.formatDateTime(parent.getContext(), f.getTimestamp(),
                                    KeyboardUtils.getTimeFormatFlag(parent.getContext()) | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM),
                            BinderUtils.getFeedTitle(f));
					holder.title.setText(title);
				}
			}
		}

		return convertView;
	}

	private void bindAvatar(FeedViewHolder holder, DecoratedFeed feed) {
		if (holder.avatar != null) {
            holder.avatar.setTag(feed);

            Feed f = feed.getFeed();
            Member user = f == null ? null : f.getActor();

            // With no actor the path stays null and the initials are taken from a null member.
            String path = null;
            if (user != null) {
                path = user.getPicture();
            }
            holder.avatar.setAvatarFromPath(path, NameUtils.getInitials(user));

			// The presence dot is changed only when there is an actor; it shows when the actor is
			// online and the presence feature flag is on.
			if (user != null) {
				boolean showIndicator = user.isOnline() && FeatureFlags.isPresenceEnabled();

				holder.avatar.setIndicatorVisible(showIndicator);
			}
        }
	}

	public static class FeedViewHolder {
		public MXAvatarImageView avatar;
		public TextView title;
		public TextView content;
    }

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Drops the feed from every day's list that holds it (matched with List.remove) and removes
	 * any day whose list becomes empty from both the map and the order. The iterator's remove
	 * keeps the loop valid while a date is dropped. No notification is sent, so callers refresh
	 * afterwards. Example: a day holding one feed loses both its row and its header.
	 */
	public void removeFeed(DecoratedFeed feed) {
		if (feedsByDate != null && groups != null) {
			for (Iterator<Date> itor = groups.iterator(); itor.hasNext(); ) {
				Date group = itor.next();
				if (group != null) {
					List<DecoratedFeed> children = feedsByDate.get(group);
					if (children != null) {
						boolean removed = children.remove(feed);
						if (removed && children.isEmpty()) {
							feedsByDate.remove(group);
							itor.remove();
						}
					}
				}
			}
		}
	}

	/**
	 * Null arguments become empty collections so every count simply reports zero; non-null
	 * collections are stored by reference, not copied.
	 */
	public void setFeeds(Map<Date, List<DecoratedFeed>> items, List<Date> groups) {
		feedsByDate = items;
		if (feedsByDate == null) {
			feedsByDate = new HashMap<Date, List<DecoratedFeed>>();
		}
		this.groups = groups;
		if (this.groups == null) {
			this.groups = new ArrayList<Date>();
		}
		super.notifyDataSetChanged();
	}
}

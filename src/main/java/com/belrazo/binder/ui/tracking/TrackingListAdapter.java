/*
 * RecyclerView adapter for the tracking list. getItemViewType maps each UserFlow's base-object
 * type to a view type, and createItemViewHolder builds the matching tracking holder, each with its
 * own FeedAdapter, and points every row's click listeners back at this adapter. bindItemViewHolder
 * caches the base object and attaches the flow's binder before binding. An optional footer row
 * follows the flows. Clicks become calls on the UserFlowPresenter, except that dismiss and reply
 * on a bookmarked flow show an error through the footer helper.
 */
package com.belrazo.binder.ui.tracking;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.ui.flow.FeedAdapter;
import com.belrazo.binder.ui.highlights.BinderCache;
import com.belrazo.binder.ui.highlights.EmptyStateHolder;
import com.belrazo.binder.ui.flow.TodoViewHolder;
import com.belrazo.binder.ui.widget.ItemViewHolder;
import com.belrazo.util.Log;

import java.util.List;
import java.util.Map;

public class TrackingListAdapter extends RecyclerView.Adapter implements TrackingViewHolder.BinderNameClickListener,
        TrackingViewHolder.BookmarkClickListener,
        TrackingViewHolder.ActivityListener,
        TrackingViewHolder.DismissClickListener,
        TrackingViewHolder.StatusListener,
        TrackingViewHolder.ReplyClickListener {
    private static final String TAG = TrackingListAdapter.class.getSimpleName();
    /**
     * Backing rows. getItemCount and getItem dereference it, so it must be non-null before the
     * list is laid out.
     */
    private List<UserFlow> flows;
    private BinderCache binderProvider;
    /**
     * Cache of base objects keyed by UserFlow item id, filled lazily in bindItemViewHolder.
     */
    private Map<String, EntityBase> itemInfoMap;
    /**
     * Keys are UserFlow item ids; membership alone decides isBookmarked.
     */
    private Map<String, UserFlow> bookmarkedKeys;
    /**
     * Receives dismiss, open, bookmark-toggle and open-binder requests; when null those clicks are
     * only logged.
     */
    private UserFlowPresenter listener;
    private FeedAdapter.FeedActionListener callback;
    /**
     * When true, one extra footer row follows the flows, but only if there is at least one flow.
     */
    private boolean hasFooter;
    private UserFlowView footerHelper;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * Example: with three flows and a footer, getItemCount is 4 and position 3 returns null; any
     * other position indexes flows directly.
     */
    public UserFlow getItem(int position) {
        if (hasFooter && position == getItemCount() - 1) { //the last item is footer.
            return null;
        }
        return flows.get(position);
    }

    /**
     * viewType must come from getItemViewType. 7 builds the footer, while 3, -1 and unlisted
     * values fall to the default generic holder.
     */
    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder vh = null;
        FeedAdapter adapter = null;

        // 7: footer
        if (viewType == 7) {
            vh = createFooterViewHolder(parent);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_tracking_list_item_common, parent, false);
            adapter = new FeedAdapter(callback, true);
            switch (viewType) {
                case 0:
                    Log.i(TAG, "onCreateViewHolder: ITEM_VIEW_TYPE_COMMENT");
                    vh = new CommentViewHolder(this, parent.getContext(), view, adapter);
                    break;
                case 1:
                    Log.i(TAG, "onCreateViewHolder: ITEM_VIEW_TYPE_PAGE");
                    vh = new PageViewHolder(this, parent.getContext(), view, adapter);
                    break;
                case 2:
                    Log.i(TAG, "onCreateViewHolder: ITEM_VIEW_TYPE_FILE");
                    vh = new FileViewHolder(this, parent.getContext(), view, adapter);
                    break;
                case 5:
                    Log.i(TAG, "onCreateViewHolder: ITEM_VIEW_TYPE_SIGNATURE");
                    vh = new SignatureViewHolder(this, parent.getContext(), view, adapter, callback);
                    break;
                case 6:
                    Log.i(TAG, "onCreateViewHolder: ITEM_VIEW_TYPE_PAGE_POSITION");
                    vh = new PagePositionViewHolder(this, parent.getContext(), view, adapter, callback);
                    break;
                default:
                    vh = new TrackingViewHolder<TodoViewHolder>(this, view, 0, adapter);
                    break;
            }
            // The cast is valid because every non-footer branch builds a TrackingViewHolder; all
            // six click listeners point back at this adapter.
            if (vh != null) {
                final TrackingViewHolder vhAct = (TrackingViewHolder) vh;
                vhAct.setDismissListener(this);
                vhAct.setReplyListener(this);
                vhAct.setBinderNameClickListener(this);
                vhAct.setBookmarkClickListener(this);
                vhAct.setStatusListener(this);
                vhAct.setActivityListener(this);
            }
        }
        return vh;
    }

    @Override
    public void onDismissClick(View v, UserFlow userFlow) {
        Log.i(TAG, "onDismissClick");
        // Bookmarked flows are not dismissed; the footer helper shows an error instead, and
        // nothing happens if it is null.
        if (isBookmarked(userFlow)) {
            if (footerHelper != null) {
                footerHelper.showError();
            }
        } else if (listener != null) {
            listener.dismissUserFlow(userFlow);
        }
    }

    @Override
    public void onReplyClick(View v, UserFlow userFlow, boolean isShowKeyboard) {
        Log.i(TAG, "onReplyClick");
        // Reply goes through the same bookmark check, so a bookmarked flow gets only the error and
        // is never opened from here.
        if (isBookmarked(userFlow)) {
            if (footerHelper != null) {
                footerHelper.showError();
            }
        } else if (listener != null) {
            listener.openUserFlow(userFlow, isShowKeyboard);
        }
    }

    @Override
    public void onBookmarkClick(View v, UserFlow userFlow) {
        Log.i(TAG, "onBookmarkClick");
        if (listener != null) {
            listener.toggleBookmark(userFlow);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The footer test comes first because that position has no entry in flows.
        if (hasFooter && position == getItemCount() - 1) { //the last item is footer.
            return 7;
        }

        UserFlow userFlow = flows.get(position);
        Flow flow = userFlow.getFlow();
        // A missing flow yields -1, which bindItemViewHolder handles by calling setLoading(true).
        if (flow == null) {
            Log.e(TAG, "getItemViewType: no binder flow object!");
            return -1;
        }

        // pure todo flow
        if (flow.isPureFlowTodo()) {
            return 3;
        }

        int objectType = flow.getBaseObjectType();
        // Example: a flow whose base-object type is 70 gets view type 2 and a FileViewHolder; a
        // type not listed here gets -1.
        switch (objectType) {
            case 10: // message -> comment
                return 0;
            case 20: // page
                return 1;
            case 70: // file
                return 2;
            case 50: // signature
                return 5;
            case 30: // page position
                return 6;
        }

        return -1;
    }

    /**
     * Type -1 rows only show a loading state. Bookmarked flows are bound like any other flow.
     */
    public void bindItemViewHolder(ItemViewHolder holder, int position) {
        if (getItemViewType(position) == -1) {
            ((TrackingViewHolder<TodoViewHolder>) holder).setLoading(true);
        } else if (getItemViewType(position) == 7) {
            final EmptyStateHolder emptyStateHolder = (EmptyStateHolder) holder;
            emptyStateHolder.bind(position);
        } else {
            final UserFlow item = getItem(position);
            if (item != null) {
                // The cache is checked first. On a miss, the flow's base object is stored under
                // the item id, so later binds of the same item hit the map.
                EntityBase baseObject = itemInfoMap.get(item.getItemId());
                if (baseObject == null) {
                    Flow userFlow = item.getFlow();
                    if (userFlow != null) {
                        baseObject = userFlow.getBaseObject();
                        itemInfoMap.put(item.getItemId(), baseObject);
                    }
                }
                // The binder stays null without a BinderCache; it is set on the holder before
                // bind(position) runs.
                Board userBinder = null;
                if (binderProvider != null) {
                    userBinder = binderProvider.findBinder(item.getFlowBoardId());
                }
                ((TrackingViewHolder<TodoViewHolder>) holder).setUserBinder(userBinder);
                holder.bind(position);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Example: 5 flows with a footer give 6; 0 flows give 0 whether or not the footer is on,
        // so an empty list shows no footer row.
        int count = flows.size();
        if (count == 0) {
            if (hasFooter) {
                count = 0;
            }
        } else {
            if (hasFooter) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void onBinderNameClick(View v, UserFlow userFlow) {
        if (listener != null) {
            listener.openBinder(userFlow);
        }
    }

    public boolean isBookmarked(UserFlow item) {
        // A null item counts as not bookmarked.
        return item != null ? bookmarkedKeys.containsKey(item.getItemId()) : false;
    }

    protected ItemViewHolder createFooterViewHolder(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_highlights_footer, parent, false);
        return new EmptyStateHolder(view, this, 0);
    }
}

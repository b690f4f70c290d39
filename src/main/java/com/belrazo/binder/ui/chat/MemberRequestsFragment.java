/*
 * Shows a binder's member requests as a list and lets the user approve or deny them, either one
 * row at a time or all at once from a popup menu. onCreate builds the presenter and hands it the
 * UserBinderVO argument. onViewCreated sets up the adapter and then attaches the fragment, so the
 * presenter can push feeds into the list through showPendingRequests, addFeeds and refreshFeeds.
 * Row buttons and the menu actions collect Feed objects and pass them back to the presenter, which
 * changes their status. The action bar's left text closes the screen and its right image opens the
 * bulk menu.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.branding.widget.BrandingButton;
import com.belrazo.binder.ui.common.ObjectListAdapter;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.FeedHelper;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.parceler.Parcels;

public class MemberRequestsFragment extends BaseFragment3<MemberRequestsPresenter> implements
        View.OnClickListener, ActionBarListenerProvider, MemberRequestsView {

    /**
     * Null until onViewCreated; every view callback checks it, so feeds that arrive before the
     * list exists are ignored.
     */
    private FeedAdapter adapter;
    private ListView listView;
    /**
     * Binder title passed into the row texts as a format argument; it is never null after
     * onCreate.
     */
    private String binderName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new MemberRequestsPresenterImpl();

        // The argument bundle may be missing or may lack the wrapped VO; in either case
        // presenter.init is skipped.
        UserBinderVO data = null;
        if (super.getArguments() != null) {
            data = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        }
        if (data != null) {
            presenter.init(data);
        }

        // Read after init so the title comes from the binder the presenter built from the
        // argument; the empty-string fallback keeps a null out of the formatted row texts.
        binderName = BinderUtils.getBinderTitle(presenter.getBinder());
        if (binderName == null) {
            binderName = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_member_requests, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(android.R.id.list);
        // The adapter must exist before attachView, because attaching starts the pending-invite
        // subscription, whose result goes to showPendingRequests, and that method ignores results
        // while the adapter is null.
        adapter = new FeedAdapter(getContext());
        listView.setAdapter(adapter);

        presenter.attachView(this);
    }


    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.FR_Member_Requests);
                actionbar.setLeftText(R.string.Back);
                actionbar.setRightImage(R.drawable.button_more);
            }
        };
    }

    @Override
    public synchronized void showPendingRequests(List<Feed> binderFeeds) {
        // Replaces rather than appends: the adapter is cleared and then refilled from this list,
        // keeping only feeds at status 10. A null list leaves the current rows in place.
        if (adapter != null && binderFeeds != null) {
            adapter.clear();
            for (Feed feed : binderFeeds) {
                // only show pending ones.
                if (feed.getStatus() == 10)
                    adapter.add(feed);
            }
        }
    }

    @Override
    public synchronized void addFeeds(List<Feed> binderFeeds) {
        if (adapter != null) {
            // Appends every given feed without the status filter that showPendingRequests applies.
            adapter.addAll(binderFeeds);
        }
    }

    @Override
    public void close() {
        ActivityUtils.closeActivity(getActivity());
    }

    @Override
    public synchronized void refreshFeeds(List<Feed> binderFeeds) {
        if (adapter != null) {
            // The list argument is not read; the adapter redraws its existing rows from the Feed
            // objects it already holds.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The left text button closes the screen; the right image button opens the approve-all and
        // deny-all menu anchored to that button.
        if (id == R.id.btn_left_text) {
            close();
        } else if (id == R.id.btn_right_image) {
            showMenu(v);
        }
    }

    private void showMenu(View view) {
        PopupMenu menu = new PopupMenu(getContext(), view);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                switch (id) {
                    case 0:
                        approveAll();
                        break;
                    case 1:
                        denyAll();
                        break;
                    default:
                        break;
                }
                // Returning false reports the menu click as not consumed; any item id other than 0
                // or 1 does nothing.
                return false;
            }
        });
        // The arguments are group id, item id, order and title; item id 0 maps to approve all and
        // 1 maps to deny all in the listener above.
        menu.getMenu().add(0, 0, 0, R.string.FR_Approve_All);
        menu.getMenu().add(0, 1, 0, R.string.FR_Deny_All);
        menu.show();
    }


    /**
     * Collects only the rows still at status 10 and skips rows at any other status, then hands the
     * list to the presenter, which denies each feed separately. An empty adapter sends an empty
     * list.
     */
    private synchronized void denyAll() {
        List<Feed> feeds = new ArrayList<Feed>();
        if (adapter != null) {
            int total = adapter.getCount();
            for (int i = 0; i < total; i++) {
                Feed feed = adapter.getItem(i);
                if (feed != null && feed.getStatus() == 10) {
                    feeds.add(feed);
                }
            }
        }
        if (presenter != null) {
            presenter.denyAll(feeds);
        }
    }

    /**
     * Uses the same selection as denyAll, rows at status 10 only, but each collected feed is
     * approved.
     */
    private synchronized void approveAll() {
        List<Feed> feeds = new ArrayList<Feed>();
        if (adapter != null) {
            int total = adapter.getCount();
            for (int i = 0; i < total; i++) {
                Feed feed = adapter.getItem(i);
                if (feed != null && feed.getStatus() == 10) {
                    feeds.add(feed);
                }
            }
        }
        if (presenter != null) {
            presenter.approveAll(feeds);
        }
    }

    /**
     * Single-row actions called from the row buttons; nothing happens while the presenter is null.
     */
    private void deny(Feed binderFeed) {
        if (presenter != null) {
            presenter.deny(binderFeed);
        }
    }

    private void approve(Feed binderFeed) {
        if (presenter != null) {
            presenter.approve(binderFeed);
        }
    }

    /**
     * createViewFromResource builds each row view once and stores a ViewHolder in the view's tag;
     * bindView reads that tag back to fill in the row for a given position.
     */
    private class FeedAdapter extends ObjectListAdapter<Feed> {

        public FeedAdapter(Context context) {
            super(context);
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            Feed feed = (Feed) super.getItem(position);
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.bind(feed);
        }

        @Override
        protected View createViewFromResource(Context context, int position, ViewGroup parent, int resource) {
            ViewHolder holder = new ViewHolder();
            View view = LayoutInflater.from(context).inflate(R.layout.item_member_requests, parent, false);
            holder.content = (TextView) view.findViewById(R.id.tv_content);
            holder.approveButton = (BrandingButton) view.findViewById(R.id.btn_approve);
            holder.denyButton = (Button) view.findViewById(R.id.btn_deny);
            view.setTag(holder);
            return view;
        }

        /**
         * Also acts as the click listener for its own buttons. Each button's tag holds the Feed it
         * was last bound to, so a click acts on that feed.
         */
        private class ViewHolder implements View.OnClickListener {
            TextView content;
            BrandingButton approveButton;
            Button denyButton;

            void bind(Feed feed) {
                if (feed == null) {
                    return;
                }

                String initiatorName = FeedHelper.getFeedTitle(feed);
                // The affected users' full names are joined into one comma-separated string, so
                // two names become "first, second".
                String targetName = StringUtils.join(FeedHelper.getEffectUserFullNames(feed), ", ");

                String delegateName = null;
                Member delegate = feed.getDelegate();
                if (delegate != null) {
                    delegateName = NameUtils.getDisplayName(delegate);
                }

                // Falls back to the empty string when there is no delegate or the delegate has no
                // display name, so the approved and rejected texts never receive null.
                if (StringUtils.isEmpty(delegateName)) {
                    delegateName = "";
                }
                // Type 1100 rows use the invite strings and type 1110 rows use the remove strings.
                // Within each type, status 10 shows the request text with both buttons active,
                // while statuses 20 and 30, the values that approve and deny set, show the outcome
                // with the delegate name and hide the buttons. Any other type or status leaves the
                // row's text and buttons untouched.
                switch (feed.getType()) {
                    case 1100:
                        switch (feed.getStatus()) {
                            case 10:
                                content.setText(BinderAppDelegate.getFormattedString(R.string.FR_invite_approve_request, initiatorName, targetName, binderName));
                                approveButton.setVisibility(View.VISIBLE);
                                approveButton.setTag(feed);
                                approveButton.setOnClickListener(this);
                                denyButton.setVisibility(View.VISIBLE);
                                denyButton.setTag(feed);
                                denyButton.setOnClickListener(this);
                                break;
                            case 20:
                                content.setText(BinderAppDelegate.getFormattedString(R.string.FR_invite_approved, initiatorName, targetName, binderName, delegateName));
                                approveButton.setVisibility(View.GONE);
                                denyButton.setVisibility(View.GONE);
                                break;
                            case 30:
                                content.setText(BinderAppDelegate.getFormattedString(R.string.FR_invite_rejected, initiatorName, targetName, binderName, delegateName));
                                approveButton.setVisibility(View.GONE);
                                denyButton.setVisibility(View.GONE);
                                break;
                        }
                        break;
                    case 1110:
                        switch (feed.getStatus()) {
                            case 10:
                                content.setText(BinderAppDelegate.getFormattedString(R.string.FR_Msg_remove_approval, initiatorName, targetName, binderName));
                                approveButton.setVisibility(View.VISIBLE);
                                approveButton.setTag(feed);
                                approveButton.setOnClickListener(this);
                                denyButton.setVisibility(View.VISIBLE);
                                denyButton.setTag(feed);
                                denyButton.setOnClickListener(this);
                                break;
                            case 20:
                                content.setText(BinderAppDelegate.getFormattedString(R.string.FR_remove_approved, initiatorName, targetName, binderName, delegateName));
                                approveButton.setVisibility(View.GONE);
                                denyButton.setVisibility(View.GONE);
                                break;
                            case 30:
                                content.setText(BinderAppDelegate.getFormattedString(R.string.FR_remove_rejected, initiatorName, targetName, binderName, delegateName));
                                approveButton.setVisibility(View.GONE);
                                denyButton.setVisibility(View.GONE);
                                break;
                        }
                        break;
                    default:
                        break;

                }
            }

            @Override
            public void onClick(View v) {
                int id = v.getId();
                // The button id picks the action, and the tag set in bind supplies the feed.
                if (id == R.id.btn_approve) {
                    Feed feed = (Feed) v.getTag();
                    approve(feed);
                } else if (id == R.id.btn_deny) {
                    Feed feed = (Feed) v.getTag();
                    deny(feed);
                }
            }
        }
    }
}

package com.belrazo.binder.ui.todo.detail.assignee;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Participant;
import com.belrazo.binder.model.entity.Team2;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.todo.detail.TodoDetailListFragment;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment to show assignee list(members, teams)
 * Must be implemented by subclass
 */
public abstract class AssigneeListFragment extends TodoDetailListFragment<AssigneePresenter> implements AssigneeView, View.OnClickListener, ActionBarListenerProvider {
    /**
     * These are the view type ids: 0 for the single "No one" row at position 0 and 1 for every
     * contact row, matching the two types reported by getViewTypeCount.
     */
    private static int TYPE_HEADER = 0;
    private static int TYPE_ITEM = 1;
    protected AssigneeAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created and given the board here, before any view exists.
        presenter = new AssigneePresenterImpl();
        presenter.initialize(board);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_assignee_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstance) {
        super.onViewCreated(v, savedInstance);

        // The adapter must exist before the presenter learns of the view, because showAssignees
        // writes into it.
        adapter = new AssigneeAdapter();
        getListView().setAdapter(adapter);

        presenter.onViewCreate(this);
    }

    /**
     * True for any Member that reports isEditor or isViewer. Such rows take their title from
     * getTeamName and, in bind, get the team avatar or a member count subtitle.
     */
    private boolean isTeam(Contact userObject) {
        return userObject instanceof Member && (((Member) userObject).isEditor() || ((Member) userObject).isViewer());
    }

    /**
     * Participant and Team2 rows get an avatar from their picture path and a visible spacer.
     */
    private boolean isTeamItem(Contact userObject) {
        return userObject instanceof Participant || userObject instanceof Team2;
    }

    /**
     * This check is null-safe and is true when the member reports full control. Both subclasses
     * ignore taps on such members, and bind adds a Viewer label to their title.
     */
    protected boolean isViewer(Member boardUser) {
        return boardUser != null && boardUser.isFullControl();
    }

    /**
     * Replaces the whole list each time the presenter rebuilds it, then redraws.
     */
    @Override
    public void showAssignees(List<Contact> users) {
        adapter.clear();
        adapter.addMembers(users);
        adapter.notifyDataSetChanged();
    }

    private class AssigneeAdapter extends BaseAdapter {
        private List<Contact> items = new ArrayList<Contact>();

        public void clear() {
            items.clear();
        }

        /**
         * Members with status 10 are dropped, and all other entries, including Team2, are kept in
         * the given order. A null list adds nothing.
         */
        public void addMembers(List<Contact> members) {
            if (members != null) {
                for (Contact m : members) {
                    if (m instanceof Member) {
                        if (((Member) m).getStatus() != 10)
                            items.add(m);
                    } else
                        items.add(m);
                }
            }
        }

        @Override
        public int getCount() {
            // There is one extra row for "No one": three contacts give a count of four.
            return items.size() + 1;
        }

        @Override
        public Object getItem(int i) {
            // Positions are shifted by one: position 0 returns null, and position 2 returns
            // items.get(1).
            return items != null && i != 0 ? items.get(i - 1) : null;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_HEADER : TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public long getItemId(int i) {
            // Every id is 0, so clicks go by position, not id.
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            AssigneeViewHolder holder;
            // A recycled view is reused only if it carries this holder; otherwise a fresh row is
            // inflated and tagged.
            if (convertView == null || !(convertView.getTag() instanceof AssigneeViewHolder)) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.row_todo_assignee_list, parent, false);
                holder = new AssigneeViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (AssigneeViewHolder) convertView.getTag();
            }

            // The header row shows "No one"; every other row binds the contact at i - 1.
            if (getItemViewType(i) == TYPE_ITEM) {
                Contact userObject = (Contact) getItem(i);
                holder.bind(userObject);
            } else {
                holder.bindNoOne();
            }

            return convertView;
        }

    }

    private class AssigneeViewHolder {

        public MXAvatarImageView avatar;
        public TextView title;
        public TextView subtitle;
        public Space spacer;

        /**
         * Looks up the row's views once and hides the indicator on every row.
         */
        public AssigneeViewHolder(View convertView) {
            avatar = (MXAvatarImageView) convertView.findViewById(R.id.iv_avatar);
            avatar.setBorder(1, 0xffdddddd);
            title = (TextView) convertView.findViewById(R.id.tv_title);
            subtitle = (TextView) convertView.findViewById(R.id.tv_subtitle);
            convertView.findViewById(R.id.iv_indicator).setVisibility(View.GONE);
            spacer = (Space) convertView.findViewById(R.id.spacer);
        }

        /**
         * The title starts from the display name. isTeam rows switch to the team name, and members
         * for whom isViewer is true get the Viewer suffix.
         */
        public void bind(Contact userObject) {
            String displayName = userObject.getDisplayName();
            if (isTeam(userObject)) {
                displayName = ((Member) userObject).getTeamName();
            }

            StringBuffer email = new StringBuffer(10);
            String path = userObject.getPicture();
            if (isTeamItem(userObject)) {
                avatar.setAvatarFromPath(path, SortedContactItem.getUserName(userObject));
                spacer.setVisibility(View.VISIBLE);
            } else {
                // isTeam members get a fixed team avatar, and other members load theirs from the
                // picture path.
                if (isTeam(userObject)) {
                    avatar.setAvatarPictureResource(R.drawable.mx_team_avatar);
                } else if (userObject instanceof Member) {
                    avatar.setAvatarFromPath(path, SortedContactItem.getUserName(userObject));
                }
                if (userObject instanceof Member && isViewer((Member) userObject)) {
                    displayName = displayName + " (" + getString(R.string.Viewer) + ")";
                }
                // The spacer is hidden here so a recycled Participant or Team2 row does not keep
                // it visible.
                spacer.setVisibility(View.GONE);
            }

            title.setText(displayName);

            // Team rows with a group show its member count, passed both for plural selection and
            // as the format argument; a team row without a group shows the subtitle.
            if (isTeam(userObject) && ((Member) userObject).getGroup() != null) {
                subtitle.setText(BinderAppDelegate.getQuantityString(R.plurals.team_members, ((Member) userObject).getGroup().getMembersCount(), ((Member) userObject).getGroup().getMembersCount()));
            } else {
                subtitle.setVisibility(View.VISIBLE);
                email.append(userObject.getSubtitle());
                subtitle.setText(email.toString());
            }
        }

        /**
         * Fills the fixed content for position 0 and hides the subtitle. bind's fallback branch
         * shows the subtitle again when the row is reused.
         */
        public void bindNoOne() {
            avatar.setAvatarPictureResource(R.drawable.todo_no_one);
            title.setText(R.string.No_one);
            subtitle.setVisibility(View.GONE);
        }
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        // The action bar is titled "Assign to", has a Close right button and hides the left
        // switcher.
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.hideLeftSwitcher();
                actionbar.setRightText(R.string.Close);
                actionbar.setTitle(R.string.Assign_to);
            }
        };
    }
}

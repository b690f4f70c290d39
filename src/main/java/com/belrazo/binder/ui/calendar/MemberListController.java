/*
 * Shows the members held by an InvitedMembersAdapter as child views of a LinearLayout. Every child
 * is rebuilt from the adapter whenever the list or its checked state changes. Members arrive
 * through setMembers or addInvitees and are sorted in the adapter, then refreshViews creates one
 * view per adapter position and makes this controller its click and long-click listener. A tap
 * either toggles a check box within the member limit or opens a contact or team profile, and a
 * long tap offers a Remove menu that notifies the listener and drops the item. No views appear
 * until setContainer is called.
 */
package com.belrazo.binder.ui.calendar;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.belrazo.binder.R;
import com.belrazo.binder.feature.AppSession;
import com.belrazo.binder.feature.ProfileCallback;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.SimpleEntity;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.profile.ContactProfileFragment;
import com.belrazo.binder.ui.team.TeamDetailsFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.FeedUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.vo.ObjectItemVO;
import com.belrazo.binder.ui.vo.SortedContactItem;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

/**
 * Shows a list of members inside a container and handles clicks on them.
 */
public class MemberListController implements View.OnClickListener, View.OnLongClickListener,
        InvitedMembersAdapter.ActionListener2 {
    /**
     * Created in initialize, which both constructors call, so the null checks below only matter
     * for subclasses.
     */
    protected InvitedMembersAdapter adapter;
    /**
     * Stays null until setContainer; until then refreshViews, onItemClick and onLongClick do
     * nothing.
     */
    protected LinearLayout container;
    protected Context context;

    protected MemberListController.MemberActionListener listener;
    private int mode = 0; // member type; 2 shows member roles and leaves one entry out of the limit check
    /**
     * When true, setMembers appends ACTION_ITEM and each member view also gets a long-click
     * listener, so members can only be removed while this is true.
     */
    protected boolean showInvitePeople = true;
    /**
     * Fixed at construction and passed to the adapter; onItemClick uses it to choose between
     * toggling a check box and opening a profile.
     */
    private boolean selectionMode = false;
    private boolean clickEnabled = true; // whether tapping a member opens its profile

    public MemberListController(Context context, int mode, MemberActionListener listener) {
        initialize(context, mode, false, listener);
    }

    public MemberListController(Context context, int mode, boolean isSelectionMode, MemberActionListener listener) {
        initialize(context, mode, isSelectionMode, listener);
    }

    /**
     * Reached through ActionListener2 because initialize registers this controller with the
     * adapter; the view is forwarded to the listener unchanged.
     */
    @Override
    public void onViewClick(View v) {
        if (listener != null) {
            listener.onMemberClicked(v);
        }
    }

    @Override
    public void onSelectAllChanged(boolean isChecked) {
        if (adapter != null) {
            int count = adapter.getCount();
            // Unchecking always proceeds, but checking all is refused when count - 1 exceeds the
            // limit, which leaves one adapter entry out of the count. For example, 11 entries are
            // checked as 10. When refused, nothing changes and no views are rebuilt.
            if (!isChecked || !exceedsLimit(count - 1)) {
                for (int i = 0; i < count; i++) {
                    SortedContactItem<?> contactItem = (SortedContactItem<?>) adapter.getItem(i);
                    // ACTION_ITEM is matched by identity and never gets a checked state.
                    if (contactItem != InvitedMembersAdapter.ACTION_ITEM) {
                        contactItem.setChecked(isChecked);
                    }
                }
                refreshViews();
            }
        }
    }


    /**
     * The adapter must exist before its setters run, so it is created first.
     */
    private void initialize(Context context, int mode, boolean isSelectionMode,
                            MemberActionListener listener) {
        this.context = context;
        this.listener = listener;
        adapter = new InvitedMembersAdapter(context);
        this.mode = mode;
        selectionMode = isSelectionMode;
        adapter.setSelectionMode(selectionMode);
        // The public setMemberRoleVisible can later turn roles off again in mode 2.
        if(mode == 2) {
            adapter.setMemberRoleVisible(true);
        }
        adapter.setActionListener(this);
    }

    public void setClickEnabled(boolean isEnabled) {
        clickEnabled = isEnabled;
    }

    public void setMemberInfoVisible(boolean isVisible) {
        if (adapter != null) {
            adapter.setMemberInfoVisible(isVisible);
        }
    }

    public void setArrowVisible(boolean isVisible) {
        if (adapter != null) {
            adapter.setArrowVisible(isVisible);
        }
    }

    public void setMemberRoleVisible(boolean isVisible) {
        if (adapter != null) {
            adapter.setMemberRoleVisible(isVisible);
        }
    }

    /**
     * Draws whatever the adapter already holds as soon as a container is available.
     */
    public void setContainer(LinearLayout container) {
        this.container = container;
        refreshViews();
    }

    /**
     * Replaces the whole list; a null list becomes an empty one, so the adapter still receives a
     * list.
     */
    public void setMembers(List<SortedContactItem<?>> members, boolean showInvitePeople) {
        this.showInvitePeople = showInvitePeople;
        if (adapter != null) {
            adapter.clear();
            KeyboardUtils.hideSoftKeyboard(container);
            if (members == null) {
                members = new ArrayList<>();
            }
            adapter.setContacts(members);

            // ACTION_ITEM is added before sorting, so its final position depends on the adapter's
            // sort.
            if (showInvitePeople) {
                adapter.add(InvitedMembersAdapter.ACTION_ITEM);
            }
            adapter.sortContacts();
            refreshViews();
        }
    }

    private void refreshViews() {
        if (adapter != null && container != null) {
            container.removeAllViews();
            int count = adapter.getCount();
            // The last position is marked as the divider position; with 3 entries this is position
            // 2.
            adapter.setDividerPosition(count - 1);
            for (int i = 0; i < count; i++) {
                addMemberView(i);
            }
        }
    }

    private void addMemberView(int position) {
        if (adapter != null) {
            final int count = adapter.getCount();
            if (position >= 0 && position < count) {
                // A null convertView means each refresh creates new views rather than reusing old
                // ones.
                View view = adapter.getView(position, null, container);
                view.setOnClickListener(this);
                if(showInvitePeople) {
                    view.setOnLongClickListener(this);
                }
                container.addView(view, container.getChildCount());
            }
        }
    }

    /**
     * Returns false and changes nothing when the list is null or empty, or when the limit would be
     * passed. The limit counts every invitee, including ones already present, so 8 selected plus 3
     * invitees is checked as 11 before duplicates are filtered out through containsContact.
     */
    public boolean addInvitees(List<SortedContactItem<?>> invitees) {
        boolean bRet = false;
        if (invitees != null && !invitees.isEmpty() && adapter != null) {
                int selectedCount = adapter.getSelectedContacts().size();
                if (!exceedsLimit(selectedCount + invitees.size())) {
                    List<SortedContactItem<?>> contactItems = new ArrayList<>();
                    for (SortedContactItem<?> contact : invitees) {
                        if (adapter != null && !adapter.containsContact(contact)) {
                            contactItems.add(contact);
                        }
                    }
                    adapter.setContacts(contactItems);
                    adapter.sortContacts();
                    refreshViews();
                    bRet = true;
                }
        }
        return bRet;
    }

    /**
     * In mode 2 one entry is left out before the limit check, so a count of 11 is checked as 10.
     */
    private boolean exceedsLimit(int count) {
        if(mode == 2) {
            count--;
        }
        return FeedUtils.isOverMemberLimit(true, count);
    }

    protected void onItemClick(View view) {
        if (container == null) {
            return;
        }
        // The tag is the ViewHolder the adapter attached in getView; taps on the ACTION_ITEM row
        // are ignored here.
        InvitedMembersAdapter.ViewHolder vh = (InvitedMembersAdapter.ViewHolder) view.getTag();
        if (vh == null || vh.contact == InvitedMembersAdapter.ACTION_ITEM || adapter == null) {
            return;
        }
        if(selectionMode) { // selection mode: toggle the check box
            // Only checking needs a limit check, counting the new selection; for example, with 9
            // selected it checks 10. Unchecking is always allowed.
            if (!vh.checkBox.isChecked()) {
                int maxCount = adapter.getSelectedContacts().size() + 1;
                if (exceedsLimit(maxCount)) {
                    return;
                }
            }

            vh.checkBox.setChecked(!vh.checkBox.isChecked());
            SortedContactItem<?> contact = vh.contact;
            // The item's checked state is kept in step with the box so that getMembers and a later
            // rebuild see the change.
            contact.setChecked(vh.checkBox.isChecked());
            refreshViews();
        } else { // display mode: open the profile
            if (clickEnabled) {
                SortedContactItem<?> contactItem = vh.contact;
                if (contactItem != null) {
                    openProfile(view, contactItem);
                }
            }
        }
    }

    private void openProfile(View view, SortedContactItem<?> contactItem) {
        if (contactItem == null) {
            return;
        }
        // For a Contact, the session's profile callback is tried first; if it handles the request,
        // nothing more is opened.
        Object obj = contactItem.getUserObject();
        if (obj instanceof Contact) {
            Contact user = (Contact) obj;
            if (requestMemberProfile(user)) {
                return;
            }
        }
        // Without the profile-page flag nothing opens once the callback has declined.
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_user_profile_page)) {
            Bundle bundle = new Bundle();
            // Groups and editor Members lead to the team screen, while anything else that is a
            // Contact or SimpleEntity leads to the contact profile.
            if (!(obj instanceof Group) && (!(obj instanceof Member) || !((Member) obj).isEditor())) {
                if (obj instanceof Contact) {
                    ObjectItemVO vo = new ObjectItemVO();
                    vo.setObjectId(((Contact) obj).getObjectId());
                    vo.setItemId(((Contact) obj).getItemId());
                    bundle.putParcelable("vo", Parcels.wrap(vo));
                    ActivityUtils.showFragment(context, ActivityNavigator.getActivityClass(8), ContactProfileFragment.class.getName(), bundle);
                } else if (obj instanceof SimpleEntity) {
                    Contact user = contactItem.getUser();
                    if (user != null) {
                        ObjectItemVO vo = new ObjectItemVO();
                        vo.setObjectId(user.getObjectId());
                        vo.setItemId(user.getItemId());
                        bundle.putParcelable("vo", Parcels.wrap(vo));
                        bundle.putBoolean("show_remove_from_contacts", false);
                        ActivityUtils.showFragment(context, ActivityNavigator.getActivityClass(8),
                                ContactProfileFragment.class.getName(), bundle);
                    }
                }
            } else {
                // An editor Member opens its group; if that group is null, no screen opens.
                Group team = null;
                if (obj instanceof Member) {
                    team = ((Member) obj).getGroup();
                } else {
                    team = (Group) obj;
                }
                if (team != null) {
                    ObjectItemVO vo = new ObjectItemVO();
                    vo.setObjectId(team.getObjectId());
                    vo.setItemId(team.getItemId());
                    bundle.putParcelable("vo", Parcels.wrap(vo));
                    bundle.putBoolean("read_only", true);
                    ActivityUtils.showFragmentWithTag(context, ActivityNavigator.getActivityClass(8), TeamDetailsFragment.class.getName(), bundle, "team_profile_fragment", false);
                }
            }
        }
    }

    /**
     * Returns true only when the user is non-null and the session has a profile callback, which
     * receives the user's unique id.
     */
    public boolean requestMemberProfile(Contact user) {
        if (user != null) {
            ProfileCallback profileCallback = AppSession.getProfileCallback();
            if (profileCallback != null) {
                profileCallback.onProfile(user.getUniqueId(), null);
                return true;
            }
        }
        return false;
    }

    private void showRemoveMenu(View view, final SortedContactItem<?> contact) {
        PopupMenu popupMenu = new PopupMenu(context, view);
        // The string resource serves as both the item id and its title, which is what
        // onMenuItemClick compares against.
        popupMenu.getMenu().add(0, R.string.Remove, 0, R.string.Remove);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (R.string.Remove == id) {
                    removeContact(contact);
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * The listener is told before the adapter drops the item, so it still sees the item while it
     * is in the list.
     */
    private void removeContact(SortedContactItem<?> contact) {
        if (listener != null) {
            listener.onMemberRemoved(contact);
        }
        adapter.remove(contact);
        adapter.sortContacts();
        refreshViews();
    }

    @Override
    public void onClick(View view) {
        onItemClick(view);
    }

    @Override
    public boolean onLongClick(View view) {
        if (selectionMode || container == null) {
            return false;
        }

        InvitedMembersAdapter.ViewHolder vh = (InvitedMembersAdapter.ViewHolder) view.getTag();
        if (vh == null || vh.contact == InvitedMembersAdapter.ACTION_ITEM) {
            return false;
        }

        SortedContactItem<?> contact = vh.contact;
        if (contact != null) {
            Object obj = contact.getUserObject();
            // The current user, recognised by isMyself or by a matching user id, gets no menu
            // unless it is also an editor Member or a Group. Every other object gets the Remove
            // menu.
            if (!(obj instanceof Contact) || (!((Contact) obj).isMyself() && !TextUtils.equals(((Contact) obj).getUserId(), MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId())) ||
                    (obj instanceof Member && ((Member) obj).isEditor()) || (obj instanceof Group)) {
                showRemoveMenu(view, contact);
            }
        }
        return false;
    }

    /**
     * Returns only the selected contacts, not every item in the list.
     */
    public List<SortedContactItem<?>> getMembers() {
        return adapter != null ? adapter.getSelectedContacts() : null;
    }

    public interface MemberActionListener {
        void onMemberClicked(View view);

        void onMemberRemoved(SortedContactItem<?> contact);
    }
}

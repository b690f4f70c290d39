/*
 * Shows a list of invitees as member rows, plus one special action row marked by the shared
 * ACTION_ITEM instance. Each item wraps a user object, such as a Member, Contact, Group or
 * Participant, and the item's type decides the avatar, name, role and sub-line text of its row.
 * createViewFromResource inflates a layout and fills a ViewHolder, which is stored as the view's
 * tag, and bindView reads that holder back. Selection state lives on the items themselves as their
 * checked flag. Clicks on the action row go to an ActionListener2, which receives invite clicks
 * and select-all requests.
 */
package com.belrazo.binder.ui.calendar;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.Participant;
import com.belrazo.binder.model.entity.SimpleEntity;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.common.ObjectListAdapter;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InvitedMembersAdapter extends ObjectListAdapter implements View.OnClickListener {
    /**
     * Compared by identity (==) everywhere, so only this exact instance marks the action row; the
     * other wrapped-null items are treated as ordinary rows.
     */
    public static final SortedContactItem<String> ACTION_ITEM // item for header/footer view
            = new SortedContactItem<String>(null);
    /**
     * May be null, in which case invite clicks and select-all toggles are silently dropped.
     */
    private ActionListener2 actionListener;
    /**
     * Row index whose divider line is hidden; defaults to 0 until set.
     */
    private int dividerPosition;
    /**
     * Recomputed in bindView on the action row and read by onClick to decide which select-all
     * state to request.
     */
    private boolean allSelected;
    /**
     * Read by createViewFromResource to pick the action-row layout, so it should be set before
     * rows are inflated.
     */
    private boolean selectionMode = false;
    private boolean memberRoleVisible = false;
    private boolean memberInfoVisible = true;
    private boolean arrowVisible = true;

    public void setActionListener(ActionListener2 listener) {
        this.actionListener = listener;
    }

    public InvitedMembersAdapter(Context context) {
        super(context);
        allSelected = true;
    }

    /**
     * sort contacts if needed
     */
    public void sortContacts() {
        // sort contacts
        Collections.sort(items, contactComparator);
    }

    /**
     * Marks every incoming item as checked before appending it, so a freshly added list starts
     * fully selected; this changes the caller's item objects.
     */
    public void setContacts(List<SortedContactItem<?>> contacts) {
        // by default, select all contacts
        if (contacts != null && !contacts.isEmpty()) {
            for (SortedContactItem<?> contact : contacts) {
                contact.setChecked(true);
            }
        }
        super.addAll(contacts);
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        SortedContactItem<?> contact = (SortedContactItem<?>) getItem(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.contact = contact;

        if (contact == ACTION_ITEM) {
            // selectAllText is only found in the selection-mode layout, so its presence tells
            // bindView which action layout this view uses.
            if (holder.selectAllText != null) {
                // selection mode
                if (getCount() <= 1) {
                    holder.selectAllText.setVisibility(View.GONE);
                    if (holder.actionLayout != null) {
                        holder.actionLayout.setOnClickListener(this);
                    }
                } else {
                    holder.selectAllText.setVisibility(View.VISIBLE);
                    if (holder.actionLayout != null) {
                        holder.actionLayout.setOnClickListener(null);
                    }
                }
                // The action row is counted in getCount(), hence the minus one; for example, 4
                // rows with 3 checked members gives 3 == 3, so the label offers Deselect All.
                if (getSelectedContacts().size() == getCount() - 1) { // all contacts selected
                    allSelected = true;
                    holder.selectAllText.setText(BinderAppDelegate.getBrandedString(R.string.AGIPC_DeselectAll));
                } else {
                    allSelected = false;
                    holder.selectAllText.setText(BinderAppDelegate.getBrandedString(R.string.Select_All));
                }
                // Toggling only asks the listener for the opposite of allSelected; this adapter
                // does not change any item's checked flag here.
                holder.selectAllText.setOnClickListener(this);
            } else {
                // normal mode
                if (holder.actionLayout != null) {
                    holder.actionLayout.setOnClickListener(this);
                }
            }

        } else {
            holder.roleView.setVisibility(memberRoleVisible ? View.VISIBLE : View.GONE);

            String photoPath = null;
            boolean isTeam = false;
            int numTeamMembers = 0;
            String teamName = null;

            // Only Contact objects supply a photo path; every other type passes null and relies on
            // the name for its avatar.
            Object userObject = contact.getUserObject();
            if (userObject instanceof Contact) {
                photoPath = ((Contact) userObject).getPicture2x();
            }
            holder.avatarView.setBorderWidth(2);
            // Branch order matters: an object that is both a SimpleEntity and a Contact takes this
            // first branch.
            if (userObject instanceof SimpleEntity) {
                SimpleEntity user = (SimpleEntity) userObject;
                holder.avatarView.setAvatarFromPath(photoPath, SortedContactItem.getUserName(user));
                holder.avatarView.setIndicatorVisible(user.isOnline() && com.belrazo.binder.feature.FeatureFlags.isPresenceEnabled());
            } else if (userObject instanceof Member) {
                Member member = (Member) userObject;
                // Editor members are shown as a team with the team avatar and their group's member
                // count, or 0 when the member has no group.
                if (member.isEditor()) {
                    isTeam = true;
                    teamName = member.getTeamName();
                    numTeamMembers = member.getGroup() == null ? 0 : member.getGroup().getMembersCount();
                    holder.avatarView.setAvatarPictureResource(R.drawable.mx_team_avatar);
                } else {
                    holder.avatarView.setAvatarFromPath(photoPath, SortedContactItem.getUserName(member));
                    holder.avatarView.setIndicatorVisible(member.isOnline() && com.belrazo.binder.feature.FeatureFlags.isPresenceEnabled());
                }
                // Role label: view access shows Host, status 10 shows Pending, and any other
                // status shows Accepted.
                if (member.isViewAccess()) {
                    holder.roleView.setText(String.format("%s", BinderAppDelegate.getBrandedString(R.string.Host)));
                } else {
                    // status 10 is shown as pending
                    if (member.getStatus() == 10) {
                        holder.roleView.setText(String.format("%s", BinderAppDelegate.getBrandedString(R.string.Pending)));
                    } else {
                        holder.roleView.setText(String.format("%s", BinderAppDelegate.getBrandedString(R.string.Accepted)));
                    }
                }
            } else if (userObject instanceof Contact) {
                holder.avatarView.setAvatarFromPath(photoPath,
                        SortedContactItem.getUserName((Contact) userObject));
                holder.avatarView.setIndicatorVisible(((Contact) userObject).isOnline() && com.belrazo.binder.feature.FeatureFlags.isPresenceEnabled());
            } else if (userObject instanceof Group) {
                isTeam = true;
                teamName = ((Group) userObject).getName();
                numTeamMembers = ((Group) userObject).getMembersCount();
                holder.avatarView.setAvatarPictureResource(R.drawable.mx_team_avatar);
            } else if (userObject instanceof Participant) {
                holder.avatarView.setAvatarFromPath(photoPath,
                        SortedContactItem.getUserName((Participant) userObject));
                holder.avatarView.setIndicatorVisible(((Participant) userObject).isOnline() && com.belrazo.binder.feature.FeatureFlags.isPresenceEnabled());
            } else {
                holder.avatarView.setAvatarFromPath(null, null);
                holder.avatarView.setIndicatorVisible(false);
            }

            // Teams never show the presence indicator, whichever branch set it above.
            if (isTeam) holder.avatarView.setIndicatorVisible(false);

            if (isTeam) { // team
                holder.nameView.setText(teamName);
                holder.teamCountView.setVisibility(memberInfoVisible ? View.VISIBLE : View.GONE);
                // A zero count shows empty text rather than a plural string such as "0 members".
                if (numTeamMembers != 0) {
                    holder.teamCountView.setText(BinderAppDelegate.getContext().getResources().getQuantityString(R.plurals.members,
                            numTeamMembers, numTeamMembers));
                } else {
                    holder.teamCountView.setText("");
                }
            } else {
                // The current user gets the localized "Me" suffix, and the external-indicator
                // update is skipped for that row.
                if (isCurrentUser(contact)) {
                    holder.nameView.setText(contact.getDisplayName() + String.format(" (%s)", BinderAppDelegate.getBrandedString(R.string.Me)));
                } else {
                    holder.nameView.setText(contact.getDisplayName());
                    // Update external indicator
                    if (holder.externalIndicator != null) {
                        holder.externalIndicator.setVisibility(isExternalContact(contact) ? View.VISIBLE : View.GONE);
                    }
                }
                // teamCountView is reused here as a sub-line for contacts: "dept | title", else
                // just the dept, else just the title, else the email; e.g. dept "Sales" and title
                // "Lead" give "Sales | Lead". OrgUser takes its group name from the OrgUser
                // accessor.
                if (userObject instanceof Contact) {
                    String deptName = userObject instanceof OrgUser ?
                            ((OrgUser) userObject).getGroupName() : ((Contact) userObject).getGroupName();
                    String title = ((Contact) userObject).getTitle();
                    String text;
                    if (!TextUtils.isEmpty(deptName) && !TextUtils.isEmpty(title)) {
                        text = String.format("%s | %s", deptName, title);
                    } else if (!TextUtils.isEmpty(deptName)) {
                        text = deptName;
                    } else if (!TextUtils.isEmpty(title)) {
                        text = title;
                    } else {
                        text = ((Contact) userObject).getEmail();
                    }
                    // With no text at all, the sub-line is hidden even when memberInfoVisible is
                    // true.
                    if (!TextUtils.isEmpty(text)) {
                        holder.teamCountView.setText(text);
                        holder.teamCountView.setVisibility(memberInfoVisible ? View.VISIBLE : View.GONE);
                    } else {
                        holder.teamCountView.setVisibility(View.GONE);
                    }
                }
            }

            if (position == dividerPosition) {
                holder.dividerView.setVisibility(View.GONE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }

            // In selection mode the checkbox replaces the arrow and reflects the item's checked
            // flag; otherwise the arrow follows arrowVisible.
            if (selectionMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.arrowView.setVisibility(View.GONE);
                holder.checkBox.setChecked(contact.isChecked());
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.arrowView.setVisibility(arrowVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Only Contact objects can match: either flagged as myself, or with a user id equal to the
     * signed-in profile's id.
     */
    private boolean isCurrentUser(SortedContactItem<?> contact) {
        Object userObject = contact.getUserObject();
        return userObject instanceof Contact &&
                (((Contact) userObject).isMyself()
                        || TextUtils.equals(((Contact) userObject).getUserId(), MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId()));
    }

    @Override
    protected View createViewFromResource(Context context, int position, ViewGroup parent,
                                          int resource) {
        View view = null;
        ViewHolder holder = new ViewHolder();
        // The layout is chosen per item here, so the action row in selection mode gets the variant
        // that has the select-all text view.
        if (getItem(position) == ACTION_ITEM) {
            if (selectionMode) {
                view = View.inflate(context, R.layout.row_invited_members_action_bar_2, null);
                holder.selectAllText = (TextView) view.findViewById(R.id.tv_select);
            } else {
                view = View.inflate(context, R.layout.row_invited_members_action_bar, null);
            }
            TextView inviteView = (TextView) view.findViewById(R.id.tv_title);
            inviteView.setText(R.string.Invite);
            // The invite title and icon always forward clicks; the content layout's listener is
            // set later in bindView.
            inviteView.setOnClickListener(this);
            holder.actionLayout = (ViewGroup) view.findViewById(R.id.layout_content);

            view.findViewById(R.id.invite_member_icon).setOnClickListener(this);
        } else {
            // Member rows have no select-all view, so holder.selectAllText stays null for them.
            view = View.inflate(context, R.layout.row_invited_members_for_settings, null);
            holder.avatarView = (MXAvatarImageView) view.findViewById(R.id.iv_member_avatar);
            holder.nameView = (TextView) view.findViewById(R.id.tv_member_name);
            holder.nameView.setVisibility(View.VISIBLE);
            holder.roleView = (TextView) view.findViewById(R.id.tv_member_role);
            holder.arrowView = (ImageView) view.findViewById(R.id.iv_arrow);
            holder.teamCountView = (TextView) view.findViewById(R.id.tv_team_members_count);
            holder.dividerView = view.findViewById(R.id.view_divide_line);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            holder.externalIndicator = (ImageView) view.findViewById(R.id.external_indicator);

        }
        view.setTag(holder);
        return view;
    }

    public void setDividerPosition(int dividerPosition) {
        this.dividerPosition = dividerPosition;
    }

    /**
     * Uses super.getCount() to walk every stored item. In selection mode only checked non-action
     * items are returned; otherwise every non-action item is returned, checked or not.
     */
    public List<SortedContactItem<?>> getSelectedContacts() {
        List<SortedContactItem<?>> selectedContacts = new ArrayList<SortedContactItem<?>>();
        int count = super.getCount();
        for (int i = 0; i < count; i++) {
            SortedContactItem<?> contact = (SortedContactItem<?>) getItem(i);
            if (selectionMode) {
                if (contact != ACTION_ITEM && contact.isChecked()) {
                    selectedContacts.add(contact);
                }
            } else {
                if (contact != ACTION_ITEM) {
                    selectedContacts.add(contact);
                }
            }
        }
        return selectedContacts;
    }

    /**
     * Matching rule: the same instance, or the first field that is non-empty on both sides
     * decides: secondary name, then user id, then item id. If both have a secondary name,
     * the later fields are never compared.
     */
    public boolean containsContact(SortedContactItem<?> contact) {
        // Null items in the list and the action row are skipped, so neither can ever match.
        if (contact == null) {
            return false;
        }
        int count = super.getCount();
        String email0 = contact.getSecondaryName();
        String userId0 = contact.getUserId();
        String itemId0 = null;
        // An item id is only taken when the user object is an EntityBase; otherwise that field
        // counts as empty and cannot decide a match.
        if (contact.getUserObject() instanceof EntityBase) {
            itemId0 = ((EntityBase) contact.getUserObject()).getItemId();
        }
        for (int i = 0; i < count; i++) {
            SortedContactItem<?> c = (SortedContactItem<?>) getItem(i);
            if (c == null || c == ACTION_ITEM) {
                continue;
            }
            if (contact == c) { // same instance
                return true;
            } else {
                String email1 = c.getSecondaryName();
                String userId1 = c.getUserId();
                String itemId1 = null;
                if (c.getUserObject() instanceof EntityBase) {
                    itemId1 = ((EntityBase) c.getUserObject()).getItemId();
                }
                // When both secondary names are present but differ, this pair is not a match and
                // the loop moves on to the next item, even if user ids are equal.
                if (!TextUtils.isEmpty(email0) && !TextUtils.isEmpty(email1)) {
                    if (TextUtils.equals(email0, email1)) {
                        return true;
                    }
                } else if (!TextUtils.isEmpty(userId0) && !TextUtils.isEmpty(userId1)) {
                    if (TextUtils.equals(userId0, userId1)) {
                        return true;
                    }
                } else if (!TextUtils.isEmpty(itemId0) && !TextUtils.isEmpty(itemId1)) {
                    if (TextUtils.equals(itemId0, itemId1)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void remove(Object object) {
        removeContact((SortedContactItem<?>) object);
    }

    /**
     * Uses the same rule as containsContact but without the item-id fallback, so two items that
     * match only by item id are not removed. Only the first match is removed, and the method
     * returns at once.
     */
    public void removeContact(SortedContactItem<?> contact) {
        if (contact == null) {
            return;
        }
        int count = super.getCount();
        String email0 = contact.getSecondaryName();
        String userId0 = contact.getUserId();
        for (int i = 0; i < count; i++) {
            SortedContactItem<?> c = (SortedContactItem<?>) getItem(i);
            if (c == null || c == ACTION_ITEM) {
                continue;
            }
            if (contact == c) { // if same pointer, will remove
                // Returning right after removal avoids continuing with a loop bound and indices
                // that are now stale.
                super.remove(c);
                return;
            } else {
                String email1 = c.getSecondaryName();
                String userId1 = c.getUserId();
                if (!TextUtils.isEmpty(email0) && !TextUtils.isEmpty(email1)) {
                    if (TextUtils.equals(email0, email1)) {
                        super.remove(c);
                        return;
                    }
                } else if (!TextUtils.isEmpty(userId0) && !TextUtils.isEmpty(userId1)) {
                    if (TextUtils.equals(userId0, userId1)) {
                        super.remove(c);
                        return;
                    }
                }
            }
        }
    }

    protected void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Ordering: the action row first, then, among two Members, the one with view access, then the
     * current user; any other pair compares equal. Collections.sort is stable, so equal items keep
     * their existing relative order.
     */
    private Comparator<SortedContactItem<?>> contactComparator = new Comparator<SortedContactItem<?>>() {
        @Override
        public int compare(SortedContactItem<?> contactInfo1, SortedContactItem<?> contactInfo2) {
            if (contactInfo1 == ACTION_ITEM) {
                return -1;
            }
            if (contactInfo2 == ACTION_ITEM) {
                return 1;
            }

            Object userObject1 = contactInfo1.getUserObject();
            Object userObject2 = contactInfo2.getUserObject();

            if (userObject1 instanceof Member && userObject2 instanceof Member) {
                // Hosts (view access) go before non-hosts; this applies only when both items wrap
                // Members.
                if (((Member) userObject1).isViewAccess() && !(((Member) userObject2).isViewAccess())) {
                    return -1;
                } else if (!(((Member) userObject1).isViewAccess()) && ((Member) userObject2).isViewAccess()) {
                    return 1;
                }
            }

            if (isCurrentUser(contactInfo1) && !isCurrentUser(contactInfo2)) {
                return -1;
            }
            if (!isCurrentUser(contactInfo1) && isCurrentUser(contactInfo2)) {
                return 1;
            }

            return 0;
        }
    };

    public void setMemberRoleVisible(boolean visible) {
        this.memberRoleVisible = visible;
    }

    public void setArrowVisible(boolean visible) {
        this.arrowVisible = visible;
    }


    public void setMemberInfoVisible(boolean visible) {
        this.memberInfoVisible = visible;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_select) {
            selectAll(!allSelected);
        } else if (id == R.id.tv_title || id == R.id.invite_member_icon || id == R.id.layout_content) {
            if (actionListener != null) {
                actionListener.onViewClick(view);
            }
        }
    }

    /**
     * Only notifies the listener; the item flags and the label change only once the listener acts
     * and the rows are bound again.
     */
    private void selectAll(boolean checked) {
        if (actionListener != null) {
            actionListener.onSelectAllChanged(checked);
        }
    }

    public interface ActionListener2 {
        void onViewClick(View v);
        void onSelectAllChanged(boolean checked);
    }

    /**
     * A contact is external only when the flag is on, the current user is an org member, and the
     * item's group id differs from the current org id; in every other case the result is false.
     */
    private boolean isExternalContact(SortedContactItem contactInfo) {
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_external_indicator)
                && MyProfileInteractorImpl.getInstance().isOrgMember() && contactInfo != null) {
            return !TextUtils.equals(contactInfo.getGroupId(), MyProfileInteractorImpl.getInstance().getOrgId());
        }
        return false;
    }

    /**
     * Action rows fill actionLayout and, in selection mode, selectAllText; member rows fill the
     * other views, and contact is set on each bind.
     */
    public static class ViewHolder {
        public MXAvatarImageView avatarView;
        public TextView nameView;
        public TextView roleView;
        public TextView teamCountView;
        public ViewGroup actionLayout;
        public TextView selectAllText;
        public ImageView arrowView;
        public View dividerView;
        public SortedContactItem<?> contact;
        public CheckBox checkBox;
        public ImageView externalIndicator;
    }
}

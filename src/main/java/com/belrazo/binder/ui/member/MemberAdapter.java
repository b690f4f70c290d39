/*
 * Feeds members into list rows, with two shared marker instances, actionBarItem and seeAllItem,
 * standing for an action-bar row and a "see all" row, recognized by reference identity.
 * createViewFromResource picks one of three layouts by which of these the position holds and tags
 * the view with a MemberViewHolder. bindView reads that tag back, returns early for the marker
 * rows and fills avatar, name, subtitle, role and divider for real members. sortMembers reorders
 * the backing items in place with the comparator. setDividerPosition and setShowDelegate only
 * change what later binds produce.
 */
package com.belrazo.binder.ui.member;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.ObjectListAdapter;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.util.Collections;
import java.util.Comparator;

public class MemberAdapter extends ObjectListAdapter<Member> {
    /**
     * Compared with ==, so only this exact instance gets the action-bar layout and sorts first.
     */
    public static final Member actionBarItem = new Member();
    /**
     * Defaults to 0, so the first row's divider is hidden until another position is set.
     */
    private int dividerPosition;
    public static final Member seeAllItem = new Member();
    private int memberType;
    private boolean showDelegate;

    public MemberAdapter(Context context) {
        super(context);
    }

    public void setMemberType(int type) {
        this.memberType = type;
    }

    /**
     * Sorts in place, keeping the action-bar row at the top and the see-all row at the bottom,
     * with members between them.
     */
    public void sortMembers() {
        Collections.sort(items, memberComparator);
    }

    private Comparator<Member> memberComparator = new Comparator<Member>() {
        public int compare(Member lhs, Member rhs) {
            return compareMembers(lhs, rhs);
        }

        // Keys in order: action-bar row first, see-all row last, then view-access members, then
        // the current user, then individual members before editor or viewer (team) rows, and
        // finally display name ignoring case. For example, two plain members "bob" and "Alice"
        // reach the last step, and "Alice" sorts first.
        public int compareMembers(Member lhs, Member rhs) {
            // -1 means lhs goes first; every tie-break before the name comparison reuses it for
            // that.
            int result = -1;
            if (lhs == actionBarItem && rhs != actionBarItem) {
                return result;
            } else if (lhs != actionBarItem && rhs == actionBarItem) {
                return 1;
            }

            // the "see all" row goes after the members
            if (lhs != seeAllItem && rhs == seeAllItem) {
                return result;
            } else if (lhs == seeAllItem && rhs != seeAllItem) {
                return 1;
            }

            if (lhs.isViewAccess() && !rhs.isViewAccess()) {
                return result;
            } else if (!lhs.isViewAccess() && rhs.isViewAccess()) {
                return 1;
            }

            if (lhs.isMyself() && !rhs.isMyself()) {
                return result;
            } else if (!lhs.isMyself() && rhs.isMyself()) {
                return 1;
            }

            // Here the sign flips: an editor or viewer on the left returns 1, so team rows land
            // after individuals.
            if ((lhs.isEditor() || lhs.isViewer()) && (!rhs.isEditor() && !rhs.isViewer())) {
                return 1;
            } else if ((!lhs.isEditor() && !lhs.isViewer()) && (rhs.isEditor() || rhs.isViewer())) {
                return result;
            }

            result = lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
            return result;
        }
    };

    @Override
    public void bindView(View view, Context context, int position) {
        // The holder was attached by createViewFromResource for this same position type.
        Member item = getItem(position);

        MemberViewHolder holder = (MemberViewHolder) view.getTag();
        holder.member = item;

        // Marker rows have a holder whose view fields were never filled, so binding must stop
        // before touching them.
        if (item == actionBarItem) {
            return;
        }

        if (item == seeAllItem) {
            return;
        }

        if (holder.roleText != null) {
            holder.roleText.setVisibility(View.VISIBLE);
        }

        String picture = null;
        if (item != null) {
            picture = item.getPicture2x();
        }

        holder.avatar.setBorderWidth(2);
        // Editor or viewer rows are drawn as teams: the team avatar, no arrow, and the group's
        // member count as a plural string, such as the quantity string for 3 when the group has 3
        // members.
        if (item.isEditor() || item.isViewer()) {
            holder.avatar.setAvatarPictureResource(R.drawable.mx_team_avatar);
            holder.arrowIcon.setVisibility(View.INVISIBLE);
            Group group = item.getGroup();
            holder.teamCountText.setVisibility(group == null ? View.GONE : View.VISIBLE);
            if (group != null) {
                holder.teamCountText.setText(BinderAppDelegate.getContext().getResources()
                        .getQuantityString(R.plurals.members, group.getMembersCount(),
                                group.getMembersCount()));
            }
        } else {
            // Both branches set alpha because rows are reused; a disabled row left at 0.2 would
            // otherwise fade the next member shown in it.
            if (item.isDisabled()) {
                holder.avatar.setAlpha(0.2f);
                holder.arrowIcon.setAlpha(0.2f);
                holder.nameText.setAlpha(0.2f);
                holder.roleText.setAlpha(0.2f);
                holder.teamCountText.setAlpha(0.2f);
            } else {
                holder.avatar.setAlpha(1f);
                holder.arrowIcon.setAlpha(1f);
                holder.nameText.setAlpha(1f);
                holder.roleText.setAlpha(1f);
                holder.teamCountText.setAlpha(1f);
            }

            // The indicator is hidden if the current user is not an org member, the member's group
            // id equals the user's org id, or the flag is off; it shows only when none of these
            // holds. The null check covers layouts without this view.
            if (holder.externalIndicator != null) {
                if (!MyProfileInteractorImpl.getInstance().isOrgMember() ||
                        item.getGroupId().equals(MyProfileInteractorImpl.getInstance().getOrgId()) ||
                        !FeatureFlags.getInstance()
                                .isEnabled(R.bool.enable_external_indicator)) {
                    holder.externalIndicator.setVisibility(View.GONE);
                } else {
                    holder.externalIndicator.setVisibility(View.VISIBLE);
                }
            }

            holder.avatar.setAvatarFromPath(picture, NameUtils.getInitials(item));
            holder.arrowIcon.setVisibility(View.VISIBLE);

            // The subtitle becomes "Sales | Manager" when both company and title exist, else
            // whichever one exists, else the email; it is hidden if that too is empty.
            String company = item.getGroupName();
            String title = item.getTitle();
            String groupTitle = "";
            if (!TextUtils.isEmpty(company) && !TextUtils.isEmpty(title)) {
                groupTitle = String.format("%s | %s", company, title);
            } else if (!TextUtils.isEmpty(company)) {
                groupTitle = company;
            } else if (!TextUtils.isEmpty(title)) {
                groupTitle = title;
            } else {
                groupTitle = item.getEmail();
            }
            if (!TextUtils.isEmpty(groupTitle)) {
                holder.teamCountText.setText(groupTitle);
                holder.teamCountText.setVisibility(View.VISIBLE);
            } else {
                holder.teamCountText.setVisibility(View.GONE);
            }
        }

        holder.avatar.setIndicatorVisible(false);
        // Disabled members have their name put into the R.string.disabled template. The current
        // user, unless an editor, also gets the branded "Me" word in parentheses after the name.
        if (item.isDisabled()) {
            if (!item.isEditor() && item.isMyself()) {
                holder.nameText.setText(String.format(
                        context.getResources().getString(R.string.disabled),
                        NameUtils.getMemberName(item) + String.format(" (%s)", BinderAppDelegate.getBrandedString(R.string.Me))));
            } else {
                holder.nameText.setText(String.format(
                        context.getResources().getString(R.string.disabled),
                        NameUtils.getMemberName(item)));
            }
        } else {
            if (!item.isEditor() && item.isMyself()) {
                holder.nameText.setText(NameUtils.getMemberName(item) + String.format(" (%s)", BinderAppDelegate.getBrandedString(R.string.Me)));
            } else {
                holder.nameText.setText(NameUtils.getMemberName(item));
            }
        }
        // Reset on every bind so reused rows always start with black text.
        holder.nameText.setTextColor(Color.BLACK);

        // Role precedence: view access gives Owner; edit access gives Delegate when the member is
        // an owner delegate and showDelegate is on, otherwise Editor; full control gives Viewer.
        // Any non-zero status then overrides the role with Pending. A hair space is appended to
        // the text.
        if (item != null) {
            String role = "";
            if (item.isViewAccess()) {
                role = BinderAppDelegate.getBrandedString(R.string.Owner);
            } else {
                if (item.isEditAccess()) {
                    if (item.isOwnerDelegate() && showDelegate) {
                        role = BinderAppDelegate.getBrandedString(R.string.FR_Delegate);
                    } else {
                        role = BinderAppDelegate.getBrandedString(R.string.Editor);
                    }
                } else if (item.isFullControl()) {
                    role = BinderAppDelegate.getBrandedString(R.string.Viewer);
                }
            }
            if (item.getStatus() != 0) {
                role = BinderAppDelegate.getBrandedString(R.string.Pending);
            }
            holder.roleText.setText(role + getContext().getString(R.string.hair_space));
        } else {
            holder.roleText.setVisibility(View.GONE);
        }

        // Only the row at dividerPosition loses its divider line.
        if (position == dividerPosition) {
            holder.dividerLine.setVisibility(View.GONE);
        } else {
            holder.dividerLine.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected View createViewFromResource(Context context, int position, ViewGroup parent, int resource) {
        MemberViewHolder holder = new MemberViewHolder();
        View view = null;
        if (getItem(position) == actionBarItem) {
            view = View.inflate(context, R.layout.row_invited_members_action_bar, null);
        } else if (getItem(position) == MemberAdapter.seeAllItem) {
            view = View.inflate(context, R.layout.row_see_all_members, null);
        } else {
            view = View.inflate(context, R.layout.row_invited_members_for_settings, null);
            holder.avatar = (MXAvatarImageView) view.findViewById(R.id.iv_member_avatar);
            holder.nameText = (TextView) view.findViewById(R.id.tv_member_name);
            holder.nameText.setVisibility(View.VISIBLE);
            holder.roleText = (TextView) view.findViewById(R.id.tv_member_role);
            holder.arrowIcon = (ImageView) view.findViewById(R.id.iv_arrow);
            holder.teamCountText = (TextView) view.findViewById(R.id.tv_team_members_count);
            holder.dividerLine = view.findViewById(R.id.view_divide_line);
            holder.externalIndicator = (ImageView) view.findViewById(R.id.external_indicator);
        }

        view.setTag(holder);

        return view;
    }

    /**
     * For marker rows only member is set; bindView refreshes member on every bind.
     */
    public static class MemberViewHolder {
        public MXAvatarImageView avatar;
        public TextView nameText;
        public TextView teamCountText;
        public TextView roleText;
        public ImageView arrowIcon;
        public View dividerLine;
        public Member member;
        public ImageView externalIndicator;
    }

    public void setDividerPosition(int position) {
        this.dividerPosition = position;
    }

    /**
     * Only affects members with edit access who are owner delegates.
     */
    public void setShowDelegate(boolean showDelegate) {
        this.showDelegate = showDelegate;
    }
}

/*
 * Adapts a list of InviteeItem members into rows, each showing an avatar, a name and a warning
 * icon. A MemberViewHolder is created with each inflated row and kept in its tag, and bindView
 * later reads it back to fill the row.
 */
package com.belrazo.binder.ui.timeline.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.common.ObjectListAdapter;
import com.belrazo.binder.ui.vo.InviteeItem;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.util.List;

public class MemberListAdapter extends ObjectListAdapter<InviteeItem> {
    /**
     * The given items are added as they are, and their selected flag is then cleared on those same
     * objects. Every member therefore starts with its warning icon hidden.
     */
    public MemberListAdapter(Context context, List<InviteeItem> members) {
        super(context);
        if (members != null) {
            super.addAll(members);
            for (InviteeItem member : members) {
                member.setSelected(false);
            }
        }
    }

    @Override
    protected void bindView(View convertView, Context context, int position) {
        InviteeItem member = (InviteeItem) super.getItem(position);
        MemberViewHolder holder = (MemberViewHolder) convertView.getTag();
        holder.bind(member);
    }

    /**
     * The resource argument is ignored; row_invited_member_v2 is always inflated, and the holder
     * is stored as its tag so bindView can retrieve it.
     */
    @Override
    protected View createViewFromResource(Context context, int position, ViewGroup parent,
                                          int resource) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_invited_member_v2, parent, false);
        final MemberViewHolder holder = new MemberViewHolder(itemView);
        itemView.setTag(holder);
        return itemView;
    }

    public static class MemberViewHolder {
        private final MXAvatarImageView avatarView;
        private final TextView nameView;
        private final ImageView warningIcon;

        public MemberViewHolder(View itemView) {
            this.avatarView = (MXAvatarImageView) itemView.findViewById(R.id.iv_member_avatar);
            this.avatarView.setIndicatorVisible(false);
            this.nameView = (TextView) itemView.findViewById(R.id.tv_member_name);
            this.warningIcon = (ImageView) itemView.findViewById(R.id.iv_warning);
        }

        /**
         * The avatar source comes from getTitle, with getSortLetter as the fallback letter. Types
         * 1 and 3 use that path, and type 3 also draws a 1-pixel grey border. Type 7 uses the team
         * drawable with the same border, and every other type clears the avatar.
         */
        public void bind(InviteeItem user) {
            String avatar_path = user.getTitle();
            if (user.getItemType() == 1) {
                avatarView.setAvatarFromPath(avatar_path, user.getSortLetter());
            } else if (user.getItemType() == 3) {
                avatarView.setAvatarFromPath(avatar_path, user.getSortLetter());
                avatarView.setBorder(1, 0xFFDDDDDD);
            } else if (user.getItemType() == 7) {
                avatarView.setAvatarPictureResource(R.drawable.mx_team_avatar);
                avatarView.setBorder(1, 0xFFDDDDDD);
            } else {
                avatarView.setAvatarFromPath(null, null);
            }
            nameView.setText(user.getSortName());
            // The selected flag alone decides whether the warning icon is shown.
            warningIcon.setVisibility(user.isSelected() ? View.VISIBLE : View.GONE);
        }
    }
}

/*
 * Builds each bot row in code, as a horizontal avatar and name, and reuses recycled rows whose tag
 * is a BotViewHolder. The shared addBotItem is recognised by identity, so callers must add that
 * exact instance for the plus row. Rows for real members show the name and load the avatar from
 * the member's picture.
 */
package com.belrazo.binder.ui.member;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

/**
 * Rows of the bots of a binder: avatar and name of each bot, and the "+" row (addBotItem) that
 * opens the bot selector. Each row's tag is its BotViewHolder.
 */
public class BotAdapter extends ArrayAdapter<Member> {

    /**
     * Stands for the "add a bot" row in the list.
     */
    public static final Member addBotItem = new Member();

    public static class BotViewHolder {
        public Member member;
        MXAvatarImageView avatar;
        TextView name;
    }

    public BotAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BotViewHolder holder;
        View view = convertView;
        // A recycled view without a BotViewHolder tag cannot be bound, so a fresh row is built
        // instead.
        if (view == null || !(view.getTag() instanceof BotViewHolder)) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // This is 12 dp in pixels. At density 2.0 it is 24 px, which gives 24 px side padding,
            // 12 px top and bottom, and a 72 px square avatar (36 dp).
            int pad = (int) (12 * getContext().getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            holder = new BotViewHolder();
            holder.avatar = new MXAvatarImageView(getContext());
            row.addView(holder.avatar, new LinearLayout.LayoutParams(pad * 3, pad * 3));
            holder.name = new TextView(getContext());
            holder.name.setPadding(pad, 0, 0, 0);
            row.addView(holder.name);
            row.setTag(holder);
            view = row;
        } else {
            holder = (BotViewHolder) view.getTag();
        }
        Member member = getItem(position);
        // Stored so that code reading the row's tag knows which member the row shows.
        holder.member = member;
        if (member == addBotItem) {
            holder.name.setText("+");
            // INVISIBLE keeps the avatar's space, so the plus lines up with the names. The else
            // branch restores VISIBLE because a recycled row may have been the plus row.
            holder.avatar.setVisibility(View.INVISIBLE);
        } else {
            holder.name.setText(member.getDisplayName());
            holder.avatar.setVisibility(View.VISIBLE);
            holder.avatar.setAvatarFromUrl(member.getPicture(), member.getDisplayName());
        }
        return view;
    }
}

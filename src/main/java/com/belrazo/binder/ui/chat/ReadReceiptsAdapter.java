/*
 * Groups a list of read-receipt entries into a read group and an unread group and shows them in a
 * grouped list. A caller passes the full list to setReadStatuses, or one changed entry to
 * updateReadStatus. Each of these rebuilds the two groups through buildGroups. The bind methods
 * then read readGroups by group index, so headers, icons and child view types all rely on the read
 * group staying at index 0. Read rows show a time, and unread rows hide it.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.meet.participant.meetingroom.GroupedRecyclerAdapter;
import com.belrazo.binder.ui.meet.participant.meetingroom.SparseViewHolder;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows read receipts in two groups built by buildGroups: index 0 holds entries whose id is
 * positive (read), index 1 all others (unread). Header icons and child view types depend on that
 * order.
 */
public class ReadReceiptsAdapter extends GroupedRecyclerAdapter {

    /**
     * Empty until setReadStatuses or updateReadStatus runs, so getGroupCount returns 0 before
     * that. After any rebuild it holds exactly two groups, even when one or both are empty.
     */
    private List<ReadGroup> readGroups = new ArrayList();
    /**
     * Holds the caller's list by reference. updateReadStatus writes new timestamps into its
     * entries in place, so the caller's objects change as well.
     */
    private List<BinderService3.BinderRef> readStatuses;

    public ReadReceiptsAdapter(Context context) {
        super(context);
    }

    @Override
    public int getGroupCount() {
        return readGroups.size();
    }

    @Override
    public int getChildCount(int group) {
        List<BinderService3.BinderRef> list = readGroups.get(group).getReadStatuses();
        return list == null ? 0 : list.size();
    }

    @Override
    public boolean hasHeader(int group) {
        // An empty group gets no header. For example, when every entry is read, the unread group
        // has no header and no rows.
        return readGroups.get(group).getReadStatuses().size() != 0;
    }

    @Override
    public boolean hasFooter(int group) {
        return false;
    }

    @Override
    public int getHeaderLayout(int viewType) {
        return R.layout.row_read_receipts_header;
    }

    @Override
    public int getFooterLayout(int viewType) {
        return 0;
    }

    @Override
    public int getChildLayout(int viewType) {
        return R.layout.row_read_receipts_child;
    }

    @Override
    public int getChildViewType(int group, int position) {
        // Type 1 marks read rows and type 2 marks unread rows. bindChild checks for type 1 to
        // decide whether the time line is shown.
        switch (group) {
            case 0:
                return 1;
            case 1:
                return 2;
            default:
                return super.getChildViewType(group, position);
        }
    }

    @Override
    public void bindHeader(SparseViewHolder holder, int group) {
        ReadGroup readGroup = readGroups.get(group);
        ImageView icon = (ImageView) holder.findView(R.id.read_receipts_header_icon);
        TextView title = (TextView) holder.findView(R.id.read_receipts_header_name);
        if (title != null) {
            title.setText(readGroup.getTitle());
        }
        if (icon != null) {
            // The icon is picked by group index, so this depends on buildGroups always adding the
            // read group first.
            if (group == 0) {
                icon.setImageResource(R.drawable.read_status);
            } else {
                icon.setImageResource(R.drawable.unread_status);
            }
        }
    }

    @Override
    public void bindFooter(SparseViewHolder holder, int group) {

    }

    @Override
    public void bindChild(SparseViewHolder holder, int group, int position) {
        BinderService3.BinderRef status = readGroups.get(group).getReadStatuses().get(position);
        Member info = status.member;
        MXAvatarImageView avatarView = (MXAvatarImageView) holder.findView(R.id.read_receipts_avatar);
        avatarView.setAvatarFromUrl(info.getPicture2x(), NameUtils.getInitials(info.getFirstName(), info.getLastName()));
        TextView name = (TextView) holder.findView(R.id.read_receipts_name);
        name.setText(info.getDisplayName());
        TextView time = (TextView) holder.findView(R.id.read_receipts_time);
        // Only rows in the read group show a time. Unread rows collapse the time view with GONE,
        // so it takes no space.
        if (getChildViewType(group, position) == 1) {
            time.setVisibility(View.VISIBLE);
            // An exact timestamp is shown as a formatted time or date. Otherwise it is shown as
            // days ago, measured against the current clock.
            if (status.exactTime) {
                time.setText(DateTimeUtils.formatTimeOrDate(status.timestamp));
            } else {
                time.setText(DateTimeUtils.formatDaysAgo(System.currentTimeMillis(), status.timestamp));
            }
        } else {
            time.setVisibility(View.GONE);
        }
    }

    /**
     * Only rebuilds the groups and does not call invalidate, unlike updateReadStatus. The caller
     * must refresh the list itself.
     */
    public void setReadStatuses(List<BinderService3.BinderRef> readStatuses) {
        this.readStatuses = readStatuses;
        buildGroups();
    }

    public void updateReadStatus(BinderService3.BinderRef status) {
        if (readStatuses != null && readStatuses.size() > 0) {
            for (BinderService3.BinderRef ref : readStatuses) {
                // Matches entries by the member's item id and stops at the first match.
                if (ref.member.getItemId().equals(status.member.getItemId())) {
                    // An unchanged timestamp returns early, so no rebuild or invalidate happens.
                    if (ref.timestamp == status.timestamp) {
                        return;
                    }
                    // The change can move the entry between groups. For example, a timestamp going
                    // from 0 to 1700 moves it from unread to read on the rebuild below.
                    ref.timestamp = status.timestamp;
                    break;
                }
            }
        }
        // Also reached when no entry matches or the list is null or empty. The groups are then
        // rebuilt from the unchanged list.
        buildGroups();
        invalidate();
    }

    /**
     * Splits the entries by timestamp and keeps their input order. For example, timestamps 1500,
     * 0, -1, 42 give a read group of 1500 and 42 and an unread group of 0 and -1.
     */
    private void buildGroups() {
        readGroups.clear();
        List<BinderService3.BinderRef> readStatusList = new ArrayList();
        List<BinderService3.BinderRef> unReadStatusList = new ArrayList();
        if (readStatuses != null && readStatuses.size() > 0) {
            for (BinderService3.BinderRef status : readStatuses) {
                if (status.timestamp > 0) {
                    readStatusList.add(status);
                } else {
                    unReadStatusList.add(status);
                }
            }
        }
        // The read group must be added first, because bindHeader and getChildViewType treat index
        // 0 as read.
        ReadGroup group = new ReadGroup(BinderAppDelegate.getBrandedString(R.string.Read_by), readStatusList);
        ReadGroup group2 = new ReadGroup(BinderAppDelegate.getBrandedString(R.string.Unread), unReadStatusList);
        readGroups.add(group);
        readGroups.add(group2);
    }

    /**
     * Pairs a branded title with the list it was given, without copying it.
     */
    class ReadGroup {

        private String title;
        private List<BinderService3.BinderRef> readStatuses;

        public ReadGroup(String title, List<BinderService3.BinderRef> readStatuses) {
            this.title = title;
            this.readStatuses = readStatuses;
        }

        public String getTitle() {
            return title;
        }

        public List<BinderService3.BinderRef> getReadStatuses() {
            return readStatuses;
        }
    }

}

/*
 * Displays one meet row in the calendar list. bind reads the meet from a BinderDateItem and hides
 * the whole row when there is none. Otherwise it colors the row by whether the meet is over, shows
 * the start time and either the scheduled end time or the actual length, and fills in host,
 * recording marker, action button and up to three overlapping member avatars with a "+N" count.
 * One click listener given by the caller is attached to the row, the action button, the play icon
 * and the play text, and the clicked view's tag tells it what to do: the Board for the row, a
 * MeetCommand for the other three. avatarCount is shared by showMemberAvatars and addAvatar to
 * place each avatar.
 */
package com.belrazo.binder.ui.calendar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.DurationFormatter;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.vo.BinderDateItem;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.util.List;

public class MeetViewHolder extends RecyclerView.ViewHolder {
    public View rootView;
    public Context context;
    public TextView startTimeView;
    public TextView endTimeView;
    public TextView topicView;
    public TextView hostView;
    public TextView membersCountView;
    public TextView playView;
    public ImageView playIcon;
    public FrameLayout avatarLayout;
    public LinearLayout recordingLayout;
    public Button actionButton;
    public View dividerView;
    /**
     * The size is in dp; addAvatar multiplies it by the screen density to get pixels.
     */
    public final int avatarSize = 25;
    /**
     * This is the index of the next avatar. It is reset to zero at the start of each
     * showMemberAvatars call and used both as the left offset multiplier and as the child index.
     */
    private int avatarCount = 0;
    private final View.OnClickListener actionClickListener;

    /**
     * This object is set as a view tag so the shared click listener knows the meet and action. The
     * play command never sets type, so it keeps the int default 0.
     */
    public static class MeetCommand {
        public int type;//0:start,1:join,2:return,
        public Board meet;
    }

    public MeetViewHolder(Context context, View rootView, View.OnClickListener actionButtonClickListener) {
        super(rootView);
        this.context = context;
        this.rootView = rootView;
        actionClickListener = actionButtonClickListener;
        startTimeView = (TextView) rootView.findViewById(R.id.tv_start_time);
        endTimeView = (TextView) rootView.findViewById(R.id.tv_end_time);
        topicView = (TextView) rootView.findViewById(R.id.tv_meet_topic);
        hostView = (TextView) rootView.findViewById(R.id.tv_meet_host);
        membersCountView = (TextView) rootView.findViewById(R.id.tv_meet_members_count);
        playView = (TextView) rootView.findViewById(R.id.tv_play);
        playIcon = (ImageView) rootView.findViewById(R.id.iv_play);
        avatarLayout = (FrameLayout) rootView.findViewById(R.id.layout_avatar);
        recordingLayout = (LinearLayout) rootView.findViewById(R.id.layout_meet_recording);
        actionButton = (Button) rootView.findViewById(R.id.btn_action);
        dividerView = rootView.findViewById(R.id.view_divide_line);
    }

    public void bind(Object object) {
        // The cast throws ClassCastException for anything but a BinderDateItem.
        BinderDateItem entity = (BinderDateItem) object;
        Board meet = entity.getUserBinder();
        if (meet == null) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
            long startTime = BinderUtils.getMeetScheduledStartTime(meet);
            long endTime = BinderUtils.getMeetScheduledEndTime(meet);
            // A meet counts as over when it has not started and BinderUtils no longer reports it
            // as not ended. All text and the divider are grey then, and otherwise use normal
            // colors with a branding-colored divider.
            if (!meet.isMeetStarted() && !BinderUtils.isMeetNotEnded(meet)) {
                startTimeView.setTextColor(context.getResources().getColor(R.color.calendar_meet_disable_color));
                endTimeView.setTextColor(context.getResources().getColor(R.color.calendar_meet_disable_color));
                topicView.setTextColor(context.getResources().getColor(R.color.calendar_meet_disable_color));
                hostView.setTextColor(context.getResources().getColor(R.color.calendar_meet_disable_color));
                membersCountView.setTextColor(context.getResources().getColor(R.color.calendar_meet_disable_color));
                dividerView.setBackgroundColor(context.getResources().getColor(R.color.calendar_meet_disable_color));
            } else {
                startTimeView.setTextColor(context.getResources().getColor(R.color.calendar_meet_normal_color));
                endTimeView.setTextColor(context.getResources().getColor(R.color.calendar_meet_normal_color));
                topicView.setTextColor(context.getResources().getColor(R.color.calendar_meet_normal_color));
                hostView.setTextColor(context.getResources().getColor(R.color.calendar_meet_host_color));
                membersCountView.setTextColor(context.getResources().getColor(R.color.mxCommon3));
                BrandingManager brandingManager = BrandingManager.getInstance();
                dividerView.setBackgroundColor(brandingManager.getBrandingColor());
            }
            String duration = "";
            // A meet shows its length only when it is over and also marked ended. Start and end
            // are then the actual times, and the start label below shows the actual start. Each
            // time is cut to whole seconds before subtracting: for example, start 1000900 ms and
            // end 2800100 ms give 2800 - 1000 = 1800 s, which is 1800000 ms rather than the raw
            // 1799200.
            if (!meet.isMeetStarted() && !BinderUtils.isMeetNotEnded(meet) && meet.isMeetEnded()) {
                startTime = BinderUtils.getMeetStartTime(meet);
                endTime = BinderUtils.getMeetEndTime(meet);
                long durationMill = endTime / 1000 - startTime / 1000;
                durationMill *= 1000;
                duration = DurationFormatter.formatDuration(context, durationMill);
            } else {
                // In every other case the end label is "-" followed by the scheduled end time in
                // 12-hour form, and startTime keeps the scheduled start.
                duration = "-" + DateUtils.formatDateTime(context, endTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR);
            }
            topicView.setText(meet.getName());
            // The host line formats the owner's name into the Hosted_by string, so getOwner() must
            // not return null here.
            hostView.setText(context.getResources().getString(R.string.Hosted_by, meet.getOwner().getName()));
            startTimeView.setText(DateUtils.formatDateTime(context, startTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR));
            endTimeView.setText(duration);
            // The row itself is tagged with the Board, so the listener gets the meet directly
            // instead of a MeetCommand.
            rootView.setOnClickListener(actionClickListener);
            rootView.setTag(meet);
            /**
             * Action button
             */
            actionButton.setVisibility(View.GONE);
            // The button is hidden first so that a recycled holder does not keep the previous
            // row's button. Only the two branches below make it visible again.
            actionButton.setOnClickListener(actionClickListener);
            playIcon.setOnClickListener(actionClickListener);
            playView.setOnClickListener(actionClickListener);
            // Play tags and listeners are set on every bind whether or not a recording exists; the
            // recording layout below decides whether they can be seen.
            MeetCommand playCommand = new MeetCommand();
            playCommand.meet = meet;
            playIcon.setTag(playCommand);
            playView.setTag(playCommand);
            playView.setText(context.getString(R.string.Play).toUpperCase());
            // Joining is checked first, so a meet that can be joined never shows Start. The button
            // reads Return (type 2) when this meet's session key is the current meet, and Join
            // (type 1) otherwise.
            if (BinderUtils.canJoinMeet(meet, false)) {
                actionButton.setVisibility(View.VISIBLE);
                MeetCommand command = new MeetCommand();
                command.meet = meet;
                actionButton.setTag(command);
                if (MeetManager.isCurrentMeet(meet.getMeetSessionKey())) {
                    command.type = 2;
                    actionButton.setText(R.string.RETURN);
                } else {
                    command.type = 1;
                    actionButton.setText(R.string.Join);
                }
            } else if (BinderUtils.isUpcomingMeet(meet)) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.Start);
                MeetCommand startCommand = new MeetCommand();
                startCommand.type = 0;
                startCommand.meet = meet;
                actionButton.setTag(startCommand);
            }

            /**
             * Recording
             */
            Resource rec = meet.getMeetRecord();
            // The recording row depends only on whether a record exists, not on the meet's state.
            if (rec != null) {
                recordingLayout.setVisibility(View.VISIBLE);
            } else {
                recordingLayout.setVisibility(View.GONE);
            }
            showMemberAvatars(meet);
        }
    }

    /**
     * The total comes from getTotalMembers, but the avatars come from the binder's member list, so
     * fewer than three may be drawn. For example, 5 members show "+2" and up to three avatars,
     * while 3 members show three avatars and no count.
     */
    private void showMemberAvatars(Board meet) {
        avatarCount = 0;
        int count = meet.getTotalMembers();
        if (count > 3) {
            membersCountView.setText("+" + (count - 3));
            count = 3;
            membersCountView.setVisibility(View.VISIBLE);
        } else {
            membersCountView.setVisibility(View.GONE);
        }

        // Old avatars are removed before the early return, so a recycled row with no members is
        // left empty.
        avatarLayout.removeAllViews();
        List<Member> members = meet.getBinder().getAllMembers();
        if (members == null || members.isEmpty()) {
            return;
        }
        for (int i = 0; i < count; i++) {
            // This guard stops the loop at the end of the member list when it is shorter than the
            // capped count.
            if (i < members.size()) {
                addAvatar(members.get(i));
            }
        }
    }

    private void addAvatar(Member member) {
        Context ctx = avatarLayout.getContext();
        // On a density of 2.0, 25 dp becomes 50 px and each next avatar is pushed right by 60% of
        // that: 0, 30 and 60 px, so neighbours overlap by 20 px.
        final float scale = ctx.getResources().getDisplayMetrics().density;
        MXAvatarImageView avatar = new MXAvatarImageView(ctx);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (avatarSize * scale), (int) (avatarSize * scale));
        lp.leftMargin = (int) (avatarCount * avatarSize * scale * 0.6);
        avatar.setLayoutParams(lp);
        String pic = null;
        if (member != null) {
            pic = member.getPicture();
        }
        avatar.setBorderWidth(2);
        // Editors and viewers get the team avatar drawable. Everyone else gets their picture path
        // along with their display name.
        if (member.isEditor() || member.isViewer()) {
            avatar.setAvatarPictureResource(R.drawable.mx_team_avatar);
        } else {
            avatar.setAvatarFromPath(pic, NameUtils.getDisplayName(member));
        }
        avatar.setIndicatorVisible(false);
        // The post-increment inserts this avatar at the current index and moves the offset on for
        // the next call.
        avatarLayout.addView(avatar, avatarCount++);
    }
}

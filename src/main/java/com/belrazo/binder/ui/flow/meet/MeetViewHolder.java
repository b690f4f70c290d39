package com.belrazo.binder.ui.flow.meet;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.app.HasCalendarBridge;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.widget.BrandingTextView2;
import com.belrazo.binder.ui.calendar.RepeatRule;
import com.belrazo.binder.ui.flow.TodoViewHolder;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.DurationFormatter;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.widget.ExpandableTextView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.util.Log;

import java.util.List;

public class MeetViewHolder extends TodoViewHolder<Board> implements View.OnClickListener {
    private static final String TAG = MeetViewHolder.class.getSimpleName();

    /**
     * Avatar edge length in dp, multiplied by screen density when laid out; at density 2 each
     * avatar is 50 by 50 pixels.
     */
    public final int avatarSize = 25;
    /**
     * Reset to 0 at the start of each avatar pass; it is both the insert index and the overlap
     * step of the next view.
     */
    private int avatarCount = 0; // to record the count of avatar in the layout

    private TextView meetTitleView;
    private TextView dateTimeView;
    private TextView creatorNameView;
    private RelativeLayout agendaInfoLayout;
    private ExpandableTextView agendaView;
    private TextView dateView;
    private TextView repeatView;
    private TextView linkView;
    private ImageView shareLinkView;
    private final RelativeLayout recordLayout;
    private final LinearLayout recordsContainer;
    private Button editButton;
    private Button startButton;
    private Button deleteButton;
    private LinearLayout attachmentContainer;
    private RelativeLayout avatarLayout;

    /**
     * May be null; every click path checks it before forwarding.
     */
    private final MeetFlowListener listener3;

    public MeetViewHolder(Context context, View itemView, TodoViewHolder.TodoActionListener onItemClickListener,
                          MeetFlowListener meetFlowListener) {
        super(context, itemView, onItemClickListener);
        meetTitleView = itemView.findViewById(R.id.tv_meet_title);
        dateTimeView = itemView.findViewById(R.id.tv_date_time);
        creatorNameView = itemView.findViewById(R.id.tv_actor_name);
        agendaInfoLayout = itemView.findViewById(R.id.layout_agenda_info);
        agendaView = itemView.findViewById(R.id.tv_meet_des);
        agendaInfoLayout.setLongClickable(false);
        dateView = itemView.findViewById(R.id.tv_meet_date);
        repeatView = itemView.findViewById(R.id.tv_meet_repeat);
        linkView = itemView.findViewById(R.id.tv_url_link);
        shareLinkView = itemView.findViewById(R.id.iv_share_link);
        recordLayout = (RelativeLayout) itemView.findViewById(R.id.layout_record);
        recordsContainer = (LinearLayout) itemView.findViewById(R.id.ll_records);
        editButton = (Button) itemView.findViewById(R.id.btn_edit_meet);
        editButton.setOnClickListener(this);
        startButton = (Button) itemView.findViewById(R.id.btn_start_meet);
        startButton.setOnClickListener(this);
        deleteButton = (Button) itemView.findViewById(R.id.btn_delete_meet);
        deleteButton.setOnClickListener(this);
        attachmentContainer = (LinearLayout) itemView.findViewById(R.id.layout_attachment_container);
        avatarLayout = (RelativeLayout) itemView.findViewById(R.id.layout_flow_avatar);
        this.listener3 = meetFlowListener;
    }

    @Override
    public void setWritable(boolean canWrite) {
        super.setWritable(canWrite);
        updateActionButtons();
    }

    private void updateActionButtons() {
        showActionButtons(baseObject);
    }

    @Override
    public void bind(int position) {
        super.bind(position);
        // baseObject is set by the base bind for this position and then rendered.
        bindMeet(baseObject);
    }

    @Override
    public void onItemClick(View view, int position) {
    }

    public void bindMeet(Board meet) {
        // A null meet leaves every view as it was.
        if (meet != null) {
            showMeetName(meet);
            showCreatedTime(meet);
            showAgenda(meet);
            showMeetTimes(meet);
            showMeetLink(meet);
            showActionButtons(meet);
        }
    }

    private void showMeetName(Board meet) {
        Log.i(TAG, "setMeetName");
        if (meetTitleView != null) {
            meetTitleView.setText(meet.getName());
        }
    }

    private void showCreatedTime(Board meet) {
        Log.i(TAG, "setCreatedTime");
        String strCreatedTime = DateTimeUtils.formatTimeOrDate(meet.getCreatedTime());
        if (dateTimeView != null) {
            // An empty formatted time is shown as an empty string.
            dateTimeView.setText(TextUtils.isEmpty(strCreatedTime) ? "" : strCreatedTime);
        }
    }

    public void showCreatorName(Member creator) {
        Log.i(TAG, "setCreatorName");
        // A null creator clears the text. Otherwise the display name is put into the by_whom
        // string.
        if (creator == null) {
            if (creatorNameView != null) {
                creatorNameView.setText("");
            }
        } else {
            if (creatorNameView != null) {
                String actorName = NameUtils.getDisplayName(creator);
                creatorNameView.setText(BinderAppDelegate.getFormattedString(R.string.by_whom, actorName));
            }
        }
    }

    private void showAgenda(Board meet) {
        Log.i(TAG, "setMeetAgenda");
        String agenda = meet.getMeetAgenda();
        if (agendaView != null) {
            agendaView.setText(TextUtils.isEmpty(agenda) ? "" : agenda);
            // The agenda block is hidden when the agenda is empty; this runs only when agendaView
            // was found.
            agendaInfoLayout.setVisibility(TextUtils.isEmpty(agenda) ? View.GONE : View.VISIBLE);
        }
    }

    private void showMeetTimes(Board meet) {
        Log.i(TAG, "setMeetTimes");

        long lStartTime;
        long lEndTime;

        // Meets that are started or not yet ended show their scheduled times; other meets use
        // their recorded start and end times.
        if (meet.isMeetStarted() || BinderUtils.isMeetNotEnded(meet)) {
            lStartTime = BinderUtils.getMeetScheduledStartTime(meet);
            lEndTime = BinderUtils.getMeetScheduledEndTime(meet);
        } else {
            lStartTime = BinderUtils.getMeetStartTime(meet);
            lEndTime = BinderUtils.getMeetEndTime(meet);
        }
        // Both times are truncated to whole seconds before subtracting. For example, a start of
        // 10000900 ms and an end of 10060100 ms give 10060 - 10000 = 60 s, so the result is 60000
        // ms, not the raw 59200 ms.
        long duration = ((lEndTime / 1000) - (lStartTime / 1000)) * 1000;
        String durationStr = DurationFormatter.formatDuration(context, duration);
        if (dateView != null) {
            // Reads as short date, two spaces, the start and end clock times in 12-hour form
            // joined by " - ", then the duration in parentheses.
            dateView.setText(DateTimeUtils.formatDateTimeShort(lStartTime) + "  "
                    + DateUtils.formatDateTime(context, lStartTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR)
                    + " - " + DateUtils.formatDateTime(context, lEndTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR)
                    + "(" + durationStr + ")");
        }
        // Without a calendar bridge factory or a parsed rule, the repeat view keeps its previous
        // state.
        HasCalendarBridge factory = BinderAppDelegate.getInstance().getCalendarBridgeFactory();
        if (factory != null) {
            RepeatRule repeatEntity = factory.getCalendarBridge().fromRrule(meet.getRrule());
            if (repeatEntity != null && repeatView != null) {
                // A daily rule hides the repeat line. Any other frequency shows the summary and,
                // on a second line, when repeating ends.
                if (repeatEntity.getFreqType() != RepeatRule.FREQ_DAILY) {
                    String repeat = BinderUtils.getRecurrenceFlowSummary(repeatEntity);
                    String strEndRepeat;
                    // A rule that ends shows its end date with abbreviated weekday and month plus
                    // year; a rule that never ends shows the Never string.
                    if (repeatEntity.getEndType() != RepeatRule.END_NEVER) {
                        int dateFlag = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH;
                        dateFlag |= DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY;
                        strEndRepeat = DateUtils.formatDateTime(context, repeatEntity.getEndDate().getTime(), dateFlag);
                    } else {
                        strEndRepeat = context.getString(R.string.Never);
                    }
                    repeat += " \n" + context.getString(R.string.Flow_Msg_End_Repeat, strEndRepeat);
                    repeatView.setText(repeat);
                    repeatView.setVisibility(View.VISIBLE);
                } else {
                    repeatView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void showMeetLink(Board meet) {
        Log.i(TAG, "setMeetLink");
        if (linkView != null) {
            linkView.setText(meet.getMeetUrl());
        }
        if (shareLinkView != null) {
            // The URL is kept as the view's tag, and the click listener receives this view.
            shareLinkView.setTag(meet.getMeetUrl());
            shareLinkView.setOnClickListener(this);
        }

    }

    /**
     * recordList must be non-null. A non-empty list shows one row per record, an empty list while
     * auto-recording shows one row without controls, and otherwise the record section is hidden.
     */
    public void showRecords(final List<Resource> recordList, boolean isAutoRecording) {
        if (recordLayout != null) {
            if (!recordList.isEmpty()) {
                // Old rows are cleared first, so binding again does not duplicate them.
                recordsContainer.removeAllViews();
                recordLayout.setVisibility(View.VISIBLE);
                for (final Resource record : recordList) {
                    View item = LayoutInflater.from(context).inflate(R.layout.layout_meet_record_item, null);
                    TextView infoTv = (TextView) item.findViewById(R.id.tv_record_info);
                    ImageView playIv = (ImageView) item.findViewById(R.id.iv_play);
                    ImageView moreIv = (ImageView) item.findViewById(R.id.iv_record_more);
                    infoTv.setText(record.getDisplayName());
                    infoTv.setTextColor(BrandingManager.getInstance().getBrandingColor());
                    playIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener3 != null) {
                                listener3.onRecordPlay(v, record.getItemId());
                            }
                        }
                    });
                    moreIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener3 != null) {
                                listener3.onRecordMore(v, record.getItemId());
                            }
                            // After notifying the listener, a long click is triggered on the whole
                            // item view.
                            MeetViewHolder.this.itemView.performLongClick();
                        }
                    });

                    recordsContainer.addView(item);
                }
            } else if (isAutoRecording) {
                // Placeholder row for an ongoing auto-recording; its text is not set and its play
                // and more icons are hidden.
                recordsContainer.removeAllViews();
                View item = LayoutInflater.from(context).inflate(R.layout.layout_meet_record_item, null);
                ImageView playIv = (ImageView) item.findViewById(R.id.iv_play);
                ImageView moreIv = (ImageView) item.findViewById(R.id.iv_record_more);
                playIv.setVisibility(View.GONE);
                moreIv.setVisibility(View.GONE);
                recordsContainer.addView(item);
                recordLayout.setVisibility(View.VISIBLE);
            } else {
                recordLayout.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Needs all three buttons and a non-null meet; otherwise nothing changes. Without write access
     * all three buttons are hidden.
     */
    private void showActionButtons(Board meet) {
        if (startButton != null
                && editButton != null
                && deleteButton != null && meet != null) {
            if (canWrite) {
                boolean isStartShow = false;
                boolean isDeleteShow = true;
                // Join is checked before start. The button's tag records which label it got (2 for
                // Join_Meet, 1 for Start_Meet), and onStartClicked receives the button, tag
                // included.
                if (BinderUtils.canJoinMeet(meet, true)) {
                    startButton.setVisibility(View.VISIBLE);
                    startButton.setText(R.string.Join_Meet);
                    startButton.setTag(2);
                    isStartShow = true;
                } else if (BinderUtils.isUpcomingMeet(meet)) {
                    startButton.setVisibility(View.VISIBLE);
                    startButton.setText(R.string.Start_Meet);
                    startButton.setTag(1);
                    isStartShow = true;
                } else {
                    startButton.setVisibility(View.GONE);
                }
                // A pending meet that has not ended shows an enabled edit button and hides delete.
                // An owner who sees the start or join button gets edit hidden and disabled.
                if (BinderUtils.isMeetPendingNotEnded(meet)) {
                    editButton.setVisibility(View.VISIBLE);
                    editButton.setEnabled(true);
                    isDeleteShow = false;
                } else if (meet.isOwner() && isStartShow) {
                    editButton.setEnabled(false);
                    editButton.setVisibility(View.GONE);
                } else {
                    editButton.setVisibility(View.GONE);
                }
                // This reads baseObject rather than the meet argument; the two are the same object
                // when called from bind or setWritable.
                deleteButton.setVisibility(isDeleteShow && BinderUtils.isMeetPending(baseObject) ? View.VISIBLE : View.GONE);
            } else {
                startButton.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * A null or empty list changes nothing, so avatars from an earlier bind remain.
     */
    protected void showMembers(final List<Member> members) {
        if (members != null && !members.isEmpty()) {
            if (avatarLayout != null) {
                avatarLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener3 != null) {
                            listener3.onMembersClicked();
                        }
                    }
                });
            }
            showAvatars(members);
        }
    }

    private void showAvatars(final List<Member> members) {
        if (members != null && !members.isEmpty()) {
            // Posted to the avatar layout, so it runs later on the UI thread and rebuilds all
            // avatars from scratch.
            avatarLayout.post(new Runnable() {
                @Override
                public void run() {
                    avatarCount = 0;
                    avatarLayout.removeAllViews(); //remove old avatar before adding new avatar list.
                    int memberCount = members.size();
                    int count = memberCount;
                    // At most three avatars are drawn. With more members, a badge showing the rest
                    // is added first and takes the rightmost slot; for example, 5 members give a
                    // "+2" badge followed by three avatars.
                    if (memberCount > 3) {
                        count = 3;
                        BrandingTextView2 badge = new BrandingTextView2(context);
                        badge.setText("+" + String.valueOf(memberCount - count));
                        badge.setBackgroundResource(R.drawable.badge_blue_bg);
                        badge.setGravity(Gravity.CENTER);
                        bindTodoLayout(badge);
                    }
                    if (members != null && !members.isEmpty()) {
                        for (int i = 0; i < count; i++) {
                            if (i < members.size()) {
                                bindTodoLayout(createAvatarView(members.get(i)));
                            }
                        }
                    }
                }
            });
        }
    }

    private View createAvatarView(Member member) {
        MXAvatarImageView avatarImageView = new MXAvatarImageView(context);
        String avatarPath = null;
        if (member != null) {
            avatarPath = member.getPicture();
        }
        avatarImageView.setBorderWidth(2);
        // Members flagged as editor or viewer get the team avatar; others get their picture path
        // with initials.
        if (member.isEditor() || member.isViewer()) {
            avatarImageView.setAvatarPictureResource(R.drawable.mx_team_avatar);
        } else {
            avatarImageView.setAvatarFromPath(avatarPath, NameUtils.getInitials(member));
        }
        avatarImageView.setIndicatorVisible(false);
        return avatarImageView;
    }

    private void bindTodoLayout(View view) {
        Context context = avatarLayout.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        // Each view is a square of avatarSize dp. At density 2 with avatarCount 2, it is 50 px
        // wide with a right margin of 2 * 25 * 2 * 0.8 = 80 px.
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams((int) (avatarSize * density), (int) (avatarSize * density));
        // avatars overlap each other, each one shifted by 80% of its width
        params.rightMargin = (int) (avatarCount * avatarSize * density * 0.8);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        view.setLayoutParams(params);
        // The view is inserted at index avatarCount, and the counter is then advanced for the next
        // view's margin.
        avatarLayout.addView(view, avatarCount++);
    }


    @Override
    public void onClick(View v) {
        // Meet buttons and the share icon go to listener3 by id; any other view goes to the base
        // class handler.
        int id = v.getId();
        if (id == R.id.btn_start_meet) {
            if (listener3 != null) {
                listener3.onStartClicked(v);
            }
        } else if (id == R.id.btn_edit_meet) {
            if (listener3 != null) {
                listener3.onEditClicked(v);
            }
        } else if (id == R.id.btn_delete_meet) {
            if (listener3 != null) {
                listener3.onDeleteClicked(v);
            }
        } else if (id == R.id.iv_share_link) {
            if (listener3 != null) {
                listener3.onShareLinkClicked(v);
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * Receiver for clicks on a meet entry; record callbacks get the record's item id, the others
     * the clicked view.
     */
    public interface MeetFlowListener {
        void onRecordPlay(View v, String itemId);

        void onMembersClicked();

        void onRecordMore(View v, String itemId);

        void onStartClicked(View v);

        void onEditClicked(View v);

        void onDeleteClicked(View v);

        void onShareLinkClicked(View v);
    }
}

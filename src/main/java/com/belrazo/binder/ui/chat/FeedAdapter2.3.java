package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.ui.base.BaseListAdapter;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.app.HasCalendarBridge;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.calendar.RepeatRule;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.DurationFormatter;
import com.belrazo.binder.ui.util.EntityUtils;
import com.belrazo.binder.ui.util.FeedHelper;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import java.util.List;

public class FeedAdapter2 extends BaseListAdapter<DecoratedFeed> implements View.OnClickListener,
        View.OnLongClickListener {

    private static final String TAG = FeedAdapter2.class.getSimpleName();
    private static final ForegroundColorSpan commonColorSpan =
            new ForegroundColorSpan(BinderAppDelegate.getColor2(R.color.mxCommon3));

    // colors used for the current user's feeds
    private int mineTextColor;
    private int fileColor;
    private int indicatorColor;
    private int mineDeletedLinkColor;
    private int mineLinkColor;

    // colors used for other users' feeds
    private int otherTextColor;
    private int iconSize;
    private int incomingFileColor;
    private int otherDeletedLinkColor;
    private int otherLinkColor;

    private int auxColorPrimary;
    private int auxColorSecondary;
    private Context context;

    /**
     * Passed to buildTypeSpan, whose span is laid over the icon tag in the text.
     */
    enum FeedType {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    private void bindTodoTitle(FeedViewHolder holder, DecoratedFeed feed, String todoName, boolean isCompleted) {
        if (feed != null && holder != null) {
            if (holder.todoLayout != null) {
                holder.todoLayout.setTag(feed);
            }
            if (holder.todoText != null) {
                holder.todoText.getPaint().setFlags(holder.todoText.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
            int titleColor;
            int actionColor;
            int infoColor;
            int checkBoxColor;
            int checkBoxCompletedColor;
            if (feed.isHidden()) {
                titleColor = mineTextColor;
                actionColor = indicatorColor;
                infoColor = fileColor;
                checkBoxColor = mineLinkColor;
                checkBoxCompletedColor = indicatorColor;
            } else {
                titleColor = otherTextColor;
                actionColor = incomingFileColor;
                infoColor = iconSize;
                checkBoxColor = otherLinkColor;
                checkBoxCompletedColor = incomingFileColor;
            }
            boolean showFlowData = false;
            int feedType = feed.getFeedType();
            String title = null;
            String tag = "[TODOICON]";
            String topic = todoName.replaceAll("\n", "");
            String info = tag + " " + topic;
            boolean isCompletedFeed = false;
            if (feedType != 608 && feedType != 625) {
                if (feedType != 609 && feedType != 626) {
                    if (feedType == 624) {
                        Flow flow = feed.getFeed().getFlow();
                        BinderMember assignee = flow.getAssignee();
                        if (assignee == null) {
                            title = BinderAppDelegate.getFormattedString(R.string.Removed_the_assignee_x, info);
                        } else if (assignee.isMe()) {
                            title = BinderAppDelegate.getFormattedString(R.string.Assigned_to_you, info);
                        } else {
                            title = BinderAppDelegate.getFormattedString(R.string.Assigned_to_x_x,
                                    NameUtils.getDisplayName(assignee), info);
                        }
                    } else if (feedType == 604) {
                        BinderMember assignee = feed.getFeed().getAssignee();
                        if (assignee != null && !TextUtils.isEmpty(assignee.getUserId())) {
                            if (assignee.isMe()) {
                                title = BinderAppDelegate.getFormattedString(R.string.Assigned_to_you, info);
                            } else {
                                title = BinderAppDelegate.getFormattedString(R.string.Assigned_to_x_x,
                                        NameUtils.getDisplayName(assignee), info);
                            }
                        } else {
                            title = BinderAppDelegate.getFormattedString(R.string.Removed_the_assignee_x, info);
                        }
                    } else if (feedType != 650 && feedType != 651 && feedType != 652 && feedType != 657
                            && feedType != 656) {
                        if (feedType == 780) {
                            title = BinderAppDelegate.getFormattedString(R.string.Updated_title_x, info);
                        } else if (feedType == 781) {
                            title = BinderAppDelegate.getFormattedString(R.string.Updated_description_x, info);
                        } else if (feedType == 602) {
                            title = BinderAppDelegate.getFormattedString(R.string.Updated_x, info);
                        } else {
                            // plain todo: show the check box next to the todo name
                            if (holder.todoCheckBox != null) {
                                holder.todoCheckBox.setVisibility(View.VISIBLE);
                            }
                            if (holder.todoText != null && holder.todoCheckBox != null) {
                                holder.todoText.setText(todoName);
                                holder.todoText.getPaint()
                                        .setFlags(isCompleted ? holder.todoText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                                        : holder.todoText.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                                if (isCompleted) {
                                    holder.todoCheckBox.setImageResource(R.drawable.ic_chat_todo);
                                    // A colour of 0 means none is configured, so the check box
                                    // keeps its default tint.
                                    if (checkBoxCompletedColor != 0) {
                                        holder.todoCheckBox.setDisableDefaultColor(checkBoxCompletedColor);
                                    }
                                    holder.todoCheckBox.setActivated(false);
                                    holder.todoCheckBox.setEnabled(false);
                                } else {
                                    holder.todoCheckBox.setImageResource(R.drawable.ic_chat_todo_empty);
                                    if (checkBoxColor != 0) {
                                        holder.todoCheckBox.setActivateDefaultColor(checkBoxColor);
                                    }
                                    holder.todoCheckBox.setActivated(true);
                                    holder.todoCheckBox.setEnabled(true);
                                }
                            }
                            if (feedType != 627) {
                                showFlowData = true;
                            }
                        }
                    } else {
                        title = BinderAppDelegate.getFormattedString(R.string.Added_a_checklist, info);
                    }
                } else {
                    title = context.getString(R.string.Reopened_x, info);
                }
            } else {
                title = context.getString(R.string.Completed_x, info);
                isCompletedFeed = true;
            }
            // A non-empty title marks an activity line: the check box and detail layout are hidden
            // and the text is drawn from spans.
            if (!TextUtils.isEmpty(title)) {
                if (holder.todoCheckBox != null) {
                    holder.todoCheckBox.setVisibility(View.GONE);
                }
                if (holder.todoDetailLayout != null) {
                    holder.todoDetailLayout.setVisibility(View.GONE);
                }
                SpannableStringBuilder builder = new SpannableStringBuilder(title);
                builder.setSpan(buildTypeSpan(feed, FeedType.TODO), title.indexOf(tag), title.indexOf(tag) + tag.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (actionColor == 0) {
                    actionColor = BinderAppDelegate.getColor2(R.color.mxCommon4);
                }
                ForegroundColorSpan span = new ForegroundColorSpan(actionColor);
                builder.setSpan(span, 0, title.length() - topic.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (isCompletedFeed) {
                    StrikethroughSpan strikeSpan = new StrikethroughSpan();
                    builder.setSpan(strikeSpan, title.length() - topic.length(), title.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                builder.setSpan(new StyleSpan(Typeface.ITALIC), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.todoText.setText(builder);
                TextView titleView = holder.todoText;
                // Zero colours fall back to resource colours here and throughout this adapter.
                if (infoColor == 0) {
                    infoColor = context.getResources().getColor(R.color.mxCommon3);
                }
                titleView.setTextColor(infoColor);
                holder.todoText.setMaxLines(2);
            } else {
                TextView titleView = holder.todoText;
                if (titleColor == 0) {
                    titleColor = context.getResources().getColor(R.color.chat_text_color);
                }
                titleView.setTextColor(titleColor);
                holder.todoText.setMaxLines(5);
            }
            // Runs on both paths, after the text colour is set.
            setFeedColors(feed, holder);
            if (showFlowData) {
                updateBadges(holder, feed);
            } else {
                updateBadges(holder, null);
            }
        }
    }

    private void bindTodoActivityFeed(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        if (holder.todoHeaderLayout != null) {
            if (feed.getFeed().isCollapsed()) {
                holder.todoHeaderLayout.setVisibility(View.GONE);
            } else {
                holder.todoHeaderLayout.setVisibility(View.VISIBLE);
            }
        }
        // These views are reset on every bind because holders are reused. Only type 606 turns the
        // referenced file row back on.
        if (holder.attachmentLayout != null) {
            holder.attachmentLayout.setVisibility(View.GONE);
        }
        if (holder.refFileLayout != null) {
            holder.refFileLayout.setVisibility(View.GONE);
        }
        if (holder.previewLayout != null) {
            holder.previewLayout.setVisibility(View.GONE);
        }
        if (holder.linkPreviewLayout != null) {
            holder.linkPreviewLayout.setVisibility(View.GONE);
        }
        if (holder.refFileDeletedBadge != null) {
            holder.refFileDeletedBadge.setVisibility(View.GONE);
        }
        BinderTodo todo = feed.getFeed().getTodo();
        Message2 todoComment = feed.getFeed().getTodoComment();
        setTodoName(feed, holder, todo.getName(), todo.isCompleted(), context);
        if (feed.getFeed().getType() == 605) {
            bindTodoComment(holder, feed, todoComment);
        } else if (feed.getFeed().getType() == 606) {
            bindTodoReferenceFile(holder, feed);
        }
    }

    private void setTodoName(DecoratedFeed feed, FeedViewHolder holder, String title, boolean isCompleted, Context context) {
        if (holder.todoNameText != null) {
            if (!TextUtils.isEmpty(title)) {
                String tag = "[TODOICON]";
                // The name is prefixed with the icon tag and a space, with newlines removed, the
                // same layout as activity titles.
                String todoName = tag + " " + title.replaceAll("\n", "");
                SpannableStringBuilder builder = new SpannableStringBuilder(todoName);
                builder.setSpan(buildTypeSpan(feed, FeedType.TODO), todoName.indexOf(tag),
                        todoName.indexOf(tag) + tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Only the name part is struck through, never the icon.
                if (isCompleted) {
                    StrikethroughSpan strikeSpan = new StrikethroughSpan();
                    builder.setSpan(strikeSpan, todoName.length() - title.length(), todoName.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                holder.todoNameText.setText(builder);
            } else {
                // Cleared explicitly so a reused view never shows the previous row's name.
                holder.todoNameText.setText("");
            }
        }
    }

    private void bindTodoComment(FeedViewHolder holder, DecoratedFeed feed, Message2 todoComment) {
        bindComment(holder, feed, todoComment);
    }

    /**
     * Shows the first referenced file's name with a deleted badge and colour when the reference is
     * deleted.
     */
    private void bindTodoReferenceFile(FeedViewHolder holder, DecoratedFeed feed) {
        if (feed != null) {
            Feed originalFeed = feed.getFeed();
            BinderReference binderReference = originalFeed.getBinderReference();
            if (binderReference != null) {
                boolean isDeleted = binderReference.isDeleted();
                int nameColor;
                // The colour depends on both hidden state and deletion. A zero falls back to
                // mxCommon5 when deleted and the branding primary colour otherwise.
                if (feed.isHidden()) {
                    if (isDeleted) {
                        nameColor = mineDeletedLinkColor;
                    } else {
                        nameColor = mineLinkColor;
                    }
                } else if (isDeleted) {
                    nameColor = otherDeletedLinkColor;
                } else {
                    nameColor = otherLinkColor;
                }
                List<EntityBase> entityBaseList = binderReference.getEntities();
                // Only the first referenced entity is named; an empty or null list leaves the name
                // row as it was.
                if (entityBaseList != null && !entityBaseList.isEmpty()) {
                    EntityBase refFile = entityBaseList.get(0);
                    if (refFile != null) {
                        String fileName = EntityUtils.getDisplayName(refFile);
                        holder.refFileLayout.setVisibility(View.VISIBLE);
                        holder.refFileNameText.setText(fileName);
                    }
                }
                if (isDeleted) {
                    holder.refFileDeletedBadge.setVisibility(View.VISIBLE);
                    TextView view = holder.refFileNameText;
                    if (nameColor == 0) {
                        nameColor = BinderAppDelegate.getColor2(R.color.mxCommon5);
                    }
                    view.setTextColor(nameColor);
                } else {
                    holder.refFileDeletedBadge.setVisibility(View.GONE);
                    TextView view = holder.refFileNameText;
                    if (nameColor == 0) {
                        nameColor = BrandingManager.getInstance().getPrimaryColor();
                    }
                    view.setTextColor(nameColor);
                }
            }
        }
    }

    /**
     * Binds an email-style feed: subject, page, avatar, attachments, badges and icon colours.
     */
    private void bindCommonFeed(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed == null || holder == null) {
            return;
        }
        // Insert message(email subject) before document page image in Wall new email content
        if (holder.messageText != null) {
            holder.messageText.setText(feed.getFeed().getEmailSubject());
        }

        bindPageDefault(holder, feed);
        bindAvatar(holder, feed);

        {
            // Attachments are cleared when there are none, so a reused holder drops the previous
            // row's list.
            List<Resource> resList = feed.getFeed().getEmailAttachments();
            if (resList != null && !resList.isEmpty()) {
                bindAttachments(feed, holder);
            } else {
                clearAttachments(holder);
            }
        }

        updateBadges(holder, feed);

        setIconColors(feed, holder);
    }

    /**
     * Binds a meet feed row. The layout depends on the feed type, on whether the meet is deleted
     * and on hidden state.
     */
    private void bindMeetFeed(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed == null) return;

        // put the default settings here
        if (holder.hintText != null) {
            holder.hintText.setVisibility(View.GONE);
        }

        if (holder.messageText != null) {
            holder.messageText.setVisibility(View.GONE);
            holder.messageText.setMaxLines(1);
            // Passing the current typeface keeps its family and adds italic. The style is never
            // removed in this method.
            holder.messageText.setTypeface(holder.messageText.getTypeface(), Typeface.ITALIC);
        }

        if (holder.senderText != null) {
            holder.senderText.setVisibility(View.GONE);
            holder.senderText.setTextColor(BinderAppDelegate.getColor2(R.color.chat_text_color));
        }

        if (holder.attachContainerTwo != null) {
            holder.attachContainerTwo.setVisibility(View.GONE);
        }

        if (holder.pageContainer != null) {
            holder.pageContainer.setVisibility(View.VISIBLE);
        }

        if (holder.actionContainer != null) {
            holder.actionContainer.setVisibility(View.GONE);
        }

        if (holder.bubble != null) {
            holder.bubble.setVisibility(View.VISIBLE);
        }

        if (holder.editText != null) {
            holder.editText.setVisibility(View.GONE);
        }

        if (holder.dateLabel != null) {
            holder.dateLabel.setVisibility(View.GONE);
        }

        if (holder.spacer != null) {
            holder.spacer.setVisibility(View.VISIBLE);
        }

        if (holder.thumbnail != null) {
            // Clears any tint left by the row this holder showed before.
            holder.thumbnail.clearColorFilter();
        }

        Feed originalFeed = feed.getFeed();
        String actorUser = FeedHelper.getActorDisplayName(originalFeed);
        Board meet = originalFeed.getMeet();
        String meetTopic = null;
        if (meet != null) {
            meetTopic = meet.getName();
        } else {
            meetTopic = originalFeed.getMeetTopic();
        }

        // A deleted meet shows only its topic in a muted colour, with no icon, spacer or badges,
        // and returns before the type switch.
        boolean removed = originalFeed.isMeetDeleted();
        if (removed) {
            if (holder.editText != null) {
                holder.editText.setVisibility(View.VISIBLE);
            }
            if (holder.senderText != null) {
                holder.senderText.setText(meetTopic);
                holder.senderText.setTextColor(BinderAppDelegate.getColor2(R.color.mxCommon5));
                holder.senderText.setVisibility(View.VISIBLE);
            }
            holder.thumbnail.setImageResource(R.drawable.ic_meet_cancel_badge);
            holder.thumbnail.setVisibility(View.GONE);
            if (holder.spacer != null) {
                holder.spacer.setVisibility(View.GONE);
            }
            updateBadges(holder, null);
            return;
        } else {
            holder.editText.setVisibility(View.GONE);
        }

        boolean showTime = true;
        boolean showMetaData = false;
        boolean meetIcon = false;
        int meetText = 0;
        boolean smallIcon = true;
        int textColor = 0;
        int iconColor = 0;
        int dateColor = 0;
        int durationColor = 0;
        // Hidden feeds use the first colour set and others the second. Zero entries fall back
        // further down.
        if (feed.isHidden()) {
            textColor = mineTextColor;
            iconColor = indicatorColor;
            dateColor = mineTextColor;
            durationColor = fileColor;
        } else {
            textColor = otherTextColor;
            iconColor = incomingFileColor;
            dateColor = otherTextColor;
            durationColor = iconSize;
        }
        if (originalFeed != null) {
            boolean isStartAction = false;
            switch (originalFeed.getType()) {
                case 802:
                    smallIcon = false;

                    if (originalFeed.getMeetLastStatus() == 20) {
                        isStartAction = true;
                    }

                    // The join action row replaces the page container only when the last meet
                    // status is 20 and the feed's start time is not before the meet's start time.
                    // Otherwise the row falls back to the small-icon "Stared_x" line with badges.
                    if (isStartAction && originalFeed.getMeetStartedTime() >= meet.getMeetStartTime()) {
                        if (holder.pageContainer != null) {
                            holder.pageContainer.setVisibility(View.GONE);
                        }
                        if (holder.actionContainer != null) {
                            holder.actionContainer.setVisibility(View.VISIBLE);
                        }
                        if (holder.brandingButton != null) {
                            holder.brandingButton.applyBranding();
                            holder.brandingButton.setTag(feed);
                        }
                        if (holder.emailText != null) {
                            holder.emailText.setText(BinderAppDelegate.getFormattedString(R.string.x_is_calling_to_meet, actorUser));
                        }
                    } else {
                        if (holder.pageContainer != null) {
                            holder.pageContainer.setVisibility(View.VISIBLE);
                        }
                        if (holder.actionContainer != null) {
                            holder.actionContainer.setVisibility(View.GONE);
                        }
                        smallIcon = true;
                        meetIcon = true;
                        showMetaData = true;
                        meetText = R.string.Stared_x;
                    }
                    break;
                case 803:
                    smallIcon = true;
                    meetIcon = true;
                    showMetaData = false;
                    meetText = R.string.Ended_x;
                    break;
                case 800:
                    smallIcon = false;
                    showMetaData = true;
                    break;
                case 804:
                    // recording available: show the recording link instead of the time
                    meetIcon = true;
                    smallIcon = true;
                    // Only 804 hides the time and the repeat hint. The bubble gives way to the
                    // recording link row.
                    showTime = false;
                    meetText = R.string.flow_available_recording_for;
                    if (holder.bubble != null) {
                        holder.bubble.setVisibility(View.GONE);
                    }
                    if (holder.attachContainerTwo != null) {
                        holder.attachContainerTwo.setVisibility(View.VISIBLE);
                        holder.attachContainerTwo.setTag(feed);
                    }
                    if (holder.linkText != null && originalFeed.getSessionName() != null) {
                        holder.linkText.setText(originalFeed.getSessionName());
                    }
                    if (holder.messageText != null) {
                        holder.messageText.setMaxLines(2);
                    }
                    break;
                case 805:
                    smallIcon = true;
                    meetIcon = true;
                    meetText = R.string.Removed_x;
                    break;
                case 806:
                    smallIcon = true;
                    meetIcon = true;
                    meetText = R.string.Renamed_x;
                    break;
                case 801:
                    smallIcon = true;
                    meetIcon = true;
                    meetText = R.string.Rescheduled_x;
                    break;
            }

            // apply the title and action colors
            if (holder.senderText != null && textColor != 0) {
                holder.senderText.setTextColor(textColor);
            }
            if (holder.messageText != null && iconColor != 0) {
                holder.messageText.setTextColor(iconColor);
            }

            if (meetIcon && holder.messageText != null) {
                // action text with the meet icon in front of the topic
                boolean appendMeetLove = TextUtils.isEmpty(meetTopic);
                // The spaces keep the icon tag apart from the surrounding words and the topic.
                meetTopic = " [ICONTAG] " + meetTopic;
                SpannableString requestText =
                        new SpannableString(BinderAppDelegate.getFormattedString(meetText, meetTopic));

                // add span for icon
                requestText.setSpan(buildTypeSpan(feed, FeedType.MEET), requestText.toString()
                        .indexOf("[ICONTAG]"), requestText.toString().indexOf("[ICONTAG]")
                        + "[ICONTAG]".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (!appendMeetLove) {
                    // color the topic
                    if (durationColor != 0) {
                        // The topic is coloured from just after the icon tag to the end of the
                        // text, which assumes the format string puts the topic last. With no
                        // durationColor, only types 804 and 801 get the shared mxCommon3 span; the
                        // others keep the view colour.
                        requestText.setSpan(new ForegroundColorSpan(durationColor), requestText.toString()
                                .indexOf("[ICONTAG]") + "[ICONTAG]".length(), requestText.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (originalFeed.getType() == 804 || originalFeed.getType() == 801) {
                        requestText.setSpan(commonColorSpan, requestText.toString()
                                .indexOf("[ICONTAG]") + "[ICONTAG]".length(), requestText.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                holder.messageText.setText(requestText);
                holder.messageText.setVisibility(View.VISIBLE);
            } else {
                if (holder.senderText != null) {
                    holder.senderText.setText(meetTopic);
                    holder.senderText.setVisibility(View.VISIBLE);
                }
            }

            if (showTime) {
                if (holder.dateLabel != null) {
                    holder.dateLabel.setVisibility(View.VISIBLE);
                    if (originalFeed.getType() == 802 || originalFeed.getType() == 803) {
                        String startDate = DateUtils.formatDateTime(getContext(), originalFeed.getMeetStartedTime(),
                                KeyboardUtils.getDateFlags(getContext()) | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
                        long startTime = originalFeed.getMeetStartedTime();
                        long endTime = originalFeed.getMeetEndedTime();
                        if (originalFeed.getType() == 802) {
                            holder.dateLabel.setText(startDate);
                        } else {
                            // The duration is in milliseconds, e.g. started 1,000,000 and ended
                            // 4,600,000 gives 3,600,000 ms, formatted as one hour.
                            long duration = endTime - startTime;
                            holder.dateLabel.setText(String.format("%s - %s", startDate, DurationFormatter.formatDuration(getContext(), duration)));
                        }
                    } else {
                        String startDate = null;
                        long startTime = 0;
                        long endTime = 0;
                        if (meet != null) {
                            startDate = DateUtils.formatDateTime(getContext(), meet.getScheduledStartTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | KeyboardUtils.getDateFlags(getContext()));
                            startTime = BinderUtils.getMeetStartTime(meet);
                            endTime = BinderUtils.getMeetEndTime(meet);
                        } else {
                            startDate = DateUtils.formatDateTime(getContext(), originalFeed.getMeetScheduleStartTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | KeyboardUtils.getDateFlags(getContext()));
                            startTime = originalFeed.getMeetScheduleStartTime();
                            endTime = originalFeed.getMeetScheduleEndTime();
                        }
                        // Non-802/803 types show the scheduled time, taken from the meet when
                        // present and otherwise from the feed's own schedule fields.
                        long duration = endTime - startTime;
                        holder.dateLabel.setText(String.format("%s - %s", startDate, DurationFormatter.formatDuration(getContext(), duration)));
                    }
                }
            } else {
                if (holder.dateLabel != null) {
                    holder.dateLabel.setVisibility(View.GONE);
                }
            }

            if (showTime) {
                if (holder.hintText != null) {
                    holder.hintText.setVisibility(View.GONE);
                    if (originalFeed.getType() != 802 && originalFeed.getType() != 803) {
                        HasCalendarBridge factory = BinderAppDelegate.getInstance().getDelegate();
                        if (factory != null && meet != null) {
                            // The hint reads the Repeat label, the recurrence summary, a newline,
                            // the End Repeat label and the end date or Never. For a daily rule the
                            // summary is left out and the hint stays hidden, though its text is
                            // still set.
                            RepeatRule repeatEntity = factory.getCalendarBridge().toRepeatRule(meet.getRrule());
                            if (repeatEntity != null) {
                                String hintText = BinderAppDelegate.getBrandedString(R.string.Repeat) + " ";
                                if (repeatEntity.getFreqType() != RepeatRule.FREQ_DAILY) {
                                    hintText = hintText + BinderUtils.getRecurrenceSummary(repeatEntity);
                                    holder.hintText.setVisibility(View.VISIBLE);
                                }
                                String endText = null;
                                if (repeatEntity.getEndType() != RepeatRule.END_NEVER) {
                                    // The end date shows an abbreviated weekday, abbreviated
                                    // month, day and year, with no time.
                                    int dateFlags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
                                    dateFlags |= DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_WEEKDAY;
                                    endText = DateUtils.formatDateTime(this.context, repeatEntity.getEndDate().getTime(), dateFlags);
                                } else {
                                    endText = this.context.getString(R.string.Never);
                                }
                                hintText = hintText + " \n" + this.context.getString(R.string.End_Repeat) + ": " + endText;
                                holder.hintText.setText(hintText);
                            }
                        }
                    }
                }
            } else {
                if (holder.hintText != null) {
                    holder.hintText.setVisibility(View.GONE);
                }
            }
        }

        if (holder.thumbnail != null) {
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            int finalColor = 0;
            int finalSize = 0;
            // The small due-date icon is tinted and pinned to the top. The larger meet icon is
            // centred vertically and left untinted unless iconColor is set.
            if (smallIcon) {
                holder.thumbnail.setImageResource(R.drawable.ic_flow_due_date);
                holder.thumbnail.setColorFilter(BinderAppDelegate.getColor2(R.color.mxCommon4));
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                finalColor = (dateColor == 0) ? BinderAppDelegate.getColor2(R.color.chat_text_color) : dateColor;
                finalSize = (dateColor == 0) ? BinderAppDelegate.getColor2(R.color.chat_text_color) : dateColor;
            } else {
                holder.thumbnail.setImageResource(R.drawable.ic_meet);

                params.addRule(RelativeLayout.CENTER_VERTICAL);

                finalColor = (durationColor == 0) ? BinderAppDelegate.getColor2(R.color.mxCommon3) : durationColor;
                finalSize = (durationColor == 0) ? BinderAppDelegate.getColor2(R.color.mxCommon3) : durationColor;
            }

            holder.thumbnail.setLayoutParams(params);
            holder.thumbnail.setVisibility(View.VISIBLE);
            // LightingColorFilter with a multiply of 0xFF000000 zeroes each RGB channel and then
            // adds iconColor's RGB. Every pixel takes iconColor's RGB and keeps its own alpha, and
            // this filter replaces the mxCommon4 filter set for the small icon.
            if (iconColor != 0) {
                holder.thumbnail.setColorFilter(new LightingColorFilter(0xFF000000, iconColor));
            }

            if (holder.dateLabel != null) {
                holder.dateLabel.setTextColor(finalColor);
            }
            if (holder.hintText != null) {
                holder.hintText.setTextColor(finalSize);
            }
        }

        // Badges carry the feed only for types that set showMetaData (800, and 802 when it is not
        // a join action).
        if (showMetaData) {
            updateBadges(holder, feed);
        } else {
            updateBadges(holder, null);
        }
    }

}

package com.belrazo.binder.ui.flow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.binder.ui.member.ParticipantAdapter;
import com.belrazo.binder.ui.settings2.FeatureFlags;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.ExpandableTextView;
import com.belrazo.binder.ui.widget.ItemViewHolder;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;

public class TodoViewHolder<T extends EntityBase> extends ItemViewHolder implements View.OnClickListener {

    protected final Context context;
    /**
     * When true, the checkbox is disabled, updateEnabledState wires no click listeners, and the
     * base holder receives the opposite flag.
     */
    protected final boolean embedded;
    protected LinearLayout todoLayout;

    protected CheckBox completedCheckBox;

    //owner info
    protected LinearLayout ownerInfoLayout;
    protected TextView actorNameText;
    protected TextView dateTimeText;
    protected NameAndTimeTextView actorTimeView;
    protected ViewGroup binderNameLayout;
    protected TextView binderNameText;

    // title
    protected AutoMentionedTextView titleView;

    //description
    protected RelativeLayout descriptionLayout;
    protected EditText descriptionEdit;
    protected ExpandableTextView descriptionView;
    protected BrandingStateImageView descriptionIcon;

    // priority
    protected View priorityLayout;
    protected BrandingStateImageView priorityIcon;
    protected TextView priorityText;

    //due date
    protected View dueDateLayout;
    protected BrandingStateImageView dueDateIcon;
    protected TextView dueDateText;

    //assignee
    protected View assignLayout;
    protected BrandingStateImageView assigneeIcon;
    protected MXAvatarImageView assigneeAvatar;
    protected TextView assignNameText;

    //remind
    protected View remindLayout;
    protected BrandingStateImageView remindIcon;
    protected TextView remindText;

    //checklist
    protected ViewGroup checklistLayout;
    protected BrandingStateImageView checklistIcon;
    protected TextView checklistNameText;
    protected TextView checklistCountText;

    //attachment
    protected ViewGroup attachmentLayout;
    protected TextView attachmentCountText;
    private ParticipantAdapter mentionAdapter;
    protected TodoActionListener listener;
    protected Flow flow;
    protected T baseObject;
    protected Board2 binderObject;
    /**
     * Starts true until setWritable or updateWritable changes it; every set method reads it
     * through isWritable to enable its section.
     */
    protected boolean canWrite = true;
    /**
     * Set by the expand and collapse callbacks so that the next description click in onClick only
     * clears this flag instead of opening the edit box.
     */
    protected boolean skipDescriptionClick = false;
    protected boolean showBinderName = false;
    /**
     * When false, the next empty-title alert is skipped; it is set back to true after every title
     * focus change and after each queued alert check.
     */
    protected boolean titleAlertEnabled = true;
    /**
     * Written by both the description edit's and the title's focus listeners, so it reflects
     * whichever of them changed focus last.
     */
    protected boolean titleFocused = false;
    protected Activity activity;
    /**
     * bindTodo fills nothing unless this, the enable_todo_option flag and a non-null flow all
     * hold.
     */
    protected final boolean flowTodoEnabled;

    /**
     * Only the binder-name text gets its click listener here; the other sections are wired later
     * by updateEnabledState, depending on the writable state.
     */
    public TodoViewHolder(Context context, View itemView, TodoActionListener listener, boolean embedded, boolean flowTodoEnable) {
        super(itemView, !embedded);
        this.context = context;
        this.embedded = embedded;
        flowTodoEnabled = flowTodoEnable;

        this.listener = listener;

        actorTimeView = (NameAndTimeTextView) itemView.findViewById(R.id.tv_name_and_time);
        binderNameLayout = (ViewGroup) itemView.findViewById(R.id.layout_binder_name);
        binderNameText = (TextView) itemView.findViewById(R.id.tv_binder_name);
        if (binderNameText != null) {
            binderNameText.setOnClickListener(this);
        }

        bindTodoLayout(itemView);
    }

    public TodoViewHolder(Context context, View itemView, TodoActionListener listener) {
        // Builds a non-embedded holder with flow to-do binding turned off.
        this(context, itemView, listener, false);
    }

    public TodoViewHolder(Context context, View itemView, TodoActionListener listener, boolean embedded) {
        this(context, itemView, listener, embedded, false);
    }

    public void setFlow(Flow flow) {
        this.flow = flow;
    }

    public void setBaseObject(T object) {
        baseObject = object;
    }

    public void setBinderObject(Board2 object) {
        binderObject = object;
    }

    /**
     * The check here uses the settings2 FeatureFlags, while bindTodo checks a second FeatureFlags
     * from the config package. The binder-name section is handled whether or not the to-do was
     * bound.
     */
    @Override
    public void bind(int position) {
        if (FeatureFlags.getInstance().showTodo()) {
            bindTodo();
        }

        //show binder name
        if (showBinderName) {
            if (binderNameLayout != null) {
                binderNameLayout.setVisibility(View.VISIBLE);
            }

            if (binderNameText != null) {
                Board2 object = new Board2();
                if (baseObject != null && baseObject instanceof TodoItem2) {
                    object.setObjectId((((TodoItem2) baseObject).getTitle()));
                } else if (flow != null) {
                    object.setObjectId(flow.getTitle());
                }
                binderNameText.setText(BinderUtils.getBinderTitle(object));
            }
        } else {
            if (binderNameLayout != null) {
                binderNameLayout.setVisibility(View.GONE);
            }
        }
    }

    public void setShowBinderName(boolean s) {
        showBinderName = s;
    }

    protected boolean isWritable() {
        return canWrite;
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    /**
     * DateTimeUtils chooses whether the action time is shown as a time or a date; nothing is
     * written when the layout has no name-and-time view.
     */
    protected void bindActor(Contact actor, long actionTime) {
        String actorName = NameUtils.getActorName(actor);
        if (actorTimeView != null) {
            actorTimeView.updateText(actorName, DateTimeUtils.formatTimeOrDate(actionTime));
        }
    }

    /**
     * Does nothing without a flow. With no last checklist, the icon is disabled and both texts are
     * cleared. Otherwise it shows the checklist name and a count of completed over total actions
     * from the flow, such as "3/5".
     */
    private void bindChecklist() {
        if (flow != null) {
            Binder2 checklist = flow.getLastChecklist();

            if (checklistLayout != null) {
                checklistLayout.setVisibility(View.VISIBLE);
            }

            if (checklist == null) {
                checklistIcon.setEnabled(false);
                if (checklistNameText != null) {
                    checklistNameText.setText("");
                }
                if (checklistCountText != null) {
                    checklistCountText.setText("");
                }

            } else {
                checklistIcon.setEnabled(true);
                if (flow != null) {
                    if (checklistNameText != null) {
                        checklistNameText.setText(flow.getLastChecklist().getName());
                    }
                    if (checklistCountText != null) {
                        checklistCountText.setText(flow.getTotalCompletedActions() + "/" + flow.getTotalActions());
                    }
                }
            }

            // With no checklist the layout is enabled only when writable; with a checklist it is
            // always enabled, so read-only users can still tap it.
            checklistLayout.setEnabled(checklist == null ? isWritable() : true);
        }
    }

    public void setAttachmentCount(int count) {
        // A count of zero or less hides the attachment layout, but the count text is written in
        // both branches.
        if (count > 0) {
            if (attachmentLayout != null) {
                attachmentLayout.setVisibility(View.VISIBLE);
            }
            if (attachmentCountText != null) {
                attachmentCountText.setText(String.valueOf(count));
            }
        } else {
            if (attachmentLayout != null) {
                attachmentLayout.setVisibility(View.GONE);
            }
            if (attachmentCountText != null) {
                attachmentCountText.setText(String.valueOf(count));
            }
        }
    }

    /**
     * Unlike updateWritable, this applies the new state at once to the title, the description edit
     * and the click wiring in updateEnabledState.
     */
    public void setWritable(boolean writable) {
        this.canWrite = writable;

        if (titleView != null) {
            titleView.setEnabled(isWritable());
        }

        if (descriptionEdit != null) {
            descriptionEdit.setEnabled(isWritable());
        }

        updateEnabledState();
    }

    /**
     * Only stores the flag; the views reflect it on the next bind, set method or
     * updateEnabledState call.
     */
    public void updateWritable(boolean writable) {
        this.canWrite = writable;
    }

    private void bindTodoLayout(View itemView) {
        findViews(itemView);


        todoLayout = (LinearLayout) itemView.findViewById(R.id.layout_flow_todo);
        if (todoLayout != null) {
            // Returning true consumes long presses on the to-do section.
            todoLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            // Hidden until setTodoVisible shows it for a flow that is a to-do.
            todoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Order matters: setCompleted enables priorityLayout from the completion state, then
     * setPriority overwrites that with the writable state. updateEnabledState runs last so the
     * click wiring matches canWrite once every section is filled.
     */
    private void bindTodo() {
        if (com.belrazo.binder.ui.config.FeatureFlags.getInstance().isEnabled(R.bool.enable_todo_option) && flowTodoEnabled && flow != null) {
            setCompleted(flow.isCompleted());
            setTodoVisible(flow.isFlowTodo());
            setPriority(flow.isMarked());
            setDueDate(flow.getDueDate());
            setAssignee(flow.getAssignee());
            setReminderTime(flow.getMyReminderTime());
            setTitle(flow.getName());
            bindChecklist();
            setAttachmentCount(flow.getReferences().size());
            setDescription(flow.getNote());

            updateEnabledState();
        }
    }

    /**
     * Any lookup returns null when the row layout lacks that view, which most setters check for.
     * The priority, due date, assignee, reminder and checklist-icon code uses its views directly,
     * so those views must exist whenever that code runs.
     */
    protected void findViews(View itemView) {
        completedCheckBox = (CheckBox) itemView.findViewById(R.id.chk_task_completed);

        if (completedCheckBox != null) {
            // The checkbox stays non-clickable until setCompleted runs, so a row with no bound
            // flow ignores taps on it.
            completedCheckBox.setClickable(false);
        }

        ownerInfoLayout = (LinearLayout) itemView.findViewById(R.id.layout_todo_owner_info);
        actorNameText = (TextView) itemView.findViewById(R.id.tv_todo_actor_name);
        dateTimeText = (TextView) itemView.findViewById(R.id.tv_todo_date_time);

        descriptionLayout = (RelativeLayout) this.itemView.findViewById(R.id.layout_description);
        descriptionIcon = (BrandingStateImageView) itemView.findViewById(R.id.iv_des_icon);
        descriptionEdit = (EditText) this.itemView.findViewById(R.id.ed_todo_des);
        descriptionView = (ExpandableTextView) this.itemView.findViewById(R.id.tv_todo_des);
        if (descriptionView != null) {
            descriptionView.setLongClickable(false);
            // Expand and collapse both set the skip flag, so the next description click only
            // clears the flag and does not switch to editing.
            descriptionView.setExpandListener(new ExpandableTextView.ExpandListener() {
                @Override
                public void onExpand(ExpandableTextView view) {
                    skipDescriptionClick = true;
                }

                @Override
                public void onCollapse(ExpandableTextView view) {
                    skipDescriptionClick = true;
                }
            });
        }

        // The description starts in its read view; the edit box appears only after a description
        // tap in onClick.
        if (descriptionLayout != null) {
            descriptionLayout.setVisibility(View.VISIBLE);
        }
        if (descriptionView != null) {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setOnClickListener(this);
        }
        if (descriptionEdit != null) {
            descriptionEdit.setVisibility(View.GONE);
            descriptionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        String des = descriptionEdit.getText().toString();
                        String oldDes = null;
                        if (baseObject != null && baseObject instanceof TodoItem2) {
                            oldDes = ((TodoItem2) baseObject).getNote();
                        } else if (flow != null) {
                            oldDes = flow.getNote();
                        }
                        if (!TextUtils.equals(des, oldDes)) {
                            if (listener != null) {
                                listener.onDescriptionChanged(des);
                            }
                        } else {
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionEdit != null) {
                                descriptionEdit.setVisibility(View.GONE);
                            }
                        }
                    }
                    if (hasFocus) {
                        titleFocused = true;
                    } else {
                        titleFocused = false;
                    }

                    // ADJUST_PAN pans the window rather than resizing it when the keyboard opens
                    // for editing.
                    if (hasFocus && activity != null) {
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }

                }
            });
        }

        titleView = (AutoMentionedTextView) itemView.findViewById(R.id.tv_todo_title);
        if (titleView != null) {
            titleView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View v, boolean hasFocus) {
                    if (hasFocus && activity != null) {
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                    // The shared window setting is applied first, then the title's commit logic
                    // runs.
                    onTitleFocusChanged(v, hasFocus);
                }
            });
        }

        priorityLayout = itemView.findViewById(R.id.layout_priority);
        priorityIcon = (BrandingStateImageView) itemView.findViewById(R.id.iv_priority_icon);
        priorityText = (TextView) itemView.findViewById(R.id.tv_priority);

        dueDateLayout = itemView.findViewById(R.id.layout_due_date);
        dueDateIcon = (BrandingStateImageView) itemView.findViewById(R.id.iv_due_date_icon);
        dueDateText = (TextView) itemView.findViewById(R.id.tv_due_date);

        assignLayout = itemView.findViewById(R.id.layout_assign);
        assigneeIcon = (BrandingStateImageView) itemView.findViewById(R.id.iv_assignee_icon);
        assigneeAvatar = (MXAvatarImageView) itemView.findViewById(R.id.iv_assign_avatar);
        assignNameText = (TextView) itemView.findViewById(R.id.tv_assign_name);

        remindLayout = itemView.findViewById(R.id.layout_remind_me);
        remindIcon = (BrandingStateImageView) itemView.findViewById(R.id.iv_remind_icon);
        remindText = (TextView) itemView.findViewById(R.id.tv_remind);

        checklistLayout = (ViewGroup) itemView.findViewById(R.id.layout_add_checklist);
        checklistIcon = (BrandingStateImageView) itemView.findViewById(R.id.iv_checklist_icon);
        checklistNameText = (TextView) itemView.findViewById(R.id.tv_checklist_name);
        checklistCountText = (TextView) itemView.findViewById(R.id.tv_checklist_count);

        attachmentLayout = (ViewGroup) itemView.findViewById(R.id.layout_attachment);
        attachmentCountText = (TextView) itemView.findViewById(R.id.tv_attachment_count);
    }

    /**
     * Does nothing when the layout has no completion checkbox. Embedded rows only get a disabled
     * checkbox. Non-embedded rows always wire the attachment and checklist taps, but wire the
     * checkbox, due date, priority, assignee and reminder only when writable. This path needs
     * every one of those views present.
     */
    public void updateEnabledState() {
        if (completedCheckBox != null) {
            completedCheckBox.setEnabled(!embedded && canWrite);

            if (!embedded) {
                attachmentLayout.setOnClickListener(this);
                if (canWrite) {
                    completedCheckBox.setOnClickListener(this);
                } else {
                    completedCheckBox.setOnClickListener(null);
                }

                checklistLayout.setOnClickListener(this);



                if (isWritable()) {
                    dueDateLayout.setOnClickListener(this);
                    priorityLayout.setOnClickListener(this);
                    assignLayout.setOnClickListener(this);
                    remindLayout.setOnClickListener(this);

                    titleView.setEnabled(true);
                    descriptionEdit.setEnabled(true);
                    descriptionView.setEnabled(true);

                } else {
                    dueDateLayout.setOnClickListener(null);
                    priorityLayout.setOnClickListener(null);
                    assignLayout.setOnClickListener(null);
                    remindLayout.setOnClickListener(null);

                    titleView.setEnabled(false);
                    // Dropping the focus listener also stops title commits and the empty-title
                    // alert; setWritable(true) enables the title again but does not restore this
                    // listener.
                    titleView.setOnFocusChangeListener(null);
                    descriptionEdit.setEnabled(false);
                    descriptionView.setEnabled(false);
                }

            }
        }
    }

    /**
     * Binder-name taps reach the listener whatever the flow. Each other id maps to one listener
     * call, except the description, which switches in place to the edit box.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_binder_name) {
            if (listener != null) {
                listener.onBinderNameClick(v);
            }

            // Item actions only apply when there is no flow or the flow is a to-do
        } else if (flow == null || flow.isFlowTodo()) {
            if (id == R.id.chk_task_completed) {
                if (listener != null) {
                    // CompoundButton toggles before the click listener runs, so isChecked gives
                    // the new state.
                    listener.onCompletedChanged(completedCheckBox.isChecked());
                }
            } else if (R.id.layout_priority == id) {
                if (listener != null) {
                    listener.onPriorityClick();
                }
            } else if (R.id.layout_assign == id) {
                if (listener != null) {
                    listener.onAssignClick();
                }
            } else if (R.id.layout_remind_me == id) {
                if (listener != null) {
                    listener.onRemindClick();
                }
            } else if (R.id.layout_due_date == id) {
                if (listener != null) {
                    listener.onDueDateClick();
                }
            } else if (R.id.layout_add_checklist == id) {
                if (listener != null) {
                    listener.onChecklistClick();
                }
            } else if (R.id.layout_attachment == id) {
                if (listener != null) {
                    listener.onAttachmentClick();
                }
            } else if (R.id.tv_todo_des == id) {
                // A tap that just expanded or collapsed the text only clears the flag; the
                // following tap opens the editor.
                if (skipDescriptionClick) {
                    skipDescriptionClick = false;
                } else {
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                    if (descriptionEdit != null) {
                        descriptionEdit.setVisibility(View.VISIBLE);
                        descriptionEdit.requestFocus();
                        // Places the cursor at the end of the existing note before the keyboard is
                        // shown.
                        descriptionEdit.setSelection(descriptionEdit.getText().length());
                        KeyboardUtils.showKeyboard(descriptionEdit.getContext(), descriptionEdit);
                    }
                }
            }
        }
    }

    /**
     * Null and empty notes both display as empty text; the icon is enabled only when there is a
     * note.
     */
    public void setDescription(String des) {
        if (descriptionView != null) {
            descriptionView.setText(TextUtils.isEmpty(des) ? "" : des);
            descriptionView.setEnabled(isWritable());
        }
        if (descriptionEdit != null) {
            descriptionEdit.setText(TextUtils.isEmpty(des) ? "" : des);
            descriptionEdit.setEnabled(isWritable());
        }

        if (descriptionIcon != null) {
            descriptionIcon.setEnabled(!TextUtils.isEmpty(des));
        }

    }

    public void setCompleted(boolean completed) {
        if (completedCheckBox != null) {
            completedCheckBox.setVisibility(View.VISIBLE);
            completedCheckBox.setChecked(completed);
            completedCheckBox.setClickable(true);
        }

        if (titleView != null) {
            if (completed) {
                // OR sets only the strike-through bit and AND with its complement clears only that
                // bit, so the view's other paint flags are kept.
                titleView.setPaintFlags(titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                titleView.setPaintFlags(titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        if (priorityLayout != null) {
            // A completed to-do disables priority here; within bindTodo the later setPriority call
            // replaces this with the writable state.
            priorityLayout.setEnabled(completed ? false : true);
        }
    }

    protected void setTodoVisible(boolean todo) {
        if (todo) {
            if (todoLayout != null) {
                todoLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (todoLayout != null) {
                todoLayout.setVisibility(View.GONE);
            }
        }
    }

    protected void setPriority(boolean marked) {
        if (marked) {
            priorityIcon.setEnabled(true);
            priorityText.setText(context.getResources().getString(R.string.Important));
        } else {
            priorityIcon.setEnabled(false);
            priorityText.setText("");
        }
        priorityLayout.setEnabled(isWritable());
    }

    protected void setDueDate(long dueDate) {
        // A due date of zero or less counts as unset. A date that is today or earlier is shown in
        // the danger colour, and a later one in the normal text colour.
        if (dueDate > 0) {
            dueDateIcon.setEnabled(true);
            dueDateText.setText(context.getString(R.string.due_x, KeyboardUtils.formatDueDate(dueDate)));
            if (DateUtils.isToday(dueDate) || DateTimeUtils.isBeforeToday(dueDate)) {
                dueDateText.setTextColor(context.getResources().getColor(R.color.mxColorDanger));
            } else {
                dueDateText.setTextColor(context.getResources().getColor(R.color.flow_text_color_1));
            }
        } else {
            dueDateIcon.setEnabled(false);
            dueDateText.setText("");
        }

        dueDateLayout.setEnabled(isWritable());
    }

    /**
     * A non-null assignee replaces the icon with an avatar; INVISIBLE keeps the icon's space. When
     * isEditor is true it shows the team avatar and team name, otherwise the member's picture and
     * a formatted "assigned to" name.
     */
    protected void setAssignee(Member assignee) {
        if (assignee != null) {
            assigneeIcon.setEnabled(true);
            assigneeIcon.setVisibility(View.INVISIBLE);
            assigneeAvatar.setVisibility(View.VISIBLE);
            if (assignee.isEditor()) {
                assigneeAvatar.setAvatarPictureResource(R.drawable.mx_team_avatar);
                assignNameText.setText(assignee.getTeamName());
            } else {
                String memberAvatar = null;
                if (assignee != null) {
                    memberAvatar = assignee.getPicture();
                }

                assigneeAvatar.setAvatarFromPath(memberAvatar, SortedContactItem.getUserName(assignee));

                assignNameText.setText(BinderAppDelegate.getFormattedString(R.string.Assigned_to_, assignee.getDisplayName()));
            }

        } else {
            assigneeIcon.setEnabled(false);
            assigneeIcon.setVisibility(View.VISIBLE);
            assignNameText.setText("");
            assigneeAvatar.setAvatarPictureResource(0);
            assigneeAvatar.setVisibility(View.GONE);
        }
        assignLayout.setEnabled(isWritable());
    }

    public void setReminderTime(long reminder) {
        // Any non-zero value counts as a reminder, including a negative one, whereas setDueDate
        // needs a positive value.
        if (reminder != 0) {
            remindIcon.setEnabled(true);
            remindText.setText(context.getString(R.string.remind_me_on, KeyboardUtils.formatReminderTime(reminder)));
        } else {
            remindIcon.setEnabled(false);
            remindText.setText("");
        }

        remindLayout.setEnabled(isWritable());
    }

    protected void setTitle(String title) {
        if (titleView != null) {
            // A null or empty title leaves the previous text in place instead of clearing it.
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
            }
            titleView.setEnabled(isWritable());
        }
    }

    /**
     * Requires flow to be set.
     */
    protected String getFlowTitle() {
        return flow.getName();
    }

    /**
     * Acts only on focus loss while the activity is not finishing, and context must be an Activity
     * for the cast. An empty title queues the alert through a Handler so it shows after the focus
     * change, then returns early without updating titleFocused. A non-empty title is submitted
     * when the flow is not a to-do, or reported as changed when it differs from the flow's name.
     */
    protected void onTitleFocusChanged(final View v, boolean hasFocus) {
        if (!hasFocus) {
            if (!((Activity) context).isFinishing()) {
                String title = titleView.getText().toString();
                if (TextUtils.isEmpty(title)) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (titleAlertEnabled) {
                                MXAlertDialog.showAlert(v.getContext(), BinderAppDelegate.getBrandedString(R.string.To_Do_title_is_required),
                                        R.string.OK, new MXAlertDialog.AlertListener() {
                                            @Override
                                            public void onCancel() {
                                                // Cancelling the alert returns focus to the title
                                                // and reopens the keyboard, so the empty title is
                                                // edited again.
                                                titleView.requestFocus();
                                                KeyboardUtils.showKeyboard(v.getContext(), v);
                                            }
                                        });
                            }
                            titleAlertEnabled = true;
                        }
                    });
                    return;
                } else {
                    // flow must be non-null here, since its to-do state picks which listener call
                    // to make.
                    if (!flow.isFlowTodo()) {
                        if (listener != null) {
                            listener.onTitleSubmitted(title);
                        }
                    } else if (!TextUtils.equals(title, getFlowTitle())) {
                        if (listener != null) {
                            listener.onTitleChanged(title);
                        }
                    }
                }
            }
        }
        if (hasFocus) {
            titleFocused = true;
        } else {
            titleFocused = false;
        }
        titleAlertEnabled = true;

    }

    /**
     * Every mention query typed in the title runs the participant adapter's filter with that text.
     */
    public void setAdapter(ParticipantAdapter adapter) {
        mentionAdapter = adapter;
        if (titleView != null) {
            titleView.setAdapter(mentionAdapter);
            titleView.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onMentionFilter(CharSequence filterText) {
                    if (mentionAdapter != null) {
                        mentionAdapter.getFilter().filter(filterText.toString());
                    }
                }
            });
        }

    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }


    /**
     * onTitleSubmitted receives a title entered for a flow that is not a to-do, and onTitleChanged
     * receives an edited name for one that is.
     */
    public interface TodoActionListener {
        void onCompletedChanged(boolean checked);

        void onPriorityClick();

        void onAssignClick();

        void onRemindClick();

        void onDueDateClick();

        void onChecklistClick();

        void onAttachmentClick();

        void onTitleChanged(String title);

        void onDescriptionChanged(String des);

        void onBinderNameClick(View v);

        void onTitleSubmitted(String title);
    }

}

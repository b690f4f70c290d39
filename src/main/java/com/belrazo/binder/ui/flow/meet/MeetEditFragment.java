/*
 * Edits an already scheduled meet and keeps the device calendar in step with it. onCreate builds
 * minimal Board and Board2 objects from the arguments and creates a presenter. The view methods
 * (showMeet, showMembers, showInvitees, showMeetInfo, onMeetCreated) fill the screen and the
 * shared state: mMeetInfo, mRepeatEntity, mInvitees, mRemovedMembers and mHasCalendarEvent.
 * Pickers and child screens change that state. Save copies the widgets into mMeetInfo and then
 * either closes, asks for confirmation, or passes everything to the presenter. Calendar writes and
 * reads go through runtime permission requests that resume in onRequestPermissionsResult.
 */
package com.belrazo.binder.ui.flow.meet;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.app.HasCalendarBridge;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BasePresenterFragment;
import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.calendar.MemberListController;
import com.belrazo.binder.ui.calendar.RepeatDayPicker;
import com.belrazo.binder.ui.calendar.RepeatEndFragment;
import com.belrazo.binder.ui.calendar.RepeatRule;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.deeplink.DeepLinkHandler;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.CalendarHelper;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.PermissionUtils;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.parceler.Parcels;

/**
 * This fragment edits a scheduled meet. The starter activity should provide the <b>UserBinder</b>
 * under the key <b>"UserBinderVO"</b> and the binder id under the key <b>"key_binder_id"</b>.
 */
public class MeetEditFragment extends BasePresenterFragment<MeetSchedulePresenter>
        implements View.OnClickListener, ActionBarListenerProvider,
        MemberListController.MemberActionListener, MeetScheduleView {

    public static final String TAG = MeetEditFragment.class.getSimpleName();

    /**
     * Request codes for runtime permissions; onRequestPermissionsResult matches on them to decide
     * which interrupted step to resume.
     */
    private static final int PERMISSION_REQUEST_WRITE_CALENDAR = 112;
    private static final int PERMISSION_REQUEST_READ_CALENDAR = 113;

    private EditText mTitleEdit;
    private EditText mAgendaEdit;
    private RelativeLayout mStartTimeLayout;
    private TextView mStartTimeText;
    private RelativeLayout mEndTimeLayout;
    private TextView mEndTimeText;
    private RelativeLayout mRepeatLayout;
    private TextView mRepeatText;
    private RelativeLayout mEndRepeatLayout;
    private TextView mEndRepeatText;
    private TextView mDeleteText;
    private BrandingSwitch mAddToCalendarSwitch;
    private BrandingSwitch mAutoRecordSwitch;
    protected LinearLayout mMembersLayout;
    protected MemberListController mCalendarHelper;
    /**
     * Stays null until loadRepeatFromMeet or a child screen result sets it. It is sent to the
     * repeat screens and turned into an rrule when saving.
     */
    protected RepeatRule mRepeatEntity = null;

    private String mBinderId;
    private Board2 mBinderEntity;
    private Board mUserBinder;
    /**
     * Created once, in the first showMeet call. The pickers, the end-repeat row and onDoneClicked
     * all read it, so they need showMeet to have run first.
     */
    private MeetInfo mMeetInfo;
    /**
     * Kept in a field so that showMeetInfo can run again with the same flag once a write-calendar
     * permission request is granted.
     */
    private boolean mNeedUpdateCalendar; // Need update the calendar or not.
    /**
     * New contacts added during this edit. Removing one of them takes it off this list instead of
     * adding it to mRemovedMembers.
     */
    private List<SortedContactItem<?>> mInvitees = new ArrayList<>(); // Invitees list.
    private List<Member> mRemovedMembers = new ArrayList<>(); // Existing members removed in this edit.
    /**
     * Set by syncCalendarCheckbox when a device event with this meet's deep-link location exists.
     * onDoneClicked and showMeetInfo compare it against the switch.
     */
    private boolean mHasCalendarEvent; // The flag to indicate if the UserBinder has a calendar
    // event or not.
    private Board mPendingCalendarMeet; // The pending calendar meet.

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the registration lasts exactly as long
        // as the fragment.
        EventBus.getInstance().register(this);
        // Without arguments, mUserBinder and mBinderEntity stay null. The presenter is then
        // initialized with null, and later null checks on mUserBinder make those paths return
        // early.
        if (getArguments() != null) {
            UserBinderVO binderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
            mUserBinder = new Board();
            mUserBinder.setItemId(binderVO.getItemId());
            mUserBinder.setObjectId(binderVO.getObjectId());

            mBinderId = getArguments().getString("key_binder_id");
            mBinderEntity = new Board2();
            mBinderEntity.setObjectId(mBinderId);
        }

        mPresenter = new MeetSchedulePresenterImpl();
        // The presenter gets a Board that carries only the item id and object id copied from the
        // argument.
        mPresenter.initialize(mUserBinder);
        mCalendarHelper = new MemberListController(getActivity(), 2, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meet_flow_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitleEdit = (EditText) view.findViewById(R.id.et_meet_title);
        mAgendaEdit = (EditText) view.findViewById(R.id.et_meet_agenda);
        mStartTimeLayout = (RelativeLayout) view.findViewById(R.id.layout_start_time);
        mStartTimeLayout.setOnClickListener(this);
        mStartTimeText = (TextView) view.findViewById(R.id.tv_start_time);
        mEndTimeLayout = (RelativeLayout) view.findViewById(R.id.layout_end_time);
        mEndTimeLayout.setOnClickListener(this);
        mEndTimeText = (TextView) view.findViewById(R.id.tv_end_time);

        mRepeatLayout = (RelativeLayout) view.findViewById(R.id.layout_repeat);
        mRepeatLayout.setOnClickListener(this);
        mRepeatText = (TextView) view.findViewById(R.id.tv_repeat);
        mEndRepeatLayout = (RelativeLayout) view.findViewById(R.id.layout_end_repeat);
        mEndRepeatLayout.setOnClickListener(this);
        mEndRepeatText = (TextView) view.findViewById(R.id.tv_end_repeat);

        mDeleteText = (TextView) view.findViewById(R.id.tv_delete);
        mDeleteText.setOnClickListener(this);

        mAddToCalendarSwitch = (BrandingSwitch) view.findViewById(R.id.switch_add_to_calendar);
        mAutoRecordSwitch = (BrandingSwitch) view.findViewById(R.id.switch_auto_record);

        mMembersLayout = (LinearLayout) view.findViewById(R.id.layout_members);
        // The container must be set before setMembers so the controller has a layout to draw into.
        mCalendarHelper.setContainer(mMembersLayout);
        //show only Add user
        mCalendarHelper.setMembers(null, true);

        // Runs after every widget is bound, so any view callback that follows finds non-null
        // fields.
        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
    }


    @Override
    public void onClick(View v) {
        // The action bar buttons share this listener with the form rows, so a single id switch
        // dispatches both.
        int i = v.getId();
        if (i == R.id.btn_right_text) { // Save or Close button
            // The right button shows either Save or Close, as chosen in getActionBarListener.
            // Comparing its label with the Close string tells the two apart.
            if (v instanceof TextView && TextUtils.equals(((TextView) v).getText().toString(), getResources().getString(R.string.Close))) {
                close();
            } else {
                onDoneClicked();
            }

        } else if (R.id.btn_left_text == i) { // Cancel button
            close();
        } else if (R.id.layout_start_time == i) {
            showStartTimePicker();
        } else if (R.id.layout_end_time == i) {
            showEndTimePicker();
        } else if (R.id.layout_repeat == i) {
            // Request code 1001 returns a changed repeat rule. onActivityResult handles it with
            // refreshRepeatText.
            Bundle args = new Bundle();
            args.putParcelable("RepeatEntity", Parcels.wrap(mRepeatEntity));
            ActivityUtils.startFragmentForResult(getActivity(), this, 1001, ActivityNavigator.getActivityClass(8), RepeatDayPicker.class.getName(), args);
        } else if (R.id.layout_end_repeat == i) {
            Bundle args = new Bundle();
            args.putParcelable("RepeatEntity", Parcels.wrap(mRepeatEntity));
            // Requires mMeetInfo to be set. The start time in milliseconds travels with the rule
            // under request code 1002.
            args.putLong("extra_schedule_meet_start_time", mMeetInfo.getStartDate().getTime());
            ActivityUtils.startFragmentForResult(getActivity(), this, 1002, ActivityNavigator.getActivityClass(8), RepeatEndFragment.class.getName(), args);
        } else if (R.id.tv_delete == i) {
            onDeleteClicked();
        }
    }

    @Override
    public ActionBarListener getActionBarListener(boolean bRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                // With no presenter the screen counts as editable. Cancel and Save appear only if
                // it is editable and the meet is still pending and not ended. Otherwise only Close
                // appears, which onClick routes to close().
                boolean bEditable = mPresenter == null || mPresenter.canWrite();
                boolean showCancelDone = bEditable && BinderUtils.isMeetPendingNotEnded(mUserBinder);
                if (showCancelDone) {
                    actionbar.setLeftText(R.string.Cancel);
                    actionbar.setRightText(R.string.Save);
                } else {
                    actionbar.setRightText(R.string.Close);
                }
                actionbar.setTitle(getString(R.string.Edit_meet));
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
        // Drops any meet still waiting for a calendar permission so it cannot be written after the
        // fragment is gone.
        mPendingCalendarMeet = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child screen leaves mRepeatEntity and both labels unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Request 1001 refreshes the repeat summary, which also refreshes the end label when the
        // meet repeats. Request 1002 changes only the end label.
        if (requestCode == 1001) {
            mRepeatEntity = Parcels.unwrap(data.getExtras().getParcelable("RepeatEntity"));
            refreshRepeatText();
        } else if (requestCode == 1002) {
            mRepeatEntity = Parcels.unwrap(data.getExtras().getParcelable("RepeatEntity"));
            refreshEndRepeatText();
        }
    }

    private void onDeleteClicked() {
        // A meet that has started but not ended cannot be deleted; the user only sees a message.
        boolean bStartMeet = mUserBinder.isMeetStarted() && !mUserBinder.isMeetEnded();
        if (bStartMeet) {
            showMeetInProgress();
        } else {
            confirmDelete();
        }
    }

    public void confirmDelete() {
        // A recurring meet that has not ended gets its own wording. Both dialog tags end up in the
        // same deleteMeet call in onDialogPositiveClick.
        if (mUserBinder != null && mUserBinder.isRecurringMeet() && !mUserBinder.isMeetEnded()) {
            showRecurringDeleteDialog();
        } else {
            showDeleteDialog();
        }
    }

    public void showMeetInProgress() {
        ActivityUtils.showMessage(getActivity(), getString(R.string.Meet_In_Progress));
    }

    private void showDeleteDialog() {
        // The tag given to showDialog is what onDialogPositiveClick matches. This fragment handles
        // both buttons.
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
        String msg = BinderAppDelegate.getBrandedString(R.string.Do_you_want_to_delete_this_scheduled_meeting_);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        showDialog(builder.create(), "delete_confirm_dlg");
    }

    private void showRecurringDeleteDialog() {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
        String msg = BinderAppDelegate.getBrandedString(R.string.Msg_delete_recurring_meet);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.Confirm, this);
        builder.setNegativeButton(R.string.Cancel, this);
        showDialog(builder.create(), "delete_recurring_meet_confirm_dlg");
    }

    // Collects the edited meet info and saves it.
    private void onDoneClicked() {
        ActivityUtils.hideKeyboard(getActivity());
        // Checked before anything is read from the form, so a read-only user never changes
        // mMeetInfo.
        if (mPresenter == null || !mPresenter.canWrite()) {
            MXAlertDialog.showMessageAlert(getActivity(),
                    getString(R.string.You_do_not_have_required_privileges_to_change_copy_or_share_the_binder, mBinderEntity.getName()),
                    null);
            return;
        }
        // An end-repeat date earlier than the start only logs and returns. The screen stays open
        // and nothing is saved.
        if (mRepeatEntity != null && mRepeatEntity.getEndDate() != null && mRepeatEntity.getEndDate().before(mMeetInfo.getStartDate())) {
            Log.w(TAG, "Schedule meet end repeat date is before start date.");
            return;
        }
        // Must run before hasChanged so the presenter compares the values currently shown on
        // screen.
        collectMeetInfo();
        // Nothing changed.
        if (!mPresenter.hasChanged(mMeetInfo) && mInvitees.isEmpty() && mRemovedMembers.isEmpty()) {
            // Nothing was saved, but the calendar switch may still differ from the device.
            // Switching it on with no existing event creates one; switching it off deletes it by
            // location.
            if (mHasCalendarEvent != mMeetInfo.isAddToCalendar()) {
                showMeetInfo(mMeetInfo, false); // to sync the calendar with "add to calendar"
                // checkbox
            }
            // Closes even after a calendar-only change, because the meet itself needs no save.
            close();
            return;
        }

        // Saving a recurring meet needs an extra confirmation. saveMeetInfo runs from
        // onDialogPositiveClick once the user agrees.
        if (mUserBinder.isRecurringMeet()) {
            showUpdateRecurringDialog("update_recurring_meet_confirm_dlg");
        } else {
            saveMeetInfo();
        }
    }

    private void collectMeetInfo() {
        // Null only if showMeet never ran. The method then returns without changing anything.
        if (mMeetInfo == null) {
            Log.w(TAG, "doneButtonPressed(), <mMeetInfo> cannot be null!");
            return;
        }
        mMeetInfo.setName(mTitleEdit.getText().toString());
        mMeetInfo.setAgenda(mAgendaEdit.getText().toString());

        HasCalendarBridge calendarBridge = BinderAppDelegate.getInstance().getCalendarBridgeFactory();
        // Without a calendar bridge, the rrule loaded from the meet in showMeet is kept unchanged.
        if (calendarBridge != null) {
            mMeetInfo.setRrule(calendarBridge.getCalendarBridge().toRrule(mRepeatEntity));
        }

        // A missing switch counts as off, so both flags are always set to true or false.
        if (mAddToCalendarSwitch != null && mAddToCalendarSwitch.isChecked()) {
            mMeetInfo.setAddToCalendar(true);
        } else {
            mMeetInfo.setAddToCalendar(false);
        }

        if (mAutoRecordSwitch != null && mAutoRecordSwitch.isChecked()) {
            mMeetInfo.setAutoRecording(true);
        } else {
            mMeetInfo.setAutoRecording(false);
        }
    }

    @Override
    public void close() {
        // Finishes the host activity, so the screen closes whether or not a save is still running.
        ActivityUtils.finish(getActivity());
    }

    @Override
    public void onMemberClicked(View view) {
        Bundle bundle = new Bundle();
        // Opens the invite screen with invite_type 7 and without a result request code.
        bundle.putInt("invite_type", 7);
        ActivityUtils.startActivity(getActivity(), ActivityNavigator.getActivityClass(3), bundle);
    }

    @Override
    public void onMemberRemoved(SortedContactItem<?> contactItem) {
        // Null items, and items whose user object is not an EntityBase, are ignored.
        if (contactItem != null) {
            Object userObject = contactItem.getUserObject();
            if (userObject instanceof EntityBase) {
                Member newMember = new Member();
                newMember.setObjectId(((EntityBase) userObject).getObjectId());
                newMember.setItemId(((EntityBase) userObject).getItemId());
                // A match needs both the item id and the object id of a Contact. A matching
                // invitee was never saved, so removing it from mInvitees is enough. The immediate
                // return after remove() keeps the for-each loop from advancing over a modified
                // list.
                for (SortedContactItem<?> item : mInvitees) {
                    Object object = item.getUserObject();
                    if (object instanceof Contact && ((Contact) object).getItemId().equals(newMember.getItemId()) &&
                            ((Contact) object).getObjectId().equals(newMember.getObjectId())) {
                        mInvitees.remove(item);
                        return;
                    }
                }
                // Anything that does not match an invitee is an existing member, and saveMeetInfo
                // will send it as removed.
                mRemovedMembers.add(newMember);
            }
        }
    }

    @Override
    public void showInvitees(List<SortedContactItem<?>> invitees) {
        // Invitees are recorded only when the controller reports that it added them. Null or empty
        // lists change nothing.
        if (invitees != null && !invitees.isEmpty() && mCalendarHelper != null
                && mCalendarHelper.addInvitees(invitees)) {
            mInvitees.addAll(invitees);
        }
    }

    @Override
    public void showMeet(Board meet, boolean autoRecording) {
        if (meet == null) {
            return;
        }
        // Only the first call builds mMeetInfo. Later calls repaint from it, so edits made since
        // then are kept.
        if (mMeetInfo == null) {
            mMeetInfo = new MeetInfo();
            long startTime;
            long endTime;
            // A meet that has started or has not ended uses its scheduled times. A finished meet
            // uses its actual start and end times.
            if (meet.isMeetStarted() || BinderUtils.isMeetNotEnded(meet)) {
                startTime = BinderUtils.getMeetScheduledStartTime(meet);
                endTime = BinderUtils.getMeetScheduledEndTime(meet);
            } else {
                startTime = BinderUtils.getMeetStartTime(meet);
                endTime = BinderUtils.getMeetEndTime(meet);
            }
            mMeetInfo.setName(meet.getName());
            mMeetInfo.setStartDate(new Date(startTime));
            mMeetInfo.setEndDate(new Date(endTime));
            mMeetInfo.setAgenda(meet.getMeetAgenda());
            mMeetInfo.setRrule(meet.getRrule());
        }

        setMeetName(mMeetInfo.getName());
        setMeetAgenda(mMeetInfo.getAgenda());
        setStartTimeText(mMeetInfo.getStartDate().getTime());
        setEndTimeText(mMeetInfo.getEndDate().getTime());
        // When the feature is off, mRepeatEntity stays null and the repeat row keeps its layout
        // text.
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_recurring_meet)) {
            loadRepeatFromMeet(meet);
        }

        setAutoRecord(autoRecording);

        // After a grant, syncing resumes in onRequestPermissionsResult using mUserBinder rather
        // than this meet.
        if (PermissionUtils.shouldRequestPermission(getActivity(), Manifest.permission.READ_CALENDAR)) {
            Log.i(TAG, "Request <READ_CALENDAR> permission");
            String[] requestPermissions = new String[]{Manifest.permission.READ_CALENDAR};
            super.requestPermissions(requestPermissions, PERMISSION_REQUEST_READ_CALENDAR);
        } else {
            syncCalendarCheckbox(meet);
        }
        // Runs last so that enabling or disabling applies to widgets that are already filled in.
        updateEditableState(meet);
    }

    private void updateEditableState(Board meet) {
        // Editing requires write permission and a meet that is pending and not ended. Delete needs
        // only write permission, so it stays enabled for a meet that is in progress or over.
        boolean bEditable = mPresenter == null || mPresenter.canWrite();
        boolean showCancelDone = bEditable && BinderUtils.isMeetPendingNotEnded(meet);
        if (mTitleEdit != null)
            mTitleEdit.setEnabled(showCancelDone);
        if (mAgendaEdit != null)
            mAgendaEdit.setEnabled(showCancelDone);
        if (mStartTimeLayout != null)
            mStartTimeLayout.setEnabled(showCancelDone);
        if (mEndTimeLayout != null)
            mEndTimeLayout.setEnabled(showCancelDone);
        if (mRepeatLayout != null)
            mRepeatLayout.setEnabled(showCancelDone);
        if (mEndRepeatLayout != null)
            mEndRepeatLayout.setEnabled(showCancelDone);
        if (mAddToCalendarSwitch != null)
            mAddToCalendarSwitch.setEnabled(showCancelDone);
        if (mAutoRecordSwitch != null)
            mAutoRecordSwitch.setEnabled(showCancelDone);
        if (mDeleteText != null) {
            mDeleteText.setEnabled(bEditable);
        }
    }

    private void setMeetName(String topic) {
        Log.i(TAG, "setMeetName");
        if (mTitleEdit != null) mTitleEdit.setText(topic);
    }

    private void setMeetAgenda(String agenda) {
        Log.i(TAG, "setMeetAgenda");
        if (mAgendaEdit != null) mAgendaEdit.setText(agenda);
    }


    private void setStartTimeText(long startMillis) {
        Log.i(TAG, "setMeetStartTimes");
        if (mStartTimeText != null) {
            // Shows an abbreviated month, the date and a 12-hour time. setEndTimeText uses the
            // same flags, so both rows look alike.
            String startTime = DateUtils.formatDateTime(getActivity(), startMillis, DateUtils.FORMAT_ABBREV_MONTH |
                    DateUtils.FORMAT_12HOUR |
                    DateUtils.FORMAT_SHOW_DATE |
                    DateUtils.FORMAT_SHOW_TIME);
            mStartTimeText.setText(startTime);
        }
    }

    private void setEndTimeText(long endMillis) {
        Log.i(TAG, "setMeetEndTimes");
        if (mEndTimeText != null) {
            String endTime = DateUtils.formatDateTime(getActivity(), endMillis, DateUtils.FORMAT_ABBREV_MONTH |
                    DateUtils.FORMAT_12HOUR |
                    DateUtils.FORMAT_SHOW_DATE |
                    DateUtils.FORMAT_SHOW_TIME);
            mEndTimeText.setText(endTime);
        }
    }

    protected void loadRepeatFromMeet(Board meet) {
        if (meet == null)
            return;

        // Without a bridge, mRepeatEntity and the repeat label are left as they were.
        HasCalendarBridge calendarBridge = BinderAppDelegate.getInstance().getCalendarBridgeFactory();
        if (calendarBridge != null) {
            mRepeatEntity = calendarBridge.getCalendarBridge().fromRrule(meet.getRrule());
            refreshRepeatText();
        }
    }

    private void refreshRepeatText() {
        // While mRepeatEntity is null the label keeps its layout text.
        if (mRepeatText != null && mRepeatEntity != null) {
            String repeatValue = null;
            // A rule with no frequency shows Never and hides the end-repeat row, because an end
            // date has no meaning without repetition.
            if (mRepeatEntity.getFreqType() == RepeatRule.FREQ_NONE) {
                repeatValue = getString(R.string.Never);
                if (mEndRepeatLayout != null) {
                    mEndRepeatLayout.setVisibility(View.GONE);
                }
            } else {
                repeatValue = BinderUtils.getRecurrenceSummary(mRepeatEntity);
                if (mEndRepeatLayout != null) {
                    mEndRepeatLayout.setVisibility(View.VISIBLE);
                }
                // Runs every time the row is shown, so the end label always matches the current
                // rule.
                refreshEndRepeatText();
            }
            mRepeatText.setText(repeatValue);
        }
    }

    private void refreshEndRepeatText() {
        if (mRepeatEntity == null || mEndRepeatText == null) {
            return;
        }
        // Any end type other than END_NEVER is formatted as a date with the year, which requires
        // getEndDate to be non-null.
        if (mRepeatEntity.getEndType() == RepeatRule.END_NEVER) {
            mEndRepeatText.setText(getString(R.string.Never));
        } else {
            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR |
                    DateUtils.FORMAT_ABBREV_MONTH;
            mEndRepeatText.setText(DateUtils.formatDateTime(getContext(), mRepeatEntity.getEndDate().getTime(), flags));
        }
    }

    public void setAutoRecord(boolean on) {
        if (mAutoRecordSwitch != null)
            mAutoRecordSwitch.setChecked(on);
    }

    public void showStartTimePicker() {
        // Sets the date picker's earliest date to now, so days before today cannot be picked.
        Calendar minDate = Calendar.getInstance();
        // One Calendar carries the picked date into the time dialog. It keeps the seconds of the
        // old start, because only hour and minute are overwritten.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(mMeetInfo.getStartDate());
        final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(year, monthOfYear, dayOfMonth);
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        setStartTimeText(calendar.getTimeInMillis());
                        if (mMeetInfo != null) {
                            mMeetInfo.setStartDate(calendar.getTime());
                        }

                        // Resets the end to one hour after the new start; for example, a 09:30
                        // start sets the end to 10:30, and any earlier duration is lost.
                        calendar.add(Calendar.HOUR_OF_DAY, 1);
                        setEndTimeText(calendar.getTimeInMillis());
                        if (mMeetInfo != null) {
                            mMeetInfo.setEndDate(calendar.getTime());
                        }
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                        false);
                timePickerDialog.setThemeDark(false);
                // Offers hours in steps of 1 and minutes in steps of 5.
                timePickerDialog.setTimeInterval(1, 5);
                Calendar minTime = Calendar.getInstance();
                // For today the earliest selectable time is now, so a start in the past cannot be
                // picked. Any other day allows times from midnight.
                if (DateUtils.isToday(calendar.getTimeInMillis())) {
                    timePickerDialog.setMinTime(minTime.get(Calendar.HOUR_OF_DAY), minTime.get(Calendar.MINUTE), minTime.get(Calendar.SECOND));
                } else {
                    timePickerDialog.setMinTime(0, 0, 0);
                }
                // Shown through the activity's framework FragmentManager, not the support manager.
                timePickerDialog.show(getActivity().getFragmentManager(), "Timepickerdialog");
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setMinDate(minDate);
        datePickerDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");
    }

    public void showEndTimePicker() {
        final Calendar calendar = Calendar.getInstance();
        // Starts from the current end. Unlike the start picker, it does not move any other time.
        calendar.setTime(mMeetInfo.getEndDate());
        final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(year, monthOfYear, dayOfMonth);
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        setEndTimeText(calendar.getTimeInMillis());
                        if (mMeetInfo != null) {
                            mMeetInfo.setEndDate(calendar.getTime());
                        }
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                        false);
                timePickerDialog.setThemeDark(false);
                timePickerDialog.setTimeInterval(1, 5);

                Calendar minTime = Calendar.getInstance();
                minTime.setTimeInMillis(mMeetInfo.getStartDate().getTime());
                // If the end falls on the start's day, the earliest time is the start time; for
                // example, with a 14:20 start, times before 14:20 are blocked. On a later day the
                // earliest time is midnight.
                if (DateTimeUtils.isSameDay(mMeetInfo.getStartDate().getTime(), calendar.getTimeInMillis())) {
                    timePickerDialog.setMinTime(minTime.get(Calendar.HOUR_OF_DAY), minTime.get(Calendar.MINUTE), minTime.get(Calendar.SECOND));
                } else {
                    timePickerDialog.setMinTime(0, 0, 0);
                }
                timePickerDialog.show(getActivity().getFragmentManager(), "Timepickerdialog");
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        Calendar minDate = Calendar.getInstance();
        // The earliest end date is the start date, so an end can never fall on an earlier day.
        minDate.setTimeInMillis(mMeetInfo.getStartDate().getTime());
        datePickerDialog.setMinDate(minDate);
        datePickerDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");
    }

    private void showUpdateRecurringDialog(String tag) {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
        String msg = BinderAppDelegate.getBrandedString(R.string.Warning_update_recurring_meet);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.Confirm, this);
        builder.setNegativeButton(R.string.Cancel, this);
        // The tag is the key onDialogPositiveClick uses to route Confirm to saveMeetInfo.
        showDialog(builder.create(), tag);
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        // Routing is by tag only. Tags not listed here, and all negative clicks, do nothing in
        // this method.
        String tag = dialog.getTag();
        if ("update_recurring_meet_confirm_dlg".equals(tag)) {
            saveMeetInfo();
        } else if ("delete_confirm_dlg".equals(tag)) {
            if (mPresenter != null)
                mPresenter.deleteMeet();
        } else if ("delete_recurring_meet_confirm_dlg".equals(tag)) {
            if (mPresenter != null)
                mPresenter.deleteMeet();
        }
    }

    private void saveMeetInfo() {
        // If the presenter, the meet info or the controller is null, nothing is sent. The members
        // passed are the controller's current list, which reflects additions and removals on
        // screen.
        if (mPresenter != null && mMeetInfo != null && mCalendarHelper != null) {
            mPresenter.saveMeet(mMeetInfo, mCalendarHelper.getMembers(), mInvitees, mRemovedMembers);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_CALENDAR: {
                // A denied request, or an empty result array, ends here without any calendar
                // change.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // A meet queued by onMeetCreated takes priority. Otherwise the last
                    // showMeetInfo call is repeated with the stored mMeetInfo and flag.
                    if (mPendingCalendarMeet != null) {
                        onMeetCreated(mPendingCalendarMeet);
                    } else {
                        showMeetInfo(mMeetInfo, mNeedUpdateCalendar);
                    }
                }
                return;
            }
            case PERMISSION_REQUEST_READ_CALENDAR: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Uses mUserBinder because the meet passed to showMeet was not kept.
                    syncCalendarCheckbox(mUserBinder);
                }
                return;
            }
        }
    }

    @Override
    public void onMeetCreated(Board meet) {
        if (meet == null) {
            Log.w(TAG, "addToCalendar(), <meet> cannot be null!");
            return;
        }
        // Stored before the permission check so that a grant can replay this call. It is cleared
        // once the event is written.
        mPendingCalendarMeet = meet;
        if (PermissionUtils.shouldRequestPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
            Log.i(TAG, "Request <WRITE_CALENDAR> permission");
            String[] requestPermissions = new String[]{Manifest.permission.WRITE_CALENDAR};
            super.requestPermissions(requestPermissions, PERMISSION_REQUEST_WRITE_CALENDAR);
        } else {
            long beginTimes = meet.getScheduledStartTime();
            long endTimes = meet.getScheduledEndTime();
            // This location string is the key used for event lookup, replace and delete. All three
            // places in this class build it with the same format.
            String location = String.format("%s://?action=meetlist&boardid=%s", DeepLinkHandler.APP_SCHEME, meet.getBoardId());
            CalendarHelper.replaceEvent(BinderAppDelegate.getContext(), beginTimes, endTimes, meet.getName(), meet.getMeetAgenda(), location, meet.getRrule());
            mPendingCalendarMeet = null;
        }
    }

    @Override
    public void showMeetInfo(MeetInfo meetInfo, boolean needAdd2Calendar) {
        if (mUserBinder == null) {
            Log.w(TAG, "updateEvent(), <mUserBinder> cannot be null!");
            return;
        }
        mNeedUpdateCalendar = needAdd2Calendar;
        // After a grant, onRequestPermissionsResult calls this method again with mMeetInfo and the
        // stored flag.
        if (PermissionUtils.shouldRequestPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
            Log.i(TAG, "Request <WRITE_CALENDAR> permission");
            String[] requestPermissions = new String[]{Manifest.permission.WRITE_CALENDAR};
            super.requestPermissions(requestPermissions, PERMISSION_REQUEST_WRITE_CALENDAR);
        } else {
            String location = String.format("%s://?action=meetlist&boardid=%s", DeepLinkHandler.APP_SCHEME, mUserBinder.getBoardId());
            // Switch off deletes the event. Switch on replaces it when an update is requested or
            // no event was found. Switch on with an existing event and no update request leaves
            // the device calendar as it is.
            if (!meetInfo.isAddToCalendar()) {
                Log.d(TAG, "updateEvent(), delete this event.");
                CalendarHelper.deleteEventByLocation(BinderAppDelegate.getContext(), location);
            } else if (meetInfo.isAddToCalendar() && (mNeedUpdateCalendar || !mHasCalendarEvent)) {
                Log.d(TAG, "updateEvent(), update this event.");
                CalendarHelper.replaceEvent(BinderAppDelegate.getContext(), meetInfo.getStartDate().getTime(), meetInfo.getEndDate().getTime(), meetInfo.getName(), meetInfo.getAgenda(), location, meetInfo.getRrule());
            }
        }
    }

    private void syncCalendarCheckbox(Board meet) {
        if (meet != null) {
            if (mAddToCalendarSwitch != null) {
                String location = String.format("%s://?action=meetlist&boardid=%s", DeepLinkHandler.APP_SCHEME, meet.getBoardId());
                // A result of -1 means no event with this location exists.
                long id = CalendarHelper.getEventIdByLocation(BinderAppDelegate.getContext(), location);
                mHasCalendarEvent = (id != -1);
                // The switch starts from what is really on the device, so onDoneClicked can tell
                // when the user changed it.
                mAddToCalendarSwitch.setChecked(mHasCalendarEvent);
            }
        } else {
            // A null meet unchecks the switch but leaves mHasCalendarEvent unchanged.
            if (mAddToCalendarSwitch != null) {
                mAddToCalendarSwitch.setChecked(false);
            }
        }
    }

    @Override
    public void showMembers(List<Member> members) {
        // A null member list or null binder leaves the list as it was.
        if (mCalendarHelper == null || members == null || mUserBinder == null) {
            return;
        }
        List<SortedContactItem<?>> users = new ArrayList<>();
        if (members != null) {
            for (Member member : members) {
                users.add(new SortedContactItem<>(member));
            }
        }

        boolean bEditable = mPresenter == null || mPresenter.canWrite();
        boolean showCancelDone = bEditable && BinderUtils.isMeetPendingNotEnded(mUserBinder);

        if (mMembersLayout != null) {
            // The list is hidden only when it is empty and cannot be edited. An editable screen
            // still needs the add entry, so it stays visible.
            if (members.isEmpty() && !showCancelDone) {
                mMembersLayout.setVisibility(View.GONE);
            } else {
                mMembersLayout.setVisibility(View.VISIBLE);
                if (mCalendarHelper != null) {
                    // The second argument matches the editable state used in updateEditableState,
                    // so the list and the form are editable under the same conditions.
                    mCalendarHelper.setMembers(users, showCancelDone);
                }
            }
        }
    }
}

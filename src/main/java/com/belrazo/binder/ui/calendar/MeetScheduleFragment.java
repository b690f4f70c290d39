/*
 * Lets the user fill in a meet's title, agenda, start and end times, repeat rule, switches and
 * invitees, then hands the result to a MeetSchedulePresenter for submission. onCreate reads the
 * arguments (schedule type, requested start time, invitee lists), builds the member list
 * controller and initialises the presenter with a start time that is never earlier than now.
 * onViewCreated binds the widgets and then attaches the presenter, which fills the form through
 * showMeetInfo. Tapping Schedule copies the form into mMeetInfo, checks the dates and calls
 * submitMeet; the presenter can then call addToCalendar, which may ask for calendar permission and
 * resume in onRequestPermissionsResult using pendingMeet. The repeat and end-repeat screens report
 * back through onActivityResult with request codes 1001 and 1002.
 */
package com.belrazo.binder.ui.calendar;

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
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.SimpleEntity;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Participant;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.app.HasCalendarBridge;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.deeplink.DeepLinkHandler;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.CalendarHelper;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.FeedUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BlankItemVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.InviteeVO;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.BlankVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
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
 * Fragment for editing and scheduling a meet.
 */
public class MeetScheduleFragment extends BaseFragment2 implements View.OnClickListener, ActionBarListenerProvider, MemberListController.MemberActionListener, MeetScheduleView {
    private static final String logTag = MeetScheduleFragment.class.getSimpleName();

    /**
     * Input arguments
     */
    protected static final String ARG_INPUT_TOPIC = "input_topic";

    /**
     * The meet info for editing
     */
    MeetInfo mMeetInfo;

    /**
     * Row container for the invitee list; onViewCreated hands it to mMemberList, which onCreate
     * builds in mode 3 for schedule type 1 and in mode 1 otherwise.
     */
    protected LinearLayout mMembersLayout;
    protected MemberListController mMemberList;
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
    private BrandingSwitch mAddToCalendarSwitch;
    private BrandingSwitch mAutoRecordSwitch;

    /**
     * Starts as no repeat with no end in onCreate, so updateRepeatText and scheduleMeet have a
     * rule even when recurring meets are off; later replaced by fromRrule, by the repeat screens'
     * results, and turned back into an rrule in saveMeetInfo.
     */
    protected RepeatRule mRepeatEntity = null;

    /**
     * Read from the "schedule_type" argument and 0 when there are no arguments; type 1 preloads
     * invitees from the arguments and submits with the board and binder members, any other value
     * submits without them.
     */
    private int mScheduleType;

    /**
     * Filled only for schedule type 1 from the argument lists; refreshMembers pushes it into the
     * member list controller each time meet info is shown.
     */
    protected List<SortedContactItem<?>> mInvitees = new ArrayList<>();

    /**
     * Member entities taken from the invitee arguments; passed to submitMeet only for schedule
     * type 1.
     */
    protected List<Member> mBinderMembers = new ArrayList<>();

    /**
     * Empty until applyMeetInfo stores the name from the presenter; saveMeetInfo uses it to
     * rebuild the default topic when the title field has been cleared.
     */
    private String mUserFirstName = "";

    private MeetSchedulePresenter mPresenter;

    /**
     * The meet waiting for the calendar permission result. addToCalendar sets it before asking,
     * and request 112 reads it back.
     */
    private Board pendingMeet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default of no repeat and no end; loadRepeatEntity replaces it only when the
        // recurring-meet flag is on and a calendar bridge factory exists.
        mRepeatEntity = new RepeatRule(RepeatRule.FREQ_NONE, RepeatRule.END_NEVER);

        if (super.getArguments() != null) {
            mScheduleType = super.getArguments().getInt("schedule_type");
        }
        // Requested start time, clamped to now when missing or in the past; for example a time one
        // hour ago becomes the current time, while a time tomorrow is kept.
        long scheduleMeet = 0;
        if (getArguments() != null && getArguments().containsKey("schedule_time")) {
            scheduleMeet = getArguments().getLong("schedule_time");
        }
        long now = System.currentTimeMillis();
        if (scheduleMeet == 0 || scheduleMeet < now) {
            scheduleMeet = now;
        }
        // The presenter is initialised before any view exists; it is attached only later in
        // onViewCreated.
        mPresenter = new MeetSchedulePresenterImpl();
        mPresenter.init(scheduleMeet);

        // Restores state saved through Icepick in onSaveInstanceState.
        icepick.Icepick.restoreInstanceState(this, savedInstanceState);
        if (mScheduleType != 1) {
            mMemberList = new MemberListController(getActivity(), 1, true, this);
        } else {
            mMemberList = new MemberListController(getActivity(), 3, true, this);
            // Each argument list arrives Parceler-wrapped; every known item type becomes a
            // SortedContactItem around a new entity that carries only the object id and item id,
            // and items of any other type are ignored.
            ArrayList<Object> temp_invitees = (ArrayList<Object>) Parcels.unwrap(super.getArguments()
                    .getParcelable("invitees"));
            if (temp_invitees != null) {
                for (Object item : temp_invitees) {

                    if (item instanceof BlankVO) {
                        BlankVO vo = (BlankVO) item;
                        SimpleEntity entity = new SimpleEntity();
                        entity.setObjectId(vo.getObjectId());
                        entity.setItemId(vo.getItemId());

                        mInvitees.add(new SortedContactItem<SimpleEntity>(entity));
                    } else if (item instanceof BinderMemberVO) {
                        BinderMemberVO vo = (BinderMemberVO) item;
                        Member entity = new Member();
                        entity.setObjectId(vo.getObjectId());
                        entity.setItemId(vo.getItemId());
                        // This check also keeps the skipped member out of mBinderMembers, which
                        // only this branch fills.
                        if (!entity.isEditor() && entity.isMyself()) { //no need to invite myself
                            continue;
                        }
                        mBinderMembers.add(entity);
                        mInvitees.add(new SortedContactItem<Member>(entity));
                    } else if (item instanceof UserTeamVO) {
                        UserTeamVO vo = (UserTeamVO) item;
                        Group entity = new Group();
                        entity.setObjectId(vo.getObjectId());
                        entity.setItemId(vo.getItemId());
                        mInvitees.add(new SortedContactItem<Group>(entity));
                    } else if (item instanceof BlankItemVO) {
                        BlankItemVO vo = (BlankItemVO) item;
                        Participant entity = new Participant();
                        entity.setObjectId(vo.getObjectId());
                        entity.setItemId(vo.getItemId());
                        mInvitees.add(new SortedContactItem<Participant>(entity));
                    }
                }
            }

            // Local and Google contacts are wrapped as they are, without building an entity.
            ArrayList<Object> local_contact = (ArrayList<Object>) Parcels.unwrap(super.getArguments()
                    .getParcelable("local_invitees"));
            if (local_contact != null) {
                for (Object item : local_contact) {
                    if (item instanceof ContactInfo) {

                        ContactInfo vo = (ContactInfo) item;

                        mInvitees.add(new SortedContactItem<>(vo));
                    }
                }
            }

            ArrayList<Object> google_contact = (ArrayList<Object>) Parcels.unwrap(super.getArguments()
                    .getParcelable("google_invitees"));
            if (google_contact != null) {
                for (Object item : google_contact) {
                    if (item instanceof InviteeVO) {

                        InviteeVO vo = (InviteeVO) item;

                        mInvitees.add(new SortedContactItem<>(vo));
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        release();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the state
        icepick.Icepick.saveInstanceState(this, outState);
    }

    private void release() {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Retrieves input topic.
     */
    private String getInputTopic() {
        // Null when there are no arguments or the key is absent; resolveTopic then falls back to
        // the default topic.
        return super.getArguments() != null ? super.getArguments().getString(ARG_INPUT_TOPIC, null) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is assigned before returning, so the base class can reach the inflated layout.
        rootView = inflater.inflate(R.layout.fragment_meet_flow_edit, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The agenda label is hidden here; the agenda hint set below takes its place.
        view.findViewById(R.id.tv_agenda).setVisibility(View.GONE);

        mTitleEdit = (EditText) view.findViewById(R.id.et_meet_title);
        mAgendaEdit = (EditText) view.findViewById(R.id.et_meet_agenda);
        mAgendaEdit.setHint(getString(R.string.Agenda));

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

        view.findViewById(R.id.tv_delete).setVisibility(View.GONE);
        mAddToCalendarSwitch = (BrandingSwitch) view.findViewById(R.id.switch_add_to_calendar);
        mAutoRecordSwitch = (BrandingSwitch) view.findViewById(R.id.switch_auto_record);

        mMembersLayout = (LinearLayout) view.findViewById(R.id.layout_members);
        // mMemberList already exists from onCreate; from here it draws its rows into this
        // container.
        mMemberList.setContainer(mMembersLayout);

        if (mPresenter != null) {
            // Attached only after every widget is bound, so callbacks such as showMeetInfo find
            // the fields set.
            mPresenter.attachView(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        if (mPresenter != null) {
            // Detached before the views go away so presenter callbacks stop reaching widgets that
            // are no longer shown.
            mPresenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.destroy();
        }
        // Drops the meet held for a permission result that can no longer arrive.
        pendingMeet = null;
    }

    @Override
    public void showMeetInfo(MeetInfo meetInfo, String firstName) {
        applyMeetInfo(meetInfo, firstName);
    }
    private void refreshMembers() {
        // Replaces the controller's contents with mInvitees each time meet info is applied.
        mMemberList.setMembers(mInvitees, true);
    }

    /**
     * Apply meet info to UI.
     */
    private void applyMeetInfo(MeetInfo info, String firstName) {
        refreshMembers();
        if (mMeetInfo == null) {
            mMeetInfo = new MeetInfo();
            mMeetInfo.setName(resolveTopic(firstName));
            mMeetInfo.setStartDate(info.getStartDate());
            mMeetInfo.setEndDate(info.getEndDate());
            mMeetInfo.setAddToCalendar(true);
        }

        setMeetName(mMeetInfo.getName());
        setMeetAgenda(mMeetInfo.getAgenda());
        setMeetStartTimes(mMeetInfo.getStartDate().getTime());
        setMeetEndTimes(mMeetInfo.getEndDate().getTime());
        setAutoRecord(mMeetInfo.isAutoRecording());
        setAddToCalendar(mMeetInfo.isAddToCalendar());

        // load the repeat entity based on the meet info
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_recurring_meet)) {
            loadRepeatEntity(mMeetInfo);
        }

        mUserFirstName = firstName;
    }

    /**
     * An input topic that is null or empty counts as missing, so the formatted default with the
     * user's first name is used instead.
     */
    public String resolveTopic(String firstName) {
        String topic = getInputTopic();

        if ( TextUtils.isEmpty(topic) ) {
            topic = createDefaultTopic(firstName);
        }

        return topic;
    }

    /**
     * Creates default topic for meet based on user name.
     */
    private String createDefaultTopic(String firstName) {
        // Fills the R.string._Meet template with the first name as its only argument.
        final String META_TOPIC_TEMPLATE_FOR_ME = BinderAppDelegate.getFormattedString(R.string._Meet, new Object[]{firstName});
        return META_TOPIC_TEMPLATE_FOR_ME;
    }

    private void setMeetName(String name) {
        Log.i(logTag, "setMeetName");
        // Like the other setters below, this does nothing before onViewCreated has bound the
        // widget.
        if (null != mTitleEdit) {
            mTitleEdit.setText(name);
        }
    }

    private void setMeetAgenda(String agenda) {
        Log.i(logTag, "setMeetAgenda");
        if (null != mAgendaEdit) {
            mAgendaEdit.setText(agenda);
        }
    }

    private void setMeetStartTimes(long ms) {
        Log.i(logTag, "setMeetStartTimes");
        if (null != mStartTimeText) {
            // Shows date and time in 12-hour form with an abbreviated month.
            String formatDateTime = DateUtils.formatDateTime(getActivity(), ms,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR
                            | DateUtils.FORMAT_ABBREV_MONTH);
            mStartTimeText.setText(formatDateTime);
        }
    }

    private void setMeetEndTimes(long ms) {
        Log.i(logTag, "setMeetEndTimes");
        if (null != mEndTimeText) {
            String formatDateTime = DateUtils.formatDateTime(getActivity(), ms,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR
                            | DateUtils.FORMAT_ABBREV_MONTH);
            mEndTimeText.setText(formatDateTime);
        }
    }

    /**
     * Loads the repeat entity from meet info.
     */
    protected void loadRepeatEntity(MeetInfo info) {
        if (info == null) {
            return;
        }
        // Without a factory mRepeatEntity keeps its current value and only the text is refreshed.
        HasCalendarBridge factory = BinderAppDelegate.getInstance().getCalendarBridgeFactory();
        if (factory != null)
            mRepeatEntity = factory.getCalendarBridge().fromRrule(mMeetInfo.getRrule());

        updateRepeatText();
    }

    private void updateRepeatText() {
        // Does nothing before the views are bound. A rule without frequency shows Never and hides
        // the end-repeat row; any other rule shows its summary, reveals that row and refreshes its
        // text.
        if (mRepeatText != null && mRepeatEntity != null) {
            String summary;
            if (mRepeatEntity.getFreqType() == RepeatRule.FREQ_NONE) {
                summary = this.getString(R.string.Never);
                if (mEndRepeatLayout != null) {
                    mEndRepeatLayout.setVisibility(View.GONE);
                }
            } else {
                summary = BinderUtils.getRecurrenceSummary(mRepeatEntity);
                if (mEndRepeatLayout != null) {
                    mEndRepeatLayout.setVisibility(View.VISIBLE);
                }
                updateEndRepeatText();
            }
            mRepeatText.setText(summary);
        }
    }


    private void updateEndRepeatText() {
        // An end type other than END_NEVER needs a non-null end date, which is shown with date and
        // year and an abbreviated month.
        if (mRepeatEntity != null && mEndRepeatText != null) {
            if (mRepeatEntity.getEndType() == RepeatRule.END_NEVER) {
                mEndRepeatText.setText(this.getString(R.string.Never));
            } else {
                mEndRepeatText.setText(DateUtils.formatDateTime(getContext(), mRepeatEntity.getEndDate().getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
            }
        }
    }


    public void setAutoRecord(boolean autoRecord) {
        if (null != mAutoRecordSwitch) {
            mAutoRecordSwitch.setChecked(autoRecord);
        }
    }

    public void setAddToCalendar(boolean addToCalendar) {
        if (null != mAddToCalendarSwitch) {
            mAddToCalendarSwitch.setChecked(addToCalendar);
        }
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        // The right and left texts map to the ids btn_right_text and btn_left_text, which onClick
        // routes to scheduleMeet and onCancel.
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Meet);
                actionbar.setLeftText(R.string.Cancel);
                actionbar.setRightText(R.string.Schedule);
            }
        };
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.btn_left_text == id) {
            onCancel();
        } else if (R.id.btn_right_text == id) {
            scheduleMeet();
        } else if (R.id.layout_start_time == id) {
            showStartTimePicker();
        } else if (R.id.layout_end_time == id) {
            showEndTimePicker();
        } else if (R.id.layout_repeat == id) {
            Bundle args = new Bundle();
            // The current rule is sent so the repeat screen starts from it and can return an
            // edited copy under the same key.
            args.putParcelable("RepeatEntity", Parcels.wrap(mRepeatEntity));
            ActivityUtils.startFragmentForResult(getActivity(), this, 1001,
                    ActivityNavigator.getActivityClass(8), RepeatDayPicker.class.getName(), args);
        } else if (R.id.layout_end_repeat == id) {
            Bundle args = new Bundle();
            args.putParcelable("RepeatEntity", Parcels.wrap(mRepeatEntity));
            // The end-repeat screen also receives the meet's start time in milliseconds along with
            // the rule.
            args.putLong("extra_schedule_meet_start_time", mMeetInfo.getStartDate().getTime());
            ActivityUtils.startFragmentForResult(getActivity(), this, 1002,
                    ActivityNavigator.getActivityClass(8), RepeatEndFragment.class.getName(), args);
        }
    }

    @Override
    public void onCancel() {
        // Hides the keyboard and finishes the host activity; also reached after a calendar event
        // is written and after calendar permission is denied.
        KeyboardUtils.hideKeyboard(getActivity(), mTitleEdit);
        ActivityUtils.finishActivity(getActivity());
    }

    /**
     * Called when user has done the meet setting and committed to schedule the meet.
     */
    private void saveMeetInfo() {
        if (mMeetInfo == null) {
            Log.w(logTag, "doneButtonPressed(), <mMeetInfo> cannot be null!");
            return;
        }

        String name = mTitleEdit.getText().toString();
        if (TextUtils.isEmpty(name)) {
            name = resolveTopic(mUserFirstName);
        }
        mMeetInfo.setName(name);
        mMeetInfo.setAgenda(mAgendaEdit.getText().toString());

        HasCalendarBridge factory = BinderAppDelegate.getInstance().getCalendarBridgeFactory();
        if (factory != null)
            mMeetInfo.setRrule(factory.getCalendarBridge().toRrule(mRepeatEntity));

        // Set addToCalendar flag.
        mMeetInfo.setAddToCalendar(mAddToCalendarSwitch != null && mAddToCalendarSwitch.isChecked());

        // Set autoRecord flag.
        mMeetInfo.setAutoRecording(mAutoRecordSwitch != null && mAutoRecordSwitch.isChecked());
    }


    /**
     * Checks run in order: start before now, end before start, then repeat end before start; a
     * failed check only logs and nothing is submitted. For example a start of 10:00 with an end of
     * 9:30 stops at the second check. A null repeat end date passes, and both submit paths send
     * the same arguments.
     */
    private void scheduleMeet() {
        ActivityUtils.hideKeyboard(getActivity());
        saveMeetInfo();


        Date today = new Date();
        Date startDate = mMeetInfo.getStartDate();
        Date endDate = mMeetInfo.getEndDate();

        if (startDate.before(today)) {
            Log.w(logTag, "Schedule meet start date is before now.");
        } else if (endDate.before(startDate)) {
            Log.w(logTag, "Schedule meet end date is before start date.");
        } else if (mRepeatEntity != null) {
            if (mRepeatEntity.getEndDate() != null && mRepeatEntity.getEndDate().before(startDate)) {
                Log.w(logTag, "Schedule meet end repeat date is before start date.");
            } else {
                if (mPresenter != null) {
                    // Invitees come from the controller, so they include any added after onCreate;
                    // null when there is no controller.
                    List<SortedContactItem<?>> invitees = null;
                    if (mMemberList != null) {
                        invitees = mMemberList.getMembers();
                    }
                    // Type 1 also sends the board built from the arguments and the preloaded
                    // binder members; other types send null for both.
                    if (mScheduleType == 1) {
                        mPresenter.submitMeet(mMeetInfo, invitees, getBinderFromArguments(), mBinderMembers);
                    } else {
                        mPresenter.submitMeet(mMeetInfo,invitees,null,null);
                    }
                }
            }
        } else {
            if (mPresenter != null) {
                List<SortedContactItem<?>> invitees = null;
                if (mMemberList != null) {
                    invitees = mMemberList.getMembers();
                }
                if (mScheduleType == 1) {
                    mPresenter.submitMeet(mMeetInfo, invitees, getBinderFromArguments(), mBinderMembers);
                } else {
                    mPresenter.submitMeet(mMeetInfo,invitees,null,null);
                }
            }
        }
    }

    @Override
    public void addInvitees(List<SortedContactItem<?>> invitees) {
        // Null or empty lists are ignored, as is any call before the controller exists; the
        // controller's return value is not used.
        if (invitees != null && !invitees.isEmpty() && mMemberList != null) {
            if (mMemberList.addInvitees(invitees)) {
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // 112 is the request code used by addToCalendar. Only the first result is checked,
            // and that is WRITE_CALENDAR in the request.
            case 112: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Calls addToCalendar again with the stored meet, which checks the permission
                    // once more before writing the event.
                    addToCalendar(this.pendingMeet);
                } else {
                    // A denial or cancelled request finishes the activity without a calendar
                    // event.
                    onCancel();
                }
                return;
            }
        }
    }

    /***
     * Adds the meet to calendar, asking for the calendar permission first when needed.
     * @param meet The meet to be added to calendar.
     */
    @Override
    public void addToCalendar(Board meet) {
        if (meet == null) {
            Log.w(logTag, "addToCalendar(), <meet> cannot be null!");
            return;
        }

        // Stored before the permission check so the permission callback can resume with this meet.
        pendingMeet = meet;
        if ( KeyboardUtils.needsPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
            Log.i(logTag, "Request <WRITE_CALENDAR> permission");
            // Both write and read are requested, but the result handler only looks at the first
            // entry, WRITE_CALENDAR.
            super.requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR},
                    112);
            return;
        }

        long startMillis = meet.getScheduledStartTime();
        long endMillis = meet.getScheduledEndTime();

        // Deep link back to the meet list of the board.
        String location = String.format("%s://?action=meetlist&boardid=%s", DeepLinkHandler.APP_SCHEME,
                meet.getBoardId());

        // Writes the event with the app context, using the meet's name, agenda and rrule and the
        // deep link as location; the screen is closed afterwards.
        CalendarHelper.replaceEvent(BinderAppDelegate.getContext(),
                startMillis,
                endMillis,
                meet.getName(),
                meet.getMeetAgenda(),
                location,
                meet.getRrule());

        onCancel();
    }

    @Override
    public void showScheduleSuccess() {
        ActivityUtils.showToast(BinderAppDelegate.getContext(), BinderAppDelegate.getBrandedString(R.string.Schedule_Meet_successfully));
    }

    @Override
    public void showError(int errCode, String message) {
        // Errors FeedUtils knows are not shown here; any other code shows the message in a toast.
        if ( !FeedUtils.isKnownError(errCode) ) {
            ActivityUtils.showToast(BinderAppDelegate.getContext(), message);
        }
    }

    /**
     * Rebuilds the board from the Parceler-wrapped UserBinderVO argument; null when the fragment
     * has no arguments.
     */
    private Board getBinderFromArguments() {
        if (getArguments() == null) {
            return null;
        }
        UserBinderVO vo = (UserBinderVO) Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        return vo.toEntity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored, so backing out of a repeat screen keeps the
        // current rule.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == 1001) {
            // Both codes replace the whole rule; 1001 redraws the repeat text, which also redraws
            // the end text, while 1002 redraws only the end text.
            mRepeatEntity = (RepeatRule) Parcels.unwrap(data.getExtras().getParcelable("RepeatEntity"));
            updateRepeatText();
        } else if (requestCode == 1002) {
            mRepeatEntity = (RepeatRule) Parcels.unwrap(data.getExtras().getParcelable("RepeatEntity"));
            updateEndRepeatText();
        }
    }

    @Override
    public void onMemberClicked(View view) {
        Bundle args = new Bundle();
        // Starts the activity registered as class 3 with invite_type 7; no result is requested
        // here.
        args.putInt("invite_type", 7);
        ActivityUtils.startActivity(getActivity(), ActivityNavigator.getActivityClass(3), args);
    }

    @Override
    public void onMemberRemoved(SortedContactItem<?> contact) {
        //nothing to do.
    }

    /**
     * A date picker limited to today onward opens a time picker in 1-hour and 5-minute steps; on
     * today the earliest time is now, on other days midnight. The picked time becomes the start
     * and the end is reset to one hour later.
     */
    public void showStartTimePicker() {
        Calendar minDate = Calendar.getInstance();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(mMeetInfo.getStartDate());
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(year, monthOfYear, dayOfMonth);

                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        setMeetStartTimes(calendar.getTimeInMillis());
                        if (mMeetInfo != null) {
                            mMeetInfo.setStartDate(calendar.getTime());
                        }
                        //update endtime
                        calendar.add(Calendar.HOUR_OF_DAY, 1);
                        setMeetEndTimes(calendar.getTimeInMillis());
                        if (mMeetInfo != null) {
                            mMeetInfo.setEndDate(calendar.getTime());
                        }
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                        false);
                timePickerDialog.setThemeDark(false);
                timePickerDialog.setTimeInterval(1, 5);
                Calendar minTimeCalendar = Calendar.getInstance();
                if (DateUtils.isToday(calendar.getTimeInMillis())) {
                    timePickerDialog.setMinTime(minTimeCalendar.get(Calendar.HOUR_OF_DAY), minTimeCalendar.get(Calendar.MINUTE), minTimeCalendar.get(Calendar.SECOND));
                } else {
                    timePickerDialog.setMinTime(0, 0, 0);
                }
                timePickerDialog.show(getActivity().getFragmentManager(), "Timepickerdialog");
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setMinDate(minDate);
        datePickerDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");
    }

    /**
     * Changes only the end time; dates before the start day are blocked, and on the start day
     * times earlier than the start are blocked. The start date is left unchanged.
     */
    public void showEndTimePicker() {
        Calendar beginCal = Calendar.getInstance();
        beginCal.setTime(mMeetInfo.getEndDate());
        // The same calendar object as beginCal, seeded with the current end time and changed by
        // both pickers.
        final Calendar calendar = beginCal;
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(year, monthOfYear, dayOfMonth);

                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        setMeetEndTimes(calendar.getTimeInMillis());
                        if (mMeetInfo != null) {
                            mMeetInfo.setEndDate(calendar.getTime());
                        }
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                        false);
                timePickerDialog.setThemeDark(false);
                timePickerDialog.setTimeInterval(1, 5);
                Calendar minTimeCalendar = Calendar.getInstance();
                //limit the time when the selected day is the start day.
                minTimeCalendar.setTimeInMillis(mMeetInfo.getStartDate().getTime());
                // Example: for a start at 10:15, picking the same day sets the earliest time to
                // 10:15; picking any later day allows from midnight.
                if (DateTimeUtils.isSameDay(mMeetInfo.getStartDate().getTime(), calendar.getTimeInMillis())) {
                    timePickerDialog.setMinTime(minTimeCalendar.get(Calendar.HOUR_OF_DAY), minTimeCalendar.get(Calendar.MINUTE), minTimeCalendar.get(Calendar.SECOND));
                } else {
                    timePickerDialog.setMinTime(0, 0, 0);
                }
                timePickerDialog.show(getActivity().getFragmentManager(), "Timepickerdialog");
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        Calendar minDate = Calendar.getInstance();
        minDate.setTimeInMillis(mMeetInfo.getStartDate().getTime());
        datePickerDialog.setMinDate(minDate);
        datePickerDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");
    }
}

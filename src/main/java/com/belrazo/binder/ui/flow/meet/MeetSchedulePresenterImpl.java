/*
 * Drives the meeting edit screen: it subscribes to the meeting's binder through a BinderManager to
 * show the meeting and its members, and turns a save into a chain of server calls. A save first
 * removes the dropped invitees, then invites the listed ones, then updates the meeting, schedules
 * a new one, or does both, with each step started from the callbacks of the step before. The
 * shared pendingCount field counts the outstanding calls of each stage, and the view closes once
 * the schedule and update calls have succeeded. initialize must run before attachView, and release
 * drops the services and unregisters from the event bus.
 */
package com.belrazo.binder.ui.flow.meet;

import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.BinderApi2;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MeetManager;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.app.HasCalendarBridge;
import com.belrazo.binder.ui.calendar.RepeatRule;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.FeedUtils;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.time.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MeetSchedulePresenterImpl implements MeetSchedulePresenter {
    private static final String TAG = MeetSchedulePresenterImpl.class.getSimpleName();

    private MeetScheduleView view;

    /**
     * Original board id of the meeting, read once in initialize; updateMeet hands it to
     * scheduleNewMeet as the binder to reuse.
     */
    private String binderId;
    private BinderApi2 scheduleService;
    private BinderService binderService;
    private BinderService3 memberManager;

    private Board meet;
    /**
     * Last member list delivered by loadMembers; it stays null until the first fetch completes,
     * and scheduleNewMeet compares invitees against it.
     */
    private List<Member> members = null;
    /**
     * Count of outstanding server calls for the current save stage. It is set to the number of
     * removals while members are removed, then reset to zero in updateMeet and raised once per
     * scheduleMeet or updateMeet call; the callback that brings it to zero moves on or closes the
     * view.
     */
    private int pendingCount = 0;

    @Override
    public void initialize(Board vo) {
        // Needed for onSubscribeEvent; release() unregisters.
        EventBus.getInstance().register(this);
        // Built through the package-private factory below, so a subclass in this package can
        // supply a different BinderApi2.
        this.scheduleService = createScheduleService();
        binderService = MyProfileInteractorImpl.getInstance();
        meet = vo;
        binderId = meet.getOriginalBoardId();
        // Only created here and first used in attachView, so calling attachView before initialize
        // fails on a null memberManager.
        memberManager = new BinderManager();
    }

    BinderApi2 createScheduleService() {
        return new MeetManager();
    }

    @Override
    public void attachView(MeetScheduleView view) {
        this.view = view;
        // The listener is registered before subscribeBinder below so it is in place for the
        // callbacks that subscription produces; a loaded binder shows the meeting with its
        // auto-recording flag and then fetches members.
        memberManager.setBinderChangeListener(new BinderService3.BinderChangeListener() {
            @Override
            public void onBinderLoaded(boolean canInviteMembers) {
                if (MeetSchedulePresenterImpl.this.view != null) {
                    MeetSchedulePresenterImpl.this.view.showMeet(meet, memberManager.isAutoRecordingEnabled());
                }
                loadMembers();
            }

            @Override
            public void onBinderLoadFailed(int errorCode, String errorMsg) {

            }

            @Override
            public void onBinderUpdated() {

            }

            @Override
            public void onBinderAccessFailed(int errorCode, String errorMsg) {

            }

            @Override
            public void onMembersAdded(List<Member> members) {
                // Any member add, update or delete refetches the whole list instead of applying
                // the list passed in.
                loadMembers();
            }

            @Override
            public void onMembersUpdated(List<Member> members) {
                loadMembers();
            }

            @Override
            public void onMembersDeleted(List<Member> members) {
                loadMembers();
            }

            @Override
            public void onBinderUpToDate() {

            }

            @Override
            public void onBinderThumbnailUpdated() {

            }

            @Override
            public void onBinderDeleted() {
                Log.d(TAG,"onBinderDeleted");
                if(MeetSchedulePresenterImpl.this.view != null) {
                    MeetSchedulePresenterImpl.this.view.close();
                }
            }

            @Override
            public void onMemberTyping(Member member, long readTime) {

            }

            @Override
            public void onMemberEnterBinder(BinderService3.BinderRef ref) {

            }
        });
        memberManager.subscribeBinder(meet, null);
    }

    @Override
    public void detachView() {
        // Only the view is dropped; services live until release(). Every callback checks view for
        // null.
        view = null;
    }

    @Override
    public void release() {
        // Each service is released once and nulled, so saveMeet, deleteMeet and loadMembers return
        // early afterwards.
        if (scheduleService != null) {
            scheduleService.clear();
            scheduleService = null;
        }
        if (binderService != null) {
            binderService = null;
        }
        if (memberManager != null) {
            memberManager.release();
            memberManager = null;
        }
        EventBus.getInstance().unregister(this);
    }

    @Override
    public boolean hasChanged(MeetInfo vo) {
        // Compares six fields of vo with the stored meeting. TextUtils.equals treats two nulls as
        // equal, while DateUtils.isSameInstant throws IllegalArgumentException on a null date, so
        // vo's start and end must be set. The old auto-recording flag is read from memberManager,
        // so this must not run after release.
        boolean hasChanged = false;
        Date oldStartDate = new Date(meet.getScheduledStartTime());
        Date oldEndDate = new Date(meet.getScheduledEndTime());
        String oldAgenda = meet.getMeetAgenda();
        boolean oldAutoRecording = memberManager.isAutoRecordingEnabled();

        if (!TextUtils.equals(vo.getName(), meet.getName())
                || !DateUtils.isSameInstant(vo.getStartDate(), oldStartDate)
                || !DateUtils.isSameInstant(vo.getEndDate(), oldEndDate)
                || !TextUtils.equals(oldAgenda, vo.getAgenda())
                || oldAutoRecording != vo.isAutoRecording()
                || !TextUtils.equals(vo.getRrule(), meet.getRrule())) {
            hasChanged = true;
        }
        return hasChanged;
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        int eventId = event.getId();
        switch (eventId) {
            // Only event id 105 is handled: its data is cast unchecked to the invitee list and
            // forwarded to an attached view, and other ids are ignored.
            case 105:
                List<SortedContactItem<?>> inviteeList = (List<SortedContactItem<?>>) event.getData();
                if (view != null) {
                    view.showInvitees(inviteeList);
                }
                break;
        }
    }

    @Override
    public void saveMeet(MeetInfo vo, List<SortedContactItem<?>> inviteeList,
                         List<SortedContactItem<?>> originalInviteeList, List<Member> listRemoveInvitee) {
        // Returns without any feedback before initialize or after release, and also when FeedUtils
        // rejects the duration; no progress is shown in those cases.
        if (meet == null || scheduleService == null) {
            return;
        }

        // Example: a start at 10:00 and an end at 11:30 give 5,400,000 ms, which
        // FeedUtils.isInvalidDuration then judges.
        long duration = vo.getEndDate().getTime() - vo.getStartDate().getTime();
        if (FeedUtils.isInvalidDuration(duration)) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        // Removals must finish before the invites and the update, so they run first and the rest
        // starts from their callbacks.
        if (listRemoveInvitee != null && !listRemoveInvitee.isEmpty()) {
            removeMembersThenUpdate(vo, inviteeList, originalInviteeList, listRemoveInvitee);
        } else {
            inviteOrUpdate(vo, inviteeList, originalInviteeList);
        }
    }

    private void removeMembersThenUpdate(final MeetInfo vo, final List<SortedContactItem<?>> inviteeList,
                                         final List<SortedContactItem<?>> originalInviteeList, final List<Member> listRemoveInvitee) {
        // Each removal's callback lowers the counter on success or failure, so the save continues
        // once, after the last reply. With three removals the count goes 3, 2, 1, 0, and only the
        // reply that reaches 0 calls inviteOrUpdate.
        pendingCount = listRemoveInvitee.size();
        for (Member m : listRemoveInvitee) {
            if(memberManager != null) {
                memberManager.removeMember(m, new Callbacks.Callback<Void>(){

                    @Override
                    public void onCompleted(Void response) {
                        Log.d(TAG,"removeMember success");
                        pendingCount--;
                        if(pendingCount == 0) {
                            inviteOrUpdate(vo, inviteeList, originalInviteeList);
                        }

                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG,"removeMember errorCode{} message{}", errorCode, errorMsg);
                        pendingCount--;
                        if(pendingCount == 0) {
                            inviteOrUpdate(vo, inviteeList, originalInviteeList);
                        }
                    }
                });
            }
        }
    }

    private void inviteOrUpdate(final MeetInfo vo, final List<SortedContactItem<?>> inviteeList,
                                final List<SortedContactItem<?>> originalInviteeList) {
        // A non-empty list goes through inviteNewMembers, which calls updateMeet from both of its
        // callbacks; otherwise the update runs directly.
        if (originalInviteeList != null && !originalInviteeList.isEmpty()) {
            inviteNewMembers(vo, inviteeList, originalInviteeList);
        } else {
            updateMeet(vo, inviteeList);
        }
    }

    private void updateMeet(final MeetInfo vo, List<SortedContactItem<?>> inviteeList) {
        // Resetting here drops any leftover count from the removal stage, so only the schedule and
        // update calls below are counted. In the split case scheduleNewMeet raises it to 1 and the
        // update raises it to 2, and the view closes only after both succeed.
        pendingCount = 0;
        // Both stay 0 when only the name, agenda or auto-recording changed, because none of the
        // branches below sets them then.
        long startTime = 0;
        long endTime = 0;
        Date oldStartDate = new Date(meet.getScheduledStartTime());
        Date oldEndDate = new Date(meet.getScheduledEndTime());

        // If it is a Ended meeting, so we will create a new meeting when update this meeting.
        if (meet.isMeetEnded() && !meet.isRecurringMeet()
                && !TextUtils.isEmpty(vo.getRrule())) {
            //* Case: ended meeting , but edit to Repeating Meeting
            scheduleNewMeet(vo, inviteeList, binderId);
        } else {
            // Case1: start date has changed,
            // Case2: end date has changed,
            // Case3: repeat has changed.
            if (!DateUtils.isSameInstant(vo.getStartDate(), oldStartDate)) {
                // isSameBinder compares the meeting with its createMeetCopy; for a recurring
                // meeting where they differ, the edited start creates a new series and the current
                // series is ended below.
                if (meet.isRecurringMeet() && !BinderUtils.isSameBinder(meet.createMeetCopy(), meet)) {
                    //* Case: Repeating Meeting, but start date changed ,not past the last occurrence, it new a new meeting.
                    scheduleNewMeet(vo, inviteeList, binderId);

                    // Generate RRULE for recurring meeting
                    HasCalendarBridge hasCalendarBridge = BinderAppDelegate.getInstance().getCalendarBridgeFactory();
                    // Without a calendar bridge the rrule in vo is left as the user entered it,
                    // and the current series is updated with that rule.
                    if (hasCalendarBridge != null) {
                        RepeatRule rule = hasCalendarBridge.getCalendarBridge().fromRrule(meet.getRrule());
                        // Set enddate for current meeting
                        Calendar c = Calendar.getInstance();
                        // The current series ends at the last millisecond of the day before its
                        // old start, in the device's default time zone. An old start at 10:00 on
                        // day D gives an end date of 23:59:59.999 on day D−1.
                        c.setTimeInMillis(oldStartDate.getTime());
                        c.add(Calendar.DAY_OF_MONTH, -1);
                        c.set(Calendar.HOUR_OF_DAY, 23);
                        c.set(Calendar.MINUTE, 59);
                        c.set(Calendar.SECOND, 59);
                        c.set(Calendar.MILLISECOND, 999);
                        rule.setEndDate(c.getTime());
                        rule.setEndType(RepeatRule.END_ON_DATE);

                        String result = hasCalendarBridge.getCalendarBridge().toRrule(rule);
                        // vo is overwritten only after scheduleNewMeet has already read the user's
                        // rrule, name and agenda for the new series, so this order must be kept;
                        // the changed fields go to the update of the old series.
                        vo.setRrule(result);
                    }
                    // For old repeat meeting, just specific start/end time
                    startTime = meet.createMeetCopy().getScheduledStartTime();
                    endTime = meet.createMeetCopy().getScheduledEndTime();

                    // Name, agenda and auto-recording are reset to the stored values, so the old
                    // series changes only in its end rule; showMeetInfo below displays these reset
                    // values.
                    vo.setName(meet.getName());
                    vo.setAgenda(meet.getMeetAgenda());
                    if (vo != null) {
                        vo.setAutoRecording(memberManager.isAutoRecordingEnabled());
                    }
                } else {
                    // One time meeting, or a repeating meeting whose start date moved past the last occurrence:
                    // update the current meeting's time.
                    startTime = vo.getStartDate().getTime();
                    endTime = vo.getEndDate().getTime();
                }
            } else if (!DateUtils.isSameInstant(vo.getEndDate(), oldEndDate)) {
                if (!meet.isRecurringMeet()) {
                    // one time meeting
                    startTime = vo.getStartDate().getTime();
                    endTime = vo.getEndDate().getTime();
                } else {
                    // Repeating meeting: keep the occurrence start and shift its end by the change.
                    long shiftTime = vo.getEndDate().getTime() - oldEndDate.getTime();
                    // Example: an old end of 11:00 moved to 11:30 gives a shiftTime of 1,800,000
                    // ms, which is added to the copy's end while the copy's start is kept.
                    startTime = meet.createMeetCopy().getScheduledStartTime();
                    endTime = meet.createMeetCopy().getScheduledEndTime() + shiftTime;
                }
            } else if (!TextUtils.equals(vo.getRrule(), meet.getRrule())) {
                if (!meet.isRecurringMeet()) {
                    // one time meeting
                    startTime = vo.getStartDate().getTime();
                    endTime = vo.getEndDate().getTime();
                } else {
                    // A recurring meeting with a changed rule keeps the copy's own times and sends
                    // the new rrule.
                    startTime = meet.createMeetCopy().getScheduledStartTime();
                    endTime = meet.createMeetCopy().getScheduledEndTime();
                }
            }

            // Update meet with start/end date change by api instead of attribute directly.
            pendingCount++;
            // On success the counter is lowered only while a view is attached, and the view closes
            // once no schedule or update call is outstanding; an error only hides progress and
            // leaves the screen open.
            scheduleService.updateMeet(meet, meet.getOriginalBoardId(),
                    vo.getName(), startTime, endTime, vo.getAgenda(), vo.isAutoRecording(), vo.getRrule(), new Callbacks.Callback<Board>() {
                        @Override
                        public void onCompleted(Board meet) {
                            if (view != null) {
                                view.hideProgress();
                                pendingCount--;
                                if (pendingCount <= 0) {
                                    view.close();
                                }
                            }
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            Log.e(TAG, "updateMeetInfo errorCode{} message{}", errCode, errMsg);
                            if (view != null) {
                                view.hideProgress();
                            }
                        }
                    });

            if(view != null) {
                // Runs right after the request is sent, before its result arrives, so the view
                // shows vo as it is now, including any values reset in the split branch.
                view.showMeetInfo(vo, true);
            }
        }
    }

    /**
     * Sorts each non-null item into one of three id lists. A Group gives its id, an editor Member
     * gives its group's id, and anything else gives its secondary name as an email or, if that is
     * empty, its user id; items with neither are dropped. updateMeet follows from both callbacks,
     * so a failed invite still saves the meeting, and a null list or meeting skips both steps.
     */
    public void inviteNewMembers(final MeetInfo vo, final List<SortedContactItem<?>> inviteeList,
                                 List<SortedContactItem<?>> listOriginalInvitee) {
        if (listOriginalInvitee != null && meet != null) {
            List<String> emails = new ArrayList<String>();
            List<String> userIds = new ArrayList<String>();
            List<String> teamIds = new ArrayList<String>();
            for (SortedContactItem<?> c : listOriginalInvitee) {
                if (c == null) {
                    continue;
                }
                if (c.getUserObject() instanceof Group) {
                    teamIds.add(((Group) c.getUserObject()).getId());
                } else if (c.getUserObject() instanceof Member
                        && ((Member) c.getUserObject()).isEditor()) {
                    teamIds.add(((Member) c.getUserObject()).getGroup().getId());
                } else {
                    String email = c.getSecondaryName();
                    String userId = c.getUserId();
                    if (!TextUtils.isEmpty(email)) {
                        emails.add(email);
                    } else if (!TextUtils.isEmpty(userId)) {
                        userIds.add(userId);
                    }
                }
            }
            InviteesVO inviteesVO = new InviteesVO();
            inviteesVO.setEmails(emails);
            inviteesVO.setUserIds(userIds);
            inviteesVO.setTeamIds(teamIds);
            scheduleService.inviteUsers(meet, null, inviteesVO, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.d(TAG, "inviteToMeet success");
                    updateMeet(vo, inviteeList);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "inviteToMeet errorCode{} message{}", errCode, errMsg);
                    updateMeet(vo, inviteeList);
                }
            });
        }
    }

    /**
     * Creates a separate meeting from vo. On success it invites the whole invitee list to that
     * meeting with a null callback, so the outcome of the invite is not observed.
     */
    private void scheduleNewMeet(final MeetInfo vo, final List<SortedContactItem<?>> inviteeList,
                                 String binderId) {
        if (scheduleService == null || vo == null) {
            return;
        }
        long duration = vo.getEndDate().getTime() - vo.getStartDate().getTime();

        // With a binder id the limit check counts one item fewer, so 10 items are checked as 9. A
        // rejected schedule hides progress and returns before the counter is raised.
        if (FeedUtils.isInviteeLimitExceeded(true, !TextUtils.isEmpty(binderId)
                ? inviteeList.size() - 1 : inviteeList.size()) || FeedUtils.isInvalidDuration(duration)) {
            if (view != null) {
                view.hideProgress();
            }
            return;
        }
        // The binder is reused only when the invitees match the members cached by loadMembers, and
        // null is sent otherwise. Only the local parameter is reassigned; the field binderId keeps
        // its value.
        if (!TextUtils.isEmpty(binderId) && !BinderUtils.hasSameMembers(members, inviteeList)) {
            binderId = null;
        }
        if (view != null) {
            view.showProgress();
        }
        pendingCount++;
        scheduleService.scheduleMeet(vo.getName(), vo.getStartDate().getTime(), vo.getEndDate().getTime(), binderId,
                vo.getAgenda(), vo.isAutoRecording(), vo.getRrule(), new Callbacks.Callback<Board>() {
                    @Override
                    public void onCompleted(final Board meet) {
                        Log.i(TAG, "schedule onCompleted()");
                        if (inviteeList != null) {
                            List<String> emails = new ArrayList<String>();
                            List<String> userIds = new ArrayList<String>();
                            List<String> teamIds = new ArrayList<String>();
                            for (SortedContactItem<?> c : inviteeList) {
                                if (c == null) {
                                    continue;
                                }
                                if (c.getUserObject() instanceof Group) {
                                    teamIds.add(((Group) c.getUserObject()).getId());
                                } else if (c.getUserObject() instanceof Member
                                        && ((Member) c.getUserObject()).isEditor()) {
                                    teamIds.add(((Member) c.getUserObject()).getGroup().getId());
                                } else {
                                    String email = c.getSecondaryName();
                                    String userId = c.getUserId();
                                    if (!TextUtils.isEmpty(email)) {
                                        emails.add(email);
                                    } else if (!TextUtils.isEmpty(userId)) {
                                        userIds.add(userId);
                                    }
                                }
                            }
                            InviteesVO inviteesVO = new InviteesVO();
                            inviteesVO.setEmails(emails);
                            inviteesVO.setUserIds(userIds);
                            inviteesVO.setTeamIds(teamIds);
                            if (scheduleService != null) {
                                scheduleService.inviteUsers(meet, null, inviteesVO, null);
                            }
                        }

                        ActivityUtils.showToast(BinderAppDelegate.getContext(),
                                BinderAppDelegate.getString(R.string.Schedule_Meet_successfully));
                        if (view != null) {
                            // onMeetCreated fires only for a start-now meeting; progress is hidden
                            // and the shared counter is lowered only while a view is attached.
                            if (vo.isStartNow() && meet != null) {
                                view.onMeetCreated(meet);
                            }

                            view.hideProgress();
                            pendingCount--;
                            if (pendingCount <= 0) {
                                view.close();
                            }
                        }

                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.i(TAG, "schedule onError(), errorCode={}, message={}", errCode, errMsg);
                        if (view != null) {
                            view.hideProgress();
                        }
                        // Errors that FeedUtils deems silent get no toast. The counter is not
                        // lowered on error, so the screen stays open.
                        if (!FeedUtils.isSilentError(errCode)) {
                            ActivityUtils.showToast(BinderAppDelegate.getContext(), errMsg);
                        }
                    }
                });

    }

    @Override
    public void deleteMeet() {
        if (scheduleService == null || meet == null) {
            return;
        }
        Log.i(TAG, "deleteMeet");
        // Asks the service to decline the meeting and ignores both outcomes; the view is neither
        // closed nor told of a failure here.
        scheduleService.declineMeet(meet, new Callbacks.Callback<Board>() {
            @Override
            public void onCompleted(Board binderVO) {
            }

            @Override
            public void onError(int errCode, String msg) {
            }
        });
    }

    private void loadMembers() {
        if(memberManager != null) {
            // Each successful fetch refreshes an attached view and replaces the cached list that
            // scheduleNewMeet compares with the invitees, even when no view is attached; on error
            // the previous list is kept.
            memberManager.subscribeMembers(new Callbacks.Callback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> members) {
                    if(view != null) {
                        view.showMembers(members);
                    }
                    MeetSchedulePresenterImpl.this.members = members;
                }

                @Override
                public void onError(int code, String message) {
                }
            });
        }
    }

    @Override
    public boolean canWrite() {
        // false after release().
        return memberManager != null ? memberManager.canWrite() : false;
    }

}

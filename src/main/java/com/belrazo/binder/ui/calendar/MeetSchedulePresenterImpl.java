/*
 * Its calls must come in order: initialize builds the proposed MeetInfo and registers on the bus,
 * attachView shows that proposal, submitMeet sends it to the server, and release unregisters and
 * clears the service. The view may come and go in between, so every view call checks for null
 * first. A callback that arrives after release skips the invite, because the service is gone by
 * then.
 */
package com.belrazo.binder.ui.calendar;

import android.text.TextUtils;

import com.belrazo.binder.model.api.BinderApi2;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MeetManager;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Schedules a new meet: proposes a 30-minute meet at the start time it is initialized with,
 * creates the meet with the entered details, invites the chosen people and then adds the meet
 * to the calendar or closes the screen. Invitees picked on another screen arrive as bus event
 * 105.
 */
public class MeetSchedulePresenterImpl implements MeetSchedulePresenter {
    private static final String TAG = MeetSchedulePresenterImpl.class.getSimpleName();
    /**
     * Thirty minutes in milliseconds is 30 × 60 × 1000 = 1,800,000, so a start of 1,000,000 gives
     * an end of 2,800,000.
     */
    static final long DEFAULT_DURATION = 30 * 60 * 1000L;

    private MeetScheduleView view;
    private BinderApi2 scheduleService;
    private MeetInfo meetInfo;

    @Override
    public void initialize(Long startTime) {
        // release is the only place that unregisters, so every initialize must be followed by a
        // release.
        EventBus.getInstance().register(this);
        scheduleService = new MeetManager();
        // A null start time proposes a meet that starts now.
        long start = startTime != null ? startTime : System.currentTimeMillis();
        meetInfo = new MeetInfo();
        meetInfo.setStartDate(new Date(start));
        meetInfo.setEndDate(new Date(start + DEFAULT_DURATION));
    }

    @Override
    public void attachView(MeetScheduleView view) {
        this.view = view;
        // If initialize has not run yet, meetInfo is still null and nothing is shown; the first
        // name comes from the current user of the profile singleton.
        if (view != null && meetInfo != null) {
            view.showMeetInfo(meetInfo, MyProfileInteractorImpl.getInstance().getCurrentUser().getFirstName());
        }
    }

    @Override
    public void detachView() {
        // Only the view is dropped; the service and meetInfo stay, so a request already sent still
        // completes, and attaching again shows the same proposal.
        view = null;
    }

    @Override
    public void release() {
        EventBus.getInstance().unregister(this);
        if (scheduleService != null) {
            scheduleService.clear();
            scheduleService = null;
        }
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // Invitees from event 105 are passed on only while a view is attached, and are lost
        // otherwise. The data is cast without a check, so the event must carry a list of
        // SortedContactItem.
        if (event.getId() == 105 && view != null) {
            view.addInvitees((List<SortedContactItem<?>>) event.getData());
        }
    }

    /**
     * The meet is held in binder only while binderMembers are the same people as the invitees.
     */
    @Override
    public void submitMeet(final MeetInfo info, List<SortedContactItem<?>> invitees, Board binder,
                           List<Member> binderMembers) {
        if (scheduleService == null || info == null) {
            return;
        }
        String binderId = null;
        // A null binder also leaves binderId null, and the meet is then scheduled without a
        // binder.
        if (binder != null && BinderUtils.hasSameMembers(binderMembers, invitees)) {
            binderId = binder.getBoardId();
        }
        // Converted before the request is sent; null means no invitation is sent once the meet
        // exists.
        final InviteesVO inviteesVO = toInvitees(invitees);
        if (view != null) {
            view.showProgress();
        }
        // Start and end go to the server as epoch milliseconds; the meet must exist before anyone
        // can be invited, so inviting waits for onCompleted.
        scheduleService.scheduleMeet(info.getName(), info.getStartDate().getTime(), info.getEndDate().getTime(),
                binderId, info.getAgenda(), info.isAutoRecording(), info.getRrule(), new Callbacks.Callback<Board>() {
                    @Override
                    public void onCompleted(Board meet) {
                        // The invite's outcome is not awaited: success is shown right after
                        // inviteUsers is called, and a release before the reply skips the invite
                        // entirely.
                        if (scheduleService != null && inviteesVO != null) {
                            scheduleService.inviteUsers(meet, null, inviteesVO, null);
                        }
                        if (view != null) {
                            view.hideProgress();
                            view.showScheduleSuccess();
                            // addToCalendar and onCancel both close the screen, so exactly one of
                            // them runs after a successful schedule.
                            if (info.isAddToCalendar()) {
                                view.addToCalendar(meet);
                            } else {
                                view.onCancel();
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "submitMeet: errorCode={}, message={}", errorCode, errorMsg);
                        if (view != null) {
                            view.hideProgress();
                            view.showError(errorCode, errorMsg);
                        }
                    }
                });
    }

    /**
     * Teams (and editors through their team) by id, others by e-mail, else by user id; null
     * when there is nobody to invite.
     */
    static InviteesVO toInvitees(List<SortedContactItem<?>> invitees) {
        // For each item the first check below that applies decides; null items, and items with
        // neither a secondary name nor a user id, are dropped. For example, a Group, an editor
        // Member and a contact with a secondary name give two team ids and one e-mail. A list that
        // holds only nulls still returns an object with three empty lists.
        if (invitees == null || invitees.isEmpty()) {
            return null;
        }
        List<String> emails = new ArrayList<>();
        List<String> userIds = new ArrayList<>();
        List<String> teamIds = new ArrayList<>();
        for (SortedContactItem<?> c : invitees) {
            if (c == null) {
                continue;
            }
            if (c.getUserObject() instanceof Group) {
                teamIds.add(((Group) c.getUserObject()).getId());
            } else if (c.getUserObject() instanceof Member && ((Member) c.getUserObject()).isEditor()) {
                teamIds.add(((Member) c.getUserObject()).getGroup().getId());
            } else if (!TextUtils.isEmpty(c.getSecondaryName())) {
                emails.add(c.getSecondaryName());
            } else if (!TextUtils.isEmpty(c.getUserId())) {
                userIds.add(c.getUserId());
            }
        }
        InviteesVO vo = new InviteesVO();
        vo.setEmails(emails);
        vo.setUserIds(userIds);
        vo.setTeamIds(teamIds);
        return vo;
    }
}

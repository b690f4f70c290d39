/*
 * Groups scheduled meetings by calendar day and feeds two linked views: a day strip and a flat
 * meeting list. The flat list holds one entry per meeting, or a single empty entry for a day that
 * has none. Meetings are indexed in meetsByDay under "yyyy-MM-dd" keys, with the keys kept in the
 * sorted dayKeys list. Scheduler add, remove and update callbacks edit that index, and
 * updateCalendarList then rebuilds both lists and sends them to the view with the position of
 * currentDate. Selecting a day or a list entry scrolls the other view to match and updates the
 * title. Starting, joining and calling go through the UI MeetManager and report progress only
 * while a view is attached. initialize must run before attachView for meetings to load, and stop
 * expects start to have run first.
 */
package com.belrazo.binder.ui.calendar;

import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrazo.binder.feature.FeatureFlags;
import com.belrazo.binder.model.api.BinderApi2;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.call.flow.CallSessionManager;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.vo.BinderDateItem;
import com.belrazo.binder.ui.vo.MeetingDateVO;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CalendarPresenter implements BinderApi2.BinderListener, MeetListPresenter {
    private static final String TAG = CalendarPresenter.class.getSimpleName();

    private MeetListView view;
    /**
     * Maps a day key to the meetings whose scheduled start falls on that day. An empty list is
     * left in place only for today's key; removeMeet and removeEmptyDay drop it for any other day.
     */
    private Map<String, List<Board>> meetsByDay = new HashMap<String, List<Board>>();
    /**
     * Plain string sorting of these keys gives chronological order because month and day are
     * zero-padded after a four-digit year.
     */
    private List<String> dayKeys = new ArrayList<String>();
    /**
     * Rebuilt from scratch by each updateCalendarList. Its indexes are the positions used by the
     * view's meeting list and by listPosition.
     */
    private List<BinderDateItem> listItems = new ArrayList<BinderDateItem>();
    private BinderApi2 scheduler;
    /**
     * Created on the constructing thread, so timer ticks posted through it reach the view on that
     * thread's looper and not on the Timer thread.
     */
    private Handler handler = new Handler();
    private Timer refreshTimer;
    /**
     * Memoizes parseDayKey results for dayComparator. Each key is parsed at most once.
     */
    private HashMap<String, Date> dateCache = new HashMap<>();
    /**
     * Shared and mutated by formatDayKey and parseDayKey. Callers must use those methods from one
     * thread at a time.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * The selected day. It drives the title and the positions sent to both views, and falls back
     * to now when its day has no meetings.
     */
    private Date currentDate;
    /**
     * Last strip and list positions. The select methods compare against them so they skip
     * scrolling to where the view already is.
     */
    private int calendarPosition = 0;
    private int listPosition = 0;

    /**
     * Orders day keys by their parsed dates and treats the pair as equal if either date is null.
     */
    private Comparator<String> dayComparator = new Comparator<String>() {

        @Override
        public int compare(String lhs, String rhs) {
            Date lDate = getCachedDate(lhs);
            Date rDate = getCachedDate(rhs);
            return (lDate != null && rDate != null) ? lDate.compareTo(rDate) : 0;
        }
    };

    /**
     * Orders meetings ascending by getSortTime. updateCalendarList uses it on each day's list.
     */
    private Comparator<Board> meetComparator = new Comparator<Board>() {

        @Override
        public int compare(Board lhs, Board rhs) {
            long startTime0 = getSortTime(lhs);
            long startTime1 = getSortTime(rhs);
            return (int) (startTime0 - startTime1);
        }
    };

    /**
     * Builds the local-time key. For example, Calendar.MONTH 2 becomes 3 and is padded to "03",
     * and day 7 becomes "07", giving "YYYY-03-07".
     */
    private String formatDayKey(long millis) {
        calendar.setTimeInMillis(millis);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String s = calendar.get(Calendar.YEAR) + "-"
                + (month < 10 ? "0" + month : month) + "-"
                + (day < 10 ? "0" + day : day);
        return s;
    }

    /**
     * Inverse of formatDayKey. It returns local midnight with zero milliseconds, so dates parsed
     * from the same key are equal by Date.equals.
     */
    private Date parseDayKey(String dayKey) {
        String[] parts = dayKey.split("-");
        int year = Integer.parseInt(parts[0]);
        int month = Integer.parseInt(parts[1]) - 1; // Calendar months are zero-based
        int day = Integer.parseInt(parts[2]);
        calendar.set(year, month, day, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Caches the parsed date, so a later change to the shared calendar does not alter the date
     * returned for a key.
     */
    private Date getCachedDate(String dayKey) {
        Date d;
        if (!dateCache.containsKey(dayKey)) {
            d = parseDayKey(dayKey);
            dateCache.put(dayKey, d);
        } else {
            d = dateCache.get(dayKey);
        }

        return d;
    }

    @Override
    public void joinMeet(final Board meet) {
        // Does nothing while another meet is in progress or when the board is not a meet. An
        // already-started meet is joined through its session. Otherwise a 1:1 meet with a known
        // peer uses an audio call when that feature is on, and anything else starts a scheduled
        // meet room.
        if (com.belrazo.binder.ui.meet.MeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }
        if (meet == null || !meet.isMeet()) {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
            return;
        }

        if (meet.isMeetStarted()) {
            openMeet(meet);
        } else {
            final Member peer = BinderUtils.getOtherMeetMember(meet);
            Log.i(TAG, "startScheduledMeet: peer={}", peer);
            if (peer == null || !FeatureFlags.isAudioCallEnabled()) {
                createAndStartMeet(meet);
            } else {
                startMeetWithPeer(meet, peer);
            }
        }
    }

    /**
     * Initiate meet with 1:1 peer.
     */
    private void startMeetWithPeer(final Board meet, final Member peer) {
        if (peer == null) {
            Log.w(TAG, "startAudioCall: no peer!");
            return;
        }
        // The session is stored in CallSessionManager before view.startCall runs, so the call
        // screen can read it. An error shows the network message and clears progress.
        if (view != null) {
            view.showConnecting();
        }

        com.belrazo.binder.ui.meet.MeetManager.getInstance().startAudioCall(meet, new UserImpl(peer), new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession result) {
                CallSessionManager.getInstance().setCallSession(result);
                if (view != null) {
                    view.startCall(peer);
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.showNetworkError();
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Initiate a meet room.
     */
    private void createAndStartMeet(final Board meet) {
        // On success the view opens the new session by id. An error only clears progress and shows
        // no message.
        if (view != null) {
            view.showStarting();
        }

        com.belrazo.binder.ui.meet.MeetManager.getInstance().startScheduledMeet(meet, null, new MeetManager.MeetCallback() {
            @Override
            public void onStarted(String meetId) {
                if (view != null) {
                    view.startSessionCall(meetId);
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        }, null);

    }

    @Override
    public void openMeet(final Board meet) {
        // Only a non-empty meet session key starts a join. Without one the method returns without
        // showing progress. Join state changes are ignored, and only the final joined or error
        // result reaches the view.
        if (com.belrazo.binder.ui.meet.MeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }
        final String meetId = meet.getMeetSessionKey();
        Log.d("CalendarPresenterImpl", "joinMeet meetId" + meet.getMeetSessionKey());
        if (!TextUtils.isEmpty(meet.getMeetSessionKey())) {
            if (view != null) {
                view.showProgress();
            }
            com.belrazo.binder.ui.meet.MeetManager.getInstance().joinMeetById(meetId, new MeetManager.JoinCallback() {
                @Override
                public void onStateChanged(MeetManager.JoinState joinState) {
                }

                @Override
                public void onJoined(String meetId) {
                    if (view != null) {
                        view.startSessionCall(meetId);
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            }, null);
        }
    }


    @Override
    public void startCall(final Board userBinder) {
        if (view != null) {
            view.showProgress();
        }

        // Wraps the board in MeetImpl for joinAudioCall. As in startMeetWithPeer, the CallSession
        // is stored before the view starts the meet call.
        MeetImpl meet = new MeetImpl(userBinder);
        MeetManager.getInstance().joinAudioCall(meet, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession result) {
                Log.i(TAG, "joinAudioCall: completed");
                CallSessionManager.getInstance().setCallSession(result);
                if (view != null) {
                    view.hideProgress();
                    view.startMeetCall(userBinder);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void sendLeaveMessage(final Board meet, final InviteesVO invitees) {
        // No-op before initialize() or after release(). The leave message is shown only after the
        // meet binder is deleted.
        if (scheduler != null) {
            if (view != null) {
                view.showProgress();
            }
            // On success progress is cleared and the invitees are passed to the leave message. On
            // error only progress is cleared.
            scheduler.declineMeet(meet, new Callbacks.Callback<Board>() {
                @Override
                public void onCompleted(Board response) {
                    if (view != null) {
                        view.hideProgress();
                        view.showLeaveMessage(invitees);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }

    }

    /**
     * Package-private factory returning the model-layer MeetManager, which is a different class
     * from the UI MeetManager used for calls. A subclass in the same package can override it.
     */
    BinderApi2 createScheduler() {
        return new com.belrazo.binder.model.api.MeetManager();
    }

    @Override
    public void initialize(Void options) {
        // attach binder listener
        scheduler = createScheduler();
        scheduler.setListener(this);
        EventBus.getInstance().register(this);
    }

    @Override
    public void attachView(MeetListView view) {
        // Each attach resets the selection to now and reloads meetings.
        this.view = view;
        currentDate = new Date();
        if (this.view != null) {
            this.view.showProgress();
        }
        ArrayList<Board> userBinders = new ArrayList<>();
        if (scheduler != null) {
            // The list is read right after each scheduler request returns. Only results already
            // added to userBinders by then affect the window start or the index.
            scheduler.listMeets(new Callbacks.Callback<Collection<Board>>() {
                @Override
                public void onCompleted(Collection<Board> response) {
                    userBinders.addAll(new ArrayList<Board>(response));
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
            // The fetch window runs from now to getWindowEndTime. If the first listed meeting
            // starts before the window end, its scheduled start becomes the window start, so that
            // earlier meeting is included in the range.
            Calendar calendar = new GregorianCalendar();
            long startTime = calendar.getTimeInMillis();
            long endTime = getWindowEndTime();
            if (!userBinders.isEmpty()) {
                long tmpTime = BinderUtils.getMeetScheduledStartTime(userBinders.get(0));
                if (tmpTime < endTime) {
                    startTime = tmpTime;
                }
            }

            // Cleared so that only the ranged fetch's results are indexed, not the listMeets
            // results.
            userBinders.clear();
            scheduler.fetchMeetsInRange(startTime, endTime, new Callbacks.Callback<Collection<Board>>() {
                @Override
                public void onCompleted(Collection<Board> response) {
                    userBinders.addAll(new ArrayList<>(response));
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
            if (this.view != null) {
                this.view.hideProgress();
            }
        }
        // Only meetsByDay is cleared here. dayKeys is emptied by detachView, and setMeets skips
        // keys it already holds.
        if (meetsByDay != null) {
            meetsByDay.clear();
        }
        if (userBinders != null) {
            setMeets(new ArrayList<>(userBinders));
            updateCalendarList();
        }

    }

    /**
     * End of the day 30 days from now in local time. addMeet drops any meeting that starts after
     * this.
     */
    private long getWindowEndTime() {
        // Today +30
        Calendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, 30);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    @Override
    public void detachView() {
        this.view = null;
        if (meetsByDay != null) {
            meetsByDay.clear();
        }
        if (dayKeys != null) {
            dayKeys.clear();
        }

    }

    @Override
    public void release() {
        // Clears the scheduler and drops it, so sendLeaveMessage and attachView do nothing until
        // the next initialize.
        if (scheduler != null) {
            scheduler.clear();
            scheduler = null;
        }
        EventBus.getInstance().unregister(this);
    }

    //---- BinderListener Interface ------------------------------------------
    @Override
    public void onBindersAdded(List<Board> binders) {
        // Each meeting is indexed with sorting on. The view is notified and the lists rebuilt only
        // while a view is attached.
        Log.d(TAG, "onMeetsCreated");
        for (Board meet : binders) {
            addMeet(meet, true);
        }
        if (this.view != null) {
            this.view.onMeetsAdded(binders);
            updateCalendarList();
        }

    }

    @Override
    public void onBindersRemoved(List<Board> binders) {
        // Each removed meeting is taken out of the index, and its day is dropped if now empty.
        // updateCalendarList runs even without a view, because it guards its own view calls and
        // still rebuilds listItems.
        Log.d(TAG, "onMeetsDeleted");
        boolean notify = false;
        for (Board meet : binders) {
            removeMeet(meet);
            boolean ret = refreshDayForMeet(meet);
            if (!notify) {
                notify = ret;
            }
        }
        updateCalendarList();
    }

    @Override
    public void onBindersUpdated(List<Board> binders) {
        // updateMeet removes and re-adds each meeting, so a changed start time moves it to its new
        // day before the empty old day is pruned.
        Log.d(TAG, "onMeetsUpdated");
        boolean notify = false;
        for (Board meet : binders) {
            updateMeet(meet);
            boolean ret = refreshDayForMeet(meet);
            if (!notify) {
                notify = ret;
            }
        }
        if (this.view != null) {
            this.view.onMeetsReset(binders);
            updateCalendarList();
        }
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        int id = event.getId();
        // Both event ids reset the view's meeting list with no binder list.
        switch (id) {
            case 146:
            case 147:
                if (view != null) view.onMeetsReset(null);
                break;
        }
    }

    @Override
    public void start() {
        // A second start while the timer exists does nothing. The first tick comes after 300000 ms
        // (5 minutes) and then repeats every 5 minutes on the Timer's own thread.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            // refresh every 5 minutes
            refreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    onRefreshTick();
                }
            }, 300000L, 300000L);
        }
    }

    private void onRefreshTick() {
        // Posts to the handler so that refreshMeetList runs on the handler's thread, not the Timer
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.refreshMeetList();
                }
            }
        });
    }

    @Override
    public void stop() {
        // Cancel, then purge the cancelled task, then drop the timer so a later start can create a
        // new one.
        refreshTimer.cancel();
        refreshTimer.purge();
        refreshTimer = null;
    }

    //--- Private ------------------

    private void setMeets(List<Board> meets) {
        // Adds meetings without sorting each time, then sorts once. Today's key is always added,
        // so the strip and list have a today entry even with no meetings.
        if (meets != null) {
            for (Board c : meets) {
                addMeet(c, false);
            }

            // add today
            Date today = new Date();
            String key = formatDayKey(today.getTime());
            if (!dayKeys.contains(key)) {
                dayKeys.add(key);
            }

            sortDays();
        }
    }

    /**
     * Returns the index of the first strip day on the same calendar day as date, or -1 if none.
     */
    private int findDayPosition(List<MeetingDateVO> listDays, Date date) {
        int result = -1;
        for (int i = 0; i < listDays.size(); i++) {
            if (isSameDay(date, listDays.get(i).getDate())) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Compares two dates by formatting both as day/month/year in the default time zone, so any two
     * times on the same local day match.
     */
    public boolean isSameDay(Date dateOne, Date dateTwo) {
        String frmt = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(frmt);
        String formatedDateOne = sdf.format(dateOne);
        String formatedDateTwo = sdf.format(dateTwo);

        return formatedDateOne.equals(formatedDateTwo);
    }

    /**
     * Relies on listItems being in ascending day order. It returns the first item on date's day,
     * or else the first item after it, and -1 when every item is earlier. For example, with items
     * on days 3, 3 and 8 and a date on day 5, the result is index 2.
     */
    private int findItemPosition(List<BinderDateItem> listItems, Date date) {
        int result = -1;
        for (int i = 0; i < listItems.size(); i++) {
            BinderDateItem itemBean = listItems.get(i);
            if (isSameDay(date, itemBean.getDate())) {
                result = i;
                break;
            }
            // scroll to next days
            if (itemBean.getDate().getTime() > date.getTime()) {
                result = i;
                break;
            }
        }
        return result;
    }

    private void addMeet(Board meet, boolean sort) {
        // Null boards and boards with status 10 are not indexed.
        if (meet == null || meet.getStatus() == 10) {
            return;
        }

        // Ignore meet which start time is 30 days later than now
        long startTime = BinderUtils.getMeetScheduledStartTime(meet);
        if (startTime > getWindowEndTime()) {
            return;
        }


        // The key comes from the scheduled start. A new day gets an empty list and a key, and
        // sorting is done only when sort is true. The contains check uses Board.equals, so a
        // meeting is listed once per day.
        String dateKey = formatDayKey(startTime);
        List<Board> meetList = meetsByDay.get(dateKey);
        if (meetList == null) {
            meetList = new ArrayList<Board>();
            meetsByDay.put(dateKey, meetList);
            if (!dayKeys.contains(dateKey)) {
                dayKeys.add(dateKey);
            }
            if (sort) {
                sortDays();
            }
        }
        if (!meetList.contains(meet)) {
            meetList.add(meet);
        }
    }


    private void sortDays() {
        Collections.sort(dayKeys);
    }

    /**
     * Parses every key to local midnight, in dayKeys order.
     */
    private ArrayList<Date> getDayDates() {
        ArrayList<Date> listDays = null;
        if (dayKeys == null) {
            listDays = null;
        } else {
            Date startDate = new Date();
            listDays = new ArrayList<>();
            for (int i = 0; i < dayKeys.size(); i++) {
                Date date = parseDayKey(dayKeys.get(i));
                listDays.add(date);
            }
        }
        return listDays;
    }

    /**
     * Builds the strip. It lists the known days before today, then today, then the 30 days after
     * today. Past days and today are always passed true as the second argument, and each later day
     * is passed true only when its key is in dayKeys. contains works because both sides are
     * local-midnight Dates with zero milliseconds.
     */
    private ArrayList<MeetingDateVO> buildDayList() {
        ArrayList<Date> originalListDays = getDayDates();
        if (originalListDays == null || originalListDays.size() <= 0) {
            Calendar cal = new GregorianCalendar();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Date today = cal.getTime();
            originalListDays.add(today);
        }

        // generate day list
        ArrayList<MeetingDateVO> listDays = new ArrayList<>();

        // date starts
        Date dateStartCalendar = originalListDays.get(0);
        GregorianCalendar todayCalendar = new GregorianCalendar();
        todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        todayCalendar.set(Calendar.MINUTE, 0);
        todayCalendar.set(Calendar.SECOND, 0);
        todayCalendar.set(Calendar.MILLISECOND, 0);
        Date today = todayCalendar.getTime();
        if (dateStartCalendar.getTime() > today.getTime()) {
            dateStartCalendar = today;
        }

        // add the known days before today
        GregorianCalendar calendar = new GregorianCalendar();
        Date tempDateCalendar = dateStartCalendar;
        calendar.setTime(tempDateCalendar);

        for (Date day : originalListDays) {
            if (day.before(today)) {
                listDays.add(new MeetingDateVO(day, true));
            } else {
                break;
            }
        }

        listDays.add(new MeetingDateVO(today, true));

        // date ends
        Date dateEndCalendar = today;
        calendar.setTime(dateEndCalendar);
        calendar.add(Calendar.DATE, 30);

        // generate calendar days from today to 30days later
        Date dateEndAfter = calendar.getTime();
        tempDateCalendar = dateEndCalendar;
        // The loop adds a day before it tests again. It starts from today and stops once today+30
        // is reached, so it adds today+1 through today+30: 30 days in all.
        while (tempDateCalendar.before(dateEndAfter)) {
            calendar.setTime(tempDateCalendar);
            calendar.add(Calendar.DATE, 1);
            tempDateCalendar = calendar.getTime();
            listDays.add(new MeetingDateVO(tempDateCalendar, originalListDays.contains(tempDateCalendar)));
        }

        return listDays;
    }

    private boolean removeMeet(Board meet) {
        // First looks in the day of the meeting's current scheduled start. If the meeting is not
        // there, for example because its start time changed since it was indexed, it scans the
        // other days and stops at the first match.
        boolean ret = false;
        if (meet == null) {
            return false;
        }

        long startTime = BinderUtils.getMeetScheduledStartTime(meet);
        String dateKey = formatDayKey(startTime);
        List<Board> meets = meetsByDay.get(dateKey);
        if (meets != null) {
            ret = removeMeetFromList(meet, meets);
            if (ret) {
                // clean meets day if no item in the list
                // don't remove data for today
                String todayKey = formatDayKey(System.currentTimeMillis());
                // A day emptied by the removal is dropped from both indexes unless it is today.
                if (meets.isEmpty() && !TextUtils.equals(todayKey, dateKey)) {
                    meetsByDay.remove(dateKey);
                    dayKeys.remove(dateKey);
                }
            }
        }
        if (!ret) {
            // check out all other days
            for (String day : dayKeys) {
                if (TextUtils.equals(day, dateKey)) {
                    continue;
                }
                List<Board> meets1 = meetsByDay.get(day);

                if (meets1 != null) {
                    if (meets1 != null) {
                        ret = removeMeetFromList(meet, meets1);
                    }
                    if (ret) {
                        // clean meets day if no item in the list
                        // don't remove data for today
                        String todayKey = formatDayKey(System.currentTimeMillis());
                        if (meets1.isEmpty() && !TextUtils.equals(todayKey, day)) {
                            meetsByDay.remove(day);
                            dayKeys.remove(day);
                        }
                        // The break is needed after removing a key from dayKeys, because
                        // continuing the for-each over the changed list would throw
                        // ConcurrentModificationException.
                        break;
                    }
                }
            }
        }
        return ret;
    }


    /**
     * Removes only the first entry equal to meet by Board.equals and reports whether one was
     * found.
     */
    private boolean removeMeetFromList(Board meet, List<Board> meets) {
        for (int i = 0; i < meets.size(); i++) {
            Board item = meets.get(i);
            if (item != null && item.equals(meet)) {
                meets.remove(item);
                return true;
            }
        }
        return false;
    }

    private void updateMeet(Board meet) {
        // Remove-then-add re-files the meeting under its current scheduled start day.
        if (meet == null || dayKeys == null) {
            return;
        }
        removeMeet(meet);
        addMeet(meet, true);
    }

    private boolean refreshDayForMeet(Board meet) {
        // Returns removeEmptyDay's result for the day of the meeting's scheduled start.
        long startTime = BinderUtils.getMeetScheduledStartTime(meet);
        Date date = new Date(startTime);
        // fall back to the selected date when there is no start time
        if ((date.getTime() == 0) && (view != null)) {
            date = view.getSelectedDate();
        }
        return removeEmptyDay(date);
    }

    /**
     * Returns true when the day has no index entry or was just dropped. It returns false when the
     * day still has meetings or is today. For example, an empty list under yesterday's key is
     * removed and the result is true.
     */
    private boolean removeEmptyDay(Date date) {
        boolean ret = true;
        String dateKey = formatDayKey(date.getTime());
        List<Board> meetsList = meetsByDay.get(dateKey);
        if (meetsList != null) {
            Date today = new Date();
            if (meetsList.isEmpty() && !org.apache.commons.lang3.time.DateUtils.isSameDay(date, today)) {
                meetsByDay.remove(dateKey);
                dayKeys.remove(dateKey);
            } else {
                ret = false;
            }
        }
        return ret;
    }

    private void updateCalendarList() {
        // Steps: prune empty days, move the selection to now if its day has no meetings, rebuild
        // the strip, and then rebuild the flat list.
        Log.d(TAG, "updateCalendarList");
        if (dayKeys != null && !dayKeys.isEmpty()) {
            // Iterates over a copy because removeEmptyDay removes keys from dayKeys.
            List<String> days = new ArrayList<>();
            days.addAll(dayKeys);
            for (String day : days) {
                removeEmptyDay(parseDayKey(day));
            }
        }

        if ((meetsByDay != null) && (currentDate != null)) {
            List<Board> listMeet = meetsByDay.get(formatDayKey(currentDate.getTime()));
            if (listMeet == null || listMeet.isEmpty()) {
                currentDate = new Date();
            }
        }

        Log.d(TAG, "updateCalendarList mCurrentDate" + (currentDate != null ? formatDayKey(currentDate.getTime()) : null));

        // update calendar
        if (this.view != null) {
            List<MeetingDateVO> dayList = buildDayList();
            this.calendarPosition = findDayPosition(dayList, currentDate);
            this.view.showCalendarDays(buildDayList(), this.calendarPosition);
        }
        // update binder list
        listItems.clear();
        if (dayKeys != null && !dayKeys.isEmpty()) {
            for (String day : dayKeys) {
                List<Board> meets = meetsByDay.get(day);

                if (meets != null && !meets.isEmpty()) {

                    // Sorts each day's list in place inside meetsByDay. Every entry carries the
                    // day's midnight date and key, and a day without meetings gets one entry with
                    // a null board.
                    Collections.sort(meets, meetComparator);
                    for (Board c : meets) {
                        listItems.add(new BinderDateItem(parseDayKey(day), day, c));
                    }
                } else {
                    BinderDateItem bean = new BinderDateItem(parseDayKey(day), day, null);
                    listItems.add(bean);
                }
            }
        }
        // binder list header should be first item of each day.
        if (this.view != null) {
            // The list position is the first entry on or after the selected day. setCurrentDate
            // also updates the title.
            listPosition = findItemPosition(listItems, currentDate);
            setCurrentDate(currentDate);
            this.view.showMeetList(listItems, listPosition);
        }
    }


    // interface MeetListPresenter

    @Override
    public void selectCalendarItem(int position, boolean needScroll) {
        // calendarPosition is stored even when position is out of range. When needScroll is set,
        // the meeting list scrolls to the first entry on or after the chosen day, unless it is
        // already there.
        this.calendarPosition = position;
        List<MeetingDateVO> listCalendarDays = buildDayList();
        if (listCalendarDays != null && position >= 0 && position < listCalendarDays.size()) {
            MeetingDateVO itemBean = listCalendarDays.get(position);
            Date selectedDate = itemBean.getDate();

            if (needScroll) {
                //Get Scroll Position
                int scrollPosition = findItemPosition(listItems, selectedDate);
                Log.d(TAG, "setCalendarListPosition scrollPosition = " + scrollPosition);
                if (view != null && scrollPosition != -1 && listPosition != scrollPosition) {
                    this.listPosition = scrollPosition;
                    view.scrollToMeetPosition(scrollPosition);
                }
            }

            setCurrentDate(selectedDate);
        }

    }

    @Override
    public void selectMeetHeader(int position, boolean needScroll) {
        // With needScroll, the selected date becomes the entry's scheduled start and the strip
        // smooth-scrolls to that day. Without it, the selected date is the current time.
        this.listPosition = position;
        if (listItems == null || listItems.isEmpty()) {
            return;
        }
        if (position >= 0 && position < listItems.size()) {
            BinderDateItem itemBean = listItems.get(position);
            Date date = new Date();
            if (needScroll) {
                Board meet = itemBean.getUserBinder();
                long meetTime = BinderUtils.getMeetScheduledStartTime(meet);
                date.setTime(meetTime);
                //Get Scroll Position
                int scrollPosition = findDayPosition(buildDayList(), date);
                Log.d(TAG, "setMeetListPosition scrollPosition = " + scrollPosition);
                if (view != null && scrollPosition != -1 && calendarPosition != scrollPosition) {
                    this.calendarPosition = scrollPosition;
                    view.smoothScrollToCalendarPosition(scrollPosition);
                }

            }
            setCurrentDate(date);

        }

    }

    private void setCurrentDate(Date date) {
        // The title is the date formatted by DateUtils.formatDateTime with flag value 308.
        this.currentDate = date;
        if (view != null) {
            String string = DateUtils.formatDateTime(BinderAppDelegate.getContext(), date.getTime(), 308);
            view.setTitle(string);
        }
    }

    @Override
    public void clearSelection() {

        // Moves both views to today, skipping either scroll when today is missing or already at
        // the stored position, then sets today as the selection.
        Date today = new Date();

        //Change calendar position
        int scrollToCalendarPosition = findDayPosition(buildDayList(), today);
        if (view != null && scrollToCalendarPosition != -1 && calendarPosition != scrollToCalendarPosition) {
            this.calendarPosition = scrollToCalendarPosition;
            view.scrollToCalendarPosition(scrollToCalendarPosition);
        }

        //Change list position
        int scrollPosition = findItemPosition(listItems, today);
        Log.d(TAG, "switchToToday scrollPosition = " + scrollPosition);
        if (view != null && scrollPosition != -1 && listPosition != scrollPosition) {
            this.listPosition = scrollPosition;
            view.scrollToMeetPosition(scrollPosition);
        }

        setCurrentDate(today);
    }

    /**
     * Started meetings and meetings not yet ended sort by scheduled start time. All others sort by
     * their recorded start time.
     */
    private long getSortTime(Board listItem) {
        return listItem.isMeetStarted() || BinderUtils.isMeetNotEnded(listItem) ? BinderUtils.getMeetScheduledStartTime(listItem) : BinderUtils.getMeetStartTime(listItem);
    }

    @Override
    public Date getSelectedDate() {
        return currentDate;
    }
}

/*
 * Shows a row of calendar day cells above a list of meets grouped under sticky day headers, and
 * keeps the two in step through a MeetListPresenter. The fragment creates the presenter in
 * onCreate, attaches it once the views exist, starts it in onResume, stops it in onPause, detaches
 * it in onDestroyView and destroys it in onDestroy. The presenter pushes data in through
 * showCalendarDays and showMeetList and asks for scrolls through the scroll methods. The fragment
 * reports user choices back through selectCalendarItem and selectMeetHeader. Two touch flags
 * record which widget the user touched last, and only that side reports selections, so a scroll
 * the presenter causes on the other side does not echo back. Taps on list rows, the action bar and
 * a popup menu all go through one onClick, which branches on view id.
 */
package com.belrazo.binder.ui.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.calendar.MeetViewHolder.MeetCommand;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.home.MainActivity;
import com.belrazo.binder.ui.settings2.FeatureFlags;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderDateItem;
import com.belrazo.binder.ui.vo.MeetingDateVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.CalendarView;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.parceler.Parcels;

import state.InstanceStateHelper;

public class CalendarMeetListFragment extends BaseFragment implements View.OnClickListener,
        MeetListView, CalendarView.ViewHolderInterface, CalendarView.TouchListener {
    private static final String TAG = CalendarMeetListFragment.class.getSimpleName();
    private MeetListPresenter presenter;
    private CalendarMeetAdapter meetAdapter;
    private ActionBarView actionBarView;
    private CalendarView<MeetingDateVO> calendarView;
    private RecyclerView meetListView;
    /**
     * Sticky day-header decoration for the meet list. It is kept so showMeetList can remove the
     * previous one before adding a new one; otherwise the headers would stack.
     */
    private com.gavin.com.library.PowerfulStickyDecoration headerDecoration;
    /**
     * Overflow menu opened from the action bar's right button. It is built on the first tap and
     * set to null in onDestroyView, so the next tap builds it again for the new view.
     */
    private PopupWindow popupWindow;
    private RecyclerView.AdapterDataObserver dataObserver;
    private View emptyView;

    /**
     * Set by the calendar's first global layout after new days are posted; until then
     * scrollToCalendarPosition and smoothScrollToCalendarPosition do nothing. showCalendarDays
     * resets it, so the next layout applies the scroll target stored in the calendar's tag again.
     */
    private boolean calendarLaidOut = false;
    /**
     * Same role for the meet list: showMeetList clears it, its layout listener sets it after
     * scrolling to the tagged position, and scrollToMeetPosition acts only while it is set.
     */
    private boolean meetListLaidOut = false;
    /**
     * Records which widget the user touched last, and every place that sets one of the pair clears
     * the other. onItemSelected forwards calendar changes only while calendarTouched is set, and
     * onHeaderSelect forwards list changes only while meetListTouched is set.
     */
    private boolean calendarTouched = false;
    private boolean meetListTouched = false;
    /**
     * Cached layout metrics, where zero means not yet computed; the getters keep retrying until
     * the calendar reports a non-zero width.
     */
    private int calendarColumnCount = 0;
    private int calendarItemWidth = 0;
    private int calendarItemHeight = 0;
    /**
     * First visible meet row seen the last time list scrolling stopped, so header changes are
     * reported only when this value moves.
     */
    private int firstVisiblePosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter exists before any view does; initViews attaches it once the list and
        // adapter are ready.
        presenter = new CalendarPresenter();
        presenter.initialize(null);
        // Restores onto this fragment whatever InstanceStateHelper stored in onSaveInstanceState.
        InstanceStateHelper.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.destroy();
        }
    }

    @Override
    public void onDestroyView() {
        // Detached here while the presenter itself lives on until onDestroy, so it is no longer
        // bound to views that are being torn down.
        if (presenter != null) {
            presenter.detachView();
        }
        // The popup belongs to the old view hierarchy, so it is dropped and the next menu tap
        // builds a new one.
        popupWindow = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        InstanceStateHelper.saveInstanceState(this, outState);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // The layout must be set before initViews() looks up its child views.
        super.setContentLayout(R.layout.fragment_meet_list);

        initViews();
    }

    private void initViews() {
        actionBarView = (ActionBarView) super.findView(R.id.navigation_bar);
        // A back button appears only when the caller passed show_back as true; otherwise the left
        // switcher is hidden.
        if (getArguments() != null && getArguments().getBoolean("show_back")) {
            actionBarView.setBackButton(R.string.Back);
        } else {
            actionBarView.hideLeftSwitcher();
        }
        actionBarView.showRightFlipper();
        actionBarView.setRightImage(R.drawable.ic_phone_call);
        actionBarView.setRightImageButtonPadding(ActivityUtils.dpToPx(getContext(), 10.0f));
        // Action bar taps, including the right image button and the back text, reach onClick
        // below.
        actionBarView.setOnClickListener(this);

        calendarView = (CalendarView<MeetingDateVO>) findView(R.id.list_calendar);
        calendarView.setViewHolderInterface(this);
        calendarView.setListener(this);

        emptyView = findView(R.id.empty);

        // The listener stays registered and fires on every layout pass; the calendarLaidOut flag
        // makes it act only once after each showCalendarDays call.
        ViewTreeObserver mViewTreeObserver = calendarView.getViewTreeObserver();
        mViewTreeObserver
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (!calendarLaidOut) {
                            calendarLaidOut = true;

                            // The tag holds the target position set by showCalendarDays. If that
                            // cell lies between the first and last visible items the calendar
                            // scrolls smoothly, otherwise it jumps; for example, with items 0 to 6
                            // visible, target 4 scrolls smoothly and target 20 jumps.
                            Object tag = calendarView.getTag();
                            if (tag != null) {
                                int scrollPos = (int) tag;
                                int firstItemPosition = calendarView.getFirstItemPosition();
                                int lastItemPosition = calendarView.getLastItemPosition();

                                if (scrollPos >= firstItemPosition
                                        && scrollPos <= lastItemPosition) {
                                    Log.d(TAG, "onGlobalLayout smoothScrollToPosition pos = " + scrollPos);
                                    calendarView.smoothScrollToPosition(scrollPos);
                                } else {
                                    Log.d(TAG, "onGlobalLayout scrollToPosition pos = " + scrollPos);
                                    calendarView.scrollToPosition(scrollPos);
                                }
                            }
                        }
                    }
                });

        meetListView = (RecyclerView) findView(R.id.list_meet);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        meetListView.setLayoutManager(linearLayoutManager);
        // Marks the list as the touch source. Returning false leaves the event to the
        // RecyclerView, so scrolling still works.
        meetListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                meetListTouched = true;
                calendarTouched = false;
                return false;
            }
        });
        meetListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (meetAdapter != null) {
                        meetAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        meetAdapter = new CalendarMeetAdapter(getActivity(), this);
        meetListView.setAdapter(meetAdapter);
        // When scrolling stops, the first visible row is compared with the last one seen and
        // reported through onHeaderSelect only if it changed. For example, stopping at row 12
        // after row 5 sends 12, and stopping at 12 again sends nothing.
        meetListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

                    if (layoutManager instanceof LinearLayoutManager) {
                        LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;

                        int firstItemPosition = linearManager.findFirstVisibleItemPosition();

                        if (firstItemPosition != firstVisiblePosition) {
                            firstVisiblePosition = firstItemPosition;
                            onHeaderSelect(firstVisiblePosition);
                        }
                    }
                }
            }
        });

        // Keeps the empty placeholder in step with the adapter on full refreshes, inserts and
        // removals.
        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyView();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyView();
            }
        };
        meetAdapter.registerAdapterDataObserver(dataObserver);

        // The presenter is attached only after the list, adapter and listeners are set up, because
        // the view methods it calls rely on them.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (presenter != null) {
            // Presenter work follows the resumed state: it starts here and stops in onPause.
            presenter.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (presenter != null) {
            presenter.stop();
        }
    }

    @Override
    public void showMeetList(List<BinderDateItem> meets, int position) {
        // Each call builds a new decoration over the new list, so the old one is removed first.
        if (headerDecoration != null) {
            meetListView.removeItemDecoration(headerDecoration);
        }
        headerDecoration = com.gavin.com.library.PowerfulStickyDecoration.Builder.init(new com.gavin.com.library.listener.PowerGroupListener() {
            @Override
            public String getGroupName(int position) {
                // A row's group name is its day string; positions past the end of the list give
                // null.
                return meets.size() > position ? meets.get(position).getDay() : null;
            }

            @Override
            public View getGroupView(int position) {
                // Each header view is inflated fresh and bound with the list's current width.
                if (meets.size() > position) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
                    int width = meetListView.getWidth();
                    View view = inflater.inflate(R.layout.mx_meet_list_item_header, null, false);
                    DateHeaderBinder headerViewBinder = new DateHeaderBinder(getActivity());
                    headerViewBinder.bindItem(view, meets.get(position),width);
                    return view;
                }
                return null;
            }
        }).setGroupHeight(ActivityUtils.dpToPx(getActivity(), 30.0f)).build();
        meetListView.addItemDecoration(headerDecoration);
        meetAdapter.setItems(meets);
        meetAdapter.notifyDataSetChanged();
        // The initial position is stored in the tag and applied by the layout listener below, once
        // the list has been laid out with the new items.
        meetListView.setTag(Integer.valueOf(position));

        ViewTreeObserver mViewTreeObserver = meetListView.getViewTreeObserver();
        // Every call adds one more listener. They all share meetListLaidOut, so only the first one
        // to run after a reset scrolls.
        mViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!meetListLaidOut) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) meetListView.getLayoutManager();
                    linearLayoutManager.scrollToPositionWithOffset((int) meetListView.getTag(), 0);
                    meetListLaidOut = true;
                }
            }
        });
        // Cleared after the listener is registered; the listener runs on a later layout pass,
        // scrolls to the tagged position and sets the flag again. Until then scrollToMeetPosition
        // is ignored.
        meetListLaidOut = false;
    }

    @Override
    public void refreshMeetList() {
        if (meetAdapter != null) {
            meetAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMeetsAdded(List<Board> meets) {

    }

    @Override
    public void onMeetsReset(List<Board> meets) {
        // Empties the calendar cells, then refreshes the list adapter.
        if (calendarView != null) {
            calendarView.clear();
        }
        if (meetAdapter != null) {
            meetAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showCalendarDays(List<MeetingDateVO> listDays, int position) {
        Log.d(TAG, "setListItems listDays = " + listDays.size() + " / position = " + position);
        // The tag carries the target position to the calendar's layout listener.
        calendarView.setTag(Integer.valueOf(position));
        // Deferred with post, so the column count used for padding is read from the calendar's
        // width when the runnable runs rather than during this call.
        calendarView.post(new Runnable() {
            @Override
            public void run() {
                // pad with placeholder days, one fewer than the visible column count
                for (int i = 0; i < getCalendarColumnCount() - 1; i++) {
                    // With 7 columns, 6 placeholder days are appended to the caller's list, which
                    // is changed in place. If the width was still 0, the count is 0 and the loop
                    // adds nothing.
                    listDays.add(new MeetingDateVO(true));
                }
                calendarView.setDatas(listDays);
                // Reset so that the layout triggered by the new data scrolls to the tagged
                // position.
                calendarLaidOut = false;
            }
        });
    }

    /**
     * Counts the whole day cells that fit across the calendar: its width divided by the item-width
     * dimension, rounded down, so 1080 px / 150 px gives 7. The count is cached once non-zero;
     * while the view has no width or the fragment is not added, it stays 0 and is computed again
     * on the next call.
     */
    private int getCalendarColumnCount() {
        if (calendarColumnCount == 0 && isAdded()) {
            int width = calendarView.getWidth();
            int itemWidth = getResources().getDimensionPixelSize(R.dimen.calendar_list_item_width);
            calendarColumnCount = width / itemWidth;
        }
        return calendarColumnCount;
    }

    /**
     * Spreads the calendar width evenly over the columns, so 1080 / 7 gives 154 px with the
     * remainder dropped. With zero columns a cell takes the full width. The value is cached once
     * non-zero.
     */
    private int getCalendarItemWidth() {
        if (calendarItemWidth == 0 && isAdded()) {
            int rootWidth = calendarView.getWidth();
            if (getCalendarColumnCount() != 0) {
                calendarItemWidth = rootWidth / getCalendarColumnCount();
            } else {
                calendarItemWidth = rootWidth;
            }
        }
        return calendarItemWidth;
    }

    /**
     * Cell height comes straight from the item-height dimension and is cached.
     */
    private int getCalendarItemHeight() {
        if (calendarItemHeight == 0 && isAdded()) {
            calendarItemHeight = getResources().getDimensionPixelSize(R.dimen.calendar_list_item_height);
        }
        return calendarItemHeight;
    }

    @Override
    public void onClick(View v) {
        // The adapter and the popup menu were both given this fragment as listener, so row, action
        // bar and menu taps are all told apart here by id. Row branches read their meet or command
        // from the clicked view's tag.
        final int id = v.getId();
        if (R.id.meet_list_item_root_layout == id) {
            Board meet = (Board)v.getTag();
            showMeetMenu(meet);
        } else if (R.id.btn_action == id) {
            MeetCommand tag = (MeetViewHolder.MeetCommand) v.getTag();
            if (tag != null) {
                handleItemAction(tag);
            }
        } else if (R.id.tv_play == id || R.id.iv_play == id) {
            MeetCommand tag = (MeetViewHolder.MeetCommand) v.getTag();
            if (tag != null) {
                openRecording(tag);
            }
        } else if (R.id.btn_reject == id) {
            Board meet = (Board) v.getTag();
            // The leave message is addressed to the binder owner: by email when the owner has one,
            // otherwise by user id. With no owner, the invitees stay empty.
            InviteesVO invitees = new InviteesVO();
            Member host = meet.getBinder().getOwner();
            if (host != null) {
                if (!TextUtils.isEmpty(host.getEmail())) {
                    List<String> emails = new ArrayList<>();
                    String email = host.getEmail();
                    emails.add(email);
                    invitees.setEmails(emails);
                } else {
                    List<String> userIds = new ArrayList<>();
                    userIds.add(host.getUserId());
                    invitees.setUserIds(userIds);
                }
            }
            if (presenter != null) {
                presenter.sendLeaveMessage(meet, invitees);
            }
        } else if (R.id.btn_right_image == id) {
            // Built on first use, with the Meet Now and Schedule options driven by feature flags.
            if (popupWindow == null) {
                popupWindow = KeyboardUtils.createMoreMenu(getActivity(), FeatureFlags.getInstance().showMeetNow(),
                        FeatureFlags.getInstance().showScheduleMeet(), true,
                        this);
            }
            if (popupWindow != null) {
                // Dims the window to half alpha while the menu is shown.
                KeyboardUtils.setBackgroundAlpha(getActivity(), 0.5f);
                popupWindow.showAsDropDown(v);
            }
        } else if(R.id.item_meet_now == id) {
            // Each menu choice closes the popup before opening its screen.
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            openMeetNow();
        } else if(R.id.item_schedule_meet == id) {
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            openScheduleMeet();
        } else if(R.id.item_join_meet == id) {
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            openJoinMeet();
        } else if (id == R.id.btn_left_text) {
            getActivity().finish();
        }
    }

    public void showMeetMenu(Board meet) {
        BinderUtils.openMeetDetails(getActivity(), this, meet);
    }

    @Override
    public void startCall(Member peer) {
        Bundle args = new Bundle();
        args.putParcelable("call_peer_user", new UserImpl(peer));
        ActivityNavigator.navigateToLiveMeet(getContext(), null, args) ;
    }

    @Override
    public void showNetworkError() {
        ActivityUtils.showNetworkError(getContext());
    }

    /**
     * Join and Meet Now open the same join screen for a result and differ only in the meet type
     * argument: 2 for join, 1 for meet now.
     */
    private void openJoinMeet() {
        Bundle bundle = new Bundle();
        bundle.putInt(MeetJoinFragment.ARG_MEET_TYPE, 2);
        ActivityUtils.openFragmentForResult(getActivity(), ActivityNavigator.getActivityClass(8), MeetJoinFragment.class.getName(), bundle, MeetJoinFragment.TAG);
    }

    private void openScheduleMeet() {
        Bundle bundle = new Bundle();
        // The schedule screen starts at the date selected in the presenter, or at the current time
        // when there is no presenter.
        bundle.putLong("schedule_time", getSelectedDate().getTime());
        ActivityUtils.openFragment(getActivity(), ActivityNavigator.getActivityClass(8), MeetScheduleFragment.class.getName(), bundle);
    }

    private void openMeetNow() {
        Bundle bundle = new Bundle();
        bundle.putInt(MeetJoinFragment.ARG_MEET_TYPE, 1);
        ActivityUtils.openFragmentForResult(getActivity(), ActivityNavigator.getActivityClass(8), MeetJoinFragment.class.getName(), bundle, MeetJoinFragment.TAG);
    }

    private void handleItemAction(MeetCommand tag) {
        if (tag != null) {
            // Command types: 0 joins through the presenter; 1 starts or joins a call when the meet
            // has the call flag and otherwise opens it in the calendar; 2 only hides the keyboard.
            // Any other value is ignored.
            switch (tag.type) {
                case 0:
                    if (presenter != null) {
                        presenter.joinMeet(tag.meet);
                    }
                    break;

                case 1:
                    final Board userBinder = tag.meet;
                    if (userBinder != null) {
                        if (userBinder.hasCallFlag()) {
                            startOrJoinCall(userBinder);
                        } else {
                            BinderUtils.openMeetCalendar(getActivity(), tag.meet);
                        }
                    }
                    break;

                case 2:
                    ActivityUtils.hideKeyboard();
                    break;

                default:
                    break;
            }
        }
    }

    private void openRecording(MeetCommand tag) {
        // Opens the meet's recording URL, and does nothing when the meet, its record or the URL is
        // missing or empty.
        if (tag != null && tag.meet != null) {
            Resource rec = tag.meet.getMeetRecord();
            if (rec != null) {
                String uri = rec.getUrl();
                if (!TextUtils.isEmpty(uri)) {
                    ActivityUtils.openUrl(BinderAppDelegate.getContext(), uri);
                }
            }
        }
    }

    @Override
    public Date getSelectedDate() {
        return presenter != null ? presenter.getSelectedDate() : new Date();
    }

    @Override
    public void startSessionCall(String sessionKey) {
        Bundle args = new Bundle();
        // Opens the live meet screen with an empty argument bundle.
        ActivityNavigator.navigateToLiveMeetWithBundle(getContext(), args);
    }

    @Override
    public void showLeaveMessage(InviteesVO invitees) {
        String message = getActivity().getString(R.string.do_you_want_to_leave_a_message_for_the_host);
        MainActivity.createInviteConfirmDialog(getActivity(), message, invitees);
    }

    /**
     * Clears both touch sources, so neither side forwards selections until the user touches one
     * again, and clears the presenter's selection.
     */
    public void clearScrollFlags() {
        meetListTouched = false;
        calendarTouched = false;

        if (presenter != null) {
            presenter.clearSelection();
        }
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Cells are sized from the computed column width and item height, so the visible columns
        // fill the calendar. A tap marks the calendar as the touch source and scrolls to that
        // cell; the selection is reported separately through onItemSelected.
        View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.mx_calendar_list_item_2, parent, false);
        return new CalendarDayViewHolder(getActivity(), itemView, getCalendarItemWidth(), getCalendarItemHeight(), new CalendarDayViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (calendarView != null) {
                    meetListTouched = false;
                    calendarTouched = true;

                    calendarView.smoothScrollToPosition(position);
                }
            }
        });
    }

    @Override
    public void onItemSelected(int position) {
        if (presenter != null) {
            // Only user-driven calendar changes are forwarded. When the presenter scrolls the
            // calendar after a list scroll, calendarTouched is false and the change is dropped.
            if (calendarTouched) {
                Log.d(TAG, "onItemSelect position = " + position);
                presenter.selectCalendarItem(position, calendarTouched);
            }
        }
    }

    @Override
    public void onCalendarTouch(View v, MotionEvent event) {
        meetListTouched = false;
        calendarTouched = true;
    }

    @Override
    public void scrollToMeetPosition(int position) {
        if (meetListView != null) {
            // Requests that arrive before the list's first layout after showMeetList are dropped,
            // so they cannot override the initial position.
            if (meetListLaidOut) {
                Log.d(TAG, "scrollToMeetPosition position = " + position);
                ((LinearLayoutManager) meetListView.getLayoutManager()).scrollToPositionWithOffset(position,0);
            }
        }
    }

    public void onHeaderSelect(int position) {
        if (presenter != null) {
            // Mirrors onItemSelected: header changes reach the presenter only when the list was
            // the last thing touched.
            if (meetListTouched) {
                Log.d(TAG, "onHeaderSelect position = " + position);
                presenter.selectMeetHeader(position, meetListTouched);
            }
        }
    }

    @Override
    public void scrollToCalendarPosition(int position) {
        if (calendarView != null) {
            // Dropped until the calendar's layout listener has run after showCalendarDays.
            if (calendarLaidOut) {
                Log.d(TAG, "scrollToCalendarPosition position = " + position);
                calendarView.scrollToPosition(position);
            }
        }
    }

    @Override
    public void smoothScrollToCalendarPosition(int position) {
        if (calendarView != null) {
            if (calendarLaidOut) {
                Log.d(TAG, "smoothScrollToPosition position = " + position);
                calendarView.smoothScrollToPosition(position);
            }
        }
    }

    @Override
    public void setTitle(String title) {
        if (actionBarView != null) {
            actionBarView.setTitle(title);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.d(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.d(TAG, "onDetach");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 133 with RESULT_OK is handled. With the join flag set, a meet that has the
        // call flag goes through startOrJoinCall and any other meet is opened; without the flag,
        // the presenter joins it.
        if (requestCode == 133) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                boolean isJoinMeet = data.getBooleanExtra("join_meer_flag", false);
                if (presenter != null) {
                    UserBinderVO userBinderVO = Parcels.unwrap(bundle.getParcelable("arg_meet_from_calendar"));
                    if (userBinderVO != null) {
                        if (isJoinMeet) {
                            Board userBinder = userBinderVO.toEntity();
                            if (userBinder.hasCallFlag()) {
                                startOrJoinCall(userBinder);
                            } else {
                                presenter.openMeet(userBinderVO.toEntity());
                            }
                        } else {
                            presenter.joinMeet(userBinderVO.toEntity());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void showStarting() {
        ProgressHud.show(getActivity(), BinderAppDelegate.getBrandedString(R.string.Starting));
    }

    @Override
    public void showConnecting() {
        ProgressHud.show(getActivity(), BinderAppDelegate.getBrandedString(R.string.Connecting));
    }

    /**
     * Shows the empty view while the adapter has no items and hides it otherwise.
     */
    private void updateEmptyView() {
        if (emptyView != null && meetAdapter != null) {
            boolean emptyViewVisible = meetAdapter.isEmpty();
            emptyView.setVisibility(emptyViewVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void startOrJoinCall(final Board userBinder) {
        // While a system phone call is active, a microphone alert is shown and the presenter is
        // not asked to start the call.
        if (KeyboardUtils.isPhoneCallActive(BinderAppDelegate.getContext())) {
            Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
            MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(),
                    BinderAppDelegate.getBrandedString(R.string.Unable_to_access_microphone), null);
        } else {
            presenter.startCall(userBinder);
        }
    }

    @Override
    public void startMeetCall(Board userBinder) {
        // Uses the binder owner as the call peer and passes the meet to the live meet screen; a
        // null board is ignored.
        if (userBinder != null) {
            Bundle args = new Bundle();
            User peer = new UserImpl(userBinder.getOwner());
            args.putParcelable("call_peer_user", peer);

            ActivityNavigator.navigateToLiveMeet(this.getContext(),
                    new MeetImpl(userBinder), args);
        }
    }
}

/*
 * Runs the guest side of a meet waiting room, showing either a name form or a waiting or
 * host-unavailable panel. The screen it opens in is chosen from its arguments. It acts as the view
 * for WaitingRoomPresenterImpl. Pressing enter calls checkJoin, and the presenter's answer leads
 * to joinWithMeetKey or joinWithName, which report back through onHostNotified, onApproved,
 * onJoinSuccess or an error callback. It is also the single timeout listener of
 * WaitingRoomManager, whose one-minute timer and the presenter's denial both end in onTimeout. The
 * joinState field is shared with the action bar listener, which picks its buttons from it.
 */
package com.belrazo.binder.ui.meet.waitingroom;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.floating.MeetFloatingManager;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.widget.ActionBarView;

import org.parceler.Parcels;

/**
 * Receives name edits as a TextWatcher and clicks from both the enter button and the action bar.
 * The presenter reaches it through WaitingRoomView, and the manager's join timer reaches it
 * through WaitingRoomTimeoutListener.
 */
public class WaitingRoomFragment extends BaseFragment2
        implements TextWatcher, View.OnClickListener, ActionBarListenerProvider,
        WaitingRoomManager.WaitingRoomTimeoutListener, WaitingRoomView {

    private LinearLayout joinLayout;
    private LinearLayout waitingLayout;
    private Bundle arguments;
    private EditText nameEdit;
    private Button enterButton;
    /**
     * Besides choosing the panel, the value is read when the action bar is configured: 3 hides the
     * right flipper and titles the bar Join, while 2 swaps in a Close button. onHostNotified later
     * moves the form state to 1.
     */
    private int joinState;//1 waiting. 2.timeout. 3.join page.
    private BinderObjectVO binderObjectVO;
    private TextView joinStatusView;
    private ImageView statusImage;
    private TextView titleView;
    private TextView waitTextView;
    private WaitingRoomPresenter presenter;
    private ActionBarView actionBar;
    /**
     * onApproved joins only when this is non-empty, so a waiting screen opened without a session
     * code never joins by itself on approval.
     */
    private String sessionCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_anonymous_waiting_room, container, false);
        // The presenter is created here so that it exists before onViewCreated binds it and
        // attaches this fragment to it.
        presenter = new WaitingRoomPresenterImpl();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The same bundle is later handed to WaitingRoomManager on minimize, so values written
        // into it travel to the reopened fragment.
        arguments = getArguments();
        joinLayout = (LinearLayout) rootView.findViewById(R.id.anonymous_join_layout);
        waitingLayout = (LinearLayout) rootView.findViewById(R.id.waiting_layout);
        titleView = (TextView) rootView.findViewById(R.id.waiting_room_title);
        nameEdit = (EditText) rootView.findViewById(R.id.et_name);
        nameEdit.addTextChangedListener(this);
        enterButton = (Button) rootView.findViewById(R.id.btn_enter);
        enterButton.setOnClickListener(this);

        joinStatusView = (TextView) rootView.findViewById(R.id.tx_join_status);
        statusImage = (ImageView) rootView.findViewById(R.id.status_img);
        waitTextView = (TextView) rootView.findViewById(R.id.tx_wait);
        // The manager keeps only one listener, so the most recently created fragment replaces any
        // earlier one.
        WaitingRoomManager.getInstance().setTimeoutListener(this);
        // The VO is stored Parceler-wrapped under "BinderObjectVO", as when the minimized overlay
        // reopens this fragment with the bundle filled in at minimize time.
        binderObjectVO = Parcels.unwrap(super.getArguments().getParcelable("BinderObjectVO"));
        sessionCode = arguments.getString("sessioncode");
        // The checks run in order, so a bundle holding both a VO and a session code opens the
        // waiting panel (state 1), not the name form. With none of the three cases matching,
        // joinState stays 0 and neither panel's visibility is changed.
        if (binderObjectVO != null) {
            joinState = 1;
            if (actionBar != null) {
                actionBar.showRightFlipper();
            }
            waitingLayout.setVisibility(View.VISIBLE);
            joinLayout.setVisibility(View.GONE);
            joinStatusView.setText(String.format(BinderAppDelegate.getBrandedString(R.string.x_has_been_notified),
                    binderObjectVO.toEntity().getOwner().getDisplayName()));
            // If a timer is already pending, this call does nothing, so reopening from the overlay
            // keeps the original deadline instead of restarting a full minute.
            WaitingRoomManager.getInstance().startJoinTimer();
        } else if (arguments != null && !TextUtils.isEmpty(sessionCode)) {
            joinState = 3;
            titleView.setText(arguments.getString("topic", ""));
            joinLayout.setVisibility(View.VISIBLE);
            waitingLayout.setVisibility(View.GONE);
        } else if (arguments != null && arguments.getInt("type", 1) == 2) {//timeout
            joinState = 2;
            waitingLayout.setVisibility(View.VISIBLE);
            joinLayout.setVisibility(View.GONE);
            // Renders the host-unavailable image at once. The owner-name texts are filled only
            // when a VO is known, which this branch does not have.
            onTimeout();
        }
        if (presenter != null) {
            // Binding comes before attachView. On the name-form path null is bound, and the
            // presenter's board manager is created later, in joinWithMeetKey.
            presenter.bindBinder(binderObjectVO == null ? null : binderObjectVO.toEntity());
            presenter.attachView(this);
        }

    }

    /**
     * Each call returns a new listener. Its configure stores the action bar for onTimeout and
     * onHostNotified, and picks the buttons from joinState as it is at configure time.
     */
    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                WaitingRoomFragment.this.actionBar = actionbar;
                actionbar.setLeftText(R.string.Cancel);
                if (joinState == 3) {
                    actionbar.hideRightFlipper();
                    actionbar.setTitle(R.string.Join);
                } else if (joinState == 2) {
                    actionbar.setTitle(R.string.waiting_room);
                    if (actionbar != null) {
                        actionbar.hideLeftSwitcher();
                        actionbar.setRightText(R.string.Close);
                    }
                } else {
                    actionbar.setTitle(R.string.waiting_room);
                }
                // Routes the action bar's button ids (btn_left_text, btn_right_image,
                // btn_right_text) into onClick below.
                actionbar.setOnClickListener(WaitingRoomFragment.this);
            }
        };
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Keeps the enter button enabled only while the name is non-empty, e.g. deleting the last
     * character disables it and typing one again enables it.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (TextUtils.isEmpty(s)) {
            enterButton.setEnabled(false);
        } else {
            if (!enterButton.isEnabled()) {
                enterButton.setEnabled(true);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_enter) {
            onEnterClicked();
        } else if (v.getId() == R.id.btn_left_text) {
            if (presenter != null) {
                presenter.leaveWaitingRoom();
            }
            WaitingRoomManager.getInstance().cancelJoinTimer();
            ActivityUtils.finishActivity(getActivity());
        } else if (v.getId() == R.id.btn_right_image) {
            if (binderObjectVO != null) {
                // Putting the VO back into the bundle makes the fragment reopened from the overlay
                // take the waiting-panel branch of onViewCreated.
                arguments.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
            }
            WaitingRoomManager.getInstance().showMinimized(arguments);
            if (joinState == 2) {

            }
            ActivityUtils.finishActivity(getActivity());
        } else if (v.getId() == R.id.btn_right_text) {
            ActivityUtils.finishActivity(getActivity());
            WaitingRoomManager.getInstance().cancelJoinTimer();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        KeyboardUtils.setupKeyboard(this);
    }

    /**
     * The presenter looks the meet up by this code and answers with onAwaitingApproval for a
     * personal room or onNeedGuestName otherwise.
     */
    private void onEnterClicked() {
        if (arguments != null && presenter != null) {
            String sessionCode = arguments.getString("sessioncode");
            presenter.checkJoin(sessionCode);
        }
    }

    /**
     * The overlay and the timer are cleared first so that neither outlives the move into the meet.
     * Audio and video default to off when the bundle lacks the flags.
     */
    @Override
    public void onJoinSuccess() {
        WaitingRoomManager.getInstance().hideMinimized();
        WaitingRoomManager.getInstance().cancelJoinTimer();
        if (arguments != null) {
            // apply the audio and video settings
            MeetManager.getInstance().setMediaFlags(arguments.getBoolean("isAudioOn", false), arguments.getBoolean("isVideoOn", false));
        }
        ActivityNavigator.navigateToLiveMeetWithBundle(BinderAppDelegate.getContext(), null);
        ActivityUtils.finishActivity(getActivity());
    }

    /**
     * Generic failure alert, used for join-by-name errors other than the max-participant codes.
     */
    @Override
    public void onJoinFailed() {
        //notify join failed.
        MXAlertDialog.showAlert(BinderAppDelegate.getContext(), BinderAppDelegate.getBrandedString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again), R.string.OK, null);
    }

    /**
     * Releasing drops the presenter's board subscription and its event-bus registration.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MeetFloatingManager.getInstance().stop();
    }

    /**
     * Reached from the manager's timer, from onDenied and from the timeout branch of
     * onViewCreated. It turns the bar into a single Close button, leaves the waiting room and
     * shows the host-unavailable image and texts.
     */
    @Override
    public void onTimeout() {
        if (actionBar != null) {
            actionBar.hideLeftSwitcher();
            actionBar.setRightText(R.string.Close);
        }
        if (presenter != null) {
            presenter.leaveWaitingRoom();
        }
        statusImage.setImageResource(R.drawable.host_not_available);
        if (binderObjectVO != null) {
            waitTextView.setText(String.format(BinderAppDelegate.getBrandedString(R.string.host_not_available),
                    binderObjectVO.toEntity().getOwner().getDisplayName()));
            joinStatusView.setText(String.format(BinderAppDelegate.getBrandedString(R.string.x_may_be_busy_at_the_moment), binderObjectVO.toEntity().getOwner().getDisplayName()));
        }
    }

    /**
     * Called once when the presenter sees this user approved. It joins with the typed name if one
     * was entered, and otherwise by session code alone.
     */
    @Override
    public void onApproved() {
        if (presenter != null && !TextUtils.isEmpty(sessionCode)) {
            String name = nameEdit.getText().toString();
            if (TextUtils.isEmpty(name)) {
                presenter.joinWithoutName(sessionCode);
            } else {
                presenter.joinWithName(name, sessionCode);
            }
        }
    }

    /**
     * Only the codes listed here map to a message. Any other code, e.g. 500, shows no dialog
     * unless it is 413 or 130, which get their own max-participant alert below.
     */
    @Override
    public void onJoinError(int errCode, String msg) {
        String tips = null;
        if (errCode == 404 || errCode == 406) {
            tips = BinderAppDelegate.getBrandedString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again);
        } else if (errCode == 60010) {
            tips = BinderAppDelegate.getBrandedString(R.string.The_Meet_has_not_started);
        } else if (errCode == 60020) {
            tips = BinderAppDelegate.getBrandedString(R.string.Meet_ended);
        } else if (errCode == 3000) {
            tips = BinderAppDelegate.getBrandedString(R.string.There_is_a_problem_connecting_to_the_network_Please_check_your_network_connectivity_and_try_again);
        } else if (errCode == 403) {
            tips = BinderAppDelegate.getBrandedString(R.string.meet_is_locked);
        }

        if (tips != null) {
            MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(), tips, null);
        }

        if (errCode == 413 || errCode == 130) { //Reach max viewer
            MXAlertDialog.showAlert(getActivity(), BinderAppDelegate.getBrandedString(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo), R.string.OK, null);
        }
    }

    /**
     * Personal-room path: the typed name, possibly empty, becomes the waiting entry's name if the
     * presenter creates one.
     */
    @Override
    public void onAwaitingApproval(final String meetKey, final Board2 binderObject) {
        if (presenter != null) {
            presenter.joinWithMeetKey(meetKey, binderObject, nameEdit.getText().toString());
        }
    }

    /**
     * The meet key is passed where joinWithName expects a session code, and the current text is
     * sent even when empty.
     */
    @Override
    public void onNeedGuestName(String meetKey) {
        if (presenter != null) {
            String name = nameEdit.getText().toString();
            presenter.joinWithName(name, meetKey);
        }
    }

    /**
     * Switches the name form into the waiting panel once the presenter has created this user's
     * waiting entry, starting the same one-minute timer as a directly opened waiting screen.
     */
    @Override
    public void onHostNotified(Board2 binderObject, String meetKek) {
        joinState = 1;
        // A VO that already came in through the arguments is kept, and one is built from the board
        // only on the name-form path.
        if (binderObjectVO == null) {
            binderObjectVO = new BinderObjectVO();
            binderObjectVO.fromEntity(binderObject);
        }
        WaitingRoomManager.getInstance().startJoinTimer();
        if (actionBar != null) {
            actionBar.showRightFlipper();
        }
        waitingLayout.setVisibility(View.VISIBLE);
        joinStatusView.setText(String.format(BinderAppDelegate.getBrandedString(R.string.x_has_been_notified), binderObjectVO.toEntity().getOwner().getDisplayName()));
        joinLayout.setVisibility(View.GONE);
    }


    /**
     * A denial is shown exactly like a timeout, including leaving the waiting room.
     */
    @Override
    public void onDenied() {
        //notify host is busy.
        onTimeout();
    }
}

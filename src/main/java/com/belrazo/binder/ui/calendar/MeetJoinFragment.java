/*
 * Runs a screen that either starts a new meet (meet type 1) or joins an existing one (any other
 * type) by ID, meet link or personal room URL. onCreate reads the arguments and builds the invitee
 * controller and the presenter. onViewCreated binds the views, shows or hides them for the chosen
 * mode, and attaches the fragment to the presenter as its view. The Start, Join and keyboard Done
 * actions pass through a meet-in-progress check and a microphone/camera permission check before
 * calling the presenter. The presenter reports back through the CalendarMeetView callbacks, which
 * show progress or errors, or navigate to the live meet or the waiting room and close the screen.
 */
package com.belrazo.binder.ui.calendar;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.branding.widget.BrandingStateButton;
import com.belrazo.binder.ui.call.AudioCallStarter.CallConfig;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.waitingroom.WaitingRoomFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.ObjectItemVO;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

/**
 * Serves as the click listener for the action bar buttons and the join button, the editor-action
 * listener for the meet ID field, the member listener for the invitee controller, and the view the
 * presenter reports to.
 */
public class MeetJoinFragment extends BaseFragment2 implements View.OnClickListener,
        TextView.OnEditorActionListener, ActionBarListenerProvider,
        MemberListController.MemberActionListener, CalendarMeetView {
    public static String TAG = "MeetJoinFragment";
    /**
     * An Integer argument that onCreate requires; the value 1 selects start mode, and any other
     * value selects join mode.
     */
    public static String ARG_MEET_TYPE = "arg_meet_type";
    /**
     * When false, the meet ID field is hidden and joinByMeetId takes the ID from ARG_JOIN_MEET_ID
     * instead of from the input.
     */
    public static String ARG_MEET_ID_EDIT_ENABLE = "arg_meet_id_edit_enable";
    public static String ARG_JOIN_MEET_ID = "arg_join_meet_id";

    protected LinearLayout membersLayout;
    private RelativeLayout personalMeetUrlLayout;

    private SwitchCompat videoSwitch;
    private SwitchCompat audioSwitch;
    private SwitchCompat personalMeetSwitch;
    private LinearLayout autoRecordLayout;
    private SwitchCompat autoRecordSwitch;

    private EditText meetIdEdit;
    private EditText agendaEdit;

    private MeetJoinPresenter presenter;
    private MemberListController inviteeController;

    private BrandingStateButton joinButton;
    private String defaultTopic;

    private ActionBarView actionBar;
    private TextView personalMeetUrlView;

    /**
     * Holds the "arg_start_meet_from" argument, or 0 when that argument is absent.
     */
    private int meetStartSource = 0;

    /**
     * Attached to the meet ID field only in join mode. After every change it reformats the text
     * with BinderUtils.formatPhoneInput. A single-character delete that removes only a space also
     * removes the neighbouring character.
     */
    private TextWatcher meetIdWatcher = new TextWatcher() {
        // These fields carry what beforeTextChanged saw over to afterTextChanged for the same
        // edit.
        public boolean spaceDeletePending;
        public int spacePosition;
        public boolean cursorAfterSpace;
        // Guards against re-entry, because the delete and reformat in afterTextChanged change the
        // Editable and so fire this watcher again.
        private boolean editing;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Turns the action bar's right button on only while the field has text. actionBar
            // stays null until the action bar listener's configure has run.
            if (actionBar != null) {
                if (TextUtils.isEmpty(s)) {
                    actionBar.setRightButtonEnabled(false);
                } else {
                    actionBar.setRightButtonEnabled(true);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Skips the edits that afterTextChanged makes itself, so they cannot overwrite the
            // pending-delete state.
            if (!editing) {
                int selStart = Selection.getSelectionStart(s);
                int selEnd = Selection.getSelectionEnd(s);
                // For example, with "12 34" and a backspace on index 2, count is 1, after is 0,
                // the character is a space and the cursor is collapsed, so spacePosition becomes
                // 2.
                if (s.length() > 1 // Can delete another character
                        && count == 1 // Deleting only one character
                        && after == 0 // Nothing is inserted
                        && s.charAt(start) == ' ' // Deleting a space
                        && selStart == selEnd) { // Not selecting text
                    spaceDeletePending = true;
                    spacePosition = start;
                    // If cursor is right after space
                    if (selStart == start + 1) {
                        cursorAfterSpace = true;
                    } else {
                        cursorAfterSpace = false;
                    }
                }
                else {
                    // Any other kind of change clears the flag, so an old position is never
                    // applied to a later edit.
                    spaceDeletePending = false;
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!editing) {
                // Set before changing s, because each change re-enters the watcher.
                editing = true;
                if (spaceDeletePending) {
                    // A space at index 0 triggers no extra deletion in either direction.
                    if (spacePosition > 0) {
                        // The space is already gone, so the character before it is still at
                        // spacePosition - 1 and the one after it has moved to spacePosition. For
                        // "12 34": a backspace yields "134", and a forward delete yields "124".
                        if (cursorAfterSpace) {
                            if (spacePosition-1 < s.length()) { // make sure the position is still inside the text
                                s.delete(spacePosition-1, spacePosition);
                            }
                        }
                        else {
                            if (spacePosition < s.length()) { // make sure the position is still inside the text
                                s.delete(spacePosition, spacePosition+1);
                            }
                        }
                    }
                }
                // Runs after every change, whether or not a space deletion was pending.
                BinderUtils.formatPhoneInput(s);
                editing = false;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        meetType = (Integer) getArguments().get(ARG_MEET_TYPE);
        meetIdEditEnabled = getArguments().getBoolean(ARG_MEET_ID_EDIT_ENABLE, true);
        List<ObjectItemVO> argInvitees = null;
        if (getArguments().containsKey("invitees")) {
            // Stays null when the arguments carry no "invitees" key, and the null is still passed
            // to loadInvitees.
            argInvitees = (List<ObjectItemVO>) Parcels.unwrap(getArguments().getParcelable("invitees"));
        }

        if (getArguments().containsKey("arg_start_meet_from")) {
            meetStartSource = getArguments().getInt("arg_start_meet_from");
        }

        // Created before any view exists; its container is set in onViewCreated.
        inviteeController = new MemberListController(getActivity(), 0, true, this);
        presenter = new CalendarMeetPresenter();
        presenter.loadInvitees(argInvitees);
    }

    /**
     * Overwritten from the arguments in onCreate; these defaults apply only to fields read before
     * that.
     */
    public int meetType = 1;
    public boolean meetIdEditEnabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_join_meet, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        agendaEdit = (EditText) view.findViewById(R.id.tv_agenda);
        membersLayout = (LinearLayout) view.findViewById(R.id.layout_members);
        videoSwitch = (SwitchCompat) view.findViewById(R.id.switch_video_on);
        audioSwitch = (SwitchCompat) view.findViewById(R.id.switch_audio_on);

        // Read only once. The switch listener uses this snapshot, so the tip is still offered
        // after onAgendaLoaded has filled in the URL.
        final String roomUrl = MyProfileInteractorImpl.getInstance().getPersonalRoomUrl();
        personalMeetUrlLayout = (RelativeLayout) view.findViewById(R.id.personal_meet_url_layout);
        personalMeetSwitch = (SwitchCompat) view.findViewById(R.id.switch_personal_meet_on);
        // Switching on replaces the topic with the personal room name only while the field still
        // shows the default topic or is empty. Switching off restores defaultTopic only while the
        // field still shows the personal room name or is empty. Text the user typed is never
        // overwritten.
        personalMeetSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (personalMeetSwitch.isChecked()) {
                    if (TextUtils.isEmpty(roomUrl) && presenter != null) {
                        presenter.showPersonalMeetTip(BinderAppDelegate.getFormattedString(
                                R.string.x_personal_meet_room, MyProfileInteractorImpl.getInstance().getCurrentUser().getDisplayName()));
                    }
                    // meetIdEdit is bound further down this method, hence the null check.
                    if (meetIdEdit != null && (meetIdEdit.getText().toString().equals(defaultTopic)
                            || TextUtils.isEmpty(meetIdEdit.getText().toString()))) {
                        meetIdEdit.setText(BinderAppDelegate.getFormattedString(
                                R.string.x_personal_meet_room, MyProfileInteractorImpl.getInstance().getCurrentUser().getDisplayName()));
                    }
                } else {
                    if (meetIdEdit != null && (meetIdEdit.getText().toString().equals(BinderAppDelegate.getFormattedString(
                            R.string.x_personal_meet_room, MyProfileInteractorImpl.getInstance().getCurrentUser().getDisplayName()))
                            || TextUtils.isEmpty(meetIdEdit.getText().toString()))) {
                        meetIdEdit.setText(defaultTopic);
                    }
                }
            }
        });
        personalMeetUrlView = (TextView) view.findViewById(R.id.tv_personal_meet_url);
        if (!TextUtils.isEmpty(roomUrl)) {
            personalMeetUrlView.setText(roomUrl);
        }

        autoRecordLayout = (LinearLayout)view.findViewById(R.id.layout_auto_record);
        autoRecordSwitch = (SwitchCompat) view.findViewById(R.id.switch_auto_record);
        meetIdEdit = (EditText) rootView.findViewById(R.id.et_meet_number);
        meetIdEdit.setOnEditorActionListener(this);
        joinButton = (BrandingStateButton) rootView.findViewById(R.id.btn_join);
        joinButton.setOnClickListener(this);
        joinButton.refresh();
        // In start mode the topic defaults to the formatted "_Meet" string with the user's name,
        // or to the chat title when a "UserBinderVO" argument is present.
        if (meetType == 1) {
            joinButton.setVisibility(View.GONE);
            defaultTopic = BinderAppDelegate.getFormattedString(R.string._Meet, MyProfileInteractorImpl.getInstance().getCurrentUser().getDisplayName());
            Board userBinder = getUserBinder();
            if (userBinder != null) {
                defaultTopic = BinderUtils.getChatDisplayTitle(userBinder);
            }
            meetIdEdit.setText(defaultTopic);
            meetIdEdit.setHint(getString(R.string.Meet_Topic));
            membersLayout.setVisibility(View.VISIBLE);
            if (FeatureFlags.getInstance().isEnabled(R.bool.enable_pmr)) {
                personalMeetUrlLayout.setVisibility(View.VISIBLE);
            } else {
                personalMeetUrlLayout.setVisibility(View.GONE);
            }
        } else {
            // The formatting watcher is attached only in join mode. onDestroyView removes it in
            // both modes.
            joinButton.setVisibility(View.VISIBLE);
            meetIdEdit.addTextChangedListener(meetIdWatcher);
            if (FeatureFlags.getInstance().isEnabled(R.bool.enable_pmr)) {
                meetIdEdit.setHint(getString(R.string.enter_meet_id_or_personal_meet_url));
            } else {
                meetIdEdit.setHint(getString(R.string.Enter_Meet_ID));
            }
            membersLayout.setVisibility(View.GONE);
            personalMeetUrlLayout.setVisibility(View.GONE);
            autoRecordLayout.setVisibility(View.GONE);
            agendaEdit.setVisibility(View.GONE);
        }

        // Hidden when the caller supplies the meet ID in the arguments.
        if (meetIdEditEnabled) {
            meetIdEdit.setVisibility(View.VISIBLE);
        } else {
            meetIdEdit.setVisibility(View.GONE);
        }

        // This feature-flag class differs from the imported FeatureFlags used above. A switch
        // hidden here reads as off in isAudioOn, isVideoOn and isAutoRecordOn, even if it is
        // checked.
        if (!com.belrazo.binder.feature.FeatureFlags.isVideoEnabled()) {
            videoSwitch.setVisibility(View.GONE);
        }

        if (!com.belrazo.binder.feature.FeatureFlags.isAudioCallEnabled()) {
            audioSwitch.setVisibility(View.GONE);
        }

        if (!com.belrazo.binder.feature.FeatureFlags.isAutoRecordingEnabled()) {
            autoRecordSwitch.setVisibility(View.GONE);
        }

        inviteeController.setContainer(membersLayout);

        // Attached last, so that the invitee and agenda callbacks can reach fully bound views.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (meetIdEdit != null)
            meetIdEdit.removeTextChangedListener(meetIdWatcher);
        if (presenter != null) {
            presenter.detachView();
        }
    }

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
        if (meetIdEdit != null) {
            if (!TextUtils.isEmpty(meetIdEdit.getText().toString())) {
                actionBar.setRightButtonEnabled(true);
            }
        }
        // Shows the keyboard for the meet ID field after a 300 ms delay.
        ActivityUtils.showKeyboardDelayed(meetIdEdit, getActivity(), 300L);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.btn_right_text == id) {
            if (meetType == 1) {
                handleStart();
            } else {
                cancel();
            }
        } else if (R.id.btn_left_text == id) {
            cancel();
        } else if (R.id.btn_join == id) {
            handleJoin();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 104:
                // RECORD_AUDIO is always the first permission added, so index 0 is its result. For
                // example, with [RECORD_AUDIO, CAMERA] only the microphone result is checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    submitMeet();
                } else {
                    MXAlertDialog.showAlert(getActivity(), getResources().getString(
                            R.string.You_have_no_privilege_to_use_the_microphone),
                            R.string.OK, null);
                }
                break;
            case 110:
                // CAMERA is always added last, so the last result belongs to it. A denial here
                // shows no alert.
                if (grantResults.length > 0 && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {
                    submitMeet();
                }
                break;
        }
    }

    /**
     * Cancelling closes the screen: it hides the keyboard and finishes the activity.
     */
    private void cancel() {
        close();
    }

    @Override
    public void close() {
        ActivityUtils.hideKeyboard(getActivity(), meetIdEdit);
        ActivityUtils.finishActivity(getActivity());
    }

    @Override
    public void showInvitees(List<SortedContactItem<?>> invitees) {
        // Invitees are shown only in start mode, where the members layout is visible.
        if (meetType == 1) {
            inviteeController.setMembers(invitees, true);
        }
    }

    @Override
    public void onInviteesUpdated(List<SortedContactItem<?>> invitees) {
        if (meetType == 1 && inviteeController != null) {
            inviteeController.addInvitees(invitees);
        }
    }

    /**
     * Accepts three input forms: a meet link, a domain URL resolved to a personal room, or plain
     * text reduced to digits. When a permission request has been issued it returns at once, and
     * onRequestPermissionsResult resumes through submitMeet.
     */
    private void joinByMeetId() {
        if (requestPermissionsIfNeeded()) {
            return;
        }

        String strMeetId = "";
        if (meetIdEditEnabled) {
            String strInput = meetIdEdit.getText().toString();
            // For a meet link the ID is the last path segment. If parsing yields null, the ID
            // stays empty and is still passed on.
            if (BinderUtils.isMeetLink(strInput)) {
                Uri targetUri = Uri.parse(strInput);
                if (targetUri != null)
                    strMeetId = targetUri.getLastPathSegment();

                joinMeetWithId(strMeetId);
            } else if (BinderUtils.isDomainUrl(strInput)){
                // Resolve the room from the last two path segments of the URL
                Uri uri = Uri.parse(strInput);
                List<String> paths = uri.getPathSegments();
                int size = paths.size();
                // The lookup is asynchronous, and the meet ID comes from the second value of the
                // returned pair. This code needs at least two path segments.
                MyProfileInteractorImpl.getInstance().fetchPersonalRoom(paths.get(size - 2), paths.get(size - 1), new Callbacks.Callback() {
                    @Override
                    public void onCompleted(Object response) {
                        handleResponse((BinderService.StringPair) response);
                    }

                    public void handleResponse(BinderService.StringPair response) {
                        joinMeetWithId(response.second);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "fetchPersonalRoom: errorCode={}, message={}", errorCode, message);
                        // Re-enables the join button that handleJoin disabled, so the user can
                        // retry.
                        if (joinButton != null) {
                            joinButton.setClickable(true);
                        }
                        MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(), BinderAppDelegate.getBrandedString(
                                R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again), null);
                    }
                });
            } else {
                // Keeps only the digits, so for example "123 456 789" becomes "123456789".
                strMeetId = BinderUtils.getDigits(meetIdEdit.getText());

                joinMeetWithId(strMeetId);
            }
        } else {
            // With the ID field hidden, the ID comes from the arguments; this branch also runs the
            // permission check first.
            strMeetId = getArguments().getString(ARG_JOIN_MEET_ID);
            joinMeetWithId(strMeetId);
        }
    }

    private void joinMeetWithId(String strMeetId) {
        // If the ID matches the session key of the user's own personal room, the personal meet is
        // started instead of joined. The session key is dereferenced without a null check.
        Board room = MyProfileInteractorImpl.getInstance().getPersonalRoom();
        if (room != null && room.getMeetSessionKey().equals(strMeetId)) {
            startPersonalMeet();
        } else if (presenter != null) {
            presenter.joinMeet(strMeetId);
        }
    }

    /**
     * The topic is the typed text, or defaultTopic when the field is empty. A checked personal
     * meet switch overrides both with the personal room name. The keyboard is hidden before the
     * presenter is called.
     */
    private void startMeet() {
        if (requestPermissionsIfNeeded()) {
            return;
        }

        String strMeetTopic = meetIdEdit.getText().toString();
        if (org.apache.commons.lang3.StringUtils.isEmpty(strMeetTopic)) {
            strMeetTopic = defaultTopic;
        }
        boolean enablePersonalRoom = false;
        if (personalMeetSwitch != null) {
            enablePersonalRoom = personalMeetSwitch.isChecked();
            if (enablePersonalRoom) {
                strMeetTopic = BinderAppDelegate.getFormattedString(R.string.x_personal_meet_room,
                        MyProfileInteractorImpl.getInstance().getCurrentUser().getDisplayName());
            }
        }
        ActivityUtils.hideKeyboard(getActivity(), meetIdEdit);
        if (presenter != null && inviteeController != null) {
            CallConfig config = new CallConfig();
            config.audioOn = isAudioOn();
            config.videoOn = isVideoOn();
            config.autoRecord = isAutoRecordOn();
            // The agenda text is read even in join mode, where its field is hidden.
            presenter.startMeet(strMeetTopic, getUserBinder(), agendaEdit.getText().toString(), enablePersonalRoom, config,
                    inviteeController.getMembers());
        }
    }

    /**
     * Always passes personalMeet as true with the fixed personal room topic, whatever the user
     * typed.
     */
    private void startPersonalMeet() {
        if (requestPermissionsIfNeeded()) {
            return;
        }

        String strMeetTopic = BinderAppDelegate.getFormattedString(R.string.x_personal_meet_room,
                MyProfileInteractorImpl.getInstance().getCurrentUser().getDisplayName());
        if (presenter != null && inviteeController != null) {
            CallConfig config = new CallConfig();
            config.audioOn = isAudioOn();
            config.videoOn = isVideoOn();
            config.autoRecord = isAutoRecordOn();
            presenter.startMeet(strMeetTopic, getUserBinder(), agendaEdit.getText().toString(), true, config,
                    inviteeController.getMembers());
        }
    }

    private Board getUserBinder() {
        // Unwraps the "UserBinderVO" argument into a new Board on every call, and returns null
        // when the argument is absent.
        Board binder = null;
        if (getArguments() != null && getArguments().containsKey("UserBinderVO")) {
            UserBinderVO b = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            binder = b.toEntity();
        }
        return binder;
    }

    @Override
    public void onMeetCreated() {
        boolean isVideoOn = isVideoOn();
        boolean isAudioOn = isAudioOn();
        MeetManager.getInstance().setMediaFlags(isAudioOn, isVideoOn);
        ActivityNavigator.navigateToLiveMeetWithBundle(BinderAppDelegate.getContext(), null);
    }

    @Override
    public void onCallStarted(Contact peer) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("call_peer_user", new UserImpl(peer));
        ActivityNavigator.navigateToLiveMeet(getContext(), null, bundle);
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                // Keeps the action bar, because the meet ID watcher and onResume toggle its right
                // button.
                actionBar = actionbar;
                if (meetType == 1) {
                    actionbar.setTitle(R.string.Meet_Now);
                    actionbar.setRightText(R.string.Start);
                    actionbar.setLeftText(R.string.Cancel);
                } else {
                    actionbar.setTitle(R.string.Meet);
                    actionbar.setRightText(R.string.Cancel);
                }
            }
        };
    }

    private void submitMeet() {
        // Called for the keyboard Done action and after a permission grant. Unlike handleStart and
        // handleJoin, it neither checks for a meet in progress nor disables the join button.
        if (meetType == 1)
            startMeet();
        else
            joinByMeetId();
    }

    private void handleStart() {
        // Refuses to start a meet while another one is in progress.
        if (MeetManager.isMeetInProgress()) {
            showUnableDialog(false);
        } else {
            startMeet();
        }
    }

    private void handleJoin() {
        if (MeetManager.isMeetInProgress()) {
            showUnableDialog(true);
        } else {
            if (joinButton != null) {
                // Disabled to block repeated taps. showError, showErrorDialog and the personal
                // room lookup error turn it back on.
                joinButton.setClickable(false);
            }
            joinByMeetId();
        }
    }

    private void showUnableDialog(boolean join) {
        // The join flag picks which of the two messages is shown.
        MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(),
                BinderAppDelegate.getBrandedString(join ? R.string.Msg_Unable_Join_Meet : R.string.Msg_Unable_Start_Meet),
                null);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action submits. Other actions return false, so the default handling still
        // runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitMeet();
            return true;
        }
        return false;
    }

    @Override
    public void onMemberClicked(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt("invite_type", 20);
        ActivityUtils.startActivity(getActivity(), ActivityNavigator.getActivityClass(3), bundle);
    }

    @Override
    public void onMemberRemoved(SortedContactItem<?> contact) {
    }

    @Override
    public void showProgress() {
        ProgressHud.show(getActivity(), BinderAppDelegate.getBrandedString(R.string.Starting));
    }

    @Override
    public void showConnecting() {
        ProgressHud.show(getActivity(), BinderAppDelegate.getBrandedString(R.string.Connecting));
    }

    @Override
    public void showNetworkError() {
       MXAlertDialog.showMessageAlert(getContext(),
               getString(R.string.There_is_a_problem_connecting_to_the_network_Please_check_your_network_connectivity_and_try_again), null);
    }

    @Override
    public void onMeetJoined() {
        onMeetCreated();
        close();
    }

    @Override
    public void showError(final int errCode, final String errMsg) {
        if (joinButton != null) {
            joinButton.setClickable(true);
        }

        String tips = null;
        if (errCode == 404) {
            tips =  BinderAppDelegate.getBrandedString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again);
        } else if (errCode == 60010) {
            tips =  BinderAppDelegate.getBrandedString(R.string.The_Meet_has_not_started);
        } else if (errCode == 60020) {
            tips =  BinderAppDelegate.getBrandedString(R.string.Meet_ended);
        } else if (errCode == 3000) {
            tips =  BinderAppDelegate.getBrandedString(R.string.There_is_a_problem_connecting_to_the_network_Please_check_your_network_connectivity_and_try_again);
        } else if (errCode == 403) {
            tips =  BinderAppDelegate.getBrandedString(R.string.meet_is_locked);
        }
        if (tips != null) {
            MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(), tips, null);
        }
    }

    @Override
    public void onRoomReady(Board2 binderObject, final String meetKey) {
        final Bundle bundle = new Bundle();
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.fromEntity(binderObject);
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
        bundle.putString("sessioncode", meetKey);
        bundle.putBoolean("isVideoOn", isVideoOn());
        bundle.putBoolean("isAudioOn", isAudioOn());
        ActivityUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8),
                WaitingRoomFragment.class.getName(), bundle);
        close();
    }

    @Override
    public void showErrorDialog(final int errCode, final String errorMsg) {
        if (joinButton != null) {
            joinButton.setClickable(true);
        }
        ProgressHud.dismiss();

        String tips = null;
        // Treats 406 like 404, as an invalid meet ID.
        if (errCode == 404 || errCode == 406) {
            tips =  BinderAppDelegate.getBrandedString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again);
        } else if (errCode == 60010) {
            tips =  BinderAppDelegate.getBrandedString(R.string.The_Meet_has_not_started);
        } else if (errCode == 60020) {
            tips =  BinderAppDelegate.getBrandedString(R.string.Meet_ended);
        } else if (errCode == 3000) {
            tips =  BinderAppDelegate.getBrandedString(R.string.There_is_a_problem_connecting_to_the_network_Please_check_your_network_connectivity_and_try_again);
        } else if (errCode == 403) {
            tips =  BinderAppDelegate.getBrandedString(R.string.meet_is_locked);
        }
        if (tips != null) {
            MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(), tips, null);
        }
    }

    @Override
    public void onAgendaLoaded(String roomUrl) {
        if (personalMeetUrlView != null) {
            personalMeetUrlView.setText(MyProfileInteractorImpl.getInstance().getPersonalRoomUrl());
        }
    }

    private boolean isAutoRecordOn() {
        // Reads as false while the switch is unbound, hidden or unchecked.
        return (autoRecordSwitch != null
                && autoRecordSwitch.getVisibility() != View.GONE
                && autoRecordSwitch.isChecked());
    }

    private boolean isAudioOn() {
        return (audioSwitch != null
                && audioSwitch.getVisibility() != View.GONE
                && audioSwitch.isChecked());
    }

    private boolean isVideoOn() {
        return (videoSwitch != null
                && videoSwitch.getVisibility() != View.GONE
                && videoSwitch.isChecked());
    }

    // Returns true when a permission request has been issued
    private boolean requestPermissionsIfNeeded() {
        // Both permissions that are turned on go into every request. Only the first missing one,
        // checked microphone before camera, decides the request code.
        List<String> permissions = new ArrayList<>();
        if (isAudioOn())
            permissions.add(Manifest.permission.RECORD_AUDIO);

        if (isVideoOn())
            permissions.add(Manifest.permission.CAMERA);

        if (isAudioOn() && KeyboardUtils.isPermissionMissing(BinderAppDelegate.getContext(), Manifest.permission.RECORD_AUDIO)) {
            Log.i(TAG, "Request RECORD_AUDIO permission.");
            requestPermissions(permissions.toArray(new String[0]), 104);
            return true;
        } else if (isVideoOn() && KeyboardUtils.isPermissionMissing(BinderAppDelegate.getContext(), Manifest.permission.CAMERA)) {
            Log.i(TAG, "Request RECORD_AUDIO permission.");
            requestPermissions(permissions.toArray(new String[0]), 110);
            return true;
        }
        return false;
    }
}

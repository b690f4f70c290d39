/*
 * Shows one scheduled meet and lets the user go back to the caller to start or join it, edit it,
 * delete it, view participants, and play, share or copy its recordings. The fragment builds a
 * MeetPresenter and hands it the Board. The presenter calls back through MeetView, and
 * MeetViewHolder reports taps through MeetFlowListener. Recording actions take two steps:
 * onRecordMore stores the recording id and arms the context menu, then onContextItemSelected acts
 * on that stored id. Start and join finish the activity with a RESULT_OK Intent that carries the
 * board and a join flag.
 */
package com.belrazo.binder.ui.flow.meet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.deeplink.LinkOpener;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.flow.FlowPresenter2;
import com.belrazo.binder.ui.flow.TodoViewHolder;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.select.binder.SelectBinderFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import java.util.List;

import org.parceler.Parcels;

/**
 * Details screen for one scheduled meet. It is its own MeetView and MeetViewHolder listener.
 * baseObject is cast to Board throughout, so any other type fails at the cast.
 */
public class MeetDetailsFragment extends AbsFlowDetailsFragment implements MeetView, MeetViewHolder.MeetFlowListener {
    public final static String TAG = MeetDetailsFragment.class.getSimpleName();
    /**
     * Built by createDetailsView. Presenter callbacks update it only when it is non-null.
     */
    private MeetViewHolder detailsView;
    /**
     * Set by onRecordMore and cleared by createContextMenu, so each armed long press allows one
     * menu build with items.
     */
    private boolean contextMenuEnabled = false;
    /**
     * Item id of the recording the context menu acts on. Both Share and Copy read it.
     */
    private String pendingRecordId = null;
    /**
     * True when initialFlow was null at onCreate. onViewCreated then sets up the presenter and the
     * header from baseObject itself.
     */
    private boolean isNew = false;

    /**
     * Each call builds a new MeetPresenter rather than returning the presenter field.
     */
    protected FlowPresenter2 getPresenter() {
        return createPresenter();
    }

    @Override
    protected TodoViewHolder createDetailsHolder() {
        // The meet holder serves as the superclass's details holder and is also kept in
        // detailsView.
        return createDetailsView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (initialFlow == null) {
            isNew = true;
        }
        // To check if it is from calendar
        if (super.getArguments().containsKey("arg_meet_from_calendar")) {
            // The Parcels-wrapped UserBinderVO is turned back into a Board, which replaces any
            // baseObject already set. getArguments must not be null here, or containsKey above
            // throws.
            Parcelable parcelable = super.getArguments().getParcelable("arg_meet_from_calendar");

            UserBinderVO userBinderVO = Parcels.unwrap(parcelable);
            baseObject = userBinderVO.toEntity();
        }
    }


    protected MeetPresenter createPresenter() {
        return new MeetPresenter();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
        // For a new meet, the presenter gets the board, which makes it subscribe to the board
        // model. The feed list is shown empty and the header is bound from baseObject.
        if (isNew) {
            // For New
            if (presenter != null) {
                ((MeetPresenter) presenter).setMeet((Board) baseObject);
            }

            if (recyclerView != null) {
                // The cast selects the List overload of showFeeds.
                showFeeds((List) null);
                hideProgress();
            }

            if (detailsView != null) {
                detailsView.bindMeet((Board) baseObject);
            }
        }
    }

    protected MeetViewHolder createDetailsView() {
        // Inflated with attachToRoot false, so the header is not added to the RecyclerView here.
        // The fragment itself is passed twice to the holder.
        View view = LayoutInflater
                .from(getActivity())
                .inflate(R.layout.layout_meet_details, recyclerView, false);
        detailsView = new MeetViewHolder(getContext(), view, this, this);
        return detailsView;
    }

    @Override
    public void onMembersClicked() {
        // The participants screen gets the current board as a wrapped UserBinderVO under the
        // "UserBinderVO" key.
        Bundle args = new Bundle();
        UserBinderVO vo = new UserBinderVO();
        vo.fromEntity((Board) baseObject);
        args.putParcelable("UserBinderVO", Parcels.wrap(vo));

        ActivityUtils.openFragment(getActivity(), MeetParticipantsFragment.class, args, true, MeetParticipantsFragment.TAG);
    }


    /**
     * Reached from the delete button. A meet that has started but not ended only gets the
     * in-progress toast. Every other state goes to confirmDelete. baseObject is cast and
     * dereferenced here before any null check.
     */
    private void handleStartMeet() {
        if (((Board) baseObject).isMeetStarted() && !((Board) baseObject).isMeetEnded()) {
            showMeetInProgress();
        } else {
            confirmDelete();
        }
    }

    /**
     * Example: a recurring meet that has not ended gets Msg_delete_recurring_meet. The same meet
     * after it ends gets the single-meet message.
     */
    public void confirmDelete() {
        // Recurring meets that have not ended get the recurring message. A null baseObject takes
        // the single-meet dialog.
        if (null == baseObject || !((Board) baseObject).isRecurringMeet() || ((Board) baseObject).isMeetEnded()) {
            showDeleteConfirmDialog();
        } else {
            showDeleteRecurringDialog();
        }
    }

    /**
     * Both buttons report to this fragment as the dialog listener. Only the positive click is
     * handled, in onDialogPositiveClick.
     */
    private void showDeleteConfirmDialog() {
        String message;
        AlertDialogFragment.DialogBuilder dialogBuilder = new AlertDialogFragment.DialogBuilder(getActivity());
        message = BinderAppDelegate.getBrandedString(R.string.Do_you_want_to_delete_this_scheduled_meeting_);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(R.string.Delete, this);
        dialogBuilder.setNegativeButton(R.string.Cancel, this);
        // This tag must match onDialogPositiveClick, which uses it to tell the dialogs apart.
        final String confirmTag = "delete_confirm_dlg";
        showDialog(dialogBuilder.create(), confirmTag);
    }

    /**
     * Same flow as the single-meet dialog, but with the recurring message, a Confirm button and
     * its own tag.
     */
    private void showDeleteRecurringDialog() {
        String message;
        AlertDialogFragment.DialogBuilder dialogBuilder = new AlertDialogFragment.DialogBuilder(getActivity());
        message = BinderAppDelegate.getBrandedString(R.string.Msg_delete_recurring_meet);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(R.string.Confirm, this);
        dialogBuilder.setNegativeButton(R.string.Cancel, this);
        final String confirmTag = "delete_recurring_meet_confirm_dlg";
        showDialog(dialogBuilder.create(), confirmTag);
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        // Both tags lead to the same deleteMeet call, so the two dialogs differ only in text. Any
        // other tag is ignored.
        String tag = dialog.getTag();
        if ("delete_confirm_dlg".equals(tag)) {
            if (presenter != null) {
                ((MeetPresenter) presenter).deleteMeet();
            }
        } else if ("delete_recurring_meet_confirm_dlg".equals(tag)) {
            if (presenter != null) {
                ((MeetPresenter) presenter).deleteMeet();
            }
        }
    }

    public void showMeetInProgress() {
        ActivityUtils.showToast(getActivity(), getString(R.string.Meet_In_Progress));
    }

    @Override
    public void onStartClicked(View v) {
        // The holder stores an Integer in the button's tag: 2 returns and joins, 1 returns without
        // joining, and any other value does nothing. A missing or non-Integer tag throws at the
        // cast.
        int type = (Integer) v.getTag();
        if (type == 2) {
            returnAndJoin();
        } else if (type == 1) {
            returnWithoutJoin();
        }
    }

    @Override
    public void onEditClicked(View v) {
        openBinderDetails();
    }

    @Override
    public void onDeleteClicked(View v) {
        handleStartMeet();
    }

    @Override
    public void onRecordPlay(View view, String recId) {
        playMeetRecording(recId);
    }

    /**
     * Finds the recording by item id in the presenter's list, and the first match wins. That list
     * is empty once the presenter is released. recId must be non-null. A missing recording or URL
     * is only logged.
     */
    private void playMeetRecording(String recId) {
        Resource recording = null;
        List<Resource> resources = ((MeetPresenter) presenter).getRecordings();
        for (Resource res : resources) {
            if (recId.equals(res.getItemId())) {
                recording = res;
                break;
            }
        }

        if (recording != null) {
            String uri = recording.getUrl();
            if (uri != null) {
                ActivityUtils.playRecording(getActivity(), uri);
            } else {
                Log.e(TAG, "PLAY_MEET_RECORDING, uri is null");
            }
        } else {
            Log.e(TAG, "PLAY_MEET_RECORDING, recording is null");
        }
    }

    @Override
    public void onRecordMore(View v, String recId) {
        // This only arms the menu and remembers the recording. createContextMenu adds Share and
        // Copy once and clears the flag, so later long presses get no items until this runs again.
        contextMenuEnabled = true;
        pendingRecordId = recId;
    }

    @Override
    public void onShareLinkClicked(View v) {
        // The holder puts the meet URL in the view's tag. openMeetLink ignores a null or empty
        // string.
        String meetUri = (String) v.getTag();
        openMeetLink(meetUri);
    }

    @Override
    public void resetRecordingList() {
        // recyclerView is used without a null check.
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void updateRecordings(boolean autoRecording) {
        // The flag passed in is the model's auto-recording setting, read by the presenter.
        if (detailsView != null)
            detailsView.showRecords(((MeetPresenter) presenter).getRecordings(), autoRecording);

    }

    @Override
    public void showOwner(Member owner) {
        if (detailsView != null)
            detailsView.showCreatorName(owner);
    }

    @Override
    public void showMembers2(List<Member> members) {
        if (detailsView != null)
            detailsView.showMembers(members);
    }


    @Override
    public void initActionMenu(View footerView) {
        super.initActionMenu(footerView);
        if (this.moreButton != null) {
            this.moreButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * If a meet is already in progress, only a message dialog shows and the activity stays open.
     * Otherwise the caller gets RESULT_OK with the board under arg_meet_from_calendar and
     * join_meer_flag set to false. The presenter is released before finish, so its meet manager
     * and board model are cleared first.
     */
    private void returnWithoutJoin() {
        if (MeetManager.isMeetInProgress()) {
            showUnableToJoinDialog(false);
        } else {
            Intent resultData = new Intent();
            UserBinderVO value = new UserBinderVO();
            value.fromEntity((Board) baseObject);
            Bundle args = new Bundle();
            args.putParcelable("arg_meet_from_calendar", Parcels.wrap(value));
            resultData.putExtra("join_meer_flag", false);
            resultData.putExtras(args);
            if (presenter != null) {
                ((MeetPresenter) presenter).release();
            }
            getActivity().setResult(Activity.RESULT_OK, resultData);
            getActivity().finish();
        }
    }

    /**
     * Same result as returnWithoutJoin, except that join_meer_flag is true and the blocked case
     * shows the unable-to-join text.
     */
    private void returnAndJoin() {
        if (MeetManager.isMeetInProgress()) {
            showUnableToJoinDialog(true);
        } else {
            Intent resultData = new Intent();
            UserBinderVO value = new UserBinderVO();
            value.fromEntity((Board) baseObject);
            Bundle args = new Bundle();
            args.putParcelable("arg_meet_from_calendar", Parcels.wrap(value));
            resultData.putExtra("join_meer_flag", true);
            resultData.putExtras(args);
            if (presenter != null) {
                ((MeetPresenter) presenter).release();
            }
            getActivity().setResult(Activity.RESULT_OK, resultData);
            getActivity().finish();
        }
    }

    @Override
    protected void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Group 11 with items 1 (Share) and 2 (Copy to) must match the ids tested in
        // onContextItemSelected.
        if (contextMenuEnabled) {
            contextMenuEnabled = false;
            menu.add(11, 1, 0, com.belrazo.binder.R.string.Share);
            menu.add(11, 2, 0, com.belrazo.binder.R.string.Copy_to);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items of other groups go straight to the superclass. Handled items still reach super,
        // and its return value is used.
        if (item.getGroupId() == 11) {
            switch (item.getItemId()) {
                case 1:
                    // Share asks the presenter for the stored recording's public URL. The result
                    // comes back through openShareLink or showShareLinkNotReady.
                    if (presenter != null) {
                        ((MeetPresenter) presenter).playRecording(pendingRecordId);
                    }
                    break;
                case 2:
                    // Copy opens the binder picker with action_id 107 and record_id.
                    // MeetPresenter.onSubscribeEvent handles bus event 107 and reads record_id
                    // from the event bundle to copy that recording. The fragment's own
                    // UserBinderVO argument is passed through unchanged.
                    Bundle args2 = new Bundle();
                    args2.putInt("action_id", 107);
                    args2.putBoolean("only_show_folders", true);
                    args2.putBoolean("show_current_binder", false);
                    args2.putString("action_type", "action_copy");
                    args2.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
                    args2.putString("record_id", pendingRecordId);

                    ActivityUtils.openFragmentInActivity(getActivity(), ActivityNavigator.getActivityClass(8),
                            SelectBinderFragment.class.getName(), args2, "select_binder_fragment");
                    break;
                default:
                    break;
            }
        }

        return super.onContextItemSelected(item);
    }


    @Override
    public void openShareLink(String url) {
        // Dismisses the progress HUD before opening the URL with the application context.
        ProgressHud.dismiss();
        ActivityUtils.openUrl(BinderAppDelegate.getContext(), null, url);
    }

    @Override
    public void showShareLinkNotReady() {
        ProgressHud.dismiss();
        ActivityUtils.showToast(BinderAppDelegate.getContext(), R.string.Public_share_link_is_not_ready_yet_please_try_later);
    }

    @Override
    public void showCopying() {
        // Skipped once the fragment is detached, because getActivity then gives no host for the
        // HUD.
        if (!super.isDetached()) ProgressHud.show(getActivity(), BinderAppDelegate.getBrandedString(R.string.Copying));
    }

    @Override
    public void hideCopying() {
        ProgressHud.dismiss();
    }

    @Override
    public void showCopySuccess() {
        ActivityUtils.showToast(BinderAppDelegate.getContext(), R.string.Copied_Successfully);
    }

    @Override
    public void showError2(int errorCode, String message) {
        // Error 110 gets the page-limit message. Any other code gets the generic failure toast.
        // The message text is not shown.
        if (errorCode == 110) {
            ActivityUtils.showToast(BinderAppDelegate.getContext(), R.string.You_have_reached_the_limit_on_the_number_of_pages_allowed_in_a_binder);
        } else {
            ActivityUtils.showToast(BinderAppDelegate.getContext(), R.string.Failed_to_forward);
        }
    }

    @Override
    protected void updateInputBoxVisibility() {
        // With the enable_comment_on_meet flag off, the input box is hidden instead of following
        // the superclass rule.
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_comment_on_meet)) {
            super.updateInputBoxVisibility();
        } else if (inputBoxLayout != null) {
            inputBoxLayout.setVisibility(View.GONE);
        }

    }

    private void openMeetLink(String meetUri) {
        if (!TextUtils.isEmpty(meetUri)) {
            LinkOpener.open(meetUri);
        }
    }

    @Override
    protected boolean shouldShowBinderName() {
        // Meets opened from the calendar always show the binder name. Otherwise the superclass
        // decides.
        return super.getArguments().containsKey("arg_meet_from_calendar") || super.shouldShowBinderName();
    }

    private void openBinderDetails() {
        Bundle args = new Bundle();
        UserBinderVO value = new UserBinderVO();
        value.fromEntity((Board) baseObject);
        args.putParcelable("UserBinderVO", Parcels.wrap(value));
        // The flow binder's object id is passed when flowBinder exists; otherwise the key holds
        // null.
        args.putString("key_binder_id", flowBinder != null ? flowBinder.getObjectId() : null);

        ActivityUtils.openFragmentInActivity(getActivity(), MXStackActivity.class, MeetEditFragment.class.getName(), args, MeetEditFragment.TAG);
    }

    @Override
    protected String getBinderId() {
        // Prefers the current flow's title, then the board id, then an empty string when neither
        // exists.
        return currentFlow != null ? currentFlow.getTitle() : baseObject != null ? ((Board) baseObject).getBoardId() : "";
    }

    private void showUnableToJoinDialog(boolean join) {
        // join picks the join text; otherwise the start text is used.
        String message = BinderAppDelegate.getBrandedString(join ? R.string.Msg_Unable_Join_Meet
                : R.string.Msg_Unable_Start_Meet);
        MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(), message, null);
    }
}

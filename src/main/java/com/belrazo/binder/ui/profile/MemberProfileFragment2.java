/*
 * Shows one member's profile and starts chat, meeting and phone actions from it. onCreate unwraps
 * the "vo" argument into a Contact and builds a presenter for it. onViewCreated binds and
 * brand-tints the views, then hands the fragment to the presenter, whose MemberProfileView
 * callbacks (showProfile, setSharedBinders, showUnits, the navigate methods) fill the screen and
 * act on it. Phone rows either call through the presenter (the primary number when SIP is
 * configured, the work and extension numbers when CallManager.canCallByUc allows it) or fall back
 * to the system dialer. Both paths park the number in pending fields until
 * onRequestPermissionsResult replays it. The presenter is detached with the view and cleaned up
 * and dropped in onDestroy, so several callers guard it with a null check.
 */
package com.belrazo.binder.ui.profile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.call.uc.CallManager;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.ClipboardHelper;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.vo.ObjectItemVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.util.Log;

import java.util.List;

import org.parceler.Parcels;

/**
 * Provides UI for displaying a member profile.
 */
public abstract class MemberProfileFragment2 extends BaseFragment2 implements View.OnClickListener,
        ActionBarListenerProvider, MemberProfileView {

    /**
     * Created in onCreate and set to null in onDestroy; protected so subclasses such as
     * ContactProfileFragment can call removeContact.
     */
    protected MemberProfilePresenter presenter;

    // controls
    private MXAvatarImageView avatarView;
    private ImageView bigAvatarView;
    private TextView nameView;
    private ImageView externalIndicator;
    private TextView statusView;
    private TextView phoneView;
    private TextView workPhoneView;
    private TextView extPhoneView;
    private TextView emailView;

    private TextView removeFromContactsView;

    private AppCompatButton callButton;
    private AppCompatButton messageButton;

    private View callContainer;
    private View chatContainer;

    private View phoneHolder;
    private View workPhoneHolder;
    private View extPhoneHolder;
    private View emailHolder;

    private View unitsHolder;
    private TextView unitsView;

    private View actionLayout;
    private View sharedBindersLayout;
    private TextView sharedBinderCountView;

    /**
     * Number and peer waiting for the call-permission grant under request code 104; makeCall sets
     * them, and onRequestPermissionsResult replays and clears them.
     */
    private String pendingCallNumber;
    private Contact pendingCallPeer;
    /**
     * Number waiting for the CALL_PHONE grant under request code 114, replayed by startDialer once
     * granted.
     */
    private String pendingDialNumber;

    /**
     * Built once in onCreate from the arguments; null when no "vo" argument was given, which
     * disables the phone-row and shared-binders actions.
     */
    private Contact user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ObjectItemVO objectItemVO = null;
        if (getArguments() != null) {
            // Parceler's unwrap turns the wrapped parcelable stored under "vo" back into the
            // ObjectItemVO.
            objectItemVO = Parcels.unwrap(getArguments().getParcelable("vo"));
        }

        // createUserObject is an overridable hook; the base version builds a Contact from the
        // object id and item id, or returns null when there is no VO.
        user = createUserObject(objectItemVO);

        presenter = new MemberProfilePresenterImpl();
        // init receives the user even when it is null.
        presenter.init(user);
    }

    protected Contact createUserObject(ObjectItemVO objectItemVO) {
        return objectItemVO != null ?
                new Contact(objectItemVO.getObjectId(), objectItemVO.getItemId()) : null;
    }

    protected boolean shouldShowRemoveButton() {
        // The base screen never shows the remove entry; ContactProfileFragment overrides this from
        // its arguments.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_member_profile, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        callContainer = rootView.findViewById(R.id.call_container);
        // Container backgrounds are recolored with the branding meet and branding colors; see
        // tintBackground for which drawable types this affects.
        tintBackground(callContainer, BrandingManager.getInstance().getMeetColor());
        chatContainer = rootView.findViewById(R.id.chat_container);
        tintBackground(chatContainer, BrandingManager.getInstance().getBrandingColor());
        avatarView = (MXAvatarImageView) rootView.findViewById(R.id.iv_avatar);
        bigAvatarView = (ImageView) view.findViewById(R.id.iv_big_avatar);
        nameView = (TextView) rootView.findViewById(R.id.tv_name);
        externalIndicator = (ImageView) rootView.findViewById(R.id.external_indicator);
        statusView = (TextView) rootView.findViewById(R.id.tv_status);
        emailView = (TextView) rootView.findViewById(R.id.tv_email);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(""));
        // Check if there is a handler to handle this type of intent
        if (ActivityUtils.hasActivityFor(getActivity(), intent)) {
            // Email addresses are autolinked and made tappable only when the intent check
            // succeeds; otherwise the text stays plain and links are not clickable.
            emailView.setLinksClickable(true);
            emailView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
            emailView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            emailView.setLinksClickable(false);
        }

        emailHolder = rootView.findViewById(R.id.email_holder);

        phoneHolder = rootView.findViewById(R.id.phone_holder);
        phoneHolder.setOnClickListener(this);
        // The ids 101, 102 and 103 become the Copy menu item ids, which onContextItemSelected uses
        // to choose which phone text to copy on long-press.
        addCopyContextMenu(phoneHolder, 101);
        workPhoneHolder = rootView.findViewById(R.id.work_phone_holder);
        workPhoneHolder.setOnClickListener(this);
        addCopyContextMenu(workPhoneHolder, 102);
        extPhoneHolder = rootView.findViewById(R.id.ext_phone_holder);
        extPhoneHolder.setOnClickListener(this);
        addCopyContextMenu(extPhoneHolder, 103);

        unitsHolder = rootView.findViewById(R.id.units_holder);
        unitsView = (TextView) rootView.findViewById(R.id.tv_units);

        phoneView = (TextView) rootView.findViewById(R.id.tv_phone);
        workPhoneView = (TextView) rootView.findViewById(R.id.tv_work_phone);
        extPhoneView = (TextView) rootView.findViewById(R.id.tv_ext_phone);

        removeFromContactsView = (TextView) rootView.findViewById(R.id.tv_remove_from_contacts);
        // Hidden by default; ContactProfileFragment makes it visible after this method returns.
        removeFromContactsView.setVisibility(View.GONE);

        sharedBinderCountView = (TextView) rootView.findViewById(R.id.tv_shared_binder_count);

        callButton = (AppCompatButton) rootView.findViewById(R.id.btn_call);
        callButton.setText(BinderAppDelegate.getBrandedString(R.string.Meet));
        callButton.setTextColor(KeyboardUtils.createColorStateList(BrandingManager.getInstance().getMeetFgColor(), ContextCompat.getColor(getContext(), R.color.mxCommon5)));
        // tintButton gives the button's compound drawables the branding foreground color while
        // enabled and mxCommon5 otherwise.
        tintButton(callButton, BrandingManager.getInstance().getMeetFgColor());
        callButton.setOnClickListener(this);
        messageButton = (AppCompatButton) rootView.findViewById(R.id.btn_message);
        messageButton.setTextColor(KeyboardUtils.createColorStateList(BrandingManager.getInstance().getBrandingFgColor(), ContextCompat.getColor(getContext(), R.color.mxCommon5)));
        tintButton(messageButton, BrandingManager.getInstance().getBrandingFgColor());
        messageButton.setOnClickListener(this);
        actionLayout = rootView.findViewById(R.id.contact_profile_action_layout);
        // On the user's own profile the call and message actions are hidden entirely.
        if (user != null && user.isMyself()) {
            actionLayout.setVisibility(View.GONE);
        }

        sharedBindersLayout = rootView.findViewById(R.id.rl_shared_binders);
        sharedBindersLayout.setOnClickListener(this);

        if (presenter != null) {
            // The presenter is attached only after every view field is bound, so its callbacks
            // find them non-null.
            presenter.onViewCreate(this);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 101: {
                ClipboardHelper.copyToClipboard(getContext(), phoneView.getText());
                // Returning false after copying lets normal context-menu processing go on rather
                // than consuming the item here.
                return false;
            }
            case 102: {
                ClipboardHelper.copyToClipboard(getContext(), workPhoneView.getText());
                return false;
            }
            case 103: {
                ClipboardHelper.copyToClipboard(getContext(), extPhoneView.getText());
                return false;
            }
            default:
                // Ids other than 101 to 103 go to the superclass.
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Only the view link is dropped here; the presenter object itself lives until onDestroy.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            // After cleanup the field is nulled, so later callbacks skip presenter work through
            // their null checks.
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Profile);
                actionbar.setLeftText(R.string.Back);
                actionbar.hideRightFlipper();
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // All three action bar buttons end in goBack, which finishes the activity unless a
        // subclass overrides it.
        if (R.id.btn_left_image == id) {
            goBack();
        } else if (R.id.btn_right_text == id) {
            goBack();
        } else if (R.id.btn_left_text == id) {
            goBack();
        } else if (R.id.btn_message == id) {
            if (presenter != null) {
                presenter.startChat();
            }
        } else if (R.id.btn_meet == id) {
            // The meeting starts only when checkMeetPreconditions returns no error, with
            // includesAudio false, unlike the call button path.
            MeetError err = MeetManager.getInstance().checkMeetPreconditions(null);
            if (err == null && presenter != null) {
                presenter.startMeet(false);
            }
        } else if (R.id.phone_holder == id) {
            // Tapping a phone row on the user's own profile does nothing.
            if (user != null && !user.isMyself()) {
                dialPrimaryNumber();
            }
        } else if (R.id.btn_call == id) {
            startCall(v);
        } else if (R.id.work_phone_holder == id) {
            if (user != null && !user.isMyself()) {
                // Work and extension numbers go through makeCall when CallManager allows calling
                // this user, otherwise to the system dialer; the primary number is routed by the
                // SIP setting in dialPrimaryNumber instead.
                if (CallManager.getInstance().canCallByUc(user)) {
                    makeCall(user, user.getWorkPhoneNumber());
                } else {
                    startDialer(user.getWorkPhoneNumber());
                }
            }
        } else if (R.id.ext_phone_holder == id) {
            if (user != null && !user.isMyself()) {
                if (CallManager.getInstance().canCallByUc(user)) {
                    makeCall(user, user.getExtensionPhoneNumber());
                } else {
                    startDialer(user.getExtensionPhoneNumber());
                }
            }
        } else if (R.id.rl_shared_binders == id) {
            openSharedBinders();
        }
    }

    private void openSharedBinders() {
        if (user != null) {
            Bundle args = new Bundle();
            // A fresh VO with the same ids is passed under the same "vo" key this fragment reads
            // in onCreate.
            ObjectItemVO userItem = new ObjectItemVO();
            userItem.setObjectId(user.getObjectId());
            userItem.setItemId(user.getItemId());
            args.putParcelable("vo", Parcels.wrap(userItem));
            ActivityUtils.showFragment(getActivity(),
                    ActivityNavigator.getActivityClass(8),
                    SharedBindersFragment.class.getName(),
                    args,
                    "shared_binders_fragment");
        }
    }

    private void startCall(View v) {
        if (user == null) {
            Log.w("member_profile_fragment", "clickOnCall: mUserObject is null!");
        } else {

            MeetError err = MeetManager.getInstance().checkMeetPreconditions(null);
            if (err == null) { // check permission to start call
                // When the permission check fails, the pending number and peer are cleared, so a
                // later grant under code 104 reaches the startCall branch of
                // onRequestPermissionsResult and starts a meeting rather than replaying an earlier
                // phone call.
                if (!KeyboardUtils.checkCallPermissions(getActivity(), this, 104)) {
                    pendingCallNumber = null;
                    pendingCallPeer = null;
                } else if (presenter != null) {
                    // Passes includesAudio true, unlike the btn_meet path.
                    presenter.startMeet(true);
                }
            }
        }
    }

    public void setRemoveFromContactsVisibility(int visible) {
        // Does nothing until onViewCreated has found the view.
        if (removeFromContactsView != null) {
            removeFromContactsView.setVisibility(visible);
        }
    }

    public void setRemoveFromContactsClickListener(View.OnClickListener listener) {
        // A null listener is ignored, so any listener already set stays in place.
        if (removeFromContactsView != null && listener != null) {
            removeFromContactsView.setOnClickListener(listener);
        }
    }

    @Override
    public void showProfile(Contact user) {
        updateAvatar(user);
        updateExternalIndicator(user);
        updateName(NameUtils.getDisplayName(user), user.isDisabled());
        updateOrgAndTitle(user.getGroupName(), user.getTitle());
        setCallChatVisibility(user.isMyself());
        // A disabled user gets both buttons disabled; otherwise only the call button depends on a
        // non-empty user id, and the message button is not changed here.
        if (user.isDisabled()) {
            messageButton.setEnabled(false);
            callButton.setEnabled(false);
        } else {
            boolean emptyUserId = TextUtils.isEmpty(user.getUserId());
            if (callButton != null) callButton.setEnabled(!emptyUserId);
        }
        updateEmail(user.getEmail());
        updatePhone(user.getPhoneNumber());
        updateWorkPhone(user.getWorkPhoneNumber());
        // The extension row is shown only for a contact in the user's own org (non-empty group id
        // equal to getOrgId) when SIP is configured; a contact from another org has the row hidden
        // even when it has an extension number.
        if (!TextUtils.isEmpty(user.getGroupId())
                && TextUtils.equals(user.getGroupId(), MyProfileInteractorImpl.getInstance().getOrgId())
                && MyProfileInteractorImpl.getInstance().isSipConfigured()) {
            updateExtPhone(user.getExtensionPhoneNumber());
        } else {
            if (extPhoneHolder != null) {
                extPhoneHolder.setVisibility(View.GONE);
            }
        }

        // The fully qualified name is needed because the imported FeatureFlags is a different
        // class; the indicator needs both online state and the presence flag.
        updateOnlineStatus(user.isOnline() && com.belrazo.binder.feature.FeatureFlags.isPresenceEnabled());
        updateContactType(user.getMemberType());
    }

    @Override
    public void navigateBack() {
        goBack();
    }

    @Override
    public void showVerified(boolean show) {
        updateVerified(show);
    }

    @Override
    public void onVerificationError(int errorCode) {
        updateVerified(true);
    }

    @Override
    public void setSharedBinders(List<Board> sharedBinders) {
        if (sharedBindersLayout != null) {
            // A null or empty list hides the row; for a list of 3 boards the row is visible and
            // the count reads "3", and for null it reads "0".
            sharedBindersLayout.setVisibility(sharedBinders == null || sharedBinders.isEmpty() ?
                    View.GONE : View.VISIBLE);
        }
        if (sharedBinderCountView != null) {
            sharedBinderCountView.setText("" + (sharedBinders != null ? sharedBinders.size() : 0));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 104: {
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // With a saved number the earlier makeCall is replayed with its peer and then
                    // both fields are cleared; with none, startCall runs again and starts a
                    // meeting.
                    if (!TextUtils.isEmpty(pendingCallNumber)) {
                        makeCall(pendingCallPeer, pendingCallNumber);
                        pendingCallNumber = null;
                        pendingCallPeer = null;
                    } else {
                        startCall(callButton);
                    }
                }
                break;
            }
            case 114: {
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Redials the number that startDialer saved before requesting CALL_PHONE.
                    startDialer(pendingDialNumber);
                }
                break;
            }
            default:
                break;
        }
    }

    private void setCallChatVisibility(boolean bIsMyself) {
        // The same flag hides or shows both the call and the chat container.
        callContainer.setVisibility(bIsMyself ? View.GONE : View.VISIBLE);
        chatContainer.setVisibility(bIsMyself ? View.GONE : View.VISIBLE);
    }

    private void dialPrimaryNumber() {
        // With SIP configured the call goes through makeCall with a null peer, so navigateToCall
        // passes only the number; otherwise the system dialer is used.
        if (MyProfileInteractorImpl.getInstance().isSipConfigured()) {
            makeCall(null, user.getPhoneNumber());
        } else {
            Log.w("member_profile_fragment", "onMakeAPhoneCall: SIP disabled!");
            startDialer(user.getPhoneNumber());
        }
    }

    /**
     * Protected so subclasses can change what back and close do; SimpleProfileFragment turns it
     * into a no-op.
     */
    protected void goBack() {
        ActivityUtils.finishActivity(getActivity());
    }

    private void updateAvatar(Contact user) {
        if (avatarView != null) {
            if (user == null) {
                // With no user, the avatar gets neither a picture nor initials.
                avatarView.setAvatarFromUrl(null, null);
            } else {
                String picUrl = user.getPicture4x();
                // Without a picture URL only initials are drawn, and the big avatar is left
                // untouched.
                if (TextUtils.isEmpty(picUrl)) {
                    avatarView.setAvatarFromUrl(null, NameUtils.getInitials(user));
                } else {
                    avatarView.setAvatarFromUrl(picUrl, NameUtils.getInitials(user));

                    // The big avatar's background is cleared before the picture URI is set on it.
                    bigAvatarView.setBackgroundDrawable(null);
                    bigAvatarView.setImageURI(Uri.parse(picUrl));
                }
            }
        }
    }

    private void updateExternalIndicator(Contact user) {
        if (externalIndicator != null) {
            if (user == null) {
                externalIndicator.setVisibility(View.GONE);
            } else {
                // This path only ever sets the indicator VISIBLE, for external users when the
                // enable_external_indicator flag is on; otherwise it keeps its current visibility.
                if (presenter.isExternalUser(user)) {
                    if (FeatureFlags.getInstance().isEnabled(R.bool.enable_external_indicator)) {
                        externalIndicator.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    private void updateName(String name, boolean isDisabled) {
        if (nameView != null) {
            if (isDisabled) {
                // A disabled user's name is grayed and formatted into the R.string.disabled text.
                nameView.setTextColor(BinderAppDelegate.getColor(R.color.mxCommon5));
                nameView.setText(getResources().getString(R.string.disabled, name));
            } else {
                nameView.setText(name);
            }
        }
    }

    private void updateOrgAndTitle(String org, String title) {
        if (statusView != null) {
            if (TextUtils.isEmpty(org) && TextUtils.isEmpty(title)) {
                statusView.setVisibility(View.GONE);
            } else {
                String status;
                if (!TextUtils.isEmpty(org) && !TextUtils.isEmpty(title)) {
                    // Title comes first: title "Lead" with org "Sales" shows "Lead | Sales"; with
                    // only one of them, that value is shown alone.
                    status = String.format("%s | %s", title, org);
                } else if (!TextUtils.isEmpty(org)) {
                    status = String.format("%s", org);
                } else {
                    status = String.format("%s", title);
                }
                statusView.setText(status);
                statusView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Protected for subclasses; this and the three phone updaters follow one rule: an empty or
     * null value hides the whole row, otherwise the row is shown with the text.
     */
    protected void updateEmail(String email) {
        if (emailHolder != null) {
            if (TextUtils.isEmpty(email)) {
                emailHolder.setVisibility(View.GONE);
            } else {
                emailHolder.setVisibility(View.VISIBLE);
                emailView.setText(email);
            }
        }
    }

    private void updatePhone(String mobile) {
        if (phoneHolder != null) {
            if (TextUtils.isEmpty(mobile)) {
                phoneHolder.setVisibility(View.GONE);
            } else {
                phoneHolder.setVisibility(View.VISIBLE);
                phoneView.setText(mobile);
            }
        }
    }

    private void updateWorkPhone(String work) {
        if (workPhoneHolder != null) {
            if (TextUtils.isEmpty(work)) {
                workPhoneHolder.setVisibility(View.GONE);
            } else {
                workPhoneHolder.setVisibility(View.VISIBLE);
                workPhoneView.setText(work);
            }
        }
    }

    private void updateExtPhone(String ext) {
        if (extPhoneHolder != null) {
            if (TextUtils.isEmpty(ext)) {
                extPhoneHolder.setVisibility(View.GONE);
            } else {
                extPhoneHolder.setVisibility(View.VISIBLE);
                extPhoneView.setText(ext);
            }
        }
    }

    private void updateOnlineStatus(boolean isShown) {
        if (avatarView != null) {
            avatarView.setIndicatorVisible(isShown);
        }
    }

    private void updateContactType(int memberType) {
    }

    private void updateVerified(boolean show) {
    }

    @Override
    public void openPrivateChat(InviteesVO invitees, Contact user) {
        ActivityNavigator.navigateToNewPrivateChat(getActivity(), invitees);
    }

    @Override
    public void navigateToPeerMeet(Contact user) {
        Bundle bundle = new Bundle();
        // The Contact is wrapped in a parcelable UserImpl under "call_peer_user", the same key
        // navigateToCall uses.
        UserImpl peer = new UserImpl(user);
        bundle.putParcelable("call_peer_user", peer);
        ActivityNavigator.navigateToLiveMeet(getContext(), null, bundle);
    }

    @Override
    public void navigateToMeet() {
        ActivityNavigator.navigateToLiveMeetWithBundle(getContext(), null);
    }

    private void makeCall(Contact peer, final String number) {
        // If the meeting preconditions report an error, no call is made and nothing is saved.
        MeetError err = MeetManager.getInstance().checkMeetPreconditions(null);
        if (err == null) {
            // Missing permissions park the peer and number for replay when request code 104 is
            // granted.
            if (!KeyboardUtils.checkCallPermissions(getActivity(), this, 104)) {
                pendingCallPeer = peer;
                pendingCallNumber = number;
            } else {
                Log.i("member_profile_fragment", "makeCall(), peer={}, number={}", peer, number);
                if (presenter != null) {
                    presenter.makeCall(peer, number);
                }
            }
        }
    }

    @Override
    public void navigateToCall(Contact peer, String number) {
        Bundle bundle = new Bundle();
        // Either extra may be missing; the primary-number path supplies only "call_peer_number".
        if (peer != null) {
            UserImpl user = new UserImpl(peer);
            bundle.putParcelable("call_peer_user", user);
        }
        if (!TextUtils.isEmpty(number)) {
            bundle.putString("call_peer_number", number);
        }
        ActivityNavigator.navigateToLiveCall(getContext(), null, bundle);
    }

    @Override
    public void showErrorAlert() {
        ActivityUtils.showErrorAlert(getContext());
    }

    @Override
    public void showUnits(String content) {
        Log.i("member_profile_fragment", "showUnits() called with: units = {}", content);
        // Empty content leaves the units row as it was; this method only ever shows it.
        if (!TextUtils.isEmpty(content)) {
            unitsHolder.setVisibility(View.VISIBLE);
            if (unitsView != null) {
                unitsView.setText(content);
            }
        }
    }

    private void startDialer(String number) {
        // ACTION_CALL dials without a preview screen and needs CALL_PHONE; the number must not be
        // null because it is trimmed before building the tel: URI.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number.trim()));  // No preview screen for call permission
            startActivity(intent);
        } else {
            // make a request for call permission
            pendingDialNumber = number;
            // The number is saved first so the grant under code 114 can redial it.
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 114);
        }
    }

    private void addCopyContextMenu(View view, final int id) {
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The menu item id is the id passed in (101 to 103), with group and order 0, and
                // the label is Copy.
                menu.add(0, id, 0, R.string.Copy);
            }
        });
    }

    @Override
    public void showStartingProgress() {
        // The progress text uses the branded version of the Starting string.
        ProgressHud.show(getActivity(), BinderAppDelegate.getBrandedString(R.string.Starting));
    }

    @Override
    public void showConnectingProgress() {
        ProgressHud.show(getActivity(), BinderAppDelegate.getBrandedString(R.string.Connecting));
    }

    private void tintBackground(View v, int color) {
        Drawable d = v.getBackground();
        // Only shape, gradient and plain color backgrounds are recolored; any other background
        // type is left unchanged.
        if (d instanceof ShapeDrawable) {
            ((ShapeDrawable) d).getPaint().setColor(color);
        } else if (d instanceof GradientDrawable) {
            ((GradientDrawable) d).setColor(color);
        } else if (d instanceof ColorDrawable) {
            ((ColorDrawable) d).setColor(color);
        }
    }

    private void tintButton(Button btn, int enabledColor) {
        Drawable[] df = btn.getCompoundDrawables();
        if (df != null) {
            // Colors pair with the state sets below by index: enabledColor for state_enabled, and
            // mxCommon5 for the empty set, which matches every other state. ColorStateList takes
            // the first match, so the enabled entry must come first.
            int[] enabledColors = new int[]{
                    enabledColor,
                    ContextCompat.getColor(getContext(), R.color.mxCommon5)
            };
            int[][] resets = new int[][]{
                    {android.R.attr.state_enabled},
                    new int[]{}
            };
            ColorStateList csl = new ColorStateList(resets, enabledColors);
            // The compound drawables come in the order left, top, right, bottom; each one that is
            // present gets the same tint list.
            if (df != null && df.length > 0 && df[0] != null) {
                KeyboardUtils.setTintList(df[0], csl);
            }
            if (df != null && df.length > 1 && df[1] != null) {
                KeyboardUtils.setTintList(df[1], csl);
            }
            if (df != null && df.length > 2 && df[2] != null) {
                KeyboardUtils.setTintList(df[2], csl);
            }
            if (df != null && df.length > 3 && df[3] != null) {
                KeyboardUtils.setTintList(df[3], csl);
            }
        }
    }
}

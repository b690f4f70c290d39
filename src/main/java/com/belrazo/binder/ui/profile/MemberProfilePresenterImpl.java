/*
 * Connects a member profile view to a per-contact user service and to the meet and call managers.
 * initialize must run before attachView: it stores the contact and binds a new UserService to it,
 * which attachView uses to load shared binders and removeContact uses later. Every async reply
 * checks the view field against null, because detachView may clear it before the reply comes.
 * Meets and calls first show progress, then hide it and either navigate or show an error alert.
 * release resets the service and drops it.
 */
package com.belrazo.binder.ui.profile;

import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.api.UserService;
import com.belrazo.binder.model.api.UserServiceImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.call.flow.CallSessionManager;
import com.belrazo.binder.ui.call.uc.CallManager;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Drives the profile of another user (MemberProfileFragment2): the profile and the conversations
 * shared with them, a direct conversation, a meet with them, a call, and removal from contacts.
 */
public class MemberProfilePresenterImpl implements MemberProfilePresenter {
    private static final String TAG = MemberProfilePresenterImpl.class.getSimpleName();

    private MemberProfileView view;
    private Contact user;
    private UserService userService;

    @Override
    public void initialize(Contact data) {
        user = data;
        // Each initialize creates its own service; release resets that instance and sets the field
        // to null.
        userService = new UserServiceImpl();
        userService.init(ClientProvider.getInstance(), user);
    }

    @Override
    public void attachView(MemberProfileView view) {
        this.view = view;
        // With no contact (initialize not called, or given null), the view is kept but nothing is
        // shown or fetched.
        if (user == null) {
            return;
        }
        view.showProfile(user);
        userService.fetchSharedBinders(new Callbacks.AsyncCallback<List<Board>>() {
            @Override
            public void onCompleted(List<Board> binders) {
                // Reads the field, not the attachView parameter, so a reply that arrives after
                // detachView is dropped instead of reaching a stale view.
                if (MemberProfilePresenterImpl.this.view != null) {
                    MemberProfilePresenterImpl.this.view.setSharedBinders(binders);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // Errors are only logged; the view keeps whatever shared-binder list it already
                // had.
                Log.w(TAG, "fetchSharedBinders2(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void detachView() {
        // Pending replies still arrive after this, but their null checks make them skip the view.
        view = null;
    }

    @Override
    public void release() {
        // The null check makes repeated release calls harmless. After release, removeContact has
        // no service to call, so it needs initialize to have run and release not yet.
        if (userService != null) {
            userService.reset();
            userService = null;
        }
    }

    /**
     * Whether the user belongs to another org than the signed-in one
     */
    @Override
    public boolean isExternalUser(Contact contact) {
        // A null contact counts as internal.
        if (contact == null) {
            return false;
        }
        String myOrg = MyProfileInteractorImpl.getInstance().getCurrentUser().getGroupId();
        // For example, my group "g1" and the contact's "g2" give true. A contact with an empty
        // group id gives false whatever my group is, so a contact without a group is never
        // external.
        return !TextUtils.isEmpty(contact.getGroupId()) && !TextUtils.equals(myOrg, contact.getGroupId());
    }

    @Override
    public void startChat() {
        if (view != null && user != null) {
            // toInvitees addresses the contact by email when there is one, otherwise by user id.
            view.openPrivateChat(toInvitees(user), user);
        }
    }

    /**
     * With audio, calls the user one to one; otherwise starts a meet and invites the user to it.
     */
    @Override
    public void startMeet(boolean includesAudio) {
        if (user == null) {
            return;
        }
        // With audio there is no meet and no invite; the one-to-one call path runs instead.
        if (includesAudio) {
            startCall();
            return;
        }
        if (view != null) {
            view.showStartingProgress();
        }
        // The topic is the _Meet string formatted with the signed-in user's display name.
        String topic = BinderAppDelegate.getFormattedString(R.string._Meet,
                new Object[]{MyProfileInteractorImpl.getInstance().getCurrentUser().getDisplayName()});
        MeetManager.getInstance().startMeet(topic, null, new MeetManager.MeetCallback() {
            @Override
            public void onStarted(String sessionKey) {
                // The invite is sent only once the meet has started. It is sent before the view
                // check, so it goes out even if the view has been detached by then.
                MeetManager.getInstance().inviteToMeetVO(toInvitees(user), null, null);
                if (view != null) {
                    view.hideProgress();
                    view.navigateToMeet();
                }
            }

            @Override
            public void onError(int code, String message) {
                if (view != null) {
                    view.hideProgress();
                    view.showErrorAlert();
                }
            }
        });
    }

    private void startCall() {
        if (view != null) {
            view.showConnectingProgress();
        }
        // The contact is wrapped in a UserImpl as the callee. Failure hides the progress and shows
        // the same error alert as a failed meet.
        MeetManager.getInstance().startAudioCall(null, new UserImpl(user), new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession callSession) {
                // The session is kept in CallSessionManager before navigating; makeCall keeps its
                // session in CallManager instead.
                CallSessionManager.getInstance().setCallSession(callSession);
                if (view != null) {
                    view.hideProgress();
                    view.navigateToPeerMeet(user);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.showErrorAlert();
                }
            }
        });
    }

    @Override
    public void makeCall(final Contact peer, final String peerNumber) {
        if (view != null) {
            view.showConnectingProgress();
        }
        // Dials peerNumber through startPBXCall. The peer contact is only passed on to the call
        // screen.
        MeetManager.getInstance().startPBXCall(null, peerNumber, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession callSession) {
                CallManager.getInstance().setCallSession(callSession);
                if (view != null) {
                    view.hideProgress();
                    view.navigateToCall(peer, peerNumber);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.showErrorAlert();
                }
            }
        });
    }

    @Override
    public void removeContact() {
        // Success leaves the profile through navigateBack; failure keeps it open and shows an
        // error alert.
        userService.removeContact(new Callbacks.AsyncCallback<Contact>() {
            @Override
            public void onCompleted(Contact response) {
                if (view != null) {
                    view.navigateBack();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.showErrorAlert();
                }
            }
        });
    }

    /**
     * Email wins when it is present; otherwise the user id is used, so exactly one of the two
     * lists is set, holding one entry. Each list is copied into an ArrayList because
     * Collections.singletonList cannot be modified.
     */
    private static InviteesVO toInvitees(Contact contact) {
        InviteesVO invitees = new InviteesVO();
        if (!TextUtils.isEmpty(contact.getEmail())) {
            invitees.setEmails(new ArrayList<>(Collections.singletonList(contact.getEmail())));
        } else {
            invitees.setUserIds(new ArrayList<>(Collections.singletonList(contact.getUserId())));
        }
        return invitees;
    }
}

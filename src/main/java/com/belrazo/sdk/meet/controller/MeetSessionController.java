/*
 * Declares the contract for showing a meet: a caller supplies a MeetSessionConfig and
 * ActionListener callbacks for user actions, obtains a support-library Fragment to place in its
 * own layout, and can read the MeetSession. It also inherits everything BaseController declares.
 */
package com.belrazo.sdk.meet.controller;

import android.support.v4.app.Fragment;

import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseController;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.MeetSession;

public interface MeetSessionController extends BaseController {

    Fragment createMeetFragment();

    void setMeetSessionConfig(MeetSessionConfig config);

    void setEndOrLeaveMeetActionListener(ActionListener<Void> listener);

    void setSwitchToFloatingViewActionListener(ActionListener<Void> listener);

    void setSwitchToNormalViewActionListener(ActionListener<Void> listener);

    void setInviteMemberActionListener(ActionListener<Void> listener);

    void setMemberProfileActionListener(ActionListener<User> listener);

    void setAddSharingFilesActionListener(ActionListener<Void> listener);

    /**
     * Unlike the Void listeners, this one is handed an ApiCallback<Boolean>, so the handler
     * answers through that callback instead of receiving a plain value.
     */
    void set2FAActionListener(ActionListener<ApiCallback<Boolean>> listener);

    MeetSession getMeetSession();

}

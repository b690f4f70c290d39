/*
 * Holds one meet session together with the action listeners and config a host app supplies, and
 * hands back the fragment that shows the meet. The constructor puts the controller into the
 * ActionListenerManager cache under the current MeetManager session key, so other code can find it
 * there. createMeetFragment picks the fragment type from the global call session state at the
 * moment it is called. The setters only store values and the getters return them, so a listener
 * counts only if it is set before something reads it. cleanup clears every listener and removes
 * the cache entry, but only once MeetManager reports that no meet is in progress.
 */
package com.belrazo.sdk.meet.impl;

import android.support.v4.app.Fragment;

import com.belrazo.binder.ui.call.flow.CallFragment;
import com.belrazo.binder.ui.call.flow.CallSessionManager;
import com.belrazo.binder.ui.meet.LiveMeetContentFragment;
import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.controller.MeetSessionConfig;
import com.belrazo.sdk.meet.controller.MeetSessionController;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

public class MeetSessionControllerImpl implements MeetSessionController {

    private static final String logTag = MeetSessionControllerImpl.class.getSimpleName();

    /**
     * May be null, so every method here that uses it checks for null first.
     */
    private final MeetSession meetSession;
    private ActionListener<Void> endOrLeaveMeetActionListener;
    private ActionListener<Void> inviteMemberActionListener;
    private ActionListener<User> memberProfileActionListener;
    private ActionListener<Void> switchToNormalViewActionListener;
    private ActionListener<Void> switchToFloatingViewActionListener;
    private ActionListener<Void> addSharingFilesActionListener;
    private ActionListener<ApiCallback<Boolean>> twoFAActionListener;

    /**
     * Null until set, and null again after cleanup; getMeetSessionConfig swaps in a default when
     * it is null.
     */
    private MeetSessionConfig meetSessionConfig;

    public MeetSessionControllerImpl(MeetSession meetSession) {
        this.meetSession = meetSession;

        // A controller built with a null session is never cached, so nothing else can look it up.
        if (meetSession != null) {
            // put controller into cache
            ActionListenerManager.getInstance().putObject(
                    MeetManager.getInstance().getSessionKey(),
                    MeetSessionController.class.getSimpleName(),
                    this);
        }

    }

    @Override
    public Fragment createMeetFragment() {
        Log.i(logTag, "createMeetFragment() called");
        AbsMeetFragment meetFragment = null;
        // In this case the method returns null, so callers must handle a null fragment.
        if (meetSession == null) {
            Log.e(logTag, "meetSession can not be null, maybe you create MeetSessionController with null!!!");
        } else {
            CallSession callSession = CallSessionManager.getInstance().getCallSession();
            // The choice depends on CallSessionManager at call time, not on meetSession. Calling
            // this again after the call session is gone returns a LiveMeetContentFragment instead.
            if (callSession != null) {//it is audio call,just using CallFragment
                Log.i(logTag, "createMeetFragment: it is audio call");
                meetFragment = new CallFragment();
            } else {//others using LiveMeetContentFragment
                meetFragment = new LiveMeetContentFragment();
            }
        }
        return meetFragment;
    }

    @Override
    public MeetSession getMeetSession() {
        return this.meetSession;
    }


    @Override
    public void setMeetSessionConfig(MeetSessionConfig meetSessionConfig) {
        this.meetSessionConfig = meetSessionConfig;
    }

    @Override
    public void setInviteMemberActionListener(ActionListener<Void> actionListener) {
        this.inviteMemberActionListener = actionListener;
    }

    @Override
    public void setMemberProfileActionListener(ActionListener<User> actionListener) {
        this.memberProfileActionListener = actionListener;
    }

    @Override
    public void setEndOrLeaveMeetActionListener(ActionListener<Void> actionListener) {
        this.endOrLeaveMeetActionListener = actionListener;
    }

    @Override
    public void setSwitchToNormalViewActionListener(ActionListener<Void> actionListener) {
        this.switchToNormalViewActionListener = actionListener;
    }

    @Override
    public void setSwitchToFloatingViewActionListener(ActionListener<Void> actionListener) {
        this.switchToFloatingViewActionListener = actionListener;
    }

    @Override
    public void setAddSharingFilesActionListener(ActionListener<Void> actionListener) {
        this.addSharingFilesActionListener = actionListener;
    }

    @Override
    public void set2FAActionListener(ActionListener<ApiCallback<Boolean>> actionListener) {
        this.twoFAActionListener = actionListener;
    }

    @Override
    public void cleanup() {

        // While a meet is still running this call does nothing and every listener stays set. It
        // must be called again after the meet ends to release them.
        if (!MeetManager.isMeetInProgress()) {
            setEndOrLeaveMeetActionListener(null);
            setInviteMemberActionListener(null);
            setMemberProfileActionListener(null);
            setSwitchToNormalViewActionListener(null);
            setSwitchToFloatingViewActionListener(null);
            setMeetSessionConfig(null);
            setAddSharingFilesActionListener(null);
            this.set2FAActionListener(null);

            // remove from cache, when meet is ended.
            if (meetSession != null) {
                // The entry is removed by the meet's ID and the controller's simple class name,
                // which is the same name used when it was stored.
                ActionListenerManager.getInstance().removeObject(
                        meetSession.getMeet().getID(),
                        MeetSessionController.class.getSimpleName()
                );
            }

        }
    }

    /**
     * Needs meetSession to be a MeetSessionImpl; any other MeetSession implementation makes the
     * cast throw ClassCastException.
     */
    public void checkup() {
        if (meetSession != null) {
            ((MeetSessionImpl) meetSession).checkup();
        }
    }

    /**
     * This getter and the ones below return null when the listener was never set or was cleared by
     * cleanup.
     */
    public ActionListener<Void> getInviteMemberActionListener() {
        return this.inviteMemberActionListener;
    }

    public ActionListener<User> getMemberProfileActionListener() {
        return this.memberProfileActionListener;
    }

    public ActionListener<Void> getEndOrLeaveMeetActionListener() {
        return this.endOrLeaveMeetActionListener;
    }

    public ActionListener<Void> getSwitchToNormalViewActionListener() {
        return this.switchToNormalViewActionListener;
    }

    public ActionListener<Void> getSwitchToFloatingViewActionListener() {
        return this.switchToFloatingViewActionListener;
    }

    public MeetSessionConfig getMeetSessionConfig() {
        // Each call returns a new default object, so changes made to it are not kept. Call
        // setMeetSessionConfig to store a config that lasts.
        if (this.meetSessionConfig == null) {
            return new MeetSessionConfig();
        }

        return this.meetSessionConfig;
    }

    public ActionListener<Void> getAddSharingFilesActionListener() {
        return this.addSharingFilesActionListener;
    }

    /**
     * Returns null if no listener was set or cleanup cleared it; otherwise the listener receives
     * an ApiCallback carrying a Boolean.
     */
    public ActionListener<ApiCallback<Boolean>> get2FAActionListener() {
        return this.twoFAActionListener;
    }
}

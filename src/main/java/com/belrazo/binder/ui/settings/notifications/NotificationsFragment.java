/*
 * Shows three notification switches for the current user (binder, meet and email) and writes each
 * change straight to the profile interactor. Each switch is set from the user's stored settings
 * when the view is created, and a click sends the new state. On resume, the root view, when it is
 * a ViewFlipper, shows one of two children depending on whether the system allows notifications
 * for the app. A row opens the app's system settings page.
 */
package com.belrazo.binder.ui.settings.notifications;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;

public class NotificationsFragment
        extends BaseFragment2
        implements View.OnClickListener, ActionBarListenerProvider {
    private final static String TAG = NotificationsFragment.class.getSimpleName();

    private ActionBarView actionBar;
    private SwitchCompat switchBinder;
    private SwitchCompat switchMeet;
    private SwitchCompat switchEmail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user_notifications, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tapping this row opens the app's system settings page through openAppInfo.
        View lineGoAppInfo = view.findViewById(R.id.line_go_settings);
        lineGoAppInfo.setOnClickListener(this);

        switchBinder = (SwitchCompat) view.findViewById(R.id.switch_binder);
        // A click listener is used rather than a checked-change listener, so the setChecked calls
        // that load the stored state send nothing back. By the time onClick runs, the switch has
        // already toggled, so isChecked is the new state: checked sends level 0 and unchecked
        // sends 20.
        switchBinder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchBinder.isChecked()) {
                    MyProfileInteractorImpl.getInstance().setBinderNotificationLevel(0, null);
                } else {
                    MyProfileInteractorImpl.getInstance().setBinderNotificationLevel(20, null);
                }
            }
        });
        // Checked only when the status is exactly 0, so any other value shows as off. Assumes
        // getCurrentUser() is non-null.
        switchBinder.setChecked((MyProfileInteractorImpl.getInstance().getCurrentUser().getBoardNotificationLevel() == 0));

        switchMeet = (SwitchCompat) view.findViewById(R.id.switch_meet);
        switchMeet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchMeet.isChecked()) {
                    MyProfileInteractorImpl.getInstance().setMeetNotificationLevel(0, null);
                } else {
                    MyProfileInteractorImpl.getInstance().setMeetNotificationLevel(20, null);
                }
            }
        });
        // Same rule as the binder switch: checked only when the session level is exactly 0.
        switchMeet.setChecked((MyProfileInteractorImpl.getInstance().getCurrentUser().getSessionNotificationLevel() == 0));

        switchEmail = (SwitchCompat) view.findViewById(R.id.switch_email);
        switchEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the new checked state directly as the enabled flag.
                MyProfileInteractorImpl.getInstance().setEmailNotificationEnabled(switchEmail.isChecked(), null);
            }
        });
        switchEmail.setChecked(MyProfileInteractorImpl.getInstance().getCurrentUser().isNotificationEmailsEnabled());
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionBar = actionbar;
                actionbar.setTitle(R.string.Notifications);
                actionbar.setBackButton(R.string.Back);
                actionbar.hideRightFlipper();
            }
        };
    }

    @Override
    public void onResume() {
        // Runs on every resume, so coming back from the system settings page updates the shown
        // child: 1 when notifications are enabled, 0 when they are not.
        if (rootView instanceof ViewFlipper) {
            ((ViewFlipper) rootView)
                    .setDisplayedChild(NotificationManagerCompat.from(getContext()).areNotificationsEnabled() ? 1 : 0);
        }

        super.onResume();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.line_go_settings) {
            openAppInfo();
        } else if (id == R.id.btn_left_text) {
            ActivityUtils.finishActivity(getActivity());
        }
    }

    private void openAppInfo() {
        try {
            Intent localIntent = new Intent();
            // The standard Android action for an app's details page, with a package URI that names
            // this app.
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", BinderAppDelegate.getPackageName(), null);
            localIntent.setData(uri);
            super.startActivity(localIntent);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Log.w(TAG, "openAppInfo: cannot open app info!");
        }
    }

}

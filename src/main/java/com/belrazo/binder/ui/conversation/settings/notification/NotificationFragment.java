/*
 * Shows and changes one binder's push notification level, with three choices: all activities (0),
 * related only (10) and nothing (20). onCreate builds the presenter from the binder in the
 * arguments. onViewCreated wires the rows, sets their enabled state and attaches the view, and the
 * presenter then shows the stored level without saving it. Tapping a row shows that level and asks
 * the presenter to save it. When the current user's account settings mode is not 0, the choices
 * are disabled and a link to the account-wide notification settings appears instead.
 */
package com.belrazo.binder.ui.conversation.settings.notification;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.settings.notifications.NotificationsFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;

import org.parceler.Parcels;

/**
 * Conversation notification settings
 */
public class NotificationFragment extends BaseFragment3<NotificationPresenter>
        implements View.OnClickListener, ActionBarListenerProvider, NotificationView {

    public static final String TAG = NotificationFragment.class.getSimpleName();

    /**
     * Only the checkbox of the current level is visible and checked. The other two are hidden and
     * unchecked.
     */
    private CheckBox allActivitiesCheckBox;
    private CheckBox relatedCheckBox;
    private CheckBox nothingCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created here, before any view exists, so it holds the binder when
        // onViewCreated attaches the view.
        presenter = new NotificationPresenterImpl();
        presenter.init(getBinder());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_binder_notifications, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View lineGoAppInfo = view.findViewById(R.id.line_go_settings);
        lineGoAppInfo.setOnClickListener(this);

        View lineActivities = view.findViewById(R.id.line_all_activities);
        lineActivities.setOnClickListener(this);
        allActivitiesCheckBox = (CheckBox) view.findViewById(R.id.chk_all_activities);
        allActivitiesCheckBox.setOnClickListener(this);

        View lineRelated = view.findViewById(R.id.line_related);
        lineRelated.setOnClickListener(this);
        relatedCheckBox = (CheckBox) view.findViewById(R.id.chk_related);

        View lineNothing = view.findViewById(R.id.line_nothing);
        lineNothing.setOnClickListener(this);
        nothingCheckBox = (CheckBox) view.findViewById(R.id.chk_nothing);

        View tvGoAccountSettings = view.findViewById(R.id.tv_go_account_settings);
        tvGoAccountSettings.setOnClickListener(this);

        // Sets the enabled state and row visibility before attaching, and attaching is what
        // triggers the first showNotificationLevel.
        refreshViews();
        presenter.attachView(this);
    }

    private void refreshViews() {
        // The level choices can be edited only when the account settings mode is 0.
        boolean enabled = isAccountSettingsHidden();
        allActivitiesCheckBox.setEnabled(enabled);
        TextView tvAll = (TextView) rootView.findViewById(R.id.tv_all_activities);
        tvAll.setEnabled(enabled);
        relatedCheckBox.setEnabled(enabled);
        TextView tvRelated = (TextView) rootView.findViewById(R.id.tv_related);
        tvRelated.setEnabled(enabled);
        nothingCheckBox.setEnabled(enabled);
        TextView tvNothing = (TextView) rootView.findViewById(R.id.tv_nothing);
        tvNothing.setEnabled(enabled);

        View lineRelated = rootView.findViewById(R.id.line_related);
        Board binder = getBinder();
        // The related-only row is hidden for conversation binders.
        lineRelated.setVisibility(binder != null && binder.isConversation() ? View.GONE : View.VISIBLE);

        View lineGoToAccountSettings = rootView.findViewById(R.id.line_go_account_settings);
        // This link is shown exactly when the choices above are disabled, because it uses the
        // opposite test on the same mode value.
        lineGoToAccountSettings.setVisibility(MyProfileInteractorImpl.getInstance().getCurrentUser().getAccountSettingsMode() != 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Notifications);
                actionbar.setBackButton(R.string.Back);
                actionbar.hideRightFlipper();
            }
        };
    }

    @Override
    public void onResume() {
        // If the layout root is a ViewFlipper, it shows child 1 when the system allows this app's
        // notifications and child 0 otherwise. This is checked on every resume, since the user may
        // have changed it in system settings.
        if (rootView instanceof ViewFlipper) {
            ((ViewFlipper) rootView).setDisplayedChild(
                    (NotificationManagerCompat.from(getContext()).areNotificationsEnabled() ? 1 : 0));
        }
        // Sync settings
        refreshViews();

        super.onResume();
    }

    @Override
    public void showNotificationLevel(int level, boolean sync) {
        Log.i(TAG, "setNotificationLevel: level={}", level);

        // Each known level shows only its own checkbox, checked. An unknown level leaves the
        // checkboxes as they were but is still sent to the presenter when sync is true.
        switch (level) {
            // all activities
            case 0:
                allActivitiesCheckBox.setChecked(true);
                allActivitiesCheckBox.setVisibility(View.VISIBLE);
                relatedCheckBox.setChecked(false);
                relatedCheckBox.setVisibility(View.GONE);
                nothingCheckBox.setChecked(false);
                nothingCheckBox.setVisibility(View.GONE);
                break;
            // related only
            case 10:
                allActivitiesCheckBox.setChecked(false);
                allActivitiesCheckBox.setVisibility(View.GONE);
                relatedCheckBox.setChecked(true);
                relatedCheckBox.setVisibility(View.VISIBLE);
                nothingCheckBox.setChecked(false);
                nothingCheckBox.setVisibility(View.GONE);
                break;
            // nothing
            case 20:
                allActivitiesCheckBox.setChecked(false);
                allActivitiesCheckBox.setVisibility(View.GONE);
                relatedCheckBox.setChecked(false);
                relatedCheckBox.setVisibility(View.GONE);
                nothingCheckBox.setChecked(true);
                nothingCheckBox.setVisibility(View.VISIBLE);
                break;
        }

        // sync is false when the presenter shows the stored level on attach, so displaying the
        // current value does not save it again.
        if (presenter != null && sync) {
            presenter.updateNotificationLevel(level);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.line_go_settings) {
            openAppSettings();
        } else if (id == R.id.btn_left_text) {
            ActivityUtils.closeActivity(getActivity());
        } else if (id == R.id.line_all_activities) {
            // Nothing is sent when the tapped level is already checked and visible. A hidden
            // checkbox means it is not the current level, whatever its checked state.
            if (!allActivitiesCheckBox.isChecked() || allActivitiesCheckBox.getVisibility() == View.GONE) {
                showNotificationLevel(0, true);
            }
        } else if (id == R.id.line_related) {
            if (!relatedCheckBox.isChecked() || relatedCheckBox.getVisibility() == View.GONE) {
                showNotificationLevel(10, true);
            }
        } else if (id == R.id.line_nothing) {
            if (!nothingCheckBox.isChecked() || nothingCheckBox.getVisibility() == View.GONE) {
                showNotificationLevel(20, true);
            }
        } else if (id == R.id.tv_go_account_settings) {
            openAccountSettings();
        }
    }

    private void openAppSettings() {
        try {
            Intent intent = new Intent();
            // Opens the system application details screen for this app's package, built as a
            // package: URI.
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", BinderAppDelegate.getPackageName(), null);
            intent.setData(uri);
            super.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
            Log.w(TAG, "openAppInfo: cannot open app info!");
        }
    }

    private void openAccountSettings() {
        // Opens the account-wide NotificationsFragment inside a stack activity, with no arguments.
        ActivityUtils.startActivity(getContext(), MXStackActivity.class,
                NotificationsFragment.class, null);
    }

    private boolean isAccountSettingsHidden() {
        return MyProfileInteractorImpl.getInstance().getCurrentUser().getAccountSettingsMode() == 0;
    }

    /**
     * Unwraps the Parceler-wrapped "binder" argument and converts it with toEntity on every call.
     * Returns null when there are no arguments or no such value.
     */
    private Board getBinder() {
        Board binder = null;
        if (getArguments() != null) {
            UserBinderVO binderVO = Parcels.unwrap(getArguments().getParcelable("binder"));
            if (binderVO != null) {
                binder = binderVO.toEntity();
            }
        }
        return binder;
    }

}

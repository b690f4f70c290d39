package com.belrazo.binder.ui.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.feature.AppSession;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.app.AppFactory;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.PrefUtils;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.home.HomeTabRegistry;
import com.belrazo.binder.ui.member.RowAdapter;
import com.belrazo.binder.ui.member.RowItem;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.pager2.AppStoreService;
import com.belrazo.binder.ui.search.FavoritesFragment;
import com.belrazo.binder.ui.search.MentionedMeFragment;
import com.belrazo.binder.ui.settings.notifications.NotificationsFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.parceler.Parcels;

import state.AppStateListener;

public class SettingsFragment extends BaseFragment
        implements
            View.OnClickListener,
            AdapterView.OnItemClickListener,
            ActionBarListenerProvider,
            AlertDialogFragment.DialogCallback,
            ProfileSettingsView {
    private static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Vertical container added to the list as a single non-selectable header; the resend row and
     * the profile row live inside it.
     */
    private LinearLayout headerLayout;
    private View profileRow;
    private View copyrightRow;
    private View resendRow;

    private MXAvatarImageView avatarView;
    private TextView nameView;
    private TextView orgView;

    /**
     * Stays null unless buildSettingsItems decides to show the plan row, so setOrgType checks it
     * before setting a subtitle.
     */
    private RowItem planItem;

    private SettingsPresenter presenter;

    private ListView listView;
    private RowAdapter adapter;
    private AppStoreService appStoreService;
    /**
     * Maps row ids (11, 12, ...) to the overflow tabs they open; cleared and refilled on every
     * addTabItems call.
     */
    private HashMap<Integer, HomeTabRegistry.TabInfo> tabInfoMap = new HashMap<>();

    private RowItem notificationItem;
    private RowItem vibrateItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppStateListener.onCreate(this, savedInstanceState);

        // The presenter exists from onCreate on but is attached to this view only at the end of
        // setupViews.
        presenter = new ProfileSettingsPresenterImpl();
        presenter.init(null);

        // When there is no factory or service, appStoreService stays null and openAppStoreReview
        // does nothing.
        AppFactory factory = BinderAppDelegate.getInstance().getPushFactory();
        if (factory != null) {
            appStoreService = factory.getAppStoreService();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppStateListener.onSaveInstanceState(this, outState);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        // The content layout must be set before setupViews looks up android.R.id.list in it.
        super.setContentLayout(R.layout.fragment_settings);

        headerLayout = new LinearLayout(getActivity());
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setPadding(0, 0, 0,
                getResources().getDimensionPixelSize(R.dimen.row_cell_top_padding));

        // Inflated without a parent because addListFooter later hands it to the ListView.
        copyrightRow = LayoutInflater.from(getContext()).inflate(R.layout.row_copyright, null);

        Contact current = MyProfileInteractorImpl.getInstance().getCurrentUser();
        // The resend row appears only for a known current user with a non-empty email that is not
        // yet verified; a null user gets no row.
        boolean hasEmail = current != null && !TextUtils.isEmpty(current.getEmail());
        if (hasEmail && !current.isEmailVerified()) {
            // Inflated with attachToRoot false and then added by hand, so resendRow points at the
            // row itself and showProgress can remove it.
            resendRow = LayoutInflater.from(getActivity())
                    .inflate(R.layout.layout_resend_confirmation, headerLayout, false);
            headerLayout.addView(resendRow);
            View btnResend = resendRow.findViewById(R.id.btn_resend_confirmation);
            btnResend.setOnClickListener(SettingsFragment.this);
        }

        profileRow = LayoutInflater.from(getContext()).inflate(R.layout.item_profile_me, headerLayout, false);
        headerLayout.addView(profileRow);
        profileRow.setOnClickListener(this);

        setupViews();
    }

    private void setupViews() {
        avatarView = (MXAvatarImageView) profileRow.findViewById(R.id.iv_avatar);
        nameView = (TextView) profileRow.findViewById(R.id.tv_name);
        orgView = (TextView) profileRow.findViewById(R.id.tv_org);

        TextView version = (TextView) copyrightRow.findViewById(R.id.tv_version);
        version.setText(getVersionText());
        // The version line is hidden in release builds and shown otherwise.
        version.setVisibility(AppSession.isReleaseBuild() ? View.GONE : View.VISIBLE);

        TextView copyright = (TextView) copyrightRow.findViewById(R.id.tv_copyright);
        copyright.setText(getCopyrightText());
        copyright.setVisibility(AppSession.isCopyrightHidden() ? View.GONE : View.VISIBLE);

        this.listView = (ListView) super.findView(android.R.id.list);
        this.listView.setOnItemClickListener(this);

        this.adapter = new RowAdapter(getActivity());

        // The call order here is the display order of the rows; the header and footer are attached
        // before setAdapter, as older ListView versions require.
        addTabItems();
        buildSettingsItems();
        addOtherItems();
        addLogoutItem();
        addListHeader();
        addListFooter();

        this.listView.setAdapter(adapter);

        // Attached only after the adapter is filled, so presenter callbacks such as setOrgType
        // find planItem and the adapter in place.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    private void buildSettingsItems() {
        // Rows are collected first so setRowPositions can mark the first, middle and last ones
        // before they are added.
        List<RowItem> mCellMenuRowItems = new ArrayList<>();

        // False for enterprise accounts or when the plan flag is off; in that case planItem is
        // never created.
        boolean showPlan = !AppSession.isEnterpriseAccount()
                && FeatureFlags.getInstance().isEnabled(R.bool.enable_plan_information);

        RowItem groupHeader = new RowItem(BinderAppDelegate.getBrandedString(R.string.Settings));
        adapter.addItem(groupHeader);

        notificationItem = new RowItem(
                null,
                null,
                getString(R.string.Notifications),
                null,
                -1);
        notificationItem.setIcon(R.drawable.setting_notification);
        // Id 6 routes to openSettingsDetail in onItemClick.
        notificationItem.setId(6);
        notificationItem.setPaddingRes(R.dimen.profile_cell_padding);
        notificationItem.setShowArrow(true);
        mCellMenuRowItems.add(notificationItem);

        vibrateItem = new RowItem(
                null,
                null,
                getString(R.string.FR_Vibrate),
                null,
                -1);
        vibrateItem.setIcon(R.drawable.setting_vibrate);
        vibrateItem.setPaddingRes(R.dimen.profile_cell_padding);
        vibrateItem.setShowArrow(false);
        vibrateItem.setType(RowItem.ItemType.Switch);
        // The switch starts from the stored KEY_VIBRATE preference (true when unset), and every
        // toggle writes the new state back.
        vibrateItem.setChecked(PrefUtils.getBoolean("KEY_VIBRATE", true));
        vibrateItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtils.putBoolean("KEY_VIBRATE", isChecked);
            }
        });
        mCellMenuRowItems.add(vibrateItem);

        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_modify_password)) {
            RowItem changePassItem = new RowItem(
                    null,
                    null,
                    getString(R.string.Change_Password),
                    null,
                    -1);
            // Id 7 routes to openChangePassword.
            changePassItem.setId(7);
            changePassItem.setPaddingRes(R.dimen.profile_cell_padding);
            changePassItem.setIcon(R.drawable.setting_key);
            changePassItem.setShowArrow(true);
            mCellMenuRowItems.add(changePassItem);
        }

        if (showPlan) {
            String accountType = getString(R.string.Plan);
            planItem = new RowItem(null, null, accountType, null, -1);
            planItem.setIcon(R.drawable.setting_plan);
            // Id 1 routes to openPlanInfo.
            planItem.setId(1);
            planItem.setPaddingRes(R.dimen.profile_cell_padding);
            planItem.setShowArrow(true);
            mCellMenuRowItems.add(planItem);
        }

        // With change-password on and plan off, for example, the three rows get positions 0, 2, 1.
        setRowPositions(mCellMenuRowItems);
    }


    private void addTabItems() {
        // Cleared before the tablet check, so on tablets the map stays empty and no tab rows are
        // added.
        tabInfoMap.clear();
        if (KeyboardUtils.isTablet(getContext())) {
            return;
        }
        List<HomeTabRegistry.TabInfo> tabInfos = HomeTabRegistry.getInstance().getOverflowTabs();
        Collections.sort(tabInfos);

        for (int i = 0; i < tabInfos.size(); i++) {
            HomeTabRegistry.TabInfo tabInfo = tabInfos.get(i);
            // A lone tab counts as not first. Traced: one tab gives isFirst false and isLast true,
            // so type 1; three tabs give types 0, 2, 1.
            boolean isFirst = tabInfos.size() == 1 ? false : i == 0;
            boolean isLast = i == tabInfos.size() - 1;
            // Tab ids start at 11, clear of the fixed ids 1 to 9, so onItemClick falls through to
            // its tabInfoMap lookup for them.
            addTabItem(tabInfo, i + 11, isFirst, isLast);
            tabInfoMap.put(i + 11, tabInfo);
        }
    }

    @Override
    public void onDestroy() {
        // With the adapter nulled, a late setOrgType skips notifyDataSetChanged.
        adapter = null;
        if (presenter != null) {
            presenter.release();
            presenter = null;
        }

        super.onDestroy();
    }

    @Override
    public void setUser(Contact user) {
        final String firstName = user.getFirstName();
        final String lastName = user.getLastName();
        if (avatarView != null) {
            // The picture loads asynchronously; on failure the avatar falls back to the initials
            // built from the captured first and last names.
            user.loadPicture2x(new EntityBase.ChangeListener() {
                @Override
                public void onDownloadCompleted(String requestId, final String result) {
                    avatarView.setAvatarFromUrl(result, NameUtils.getInitials(firstName, lastName));
                }

                @Override
                public void onDownloadFailed(String requestId, int errorCode, String errorMessage) {
                    avatarView.setAvatarFromUrl(null, NameUtils.getInitials(firstName, lastName));
                }

                @Override
                public void onDownloadProgress(String requestId, long bytes, long totalBytes) {

                }
            });
        }

        if (nameView != null) {
            nameView.setText(user.getDisplayName());
        }

        setOrganization(user);
    }

    @Override
    public void setOrganization(Contact user) {
        // Returns when the fragment is no longer attached to an activity.
        if (getActivity() == null)
            return;

        String orgName = MyProfileInteractorImpl.getInstance().getOrgName();
        String titleName = user.getTitle();
        if (orgView != null) {
            // Traced: title "Lead" and org "Sales" give "Lead | Sales"; only one of them gives
            // just that one; neither hides the view.
            if (TextUtils.isEmpty(orgName) && TextUtils.isEmpty(titleName)) {
                orgView.setVisibility(View.GONE);
            } else {
                String str;
                if (TextUtils.isEmpty(orgName) || TextUtils.isEmpty(titleName)) {
                    if (TextUtils.isEmpty(orgName)) {
                        str = String.format("%s", titleName);
                    } else {
                        str = String.format("%s", orgName);
                    }
                } else {
                    str = String.format("%s | %s", titleName, orgName);
                }
                orgView.setText(str);
                orgView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Tag of the email-entry dialog; onCreateDialogView and onDialogPositiveClick both match on
     * it.
     */
    private static final String TAG_NO_EMAIL = "email_empty_dialog";

    @Override
    public void showEmailRequired() {
        AlertDialogFragment.DialogBuilder builder =
                new AlertDialogFragment.DialogBuilder(getActivity());
        // The view callback lets onCreateDialogView supply the edit-text content for this tag.
        builder.setViewCallback(this);
        builder.setTitle(R.string.Enter_Email);
        builder.setPositiveButton(R.string.OK, this);
        builder.setNegativeButton(R.string.Cancel);
        super.showDialog(builder.create(), TAG_NO_EMAIL);
    }

    @Override
    public void setOrgType(String businessType) {
        Log.i(TAG, "setAccountType(), businessType={}", businessType);

        if (planItem != null) {
            int type = -1;
            // Only the two listed business types map to 0 or 1; any other string stays at -1 and
            // falls to the business_pro subtitle.
            switch (businessType) {
                case "belrazo-business-single":
                    type = 0;
                    break;
                case "belrazo-business-free":
                    type = 1;
                    break;
            }

            switch (type) {
                case 0:
                    planItem.setSubtitle(getString(R.string.individual_free));
                    break;
                case 1:
                    planItem.setSubtitle(getString(R.string.business_free));
                    break;
                default:
                    planItem.setSubtitle(getString(R.string.business_pro));
                    break;
            }
        }

        // Redraws the list so the changed plan subtitle appears.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAutoJoinAudio(boolean enabled) {

    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        final String tag = dialog.getTag();
        // An empty email is ignored and no presenter call is made.
        if (TAG_NO_EMAIL.equals(tag)) {
            EditText emailEt = (EditText) dialog.getContentView().findViewById(R.id.editText);
            String email = emailEt.getText().toString();
            Log.i(TAG, "onClickPositive(), email={}", email);
            if (!TextUtils.isEmpty(email)) {
                if (presenter != null) {
                    presenter.saveEmail(email);
                }
            }
        } else if (TAG_CONFIRM_LOGOUT.equals(tag)) {
            doLogout();
        } else if (TAG_CREATE_PERSONAL_URL.equals(tag)) {
            // Unlike the email case, the alias goes to the presenter even when empty.
            EditText etAlias = (EditText) dialog.getContentView().findViewById(R.id.editText);
            String newAlias = etAlias.getText().toString();
            Log.i(TAG, "onClickPositive(), newAlias={}", newAlias);
            if (presenter != null) {
                presenter.createPersonalUrl(newAlias);
            }
        }
    }

    @Override
    public View onCreateDialogView(AlertDialogFragment dialog) {
        final String tag = dialog.getTag();

        View view;
        // Both edit dialogs use dialog_with_edit; the personal-URL one is forced to a single line,
        // and any other tag falls back to the base view.
        if (TAG_NO_EMAIL.equals(tag)) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            view = inflater.inflate(R.layout.dialog_with_edit, null);
        } else if (TAG_CREATE_PERSONAL_URL.equals(tag)) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            view = inflater.inflate(R.layout.dialog_with_edit, null);
            EditText etName = (EditText) view.findViewById(R.id.editText);
            etName.setSingleLine();
        } else {
            view = super.onCreateDialogView(dialog);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            // Pairs with attachView in setupViews.
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // btn_right_text finishes the hosting activity, btn_resend_confirmation asks the presenter
        // to resend, and rl_profile_me opens the profile.
        if (id == R.id.btn_right_text) {
            ActivityUtils.finishActivity(getActivity());
        } else if (id == R.id.btn_resend_confirmation) {
            resendConfirmation();
        } else if (id == R.id.rl_profile_me) {
            openProfile();
        }
    }

    private static final String TAG_CREATE_PERSONAL_URL = "create_personal_url_dlg";

    @Override
    public void onDialogNegativeClick(AlertDialogFragment dialog) {
        final String tag = dialog.getTag();
        // Cancel on the personal-URL dialog refreshes the activity; cancel on any other dialog
        // does nothing here.
        if (TAG_CREATE_PERSONAL_URL.equals(tag)) {
            ActivityUtils.refreshActivity(getActivity());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The footer is added without data, so clicking it yields null here and the method
        // returns.
        RowItem item = (RowItem) adapterView.getItemAtPosition(position);
        if (item == null)
            return;

        final int clickedId = item.getId();
        // Ids set in this class: 1 plan, 3 help, 4 review, 5 logout, 6 notifications, 7 change
        // password. Any id not listed goes to the tabInfoMap lookup, and an unknown id does
        // nothing.
        if (clickedId == 3) {
            showHelpMenu();
        } else if (clickedId == 4) {
            openAppStoreReview();
        } else if (clickedId == 2) {
            openSupportPage();
        } else if (clickedId == 5) {
            confirmLogout();
        } else if (clickedId == 1) {
            openPlanInfo();
        } else if (clickedId == 8) {
            openSearchUsers();
        } else if (clickedId == 9) {
            openSearchContent();
        } else if (clickedId == 6) {
            openSettingsDetail();
        } else if (clickedId == 7) {
            openChangePassword();
        } else {
            if (tabInfoMap.containsKey(clickedId)) {
                HomeTabRegistry.TabInfo tabInfo = tabInfoMap.get(clickedId);
                tabInfo.getStarter().start(getContext(), new Bundle());
            }
        }
    }

    private void openChangePassword() {
        // Changing the password is blocked with a toast while a meet is in progress.
        if (MeetManager.isMeetInProgress()) {
            ActivityUtils.showToast(getContext(), R.string.There_is_a_Meet_in_progress);
            return;
        }

        Bundle args = new Bundle();
        args.putBoolean("backStackEnabled", true);

        // Tablets swap the fragment in place; phones start a stack activity that hosts the
        // fragment.
        if (KeyboardUtils.isTablet(getContext())) {
            ChangePasswordFragment fragment = new ChangePasswordFragment();
            ActivityUtils.navigateToFragment(getActivity(), fragment, args, true);
        } else {
            ActivityUtils.startStackActivity(getActivity(), ActivityNavigator.getActivityClass(8), ChangePasswordFragment.class, args);
        }
    }


    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string._More);
                actionbar.hideLeftSwitcher();
                // The right text is the Close button, and onClick handles it through
                // btn_right_text.
                actionbar.setRightText(R.string.Close);
                actionbar.setRightButtonTextEnable(true);
            }
        };
    }

    /**
     * Assembles the branded product name, the word Version, the version name and the version code
     * in parentheses, e.g. "... Version 3.2 (120)".
     */
    private String getVersionText() {
        StringBuffer version = new StringBuffer();
        version.append(BinderAppDelegate.getBrandedString(R.string.production_name));
        version.append(" ");
        version.append(BinderAppDelegate.getBrandedString(R.string.Version));
        version.append(" ");
        version.append(BinderAppDelegate.getInstance().getVersionFactory().getVersionProvider().getVersionName());
        version.append(
                String.format(" (%d)", BinderAppDelegate.getInstance().getVersionFactory().getVersionProvider().getVersionCode()));

        return version.toString();
    }

    private String getCopyrightText() {
        StringBuffer buf = new StringBuffer();
        buf.append(BinderAppDelegate.getBrandedString(R.string.Copyright));
        buf.append("\u00A9").append("2018");
        buf.append(" ");
        buf.append(BinderAppDelegate.getBrandedString(R.string.company_name));
        buf.append(" ");
        buf.append(BinderAppDelegate.getBrandedString(R.string.All_rights_reserved));

        return buf.toString();
    }

    private static final String TAG_CONFIRM_LOGOUT = "logout_confirm";

    /**
     * The dialog is shown under TAG_CONFIRM_LOGOUT, so onDialogPositiveClick routes its OK to doLogout.
     */
    public void confirmLogout() {

        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
        int positiveBtnResId = R.string.Logout;
        String message = BinderAppDelegate.getBrandedString(R.string.Are_you_sure_you_want_to_Logout);
        builder.setMessage(message);
        builder.setPositiveButton(positiveBtnResId, this);
        builder.setNegativeButton(R.string.Cancel);
        // The dialog is shown through the fragment manager under TAG_CONFIRM_LOGOUT.
        builder.show(getFragmentManager(), TAG_CONFIRM_LOGOUT);
    }

    private void doLogout() {
        // Logout is refused with a toast during a meet, and skipped when the presenter has already
        // been released.
        if (MeetManager.isMeetInProgress()) {
            ActivityUtils.showToast(getContext(), R.string.There_is_a_Meet_in_progress);
        } else {
            if (presenter != null) {
                presenter.logout();
            }
        }
    }

    private void openPlanInfo() {
        ActivityNavigator.navigateToBilling(getContext());
    }


    private void resendConfirmation() {
        if (presenter != null) {
            presenter.resendConfirmation();
        }
    }

    private void openAppStoreReview() {
        // Gated on the service found in onCreate; reviewOnMarket looks the service up again on its
        // own.
        if (appStoreService != null) {
            reviewOnMarket(getContext());
        }
    }

    private void showHelpMenu() {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
        builder.setTitle(R.string.Help_Support);
        // Keys are action ids (1 help center, 2 contact support, 3 feedback) and values are string
        // resources; the click handler relies on the adapter reporting each key as the item id.
        final SparseIntArray ids = new SparseIntArray();
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_help_center)){
            ids.put(1, R.string.Help_Center);
        }
        // Contact Support is always offered; the other two entries depend on flags.
        ids.put(2, R.string.Contact_Support);
        if (com.belrazo.binder.ui.settings2.FeatureFlags.getInstance().showSendFeedback())
            ids.put(3, R.string.Submit_Feedback);
        final ArrayAdapter<String> arrayAdapter = KeyboardUtils.createAdapter(getActivity(), ids);

        builder.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Switching on the item id rather than the position keeps actions correct
                        // when entries are missing; e.g. with the help center off, position 0 has
                        // id 2 and opens Contact Support.
                        int id = (int) arrayAdapter.getItemId(which);
                        switch (id) {
                            case 1:
                                openSupportPage();
                                break;
                            case 2:
                                ActivityUtils.startStackActivity(getActivity(), ActivityNavigator.getActivityClass(8), ContactSupportFragment.class, null);
                                break;
                            case 3:
                                ActivityUtils.startStackActivity(getActivity(), ActivityNavigator.getActivityClass(8), FeedbackFragment.class, null);
                                break;
                        }

                    }
                });
        builder.show();
    }

    private void openSupportPage() {
        URL url = null;
        // A malformed support URL is only logged, and nothing is opened.
        try {
            url = new URL(BinderAppDelegate.getBrandedString(R.string.support_url));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url != null) {
            // Opened with the application context rather than the activity.
            ActivityUtils.openUrl(BinderAppDelegate.getInstance().getApplication(), url);
        }
    }

    private void openProfile() {
        Bundle args = new Bundle();
        args.putBoolean("backStackEnabled", true);

        // Same tablet and phone split as openChangePassword.
        if (KeyboardUtils.isTablet(getContext())) {
            MyProfileFragment fragment = new MyProfileFragment();
            ActivityUtils.navigateToFragment(getActivity(), fragment, args, true);
        } else {
            ActivityUtils.startStackActivity(getActivity(), ActivityNavigator.getActivityClass(8), MyProfileFragment.class, args);
        }
    }

    private void addListHeader() {
        // Passed with isSelectable false, so the header is not clickable as a list item; only its
        // profile and resend views react.
        this.listView.addHeaderView(this.headerLayout, "LIST_HEADER", false);
    }

    private void addListFooter() {
        listView.addFooterView(copyrightRow);
    }

    private void addTabItem(HomeTabRegistry.TabInfo tab, int id, boolean isFirst, boolean isLast) {
        int type;
        // Traced: first and last gives 4, first only 0, last only 1, middle 2.
        if (isFirst) {
            if (isLast) {
                type = 4;
            } else {
                type = 0;
            }
        } else {
            if (isLast) {
                type = 1;
            } else {
                type = 2;
            }
        }

        RowItem tabItem = new RowItem(null, null, tab.getTitle().toString(), null, type);
        tabItem.setIcon(tab.getMenuIconRes());
        tabItem.setId(id);
        tabItem.setPaddingRes(R.dimen.profile_cell_padding);
        tabItem.setShowArrow(true);
        adapter.addItem(tabItem);
    }

    private void addOtherItems() {
        List<RowItem> others = new ArrayList<>();
        RowItem groupHeader = new RowItem(BinderAppDelegate.getBrandedString(R.string.Other));
        adapter.addItem(groupHeader);

        boolean helpAndSupportVisible = FeatureFlags.getInstance().isEnabled(R.bool.enable_help_support);
        // The review row needs both the settings2 flag and the enable_review_option resource flag.
        boolean appReviewVisible = com.belrazo.binder.ui.settings2.FeatureFlags.getInstance().showAppReview() &&
                FeatureFlags.getInstance().isEnabled(R.bool.enable_review_option);

        if (appReviewVisible) {
            RowItem reviewItem = new RowItem(
                    null,
                    null,
                    getString(R.string.Review_Belrazo_on_App_Store),
                    null,
                    -1);
            reviewItem.setId(4);
            reviewItem.setPaddingRes(R.dimen.profile_cell_padding);
            others.add(reviewItem);
        }

        if (helpAndSupportVisible) {
            RowItem helpAndSupportItem = new RowItem(
                    null,
                    null,
                    getString(R.string.Help_Support),
                    null,
                    -1);
            helpAndSupportItem.setId(3);
            helpAndSupportItem.setPaddingRes(R.dimen.profile_cell_padding);
            others.add(helpAndSupportItem);
        }

        // When neither row is visible, only the Other group header is added.
        setRowPositions(others);
    }

    private void addLogoutItem() {
        String logout = getString(R.string.Log_Out);
        // A single centered red row of type 4 whose id 5 routes to confirmLogout.
        RowItem menuLogout = new RowItem(null, null, logout, null, 4);
        menuLogout.setTextColor(Color.RED);
        menuLogout.setId(5);
        menuLogout.setGravity(Gravity.CENTER);
        menuLogout.setShowArrow(false);
        menuLogout.setPaddingRes(R.dimen.profile_cell_padding);
        adapter.addItem(menuLogout);
    }

    @Override
    public void showMeetingInProgress() {
        // Shown using the application context from BinderAppDelegate, not this fragment's
        // activity.
        MXAlertDialog.showMessageAlert(
                BinderAppDelegate.getContext(),
                BinderAppDelegate.getBrandedString(R.string.Meet_In_Progress),
                null);
    }

    @Override
    public void showProgress() {
        // The resend row lives inside the header layout, not as a list header of its own
        if (resendRow != null) {
            // resendRow is not cleared, so a later call repeats removeView on a view no longer in
            // the layout, which ViewGroup ignores.
            headerLayout.removeView(resendRow);
        }
    }

    @Override
    public void showVerificationSent() {
        ActivityUtils.showToast(getContext(), R.string.Send_successfully);
    }

    @Override
    public void setAlias(String alias) {

    }

    @Override
    public void showUnits(String units) {
        Log.i(TAG, "showUnits() called with: units = {}", units);
    }

    /**
     * Static, so it can run without this fragment. Nothing starts when the context is null or no
     * review intent is available, and a missing handler activity is caught and logged.
     */
    public static void reviewOnMarket(Context context) {
        Log.i(TAG, "reviewOnMarket: context={}", context);
        Intent intent = null;
        AppFactory factory = BinderAppDelegate.getInstance().getPushFactory();
        if (factory != null) {
            AppStoreService appStoreService = factory.getAppStoreService();
            if (appStoreService != null) {
                intent = appStoreService.getReviewIntent();
            }
        }
        Log.i(TAG, "reviewOnMarket: intent={}", intent);
        if (context != null && intent != null) {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    protected void openSearchUsers() {
        // Requires a non-null current user; its item and object ids travel to MentionedMeFragment
        // as a Parceler-wrapped UserObjectVO under "entity".
        Contact currentUser = MyProfileInteractorImpl.getInstance().getCurrentUser();
        Bundle args = new Bundle();
        UserObjectVO value = new UserObjectVO();
        value.setItemId(currentUser.getItemId());
        value.setObjectId(currentUser.getObjectId());
        args.putParcelable("entity", Parcels.wrap(value));
        ActivityUtils.startStackActivity(getContext(), MXStackActivity.class, MentionedMeFragment.class, args);
    }


    protected void openSearchContent() {
        // Same argument setup as openSearchUsers, but opens FavoritesFragment.
        Contact currentUser = MyProfileInteractorImpl.getInstance().getCurrentUser();
        Bundle args = new Bundle();
        UserObjectVO value = new UserObjectVO();
        value.setItemId(currentUser.getItemId());
        value.setObjectId(currentUser.getObjectId());
        args.putParcelable("entity", Parcels.wrap(value));
        ActivityUtils.startStackActivity(getContext(), MXStackActivity.class, FavoritesFragment.class, args);
    }

    private void openSettingsDetail() {
        // Opens NotificationsFragment with no arguments.
        ActivityUtils.startStackActivity(getContext(), MXStackActivity.class, NotificationsFragment.class, null);

    }

    private void setRowPositions(List<RowItem> cellMenuRowItems) {
        // Traced: an empty list adds nothing, one row gets position 1, two rows get 0 and 1, and
        // four rows get 0, 2, 2, 1.
        if (cellMenuRowItems.size() > 0) {
            if (cellMenuRowItems.size() == 1) {
                cellMenuRowItems.get(0).setPosition(1);
                adapter.addItem(cellMenuRowItems.get(0));
            } else {
                for (int i = 0; i < cellMenuRowItems.size(); i++) {
                    RowItem cellMenuRowItem = cellMenuRowItems.get(i);
                    if (i == 0) {
                        cellMenuRowItem.setPosition(0);
                    } else if (i == cellMenuRowItems.size() - 1) {
                        cellMenuRowItem.setPosition(1);
                    } else {
                        cellMenuRowItem.setPosition(2);
                    }
                    adapter.addItem(cellMenuRowItem);
                }
            }
        }
    }
}

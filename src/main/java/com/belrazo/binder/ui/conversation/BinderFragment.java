/*
 * Runs one binder screen. It turns the fragment arguments into a Board, sets up a
 * ConversationPresenter2, and shows chat, files, to-do and any extra ChatController tabs as child
 * fragments switched through a RadioGroup. The order of lifecycle calls matters: onCreate builds
 * the binder and presenter, onActivityCreated looks up the ChatController, builds extra tabs and
 * attaches the view, and the presenter's onReady then checks the initial tab, which drives
 * onCheckedChanged and showTab. Add-file actions, permission results, activity results and media
 * results all end in presenter upload or create calls. The arguments Bundle is shared state that
 * carries REQUEST_FROM and the chosen folder across those round trips. Requests to open a feed,
 * page or to-do by id wait in pending fields until applyPendingTargets marks the view ready.
 */
package com.belrazo.binder.ui.conversation;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.feature.AppSession;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.files.FileUtils;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.AppFactory;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.calendar.MeetJoinFragment;
import com.belrazo.binder.ui.calendar.MeetScheduleFragment;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.agent.Analytics;
import com.belrazo.binder.ui.agent.BinderClipFragment;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.conversation.settings.BinderOptionsFragment;
import com.belrazo.binder.ui.conversation.settings.BinderSettingsFragment;
import com.belrazo.binder.ui.conversation.settings.ConversationSettingsFragment;
import com.belrazo.binder.ui.entry.AddFileFragment;
import com.belrazo.binder.ui.entry.RepositoryListFragment;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.files2.FilesFragment;
import com.belrazo.binder.ui.flow.todo2.TodoDetailFragment;
import com.belrazo.binder.ui.location.LocationPickerFragment;
import com.belrazo.binder.ui.image.ImageSizeUtils.PhotoInfo;
import com.belrazo.binder.ui.image.ImageSizeUtils.ProcessDataInfo;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.notification.NotificationHelper;
import com.belrazo.binder.ui.pager2.PagerProvider;
import com.belrazo.binder.ui.select.binder.SelectBinderFragment;
import com.belrazo.binder.ui.select.local.LocalFilePickerFragment;
import com.belrazo.binder.ui.todo.BinderTodosFragment;
import com.belrazo.binder.ui.todo.detail.page.TodoDetailPageFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.CameraIntentHelper;
import com.belrazo.binder.ui.util.ContactVCardHelper;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.FileUriUtils;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.util.GalleryIntents;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MediaPickResultHandler;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.InviteeVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webclip.WebClipper;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.controller.ChatController;
import com.belrazo.sdk.chat.controller.TodoController;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.TodoImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.parceler.Parcels;

public class BinderFragment extends BaseFragment3<ConversationPresenter> implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, BaseActivity.ActionBarListener, ChatView, ConversationDelegate, AddFileFragment.OnAddFileListener, MediaPickResultHandler.OnResultCallback, TodoController.TodoDetailActionListener {

    /**
     * Offers to open the binder that content was just copied into; a null target is only logged
     * and no dialog appears.
     */
    @Override
    public void askJumpToTargetBinder(Board targetBinder) {
        if (targetBinder == null) {
            Log.e(TAG, "openTargetBinderAfterCopied(), target binder is null");
            return;
        }

        //ask user if he want to jump to the target binder
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(BinderFragment.this.getActivity());
        String message = BinderAppDelegate.getBrandedString(R.string.do_you_want_to_jump_to_the_destination_binder);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Jump, BinderFragment.this);
        // Lowercasing and then capitalizing normalizes the label's case, so an all-caps resource
        // such as NO shows as No.
        builder.setNegativeButton(org.apache.commons.lang3.StringUtils.capitalize(org.apache.commons.lang3.StringUtils.lowerCase(getString(R.string.NO))), BinderFragment.this);

        Bundle bundle = new Bundle();
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.fromEntity(targetBinder);
        // The target travels in the dialog extras. onDialogPositiveClick reads it back under the same
        // key.
        bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        builder.setExtras(bundle);
        // The tag given here is what onDialogPositiveClick compares against to recognise that this
        // dialog's Jump button was pressed.
        super.showDialog(builder.create(), "jump_to_target_binder");
    }

    /**
     * Lets callers ask for permissions through this fragment, so the answer arrives in
     * onRequestPermissionsResult below, where the request codes are matched.
     */
    @Override
    public void requestPermissionsFor(String[] permissions, int requestCode) {
        super.requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both tab fragments see every result before the local codes are checked, so a code one of
        // them raised is still handled even though the switch below ignores it.
        if (chatFragment != null) {
            chatFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        if (filesFragment != null) {
            filesFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Each code re-runs the action that asked for the permission once the first result is
        // granted. A denial leaves the action undone, and only the contacts code tells the user
        // why.
        switch (requestCode) {
            case 105:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                }
                break;
            case 106:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeVideo();
                }
                break;
            case 120:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickPhotos(false);
                }
                break;
            case 115:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickVideos();
                }
                break;
            case 111:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openLocation2();
                }
                break;
            case 107:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openLocalStorage2();
                }
                break;
            case 108:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openLocalContact2();
                } else {
                    String msg = getResources().getString(R.string.No_privilege_to_access_your_Contacts);
                    MXAlertDialog.showAlert(getActivity(), msg, R.string.OK, null);
                }
                break;
            case 123:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The number stashed by callPhoneNumber is used once and then cleared, so a
                    // later grant cannot send the same phone invitation again.
                    if (!TextUtils.isEmpty(pendingPhoneNumber)) {
                        callPhoneNumber(pendingPhoneNumber);
                        pendingPhoneNumber = null;
                    }
                }
                break;
            case 10104: {
                // Binder clip asks for audio and camera together in one request, so every entry in
                // grantResults must be granted before navigating.
                boolean granted = true;
                for (int res : grantResults) {
                    if (res != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    Log.d(TAG, "onRequestPermissionsResult, all permissions granted, prepare binder clip...");
                    ActivityNavigator.navigateToBinderClipAtPageView(getActivity(), binder, getSelectedFolder());

                } else {
                    Log.i(TAG, "onRequestPermissionsResult, can not binder clip: permissions={}, results={}", permissions, grantResults);
                }
                break;
            }
        }
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        // Only the jump dialog is acted on here; any other dialog shown with this fragment as its
        // listener falls through without effect.
        if ("jump_to_target_binder".equals(tag)) {
            // The VO was wrapped with Parcels.wrap when the dialog was built, so it is unwrapped
            // here before being turned back into a Board for navigation.
            Parcelable vo = dialog.getArguments().getParcelable("UserBinderVO");
            UserBinderVO userBinderVO = Parcels.unwrap(vo);
            if (userBinderVO == null) {
                Log.e(TAG, "Jump to the target binder, target binder is null");
                return;
            }
            ActivityNavigator.navigateToUserBinder(getActivity(), userBinderVO.toEntity());
        }
    }
    private static final String TAG = "binder_fragment";

    /**
     * Holds the layout's built-in buttons plus any ChatTab buttons appended by buildExtraTabs; for
     * extra tabs the child position is the tab index.
     */
    private RadioGroup tabGroup;
    private RadioButton chatButton;
    private RadioButton filesButton;
    private RadioButton todoButton;

    /**
     * Each tab fragment is created lazily by createTabFragment and kept for the fragment's life;
     * it stays null until its tab is first shown, which is why callers check it.
     */
    private ChatFragment chatFragment;
    private BinderTodosFragment todoFragment;
    private FilesFragment filesFragment;

    /**
     * Phone number waiting on the phone permission request 123; onRequestPermissionsResult
     * consumes and clears it.
     */
    protected String pendingPhoneNumber;
    /**
     * Built from the UserBinderVO argument in onCreate; most navigation from here uses only its
     * board id.
     */
    protected Board binder;

    private View contentView;

    private int pendingIndex = 0;
    /**
     * Cancel listener of the import message. It is kept so dismissImportDialog can dismiss that
     * same alert, and it is cleared when the user cancels the alert.
     */
    private MXAlertDialog.AlertListener importDialog = null;

    /**
     * Stays null when no ChatController is registered for the board, and every check of it then
     * falls back to enabling the feature.
     */
    private ChatConfig chatConfig;
    private ChatControllerImpl chatController;
    /**
     * Set only by setShowTodo; it combines the presenter's answer with the enable_todo feature
     * flag.
     */
    private boolean todoEnabled;
    /**
     * 0 is chat, 1 files, 2 to-dos; 3 and up are extra tabs addressed by their child position in
     * tabGroup.
     */
    int selectedTab = 0;

    /**
     * To-do passed in the arguments; onReady opens it once the tabs are in place, and onDestroy
     * drops it.
     */
    private TodoItem2 currentTodo = null;
    private Boolean openTodoDetail = true;
    /**
     * Ids asked for before viewReady is set; applyPendingTargets replays them. pendingFeedId may
     * instead be consumed by createTabFragment when the chat tab is first built.
     */
    private String pendingFeedId = null;
    private String pendingTodoId = null;
    private String pendingPageId = null;
    /**
     * Flipped to true once by applyPendingTargets and never reset in this class.
     */
    private boolean viewReady = false;

    /**
     * Child fragment currently shown; showTab hides it before showing the next one.
     */
    private Fragment currentFragment;
    String pendingTitle;

    /**
     * Requires arguments holding a UserBinderVO: getUserBinderVO returns null when there are no
     * arguments, and the entity is built from its result straight away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        icepick.Icepick.restoreInstanceState(this, savedInstanceState);
        Bundle args = getArguments();
        UserBinderVO vo = getUserBinderVO();
        binder = vo.toEntity();
        Log.i(TAG, "Open binder: {}", binder.getBoardId());

        // The presenter is initialized with the binder before any view exists; attachView waits
        // until onActivityCreated.
        presenter = new ConversationPresenter2();
        ((ConversationPresenter)presenter).initialize(binder);

        // Only a fresh start picks the tab from the arguments; on recreation selectedTab is left
        // as it stands after restoreInstanceState.
        if (savedInstanceState == null) {
            // jump to the tab directly first.
            if (args.containsKey("arg_jump_to_tab")) {
                selectedTab = args.getInt("arg_jump_to_tab");
            } else {
                // get the target tab index.  it will set the initial tab according to those values.
                selectedTab = getInitialTab();
            }
        }

        // openTodoDetail defaults to true, so a to-do in the arguments opens in onReady unless
        // arg_open_todo_detail is explicitly false.
        if (args.containsKey("BinderTodoVO")) {
            BinderTodoVO todoVO = Parcels.unwrap(args.getParcelable("BinderTodoVO"));
            if (todoVO != null) {
                currentTodo = todoVO.toEntity();
            }
            openTodoDetail = args.getBoolean("arg_open_todo_detail", true);
        }

        // Opening the binder clears that binder's pending notifications.
        NotificationHelper.cancelBinderNotification(binder.getBoardId());
    }

    /**
     * Returns null when there are no arguments; otherwise it unwraps the Parceler wrapper stored
     * under UserBinderVO.
     */
    public UserBinderVO getUserBinderVO() {
        return getArguments() == null ? null : (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The app-wide current binder is set while this fragment is started and cleared again in
        // onStop.
        if (binder != null) {
            BinderAppDelegate.getInstance().setCurrentBinder(binder);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared on every stop, whether or not onStart set it.
        BinderAppDelegate.getInstance().setCurrentBinder(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the presenter leaves the event bus, so a later screen's shared files are not its own
        presenter.release();
        currentTodo = null;
        // Removes any pending to-do-list retry posted by createTabFragment or the handler. That
        // message re-posts itself every second and would otherwise keep running after the fragment
        // is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        icepick.Icepick.saveInstanceState(this, outState);
    }

    /**
     * True when hosted by any activity other than BinderActivity.
     */
    protected boolean isStandalone() {
        return !(getActivity() instanceof BinderActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a phone inside BinderActivity inflates with the container's theme. A tablet or a
        // standalone host inflates through MXTheme, so the layout uses that theme whatever theme
        // the host activity has.
        if(!KeyboardUtils.isTablet(getActivity()) && !isStandalone()) {
            rootView = inflater.inflate(R.layout.fragment_binder, container, false);
        } else {
            Context contextTheme = new ContextThemeWrapper(getActivity(), R.style.MXTheme);
            LayoutInflater themeInflater = inflater.cloneInContext(contextTheme);
            rootView = themeInflater.inflate(R.layout.fragment_binder, container, false);
        }
        return rootView;
    }

    /**
     * Appends one equally weighted button per ChatTab after the layout's own buttons. Each button
     * stores its ChatTab under tag_key_1, which getTabClassName and createTabFragment read back,
     * and a plain tag of 0. Because onCheckedChanged adds the child position to that tag, an extra
     * tab at position 3 is shown as tab 3.
     */
    private void buildExtraTabs() {
        if (chatController != null && chatController.getExtraTabs() != null) {
            if (!chatController.getExtraTabs().isEmpty()) {
                List<ChatController.ChatTab> tabs = chatController.getExtraTabs();
                for (ChatController.ChatTab tab : tabs) {
                    // the tab index is resolved from the child position in onCheckedChanged
                    int index = 0;
                    int titleResId = R.string.Other;
                    // A zero title id means the tab gave none, so the generic Other label is used
                    // instead.
                    if (tab.getTitleResId() != 0) {
                        titleResId = tab.getTitleResId();
                    }
                    RadioButton rb = (RadioButton) LayoutInflater.from(getContext()).inflate(R.layout.layout_binder_tabbutton, null);
                    // Width 0 with weight 1 shares the row equally among all visible buttons.
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llp.weight = 1f;
                    llp.gravity = Gravity.CENTER;
                    rb.setText(titleResId);
                    rb.setLayoutParams(llp);
                    rb.setTag(index++);
                    rb.setTag(R.id.tag_key_1, tab);
                    if (tabGroup != null) {
                        tabGroup.addView(rb);
                    }
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        chatButton = (RadioButton) view.findViewById(R.id.btn_chat);
        filesButton = (RadioButton) view.findViewById(R.id.btn_files);
        todoButton = (RadioButton) view.findViewById(R.id.btn_todo);
        tabGroup.setOnCheckedChangeListener(this);
        contentView = view.findViewById(R.id.content);
        // Reports the content's new top to an app-supplied listener whenever it moves, passing
        // both the layout top within its parent and the on-screen y from getLocationOnScreen.
        // Changes to width or bottom alone are ignored.
        contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (top != oldTop) {
                    if (AppSession.getLayoutChangeListener() != null) {
                        int[] loc = new int[2];
                        contentView.getLocationOnScreen(loc);
                        AppSession.getLayoutChangeListener().onContentLayoutChanged(top, loc[1]);
                    }
                }
            }
        });
    }

    /**
     * Must run after onViewCreated, because tabGroup is used here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The ChatController is registered by board id under the key ChatController; when it is
        // absent, every feature switch uses its default.
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getBoardId(), "ChatController");
        if (chatController != null) {
            chatConfig = chatController.getChatConfig();
        }

        // A missing config keeps the tabs visible; only an explicit tabs-disabled config hides the
        // whole tab bar.
        if (chatConfig == null || chatConfig.isTabsEnabled()) {
            // do nothing.

        } else {
            tabGroup.setVisibility(View.GONE);
        }

        // Extra tabs are added before the presenter is attached, so they already exist when
        // onReady checks an initial tab of 3 or more.
        buildExtraTabs();

        currentFragment = getFragmentManager().findFragmentById(R.id.content_container);

        // Attaching last means presenter callbacks such as onReady arrive with all views and tabs
        // already built.
        if (presenter != null) {
            ((ConversationPresenter)presenter).attachView(this);
        }
    }

    @Override
    public void onReady() {
        // Checking the initial button triggers onCheckedChanged, which builds and shows the tab
        // before the launch to-do is opened.
        selectInitialTab();
        if (this.currentTodo != null && openTodoDetail) {
            openTodo(this.currentTodo);
        }
    }

    @Override
    public void setTitle(String title) {
        // BinderActivity shows it in its action bar
        if (!isStandalone()) {
            getActivity().setTitle(title);
        }
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Built-in buttons map to tabs by id. Any other button is an extra tab, found by scanning for
     * the checked child. For example, with three layout buttons and one extra tab, the extra tab
     * sits at position 3 with tag 0, so showTab(0 + 3) runs.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        if (checkedId == R.id.btn_chat) {
            showTab(0);
        } else if (checkedId == R.id.btn_files) {
            showTab(1);
        } else if (checkedId == R.id.btn_todo) {
            showTab(2);
        } else {
            int count = radioGroup.getChildCount();
            int index = 0;
            for (int i = 0; i < count; i++) {
                RadioButton rb = (RadioButton) radioGroup.getChildAt(i);
                if (rb.isChecked()) {
                    showTab((Integer) rb.getTag() + index);
                    break;
                }
                index++;
            }
        }
    }

    /**
     * Swaps the visible child in one transaction. It hides the current fragment, then either shows
     * the fragment already added under the tab's simple class name or creates one and adds it
     * under that name. A viewIndex of -1 is ignored.
     */
    private void showTab(int viewIndex) {
        if (viewIndex == -1) {
            return;
        }

        ActivityUtils.hideSoftInput(getActivity());
        selectedTab = viewIndex;
        Log.i(TAG, "Switch to tab: {}", selectedTab);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        String clazzName = getTabClassName(viewIndex);

        if (currentFragment != null) {
            ft.hide(currentFragment);
        }

        // Tags are simple class names, so getTabClassName must return the same name the created
        // fragment is added under; otherwise each switch would add another copy.
        Fragment foundFragment = fragmentManager.findFragmentByTag(clazzName);
        if (foundFragment == null || !foundFragment.isAdded())
        {
            foundFragment = createTabFragment(viewIndex);
            ft.add(R.id.content_container, foundFragment, foundFragment.getClass().getSimpleName());
        }
        else
        {
            if (foundFragment.isAdded())
            {
                ft.show(foundFragment);
            }
        }

        currentFragment = foundFragment;
        // commitAllowingStateLoss lets a switch requested after the state was saved, for instance
        // from updateWithArgs, go through instead of throwing. That switch may then be lost if the
        // activity is recreated.
        ft.commitAllowingStateLoss();
    }


    /**
     * Maps selectedTab back to a button. An index past the last child checks nothing, so no tab is
     * shown.
     */
    private void selectInitialTab() {
        Log.i(TAG, "The initial selected tab is: {}", selectedTab);
        if (selectedTab == 1) {
            filesButton.setChecked(true);
        } else if (selectedTab == 0) {
            chatButton.setChecked(true);
        } else if (selectedTab == 2) {
            todoButton.setChecked(true);
        } else if (selectedTab >= 3) {
            int count = tabGroup.getChildCount();
            if (selectedTab < count) {
                RadioButton rb = (RadioButton) tabGroup.getChildAt(selectedTab);
                rb.setChecked(true);
            }
        }
    }

    /**
     * The presenter must allow adding files, and the config must enable it if there is one; with
     * no config, only the presenter decides.
     */
    private boolean canAddFile() {
        boolean hasAddFile = true;
        if (chatConfig != null) {
            hasAddFile = chatConfig.isAddFileEnabled();
        }
        return presenter != null && presenter.canShowAddFile() && hasAddFile;
    }

    private boolean canShowTodo() {
        boolean hasTodo = true;
        if (chatConfig != null) {
            hasTodo = chatConfig.isTodoEnabled();
        }
        return hasTodo && todoEnabled;
    }

    /**
     * Copies the request's extras into the arguments. Results that arrive later, after the camera,
     * gallery or a picker returns, can then learn through getUploadFrom and getSelectedFolder
     * where the upload started and which folder it targets.
     */
    @Override
    public void onAddFile(int id, View v, Bundle extras) {
        if (super.getArguments() == null) {
            super.setArguments(new Bundle());
        }

        // A folder left from an earlier files request is removed first. Otherwise a later chat
        // request, whose extras lack BinderFolderVO, would upload into that old folder.
        if (super.getArguments().containsKey("BinderFolderVO")) {
            super.getArguments().remove("BinderFolderVO");
        }

        super.getArguments().putAll(extras);
        Folder2 folder = getSelectedFolder();
        if (12 == id) {
            openSelectBinder();
        } else if (18 == id) {
            takePhoto();
        } else if (19 == id) {
            takeVideo();
        } else if (16 == id) {
            // The multi-picture picker is used unless the app runs in container mode, in which
            // case the single-picture picker with request 2 is used.
            pickPhotos(!FeatureFlags.getInstance().isEnabled(R.bool.enable_app_in_container));
        } else if (17 == id) {
            pickVideos();
        } else if (6 == id) {
            // The whiteboard is named from the branded Whiteboard string, an underscore and the
            // current date and time, and it is sized to the screen. A chat request creates it
            // without a folder, a files request creates it in the selected folder, and any other
            // REQUEST_FROM creates nothing.
            String uploadFrom = extras.getString("REQUEST_FROM");
            // Get the display information
            String whiteBoardFileName = BinderAppDelegate.getBrandedString(R.string.Whiteboard) + "_" + DateTimeUtils.formatCurrentDateTime(getActivity());
            int[] screenSize = KeyboardUtils.getScreenSize(getActivity().getApplication());
            // Launch the whiteboard activity
            if(presenter != null) {
                if ("CHAT".equals(uploadFrom)) {
                    presenter.createFile(null, screenSize[0], screenSize[1], whiteBoardFileName);
                } else if ("FILES".equals(uploadFrom)) {//from files
                    presenter.createFile(folder, screenSize[0], screenSize[1], whiteBoardFileName);
                }
            }
        } else if (7 == id) {
            String uploadFrom = extras.getString("REQUEST_FROM");
            if("CHAT".equals(uploadFrom)) {
                // Request code 300 goes through the host fragment, so the editor's result is
                // delivered there.
                WEditorFragment.openEditor(getActivity(), getHostFragment(), 300, null, binder);
            }else if("FILES".equals(uploadFrom)) {
                WEditorFragment.openEditor(getActivity(), getHostFragment(), 300, folder, binder);
            }
        } else if (11 == id) {
            Analytics.trackEvent(145);
            ActivityUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(2), BinderClipFragment.class.getName(), null);
        } else if (5 == id) {
            openLocalStorage2();
        } else if (10 == id) {
            String uploadFrom = extras.getString("REQUEST_FROM");
            if("CHAT".equals(uploadFrom)) {
                WebClipper.startWebClip(binder, null);
            }else if("FILES".equals(uploadFrom)) {
                WebClipper.startWebClip(binder, folder);
            }
        } else if (21 == id) {
            // The presenter gets the first chance. RepositoryListFragment opens only when the
            // presenter reports it did not handle the request, and it receives the original
            // extras.
            if(!presenter.openMoreFiles(getActivity(), folder)) {
                ActivityUtils.startFragment(BinderFragment.this.getActivity(),
                        ActivityNavigator.getActivityClass(8),
                        RepositoryListFragment.class.getName(),
                        extras);
            }
        } else if (9 == id) {
            // An app-supplied location provider replaces the built-in picker whenever one is
            // present and the binder is known.
            if (AppSession.getLocationProvider() != null && binder != null) {
                AppSession.getLocationProvider().openLocation(binder.getBoardId(), null);
            } else {
                openLocation2();
            }
        } else if(4 == id) {
            openLocalContact2();
        } else if(8 == id) {
            if (chatFragment != null) {
                chatFragment.setTodoMode();
            }
        } else if (1 == id) {
            Log.d(TAG, "binder clip clicked, check permissions...");
            // Binder clip records audio, so it is refused while a meeting is in progress.
            if (MeetManager.isMeetInProgress()) {
                MXAlertDialog.showMessageAlert(BinderAppDelegate.getTopActivity(),
                        BinderAppDelegate.getBrandedString(R.string.Concurrent_Audio_Device), null);
            } else {
                List<String> permissions = new ArrayList<>(Arrays.asList(new String[]{Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA}));
                // Drops the permissions that need no request. If none remain, navigation happens
                // at once; otherwise request 10104 resumes it in onRequestPermissionsResult.
                Iterator<String> it = permissions.iterator();
                while (it.hasNext()) {
                    String permission = it.next();
                    if (!KeyboardUtils.shouldRequestPermission(getActivity(), permission)) {
                        it.remove();
                    }
                }
                if (permissions.isEmpty()) {
                    Log.d(TAG, "all permission already granted, prepare binder clip...");
                    ActivityNavigator.navigateToBinderClipAtPageView(getActivity(), binder, getSelectedFolder());
                } else {
                    requestPermissions(permissions.toArray(new String[0]), 10104);
                }
            }
        } else if (id == 0) {
            if (filesFragment != null) {
                filesFragment.showCreateFolderDialog();
            }
        } else {
            // Any id not handled above goes to the pager provider, if the push factory supplies
            // one, along with the app download folder, REQUEST_FROM and flattened set to false.
            // Only a files request also passes its folder.
            AppFactory factory = BinderAppDelegate.getInstance().getPushFactory();
            if (factory != null) {
                PagerProvider provider = factory.getPagerProvider();
                if (provider != null) {
                    Bundle args = new Bundle();
                    args.putString("downloads", BinderAppDelegate.getInstance().getAppFolder());
                    String uploadFrom = extras.getString("REQUEST_FROM");
                    args.putString("REQUEST_FROM", uploadFrom);
                    args.putBoolean("flattened", false);
                    if ("CHAT".equals(uploadFrom)) {
                    } else if ("FILES".equals(uploadFrom)) {
                        args.putParcelable("BinderFolderVO", getArguments().getParcelable("BinderFolderVO"));
                    }
                    provider.addPage(getActivity(), id, args);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The current chat or files tab handles back first. Independently, a visible to-do detail is
     * hidden with the slide-out animation. The result is true if either one consumed the press.
     */
    @Override
    public boolean onBackPressed() {
        boolean result = false;

        if (selectedTab == 0) {
            if (chatFragment != null) {
                result = chatFragment.handleBackPress();
            }
        } else if (selectedTab == 1 && filesFragment != null) {
            result = filesFragment.handleBackPressed();
        }

        Fragment f = FragmentUtils.findFragmentByTag(getChildFragmentManager(), "todo_detail_fragment_tag");
        if (f != null && !f.isHidden()) {
            FragmentUtils.hideFragmentWithAnimation(getChildFragmentManager(), f, R.anim.push_bottom_out);
            result = true;
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any non-OK result returns before media or other handling, so a cancelled picker changes
        // nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Media codes (camera, gallery, location) are handled here. The results come back through
        // onResult, not through the switch below.
        MediaPickResultHandler.handleActivityResult(getActivity(), BinderFragment.this, requestCode, resultCode, intent);

        switch (requestCode) {
            case 124: {
                if (resultCode != Activity.RESULT_OK || intent == null) {
                    return;
                }

                // These are the invitees chosen in the picker that inviteToBinder opened for
                // result 124.
                InviteesVO invitees = intent.getParcelableExtra(InviteesVO.KEY);
                if (presenter != null) {
                    presenter.inviteMembers(invitees);
                }
                break;
            }

            case 133: {
                Bundle bundle = intent.getExtras();
                // A meet result from the calendar: with the join flag, the presenter joins a
                // meeting for the returned binder; otherwise the presenter is reinitialized with
                // that binder.
                boolean isJoinMeet = intent.getBooleanExtra("join_meer_flag", false);
                if (presenter != null) {
                    UserBinderVO userBinderVO = Parcels.unwrap(bundle.getParcelable("arg_meet_from_calendar"));
                    if (userBinderVO != null) {
                        if (isJoinMeet) {
                            presenter.joinMeet(userBinderVO.toEntity());
                            break;
                        }

                        presenter.initialize(userBinderVO.toEntity());
                    }
                }
                break;
            }

            case 132: {
                // Handles the file chosen in the system picker opened by openLocalStorage2. A
                // content URI's display name is trimmed to its last path part, so docs/report.pdf
                // becomes report.pdf. A file URI uses its last segment, and a missing name is
                // replaced by a random UUID.
                Uri uri = intent.getData();
                if (uri != null) {
                    String fileName = null;
                    if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                        fileName = FileUriUtils.getFileName(uri, getContext().getContentResolver());
                        if (fileName != null && fileName.contains(File.separator)) {
                            String[] list = fileName.split(File.separator);
                            fileName = list[list.length - 1];
                        }
                    } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                        fileName = uri.getLastPathSegment();
                    }
                    if (fileName == null) {
                        Log.d(TAG, "use UUID as file name");
                        fileName = UUID.randomUUID().toString();
                    }
                    // The copy lands in the client temp directory under that name and is uploaded
                    // from there to the selected folder, or with no folder when the arguments hold
                    // none.
                    File file = new File(ClientProvider.getInstance().getTempDir(), fileName);
                    FileUtils.copyUriToFile(getContext(), uri, file);
                    Log.d(TAG, "pick file, uri=" + uri + ", name=" + file.getName());
                    presenter.uploadResourceFile(getSelectedFolder(), file.getPath(), file.getName());
                }
                break;
            }

            case 135: {
                Uri uri = intent.getData();
                // The picked contact is exported to a vCard file and uploaded; a null path means
                // the export produced nothing, and the result is dropped.
                String path = ContactVCardHelper.exportContact(getActivity(), uri);
                if (path != null) {
                    File f = new File(path);
                    if (presenter != null && f != null) {
                        presenter.uploadResourceFile(getSelectedFolder(), path, f.getName());
                    }
                }
                break;
            }

        }
    }

    /**
     * When the phone permission is missing, the number waits in pendingPhoneNumber for request
     * 123; otherwise the presenter sends the invitation by phone at once.
     */
    private void callPhoneNumber(String phoneNumber) {
        if (!KeyboardUtils.checkPhonePermission(getActivity(), this, 123)) {
            pendingPhoneNumber = phoneNumber;
        } else {
            presenter.inviteByPhone(phoneNumber);
        }
    }

    /**
     * An app-supplied settings handler overrides the built-in screens; otherwise conversations and
     * binders open different settings fragments under different tags.
     */
    protected void openSettings() {
        if (binder != null) {
            if (AppSession.getSettingsHandler() != null) {
                AppSession.getSettingsHandler().openBinderSettings(binder.getBoardId());
            } else {
                Bundle args = BinderOptionsFragment.createArguments(binder);
                if (binder.isConversation()) {
                    ActivityUtils.startFragmentWithTag(BinderFragment.this.getActivity(), ActivityNavigator.getActivityClass(8),
                            ConversationSettingsFragment.class.getName(), args, "conversation_settings");
                } else {
                    ActivityUtils.startFragmentWithTag(BinderFragment.this.getActivity(), ActivityNavigator.getActivityClass(8),
                            BinderSettingsFragment.class.getName(), args, "binder_settings");
                }
            }
        }
    }

    protected void openBinderSearch() {
        if (binder == null) {
            Log.w(TAG, "openBinderSearch: <mUserBinder> must not be null!");
            return;
        }
        // Search needs only the board id, carried on a bare Board2.
        Board2 board = new Board2();
        board.setObjectId(binder.getBoardId());
        ActivityNavigator.navigateToBinderSearch(getActivity(), board);
    }

    public void openFlowDetail(Flow flow) {
        Log.i(TAG, "openFlowDetail: flow={}", flow);
        ActivityNavigator.navigateToFlowDetail(getContext(), flow, false);
    }

    @Override
    public void openInbox() {
        ActivityUtils.showInbox(getContext());
    }

    @Override
    public void onClose() {
        this.hideTodoDetail();
    }

    /**
     * Returns true only when a visible to-do detail was found and hidden.
     */
    public boolean hideTodoDetail() {
        boolean result = true;
        Fragment f = FragmentUtils.findFragmentByTag(getChildFragmentManager(), "todo_detail_fragment_tag");
        if (f != null && !f.isHidden()) {
            FragmentUtils.hideFragmentWithAnimation(getChildFragmentManager(), f, R.anim.push_bottom_out);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Does nothing when the presenter reports chat enabled. A two-member conversation with binder
     * creation enabled opens invite type 1, seeded with the existing members, and returns no
     * result. Every other case opens type 10 for conversations or type 4 for binders, limited to
     * org members when the binder is restricted.
     */
    @Override
    public void inviteToBinder(Board2 binderObject) {
        if (presenter.isChatEnabled()) {
            return;
        }

        if (binderObject.isConversation() && binderObject.getMembersCount() == 2 && FeatureFlags.getInstance().isEnabled(R.bool.enable_create_binder)) {
            Bundle args = new Bundle();
            args.putInt("invite_type", 1);
            BinderObjectVO binderObjectVO = new BinderObjectVO();
            binderObjectVO.fromEntity(binderObject);
            args.putParcelable("invite_add_existing_members_by_binder_object_vo", Parcels.wrap(binderObjectVO));
            ActivityUtils.startActivityWithArgs(getActivity(), ActivityNavigator.getActivityClass(3), args);
        } else {
            Bundle args = new Bundle();
            args.putInt("invite_type", binderObject.isConversation() ? 10 : 4);
            args.putBoolean("org_member_only", binder != null && binder.isRestricted());
            // The picker's result comes back as request 124, and onActivityResult hands the
            // invitees to the presenter.
            ActivityUtils.startActivityForResult(getActivity(), this, 124, ActivityNavigator.getActivityClass(3), null, args);
        }
    }

    private void takePhoto() {
        Log.d(TAG, "takePhoto()");
        // Paired with the unlock in handleTakenPhoto, which runs when the capture result arrives.
        KeyboardUtils.setOrientationLocked(true, getActivity());
        // The camera is launched from the host fragment, the parent when this fragment is nested,
        // so the result is delivered to that fragment.
        CameraIntentHelper.launchCamera(getHostFragment(), 3);
    }

    private void takeVideo() {
        Log.d(TAG, "takeVideo()");
        KeyboardUtils.setOrientationLocked(true, getActivity());
        CameraIntentHelper.launchVideoCapture(getHostFragment(), 6);
    }

    /**
     * true opens the multi-picture picker (request 7), and false opens the single-picture picker
     * (request 2). In container mode onActionClicked asks for the single picker.
     */
    private void pickPhotos(boolean useBelrazoGallery) {
        Log.d(TAG, "pickPhotos()");
        if (useBelrazoGallery) {
            GalleryIntents.pickMultiplePictures(getActivity(), getHostFragment(), 7);
        } else {
            GalleryIntents.pickPicture(getHostFragment(), 2);
        }
    }

    private void pickVideos() {
        Log.d(TAG, "pickVideos()");
        GalleryIntents.pickVideo(getHostFragment(), 5);
    }

    /**
     * Opens the binder picker with files shown and the current binder listed; the current binder
     * and folder VOs are passed on still wrapped, as they are stored in the arguments.
     */
    private void openSelectBinder() {
        if (binder != null) {
            Bundle args = new Bundle();
            args.putString("sourceBoardId", binder.getBoardId());
            args.putBoolean("show_files", true);
            args.putBoolean("show_create_binder", false);
            args.putBoolean("show_current_binder", true);
            args.putBoolean("show_binder_directly", true);
            args.putInt("action_id", 121);
            // getArguments is not overridden here, so super.getArguments() and getArguments() read
            // the same Bundle.
            args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
            args.putParcelable("BinderFolderVO", getArguments().getParcelable("BinderFolderVO"));
            ActivityUtils.startFragmentWithTag(BinderFragment.this.getActivity(), ActivityNavigator.getActivityClass(8),
                    SelectBinderFragment.class.getName(), args, "select_binder_fragment");
        }

    }

    @Override
    public void onFileSelected(BinderFile file) {
        // Only files whose first page has page type 0 open in the page view; other files are
        // ignored.
        if (file != null && file.getFirstPage() != null && file.getFirstPage().getPageType() == 0) {
            Board2 board = new Board2();
            board.setObjectId(binder.getBoardId());
            ActivityNavigator.navigateToPageView(getActivity(), board, file);
        }
    }

    /**
     * The listener object is made once and reused across calls, so dismissImportDialog can find
     * the alert. Cancelling clears it, and the next call makes a new one.
     */
    @Override
    public void showImportProgress() {
        if (importDialog == null) {
            importDialog = new MXAlertDialog.AlertListener() {
                @Override
                public void onCancel() {
                    importDialog = null;
                }
            };
        }
        MXAlertDialog.showMessageAlert(
                getActivity(),
                getString(R.string.Importing_is_in_progress_Large_files_or_slow_network_connection_may_cause_longer_time_to_complete_this_operation),
                importDialog);
    }

    @Override
    public void onResult(Message msg) {
        handleMediaResult(msg);
    }


    /**
     * Only message 1012 with a data Bundle is handled. arg1 picks the handler and decides how obj
     * is cast: 4 and 5 carry one ProcessDataInfo, 2 a list of PhotoInfo, 1 or 6 one PhotoInfo, and
     * 8 a location PhotoInfo. Any other arg1 is ignored.
     */
    private void handleMediaResult(Message msg) {
        switch (msg.what) {
            case 1012: {
                Bundle data = msg.getData();
                if (data != null) {
                    if (msg.arg1 == 4) {
                        ProcessDataInfo clip = (ProcessDataInfo) msg.obj;
                        handlePickedVideo(clip);
                        break;
                    }
                    if (msg.arg1 == 5) {
                        ProcessDataInfo clip = (ProcessDataInfo) msg.obj;
                        handleTakenVideo(clip);
                        break;
                    }
                    if (2 == msg.arg1) {
                        List<PhotoInfo> pics = (List<PhotoInfo>) msg.obj;
                        handlePickedPhotos(pics);
                        break;
                    }
                    if (1 == msg.arg1 || msg.arg1 == 6) {
                        PhotoInfo pic = (PhotoInfo) msg.obj;
                        handleTakenPhoto(pic);
                        break;
                    }
                    if (8 == msg.arg1) {
                        PhotoInfo location = (PhotoInfo) msg.obj;
                        handleGeoLocation(location);
                    }
                }
                break;
            }
        }

    }

    /**
     * A target folder is used only for files-tab requests; chat uploads pass null.
     */
    private void handlePickedVideo(ProcessDataInfo info) {
        if (info != null) {
            Log.d(TAG, "onPickVideos() - succeed");
            String uploadFrom = getUploadFrom();
            Folder2 folder = null;
            if ("FILES".equals(uploadFrom)) {
                folder = getSelectedFolder();
            }

            // A result given only as a URI is copied into the temp directory and the URI is
            // cleared, so the presenter receives a file path.
            if (TextUtils.isEmpty(info.path) && info.uri != null) {
                File file = FileUtils.copyUriToDirectory(getContext(), info.uri, ClientProvider.getInstance().getTempDir());
                info.path = file.getAbsolutePath();
                info.uri = null;
            }

            if (presenter != null) {
                presenter.createVideo(info, folder);
            }
        }
    }

    private void handleTakenVideo(ProcessDataInfo info) {
        // This undoes the orientation lock set in takeVideo before launching the camera.
        KeyboardUtils.setOrientationLocked(false, getActivity());

        // Uses the same folder choice and URI-to-file copy as handlePickedVideo.
        if (info != null) {
            Log.d(TAG, "onTakeVideo() succeed");
            String uploadFrom = getUploadFrom();
            Folder2 folder = null;
            if ("FILES".equals(uploadFrom)) {
                folder = getSelectedFolder();
            }

            if (TextUtils.isEmpty(info.path) && info.uri != null) {
                File file = FileUtils.copyUriToDirectory(getContext(), info.uri, ClientProvider.getInstance().getTempDir());
                info.path = file.getAbsolutePath();
                info.uri = null;
            }

            if (presenter != null) {
                presenter.createVideo(info, folder);
            }
        }
    }

    private void handleTakenPhoto(PhotoInfo info) {
        // This undoes the orientation lock set in takePhoto.
        KeyboardUtils.setOrientationLocked(false, getActivity());
        if (info != null) {
            Log.d(TAG, "onTakePhoto() succeed");

            String uploadFrom = getUploadFrom();
            Folder2 folder = null;
            if ("FILES".equals(uploadFrom)) {
                folder = getSelectedFolder();
            }

            if (presenter != null) {
                presenter.createPhoto(info, folder);
            }
        }
    }

    private void handlePickedPhotos(List<PhotoInfo> pics) {
        Log.d(TAG, "onPickPhotos()");
        if (pics == null) {
            Log.e(TAG, "Invalid parameters pics=" + pics);
            return;
        }

        Folder2 folder = null;
        String uploadFrom = getUploadFrom();
        if ("FILES".equals(uploadFrom)) {
            folder = getSelectedFolder();
        }
        // A single photo is uploaded as a photo; a list of any other size is sent as one image
        // group.
        if (pics.size() == 1) {
            PhotoInfo info = pics.get(0);
            if (presenter != null) {
                presenter.createPhoto(info, folder);
            }
        } else {
            if (presenter != null) {
                presenter.createImageWithGroup(pics, folder);
            }
        }
    }

    /**
     * Reads the REQUEST_FROM value merged in by onAddFile; returns null when there are no
     * arguments.
     */
    private String getUploadFrom() {
        return super.getArguments() == null ? null : super.getArguments().getString("REQUEST_FROM");
    }

    /**
     * Unlike getUploadFrom, this requires the arguments to exist. It returns null when no folder
     * was chosen, and the presenter calls then receive no folder.
     */
    private Folder2 getSelectedFolder() {
        Folder2 folder = null;
        if (super.getArguments().containsKey("BinderFolderVO")) {
            Parcelable mvo = super.getArguments().getParcelable("BinderFolderVO");
            BinderFolderVO vo = Parcels.unwrap(mvo);
            folder = vo.toEntity();
        }
        return folder;
    }

    @Override
    public void setBusy(boolean visible) {
    }

    /**
     * An app-supplied open-to-do listener on the ChatController takes over; otherwise the built-in
     * detail screens open.
     */
    @Override
    public void onTodoSelected(TodoItem todo, boolean isShowPagePreview) {
        if (chatController != null && chatController.getOpenTodoActionListener() != null) {
            chatController.getOpenTodoActionListener().onAction(null, new TodoImpl(todo));
        } else {
            openTodoWithPreview(todo, isShowPagePreview);
        }
    }

    /** A to-do (or flow) tapped or replied to in the chat opens as when picked from the to-dos. */
    @Override
    public void showAnnotation(com.belrazo.binder.model.entity.EntityBase annotation, boolean show) {
        if (annotation instanceof TodoItem) {
            onTodoSelected((TodoItem) annotation, show);
        }
    }

    /**
     * Opens without page preview; used for the launch to-do, updateWithArgs and scrollToTodo.
     */
    public boolean openTodo(TodoItem task) {
        return openTodoWithPreview(task, false);
    }

    public boolean openTodoWithPreview(TodoItem task, boolean isShowPagePreview) {
        BusEvent actionEvent = new BusEvent(108);
        actionEvent.setData(task);
        Bundle bundle = new Bundle();
        bundle.putInt("arg_start_from_tag", 2);
        actionEvent.setBundle(bundle);
        EventBus.getInstance().post(actionEvent);
        Bundle args = new Bundle();
        if (task instanceof TodoItem2) {
            BinderTodoVO vo = new BinderTodoVO();
            vo.fromEntity((TodoItem2) task);
            args.putParcelable("BinderTodoVO", Parcels.wrap(vo));
            args.putBoolean("extra_need_clear_focus_for_edittext", true);
            ActivityUtils.startFragmentWithTag(BinderFragment.this.getActivity(),
                    ActivityNavigator.getActivityClass(8),
                    TodoDetailFragment.class.getName(), args, TodoDetailFragment.TAG);
        } else if (task instanceof Flow) {
            BinderFlowVO vo = new BinderFlowVO();
            vo.fromEntity((Flow) task);
            args.putParcelable("BinderFlowVO", Parcels.wrap(vo));
            // The flow detail opens with the caller's preview flag, which is true when the request
            // came through openTodoPreview.
            ActivityNavigator.navigateToFlowDetailWithPreview(getActivity(), (Flow) task, false, isShowPagePreview);
        }
        return false;
    }

    @Override
    public void showTodoDetail(TodoItem2 todo) {
        Bundle bundle = new Bundle();
        bundle.putString("todo_id", todo.getItemId());
        bundle.putString("todo_object_id", todo.getObjectId());
        // The to-do's title is sent as binder_id, the same value scrollToTodo compares with the
        // board id.
        bundle.putString("binder_id", todo.getTitle());
        bundle.putBoolean("openKeyboard", false);
        ActivityUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8),
                TodoDetailPageFragment.class.getName(), bundle);
    }

    @Override
    public void scrollToTodo(TodoItem2 task) {
        // The to-do opens only when its title matches this binder's id; anything else is logged
        // and skipped.
        if (task != null && binder != null && task.getTitle().equals(binder.getBoardId())) {
            openTodo((TodoItem) task);
        } else {
            Log.w(TAG, "scrollToFeed: not this binder, skip!");
        }
    }

    @Override
    public void closeView() {
        if (KeyboardUtils.isActivityValid(getActivity())) {
            getActivity().finish();
        }
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * A missing key and missing arguments both give tab 0, the chat.
     */
    private int getInitialTab() {
        return getArguments() != null ? getArguments().getInt("@BELRAZO_BINDER_TARGET_VIEW@", 0) : 0;
    }

    /**
     * Applies a new launch request to a live fragment. It switches tab (a missing key means 0),
     * posts the feed event, opens any to-do, and then lets the chat tab open a pending binder.
     * extra_open_in_binder is first copied into this fragment's arguments, the Bundle the chat tab
     * was given when it was created.
     */
    public void updateWithArgs(Bundle extras) {
        if (extras == null) {
            Log.e(TAG, "updateWithArgs extras is null");
            return;
        }

        int viewIndex = extras.getInt("@BELRAZO_BINDER_TARGET_VIEW@");
        showTab(viewIndex);
        BinderFeedVO feedVO = Parcels.unwrap(extras.getParcelable("BinderFeedVO"));
        if (feedVO != null) {
            Feed feed = feedVO.toEntity();
            BusEvent evt = new BusEvent(feed, 128);
            EventBus.getInstance().post(evt);
        }

        BinderTodoVO todoVO = Parcels.unwrap(extras.getParcelable("BinderTodoVO"));
        if (todoVO != null) {
            TodoItem2 mCurrentTodo = todoVO.toEntity();
            if (mCurrentTodo != null) {
                openTodo(mCurrentTodo);
            }
        }

        if (chatFragment != null) {
            if (extras.containsKey("extra_open_in_binder")) {
                getArguments().putParcelable("extra_open_in_binder",
                        extras.getParcelable("extra_open_in_binder"));
            }
            chatFragment.openPendingBinder();
        }
    }

    /**
     * The default name for the location comes from PageUtils, and the folder is chosen as in the
     * other media handlers.
     */
    private void handleGeoLocation(PhotoInfo location) {
        Log.d(TAG, "onGeoLocation()");
        if (location == null) {
            Log.e(TAG, "Invalid parameters location=" + location);
            return;
        }
        String uploadFrom = getUploadFrom();
        Folder2 folder = null;
        if ("FILES".equals(uploadFrom)) {
            folder = getSelectedFolder();
        }

        String defaultName = PageUtils.getLocationName(location, getActivity());
        if (presenter != null) {
            presenter.createLocationFile(location, folder, defaultName);
        }
    }

    private void openLocation2() {
        Log.d(TAG, "openLocation()");
        // Without fine location permission, request 111 asks first, and onRequestPermissionsResult
        // calls back here on a grant. Otherwise the in-app picker opens for request 10 through the
        // host fragment.
        if (KeyboardUtils.shouldRequestPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.i(TAG, "Request <ACCESS_FINE_LOCATION> permission");
            super.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 111);
        } else {
            ActivityUtils.startFragmentForResult(getActivity(), getHostFragment(), 10, ActivityNavigator.getActivityClass(8), LocationPickerFragment.class.getName(), null, null);
        }
    }

    protected void openLocalStorage2() {
        Log.d(TAG, "openLocalStorage()");
        // There are three paths. The storage permission is requested as 107 and retried on a
        // grant. In container mode, the system picker opens, limited to local openable files of
        // any type, for result 132. Otherwise the in-app picker opens, given REQUEST_FROM and, for
        // files requests, the folder.
        if (KeyboardUtils.shouldRequestPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.i(TAG, "Request <READ_EXTERNAL_STORAGE> permission");
            super.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 107);
        } else if (FeatureFlags.getInstance().isEnabled(R.bool.enable_app_in_container)) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(intent, 132);
        } else {
            Bundle args = new Bundle();
            Bundle bundle = getArguments();
            if (bundle == null) {
                bundle = new Bundle();
            }
            String uploadFrom = bundle.getString("REQUEST_FROM");
            args.putString("REQUEST_FROM", uploadFrom);
            if ("CHAT".equals(uploadFrom)) {
            } else if ("FILES".equals(uploadFrom)) {
                args.putParcelable("BinderFolderVO", bundle.getParcelable("BinderFolderVO"));
            }
            ActivityUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), LocalFilePickerFragment.class.getName(), args);
        }
    }

    protected void openLocalContact2() {
        Log.d(TAG, "openLocalContact()");
        // The contacts permission is requested as 108. Once it is held, the contacts picker opens
        // for result 135, but only if some app can handle the intent; otherwise nothing happens.
        if (KeyboardUtils.shouldRequestPermission(getActivity(), Manifest.permission.READ_CONTACTS)) {
            Log.i(TAG, "Request <READ_CONTACTS> permission");
            super.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 108);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            if (KeyboardUtils.canResolveIntent(getActivity(), intent)) {
                startActivityForResult(intent, 135);
            }
        }
    }

    @Override
    public void selectChatTab() {
        // Checking the chat button fires onCheckedChanged, which shows tab 0.
        tabGroup.check(R.id.btn_chat);
    }

    @Override
    public void onInviteDismissed() {

    }

    @Override
    public void onInviteFailed(int errorCode, String message) {
        Log.e(TAG, "onInviteSentFailed: errorCode={}, message={}", errorCode, message);
    }

    @Override
    public void showInviteSent() {
        ActivityUtils.showToast(BinderFragment.this.getContext(), R.string.FR_Tip_invite_sent);
    }

    @Override
    public void navigateToAudioCall(Member member) {
        if(member == null) {
            Log.w(TAG, "navigateToAudioCall: no peer info!");
            return;
        }
        Bundle args = new Bundle();
        // The call peer is passed as a UserImpl built from the member.
        User peer = new UserImpl(member);
        args.putParcelable("call_peer_user", peer);
        ActivityNavigator.navigateToLiveMeet(getActivity(), null, args);
    }

    /**
     * Starts meet type 1 from this binder, with the invitees and the binder VO both wrapped by
     * Parceler.
     */
    @Override
    public void scheduleMeeting(ArrayList<InviteeVO> invitees) {
        Bundle args = new Bundle();
        args.putInt(MeetJoinFragment.ARG_MEET_TYPE, 1);
        args.putInt("arg_start_meet_from", 1);
        args.putParcelable("invitees", Parcels.wrap(invitees));
        UserBinderVO vo = new UserBinderVO();
        vo.fromEntity(binder);
        args.putParcelable("UserBinderVO", Parcels.wrap(vo));
        ActivityUtils.startFragmentWithTag(getActivity(), ActivityNavigator.getActivityClass(8),
                MeetJoinFragment.class.getName(), args, MeetJoinFragment.TAG);
    }

    /**
     * When this fragment is nested, the parent is returned, and picker and camera launches go
     * through it so their results reach that fragment.
     */
    private Fragment getHostFragment() {
        Fragment callee = this;
        Fragment parent = getParentFragment();
        if (parent != null) {
            callee = parent;
        }
        return callee;
    }

    /**
     * Before viewReady, the id is only stored. A purely numeric id is treated as a sequence number
     * and fetched through openItem, so 42 becomes openItem("feed", 42). Any other id becomes a
     * Feed in this board posted as event 128.
     */
    public void openFeedById(String feedId) {
        if (!viewReady) {
            this.pendingFeedId = feedId;
            return;
        }

        this.pendingFeedId = null;
        if (this.isNumericId(feedId)) {
            this.openItem("feed", Long.valueOf(feedId).longValue());
        } else {
            //openFeed
            Feed feed = new Feed();
            feed.setItemId(feedId);
            feed.setObjectId(binder.getBoardId());
            BusEvent evt = new BusEvent(feed, 128);
            EventBus.getInstance().post(evt);
        }
    }

    /**
     * Follows the same deferral and numeric rule as openFeedById; a non-numeric id opens the page
     * view directly.
     */
    public void openPageById(String pageId) {
        if (!viewReady) {
            this.pendingPageId = pageId;
            return;
        }

        this.pendingPageId = null;
        if (this.isNumericId(pageId)) {
            this.openItem("page", Long.valueOf(pageId).longValue());
        } else {
            //openPage
            Page entity = new Page();
            entity.setItemId(pageId);
            entity.setObjectId(binder.getBoardId());
            this.openPage(entity);
        }
    }

    /**
     * Follows the same deferral and numeric rule; a non-numeric id goes through openTodoPreview,
     * so it opens with preview.
     */
    public void openTodoById(String todoId) {
        if (!viewReady) {
            this.pendingTodoId = todoId;
            return;
        }

        this.pendingTodoId = null;
        if (this.isNumericId(todoId)) {
            this.openItem("todo", Long.valueOf(todoId).longValue());
        } else {
            //openTodo
            TodoItem2 entity = new TodoItem2();
            entity.setItemId(todoId);
            entity.setObjectId(binder.getBoardId());
            this.openTodoPreview(entity);
        }
    }

    /**
     * Accepts digits only: 007 passes, while -5, 4.2 and empty or null ids fail.
     */
    private boolean isNumericId(String id) {
        return org.apache.commons.lang3.StringUtils.isEmpty(id) ? false : id.matches("[0-9]+");
    }

    public void reloadData() {
        if (presenter != null) {
            presenter.refreshMembers();
        }
    }

    /**
     * Members are reduced to their object and item ids. The meeting topic defaults to the binder's
     * display name, and invitation_feature_enabled is passed as false.
     */
    @Override
    public void scheduleMeetingWithMembers(List<Member> mms) {
        if (binder != null) {

            ArrayList<BinderMemberVO> invitees = new ArrayList<>();
            for (Member m : mms) {
                BinderMemberVO binderMemberVO = new BinderMemberVO();
                binderMemberVO.setObjectId(m.getObjectId());
                binderMemberVO.setItemId(m.getItemId());
                invitees.add(binderMemberVO);
            }
            Bundle args = new Bundle();
            args.putInt("schedule_type", 1);
            args.putString("original_binder_id", binder.getBoardId());
            args.putBoolean("invitation_feature_enabled", false);
            args.putParcelable("invitees", Parcels.wrap(invitees));
            UserBinderVO vo = new UserBinderVO();
            vo.fromEntity(binder);
            args.putParcelable("UserBinderVO", Parcels.wrap(vo));
            args.putString("input_topic", BinderUtils.getBinderDisplayName(binder));
            ActivityUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), MeetScheduleFragment.class, args);
        }
    }

    @Override
    public void onTabsEnabledChanged(boolean isEnable) {
        if (!isEnable) {
            if (chatConfig != null) {
                if (!chatConfig.isTabsEnabled()) {
                    // we do nothing here as it is disabled by the setting already.
                    return;
                }
            }
        }
    }

    @Override
    public void onChatCleared() {

    }

    @Override
    public void setCoverPath(String coverPath) {

    }

    @Override
    public void setToolbarVisible(boolean visible) {

    }

    @Override
    public void dismissImportDialog() {
        // Uses the stored listener to find and close the alert shown by showImportProgress;
        // nothing happens once it has been cancelled.
        if (importDialog != null) {
            MXAlertDialog.dismissByListener(importDialog);
        }
    }

    @Override
    public void onChatDeleted() {
        // An app-supplied delete listener takes over; otherwise the host activity finishes if it
        // is still valid.
        if (chatController != null && chatController.getOnChatDeleteEventListener() != null) {
            chatController.getOnChatDeleteEventListener().onEvent(null);
        } else {
            if (KeyboardUtils.isActivityValid(getActivity())) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void setUnreadCount(int count) {

    }

    @Override
    public void openSession(String sessionKey) {
        Bundle args = new Bundle();
        ActivityNavigator.navigateToLiveMeetWithBundle(getContext(), args);
    }

    @Override
    public void showStarting() {
        ProgressHud.show(getActivity(), BinderAppDelegate.getBrandedString(R.string.Starting));
    }

    @Override
    public void showConnecting() {
        ProgressHud.show(getActivity(), BinderAppDelegate.getBrandedString(R.string.Connecting));

    }

    /**
     * Feeds open by posting event 128 on the event bus rather than by navigating; a null feed is
     * ignored.
     */
    @Override
    public void openFeed(Feed feed) {
        if (feed != null) {
            BusEvent evt = new BusEvent(feed, 128);
            EventBus.getInstance().post(evt);
        }
    }

    @Override
    public void openFlow(Flow flow) {
        openFlowDetail(flow);
    }

    @Override
    public void openTodoPreview(TodoItem todo) {
        onTodoSelected(todo, true);
    }

    /**
     * The page view needs only the board id on a bare Board2 plus the page itself.
     */
    @Override
    public void openPage(Page page) {
        Board2 binderObject = new Board2();
        binderObject.setObjectId(binder.getBoardId());
        ActivityNavigator.navigateToPageView(getActivity(), binderObject, page);
    }

    @Override
    public void openItem(String type, long id) {
        if (id == -1) {
            id = getArguments().getLong("feed_sequence", -1);
            type = getArguments().getString("type", "");
        }

        if (id != -1 && !TextUtils.isEmpty(type)) {
            if (type.equals("flow")) {
                presenter.fetchEntityBySequence("flow", id);
            } else if (type.equals("todo")) {
                presenter.fetchEntityBySequence("todo", id);
            } else if (type.equals("feed")) {
                presenter.fetchEntityBySequence("feed", id);
            } else if (type.equals("page")) {
                presenter.fetchEntityBySequence("page", id);
            }
        }
    }

    @Override
    public void applyPendingTargets() {
        // Marks the view ready, then replays each stored id; each open call clears its own pending
        // field.
        viewReady = true;
        if (pendingFeedId != null) {
            openFeedById(pendingFeedId);
        }
        if (pendingPageId != null) {
            openPageById(pendingPageId);
        }
        if (pendingTodoId != null) {
            openTodoById(pendingTodoId);
        }
    }

    @Override
    public void showError(int errorCode, String errorMsg) {
        // Only these two error codes show an alert; any other code is silent.
        if (errorCode == 2050) {
            MXAlertDialog.showMessageAlert(getContext(), getString(R.string.file_not_support), null);
        } else if (errorCode == 2040) {
            MXAlertDialog.showMessageAlert(getContext(), getString(R.string.malware_detected), null);
        }
    }

    @Override
    public void setShowTodo(boolean isShowTodo) {
        // Needs the view, because updateTabVisibility touches the buttons found in onViewCreated.
        todoEnabled = isShowTodo && FeatureFlags.getInstance().isEnabled(R.bool.enable_todo);
        updateTabVisibility();
    }

    private void updateTabVisibility() {
        // GONE removes a button from the weighted row, so the remaining buttons share its width.
        todoButton.setVisibility(canShowTodo() ? View.VISIBLE : View.GONE);
        filesButton.setVisibility(canAddFile() ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the tag that showTab looks up. For a built-in tab it is that tab's simple class
     * name; for an extra tab it is the simple class name of the ChatTab fragment stored on the
     * button at that child position. It returns null when that position holds no ChatTab.
     */
    private String getTabClassName(int index)
    {
        String className = null;
        switch (index)
        {
            case 0:
                className = ChatFragment.class.getSimpleName();
                break;

            case 1:
                className = FilesFragment.class.getSimpleName();
                break;

            case 2:
                className = BinderTodosFragment.class.getSimpleName();
                break;

            default:
            {
                // Extra tabs are looked up by child position, so index must equal the button's
                // place in tabGroup.
                RadioButton radioButton = (RadioButton) tabGroup.getChildAt(index);
                if (radioButton != null && radioButton.getTag(R.id.tag_key_1) != null && radioButton.getTag(R.id.tag_key_1) instanceof ChatController.ChatTab) {
                    ChatController.ChatTab tab = (ChatController.ChatTab) radioButton.getTag(R.id.tag_key_1);
                    className = tab.getFragment().getClass().getSimpleName();
                }
            }
            break;
        }

        return className;
    }

    /**
     * Built-in tab fragments are created once, reused afterwards, and given this fragment's
     * arguments Bundle; an extra tab returns the fragment held by its ChatTab.
     */
    private Fragment createTabFragment(int index) {
        Fragment fragment = null;
        switch (index) {
            case 0:
                if (chatFragment == null) {
                    chatFragment = new ChatFragment();
                    chatFragment.setDelegate(this);
                    Bundle arguments = getArguments();
                    // A non-numeric feed id still waiting when chat is first built goes into the
                    // chat arguments instead, and it is cleared so applyPendingTargets does not
                    // open it a second time.
                    if (pendingFeedId != null && !isNumericId(pendingFeedId)) {
                        BinderFeedVO vo = new BinderFeedVO();
                        vo.setItemId(pendingFeedId);
                        vo.setObjectId(binder.getBoardId());
                        arguments.putParcelable("BinderFeedVO", Parcels.wrap(vo));
                        pendingFeedId = null;
                    }
                    chatFragment.setArguments(arguments);
                    Log.i(TAG, "First time to init chat fragment");
                }
                // The visibility hint and delegate are set every time the tab is shown, not only
                // when it is created.
                chatFragment.setUserVisibleHint(true);
                chatFragment.setDelegate(this);
                fragment = chatFragment;
                break;

            case 1:
                if (filesFragment == null) {
                    filesFragment = FilesFragment.newInstance();
                    filesFragment.setDelegate(this);
                    filesFragment.setArguments(getArguments());
                }
                filesFragment.setUserVisibleHint(true);
                fragment = filesFragment;
                break;

            case 2:
                if (todoFragment == null) {
                    todoFragment = new BinderTodosFragment();
                    todoFragment.setArguments(getArguments());
                }
                // The to-do list may not exist yet right after creation. The handler then retries
                // every second until it does, and registers this fragment as the list's open
                // listener.
                if (todoFragment.getTodoList() == null) {
                    handler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    todoFragment.getTodoList().setOnOpenTodoListener(BinderFragment.this);
                }
                todoFragment.setUserVisibleHint(true);
                fragment = todoFragment;

                break;

            default:
            {
                RadioButton radioButton = (RadioButton) tabGroup.getChildAt(index);
                if (radioButton != null && radioButton.getTag(R.id.tag_key_1) != null && radioButton.getTag(R.id.tag_key_1) instanceof ChatController.ChatTab) {
                    ChatController.ChatTab tab = (ChatController.ChatTab) radioButton.getTag(R.id.tag_key_1);
                    fragment = tab.getFragment();
                }
            }
            break;
        }

        return fragment;
    }

    /**
     * Message 0 drives the retry loop: it re-posts itself after 1000 ms while the to-do fragment
     * or its list is missing, and stops once the listener is set. onDestroy clears any message
     * still pending.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (todoFragment == null || todoFragment.getTodoList() == null) {
                        handler.sendEmptyMessageDelayed(0, 1000);
                    } else {
                        todoFragment.getTodoList().setOnOpenTodoListener(BinderFragment.this);
                    }
                    break;
            }
        }
    };

}

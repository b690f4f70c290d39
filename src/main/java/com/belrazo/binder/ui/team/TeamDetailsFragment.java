/*
 * Shows a team's member list with a search filter, and lets the user open profiles, start chats or
 * calls, and, as team owner, rename or delete the team, invite members, remove them or make one
 * owner. onCreate builds a TeamDetailsPresenterImpl and initializes it with the ObjectItemVO from
 * the "vo" argument. onViewCreated hands this fragment to the presenter only after the adapter
 * exists. The presenter then reports back through the TeamDetailsView callbacks (setMembers,
 * onMembersAdded, showTeamInfo and so on), which update the adapter and action bar. User actions
 * go back to the presenter, mostly through dialogs whose positive buttons are told apart by tag in
 * onDialogPositiveClick; the view is detached in onDestroyView and the presenter cleaned up in
 * onDestroy.
 */
package com.belrazo.binder.ui.team;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Team2;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseListFragment;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.contacts.StartChatFragment;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.profile.ContactProfileFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.vo.ObjectItemVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.sdk.common.impl.UserImpl;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.parceler.Parcels;

public class TeamDetailsFragment extends BaseListFragment
        implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener,
        ActionBarListenerProvider, MemberListAdapter.MemberListener, TeamDetailsView {
    /**
     * True when the team may not be edited: hides the add-member header, the owner context menu
     * and the action bar's menu icon. It is read from the arguments on first creation and restored
     * from saved state afterwards.
     */
    protected boolean readOnly;
    /**
     * Assigned only through the ActionBarListener returned by getActionBarListener; until then it
     * is null and showTeamInfo does nothing.
     */
    protected ActionBarView actionBar;
    private TeamDetailsPresenter presenter;
    private MemberListAdapter adapter;
    private EditText searchQueryView;
    private boolean isTeamOwner;
    /**
     * Starts as the "team_name" argument and is replaced in onTeamUpdated; it is used for the
     * title, to prefill the rename dialog and in the leave message.
     */
    private String teamName;
    /**
     * Stays null unless the user is an editable team owner; afterTextChanged relies on that null
     * to skip header handling.
     */
    private View addMemberHeader;
    /**
     * Holds the member to call while a call-permission request is outstanding;
     * onRequestPermissionsResult calls it on grant and then clears it.
     */
    private Team2 pendingMember;
    /**
     * When set, profiles open through this listener instead of a new activity.
     */
    private ProfileListener profileListener;

    public void setProfileListener(ProfileListener listener) {
        this.profileListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read before the presenter is created, so owner status and title are ready
        // before any presenter callback.
        isTeamOwner = isTeamOwnerFromArguments();
        teamName = teamNameFromArguments();
        presenter = new TeamDetailsPresenterImpl();
        // Unwraps the Parceler-wrapped ObjectItemVO under "vo", the same key and wrapping that
        // openMemberProfile and startChat use for the screens they open.
        ObjectItemVO data = Parcels.unwrap(getArguments().getParcelable("vo"));
        presenter.initialize(data);

        // On recreation, the readOnly value written by onSaveInstanceState is used instead of the
        // arguments.
        if (savedInstanceState == null) {
            // initialize from the arguments
            readOnly = readOnlyFromArguments();
        } else {
            // restore the state from the previous saved state
            readOnly = savedInstanceState.getBoolean("read_only", false);
        }
    }

    private boolean readOnlyFromArguments() {
        Bundle arg = getArguments();
        // Yields false when there are no arguments or the key is absent.
        return arg != null ? arg.getBoolean("read_only", false) : false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Same key that onCreate reads back on recreation.
        outState.putBoolean("read_only", readOnly);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_team_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchQueryView = (EditText) view.findViewById(R.id.search_query);
        // Each keystroke reaches onTextChanged, which filters the adapter, and afterTextChanged,
        // which shows or hides the add-member header.
        searchQueryView.addTextChangedListener(this);

        if (!readOnly && isTeamOwner) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            addMemberHeader = inflater.inflate(R.layout.row_add_team_member, null);
            addMemberHeader.setOnClickListener(this);
            // The header is added before setAdapter. It shifts list positions by one, which item
            // clicks and context menus handle by resolving items through the list or its wrapping
            // adapter rather than MemberListAdapter directly.
            getListView().addHeaderView(addMemberHeader);
        }

        adapter = new MemberListAdapter(getActivity(), this);
        getListView().setAdapter(adapter);
        getListView().setOnItemClickListener(this);
        getListView().setOnCreateContextMenuListener(contextMenuListener);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Called after the adapter is set because callbacks such as setMembers use it immediately.
        if (presenter != null) {
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void onResume() {
        if (presenter != null) {
            presenter.onViewResumed();
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            // Detaching before the view is torn down keeps presenter callbacks from reaching
            // destroyed views.
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void setMembers(List<Team2> items) {
        if (items != null) {
            adapter.clearMembers();
            adapter.setShowLoading(false);
            if (selectsCallee()) {
                List<Team2> calleeList = new ArrayList<>();
                for (Team2 item : items) {
                    // Check whether this member is callable.
                    if (!TextUtils.isEmpty(item.getPhoneNumber()) || !TextUtils.isEmpty(item.getWorkPhoneNumber()) || !TextUtils.isEmpty(item.getPhoneNumber())) {
                        calleeList.add(item);
                    }
                }
                adapter.addMembers(calleeList);
            } else {
                adapter.addMembers(items);
            }
            // Sort before notifying so the list is drawn once in sorted order.
            adapter.sortMembers();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showTeamInfo(Group team) {
        if (actionBar != null) {
            String title = teamName;
            if (org.apache.commons.lang3.StringUtils.isEmpty(title)) {
                title = team.getName();
            }
            actionBar.setTitle(title);
            actionBar.setLeftText(R.string.Back);
            if (team.getAccessType() == 10 && !readOnly) {
                actionBar.setRightImage(R.drawable.file_action);
            } else {
                actionBar.hideRightFlipper();
            }
        }
    }

    @Override
    public void onTeamUpdated(Group team) {
        // Caching the new name keeps the title, the rename prefill and the leave message in step
        // after a rename.
        this.teamName = team.getName();
        showTeamInfo(team);
    }

    @Override
    public void onLoadFailed(int errorCode) {
    }

    @Override
    public void showTeamNotEmptyAlert() {
        // Informational only: the OK button has no listener, so nothing is deleted.
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(
                getActivity());
        builder.setMessage(R.string.Team_has_other_members);
        builder.setPositiveButton(R.string.OK);
        super.showDialog(builder.create(), "team_not_empty_dialog");
    }

    @Override
    public void confirmDeleteTeam(Group team) {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(
                getActivity());
        // The message is the resource text, a colon, the team name and a question mark. Because
        // the positive button is bound to this fragment, a tap reaches onDialogPositiveClick with
        // tag "delete_team_confirm_dialog" and then presenter.deleteTeam.
        builder.setMessage(getString(R.string.Delete_this_team) + ":" + team.getName() + "?");
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel);
        super.showDialog(builder.create(), "delete_team_confirm_dialog");
    }

    @Override
    public void onTeamDeleted() {
        goBack();
    }

    @Override
    public void onOperationFailed(int errorCode) {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(
                getActivity());
        builder.setMessage(R.string.Failure);
        builder.setPositiveButton(R.string.OK);
        // A null tag matches no branch in onDialogPositiveClick, so OK only closes the dialog.
        super.showDialog(builder.create(), null);
    }

    @Override
    public void onTeamLeft() {
        goBack();
    }

    @Override
    public void onUpdateFailed(int code) {
    }

    @Override
    public void onMembersAdded(List<Team2> items) {
        if (items != null && adapter != null) {
            adapter.setShowLoading(false);
            adapter.addMembers(items);
            adapter.sortMembers();
            adapter.notifyDataSetChanged();
            if (!TextUtils.isEmpty(adapter.getFilterText())) {
                adapter.applyFilter();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onMembersUpdated(List<Team2> items) {
        if (items != null && adapter != null) {
            adapter.setShowLoading(false);
            adapter.sortMembers();
            adapter.notifyDataSetChanged();
            if (!TextUtils.isEmpty(adapter.getFilterText())) {
                adapter.applyFilter();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onMembersDeleted(List<Team2> items) {
        // Each deleted member is removed one at a time, then the rest are re-sorted.
        if (items != null && adapter != null) {
            adapter.setShowLoading(false);
            for (Team2 item : items) {
                adapter.removeItem(item);
            }
            adapter.sortMembers();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void startCall(Contact peer) {
        Bundle args = new Bundle();
        args.putParcelable("call_peer_user", new UserImpl(peer));
        ActivityNavigator.navigateToLiveMeet(getContext(), null, args);
    }

    @Override
    public void showErrorAlert() {
        ActivityUtils.showErrorDialog(getContext());
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        // The host calls configure with its action bar, and that reference is what showTeamInfo
        // later fills in.
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionBar = actionbar;
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        KeyboardUtils.hideKeyboard(getActivity(), view);
        if (adapter != null) {
            Object data = parent.getAdapter().getItem(position);
            if (data instanceof Team2) {
                Team2 member = (Team2) data;
                if (member != null) {
                    if (startsDirectMessage()) {
                        startChat(member);
                    } else {
                        openMemberProfile(member);
                    }
                }
            }
        }
    }

    private void openMemberProfile(Team2 member) {
        if (member != null) {
            Bundle args = new Bundle();
            // Only object id and item id are carried; the profile screen resolves the contact from
            // them.
            ObjectItemVO value = new ObjectItemVO();
            value.setObjectId(member.getObjectId());
            value.setItemId(member.getItemId());
            args.putParcelable("vo", Parcels.wrap(value));

            if (profileListener != null) {
                profileListener.onShowProfile(args);
            } else {
                // Without a ProfileListener, ContactProfileFragment is hosted in the activity
                // class that ActivityNavigator returns for 8.
                ActivityUtils.startFragmentInActivity(getActivity(), ActivityNavigator.getActivityClass(8), ContactProfileFragment.class.getName(), args, "member_profile_fragment");
            }
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The filter is re-applied on every change, including when the text is cleared.
        if (adapter != null) {
            adapter.setFilterText(s.toString());
            adapter.applyFilter();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Nothing to do when the header was never created.
        if (addMemberHeader == null) {
            return;
        }
        // Removing before adding makes sure the header is present exactly once, however many
        // empty-text events arrive in a row.
        if (TextUtils.isEmpty(s.toString())) {
            getListView().removeHeaderView(addMemberHeader);
            getListView().addHeaderView(addMemberHeader);
        } else {
            getListView().removeHeaderView(addMemberHeader);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: back text, the right menu button or image, or the add-member row.
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            goBack();
        } else if (id == R.id.btn_right_text || id == R.id.btn_right_image) {
            showPopupMenu(v);
        } else if (id == R.id.add_team_member) {
            inviteMember();
        }
    }

    private void inviteMember() {
        Bundle args = new Bundle();
        // The invite screen is opened with invite_type 14 in the activity class ActivityNavigator
        // returns for 3.
        args.putInt("invite_type", 14);
        ActivityUtils.startFragmentActivity(getActivity(), ActivityNavigator.getActivityClass(3), null, args, true);
    }

    private void showPopupMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        // Entries depend on isTeamOwner; see populateTeamMenu.
        populateTeamMenu(popupMenu.getMenu());
        // set the gravity of the popup through PopupMenu's hidden helper
        if (KeyboardUtils.isRtl(getActivity())) {
            // On right-to-left layouts, reflection reaches PopupMenu's private "mPopup" helper and
            // calls its setGravity(int) with 5. Any reflection failure is only printed, and the
            // menu still shows with default gravity.
            try {
                Field fMenuHelper = PopupMenu.class.getDeclaredField("mPopup");
                fMenuHelper.setAccessible(true);
                Object menuHelper = fMenuHelper.get(popupMenu);
                Class[] argTypes = new Class[]{int.class};
                menuHelper.getClass().getDeclaredMethod("setGravity", argTypes)
                        .invoke(menuHelper, 5);
            } catch (NoSuchElementException ex) {
                ex.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            } catch (NoSuchFieldException e1) {
                e1.printStackTrace();
            } catch (NoSuchMethodException e1) {
                e1.printStackTrace();
            } catch (InvocationTargetException e1) {
                e1.printStackTrace();
            }
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Item ids are the string resource ids given in populateTeamMenu, so they are
                // compared with R.string values.
                int id = item.getItemId();
                if (id == R.string.Change_Team_Name) {
                    showRenameDialog();
                } else if (R.string.Delete_this_team == id) {
                    requestDeleteTeam();
                } else if (R.string.Leave_this_team == id) {
                    showLeaveDialog();
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Only an editable team owner gets a menu, and only for members who are neither the current
     * user nor already owner. Both entries use group 9, which onContextItemSelected checks.
     */
    View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (readOnly || !isTeamOwner) return;

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // info.position is a ListView position that counts the header, so getItemAtPosition is
            // used rather than the adapter directly.
            Team2 member = (Team2) getListView().getItemAtPosition(info.position);
            if (member != null && !member.isMyself()) {
                if(!member.isOwner()) {
                    menu.add(9, R.string.Set_As_Team_Owner, 0, getString(R.string.Set_As_Team_Owner));
                    menu.add(9, R.string.Remove, 0, getString(R.string.Remove));
                }
            }
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group check keeps items from other context menus out of these branches; super is
        // called in every case.
        if (item.getGroupId() == 9) {
            int itemId = item.getItemId();
            if (itemId == R.string.Set_As_Team_Owner) {
                setOwnerFromMenu(item);
            } else if (itemId == R.string.Remove) {
                removeMemberFromMenu(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public View onCreateDialogView(AlertDialogFragment dialog) {
        // Only the rename dialog gets a custom view. Its EditText is prefilled with the current
        // name and fully selected so typing replaces it.
        String tag = dialog.getTag();
        if ("change_name_dialog".equals(tag)) {
            LayoutInflater inflater = BinderAppDelegate.getLayoutInflater();
            EditText text = (EditText) inflater.inflate(R.layout.dialog_custom_view_edittext, null);
            // The fixed id lets onDialogPositiveClick find the field again through the dialog's
            // content view.
            text.setId(R.id.edit_text);
            if (!TextUtils.isEmpty(teamName)) {
                text.setText(teamName);
                text.selectAll();
            }
            return text;
        }
        return super.onCreateDialogView(dialog);
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        // A rename is sent trimmed, and whitespace-only input is dropped; for example "  Sales  "
        // becomes "Sales" and "   " sends nothing. Delete and leave confirmations go straight to
        // the presenter.
        String tag = dialog.getTag();
        if ("change_name_dialog".equals(tag)) {
            EditText etName = (EditText) dialog.getContentView().findViewById(R.id.edit_text);
            String newName = etName.getText().toString();
            if (!TextUtils.isEmpty(newName)) {
                if (!TextUtils.isEmpty(newName.trim()) && presenter != null) {
                    presenter.renameTeam(newName.trim());
                }
            }
        } else if ("delete_team_confirm_dialog".equals(tag)) {
            if (presenter != null) {
                presenter.deleteTeam();
            }
        } else if ("leave_team_confirm_dialog".equals(tag)) {
            if (presenter != null) {
                presenter.leaveTeam();
            }
        }
    }

    @Override
    public void onDialogNegativeClick(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        // After cancelling a rename, the keyboard is hidden 150 ms later through a Handler on the
        // current thread, using the search field as the view.
        if ("change_name_dialog".equals(tag)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.hideKeyboard(getContext(), searchQueryView);
                }
            }, 150);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // 104 is the request code onCallMember passes to checkCallPermissions. Only the first
        // grant result is checked; on a grant, the stored member is called and then cleared.
        switch (requestCode) {
            case 104:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (pendingMember != null) {
                        // permission granted, call the pending member
                        onCallMember(pendingMember);
                        pendingMember = null;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCallMember(Team2 member) {
        // Nothing happens unless the meet preconditions return no error.
        MeetError err = MeetManager.getInstance().checkMeetPreconditions(null);
        if (err == null) {
            // without the permission, keep the member until the permission result arrives
            if (!KeyboardUtils.checkCallPermissions(getActivity(), this, 104)) {
                pendingMember = member;
            } else if (presenter != null) {
                presenter.callMember(member);
            }
        }
    }

    private void removeMemberFromMenu(MenuItem item) {
        // The member is looked up from the long-pressed position recorded in the menu info.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Team2 member = (Team2) getListView().getItemAtPosition(menuInfo.position);
        removeMember(member);
    }

    private void removeMember(Team2 member) {
        if (presenter != null) {
            presenter.removeTeamMember(member);
        }
    }

    private void setOwnerFromMenu(MenuItem item) {
        // Same lookup as removeMemberFromMenu, but the member is proposed as owner.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Team2 member = (Team2) getListView().getItemAtPosition(menuInfo.position);
        setAsTeamOwner(member);
    }

    private void setAsTeamOwner(Team2 member) {
        if (presenter != null) {
            presenter.setTeamOwner(member);
        }
    }

    private boolean isTeamOwnerFromArguments() {
        Bundle arg = getArguments();
        return arg != null ? arg.getBoolean("is_team_owner", false) : false;
    }

    private String teamNameFromArguments() {
        Bundle arg = getArguments();
        return arg != null ? arg.getString("team_name") : null;
    }

    private void showRenameDialog() {
        // Not cancelable, so the dialog closes only through Rename or Cancel, both bound to this
        // fragment. The view callback makes onCreateDialogView supply the name field.
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
        builder.setCancelable(false);
        builder.setViewCallback(this);
        builder.setTitle(R.string.Change_Team_Name);
        builder.setPositiveButton(R.string.Rename, this);
        builder.setNegativeButton(R.string.Cancel, this);
        super.showDialog(builder.create(), "change_name_dialog");
    }

    private void requestDeleteTeam() {
        // Deletion takes two steps: this check through the presenter, then deleteTeam only after
        // the confirm dialog's positive button.
        if (presenter != null) {
            presenter.checkDeleteTeam();
        }
    }

    private void populateTeamMenu(Menu menu) {
        // Each item's id equals its title resource id, which is what the popup click listener
        // compares against.
        if (isTeamOwner) {
            menu.add(Menu.NONE, R.string.Change_Team_Name, Menu.NONE, R.string.Change_Team_Name);
            menu.add(Menu.NONE, R.string.Delete_this_team, Menu.NONE, R.string.Delete_this_team);
        } else {
            menu.add(Menu.NONE, R.string.Leave_this_team, Menu.NONE, R.string.Leave_this_team);
        }
    }

    private void showLeaveDialog() {
        // With no known team name the leave dialog is not shown, so choosing the item does
        // nothing.
        if (!TextUtils.isEmpty(teamName)) {
            String message = getString(R.string.Leave_this_team) + ":" + teamName + "?";
            AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
            builder.setMessage(message);
            builder.setPositiveButton(R.string.Leave, TeamDetailsFragment.this);
            builder.setNegativeButton(R.string.Cancel);
            super.showDialog(builder.create(), "leave_team_confirm_dialog");
        }
    }

    private void goBack() {
        // Finishes the host activity; used after back, delete and leave.
        ActivityUtils.finishActivity(getActivity());
    }

    private boolean startsDirectMessage() {
        return getArguments() != null ? getArguments().getBoolean("start_direct_message", false) : false;
    }

    private void startChat(Team2 member) {
        // Tapping your own row never opens a chat with yourself.
        if (member != null && !member.isMyself()) {
            Bundle args = new Bundle();
            ObjectItemVO value = new ObjectItemVO();
            value.setObjectId(member.getObjectId());
            value.setItemId(member.getItemId());
            args.putParcelable("vo", Parcels.wrap(value));

            ActivityUtils.showFragment(getActivity(), StartChatFragment.class, args, false, "start_chat_fragment");
        }
    }

    private boolean selectsCallee() {
        return getArguments() != null ? getArguments().getBoolean("select_callee", false) : false;
    }

    @Override
    public void showConnecting() {
        // Both progress messages use the branded variant of the string resource.
        ProgressHud.show(getActivity(), BinderAppDelegate.getBrandedString(R.string.Connecting));
    }

    @Override
    public void showStarting() {
        ProgressHud.show(getActivity(), BinderAppDelegate.getBrandedString(R.string.Starting));
    }

    @Override
    public void openLiveMeet() {
        ActivityNavigator.navigateToLiveMeetWithBundle(getContext(), null);
    }

    /**
     * Lets a host take over profile navigation; it receives the same "vo" bundle that
     * openMemberProfile would otherwise pass to ContactProfileFragment.
     */
    public interface ProfileListener {
        void onShowProfile(Bundle args);
    }
}

/*
 * Shows the settings for one binder: a header with its name and cover, a short member list, a bot
 * list and a settings table built by the subclass, and turns taps on them into presenter calls.
 * createArguments packs the binder as a wrapped UserBinderVO. onCreate decodes it into the Board
 * and passes the same VO to the presenter. onViewCreated binds the views, attaches this fragment
 * and starts loading, after which the overridden view callbacks fill the screen. Member and bot
 * rows share one click listener that opens the invite or bot pickers, whose results return under
 * request codes 124 and 130, or a per-member popup whose actions go to the presenter.
 */
package com.belrazo.binder.ui.conversation.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BoardCategory;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.model.vo.MemberPrivileges;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.bot.BotSelectorFragment;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.member.BotAdapter;
import com.belrazo.binder.ui.member.MemberAdapter;
import com.belrazo.binder.ui.profile.ContactProfileFragment;
import com.belrazo.binder.ui.team.TeamDetailsFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.util.UrlUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.ObjectItemVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.BinderCoverContainer;
import com.belrazo.binder.ui.widget.ListViewLayout;
import com.belrazo.binder.ui.widget.uitableview.listener.OnCellClickListener;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

/**
 * Base settings screen for one binder. Subclasses supply the settings table and the invite type.
 * All work goes through the presenter, which exists from onCreate (or a recreated view) until onDestroyView.
 */
public abstract class BinderOptionsFragment extends BaseFragment3<BinderSettingsView>
        implements View.OnClickListener, BaseActivity.MemberListener, ActionBarListenerProvider, SettingsView, OnCellClickListener {
    private static final String TAG = BinderOptionsFragment.class.getSimpleName();
    /**
     * Cap on member rows shown before the list is cut off and a "see all" row is added.
     */
    private final int maxShownMembers = 5;
    protected MemberAdapter membersAdapter;

    protected LinearLayout membersLayout;

    protected LinearLayout botsLayout;

    protected TextView binderNameText;

    protected BinderCoverContainer coverContainer;

    protected RelativeLayout binderNameLayout;

    protected TextView duplicateBinderText;

    /**
     * Cached privileges. showBinderMembers fills it lazily the first time, and showPrivileges
     * always re-reads it from the presenter.
     */
    private MemberPrivileges binderStats;

    protected TextView deleteBinderText;

    protected TextView binderDescText;

    protected ListViewLayout tableView;
    protected TextView membersCountText;
    protected TextView botsCountText;

    private SettingsTableModel tableAdapter;

    protected Board binder;

    /**
     * Filled from the decoded binder in onCreate and replaced by showCategory, but only once the
     * table adapter exists.
     */
    protected BoardCategory category = null;

    /**
     * Source flag 1 marks arguments built here; onCreate reads 0 when the key is absent. The VO
     * goes under "vo", the key that onCreate, getBinderVO and openBinderInfoEdit all use.
     */
    public static Bundle createArguments(Board entity) {
        Bundle args = new Bundle();
        args.putInt("binder_option_src", 1);
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.fromEntity(entity);
        args.putParcelable("vo", Parcels.wrap(binderVO));

        return args;
    }

    public BinderOptionsFragment() {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, binder and category stay null, and later calls such as openInvite,
        // checkEditPrivilege and duplicateBinder dereference binder directly.
        if (getArguments() != null) {
            binderOptionSrc = getArguments().getInt("binder_option_src", 0);

            Parcelable p = getArguments().getParcelable("vo");
            Object obj = Parcels.unwrap(p);
            // Only a UserBinderVO payload sets binder; anything else leaves it null.
            if (obj instanceof UserBinderVO) {
                binder = ((UserBinderVO) obj).toEntity();
                category = binder.getCategory();
            }
        }

        // Both adapters use the application context, so they do not hold a reference to the
        // activity.
        membersAdapter = new MemberAdapter(BinderAppDelegate.getInstance().getApplication());
        botsAdapter = new BotAdapter(BinderAppDelegate.getInstance().getApplication());
        // After onDestroyView nulls the presenter, onViewCreated creates a new one for a recreated
        // view.
        presenter = new ConversationSettingsPresenter();

        ((BinderSettingsView) presenter).init(getBinderVO());
    }

    @Override
    public void onBinderDeleted() {
        ActivityUtils.finishActivity(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_binder_options, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every lookup here must match ids in fragment_binder_options, and onClick dispatches on
        // the same ids for the three click targets set here.
        binderNameLayout = view.findViewById(R.id.layout_binder_name);
        binderNameLayout.setOnClickListener(this);

        binderNameText = (TextView) view.findViewById(R.id.tv_binder_name);

        binderDescText = (TextView) view.findViewById(R.id.tv_binder_des);
        coverContainer = view.findViewById(R.id.binder_cover);

        membersCountText = (TextView) view.findViewById(R.id.tv_members_count);
        botsCountText = (TextView) view.findViewById(R.id.tv_bot_count);
        duplicateBinderText = (TextView) view.findViewById(R.id.tv_duplicate_binder);
        duplicateBinderText.setOnClickListener(this);

        deleteBinderText = (TextView) view.findViewById(R.id.tv_delete_binder);
        deleteBinderText.setOnClickListener(this);

        arrowIcon = (ImageView) view.findViewById(R.id.iv_arrow);
        dividerView= (View) view.findViewById(R.id.divider_view);

        // Members
        membersAdapter = new MemberAdapter(BinderAppDelegate.getInstance().getApplication());
        membersLayout = view.findViewById(R.id.layout_members);
        botsLayout = view.findViewById(R.id.layout_bots);
        tableView = (ListViewLayout) view.findViewById(R.id.tableView);
        tableView.setOnCellClickListener(this);
        ownerDelegateTipText = (TextView) view.findViewById(R.id.tv_owner_delegate_tip);
        // The tip stays hidden here; nothing in this class shows it again.
        ownerDelegateTipText.setVisibility(View.GONE);

        // After onDestroyView the presenter is null, so a new one is built and initialised from
        // the arguments before it is attached.
        if (presenter == null) {
            presenter = new ConversationSettingsPresenter();
            ((BinderSettingsView) presenter).init(getBinderVO());
        }
        if (presenter != null) {
            ((BinderSettingsView) presenter).attachView(this);
            // Loading starts only after attachView, so the view callbacks have a target when
            // results arrive.
            presenter.loadData();
        }
        // Registration pairs with the unregister at the start of onDestroyView.
        EventBus.getInstance().register(this);
    }

    @Override
    public void clearMembers() {
        // The table only exists after the binder has loaded. showCategory ignores updates until
        // then.
        tableAdapter = createTableAdapter();
        // The table is rebuilt each time this callback runs; createTableAdapter is the subclass
        // hook.
        tableView.setAdapter(tableAdapter);

        if (presenter != null) {
            // The same owner check gates the name row click in onClick, so the arrow shows
            // only when that row is tappable.
            boolean isOwner = ((SettingsDataProvider) presenter).isCurrentUserOwner();
            arrowIcon.setVisibility(isOwner ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showBinderMembers(List<Member> members, boolean ownerDelegatable) {
        if (membersAdapter != null) {
            // The delegate flag is read from the presenter before any row is bound, so every row
            // in this pass uses the same value.
            membersAdapter.setShowDelegate(((SettingsDataProvider) presenter).isBoardOwnerDelegate());
            this.members = members;
            membersAdapter.clear();
            KeyboardUtils.hideKeyboard(membersLayout);
            if (binder != null && binder.isConversation()) {
                // Member type 0 is used for conversations and 1 for all other binders; the adapter
                // reads it when it renders rows.
                membersAdapter.setMemberType(0);
                if (ownerDelegatable && FeatureFlags.getInstance().isEnabled(R.bool.enable_invite_for_individual_chat)) {
                }
            } else {
                membersAdapter.setMemberType(1);
            }

            if (members != null) {
                membersAdapter.addAll(members);

                // Worked example: 8 members, invite allowed. The adapter holds 8 members, the
                // invite row and the see-all row, 10 items in all. nPresetViews = 1 + 5 = 6, so
                // showMemberViews shows positions 0 to 5 and then position 9.
                int nPresetViews = 0;
                int nMembers = members.size();
                // The privileges are fetched once and reused on later calls until showPrivileges
                // refreshes them.
                if (binderStats == null) {
                    binderStats = presenter.getPrivileges();
                }
                if (binderStats != null && binderStats.canInvite()) {
                    membersAdapter.add(MemberAdapter.actionBarItem);
                    nPresetViews += 1;
                }
                // more than 5 members: show only the first ones plus a "see all" item
                if (nMembers > maxShownMembers) {
                    nMembers = maxShownMembers;
                    membersAdapter.add(MemberAdapter.seeAllItem);
                }
                nPresetViews += nMembers;
                // Sorting happens after the action and see-all rows are added, so their positions
                // depend on the adapter's sort.
                membersAdapter.sortMembers();
                showMemberViews(nPresetViews);

                if (membersCountText != null) {
                    // The count shows the full member list size, not the capped number of rows.
                    membersCountText.setText(getString(R.string.Members_x, members.size()));
                }

            }
        }
    }

    @Override
    public void showBinderEmail(String email) {
        // Opens the email screen in the current activity with the address under "binder_email";
        // the final true is passed through to showFragment.
        BinderEmailFragment fragment = new BinderEmailFragment();
        Bundle arg = new Bundle();
        arg.putString("binder_email", email);
        ActivityUtils.showFragment(getActivity(), fragment, arg, true);
    }

    @Override
    public void onCellClick(View view, IndexPath indexPath) {
    }

    protected abstract SettingsTableModel createTableAdapter();

    @Override
    public void refreshMembers() {
        // only refresh users
        if (membersLayout != null && membersAdapter != null) {
            membersAdapter.setShowDelegate(((SettingsDataProvider) presenter).isBoardOwnerDelegate());
            // Child i is rebound with adapter position i, so the layout children are assumed to
            // match adapter order. The invite and see-all rows are left as they are.
            int count = membersLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = membersLayout.getChildAt(i);
                if (v != null) {
                    MemberAdapter.MemberViewHolder vh = (MemberAdapter.MemberViewHolder) v.getTag();
                    if (vh.member != MemberAdapter.actionBarItem && vh.member != MemberAdapter.seeAllItem)
                        membersAdapter.bindView(v, getContext(), i);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters first, and cleanup runs before the presenter is nulled. Any presenter call
        // made through this fragment after this point is skipped by the null checks.
        EventBus.getInstance().unregister(this);
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Result of the invite picker started by openInvite; the invitees are added with the
            // flag false.
            case 124:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    InviteesVO invitees = data.getParcelableExtra(InviteesVO.KEY);
                    if (presenter != null) {
                        presenter.addInvitees(invitees, false);
                    }
                }
                break;
            // Result of the bot selector started by openBotSelector; the same call is made with
            // the flag true.
            case 130:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    InviteesVO invitees = data.getParcelableExtra(InviteesVO.KEY);
                    if (presenter != null) {
                        presenter.addInvitees(invitees, true);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRoot) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                // The bar is reset first so nothing from a previous screen remains. The right text
                // reads Close and the title is branded.
                actionbar.reset();
                actionbar.setRightText(R.string.Close);
                actionbar.setTitle(BinderAppDelegate.getBrandedString(R.string.Settings));
            }
        };
    }


    @Override
    public void onAddClicked() {
        if (presenter != null) {
            presenter.handleAdd();
        }
    }

    /**
     * Bot rows are told apart by their BotViewHolder tag and handled first. Any other tag is read
     * as a MemberViewHolder and sent to invite, see-all or the per-member handler.
     */
    protected void onMemberClicked(View v) {
        if (botsLayout != null) {
            if (v.getTag() instanceof BotAdapter.BotViewHolder) {
                BotAdapter.BotViewHolder vh = (BotAdapter.BotViewHolder) v.getTag();
                if (vh != null) {
                    if (vh.member == BotAdapter.addBotItem) {
                        // ADD Bot
                        openBotSelector(v);
                        return;
                    } else {
                        if (botsAdapter != null) {
                            Member m = vh.member;
                            if (m != null) {
                                handleMemberClick(v, m);
                                return;
                            }
                        }
                    }
                }
            }
        }

        if (membersLayout != null) {
            MemberAdapter.MemberViewHolder vh = (MemberAdapter.MemberViewHolder) v.getTag();
            if (vh != null) {
                if (vh.member == MemberAdapter.actionBarItem) {
                    openInvite(v);
                } else if (vh.member == MemberAdapter.seeAllItem) {
                    showAllMembers();
                } else {
                    if (membersAdapter != null) {
                        Member m = vh.member;
                        if (m != null) {
                            handleMemberClick(v, m);
                        }
                    }
                }
            }
        }
    }

    /**
     * Role changes are offered only for shared binders. Viewers, and members that are both other
     * and myself, always get the profile instead of the menu. Members of type 100 get nothing on a
     * plain tap.
     */
    private void handleMemberClick(View v, Member m) {
        if (m != null) {
            boolean canChangeMemberAcce = false;
            if (binder != null && binder.isShared())
                canChangeMemberAcce = true;
            if ((m.isViewAccess() || (m.isOther() && m.isMyself())) || !canChangeMemberAcce) {
                if (m.getType() != 100)
                    showMemberProfile(m);
            } else {
                showMemberMenu(v, m);
            }

        }
    }

    protected void openInvite(View v) {
        boolean allowed = false;
        if (presenter != null) {
            // Both checks must pass: the provider must allow invites and the presenter must not
            // restrict them. When the presenter is null, nothing opens.
            allowed = ((SettingsDataProvider) presenter).canInviteMembers() && !presenter.isInviteRestricted();
        }
        if (!allowed) {
            return;
        }

        Bundle extras = new Bundle();
        extras.putInt("invite_type", getInviteType());
        // The picker is limited to org members when the binder is restricted. The invite type
        // comes from the subclass.
        extras.putBoolean("org_member_only", binder.isRestricted());
        ActivityUtils.startForResult(getActivity(), this, 124, ActivityNavigator.getActivityClass(3), null, extras);
    }

    protected void openBotSelector(View v) {
        if (presenter != null) {
            Bundle extras = new Bundle();
            // Starts the bot selector as a fragment in activity class 8; the extras bundle is
            // empty.
            ActivityUtils.startForResult(getActivity(), this, 130, ActivityNavigator.getActivityClass(8), BotSelectorFragment.class.getName(), extras);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // btn_right_text is not one of the ids this class binds in onViewCreated, so its click
        // reaches here only if some other code attaches this listener.
        if (id == R.id.btn_right_text) {
            KeyboardUtils.hideKeyboard(BinderAppDelegate.getInstance().getApplication(), v);
            onShareClicked();
        } else if (id == R.id.tv_duplicate_binder) {
            // Duplication runs only when checkEditPrivilege passes, which shows an alert on
            // failure. Delete has no such check here.
            if (checkEditPrivilege(getActivity())) {
                duplicateBinder();
            }

        } else if (id == R.id.tv_delete_binder) {
            deleteBinder();
        } else if (id == R.id.layout_binder_name) {
            // Defaults to true, so without a presenter the name row still opens the editor.
            boolean isOwner = true;
            if (presenter != null) {
                isOwner = ((SettingsDataProvider) presenter).isCurrentUserOwner();
            }
            if (isOwner)
                openBinderInfoEdit();
        }
    }

    private void openBinderInfoEdit() {
        BinderInfoEditFragment fragment = new BinderInfoEditFragment();
        Bundle args = new Bundle();
        UserBinderVO vo = new UserBinderVO();
        // The editor gets a fresh VO built from the current binder, not the original arguments.
        vo.fromEntity(binder);
        args.putParcelable("vo", Parcels.wrap(vo));
        ActivityUtils.showFragmentWithTag(getActivity(), fragment, args, true, "binder_info_edit_fragment");
    }

    protected void deleteBinder() {
        if (presenter != null) {
            presenter.removeBinder();
        }
    }

    protected void onShareClicked() {
        // A binder that is not shared finishes the activity, through the same path as a deletion;
        // a shared binder does nothing here.
        if (!binder.isShared())
            onBinderDeleted();
    }

    protected abstract int getInviteType();

    /**
     * Hook for subclasses that set up more data once the view exists.
     */
    protected void initData() {
    }

    protected void loadData() {
        if (presenter != null) {
            presenter.loadData();
        }
    }

    private UserBinderVO getBinderVO() {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }

        // A missing "vo" entry, or a payload that is not a UserBinderVO, makes this fail or return
        // null, and onCreate passes that result straight to init.
        return (UserBinderVO) Parcels.unwrap(args.getParcelable("vo"));
    }

    protected int binderOptionSrc;

    private void showAllMembers() {
        if (membersAdapter != null && membersLayout != null) {
            // Shows every position except the last: with 10 items, positions 0 to 8 are added, and
            // the trailing check in showMemberViews (9 < 9) is false.
            showMemberViews(membersAdapter.getCount() - 1);
        }
    }

    /**
     * One listener instance serves both member and bot rows; onMemberClicked tells them apart by
     * the view tag.
     */
    private View.OnClickListener memberClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onMemberClicked(v);
        }
    };

    private void showMemberViews(int nPresetViews) {
        if (membersAdapter != null) {
            if (membersLayout != null) {
                // The layout is cleared first, so repeated calls do not stack rows.
                membersLayout.removeAllViews();

                int count = membersAdapter.getCount();

                // The divider sits after the last leading row: with 6 leading rows it is at
                // position 5.
                membersAdapter.setDividerPosition(nPresetViews - 1);
                for (int i = 0; i < nPresetViews; i++) {
                    addMemberView(i);
                }

                // Adds the last adapter item only when at least one item is skipped between the
                // leading rows and it. With 6 of 10 items, position 9 is added; with 6 of 7,
                // nothing is added.
                if (nPresetViews < count - 1) {
                    int memberPos = count - 1;
                    addMemberView(memberPos);
                }
            }
        }

    }

    private void addMemberView(int index) {
        if (membersAdapter != null) {
            int count = membersAdapter.getCount();
            // Indices outside the adapter are ignored silently, so a negative or too-large
            // position adds no row.
            if (index >= 0 && index < count) {
                View v = membersAdapter.getView(index, null, membersLayout);
                v.setOnClickListener(memberClickListener);
                membersLayout.addView(v, membersLayout.getChildCount());
            }
        }
    }

    @Override
    public void showCategory(BoardCategory category) {
        // Updates that arrive before clearMembers builds the table adapter are dropped, category
        // field included.
        if (tableAdapter != null) {
            this.category = category;
            tableAdapter.setCategoryName(BinderUtils.getCategoryName(category));
            if (tableView != null) {
                tableView.notifyDataChanged();
            }
        }
    }

    private void showMemberMenu(View v, final Member m) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        // Item ids are the string resource ids, and the listener below dispatches on those same
        // ids.
        buildMemberMenu(popupMenu.getMenu(), m);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                final int id = menuItem.getItemId();
                if (id == R.string.Profile) {
                    showMemberProfile(m);
                } else if (R.string.Make_Viewer == id) {
                    makeViewer(m);
                } else if (R.string.Make_Editor == id) {
                    makeEditor(m);
                } else if (R.string.Remove == id) {
                    showRemoveMemberDialog(m);
                } else if (id == R.string.Reinvite) {
                    reinvite(m);
                } else if (R.string.FR_Make_Delegate == id) {
                    makeDelegate(m);
                } else if (R.string.Make_Owner == id) {
                    transferOwnership(m);
                }
                // Returning false reports the click as unhandled to PopupMenu.
                return false;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        String tag = dialog.getTag();

        // Only the remove dialog is handled, matched by the tag that showRemoveMemberDialog uses.
        // Other dialog tags are ignored.
        if ("remove_member_dlg".equals(tag)) {
            final Bundle arg = dialog.getArguments();
            if (arg != null) {
                Parcelable p = arg.getParcelable("entity");
                Object obj = Parcels.unwrap(p);

                if (obj instanceof BinderMemberVO) {
                    Member m = ((BinderMemberVO) obj).toEntity();
                    if (presenter != null) {
                        presenter.removeMember(m);
                    }
                }
            }
        }
    }

    private void showRemoveMemberDialog(Member m) {
        if (m != null) {
            AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
            final String msg = BinderAppDelegate.getFormattedString(R.string.Msg_remove_member, NameUtils.getDisplayName(m));
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.YES, this);
            builder.setNegativeButton(R.string.NO, this);

            // Only the item id and object id travel through the dialog arguments, so the Member
            // rebuilt on confirm carries just those two fields.
            BinderMemberVO bm = new BinderMemberVO();
            bm.setItemId(m.getItemId());
            bm.setObjectId(m.getObjectId());

            Bundle arg = new Bundle();
            arg.putParcelable("entity", Parcels.wrap(bm));
            builder.setExtras(arg);
            // The tag set here is what onDialogPositiveClick matches to act on the positive
            // button.
            super.showDialog(builder.create(), "remove_member_dlg");
        }
    }

    private void makeViewer(Member m) {
        if (presenter != null) {
            presenter.changeToViewer(m);
        }
    }

    private boolean canEditMembers() {
        boolean canEdit = false;
        if (presenter != null) {
            // Editing rights here mean the board-owner-delegate flag. Without a presenter, the
            // result is false.
            canEdit = ((SettingsDataProvider) presenter).isBoardOwnerDelegate();
        }
        return canEdit;
    }

    private void buildMemberMenu(Menu menu, Member m) {
        if (m != null) {
            final boolean isPending;
            final boolean isChat;
            final boolean isOwner;
            int type = m.getType();
            // Members of type 100 get only Remove.
            if (type == 100) {
                menu.add(0, R.string.Remove, 0, R.string.Remove);
            } else {
                Group group = m.getGroup();
                int profileId = R.string.Profile;
                if (group != null) {
                    profileId = R.string.Team_Profile;
                }
                menu.add(0, R.string.Profile, 0, profileId);

                if (m != null && m.getStatus() == 10)
                    isPending = true;
                else
                    isPending = false;

                if (presenter != null) {
                    isOwner = ((SettingsDataProvider) presenter).isCurrentUserOwner();
                } else
                    isOwner = false;

                if (binder.isConversation()) {
                    isChat = true;
                } else
                    isChat = false;

                // Role actions are skipped in a conversation with two or fewer members, so such a
                // chat offers only Profile, possibly Reinvite, and Remove.
                if (!isChat || (binder.getTotalMembers() > 2)) {

                    // Transfer of ownership is offered only by the owner, for a member who is not
                    // pending and whose non-empty group id equals the current user's non-empty org
                    // id.
                    if (!isPending && isOwner && !UrlUtils.isEmpty(m.getGroupId()) && !UrlUtils.isEmpty(MyProfileInteractorImpl.getInstance().getOrgId()) && m.getGroupId().equals(MyProfileInteractorImpl.getInstance().getOrgId())) {
                        menu.add(0, R.string.Make_Owner, 0, R.string.Make_Owner);
                    }

                    // A delegate can be demoted only by the owner. makeEditor routes this case to
                    // setOwnerDelegate(false) rather than changeToEditor.
                    if (m.isOwnerDelegate() && canEditMembers()) {
                        if (isOwner) {
                            menu.add(0, R.string.Make_Editor, 0, R.string.Make_Editor);
                            menu.add(0, R.string.Make_Viewer, 0, R.string.Make_Viewer);
                        }
                    } else if (m.isEditAccess()) {
                        if (isOwner && canEditMembers() && !m.isEditor()) {
                            menu.add(0, R.string.FR_Make_Delegate, 0, R.string.FR_Make_Delegate);
                        }
                        menu.add(0, R.string.Make_Viewer, 0, R.string.Make_Viewer);
                    } else if (m.isFullControl()) {
                        if (isOwner && canEditMembers() && !m.isEditor()) {
                            menu.add(0, R.string.FR_Make_Delegate, 0, R.string.FR_Make_Delegate);
                        }
                        menu.add(0, R.string.Make_Editor, 0, R.string.Make_Editor);
                    }
                }

                if (isPending) {
                    menu.add(0, R.string.Reinvite, 0, R.string.Reinvite);
                }

                // Remove is hidden only when a non-owner who can edit members looks at a delegate.
                if (isOwner || !m.isOwnerDelegate() || !canEditMembers()) {
                    menu.add(0, R.string.Remove, 0, R.string.Remove);
                }
            }
        }
    }

    private void reinvite(Member m) {
        if (presenter != null) {
            presenter.reinviteMember(m);
        }
    }

    private void makeEditor(Member m) {
        if (presenter != null) {
            // Same condition as the delegate branch in buildMemberMenu, so for a delegate,
            // Make_Editor clears the delegate flag instead of changing access.
            if (m.isOwnerDelegate() && canEditMembers()) {
                presenter.setOwnerDelegate(m, false);
            } else {
                presenter.changeToEditor(m);
            }
        }
    }

    private void makeDelegate(Member m) {
        if (presenter != null) {
            presenter.setOwnerDelegate(m, true);
        }
    }

    private void transferOwnership(final Member m) {
        // Ownership moves only after confirmation; cancel does nothing. The dialog is shown with
        // the application context.
        MXAlertDialog.showConfirmWithNegative(BinderAppDelegate.getContext(), BinderAppDelegate.getBrandedString(R.string.Confirm), BinderAppDelegate.getBrandedString(R.string.You_will_lose_owner_privileges_after_transferring_ownership_Do_you_want_to_proceed), R.string.Transfer, R.string.Cancel, new MXAlertDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (presenter != null) {
                    presenter.transferOwner(m);
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void showMemberProfile(Member m) {
        // The presenter can take over the click. If it does, or the profile page feature is off,
        // nothing opens.
        boolean canContinue = presenter == null || !presenter.interceptProfileClick(m);
        if (canContinue) {
            if (FeatureFlags.getInstance().isEnabled(R.bool.enable_user_profile_page)) {
                Bundle extras = new Bundle();
                // For editor members the team profile opens read-only, using the member's group.
                // If the group is null, nothing opens.
                if (m.isEditor()) {
                    Group group = m.getGroup();
                    if (group != null) {
                        ObjectItemVO objectItemVO = new ObjectItemVO();
                        objectItemVO.setObjectId(group.getObjectId());
                        objectItemVO.setItemId(group.getItemId());
                        extras.putParcelable("vo", Parcels.wrap(objectItemVO));
                        extras.putBoolean("read_only", true);
                        ActivityUtils.startFragmentWithTag(getActivity(), ActivityNavigator.getActivityClass(8), TeamDetailsFragment.class.getName(), extras, "team_profile_fragment", false);
                    }
                } else {
                    ObjectItemVO objectItemVO = new ObjectItemVO();
                    objectItemVO.setObjectId(m.getObjectId());
                    objectItemVO.setItemId(m.getItemId());
                    extras.putParcelable("vo", Parcels.wrap(objectItemVO));
                    extras.putInt("invite_type", getInviteType());
                    ActivityUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), ContactProfileFragment.class.getName(), extras);
                }
            }
        }
    }

    @Override
    public void onBinderDuplicated() {
        ActivityUtils.showToast(BinderAppDelegate.getContext(),BinderAppDelegate.getBrandedString(R.string.Copy_Done));
    }

    @Override
    public void showNoMemberWarning() {
        // Going to the timeline takes the user off this screen.
        ActivityNavigator.navigateToTimeline(getContext(), null);
    }

    @Override
    public void showOwnerDelegateOff() {
        Log.i(TAG, "onInviteSentSuccess");
    }

    @Override
    public void showError(int code, String msg) {
        Log.e(TAG, "onInviteSentFailed: errorCode={}, message={}", code, msg);
    }

    @Override
    public void showOwnerDelegateOn() {
        ActivityUtils.showToast(getContext(), R.string.FR_Tip_invite_sent);
    }

    // check level of binder privileges
    public boolean checkEditPrivilege(Context context) {
        boolean success = true;

        // Only shared binders pass. Otherwise an alert naming the binder type is shown and false
        // is returned.
        if (!binder.isShared()) {
            success = false;
            MXAlertDialog.showMessageAlert(context, context.getString(R.string.You_do_not_have_required_privileges_to_change_copy_or_share_the_binder, getBinderTypeName()), null);
        } else
            success = true;
        return success;
    }

    public String getBinderTypeName() {
        return BinderUtils.getChatDisplayTitle(binder);
    }

    public void duplicateBinder() {

        // The copy name comes from the _s_Copy string filled with the current name; copying needs
        // a presenter and a non-empty result.
        String name = getString(R.string._s_Copy, binder.getName());
        if (presenter != null && !TextUtils.isEmpty(name)) {
            presenter.copyBinder(name);
        }

    }

    /**
     * Starts true, so the first bot list renders even when empty; showOwnerDelegate can turn it
     * off.
     */
    private boolean botsVisible = true;
    protected BotAdapter botsAdapter;
    protected View dividerView;
    /**
     * The last list passed to showBotMembers. showOwnerDelegate checks it before hiding the
     * section.
     */
    private List<Member> bots = new ArrayList<>();
    @Override
    public void showBotMembers(List<Member> bots, boolean botDelegatable) {
        this.bots = bots;
        // When hidden and the list is empty, the section is left as showOwnerDelegate set it.
        if (botsVisible || bots.size() > 0) {
            if (botsAdapter != null) {
                botsAdapter.clear();
                KeyboardUtils.hideKeyboard(botsLayout);
                botsLayout.removeAllViews();
                if (botsCountText != null) {
                    botsCountText.setVisibility(bots.size() > 0 ? View.VISIBLE : View.GONE);
                    botsLayout.setVisibility(View.VISIBLE);
                    // The header reads the localized Bots label with the count in parentheses, all
                    // upper-cased: five bots give the label followed by "(5)".
                    botsCountText.setText(String.format("%s (%d)", getString(R.string.Bots), bots.size()).toUpperCase());
                }
                List<Member> list = new ArrayList<>();
                // The add-bot row appears only for shared binders that are not conversations,
                // whose owner's group id equals the current user's org id.
                if (!binder.isConversation() && binder.isShared() && binder.getOwner().getGroupId().equals(MyProfileInteractorImpl.getInstance().getOrgId())) {
                    list.add(BotAdapter.addBotItem);
                }
                list.addAll(bots);
                botsAdapter.addAll(list);
                // The divider shows only when there is neither an add row nor any bot.
                if (list.size() == 0) {
                    dividerView.setVisibility(View.VISIBLE);
                } else {

                    dividerView.setVisibility(View.GONE);
                    for (int i = 0; i < list.size(); i++) {
                        View v = botsAdapter.getView(i, null, botsLayout);
                        v.setOnClickListener(memberClickListener);
                        botsLayout.addView(v, botsLayout.getChildCount());
                    }
                }

            }
        }
    }
    protected TextView ownerDelegateTipText;
    protected ImageView arrowIcon;
    @Override
    public void showOwnerDelegate(boolean visible) {
        // Hiding the section applies at once only when no bots are stored. Otherwise the flag only
        // affects later empty lists in showBotMembers.
        botsVisible = visible;
        if (!visible) {
            if(botsLayout != null && bots.size()==0) {
                botsCountText.setVisibility(View.GONE);
                botsLayout.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Kept so showPrivileges can re-render the last member list after privileges change.
     */
    private List<Member> members = new ArrayList<>();
    @Override
    public void showPrivileges() {
        if(presenter!=null) {
            // Always re-reads the privileges, unlike the lazy read in showBinderMembers. The list
            // is redrawn only when invites are now allowed, so the invite row can appear.
            binderStats = presenter.getPrivileges();
            if (binderStats != null && binderStats.canInvite()) {
                showBinderMembers(members, binderStats.canInvite());
            }
        }
    }
}

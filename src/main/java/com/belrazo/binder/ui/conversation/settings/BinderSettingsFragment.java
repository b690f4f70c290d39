/*
 * Shows binder settings on top of BinderOptionsFragment and reacts to presenter updates.
 * createTableAdapter builds a BinderSettingsTableAdapter over the presenter, which must also be a
 * SettingsDataProvider. onCellClick routes table taps by cell id to member, toggle, duplicate,
 * delete, email and detail actions. The presenter pushes Board or Board2 objects into
 * onUserBinderUpdated and updateBinderInfo, which set the name, description, cover and action
 * buttons. Deleting takes two steps: confirmDeleteBinder shows a dialog tagged
 * "delete_binder_confirm", and onDialogPositiveClick then calls presenter.deleteOrLeaveBinder for
 * that tag. Icepick saves the annotated state in onSaveInstanceState and restores it in onCreate.
 */
package com.belrazo.binder.ui.conversation.settings;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.app.AppConfig;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.category.SelectCategoryFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.resource.ResourceUri;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.conversation.settings.notification.NotificationFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserCategoryVO;
import com.belrazo.binder.ui.widget.uitableview.listener.OnCellClickListener;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.util.Log;

import org.parceler.Parcels;

public class BinderSettingsFragment extends BinderOptionsFragment implements OnCellClickListener {
    /**
     * Assigned only in createTableAdapter. The null checks on it elsewhere cover calls that arrive
     * before the table exists.
     */
    protected BinderSettingsTableAdapter settingsAdapter;
    String binderName;
    /**
     * Kept across recreation by BinderSettingsFragment$$Icepick.
     */
    String mCoverPath;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Restores the state written by Icepick.saveInstanceState in onSaveInstanceState.
        icepick.Icepick.restoreInstanceState(this, icicle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base class has set up the view. The hook does nothing in this class
        // unless a subclass overrides it.
        openBinderInfoEdit();
    }

    protected void openBinderInfoEdit() {
    }

    /**
     * When a subclass returns false, onUserBinderUpdated clears the category name instead of
     * filling it from the binder.
     */
    protected boolean isCategoryShown() {
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected SettingsTableModel createTableAdapter() {
        // The presenter is cast to SettingsDataProvider here and in several methods below. A
        // presenter that does not implement it fails with a ClassCastException.
        settingsAdapter = new BinderSettingsTableAdapter((SettingsDataProvider) presenter);
        return settingsAdapter;
    }

    @Override
    protected int getInviteType() {
        return 4;
    }

    @Override
    public void onCellClick(View v, IndexPath indexPath) {
        // Closes the soft keyboard for every tap, even for ids that reach the default branch and
        // do nothing else.
        KeyboardUtils.hideKeyboard(BinderAppDelegate.getInstance().getApplication(), v);
        // Cell 3 turns the toggle on and cell 4 turns it off. Cell 7 duplicates only when
        // checkEditPrivilege passes for the current activity, and all other ids are ignored.
        int cellId = settingsAdapter.getCellId(indexPath);
        switch (cellId) {
            case 2:
                showAllMembers();
                break;
            case 3:
                updateToggle(true);
                break;
            case 4:
                updateToggle(false);
                break;
            case 7:
                if (checkEditPrivilege(getActivity())) {
                    duplicateBinder();
                }
                break;
            case 8:
                deleteBinder();
                break;
            case 11:
                openBinderEmail();
                break;
            case 12:
                openBinderDetail();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the Icepick-managed fields into outState. The onCreate call reads them back when
        // the fragment is recreated.
        icepick.Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onUserBinderUpdated(Board userBinder) {
        // Both the update and the adapter are needed. Otherwise nothing on screen changes and only
        // an error is logged.
        if (userBinder != null && settingsAdapter != null) {
            // For conversations the name block is hidden. For other binders, showUserBinderName
            // fills in the name, description and cover.
            if (userBinder.isConversation()) {
                if (binderNameLayout != null) {
                    binderNameLayout.setVisibility(View.GONE);
                }
            } else {
                showUserBinderName(userBinder);
            }

            // With the edit flag off, a non-conversation binder loses both the duplicate and the
            // delete button. Conversations always go through updateActionButtons, whatever the
            // flag says.
            if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_edit_binder) && !userBinder.isConversation()) {
                if (duplicateBinderText != null) {
                    duplicateBinderText.setVisibility(View.GONE);
                }
                if (deleteBinderText != null) {
                    deleteBinderText.setVisibility(View.GONE);
                }
            } else {
                updateActionButtons(userBinder);
            }

            if (isCategoryShown()) {
                // The category name comes from the binder's category through BinderUtils. The
                // table is redrawn right away when it exists.
                settingsAdapter.setCategoryName(BinderUtils.getCategoryName(userBinder.getCategory()));
                if (tableView != null) {
                    tableView.refreshCells();
                }
            } else {
                settingsAdapter.setCategoryName(null);
            }

            // The toggle is on when notifications are not turned off for this binder.
            settingsAdapter.onToggle(!userBinder.isNotificationOff());

            // Shared binders make the adapter's stored items editable with a disclosure accessory.
            // Other binders show them plain.
            settingsAdapter.setWritable(userBinder.isShared());
            tableView.refreshCells();
        } else {
            Log.e("binder_settings", "updateChildItems(), userBinder or mAdapter is null");
        }
    }

    @Override
    public void showUserBinderName(Board userBinder) {
        if (binderNameText != null) {
            binderNameText.setText(BinderUtils.getChatDisplayTitle(userBinder));
        }
        // The binder id from the data provider is used as the description text. Only when it is
        // empty is a sentence built from the owner's display name and the creation date with its
        // year. A missing owner name becomes "" so the format still gets two arguments.
        String description = ((SettingsDataProvider) presenter).getBinderId();
        if (TextUtils.isEmpty(description)) {
            String ownerName = userBinder.getOwner().getDisplayName();
            String strStartTime = DateUtils.formatDateTime(BinderAppDelegate.getInstance().getApplication(),
                    userBinder.getCreatedTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);

            description = BinderAppDelegate.getFormattedString(R.string.This_conversation_was_initiated_by,
                    new Object[]{TextUtils.isEmpty(ownerName) ? "" : ownerName, strStartTime});
        }

        if (binderDescText != null) {
            binderDescText.setText(description);
        }
        if (coverContainer != null) {
            coverContainer.setShowBackground(false);
            coverContainer.setBinderCover(userBinder);
        }
    }

    /**
     * Does nothing unless both button views exist. For a non-conversation binder, duplicate is
     * shown only if the app config allows it, the binder is shared and the user owns it. A
     * non-owner sees Leave only when alone in the binder; otherwise the delete button is hidden.
     * Example: a shared binder with two members, viewed by a non-owner, shows neither button. In a
     * conversation the owner sees Delete and everyone else sees Leave.
     */
    private void updateActionButtons(Board userBinder) {
        if (duplicateBinderText == null || deleteBinderText == null) {
            return;
        }

        deleteBinderText.setVisibility(View.VISIBLE);
        if (!userBinder.isConversation()) {
            if (AppConfig.isDuplicateBinderEnabled() && userBinder.isShared() && userBinder.isOwner()) {
                duplicateBinderText.setVisibility(View.VISIBLE);
            } else {
                duplicateBinderText.setVisibility(View.GONE);
            }

            if (userBinder.isOwner()) {
                deleteBinderText.setText(R.string.Delete);
            } else {
                if (((SettingsDataProvider) presenter).isAloneInBinder()) {
                    deleteBinderText.setText(R.string.Leave);
                } else {
                    deleteBinderText.setVisibility(View.GONE);
                }
            }
        } else {
            if (userBinder.isOwner()) {
                deleteBinderText.setText(R.string.Delete);
            } else {
                deleteBinderText.setText(R.string.Leave);
            }
        }
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        super.onDialogPositiveClick(dialog);
        String tag = dialog.getTag();
        // This tag matches the one given to the dialog in confirmDeleteBinder. Confirming there
        // deletes the binder or leaves it.
        if ("delete_binder_confirm".equals(tag)) {
            if (presenter != null) {
                presenter.deleteOrLeaveBinder();
            }
        }
    }

    @Override
    public void confirmDeleteBinder(Board2 binder) {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
        String tips;
        int btnLable;
        // A binder without an owner counts as not owned, so it gets the leave message. The
        // positive button is bound to this fragment, which routes the click into
        // onDialogPositiveClick.
        if (binder.getOwner() != null && binder.getOwner().isMyself()) {
            tips = BinderAppDelegate.getBrandedString(R.string.This_chat_will_be_ended_and_the_history_will_be_permanently_deleted_for_all_members_Do_you_want_to_continue);
            btnLable = R.string.Delete;
        } else {
            tips = BinderAppDelegate.getBrandedString(R.string.Do_you_want_to_leave_chat);
            btnLable = R.string.Leave;
        }
        builder.setMessage(tips);
        builder.setPositiveButton(btnLable, this);
        builder.setNegativeButton(R.string.Cancel);
        builder.show(getFragmentManager(), "delete_binder_confirm");
    }

    private void showAllMembers() {
        // The current category is added as a parcel under "UserCategoryVO" only when one is set.
        // Without a category, SelectCategoryFragment receives an empty bundle.
        SelectCategoryFragment targetFragment = new SelectCategoryFragment();
        Bundle bundle = new Bundle();
        if (category != null) {
            UserCategoryVO categoryVO = new UserCategoryVO();
            categoryVO.fromEntity(category);
            bundle.putParcelable("UserCategoryVO", Parcels.wrap(categoryVO));
        }
        ActivityUtils.showFragment(getActivity(), targetFragment, bundle, true,
                "select_category_fragment");
    }

    private void openBinderEmail() {
        if (presenter != null) {
            presenter.openBinderEmail();
        }
    }

    private void updateToggle(boolean toggleState) {
        // Changes the adapter's toggle and redraws the table. This assumes tableView exists
        // whenever settingsAdapter does.
        if (settingsAdapter != null) {
            settingsAdapter.onToggle(toggleState);
            tableView.refreshCells();
        }
    }

    @Override
    protected void initData() {
        super.initData();
        // Loads the data only after the base class has finished initData.
        loadData();
    }

    @Override
    public void showBinderName(String binderName) {
        if (binderNameText != null) {
            binderNameText.setText(binderName);
        }
    }

    @Override
    public void showCoverPath(String coverPath) {
        if (coverContainer != null) {
            coverContainer.setShowBackground(false);
            // The cover path is turned into a file resource URI string and parsed. The background
            // is hidden here, as it is in showUserBinderName.
            coverContainer.setCoverUri(Uri.parse(ResourceUri.FILE.toUri(coverPath)));
        }
    }

    private void openBinderDetail() {
        NotificationFragment targetFragment = new NotificationFragment();
        Bundle args = new Bundle();
        UserBinderVO binderVO = new UserBinderVO();
        // The inherited binder is converted to a UserBinderVO and passed under "binder" to
        // NotificationFragment, which is opened with the NotificationFragment.TAG tag.
        binderVO.fromEntity(binder);

        args.putParcelable("binder", Parcels.wrap(binderVO));
        ActivityUtils.showFragment(getActivity(), targetFragment, args, true,
                NotificationFragment.TAG);
    }

    @Override
    public void updateBinderInfo(Board2 binder) {
        // Follows the same button rules as updateActionButtons but for Board2. Duplicating needs
        // the binder to be restricted and owned by the current user, and a null owner counts as
        // not owned.
        if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_edit_binder) && !binder.isConversation()) {
            if (duplicateBinderText != null) {
                duplicateBinderText.setVisibility(View.GONE);
            }
            if (deleteBinderText != null) {
                deleteBinderText.setVisibility(View.GONE);
            }
        } else {
            if(duplicateBinderText == null || deleteBinderText == null){
                // When either button view is missing the method returns here, so the members and
                // the table are not refreshed either.
                return;
            }

            deleteBinderText.setVisibility(View.VISIBLE);
            if (!binder.isConversation()) {
                if(AppConfig.isDuplicateBinderEnabled() && binder.isRestricted() && binder.getOwner() != null && binder.getOwner().isMyself()) {
                    duplicateBinderText.setVisibility(View.VISIBLE);
                } else {
                    duplicateBinderText.setVisibility(View.GONE);
                }

                if (binder.getOwner() != null && binder.getOwner().isMyself()) {
                    deleteBinderText.setText(R.string.Delete);
                } else {
                    if (((SettingsDataProvider) presenter).isAloneInBinder()) {
                        deleteBinderText.setText(R.string.Leave);
                    } else {
                        deleteBinderText.setVisibility(View.GONE);
                    }
                }
            } else {
                if (binder.getOwner() != null && binder.getOwner().isMyself()) {
                    deleteBinderText.setText(R.string.Delete);
                } else {
                    deleteBinderText.setText(R.string.Leave);
                }
            }
        }
        // Members are refreshed before the delegate switch and the table cells are rebuilt.
        super.refreshMembers();
        if (tableView != null && settingsAdapter != null) {
            updateDelegateContent(binder);
            tableView.refreshCells();
        }
    }



    @Override
    public void showBinderInfoWithFlag(Board2 binder, boolean isChecked) {
        if (tableView != null && settingsAdapter != null) {
            // The flag shows or hides the approve row and the owner-delegate tip. The delegate
            // switch is recomputed only when the flag is set, but the table is notified either
            // way.
            settingsAdapter.setApproveVisible(isChecked);
            if (isChecked) {
                updateDelegateContent(binder);
            }
            tableView.notifyDataChanged();
            if (ownerDelegateTipText != null) {
                ownerDelegateTipText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void updateDelegateContent(Board2 binderObject) {
        if (binderObject == null) {
            Log.w("binder_settings", "updateDelegateContent: no binder object!");
            return;
        }
        // The switch is on when the current user owns the binder. Whether members can be managed
        // is passed along so the adapter can decide how the switch behaves.
        boolean isChecked = binderObject.getOwner() != null && binderObject.getOwner().isMyself();
        settingsAdapter.setApproveSwitch(isChecked, ((SettingsDataProvider) presenter).canManageMembers());
    }

    @Override
    public void showEmailHidden() {
        if (settingsAdapter != null) {
            // Hides the email row and then notifies the table so it lays out again without that
            // row.
            settingsAdapter.setEmailVisible(false);
            tableView.notifyDataChanged();
        }
    }
}

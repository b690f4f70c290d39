/*
 * The queries and one action that the settings table adapter and fragment read from the presenter,
 * which ConversationSettingsPresenter implements.
 */
package com.belrazo.binder.ui.conversation.settings;

public interface SettingsDataProvider {

    public boolean isCurrentUserOwner();

    void setOwnerDelegateEnabled(boolean enabled);

    boolean isBoardOwnerDelegate();

    boolean canManageMembers();

    boolean canRemoveMembers();

    String getBinderId();

    boolean isUserBinderOwner();

    boolean canAddExistingMembers();

    boolean isAloneInBinder();

    boolean canInviteMembers();
}

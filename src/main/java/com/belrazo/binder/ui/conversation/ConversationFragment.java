/*
 * Reuses BinderFragment for a conversation shown in a pane and changes only closing and the tab
 * row. closeView hands control to the ConversationListener when one is set. setTabsEnabled keeps a
 * flag that is pushed onto every child of the radio group when it changes, and again once the view
 * exists.
 */
package com.belrazo.binder.ui.conversation;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;

/**
 * The conversation in the right pane of HomeFragment (tablets and two-pane phones). It is the
 * BinderFragment of BinderActivity, but closing it gives the pane back to the list instead of
 * finishing the main activity.
 */
public class ConversationFragment extends BinderFragment {

    /**
     * The host that lays out the panes
     */
    public interface ConversationListener {
        /**
         * The conversation takes the whole screen
         */
        void showConversationOnly();

        /**
         * The conversation is closed; the host shows its list again
         */
        void restoreLayout();
    }

    private ConversationListener listener;
    /**
     * Starts true, so the tabs stay enabled until the host says otherwise.
     */
    private boolean tabsEnabled = true;

    public void setListener(ConversationListener listener) {
        this.listener = listener;
    }

    /**
     * HomeFragment enables the chat/files/to-do tabs only while the conversation fills the screen.
     */
    public void setTabsEnabled(boolean enabled) {
        tabsEnabled = enabled;
        applyTabsEnabled();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needed because setTabsEnabled may run before the view exists, when applyTabsEnabled
        // finds no view and changes nothing; the saved flag is applied here once the layout is
        // inflated.
        applyTabsEnabled();
    }

    @Override
    public void closeView() {
        // With a listener the pane host restores its layout and super.closeView is not called;
        // without one the fragment closes as BinderFragment does.
        if (listener != null) {
            listener.restoreLayout();
        } else {
            super.closeView();
        }
    }

    private void applyTabsEnabled() {
        View view = getView();
        // Null when the view is gone or the layout has no radio_group; then nothing is changed.
        ViewGroup tabs = view == null ? null : (ViewGroup) view.findViewById(R.id.radio_group);
        if (tabs != null) {
            for (int i = 0; i < tabs.getChildCount(); i++) {
                // Every direct child is set, whatever its type, so a tab added to the group is
                // covered too.
                tabs.getChildAt(i).setEnabled(tabsEnabled);
            }
        }
    }
}

package com.belrazo.binder.ui.base;

/**
 * Interface for the Activity which provides ActionBarListener
 */
public interface ActionBarListenerProvider {
    /**
     * isRootView is true when the fragment is the only one on the activity's stack.
     */
    ActionBarListener getActionBarListener(boolean isRootView);
}

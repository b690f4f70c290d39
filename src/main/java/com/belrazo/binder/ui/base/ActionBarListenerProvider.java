package com.belrazo.binder.ui.base;

/**
 * Interface for the Activity which provides ActionBarListener
 */
public interface ActionBarListenerProvider {
    /**
     * The implementing Activity decides what autoReset does with the returned listener.
     */
    ActionBarListener getActionBarListener(boolean autoReset);
}

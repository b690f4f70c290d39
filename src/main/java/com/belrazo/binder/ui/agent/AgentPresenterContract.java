package com.belrazo.binder.ui.agent;

/**
 * What the agent screen asks of its presenter.
 */
public interface AgentPresenterContract {
    /**
     * Shares the link of the user's agent.
     */
    void shareAgentLink();
}

/*
 * Shows the current user's subscribed agent devices and lets the user share an agent link.
 * initialize registers on the event bus, reads the current user and creates a loader with this
 * presenter as its listener. attachView shows loading and starts the subscription; the callback
 * hides loading and hands the first list to the view. Later listener calls add, update or remove
 * devices. attachView and shareAgentLink do nothing until initialize has run or after release,
 * because both depend on agentLoader.
 */
package com.belrazo.binder.ui.agent;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.api.SubscribedAgentsLoader;
import com.belrazo.binder.model.api.SubscribedAgentsLoaderImpl;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Device;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.util.Log;

import java.util.List;

public class AgentPresenter extends BasePresenter2<AgentView, Contact> implements SubscribedAgentsLoader.AgentsListener, AgentPresenterContract {

    private final static String TAG = AgentPresenter.class.getSimpleName();

    private SubscribedAgentsLoader agentLoader;


    @Override
    public void initialize(Contact data) {
        EventBus.getInstance().register(this);
        BinderService pti = MyProfileInteractorImpl.getInstance();
        Contact user = pti.getCurrentUser();
        agentLoader = new SubscribedAgentsLoaderImpl();
        agentLoader.init(user, this);
    }

    @Override
    public void release() {
        super.release();
        EventBus.getInstance().unregister(this);
        if (agentLoader != null) {
            agentLoader.cleanup();
            // Clearing the reference after cleanup makes any later attachView or shareAgentLink
            // call skip the loader.
            agentLoader = null;
        }
    }

    @Override
    public void attachView(AgentView v) {
        super.attachView(v);
        showLoading();
        if (agentLoader != null) {
            // The callback can arrive after the view has been detached, so each branch checks view
            // before using it.
            agentLoader.subscribeAgents(new Callbacks.AsyncCallback() {
                @Override
                public void onCompleted(Object response) {
                    // The unchecked cast assumes the loader completes with a List of Device; any
                    // other type fails here with ClassCastException.
                    onAgentsLoaded((List<Device>) response);
                }

                // A plain helper on the anonymous callback, not part of the Callbacks interface.
                public void onAgentsLoaded(List<Device> response) {
                    hideLoading();
                    if (view != null) {
                        view.showAgents(response);
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    hideLoading();
                    if (view != null) {
                        // On failure the view still gets showAgents, with null instead of a list,
                        // after loading has been hidden.
                        view.showAgents(null);
                    }
                    Log.e(TAG, "Error when subscribeAgents: errorCode = {}, message = {}", errCode, errMsg);
                }
            });
        }
    }

    @Override
    public void shareAgentLink() {
        if (agentLoader != null) {
            String url = agentLoader.getAgentLink();
            if (view != null) {
                view.showLink(url);
            }
        }
    }

    @Override
    public void showAgents(List<Device> agents) {
        if (view != null) {
            view.addAgents(agents);
        }
    }

    @Override
    public void showOnlineAgents(List<Device> agents) {
        if (view != null) {
            view.updateAgents(agents);
        }
    }

    @Override
    public void showOfflineAgents(List<Device> agents) {
        if (view != null) {
            view.removeAgents(agents);
        }
    }
}

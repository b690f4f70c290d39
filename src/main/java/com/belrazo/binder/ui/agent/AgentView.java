package com.belrazo.binder.ui.agent;

import com.belrazo.binder.model.entity.Device;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface AgentView extends BaseView {

    public void showLink(String url);

    /**
     * agents may be null after a failed subscription.
     */
    public void showAgents(List<Device> agents);

    public void showOnlineAgents(List<Device> agents);

    public void showOfflineAgents(List<Device> agents);

    public void showOtherAgents(List<Device> agents);
}

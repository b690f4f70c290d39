/*
 * The presenter drives these display calls. showAgents gets the first full list, or null when
 * loading fails. The add, update and remove calls apply later changes.
 */
package com.belrazo.binder.ui.agent;

import com.belrazo.binder.model.entity.Device;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface AgentView extends BaseView {

    public void showLink(String url);

    public void showAgents(List<Device> agents);

    public void addAgents(List<Device> agents);

    public void updateAgents(List<Device> agents);

    public void removeAgents(List<Device> agents);
}

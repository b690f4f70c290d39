/*
 * Lets the user browse a desktop agent's folders in a multiple-choice list and import the checked
 * files. The AgentPresenter feeds the agent list through the AgentView methods. While agent is
 * null the rows are agents; otherwise they are the entries of the folder opened last, with path
 * holding the folders below the agent. Clicking a row opens it, the left action-bar button steps
 * back one level, and the right button posts the checked entries and finishes the activity.
 */
package com.belrazo.binder.ui.agent;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Device;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseListFragment;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Brings files from the user's desktop agents (MXFileBrowserActivity, code 2): the agents first,
 * then the folders of the one chosen. Each checked entry goes out as bus event "action_id" (145,
 * the conversation, when not given) with the agent as data and the entry as extra; the listener
 * imports it.
 */
public class BinderClipFragment extends BaseListFragment implements AgentView, View.OnClickListener,
        ActionBarListenerProvider {

    private static final long REFRESH_DELAY = 300;

    private AgentPresenter presenter;
    private final List<Device> agents = new ArrayList<>();
    private Device agent;
    /**
     * Folders opened below the agent, innermost on top; empty while the agent's own root is shown.
     */
    private final Stack<FileEntry> path = new Stack<>();
    /**
     * Entries of the folder on screen. Row positions index into it because showItems lists names
     * in this same order.
     */
    private List<FileEntry> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            showItems();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new AgentPresenter();
        // The presenter lives as long as the fragment, while its view is attached in onViewCreated
        // and detached in onDestroyView.
        presenter.initialize(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        setListAdapter(adapter);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        presenter.attachView(this);
    }

    @Override
    public void onDestroyView() {
        // Drops a pending delayed redraw before the view goes, so refresh never runs against a
        // destroyed list.
        getListView().removeCallbacks(refresh);
        presenter.detachView();
        // showItems checks this, so agent changes that reach the fragment without a view only
        // update agents.
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        presenter.release();
        super.onDestroy();
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setBackButton(R.string.Back);
                actionbar.setRightText(R.string.Import);
                actionbar.showRightFlipper();
            }
        };
    }

    @Override
    public void showLink(String url) {
    }

    @Override
    public void showAgents(List<Device> list) {
        agents.clear();
        if (list != null) {
            agents.addAll(list);
        }
        showItems();
    }

    @Override
    public void addAgents(List<Device> list) {
        agents.addAll(list);
        showItems();
    }

    @Override
    public void updateAgents(List<Device> list) {
        for (Device updated : list) {
            for (int i = 0; i < agents.size(); i++) {
                // Every agent with the same non-null agent id is replaced by the updated object;
                // agents without an id never match.
                if (agents.get(i).getAgentId() != null && agents.get(i).getAgentId().equals(updated.getAgentId())) {
                    agents.set(i, updated);
                }
            }
        }
        showItems();
    }

    @Override
    public void removeAgents(List<Device> list) {
        for (Device removed : list) {
            // Walks backwards, so removing an index does not skip the agent that shifts into it.
            for (int i = agents.size() - 1; i >= 0; i--) {
                if (agents.get(i).getAgentId() != null && agents.get(i).getAgentId().equals(removed.getAgentId())) {
                    agents.remove(i);
                }
            }
        }
        showItems();
    }

    /**
     * The agents at the top level, else the entries of the folder on screen.
     */
    private void showItems() {
        if (adapter == null) {
            return;
        }
        List<String> names = new ArrayList<>();
        if (agent == null) {
            for (Device device : agents) {
                names.add(device.getName());
            }
        } else {
            for (FileEntry entry : entries) {
                names.add(entry.isFile() ? entry.getName() : entry.getName() + "/");
            }
        }
        // Every redraw clears the checks, including the delayed one after a folder is opened.
        getListView().clearChoices();
        adapter.clear();
        adapter.addAll(names);
    }

    private void open(FileEntry folder) {
        // The entries arrive after fetchEntries returns, into the list it returned.
        entries = folder.fetchEntries();
        showItems();
        getListView().removeCallbacks(refresh);
        getListView().postDelayed(refresh, REFRESH_DELAY);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (agent == null) {
            // An agent row only navigates, so the check the multiple-choice list set on it is
            // undone.
            l.setItemChecked(position, false);
            agent = agents.get(position);
            // The agent itself is opened as the root folder; open accepts it because a Device is a
            // FileEntry.
            open(agent);
        } else {
            FileEntry entry = entries.get(position);
            // Files stay checked for import, while a folder is unchecked, pushed onto path and
            // opened.
            if (!entry.isFile()) {
                l.setItemChecked(position, false);
                path.push(entry);
                open(entry);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            // Back goes up one level. It moves from a subfolder to its parent, or to the agent
            // root when path empties; from the root to the agent list; and from the agent list out
            // of the activity.
            if (!path.isEmpty()) {
                path.pop();
                open(path.isEmpty() ? agent : path.peek());
            } else if (agent != null) {
                agent = null;
                showItems();
            } else {
                ActivityUtils.finishActivity(getActivity());
            }
        } else if (id == R.id.btn_right_text && agent != null) {
            int actionId = getArguments() != null ? getArguments().getInt("action_id", 145) : 145;
            // Checks are read by position against entries, so one bus event is posted per checked
            // row, in list order.
            for (int i = 0; i < entries.size(); i++) {
                if (getListView().isItemChecked(i)) {
                    BusEvent event = new BusEvent(agent, actionId);
                    event.setExtra(entries.get(i));
                    EventBus.getInstance().post(event);
                }
            }
            ActivityUtils.finishActivity(getActivity());
        }
    }
}

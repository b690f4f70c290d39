/*
 * Shows a searchable list of checklist templates and lets the user pick one. onCreate unwraps the
 * flow passed in the arguments and hands it to a new presenter. onViewCreated wires up the list
 * and the search box, then attaches the fragment to the presenter, which pushes templates back
 * through showTemplates. Typing in the search box narrows the adapter's rows. Tapping a template
 * passes it to the presenter and then ends the hosting activity.
 */
package com.belrazo.binder.ui.flow;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Checklist;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.flow.ChecklistTemplateAdapter;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ClearableEditText;

import java.util.List;

import org.parceler.Parcels;

public class ExistingChecklistFragment extends BaseFragment3<ExistingChecklistPresenter>
        implements View.OnClickListener, ActionBarListenerProvider,
        ChecklistTemplateAdapter.OnTemplateClickListener, ExistingChecklistView {

    public final static String TAG = ExistingChecklistFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private ChecklistTemplateAdapter adapter;
    private ClearableEditText searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created before any view exists so that showTemplates and search can reach
        // it; the fragment itself receives the template clicks.
        adapter = new ChecklistTemplateAdapter(this);
        // The arguments must carry a Parceler-wrapped BinderFlowVO under the key "BinderFlowVO";
        // its entity form seeds the presenter.
        BinderFlowVO flowVO = org.parceler.Parcels.unwrap(
                super.getArguments().getParcelable("BinderFlowVO"));
        presenter = new ExistingChecklistPresenterImpl();
        presenter.initialize(flowVO.toEntity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exist_checklist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        searchView = (ClearableEditText) view.findViewById(R.id.search_query);
        searchView.setOnEventListener(new ClearableEditText.OnEventListener() {
            @Override
            public void onClear() {
            }

            @Override
            public void onTextChanged(String newText) {
                // Every text change refilters the list at once, with no delay or minimum length.
                search(newText);
            }
        });

        // attachView subscribes to the templates, so it has to follow initialize from onCreate.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void showTemplates(List<Checklist> response) {
        if (adapter != null) {
            // Replaces the adapter's data wholesale and redraws every row, so each delivery from
            // the presenter overrides the previous list.
            adapter.setData(response);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                // The bar is configured the same way whether or not this is the root view, because
                // isRootView is never read.
                actionbar.setBackButton(0);
                actionbar.hideRightFlipper();
                actionbar.setTitle(getString(R.string.Existing_List));
            }
        };
    }

    @Override
    public void onTemplateClick(Checklist template) {
        // A null template is ignored. Otherwise the choice goes to the presenter before the
        // activity is finished, so the selection is posted while the flow is still open.
        if (template != null) {
            if (presenter != null) {
                presenter.selectTemplate(template);
            }
            closeFlow();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Only the left text button is handled, and it closes the flow without selecting
            // anything.
            case R.id.btn_left_text:
                closeFlow();
                break;
        }
    }

    protected void closeFlow() {
        // Both the template pick and the left button end here, passing the hosting activity to
        // ActivityUtils.finishActivity.
        ActivityUtils.finishActivity(getActivity());
    }

    private void search(String newText) {
        if (adapter != null) {
            // The filter text is stored before applyFilter runs; while the adapter is null the
            // query is simply dropped.
            adapter.setFilterText(newText);
            adapter.applyFilter();
        }
    }
}

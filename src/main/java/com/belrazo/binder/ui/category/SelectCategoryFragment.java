/*
 * Lists board categories for picking one, and the presenter fills the list through the
 * CategoryView methods. The presenter is made in onCreate, attached in onViewCreated once the list
 * and its adapter exist, detached with the view and released with the fragment, so it can outlive
 * a view that is rebuilt. A row tap posts the chosen category on the app's event bus and pops this
 * fragment; the back button only pops it.
 */
package com.belrazo.binder.ui.category;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BoardCategory;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.vo.UserCategoryVO;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.List;

import org.parceler.Parcels;

/**
 * Picks the category of a binder (BinderSettingsFragment). The current one comes as the
 * "UserCategoryVO" argument and is highlighted; the picked one is posted as bus event 130, which
 * the settings presenter applies, and the screen closes.
 */
public class SelectCategoryFragment extends BaseFragment3<CategoryPresenter> implements CategoryView,
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Created in onViewCreated; every CategoryView method writes to it, so none of them may run
     * before the view exists.
     */
    private CategoryFilterAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new CategoryPresenterImpl();
        presenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_categories, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionBarView actionBar = (ActionBarView) view.findViewById(R.id.action_bar);
        actionBar.setTitle(R.string.Category);
        actionBar.setBackButton(R.string.Back);
        actionBar.hideRightFlipper();
        actionBar.setOnClickListener(this);

        // The current category from the arguments is set before the adapter goes into the list, so
        // it is already in place at the first draw.
        adapter = new CategoryFilterAdapter(getActivity(), true);
        Bundle args = getArguments();
        if (args != null && args.containsKey("UserCategoryVO")) {
            UserCategoryVO vo = Parcels.unwrap(args.getParcelable("UserCategoryVO"));
            adapter.setSelectedCategory(vo.toEntity());
        }
        ListView listView = (ListView) view.findViewById(R.id.lv_categories);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Attached last, after the adapter exists, because the presenter answers through
        // showCategories and the other view methods, which all use the adapter.
        presenter.attachView(this);
    }

    @Override
    public void onDestroyView() {
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        presenter.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the left button is handled; the right flipper is hidden above, so any other click
        // in the action bar does nothing.
        if (v.getId() == R.id.btn_left_text) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BoardCategory category = adapter.getItem(position);
        // The category goes out before the pop, tagged 130, and whoever listens for that tag on
        // the bus takes it from there.
        EventBus.getInstance().post(new BusEvent(category, 130));
        getFragmentManager().popBackStack();
    }

    @Override
    public void onCategoryCreated(BoardCategory category) {
    }

    @Override
    public void onCreateCategoryFailed(int errorCode, String message) {
    }

    @Override
    public void showCategories(List<BoardCategory> categories) {
        // Cleared first, so a null list leaves the picker empty instead of keeping the old rows.
        adapter.clear();
        if (categories != null) {
            adapter.setCategories(categories);
        }
    }

    @Override
    public void addCategories(List<BoardCategory> categories) {
        adapter.setCategories(categories);
    }

    @Override
    public void updateCategories(List<BoardCategory> categories) {
        // The given list is not read; the rows are redrawn from the entries the adapter already
        // holds.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void removeCategories(List<BoardCategory> categories) {
        for (BoardCategory category : categories) {
            adapter.remove(category);
        }
    }
}

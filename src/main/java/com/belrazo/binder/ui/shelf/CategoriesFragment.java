/*
 * Keeps the user's categories in a local list that mirrors what the CategoryPresenter reports, and
 * copies that list into a CategoryFilterAdapter on every change. Adding and renaming go through a
 * name dialog, while deleting goes straight to the presenter. The category picked by a long press
 * is held in contextCategory between building the context menu and handling the choice. The
 * presenter is created and released with the fragment, while the view attaches and detaches with
 * the layout.
 */
package com.belrazo.binder.ui.shelf;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BoardCategory;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.category.CategoryFilterAdapter;
import com.belrazo.binder.ui.category.CategoryPresenter;
import com.belrazo.binder.ui.category.CategoryPresenterImpl;
import com.belrazo.binder.ui.category.CategoryView;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.UserCategoryUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.ArrayList;
import java.util.List;

/**
 * The Categories tab ("shelf") and the screen of CategoriesActivity: the user's categories with
 * the number of binders in each. The action bar adds a category; a long press renames or deletes
 * one. The "showBack" argument gives the action bar a back button (the activity on phones).
 */
public class CategoriesFragment extends BaseFragment3<CategoryPresenter> implements CategoryView,
        View.OnClickListener {

    /**
     * Item ids of the long-press menu, compared in onContextItemSelected.
     */
    private static final int MENU_RENAME = 1;
    private static final int MENU_DELETE = 2;

    private CategoryFilterAdapter adapter;
    /**
     * The source list for the adapter; every presenter callback edits it and then calls refresh.
     */
    private final List<BoardCategory> categories = new ArrayList<>();
    /**
     * The category whose context menu was built last; a default category never becomes this value.
     */
    private BoardCategory contextCategory;

    /**
     * The flag travels as a fragment argument so that it survives re-creation of the fragment.
     */
    public static CategoriesFragment newInstance(boolean showBack) {
        CategoriesFragment fragment = new CategoriesFragment();
        Bundle args = new Bundle();
        args.putBoolean("showBack", showBack);
        fragment.setArguments(args);
        return fragment;
    }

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
        actionBar.setTitle(R.string.Categories);
        // Missing arguments count as showBack false, so the left button is hidden.
        if (getArguments() != null && getArguments().getBoolean("showBack")) {
            actionBar.setBackButton(R.string.Back);
        } else {
            actionBar.hideLeftSwitcher();
        }
        actionBar.setRightText(R.string.Add);
        actionBar.showRightFlipper();
        // Both Back and Add come back through onClick, told apart by the ids btn_left_text and
        // btn_right_text.
        actionBar.setOnClickListener(this);

        ListView listView = (ListView) view.findViewById(R.id.lv_categories);
        adapter = new CategoryFilterAdapter(getActivity(), true);
        listView.setAdapter(adapter);
        // Long presses on list rows now open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        // Attached last, after the adapter exists, so the first category callbacks can fill it.
        presenter.attachView(this);
    }

    @Override
    public void onDestroyView() {
        // Detached before the view goes away, so later presenter callbacks are not sent to this
        // view.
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
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            // Back finishes the host activity; it is shown only when showBack is true.
            getActivity().finish();
        } else if (id == R.id.btn_right_text) {
            askName(null);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu info of a ListView gives the row position, which indexes the adapter's items.
        BoardCategory category = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        // The default category can be neither renamed nor deleted.
        if (category.isDefaultCategory()) {
            return;
        }
        contextCategory = category;
        menu.add(0, MENU_RENAME, 0, R.string.Rename);
        menu.add(0, MENU_DELETE, 1, R.string.Delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // With no category picked, the choice is left to the superclass.
        if (contextCategory == null) {
            return super.onContextItemSelected(item);
        }
        if (item.getItemId() == MENU_RENAME) {
            askName(contextCategory);
            return true;
        } else if (item.getItemId() == MENU_DELETE) {
            // Deletion happens at once, with no confirmation dialog.
            presenter.deleteCategory(contextCategory);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Asks for the name of a new category, or the new name of category.
     */
    private void askName(final BoardCategory category) {
        // The input is filled with the current name when renaming and left empty when adding.
        final EditText input = new EditText(getActivity());
        if (category != null) {
            input.setText(category.getName());
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(category == null ? R.string.Add : R.string.Rename)
                .setView(input)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.OK, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // Surrounding spaces are trimmed, so a blank name such as "   " closes the
                        // dialog and sends nothing.
                        String name = input.getText().toString().trim();
                        if (TextUtils.isEmpty(name)) {
                            return;
                        }
                        if (category == null) {
                            presenter.createCategory(name);
                        } else {
                            presenter.updateCategoryName(category, name);
                        }
                    }
                })
                .show();
    }

    /**
     * Nothing to do here; the list changes only through showCategories, addCategories,
     * updateCategories and removeCategories.
     */
    @Override
    public void onCategoryCreated(BoardCategory category) {
    }

    @Override
    public void onCreateCategoryFailed(int errorCode, String message) {
        ActivityUtils.showErrorToast(getActivity(), R.string.Something_went_wrong_Please_try_again);
    }

    @Override
    public void showCategories(List<BoardCategory> list) {
        // Replaces the whole list; a null list leaves it empty.
        categories.clear();
        if (list != null) {
            categories.addAll(list);
        }
        refresh();
    }

    @Override
    public void addCategories(List<BoardCategory> list) {
        // Appends without checking for duplicates.
        categories.addAll(list);
        refresh();
    }

    @Override
    public void updateCategories(List<BoardCategory> list) {
        // Every entry that UserCategoryUtils.isSameCategory matches is replaced, and updates with
        // no match are ignored. For example, [A, B] with an updated B2 that matches B becomes [A,
        // B2].
        for (BoardCategory updated : list) {
            for (int i = 0; i < categories.size(); i++) {
                if (UserCategoryUtils.isSameCategory(categories.get(i), updated)) {
                    categories.set(i, updated);
                }
            }
        }
        refresh();
    }

    @Override
    public void removeCategories(List<BoardCategory> list) {
        for (BoardCategory removed : list) {
            // Walks backwards so that removing index i does not shift the entries still to be
            // checked. With [A, B, B] and B removed, both copies go and [A] remains.
            for (int i = categories.size() - 1; i >= 0; i--) {
                if (UserCategoryUtils.isSameCategory(categories.get(i), removed)) {
                    categories.remove(i);
                }
            }
        }
        refresh();
    }

    /**
     * Before onViewCreated the adapter is null, so changes land only in categories and appear on
     * the next refresh.
     */
    private void refresh() {
        if (adapter != null) {
            adapter.clear();
            adapter.setCategories(categories);
        }
    }
}

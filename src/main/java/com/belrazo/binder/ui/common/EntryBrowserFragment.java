/*
 * Lets the user browse a hierarchy of entries of type T one level at a time and check files to
 * import. Each opened level gets its own EntryAdapter pushed on adapterStack, and the top one is
 * also held in adapter and shown in the list. goBack pops to the previous level, or finishes the
 * activity when no level is left. Subclasses supply loading, adapter creation and the file checks.
 * A tapped folder is stored in selectedEntry and handed to selectEntry, and openEntry later reads
 * selectedEntry as the new adapter's parent. The right action-bar button switches between Cancel
 * and Import as items are checked, and onClick dispatches on the enum tag of the tapped button.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseListFragment;
import com.belrazo.binder.ui.member.EntryAdapter;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public abstract class EntryBrowserFragment<T> extends BaseListFragment implements View.OnClickListener, ActionBarListenerProvider {

    /**
     * Tags for the left action-bar button; onClick reads the tag back to decide between goBack and
     * onSignOut.
     */
    public static enum LeftButtonState {
        // Left button means go back to the previous level
        BACK,
        // When the adapter stack is at the root, the left button means sign out
        SIGN_OUT
    }

    /**
     * Tags for the right action-bar button: CANCEL finishes the activity, UPLOAD hands the checked
     * items to onItemsChanged.
     */
    private enum RightButtonState {
        CANCEL,
        UPLOAD
    }

    protected ActionBarView actionBar;

    /**
     * One adapter per opened level, root first; an empty stack counts as the root level. onDestroy
     * sets it to null, after which openEntry and goBack do nothing.
     */
    protected Stack<EntryAdapter<T>> adapterStack = new Stack<EntryAdapter<T>>();
    /**
     * Always the adapter on top of adapterStack, or null before the first openEntry and after
     * onDestroy.
     */
    protected EntryAdapter<T> adapter;

    // keep a reference of selected entry
    protected T selectedEntry;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_file_browser, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Assumes the host activity is an MXStackActivity; any other host throws
        // ClassCastException here. Multiple choice mode lets list taps toggle checked state, which
        // getCheckedItems reads.
        actionBar = ((MXStackActivity) getActivity()).getActionBarView();
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        loadEntries();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the same steps as the action-bar listener's configure, so the right button matches
        // the checked items whenever the fragment comes back.
        refreshContent();
        updateSelectionButton();
    }

    /**
     * After this, isRootLevel reports true and canNavigateUp false, because both treat a null
     * stack as having no levels.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapterStack != null) {
            adapterStack.clear();
            adapterStack = null;
        }
        adapter = null;
    }

    /**
     * At the root the left button is hidden; below it the button shows Back with the BACK tag,
     * which onClick routes to goBack.
     */
    private void updateBackButton() {
        if (actionBar != null) {
            boolean isRootLevel = isRootLevel();
            if (isRootLevel) {
                actionBar.hideLeftSwitcher();
            } else {
                actionBar.setBackButtonWithTag(LeftButtonState.BACK, R.string.Back);
            }
        }
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        // The isRootView argument is ignored; every listener refreshes content and recomputes the
        // right button.
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                refreshContent();
                updateSelectionButton();
            }
        };
    }

    @Override
    public void onClick(View v) {
        // The tag cast assumes the button carries one of this class's enums; a tag of another type
        // throws ClassCastException, and a null tag matches no branch.
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            LeftButtonState tag = (LeftButtonState) v.getTag();
            if (tag == LeftButtonState.SIGN_OUT) {
                onSignOut();
            } else if (tag == LeftButtonState.BACK) {
                goBack();
            }
        } else if (id == R.id.btn_right_text) {
            RightButtonState tag = (RightButtonState) v.getTag();
            if (tag == RightButtonState.CANCEL) {
                // Finishes with RESULT_CANCELED and no data.
                ActivityUtils.finishWithResult(getActivity(), Activity.RESULT_CANCELED, null);
            } else if (tag == RightButtonState.UPLOAD) {
                // Only reachable when updateSelectionButton found at least one checked item and
                // set the UPLOAD tag.
                List<T> checkedItems = getCheckedItems();
                onItemsChanged(checkedItems);
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // At the root level any tap just reloads entries; no entry is read from the list.
        if (isRootLevel()) {
            loadEntries();
        } else if (adapter != null) {
            // A file tap has already toggled the row's check in multiple choice mode. A file that
            // passes both checks stays checked and may turn the right button into Import; a
            // failing file is unchecked again and a message explains why.
            final T entry = (T) l.getAdapter().getItem(position);
            if (isFile(entry)) {
                if (isSupported(entry)) {
                    if (!isOverSizeLimit(entry))
                        updateSelectionButton();
                    else {
                        l.setItemChecked(position, false);
                        ActivityUtils.showMessage(getActivity(), getString(R.string.You_have_exceeded_the_limit_on_file_size));
                    }
                } else {
                    l.setItemChecked(position, false);
                    ActivityUtils.showMessage(getActivity(), getString(R.string.This_file_format_is_not_currently_supported));
                }
            } else {
                // Must be stored before selectEntry, since openEntry uses selectedEntry as the
                // parent of the adapter it creates.
                selectedEntry = entry;
                selectEntry(entry);

            }
        }
        updateBackButton();
        refreshContent();
    }

    /**
     * Keeps the current adapter but swaps its contents, then recomputes the right button because
     * checked positions may now point at different items.
     */
    protected void replaceItems(List<T> items) {
        if (adapter != null) {
            adapter.clearItems();
            adapter.addItems(items);
            updateSelectionButton();
        }
    }

    /**
     * An empty name or a destroyed fragment opens nothing. Otherwise the new level's adapter
     * becomes both adapter and the top of the stack, and the right button resets to Cancel.
     */
    protected void openEntry(String entryName) {
        if (!TextUtils.isEmpty(entryName) && adapterStack != null) {
            if (actionBar != null) {
                actionBar.setTitle(entryName);
                actionBar.setRightTextWithTag(R.string.Cancel, RightButtonState.CANCEL);
            }
            EntryAdapter<T> x = createAdapter(entryName);
            adapter = x;
            adapter.setParentEntry(selectedEntry);

            adapterStack.push(x);
            getListView().setAdapter(x);
        }
    }

    /**
     * Example: with levels [A, B] on the stack, B is popped and A is shown again with its title;
     * with only [A], popping empties the stack and the activity finishes.
     */
    public void goBack() {
        if (adapterStack != null) {
            if (actionBar != null) {
                actionBar.setRightTextWithTag(R.string.Cancel, RightButtonState.CANCEL);
            }

            if (adapterStack.isEmpty()) {
                ActivityUtils.finish(getActivity());
                return;
            }
            adapterStack.pop();
            if (!adapterStack.isEmpty()) {
                updateBackButton();
                refreshContent();
                EntryAdapter<T> previousAdapter = adapterStack.peek();
                adapter = previousAdapter;
                super.getListView().setAdapter(previousAdapter);
                if (actionBar != null) {
                    actionBar.setTitle(previousAdapter.getTitle());
                }
            } else {
                ActivityUtils.finish(getActivity());
            }
        }

    }

    /**
     * getCheckedItemPositions can hold positions whose value is false once unchecked, and may be
     * null, so getCheckedItems filters on both.
     */
    private SparseBooleanArray getCheckedPositions() {
        return getListView() == null ? new SparseBooleanArray() : getListView().getCheckedItemPositions();
    }

    protected List<T> getCheckedItems() {
        final List<T> processedItems = new ArrayList<T>();
        SparseBooleanArray positions = getCheckedPositions();
        if (positions != null && positions.size() != 0 && adapter != null) {
            for (int i = 0; i < positions.size(); ++i) {
                if (positions.valueAt(i)) {
                    int position = positions.keyAt(i);
                    // Drops checked positions at or beyond the current list size; for example a
                    // checked position 5 is skipped when the list holds only 3 items.
                    if (position < getListView().getAdapter().getCount())
                        processedItems.add((T)getListView().getAdapter().getItem(position));
                }
            }
        }

        return processedItems;
    }

    /**
     * The tag set here is what onClick later reads: UPLOAD while any item is checked, CANCEL
     * otherwise.
     */
    private void updateSelectionButton() {
        List<T> selectedItems = getCheckedItems();

        if (actionBar != null) {
            if (selectedItems != null && !selectedItems.isEmpty()) {
                actionBar.setRightTextWithTag(R.string.Import, RightButtonState.UPLOAD);
            } else {
                actionBar.setRightTextWithTag(R.string.Cancel, RightButtonState.CANCEL);
            }
        }
    }

    protected void refreshContent() {
        // Nothing need to do here. override by sub class if required.
    }

    protected boolean isRootLevel() {
        // A null stack, meaning the fragment was destroyed, counts as root.
        return adapterStack == null ? true : adapterStack.isEmpty();
    }

    public boolean canNavigateUp() {
        // more than one adapter on the stack means a parent level exists
        return adapterStack != null && adapterStack.size() > 1;
    }

    /**
     * Needs actionBar to be set, which happens in onViewCreated, since it is used without a null
     * check. Two or more levels show Back; otherwise a signed-in user gets the sign-out label and
     * anyone else gets no left button.
     */
    protected void updateLeftButton(boolean loggedIn) {
        if (adapterStack != null && adapterStack.size() >= 2) {
            actionBar.setBackButtonWithTag(LeftButtonState.BACK, R.string.Back);
        } else if (loggedIn) {
            actionBar.setLeftTextWithTag(getSignOutTitle(), LeftButtonState.SIGN_OUT);
        } else {
            actionBar.hideLeftSwitcher();
        }
    }

    abstract protected void loadEntries();

    abstract protected void selectEntry(T entry);

    abstract protected EntryAdapter<T> createAdapter(String title);

    abstract protected void onItemsChanged(List<T> selectedFiles);

    abstract protected void onSignOut();

    abstract protected boolean isFile(T entry);

    abstract protected boolean isSupported(T entry);

    abstract protected boolean isOverSizeLimit(T entry);

    /**
     * Subclasses may override this to use their own label on the sign-out button set by
     * updateLeftButton.
     */
    protected int getSignOutTitle() {
        return R.string.Sign_Out;
    }

    @Override
    public ListView getListView() {
        return super.getListView();
    }

}

/*
 * Lists the user's binders so one can be picked. The presenter loads them and hands them back
 * through showBinders, which fills and sorts the adapter. Tapping a writable binder copies this
 * fragment's arguments, adds the chosen binder, and opens the folder picker, the pages view or the
 * files view, depending on flags in the arguments. The search box filters the adapter as the user
 * types. The create-binder dialog sends the name to the presenter, and the new binder returns
 * through showBinder.
 */
package com.belrazo.binder.ui.select.binder;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.select.content.BinderFilesFragment;
import com.belrazo.binder.ui.select.content.BinderPagesFragment;
import com.belrazo.binder.ui.select.folder.FolderPickerFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.ViewInjector;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.BinderCoverContainer;
import com.belrazo.binder.ui.widget.ClearableEditText;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.Iterator;

import org.parceler.Parcels;

public class SelectBinderFragment extends MvpFragment<SelectBinderPresenter>
        implements View.OnClickListener, View.OnFocusChangeListener, ActionBarListenerProvider, SelectBinderView {
    private static final String TAG = "select_binder_fragment";

    /**
     * Built in onCreate and set to null in onDestroy. The text and scroll listeners check it for
     * null before using it.
     */
    protected BinderListAdapter adapter;
    private ClearableEditText searchView;
    /**
     * Read from the "sourceBoardId" argument. The adapter pins this binder to the top, and
     * showBinders can drop it from the list.
     */
    private String sourceBinderId = null;
    /**
     * Taken from the "UserBinderVO" argument. It is read only to prefill the create-binder dialog.
     */
    private Board currentBinder = null;
    /**
     * Created in onCreate. ForwardBinderFragment also uses it to post its forward action.
     */
    protected SelectBinderPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments are read before the adapter is built, so setBinderId below receives the
        // source id.
        sourceBinderId = getSourceBinderId();
        currentBinder = getCurrentBinderFromArgs();
        // This subclass supplies the row views that BinderListAdapter leaves empty.
        adapter = new BinderListAdapter(getActivity()) {
            @Override
            protected void bindView(View convertView, Context context, int position) {
                Board item = (Board) super.getItem(position);
                if (item == null) {
                    return;
                }

                // The holder was stored as the view's tag in newView, so every recycled view
                // already carries one.
                BinderViewHolder viewHolder = (BinderViewHolder) convertView.getTag();
                String binderTitle = BinderUtils.getChatDisplayTitle(item);
                if (TextUtils.isEmpty(binderTitle)) {
                    binderTitle = "";
                }
                viewHolder.title.setText(binderTitle);
                // Writable binders use black text and the rest use mxCommon5. Unwritable binders
                // stay listed, but tapping them does nothing.
                viewHolder.title.setTextColor(BinderAppDelegate.getColor(isWritable(item)
                        ? android.R.color.black : R.color.mxCommon5));
                viewHolder.cover.setBinderCover(item);
                // The accessory follows isSelectable. A subclass that overrides isSelectable
                // changes both this marker and what a tap does.
                viewHolder.accessory.setVisibility(isSelectable(item) ? View.VISIBLE : View.GONE);
            }

            @Override
            protected View newView(Context context, int position, ViewGroup parent, int itemViewType) {
                View view = LayoutInflater.from(context).inflate(R.layout.item_select_binder, parent, false);
                BinderViewHolder viewHolder = new BinderViewHolder();
                viewHolder.cover = (BinderCoverContainer) view.findViewById(R.id.layout_cover);
                viewHolder.title = (TextView) view.findViewById(R.id.title);
                viewHolder.accessory = (ImageView) view.findViewById(R.id.accessory);
                view.setTag(viewHolder);
                // Binds with the adapter as the target. onDestroy undoes this with
                // ViewInjector.unbind(adapter).
                ViewInjector.bind(this, view);
                return view;
            }
        };
        adapter.setBinderId(sourceBinderId);
        super.setListAdapter(adapter);

        // Create presenter here
        presenter = new SelectBinderPresenterImpl();
        // Runs before any view is attached. Binders are first requested when onViewCreated calls
        // attachView.
        presenter.start(null);
    }

    protected boolean isSelectable(Board binder) {
        return isWritable(binder);
    }

    protected boolean isWritable(Board binder) {
        // A binder is writable only when its access type is 200 or more. A null binder is never
        // writable.
        return binder != null && binder.getAccessType() >= 200;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The unbind runs while the reference is still set, because it needs the same adapter that
        // newView bound.
        ViewInjector.unbind(adapter);
        adapter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_binder, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchView = (ClearableEditText) view.findViewById(R.id.et_search);
        searchView.setOnEventListener(new ClearableEditText.OnEventListener() {
            @Override
            public void onTextChanged(String text) {
                if (adapter != null) {
                    // The filter text is set before refresh, because the matching reads filterText
                    // and not the prefix it is given.
                    adapter.setFilterText(text);
                    adapter.refresh();
                    if (TextUtils.isEmpty(text)) {
                        // Clearing the search text to empty also hides the keyboard.
                        ActivityUtils.hideKeyboard(getActivity(), searchView);
                    }
                }
            }

            @Override
            public void onClear() {

            }
        });
        searchView.setOnFocusChangeListener(this);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            private int lastScrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                lastScrollState = scrollState;
                if (null != adapter) {
                    // When scrolling stops, the adapter is notified so that visible rows bind
                    // again.
                    if (lastScrollState == SCROLL_STATE_IDLE) {
                        adapter.setScrolling(false);
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.setScrolling(true);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // Attaching here, after the listeners are set, makes SelectBinderPresenterImpl show
        // loading and start a binder load right away. That load ends in showBinders, which uses
        // the adapter.
        presenter.attachView(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, whose attachView call has already started one load in
        // SelectBinderPresenterImpl.
        loadBinders();
    }

    protected void loadBinders() {
        if (presenter != null) {
            presenter.loadBinders();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (position <= getListAdapter().getCount()) {
            KeyboardUtils.hideKeyboard(getActivity(), getView());
            // A null item is ignored, so tapping an empty slot does nothing.
            Board binderModel = (Board) getListAdapter().getItem(position);
            if (binderModel != null) {
                onBinderSelected(binderModel);
            }
        }
    }

    protected void onBinderSelected(Board binderModel) {
        // Unselectable binders are only logged. With the default isSelectable, this covers every
        // binder whose access type is below 200.
        if (!isSelectable(binderModel)) {
            Log.w(TAG, "onBoardSelected(), you're viewer!");
            return;
        }

        // Works on a copy, so this fragment's own arguments stay unchanged when they are passed
        // on.
        Bundle args = new Bundle();
        Bundle originalArgs = super.getArguments();
        if (originalArgs != null) {
            args.putAll(originalArgs);
        }

        // Replaces any incoming UserBinderVO with the tapped binder, so the next fragment receives
        // the selection.
        args.remove("UserBinderVO");
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.fromEntity(binderModel);
        args.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));

        // The flags are checked in order. For example, only_show_folders set together with
        // show_pages opens the folder picker only.
        if (isFoldersOnly()) {
            FolderPickerFragment fragment = new FolderPickerFragment();
            ActivityUtils.addFragment(getActivity(), fragment, args, true, FolderPickerFragment.FRAGMENT_TAG);
        } else if (shouldShowPages()) {
            args.putString("binder_id", binderModel.getBoardId());
            BinderPagesFragment fragment = new BinderPagesFragment();
            ActivityUtils.addFragment(getActivity(), fragment, args, true);
        } else if (shouldShowFiles()) {
            args.putString("binder_id", binderModel.getBoardId());
            BinderFilesFragment fragment = new BinderFilesFragment();
            ActivityUtils.addFragment(getActivity(), fragment, args, true);
        }
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        switch (resId) {
            case R.id.btn_right_text:
                hideKeyboard();
                break;
        }
    }

    @Override
    public View onCreateDialogView(AlertDialogFragment fragment) {
        View view = null;

        String tag = fragment.getTag();
        // Only the "create_binder_dlg" tag gets a custom view. Any other tag returns null.
        if ("create_binder_dlg".equals(tag)) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            view = inflater.inflate(R.layout.dialog_with_edit, null);
            EditText etBinderName = (EditText) view.findViewById(R.id.editText);
            if (currentBinder != null) {
                String binderName = getString(R.string._s_Copy, currentBinder.getName());
                etBinderName.setText(binderName);
                // The whole prefilled name is selected, so typing replaces it.
                etBinderName.setSelection(0, binderName.length());
            }
        }

        return view;
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment fragment) {
        String tag = fragment.getTag();
        if ("create_binder_dlg".equals(tag)) {
            View view = fragment.getContentView();
            EditText etBinderName = (EditText) view.findViewById(R.id.editText);
            String binderName = etBinderName.getText().toString();
            // An empty name creates nothing, but the keyboard is hidden either way.
            if (!TextUtils.isEmpty(binderName) && presenter != null) {
                presenter.createBinder(binderName);
            }
            ActivityUtils.hideKeyboard(getActivity(), etBinderName);
        }
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {

        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Select);
                actionbar.hideLeftSwitcher();
                actionbar.setRightText(R.string.Cancel);
            }
        };
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            KeyboardUtils.hideKeyboard(getActivity(), v);
        }
    }

    private String getSourceBinderId() {
        return getArguments() == null ? null : getArguments().getString("sourceBoardId");
    }

    /**
     * Returns false whenever the enable_current_on_binder_select flag is off. Otherwise it returns
     * the "show_current_binder" argument, which defaults to true, and it returns true when there
     * are no arguments.
     */
    protected boolean shouldShowCurrentBinder() {
        boolean result = true;
        FeatureFlags featureFlags = FeatureFlags.getInstance();
        if (!featureFlags.isEnabled(R.bool.enable_current_on_binder_select)) {
            result = false;
        } else if (super.getArguments() != null) {
            result = super.getArguments().getBoolean("show_current_binder", true);
        }

        return result;
    }

    private boolean shouldShowFiles() {
        // Returns true when there are no arguments. Otherwise it returns false unless "show_files"
        // is set.
        return super.getArguments() == null ? true : super.getArguments().getBoolean("show_files", false);
    }

    private boolean shouldShowPages() {
        return super.getArguments() != null ? super.getArguments().getBoolean("show_pages", false) : false;
    }

    private boolean shouldShowBinderDirectly() {
        return super.getArguments() != null ? super.getArguments().getBoolean("show_binder_directly", false) : false;
    }

    @Override
    public void showBinders(Collection<Board> binders) {
        // When exactly one binder comes back and "show_binder_directly" is set, that binder is
        // selected at once. The list below is still filled.
        if (null != binders && binders.size() == 1 && shouldShowBinderDirectly()) {
            for (Board bm : binders) {
                onBinderSelected(bm);
            }

        }
        adapter.clear();
        // Removes the source binder from the passed collection itself, and only its first match.
        // Nothing is removed when sourceBinderId is null or empty.
        if (!shouldShowCurrentBinder() && binders != null) {
            for (Iterator<Board> it = binders.iterator(); it.hasNext(); ) {
                Board bm = it.next();
                if (!TextUtils.isEmpty(sourceBinderId) && TextUtils.equals(bm.getBoardId(), sourceBinderId)) {
                    it.remove();
                    break;
                }
            }
        }
        if (binders != null) {
            adapter.addAll(binders);
        }
        // Sorting after addAll puts the source binder first, and then the rest by newest activity.
        adapter.sortBinders();
        adapter.notifyDataSetChanged();
    }

    private void hideKeyboard() {
        ActivityUtils.hideKeyboard(getActivity());
    }

    private boolean isFoldersOnly() {
        return super.getArguments() == null ? false : super.getArguments().getBoolean("only_show_folders");
    }

    /**
     * Returns null when there are no arguments or no wrapped UserBinderVO.
     */
    private Board getCurrentBinderFromArgs() {
        Board binder = null;
        if (getArguments() != null) {
            UserBinderVO userBinderVO = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            if (userBinderVO != null) {
                binder = userBinderVO.toEntity();
            }
        }
        return binder;
    }

    @Override
    public void showError(int errorCode, String message) {

    }

    @Override
    public void showBinder(Board resultBinder) {
        // Selects the newly created binder and then reloads the list, so the new binder appears
        // when the user comes back.
        onBinderSelected(resultBinder);
        loadBinders();
    }

}

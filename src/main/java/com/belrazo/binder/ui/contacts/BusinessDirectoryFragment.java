/*
 * Shows a searchable, pageable contact directory driven by a ContactsPresenter: searches, clears,
 * load-more, taps, accepts and back presses go to the presenter, which calls back through the
 * ContactsView methods such as showPageInfo, updateItem and the progress and navigation callbacks.
 * The fragment's arguments choose the mode: a non-zero invite_type makes rows checkable,
 * start_direct_message opens a chat, select_callee lists only contacts with numbers and returns
 * the chosen one to the calling activity, and otherwise a tap opens the profile. The presenter is
 * started in onCreate, attached in onViewCreated, detached in onDestroyView and destroyed in
 * onDestroy.
 */
package com.belrazo.binder.ui.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.base.BaseListFragment;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.common.StackFragment;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.invitation.InvitationHost;
import com.belrazo.binder.ui.profile.ContactProfileFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.vo.ListPageVO;
import com.belrazo.binder.ui.vo.ObjectItemVO;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ClearableEditText;
import com.belrazo.binder.ui.widget.RefreshLayout;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class BusinessDirectoryFragment extends BaseListFragment implements View.OnClickListener,
        BaseActivity.OnBackPressedListener, ActionBarListenerProvider, ContactsView,
        ContactListAdapter.ContactClickListener {
    private final static String TAG = BusinessDirectoryFragment.class.getSimpleName();
    /**
     * Created in onCreate as ContactsPresenter2; every call site checks it for null first.
     */
    protected ContactsPresenter presenter;
    /**
     * Set only when the hosting bar runs the listener from getActionBarListener; until then
     * updateTitle does nothing.
     */
    protected ActionBarView actionBar;

    /**
     * Read from the arguments in onAttach; 0 means not in invite mode.
     */
    private int inviteType;
    private ClearableEditText searchQuery;
    private RefreshLayout swipeContainer;
    /**
     * When set, profile taps hand over the profile arguments instead of starting an activity.
     */
    private ContactSelectListener contactSelectListener;

    /**
     * Receives the same bundle openProfile would otherwise use to open the profile.
     */
    public interface ContactSelectListener {
        void onProfileArgs(Bundle bundle);
    }

    public void setContactSelectListener(ContactSelectListener contactSelectListener) {
        this.contactSelectListener = contactSelectListener;
    }

    private ContactListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ContactsPresenter2();
        presenter.start(null);
        // Created before any view exists; contact clicks inside rows come back through
        // onContactClick.
        adapter = new ContactListAdapter(getActivity(), ContactListAdapter.FilterType.NONE, this);
        adapter.setShowPending(true); // Need to show waiting acceptation contact
        adapter.setShowOrganization(false); // Don't need to show organization in the list
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_biz_directory, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initiate Swipe Refresh Layout to create and listeners
        setupRefreshLayout(view);
        searchQuery = (ClearableEditText) view.findViewById(R.id.search_query);
        searchQuery.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the box, by deleting the last character or by a setText with empty
                // text, resets the search; other edits do not search until the keyboard's search
                // action.
                if (s.length() == 0 && presenter != null) {
                    presenter.clearSearch();
                }
            }
        });
        searchQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // if user presses the search button on soft keypad
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (swipeContainer != null) {
                        // Load-more is turned off before a new search so no page of the old
                        // results is requested; showPageInfo turns it back on as the page says.
                        swipeContainer.setLoadMoreEnable(false);
                    }
                    String keywords = searchQuery.getText().toString();
                    if (presenter != null) {
                        presenter.searchContacts(keywords);
                    }
                    // Returning true marks the search action as consumed.
                    result = true;
                }
                return result;
            }
        });

        // set the scroll listener
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                if (adapter != null) {
                    // While the list moves the adapter is told it is scrolling; on idle the
                    // refresh is posted to the list's queue so rows bound during scrolling are
                    // rebound with scrolling off.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        adapter.setScrolling(false);
                        getListView().post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        adapter.setScrolling(true);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // The adapter is set before attachView so any page the presenter shows on attach lands in
        // a list already bound to it.
        getListView().setAdapter(adapter);
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.destroy();
        }
    }

    @Override
    public void onDestroyView() {
        // Detaching before super stops presenter callbacks from reaching a view that is being
        // destroyed.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    private void setupRefreshLayout(View view) {
        swipeContainer = (RefreshLayout) view.findViewById(R.id.swipe_container);
        swipeContainer.setChildView(getListView());
        swipeContainer.setColorSchemeResources(R.color.light_blue, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_purple);
        swipeContainer.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // Load-more reuses the current search text so the next page matches the same
                // query.
                if (presenter != null) {
                    String keywords = searchQuery.getText().toString();
                    presenter.loadContacts(keywords);
                }
            }
        });
        // Pull-to-refresh is off for good here, and load-more stays off until a page enables it.
        swipeContainer.setEnabled(false);
        swipeContainer.setLoadMoreEnable(false);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The left button acts as back; the right button confirms invites by passing this
        // fragment's arguments to the host activity, and does nothing when the host is not an
        // InviteListener.
        if (viewId == R.id.btn_left_text) {
            onBackPressed();
        } else if (viewId == R.id.btn_right_text) {
            KeyboardUtils.hideKeyboard(BinderAppDelegate.getContext(), v);
            Activity host = getActivity();
            if (host instanceof InvitationHost.InviteListener) {
                ((InvitationHost.InviteListener) host).onInvitationArgs(getArguments());
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read at attach time, so the arguments must be set before the fragment is attached;
        // registration on the EventBus lasts until onDetach.
        inviteType = getInviteType();

        EventBus.getInstance().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // Ignore clicks while the progress indicator is shown
        if (ProgressHud.isShowing()) {
            Log.w(TAG, "data is loading, can not click item.");
            return;
        }

        // Rows whose item is not a SortedContactItem are ignored.
        Object data = listView.getAdapter().getItem(position);
        if (data instanceof SortedContactItem) {
            SortedContactItem<?> item = (SortedContactItem<?>) data;
            // Items of type 5 always go to acceptItem, whatever mode the arguments select.
            if (item.getType() == 5) {
                acceptItem(item);
            } else {
                // Checks run in order invite, direct message, callee, profile, so if several flags
                // are set invite mode wins.
                if (isInviteMode()) {
                    selectContact(item);
                } else if (isStartDirectMessage()) {
                    startDirectMessage(item);
                } else if (isSelectCallee()) {
                    // Select the callee phone number, should not open profile
                    showPhoneMenu(item, v);
                } else {
                    openProfile(item);
                }
            }
        }
    }

    @Override
    public ActionBarListener getActionBarListener(final boolean isRootView) {
        return new ActionBarListener() {

            @Override
            public void configure(ActionBarView actionbar) {
                // Kept so later updateTitle calls, such as from showPageInfo, can change this bar.
                actionBar = actionbar;

                actionbar.setBackButton(R.string.Back);
                updateTitle(null, isRootView);
                // hide right button which in fact a click view.
                if (!isInviteMode()) {
                    actionbar.hideRightFlipper();
                }
            }
        };
    }

    /**
     * Invite mode ignores the given title; otherwise a null or empty title falls back to the
     * Business_Directory string, for example the first configure call, which passes null.
     */
    protected void updateTitle(String title, boolean isRoot) {
        if (actionBar != null) {
            if (isInviteMode()) {
                // use pre-defined text
                actionBar.setTitle(R.string.Invite);
            } else if (TextUtils.isEmpty(title)) {
                actionBar.setTitle(R.string.Business_Directory);
            } else {
                actionBar.setTitle(title);
            }
        }
    }

    private boolean isInviteMode() {
        return inviteType != 0;
    }


    @Override
    public boolean onBackPressed() {
        if (presenter != null) {
            // Only cancels the presenter and always returns true; leaving the screen goes through
            // closeView.
            presenter.cancel();
        }
        return true;
    }

    @Override
    public void closeView() {
        Fragment parent = getParentFragment();
        // When nested in a StackFragment only this entry is popped; otherwise the whole host
        // activity is finished.
        if (parent instanceof StackFragment) {
            ((StackFragment) parent).popFragment();
        } else {
            ActivityUtils.finishActivity(getActivity());
        }
    }

    private void openProfile(SortedContactItem<?> item) {
        Contact user = item.getUser();
        if (user != null) {
            Bundle args = new Bundle();
            // The profile is identified by object id and item id, wrapped with Parceler under
            // "vo", and its remove-from-contacts option is hidden.
            ObjectItemVO value = new ObjectItemVO();
            value.setObjectId(user.getObjectId());
            value.setItemId(user.getItemId());
            args.putParcelable("vo", Parcels.wrap(value));
            args.putBoolean("show_remove_from_contacts", false);
            if (contactSelectListener != null) {
                contactSelectListener.onProfileArgs(args);
            } else {
                // Without a listener the profile opens in a new activity hosting
                // ContactProfileFragment.
                ActivityUtils.startFragmentActivity(getActivity(), ActivityNavigator.getActivityClass(8),
                        ContactProfileFragment.class.getName(), args,
                        "member_profile_fragment");
            }
        }
    }

    /*
     * To check the invite type from input {@link Activity} {@link Bundle}
     */
    private int getInviteType() {
        // check the invite type from input bundle
        Bundle bundle = getArguments();
        // No arguments or no key both give 0, which means not in invite mode.
        return bundle != null ? bundle.getInt("invite_type", 0) : 0;
    }

    private void selectContact(SortedContactItem<?> item) {
        // The checked state is flipped first, so the presenter sees the new state: an unchecked
        // row becomes checked and goes to selectItem; a checked one goes to deselectItem.
        toggleChecked(item);
        // just set to selected and keep stay.
        if (presenter != null) {
            boolean checked = item.isChecked();
            if (checked) {
                presenter.selectItem(item);
            } else {
                presenter.deselectItem(item);
            }
        }
    }

    private void toggleChecked(SortedContactItem<?> child) {
        if (adapter != null && child != null) {
            boolean checked = child.isChecked();
            child.setChecked(!checked);
            adapter.notifyDataSetChanged();
        }
    }

    private void acceptItem(SortedContactItem<?> item) {
        // Load-more is switched off while accepting; the next showPageInfo sets it from that page
        // again.
        swipeContainer.setLoadMoreEnable(false);
        if (presenter != null) {
            presenter.acceptItem(item);
        }
    }

    @Override
    public void showPageInfo(ListPageVO info, boolean isRoot) {
        if (info != null) {
            if (adapter != null) {
                // Each page replaces the adapter's whole contents rather than appending.
                adapter.clear();
                final List<SortedContactItem<?>> originalData = info.getListData();
                // When selecting a callee, only contacts with at least one of phone, work phone or
                // extension number are listed. These are the fields showPhoneMenu offers as numbers.
                if (isSelectCallee()) {
                    List<SortedContactItem<?>> filterData = new ArrayList<>();
                    for (SortedContactItem<?> contactInfo : originalData) {
                        // For example, a contact with only an extension number is kept, and one
                        // with none of the three is dropped.
                        if (!TextUtils.isEmpty(contactInfo.getPhoneNumber())
                                || !TextUtils.isEmpty(contactInfo.getWorkPhoneNumber())
                                || !TextUtils.isEmpty(contactInfo.getExtensionPhoneNumber())) {
                            filterData.add(contactInfo);
                        }
                    }
                    adapter.addAll(filterData);
                } else {
                    adapter.addAll(originalData);
                }
                // Sorting follows the page's isSort flag; sort keys are reset before sorting is
                // switched on.
                if (info.isSort()) {
                    adapter.resetSortKeys();
                    adapter.setSortEnabled(true);
                } else {
                    adapter.setSortEnabled(false);
                }
                // Rows are checkable only in invite mode, matching selectContact.
                adapter.setItemSelectable(isInviteMode());
                adapter.notifyDataSetChanged();
            }
            if (swipeContainer != null) {
                // Each page decides whether scrolling to the end asks for more; setLoading(false)
                // ends any pending load.
                swipeContainer.setLoadMoreEnable(info.isLoadMoreEnabled());
                swipeContainer.setLoading(false);
            }
            // Make sure to update title again after showing page.
            updateTitle(info.getTitle(), isRoot);
            // setText fires the TextWatcher above, so a page with empty keywords also calls
            // presenter.clearSearch.
            setSearchKeywords(info.getKeywords());
        }
    }

    @Override
    public void onContactClick(SortedContactItem contact) {
        // Clicks raised inside a row by the adapter are passed to the presenter.
        if (presenter != null) {
            presenter.contactSelected(contact);
        }
    }

    /*
     * Show search keywords
     */
    private void setSearchKeywords(String keywords) {
        if (searchQuery != null) {
            searchQuery.setText(keywords);
        }
    }

    /*
     * To check whether start a direct chat for input extras {@link SortedContactItem}
     */
    private boolean isStartDirectMessage() {
        Bundle args = getArguments();
        // Missing arguments or key mean false.
        return args != null ? args.getBoolean("start_direct_message", false) : false;
    }

    private void startDirectMessage(SortedContactItem c) {
        Contact user = c.getUser();
        if (user != null) {
            Bundle args = new Bundle();

            ObjectItemVO value = new ObjectItemVO();
            value.setObjectId(user.getObjectId());
            value.setItemId(user.getItemId());
            args.putParcelable("vo", Parcels.wrap(value));
            // Opens StartChatFragment with the same "vo" wrapper that openProfile builds.
            ActivityUtils.startFragmentActivity(getActivity(), StartChatFragment.class, args, false,
                    "start_chat_fragment");
        }
    }

    @Override
    public void updateItem(SortedContactItem c) {
        // Only invite mode redraws, since the checked state is visible only there.
        if (inviteType != 0 && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCallStarted(final Contact peer) {
        Bundle bundle = new Bundle();
        // The peer goes to the live meeting wrapped in UserImpl under "call_peer_user".
        bundle.putParcelable("call_peer_user", new UserImpl(peer));
        ActivityNavigator.navigateToLiveMeet(getContext(), null, bundle);
    }

    @Override
    public void hideLoading() {
        // Ends a load more that failed, so scrolling to the end asks again.
        if (swipeContainer != null) {
            swipeContainer.setLoading(false);
        }
    }

    @Override
    public void showConnecting() {
        // While this progress display shows, onListItemClick ignores taps.
        ProgressHud.show(getActivity(), BinderAppDelegate.getBrandedString(R.string.Connecting));
    }

    @Override
    public void showStarting() {
        ProgressHud.show(getActivity(), BinderAppDelegate.getBrandedString(R.string.Starting));
    }

    @Override
    public void showErrorAlert() {
        ActivityUtils.showErrorDialog(getContext());
    }

    @Override
    public void onMeetInvited() {
        ActivityNavigator.navigateToLiveMeetWithBundle(getContext(), null);
    }

    private boolean isSelectCallee() {
        // Missing arguments or key mean false.
        return getArguments() != null ? getArguments().getBoolean("select_callee", false) : false;
    }

    private void showPhoneMenu(SortedContactItem<?> item, View view) {
        if (item == null) {
            return;
        }
        String phoneNumber = item.getPhoneNumber();
        String workPhoneNumber = item.getWorkPhoneNumber();
        String extPhoneNumber = item.getExtensionPhoneNumber();

        // Numbers are deduplicated in order phone, work, extension: phone "100", work "100" and an
        // empty extension give one entry, so no menu opens and "100" is used directly.
        List<String> numberList = new ArrayList<>();
        if (!TextUtils.isEmpty(phoneNumber) && !numberList.contains(phoneNumber)) {
            numberList.add(phoneNumber);
        }
        if (!TextUtils.isEmpty(workPhoneNumber) && !numberList.contains(workPhoneNumber)) {
            numberList.add(workPhoneNumber);
        }
        if (!TextUtils.isEmpty(extPhoneNumber) && !numberList.contains(extPhoneNumber)) {
            numberList.add(extPhoneNumber);
        }
        if (numberList.size() > 1) {
            final PopupMenu popupMenu = new PopupMenu(getContext(), view);
            for (String number : numberList) {
                // Every entry has id 0, so the click handler uses the entry's title as the number.
                popupMenu.getMenu().add(Menu.NONE, 0, 0, number);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    callNumber(item.getTitle().toString());
                    return true;
                }
            });
            popupMenu.show();
        } else {
            // At most one distinct number remains; the first non-empty of phone, work and
            // extension is used, and if all are empty callNumber cancels.
            if (!org.apache.commons.lang3.StringUtils.isEmpty(phoneNumber)) {
                callNumber(phoneNumber);
            } else if (!org.apache.commons.lang3.StringUtils.isEmpty(workPhoneNumber)) {
                callNumber(workPhoneNumber);
            } else {
                callNumber(extPhoneNumber);
            }
        }
    }

    private void callNumber(String number) {
        // A non-empty number finishes the activity with RESULT_OK and the number under
        // "selected_contact_number"; otherwise it finishes with RESULT_CANCELED and no data.
        if (!TextUtils.isEmpty(number)) {
            Intent data = new Intent();
            data.putExtra("selected_contact_number", number);
            ActivityUtils.finishWithResult(getActivity(), Activity.RESULT_OK, data);
        } else {
            ActivityUtils.finishWithResult(getActivity(), Activity.RESULT_CANCELED, null);
        }
    }

}

/*
 * Shows the device's phone contacts in a searchable, fast-scrollable list and, when opened with
 * the "select_callee" argument, returns one chosen phone number to the calling activity as its
 * result. The fragment creates a ContactListPresenter in onCreate. Once its views exist it
 * attaches itself as the presenter's ContactsView and asks for contacts, either at once or after
 * the READ_CONTACTS permission is granted under request code 108. The presenter pushes results
 * back through showContacts, which fills the shared adapter, and typing in the search box narrows
 * that same adapter's filter. The presenter is detached in onDestroyView and released in
 * onDestroy, so it can outlive a view that is recreated.
 */
package com.belrazo.binder.ui.call.uc.dialpad;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.SimpleEntity;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.contacts.ContactListAdapter2;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.ViewInjector;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.indexFastScrollView.IndexFastScrollSectionView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts at once as the presenter's view, the list's click and scroll target, the search box's text
 * watcher and the action bar provider, so every one of these callbacks lands on this single
 * instance and shares its adapter and presenter fields.
 */
public class ContactListFragment extends BaseFragment2
        implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, ActionBarListenerProvider, ContactsView, ContactListAdapter2.OnContactClickListener, Observer {

    private final static String TAG = ContactListFragment.class.getSimpleName();
    private EditText searchQuery;
    private ListView listView;
    private ContactListAdapter2 adapter;
    private ContactsPresenter presenter;
    private IndexFastScrollSectionView fastScrollView;
    private List<Object> items = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter gets the application context from BinderAppDelegate rather than the
        // activity. setLoaderManager also registers the presenter on the event bus, which is why
        // release in onDestroy must follow.
        presenter = new ContactListPresenter(BinderAppDelegate.getContext());
        presenter.setLoaderManager(getLoaderManager());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both fields are nulled here, and the null checks in onRequestPermissionsResult,
        // onTextChanged and onContactClick depend on that.
        if (adapter != null) {
            ViewInjector.release(adapter);
            adapter = null;
        }

        if (presenter != null) {
            presenter.release();
            presenter = null;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_people_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment is its own text watcher, so every edit in this box reaches onTextChanged
        // and refilters the adapter.
        searchQuery = (EditText) view.findViewById(R.id.search_query);
        searchQuery.setHint(R.string.Search);
        searchQuery.addTextChangedListener(this);
        adapter = new ContactListAdapter2(getActivity());
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
            }
        });
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setItemsCanFocus(true);

        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int lastScrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                lastScrollState = scrollState;
                // The adapter is told when the list is flinging and refreshed once it settles
                if (lastScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || lastScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    adapter.setScrolling(false);
                    adapter.notifyDataSetChanged();
                } else
                    adapter.setScrolling(true);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        fastScrollView = (IndexFastScrollSectionView) view.findViewById(R.id.fast_scroll_section_view);
        fastScrollView.setListview(listView);
        fastScrollView.setAdapter(adapter);
        // The fast scroller stays hidden until showContacts receives a non-empty list.
        fastScrollView.setVisibility(View.GONE);
        // Attaching must come before loadContacts, because the presenter delivers cached contacts
        // only when a view is attached.
        presenter.attachView(this);
        // If the permission is still missing, loading waits for onRequestPermissionsResult with
        // the same request code 108; otherwise it starts immediately.
        if (KeyboardUtils.needsPermission(getActivity(), Manifest.permission.READ_CONTACTS)) {
            Log.i(TAG, "Request <READ_CONTACTS> permission");
            super.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 108);
        } else {
            presenter.loadContacts();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 108:
                // Contacts load only when the first result is granted. A denial, or an empty
                // result array from a cancelled request, leaves the list empty and nothing further
                // happens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (presenter != null)
                        presenter.loadContacts();
                }
                break;
        }
    }

    @Override
    public void showContacts(List<SortedContactItem<ContactInfo>> contacts) {
        // A null or empty list is ignored, so earlier rows and the hidden fast scroller stay as
        // they were. A non-empty list replaces the adapter's contents rather than appending to
        // them.
        if (contacts != null && !contacts.isEmpty()) {
            if (fastScrollView != null)
                fastScrollView.setVisibility(View.VISIBLE);
            adapter.clear();
            adapter.addAll(contacts);
            adapter.refresh();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The left text button does nothing; the right one closes the activity without a
            // result.
            case R.id.btn_left_text:
                break;
            case R.id.btn_right_text:
                ActivityUtils.closeActivity(getActivity());
                break;
        }
    }

    @Override
    public com.belrazo.binder.ui.base.ActionBarListener getActionBarListener(boolean isRootView) {
        return new com.belrazo.binder.ui.base.ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Mobile_Contacts);
                actionbar.setRightText(R.string.Close);
            }
        };
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (adapter != null) {

            // The whole current text becomes the filter on every keystroke, so deleting characters
            // widens the list again.
            adapter.setFilterText(s.toString());


            adapter.applyFilter();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // The keyboard is hidden before the tap is handled, even when the row turns out to be
        // ignored.
        KeyboardUtils.hideKeyboard(getActivity(), view);

        if (null != adapter) {
            // The item is read through the AdapterView's own adapter at the tapped position, and
            // rows of any other type are ignored.
            Object data = adapterView.getAdapter().getItem(position);

            if (data instanceof SortedContactItem) {
                SortedContactItem<?> item = (SortedContactItem<?>) data;
                onContactClicked(item, view);
            }
        }
    }

    @Override
    public void onContactClick(SortedContactItem contact) {
        if (contact != null) {
            // The secondary name is used as an email address, and no invitation is attempted when
            // it is empty or the presenter is gone.
            String email = contact.getSecondaryName();
            if (!TextUtils.isEmpty(email) && presenter != null)
                presenter.inviteByEmail(email, contact.getDisplayName(), null);
        }
    }

    private void onContactClicked(SortedContactItem<?> item, View view) {
        // Outside select-callee mode, a tap does nothing beyond hiding the keyboard.
        if (isSelectCalleeMode())
            showPhoneNumbers(item, view);
    }

    @Override
    public void sendInvitation(SimpleEntity contact) {
        // Builds an invitee list holding this single address, opens a new private chat with it,
        // and then finishes the host activity.
        String email = contact.getEmail();
        InviteesVO vo = new InviteesVO();
        List<String> emails = new ArrayList<>();
        emails.add(email.toString());
        vo.setEmails(emails);
        ActivityNavigator.navigateToNewPrivateChat(getActivity(), vo);
        ActivityUtils.finishActivity(getActivity());
    }

    @Override
    public void onError(int errorCode) {
        // Any error code finishes the host activity.
        ActivityUtils.finishActivity(getActivity());
    }

    @Override
    public void onContactRemoved(SortedContactItem contact) {

    }

    private boolean isSelectCalleeMode() {
        if (getArguments() != null) {
            // The mode comes only from the fragment arguments; with no arguments, or no
            // "select_callee" key, it is off.
            return getArguments().getBoolean("select_callee", false);
        }
        return false;
    }

    private void showPhoneNumbers(SortedContactItem item, View anchor) {
        if (item != null) {
            String phoneNumber = item.getPhoneNumber();
            String workPhoneNumber = item.getWorkPhoneNumber();
            String extPhoneNumber = item.getExtensionPhoneNumber();

            // Collects phone, work phone and extension number in that order, dropping empty values and
            // exact duplicates. Only the size of this list decides between the menu and a direct
            // dial.
            final List<String> numbers = new ArrayList<String>();

            if (!TextUtils.isEmpty(phoneNumber) && !numbers.contains(phoneNumber)) {
                numbers.add(phoneNumber);
            }

            if (!TextUtils.isEmpty(workPhoneNumber) && !numbers.contains(workPhoneNumber)) {
                numbers.add(workPhoneNumber);
            }

            if (!TextUtils.isEmpty(extPhoneNumber) && !numbers.contains(extPhoneNumber)) {
                numbers.add(extPhoneNumber);
            }

            // Two or more distinct numbers show a popup. Menu ids count up from 1 in the same
            // list order.
            if (numbers.size() > 1) {
                // The popup is anchored to the tapped row.
                PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
                for (int i = 0; i < numbers.size(); i++)
                    popupMenu.getMenu().add(0, i + 1, 0, numbers.get(i));

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Each menu title is the number itself, so the number is dialled from the
                        // title and the item id is not needed.
                        dialNumber(item.getTitle().toString());
                        return true;
                    }
                });
                popupMenu.show();
            } else if (!org.apache.commons.lang3.StringUtils.isEmpty(phoneNumber)) {
                dialNumber(phoneNumber);
            } else if (!org.apache.commons.lang3.StringUtils.isEmpty(workPhoneNumber)) {
                dialNumber(workPhoneNumber);
            } else if (!org.apache.commons.lang3.StringUtils.isEmpty(extPhoneNumber)) {
                dialNumber(extPhoneNumber);
            } else
                dialNumber(null);
        }
    }

    /**
     * Finishes the host activity with RESULT_OK and a "selected_contact_number" extra when the
     * number is non-empty, and otherwise with RESULT_CANCELED and no data.
     */
    private void dialNumber(String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            Intent data = new Intent();
            data.putExtra("selected_contact_number", phoneNumber);
            ActivityUtils.finishWithResult(getActivity(), Activity.RESULT_OK, data);
        } else {
            ActivityUtils.finishWithResult(getActivity(), Activity.RESULT_CANCELED, null);
        }
    }
}

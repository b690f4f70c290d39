/*
 * Shows the list of recent calls and sends the user's actions to a CallLogPresenter, while the
 * presenter drives the screen through CallLogView methods such as showCallLogs, addCallLogs and
 * showRetry. The presenter is created in onCreate, gets this view in initViews, is detached in
 * onDestroyView, and is cleaned up and dropped in onDestroy, so the callbacks check it for null.
 * Incoming lists go through loadCallLogs, an AsyncTask whose post step merges them into the inner
 * adapter on the main thread and then picks the empty state or the list. The adapter keeps its
 * calls newest first, resolves duplicates by start time and shows at most 30 rows. Clicks on the
 * bar, the pick button and the rows open the dialpad, the contact picker or voicemail, or start a
 * call; if the call permission is missing, the clicked call waits for the permission result.
 */
package com.belrazo.binder.ui.call.uc.logs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Team2;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.profile.ContactProfileFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.ViewInjector;
import com.belrazo.binder.ui.vo.ObjectItemVO;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk2.call.CallManager;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallHelper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.parceler.Parcels;

public class CallLogFragment extends BaseFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener,
        CallLogView {
    private final static String TAG = CallLogFragment.class.getSimpleName();

    private ListView logList;
    private CallLogPresenter presenter;
    private View emptyView;
    private View retryView;
    private TextView pickContactButton;
    private CallLogActionBarView actionBar;
    private ListView listView;
    private CallLogAdapter adapter;
    /**
     * Visibility hint recorded at the last pause; onResumeView compares it with the current hint
     * to decide whether to refresh.
     */
    private boolean wasUserVisible;
    private CallLogListener callLogListener;

    /**
     * When this listener is set, it takes over opening a peer's profile from the contact button in
     * each row.
     */
    public void setCallLogListener(CallLogListener callLogListener) {
        this.callLogListener = callLogListener;
    }

    public interface CallLogListener {
        void onProfileRequested(Bundle args);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the presenter before any view exists; initViews later hands it this fragment as
        // its view.
        presenter = new CallLogPresenter2();
        presenter.initialize(null);

    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        super.setContentLayout(R.layout.fragment_tab_call_logs);

        emptyView = findView(R.id.noRecentCalls);
        retryView = findView(R.id.retryUCCall);
        // Registers this fragment for context menus on the list; onCreateContextMenu then adds the
        // Remove item.
        logList = (ListView) findView(R.id.calllog_list);
        logList.setOnCreateContextMenuListener(this);

        pickContactButton = (TextView) findView(R.id.pickAnContact);
        pickContactButton.setOnClickListener(this);

        actionBar = (CallLogActionBarView) findView(R.id.navigation_bar);
        actionBar.setTitle(R.string.Recents);
        actionBar.showLeftImage(R.drawable.tel_contacts);
        actionBar.showRightImage(R.drawable.tel_keypad_top);
        // The bar passes this listener on to its buttons, so onClick receives their clicks and
        // tells them apart by view id.
        actionBar.setOnClickListener(this);

        // Uses the same id as logList, so both fields refer to one list; the adapter and the row
        // click handler are attached to it here.
        listView = (ListView) findView(R.id.calllog_list);
        adapter = new CallLogAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Comes last, so the presenter gets the view only once the list, the adapter and the bar
        // are ready for showCallLogs and the other view calls.
        presenter.onViewCreate(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if(adapter == null) {
            super.onCreateContextMenu(menu, v, menuInfo);
            return;
        }

        // The menu position indexes the adapter's list, and only a row backed by a non-null call
        // gets the Remove item.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        Call callLog = adapter.getCallLog(position);
        if(callLog == null) {
            super.onCreateContextMenu(menu, v, menuInfo);
            return;
        }

        // Group 17 and item 100 are the values that onContextItemSelected checks before it starts
        // the removal.
        menu.add(17, 100, 0, R.string.Remove);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The adapter is not changed here; the removal goes to the presenter, and the result from
        // super is returned whether or not the item matched.
        if (item.getGroupId() == 17) {
            if (item.getItemId() == 100) {
                AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                if(adapter == null) {
                    return super.onContextItemSelected(item);
                }

                Call callLog = adapter.getCallLog(menuInfo.position);
                if(presenter != null) {
                    presenter.removeCallLog(callLog);
                }
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        final Call call = (Call) adapterView.getItemAtPosition(position);
        //if general permission has not been granted,ask for it before initiate call.
        if (!KeyboardUtils.checkCallPermissions(getActivity(), this, 104)) {
            // The call waits here until onRequestPermissionsResult reports a grant for request
            // code 104; a later click replaces it.
            pendingCall = call;
            return;
        } else {
            // The call starts only when checkMeetPreconditions returns no error. Otherwise the click
            // does nothing more.
            MeetError err = MeetManager.getInstance().checkMeetPreconditions(null);
            if (err == null) {
                Log.i(TAG, "navigateToPBXCall: call={}", call);
                if(presenter != null) {
                    presenter.startCall(call);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleaning up and nulling the presenter here makes every later callback that checks it
        // skip the presenter.
        if(presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only the view is detached here; the presenter lives until onDestroy, so a view built
        // again can attach through initViews.
        if(presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    protected void onResumeView() {
        super.onResumeView();

        // wasUserVisible starts false and is set in onPauseView. So a refresh runs on the first
        // resume while the fragment is visible, and again whenever the visibility hint changed
        // across a pause. The adapter is emptied first, so the refreshed results fill an empty
        // list instead of merging into the old rows.
        if(wasUserVisible != getUserVisibleHint()) {
            if(presenter != null) {
                if(adapter != null) {
                    adapter.clear();
                }

                presenter.refreshCallLogs();
            }
        }
    }

    @Override
    protected void onPauseView() {
        super.onPauseView();
        wasUserVisible = getUserVisibleHint();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the first result is checked. An empty array, as on cancel, or a denial leaves
            // pendingCall set and starts nothing.
            case 104: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    if (pendingCall != null) {
                        if(presenter != null) {
                            presenter.startCall(pendingCall);
                        }
                        // Cleared after the call starts, so a later grant cannot start the same
                        // call again.
                        pendingCall = null;
                    }
                }
                return;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        // Routes by the id of the clicked view, since the bar passes one listener to all of its
        // buttons; the right text button empties the list before asking the presenter to reload.
        int resid = view.getId();

        if (resid == R.id.btn_right_image) {
            ActivityNavigator.navigateToDialpad(getActivity(),null);
        } else if(resid == R.id.btn_right_text) {
            if(adapter != null) {
                adapter.clear();
            }

            if(presenter != null) {
                presenter.reloadCallLogs();
            }
        } else if (resid == R.id.btn_left_image) {
            openContactPicker();
        } else if (resid == R.id.pickAnContact) {
            openDialPad();
        } else if (resid == R.id.btn_voice_mail) {
            onVoiceMailClicked();
        }
    }

    private void onVoiceMailClicked() {
        if(presenter != null) {
            presenter.openVoiceMail();
        }
    }

    private void openDialPad() {
        ActivityNavigator.openDialPadForResult(getContext(), this);
    }

    private void openContactPicker() {
        ActivityNavigator.selectCallee(getContext(), this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 121 is handled here, and only with RESULT_OK; other request codes go
        // to the superclass.
        if (requestCode == 121) {
            if (resultCode == Activity.RESULT_OK) {
                handleContactResult(data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Copies the picked number from the extra selected_contact_number into contact_number for the
     * dialpad; a null intent does nothing.
     */
    private void handleContactResult(Intent data) {
        if (data == null) {
            return;
        }

        Bundle arg = new Bundle();
        arg.putString("contact_number",
                data.getStringExtra("selected_contact_number"));
        ActivityNavigator.navigateToDialpad(getActivity(), arg);
    }

    /**
     * Holds the calls behind the list. Each read and write of the calls list synchronizes on that
     * list.
     */
    private class CallLogAdapter extends BaseAdapter {
        /**
         * Sorts by start time, newest first. With start times 100 and 200, the call at 200 comes
         * first, because comparing it with the other call returns -1.
         */
        private Comparator<Call> comparator = new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareTimestamps((Call) o1, (Call) o2);
            }

            public int compareTimestamps(Call i1, Call i2) {
                long timestamp1 = i1.getStartTime();
                long timestamp2 = i2.getStartTime();
                if (timestamp1 < timestamp2)
                    return 1;
                else if (timestamp1 > timestamp2)
                    return -1;
                else
                    return 0;
            }
        };
        private List<Call> calls = new ArrayList<Call>();

        public CallLogAdapter() {
        }

        @Override
        public int getCount() {
            // The list may hold more than 30 calls. Since each merge sorts it newest first, the 30
            // newest calls are the ones shown; with 45 calls, getCount returns 30.
            int count = calls.size();
            // Show at most 30 call logs.
            int viewCount = count > 30 ? 30 : count;
            return viewCount;
        }

        @Override
        public Object getItem(int position) {
            return getCallLog(position);
        }

        /**
         * Throws for a position outside the list, as List.get does.
         */
        public Call getCallLog(int position) {
            synchronized (calls) {
                return calls.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                v = createView(parent);
            }

            bindView(v, position);
            return v;
        }

        /**
         * Clear all the calls from this adapter.
         */
        public void clear() {
            synchronized (calls) {
                calls.clear();
            }

            notifyDataSetChanged();
        }

        /**
         * Merge the new call logs into this adapter.
         *
         * @param newCalls The new call logs to be loaded.
         */
        public void mergeCalls(List<Call> newCalls) {
            if (newCalls == null) {
                return;
            }

            synchronized (calls) {
                // Each new call is checked against every existing entry with isSameAs. An older
                // matching entry is removed and the new call is added, while a match that is as
                // new or newer keeps the old entry and drops the new call. For example, an
                // existing start of 100 is replaced by a new one at 200, but a new one at 50 is
                // dropped. The caller must then call notifyDataSetChanged, as loadCallLogs does.
                for (Call call : newCalls) {
                    boolean forceMerged = false;
                    boolean merged = false;

                    for (Iterator<Call> i = calls.iterator(); i.hasNext(); ) {
                        Call item = i.next();
                        if (item != null && item.isSameAs(call)) {
                            merged = true;

                            if (item.getStartTime() < call.getStartTime()) {
                                i.remove();
                                forceMerged = true;
                            }
                        }
                    }

                    // The same as "not merged or force merged": the call is added when nothing
                    // matched, or when at least one older match was removed.
                    if (!merged || (merged && forceMerged)) {
                        calls.add(call);
                    }
                }

                // Sorting again keeps the newest-first order that getCount relies on to show the
                // latest 30 calls.
                sortCalls();
            }
        }

        /**
         * Remove the specific call logs from this adapter.
         *
         * @param callsToDeleted The call logs to be removed.
         */
        public void removeCalls(List<Call> callsToDeleted) {
            if (callsToDeleted == null) {
                return;
            }

            synchronized (calls) {
                // Matches by equals, not by isSameAs as mergeCalls does, and removes every equal
                // entry; removal keeps the order, so no new sort is needed.
                for (Call call : callsToDeleted) {
                    for (Iterator<Call> i = calls.iterator(); i.hasNext(); ) {
                        Call item = i.next();
                        if (item != null && item.equals(call)) {
                            i.remove();
                        }
                    }
                }

                notifyDataSetChanged();
            }
        }

        private class CallLogViewHolder {
            ImageView directionIcon;
            TextView numberText;
            TextView timeText;
            ImageView contactButton;
        }

        private void bindView(View v, int position) {
            Call callLog = getCallLog(position);
            // createView stored the holder as the tag, so v must be a view that createView built.
            CallLogViewHolder holder = (CallLogViewHolder) v.getTag();

            String peerName = callLog.getDisplayName();
            if (!TextUtils.isEmpty(peerName)) {
                holder.numberText.setText(peerName);
            } else {
                holder.numberText.setText(R.string.Unknown);
            }

            // A name counts as available only when it is not empty and is not itself a phone
            // number. Then the raw number is shown before the time; otherwise a label such as
            // Work_phone tells which of the peer's numbers was called.
            boolean isPeerNameAvaliable = !PhoneNumberUtils.isGlobalPhoneNumber(peerName) && !TextUtils.isEmpty(peerName);
            String peerNumber = callLog.getPhoneNumber();
            String peerUserId = callLog.getPeerUserId();


            final User contact = callLog.getPeer();
            // The peer is stored on the button so that the click listener set in createView can
            // open that peer's profile; without a peer the button is hidden.
            holder.contactButton.setTag(contact);
            holder.contactButton.setVisibility(contact != null ? View.VISIBLE : View.GONE);

            //For peer user, there is no sip id.
            if (!TextUtils.isEmpty(peerUserId) && TextUtils.isEmpty(peerNumber)) {
                holder.timeText.setText("");
            } else if (!TextUtils.isEmpty(peerNumber)) {
                // With a known peer, the number is compared with its extension, work and mobile
                // numbers, in that order. For example, if the work number of a peer named Alice
                // was called, the line reads that number and then the time. A number that matches
                // none of them shows only the time.
                if (contact != null) {
                    Contact userObject = ((UserImpl)contact).getUserObject();
                    if (StringUtils.equals(userObject.getExtensionPhoneNumber(), peerNumber)) {
                        holder.timeText.setText(String.format("%s, %s", isPeerNameAvaliable ? peerNumber : BinderAppDelegate.getString(R.string.Phone_Ext), formatTime(callLog.getStartTime())));
                    } else if (StringUtils.equals(userObject.getWorkPhoneNumber(), peerNumber)) {
                        holder.timeText.setText(String.format("%s, %s", isPeerNameAvaliable ? peerNumber : BinderAppDelegate.getString(R.string.Work_phone), formatTime(callLog.getStartTime())));
                    } else if (StringUtils.equals(userObject.getPhoneNumber(), peerNumber)) {
                        holder.timeText.setText(String.format("%s, %s", isPeerNameAvaliable ? peerNumber : BinderAppDelegate.getString(R.string.UC_Mobile), formatTime(callLog.getStartTime())));
                    } else {
                        holder.timeText.setText(formatTime(callLog.getStartTime()));
                    }
                } else {
                    if (isPeerNameAvaliable) {
                        holder.timeText.setText(String.format("%s, %s", peerNumber, formatTime(callLog.getStartTime())));
                    } else {
                        holder.timeText.setText(formatTime(callLog.getStartTime()));
                    }
                }
            }

            // INVISIBLE keeps the icon's space in the row for incoming calls.
            if (callLog.isOutgoing()) {
                holder.directionIcon.setVisibility(View.VISIBLE);
            } else {
                holder.directionIcon.setVisibility(View.INVISIBLE);
            }

            // Missed calls show the name in red. Other rows are set back to black, because rows
            // are recycled and may still carry the red color.
            if (callLog.isMissed()) {
                holder.numberText.setTextColor(Color.RED);
            } else {
                holder.numberText.setTextColor(Color.BLACK);
            }
        }

        /**
         * Calls from today show only the time, in 12-hour form with a capital AM or PM; older
         * calls show a numeric date with the year.
         */
        private String formatTime(long timeStamp) {
            if (DateUtils.isToday(timeStamp)) {
                return DateUtils.formatDateTime(getContext(), timeStamp, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_CAP_AMPM);
            } else {
                return DateUtils.formatDateTime(getContext(), timeStamp, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_NUMERIC_DATE);
            }
        }

        private void sortCalls() {
            synchronized (calls) {
                Collections.sort(calls, comparator);
            }
        }

        /**
         * Builds a row and its holder only for a new view; getView reuses a recycled convertView
         * and just binds it again.
         */
        private View createView(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.calllog_item, parent, false);

            CallLogViewHolder holder = new CallLogViewHolder();

            holder.directionIcon = (ImageView) v.findViewById(R.id.iv_outcall);
            holder.numberText = (TextView) v.findViewById(R.id.tv_contactnum);
            holder.timeText = (TextView) v.findViewById(R.id.tv_calltime);
            holder.contactButton = (ImageView) v.findViewById(R.id.iv_contact_button_type);
            holder.contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the peer that bindView stored on the button; the cast needs that peer
                    // to be a UserImpl.
                    final User contact = (User) view.getTag();
                    if (contact != null) {
                        Contact peer = ((UserImpl)contact).getUserObject();
                        Bundle args = new Bundle();
                        final ObjectItemVO data = new ObjectItemVO();
                        data.setObjectId(peer.getObjectId());
                        data.setItemId(peer.getItemId());
                        // The profile is addressed by its object id and item id, wrapped with
                        // Parceler under the key vo.
                        args.putParcelable("vo", Parcels.wrap(data));

                        // A set listener handles the request itself; otherwise the profile
                        // fragment is shown in the activity class returned by getActivityClass(8).
                        if (callLogListener != null) {
                            callLogListener.onProfileRequested(args);
                        } else if (peer instanceof Team2) {
                            ActivityUtils.showFragment(getActivity(), ActivityNavigator.getActivityClass(8), ContactProfileFragment.class.getName(), args, "member_profile_fragment");
                        } else {
                            ActivityUtils.showFragment(getActivity(), ActivityNavigator.getActivityClass(8), ContactProfileFragment.class.getName(), args, "member_profile_fragment");
                        }
                    }
                }
            });

            v.setTag(holder);
            ViewInjector.inject(this, v);

            return v;
        }
    }

    /**
     * The call clicked while the call permission was missing; onRequestPermissionsResult starts it
     * and then clears it.
     */
    private Call pendingCall;

    @Override
    public void showNoCallLogs() {
        retryView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        pickContactButton.setVisibility(View.VISIBLE);

        adapter.clear();
        logList.setVisibility(View.GONE);
        actionBar.showLeftView();
        actionBar.showRightImage(R.drawable.tel_keypad_top);
    }

    @Override
    public void showRetry() {
        // Hides both side slots and the voicemail entry, so only the retry view is active;
        // showNoSipConfig sets the same state.
        Log.i(TAG, "showRetry");
        retryView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        logList.setVisibility(View.GONE);
        actionBar.hideLeftView();
        actionBar.hideRightView();
        actionBar.setVoiceMailMode(false);
    }

    @Override
    public void showPbxConnectionFailed() {
        retryView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        pickContactButton.setVisibility(View.VISIBLE);

        adapter.clear();
        logList.setVisibility(View.GONE);
        actionBar.showLeftView();
        actionBar.showRightImage(R.drawable.tel_keypad_top);
    }

    @Override
    public void showCallLogs(final List<Call> callLogs) {
        // Passes showLoading as true, so this is the only path that shows the progress indicator.
        // showCallLogList runs at once, and the post step decides again after the merge.
        loadCallLogs(callLogs, true);
        showCallLogList();
    }

    private void showCallLogList() {
        actionBar.showLeftImage(R.drawable.tel_contacts);
        retryView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        logList.setVisibility(View.VISIBLE);
        actionBar.showRightImage(R.drawable.tel_keypad_top);
    }

    private void loadCallLogs(final List<Call> callLogs, final boolean showLoading) {
        // Runs on the thread pool, so several loads can overlap and finish in any order. Because
        // mergeCalls keeps the newest of any duplicates, the same call ends up in the list
        // whichever load finishes first.
        new AsyncTask<List<Call>, Void, Void>() {

            @Override
            protected void onPreExecute() {
                if (showLoading) {
                    showProgress();
                }
            }

            @Override
            protected Void doInBackground(List<Call>... lists) {
                // Looks up peers for the calls in the first task parameter, when one is given.
                if (lists != null && lists.length > 0) {
                    for (Call item : lists[0]) {
                        attachPeerToCall(item);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread, so the adapter and the views change there; the empty
                // check after the merge decides between the empty state and the list.
                if (adapter != null) {
                    adapter.mergeCalls(callLogs);
                    adapter.notifyDataSetChanged();

                    if (adapter.isEmpty()) {
                        showNoCallLogs();
                    } else {
                        showCallLogList();
                    }
                }

                if (showLoading) {
                    hideProgress();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void showNoSipConfig() {
        Log.i(TAG, "showNoUCConfiguration");
        retryView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        logList.setVisibility(View.GONE);
        actionBar.hideLeftView();
        actionBar.hideRightView();
        actionBar.setVoiceMailMode(false);
    }

    @Override
    public void showVoiceMailEntry(boolean visible) {
        actionBar.setVoiceMailMode(visible);
    }

    @Override
    public void addCallLogs(List<Call> newCalls) {
        // A null or empty batch is ignored, so it never switches the screen to the empty state;
        // this path shows no progress indicator.
        if (newCalls == null || newCalls.isEmpty()) {
            return;
        }

        loadCallLogs(newCalls, false);
    }

    @Override
    public void updateCallLogs(List<Call> calls) {
        // Takes the same path as addCallLogs; in mergeCalls, updated calls replace older entries
        // that match them.
        if (calls == null || calls.isEmpty()) {
            return;
        }

        loadCallLogs(calls, false);
    }

    @Override
    public void removeCallLogs(List<Call> calls) {
        // Goes straight to the adapter, which matches by equals and notifies the list itself.
        if (adapter != null) {
            adapter.removeCalls(calls);
        }
    }

    @Override
    public void navigateToPBXCall(User peer) {
        // A null peer is only logged, and no screen is opened.
        if (peer == null) {
            Log.w(TAG, "navigateToPBXCall: no peer user");
            return;
        }

        Bundle args = new Bundle();
        args.putParcelable("call_peer_user", peer);

        ActivityNavigator.navigateToLiveCall(getActivity(), null, args);
    }

    @Override
    public void navigateToPBXCall(String peerNumber) {
        // Opens the live call screen with only a number, under call_peer_number, where the User
        // overload passes the peer under call_peer_user.
        Bundle arg = new Bundle();
        arg.putString("call_peer_number", peerNumber);

        ActivityNavigator.navigateToLiveCall(getContext(), null, arg);
    }

    @Override
    public void showVoiceMailBadge(int remainedVoiceMail) {
        // The rules for when a count shows as a badge or as a dot are in
        // CallLogActionBarView.setVoiceMailBadge.
        if (actionBar != null) {
            actionBar.setVoiceMailBadge(remainedVoiceMail);
        }
    }

    @Override
    public void showCallFailed() {
        ActivityUtils.showCallFailedDialog(getContext());
    }

    /**
     * Skips calls whose peer is already set. Otherwise it looks the peer up by user id when there
     * is one, or else by phone number, and stores the result on the call.
     */
    private void attachPeerToCall(Call call) {
        if (!CallHelper.isPeerSet(call)) {
            User peer;
            String peerUserId = call.getPeerUserId();
            if (!TextUtils.isEmpty(peerUserId)){
                peer = CallManager.getInstance().getUserByUserId(peerUserId);
            } else {
                peer = CallManager.getInstance().getUserByNumber(call.getPhoneNumber());
            }

            CallHelper.setCallPeer(call, peer);
        }
    }
}

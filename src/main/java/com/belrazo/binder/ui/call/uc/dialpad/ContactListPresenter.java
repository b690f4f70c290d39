/*
 * Loads the device's phone contacts for a ContactsView and keeps them in the shared
 * MobileContactsCache, so later loads can skip the contacts provider. loadContacts hands over the
 * cache when it is marked loaded and otherwise starts loader 0. When that loader's cursor arrives,
 * onLoadFinished cancels any earlier task and runs an AsyncTask that walks the cursor, queries
 * phone rows for each entry, adds every number to the cache and finally passes the whole cache to
 * the view. setLoaderManager registers with the event bus and release unregisters and cancels the
 * task, so the two calls pair up. Bus events with id 104 are forwarded to the view, and selections
 * and removals are posted as ids 102 and 103.
 */
package com.belrazo.binder.ui.call.uc.dialpad;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.belrazo.binder.model.api.UserContactsInteractor;
import com.belrazo.binder.model.entity.SimpleEntity;
import com.belrazo.binder.ui.contacts.MobileContactsCache;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ContactListPresenter implements LoaderManager.LoaderCallbacks<Cursor>, UserContactsInteractor.OnContactsChangedListener, ContactsPresenter {
    private static final String TAG = ContactListPresenter.class.getSimpleName();

    private static final String[] PROJECTION = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
    };

    private ContactsView view;

    private Context context;

    /**
     * Holds at most one running load; a new cursor or release cancels the one held here.
     */
    private AsyncTask<Void, Void, List<SortedContactItem<ContactInfo>>> loadTask;

    private LoaderManager loaderManager;

    public ContactListPresenter(Context context) {
        this.context = context;
    }

    @Override
    public void setLoaderManager(LoaderManager manager) {
        // Registration happens here rather than in the constructor, so release must be called once
        // for each call to this method.
        EventBus.getInstance().register(this);
        this.loaderManager = manager;
    }

    @Override
    public void release() {
        // cancel(true) may interrupt the worker thread, and the reference is dropped so that
        // onLoadFinished starts a fresh task.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
            loadTask = null;
        }
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void attachView(ContactsView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        // The context is cleared too. A task that starts its background work after this returns an
        // empty list, and onPostExecute skips delivery because the view is null.
        this.view = null;
        this.context = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the phone data table with every column and no selection or sort order.
        return new CursorLoader(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        // A newer cursor replaces any unfinished earlier task, so only the latest load delivers
        // its results.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new AsyncTask<Void, Void, List<SortedContactItem<ContactInfo>>>() {

            @Override
            protected void onPreExecute() {
                if (view != null)
                    view.showProgress();
            }

            @Override
            protected void onPostExecute(List<SortedContactItem<ContactInfo>> items) {
                if (view != null) {
                    view.showContacts(items);
                    view.hideProgress();
                }
            }

            @Override
            protected List<SortedContactItem<ContactInfo>> doInBackground(Void... params) {

                // On bad input the task returns an empty list, which
                // ContactListFragment.showContacts ignores, so the screen keeps whatever it showed
                // before.
                if (context == null || view == null || data == null || data.isClosed()) {
                    Log.w(TAG, "doInBackground: illegal arguments");
                    return new ArrayList<>();
                }

                ContentResolver cr = context.getContentResolver();
                Log.i(TAG, "doInBackground: total contacts:{}", data.getCount());

                boolean isInterrupted = false;
                // Each row supplies an id, a name and HAS_PHONE_NUMBER; only rows where that value
                // is above 0 cause the second query.
                while (data.moveToNext()) {
                    String id = data.getString(data.getColumnIndex(ContactsContract.Contacts._ID));
                    String stringName = data.getString(data.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    int has_number = data.getInt(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
                    if (has_number > 0) {
                        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone._ID + " = ?", new String[]{id}, null);
                        Log.i(TAG, "doInBackground: {} has {} phone number(s)", stringName, has_number);
                        while (pCur.moveToNext()) {
                            String number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            ContactInfo info = new ContactInfo();
                            info.setDisplayName(stringName);
                            info.setPhoneNum(number);
                            // Every number found becomes its own cache entry under that number,
                            // carrying the row's display name.
                            MobileContactsCache.getInstance().addContact(number, info);
                        }
                        pCur.close();
                    }

                    // A cursor closed partway through counts as cancellation. Entries added so far
                    // stay in the cache, but the cache is marked not loaded.
                    if (data.isClosed()) {
                        Log.w(TAG, "doInBackground: canceled");
                        isInterrupted = true;
                        break;
                    }
                }

                Log.i(TAG, "doInBackground: isInterrupted={}", isInterrupted);
                // The cache is marked loaded only when the walk finished. After an interrupted
                // walk, the next loadContacts goes through the loader again instead of the cache.
                MobileContactsCache.getInstance().setLoaded(!isInterrupted);
                return MobileContactsCache.getInstance().getContacts();
            }
        };
        // The thread-pool executor keeps this load from queueing behind other AsyncTasks on the
        // default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loaderManager != null) {
            // The loader is always created with id 0, so that id is the one destroyed here.
            loaderManager.destroyLoader(0);
        }
    }

    @Override
    public void onContactSelected(SortedContactItem contact) {
        BusEvent evt = new BusEvent(contact, 102);
        EventBus.getInstance().post(evt);
    }

    @Override
    public void onContactRemoved(SortedContactItem contact) {
        BusEvent evt = new BusEvent(contact, 103);
        EventBus.getInstance().post(evt);
    }

    @Override
    public void loadContacts() {
        // The cached path delivers synchronously and shows no progress indicator.
        if (MobileContactsCache.getInstance().isLoaded()) {
            if (view != null) {
                view.showContacts(MobileContactsCache.getInstance().getContacts());
            }
        } else if (loaderManager != null) {
            // initLoader reuses loader 0 if it already exists and, when that loader already holds
            // a cursor, delivers it to onLoadFinished again.
            loaderManager.initLoader(0, null, this);
        }
    }

    @Override
    public void inviteByEmail(final String email, final String firstName, final String lastName) {
    }

    /**
     * Otto calls this only while the presenter is registered, that is, between setLoaderManager
     * and release.
     */
    @com.squareup.otto.Subscribe
    public void onSubscribeEvent(BusEvent evt) {
        int type = evt.getId();
        switch (type) {
            case 104:
                SortedContactItem contact = (SortedContactItem) evt.getData();
                if (view != null)
                    view.onContactRemoved(contact);
                break;
            default:
                break;
        }
    }

    @Override
    public void onContactsAdded(List<SimpleEntity> contacts) {
    }

    @Override
    public void onContactsRemoved(List<SimpleEntity> contacts) {
    }

    @Override
    public void onContactsUpdated(List<SimpleEntity> contacts) {
    }
}

/*
 * Builds the add-file options for an AddFileView from four availability filters and the user's
 * saved on/off choices, and rebuilds them whenever those inputs change. attachView either reloads
 * at once, when there is no binder id, or subscribes to the binder and waits for onBinderLoaded,
 * which fetches the owner's tags and then reloads. A change to the "ids-v2" preference also
 * triggers a reload. Each reload refills two lists: the options the view shows, and every
 * available option with its user state, which getEntries returns.
 */
package com.belrazo.binder.ui.entry;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.vo.AddFileOption;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddFilePresenterImpl implements
        SharedPreferences.OnSharedPreferenceChangeListener, BinderService3.BinderChangeListener, AddFilePresenter {

    // DATA
    private static final String TAG = AddFilePresenterImpl.class.getSimpleName();
    private final String currentBinderId;
    private final EntryUtils.SourceEntryFilter uploadFrom;
    private final SharedPreferences preferences;

    // MEMORY
    private final List<AddFileOption> entries = new ArrayList<>();
    /**
     * Holds every available option from the id map, including ones the user switched off, each
     * with its user state.
     */
    private final List<AddFileOption> enabledEntries = new ArrayList<>(20);
    /**
     * Starts from a null map and is replaced only when the owner fetch returns a "tags" entry; a
     * failed fetch keeps the current value.
     */
    private EntryUtils.AddFileOptions tags = new EntryUtils.AddFileOptions(null);

    private BinderService3 repository;
    private AddFileView view;

    public AddFilePresenterImpl(final Context context, final String currentBinderId,
                                final String uploadFrom) {
        this.currentBinderId = currentBinderId;
        this.uploadFrom = new EntryUtils.SourceEntryFilter(uploadFrom);
        this.preferences = context.getSharedPreferences("apps",  Context.MODE_PRIVATE);
    }

    @Override
    public void registerPreferenceListener(final String data) {
        // The argument is unused; this registration must be paired with release, which
        // unregisters.
        this.preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void release() {
        if (repository != null) {
            repository.release();
            repository = null;
        }

        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void attachView(AddFileView view) {
        this.view = view;
        this.entries.clear();
        if (TextUtils.isEmpty(currentBinderId)) {
            reloadEntries();
        } else {
            if (repository != null) {
                // A previous subscription is released before a new BinderManager replaces it,
                // since attachView runs again whenever the fragment's view is recreated.
                repository.release();
            }
            repository = new BinderManager();
            repository.setBinderChangeListener(this);
            repository.subscribeBinderById(currentBinderId, null);
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "onSharedPreferenceChanged(), key={}", key);
        // Only the "ids-v2" key triggers a reload; other keys in the "apps" preferences are
        // ignored.
        if ("ids-v2".equals(key)) {
            reloadEntries();
        }
    }

    @Override
    public List<AddFileOption> getEntries() {
        return enabledEntries;
    }

    @Override
    public void onBinderLoaded(boolean isUpToDate) {
        // reload entry map
        loadTags();
    }

    @Override
    public void onBinderLoadFailed(int code, String message) { }

    @Override
    public void onBinderUpToDate() { }

    @Override
    public void onBinderAccessFailed(int errorCode, String message) { }

    @Override
    public void onMembersAdded(List<Member> members) { }

    @Override
    public void onMembersUpdated(List<Member> members) { }

    @Override
    public void onMembersDeleted(List<Member> members) { }

    @Override
    public void onBinderUpdated() { }

    @Override
    public void onBinderThumbnailUpdated() { }

    @Override
    public void onBinderDeleted() { }

    @Override
    public void onMemberTyping(Member member, long timestamp) { }

    @Override
    public void onMemberEnterBinder(BinderService3.BinderRef binder) { }

    /**
     * Private methods
     */

    private void loadTags() {
        if (repository != null) {
            // Both completion and error end in reloadEntries, so the view still gets entries when
            // the owner fetch fails.
            repository.fetchOwnerCap(new Callbacks.Callback() {
                @SuppressWarnings("unchecked")
                @Override
                public void onCompleted(Object result) {
                    handleTags((Map<String, Object>) result);
                }

                private void handleTags(Map<String, Object> result) {
                    if (result.containsKey("tags")) {
                        tags = new EntryUtils.AddFileOptions((Map<String, String>) result.get("tags"));
                    }

                    reloadEntries();
                }

                @Override
                public void onError(int errorCode, String message) {
                    // keep the current tags and reload
                    reloadEntries();
                }
            });


        }
    }

    private void reloadEntries() {
        SparseBooleanArray userEnabler = EntryUtils.EntryIdMapper.load(preferences);

        entries.clear();
        enabledEntries.clear();

        // Option 0 goes first, marked inactive, and only into the shown list, not into the list
        // getEntries returns.
        if (isEntryAvailable(0)) {
            entries.add(new AddFileOption(0, false));
        }

        int n = EntryUtils.EntryIdMapper.saveIdByEntryId.size();
        for (int i = 0; i < n; ++i) {
            int entryId = EntryUtils.EntryIdMapper.saveIdByEntryId.keyAt(i);

            // Every mapped id that passes the availability checks goes into enabledEntries; only
            // user-enabled ones are also shown, with cloud entries marked to skip the color
            // filter.
            if (isEntryAvailable(entryId)) {

                boolean isUserEnabled = EntryUtils.EntryIdMapper.isEntryEnabled(entryId, userEnabler);

                AddFileOption entry = new AddFileOption(entryId, isUserEnabled);
                enabledEntries.add(entry);
                if (isUserEnabled) {
                    final boolean isCloudEntry = EntryUtils.isCloudEntry(entryId);
                    if (isCloudEntry) {
                        entry.setColorFilter(false);
                    }
                    entries.add(entry);
                }
            }
        }

        // The repositories entry is added last as the shared UNSET option; the view re-sorts the
        // list by id afterwards.
        if (isEntryAvailable(21)) {
            entries.add(AddFileOption.UNSET);
        }

        if (view != null) {
            view.showEntries(entries);
        }
    }

    /**
     * @param entryId
     *            the entry's id who to be checked.
     * @return true if SDK support and allow this entry, and false otherwise.
     */
    private boolean isEntryAvailable(final int entryId) {
        // An option is available only when the request source, owner tags, visibility setting and
        // SDK support all allow its id.
        return uploadFrom.isEnabled(entryId) &&
                tags.isEnabled(entryId) &&
                EntryUtils.EntryVisibility.isEnabled(entryId) &&
                EntryUtils.SdkEntryFilter.isSupported(entryId);
    }
}

/*
 * Builds the mentions screen fragment and holds two listeners for it: one for opening a feed and
 * one for message-history-beyond-permission events. The constructor registers the instance in
 * ActionListenerManager under "MentionsController". cleanup nulls both listeners and removes that
 * registration, so both getters return null afterwards.
 */
package com.belrazo.sdk.chat.impl;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.search.MentionedMeFragment;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.sdk.chat.controller.MentionsController;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import org.parceler.Parcels;

public class MentionsControllerImpl implements MentionsController {
    private static final String TAG = MentionsControllerImpl.class.getSimpleName();

    private ActionListener<FeedData> openFeedActionListener;
    private EventListener<Long> messageHistoryBeyondPermissionEventListener;

    public MentionsControllerImpl() {
        ActionListenerManager.getInstance().putObject(null, "MentionsController", this);
    }

    @Override
    public Fragment createMentionsFragment() {
        // The fragment gets the current user's item id and object id, wrapped with Parceler under
        // the key "entity". The profile interactor must return a contact here.
        Log.i(TAG, "Create Mentions Fragment...");
        // A new fragment is created on every call, and this controller keeps no reference to it.
        MentionedMeFragment mentionedMeFragment = new MentionedMeFragment();
        // The contact is dereferenced at once, so a null result would throw NullPointerException
        // before the fragment gets any arguments.
        Contact userObject = InteractorFactory.getInstance().makeMyProfileInteractor().getCurrentUser();
        Bundle argument = new Bundle();
        UserObjectVO entity = new UserObjectVO();
        entity.setItemId(userObject.getItemId());
        entity.setObjectId(userObject.getObjectId());
        argument.putParcelable("entity", Parcels.wrap(entity));
        mentionedMeFragment.setArguments(argument);
        return mentionedMeFragment;
    }

    @Override
    public void setOpenFeedActionListener(ActionListener<FeedData> listener) {
        // Replaces any earlier listener, and null clears it, as cleanup does.
        this.openFeedActionListener = listener;
    }

    @Override
    public void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> listener) {
        this.messageHistoryBeyondPermissionEventListener = listener;
    }

    @Override
    public void cleanup() {
        setOpenFeedActionListener(null);
        setOnMessageHistoryBeyondPermissionEventListener(null);
        // Uses the same null first argument and key as the constructor's registration.
        ActionListenerManager.getInstance().removeObject(null, "MentionsController");
    }

    /**
     * Returns the listener last set, or null if none was set or cleanup has run.
     */
    public ActionListener<FeedData> getOpenFeedActionListener() {
        return openFeedActionListener;
    }

    /**
     * Returns the listener last set, or null if none was set or cleanup has run.
     */
    public EventListener<Long> getMessageHistoryBeyondPermissionEventListener() {
        return messageHistoryBeyondPermissionEventListener;
    }
}

/*
 * Loads the current user's contacts through one subscribed request and turns later server pushes
 * into add, update and remove calls on a listener. init must come first, since subscribe sends
 * through the client it stores. subscribe ends any earlier subscription, registers a listener
 * under a new request id, then sends the request. The first answer fills contactsById and
 * completes the callback, pushes go through handleContactsUpdate, and unsubscribe unregisters the
 * listener and clears the cache.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.SimpleEntity;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Reads the contacts of the current user with a subscribed RETRIEVE_LIST on the user object. One
 * SimpleEntity is kept per contact id, so the first list and later changes hand back the same
 * objects.
 */
public class UserContactsInteractorImpl implements UserContactsInteractor {
    private static final String TAG = UserContactsInteractorImpl.class.getSimpleName();

    /**
     * Null until init. subscribe dereferences it, while unsubscribe touches it only when a
     * subscription is held.
     */
    private IsdkClient sdk;
    private OnContactsChangedListener listener;
    private String requestId;
    private Map<String, SimpleEntity> contactsById = new LinkedHashMap<>();

    @Override
    public void init(IsdkClient sdk, OnContactsChangedListener listener) {
        this.sdk = sdk;
        this.listener = listener;
    }

    @Override
    public void subscribe(final Callback<Collection<SimpleEntity>> callback) {
        // Only one subscription is held; an earlier one is ended first.
        unsubscribe();

        requestId = UUID.randomUUID().toString();
        // Registered before sendRequest, so a listener exists under this id when the answer comes
        // back.
        sdk.registerListener(requestId, new IsdkClient.ResponseListener() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                handleContactsResponse(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String reqId) {
                handleContactsUpdate(response);
            }
        });

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(sdk.getUserId());
        req.setSubscribe(true);
        req.addParam("property", "contacts");
        Log.i(TAG, "subscribe(), req={}", req);
        sdk.sendRequest(req);
    }

    @Override
    public void unsubscribe() {
        if (StringUtils.isNotEmpty(requestId)) {
            sdk.unregisterListener(requestId);
            requestId = null;
        }
        // Cleared even when nothing was subscribed, so contacts held by callers are no longer the
        // cached ones afterwards.
        contactsById.clear();
    }

    /**
     * Get-or-create keyed by contact id; a new contact is built from the current user id and the
     * contact id.
     */
    private SimpleEntity getContact(String id) {
        SimpleEntity contact = contactsById.get(id);
        if (contact == null) {
            contact = new SimpleEntity(sdk.getUserId(), id);
            contactsById.put(id, contact);
        }
        return contact;
    }

    private void handleContactsResponse(ApiResponse response, Callback<Collection<SimpleEntity>> callback) {
        if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> contacts = data.getList("contacts");
                if (contacts != null) {
                    for (JsonWrapper item : contacts) {
                        getContact(item.getString("id"));
                    }
                }
            }
            // A success without data completes with an empty list.
            if (callback != null) {
                // A copy of the whole cache, so later pushes don't change what the caller holds.
                // Because subscribe cleared the cache, it holds just this answer's contacts, one
                // per id even when the answer repeats one.
                callback.onCompleted(new ArrayList<>(contactsById.values()));
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    private void handleContactsUpdate(ApiResponse response) {
        if (response.getCode() != ApiResponse.ResponseCode.SUCCESS || response.getData() == null) {
            return;
        }
        List<JsonWrapper> contacts = response.getData().getList("contacts");
        if (contacts == null) {
            return;
        }
        List<SimpleEntity> added = new ArrayList<>();
        List<SimpleEntity> updated = new ArrayList<>();
        List<SimpleEntity> removed = new ArrayList<>();
        for (JsonWrapper item : contacts) {
            String id = item.getString("id");
            String operation = item.getString("operation");
            // An ADD for an id already cached is still reported as added, with the cached object.
            // UPDATE and DELETE for unknown ids, and unknown operations, are dropped. For example,
            // [ADD a, UPDATE b, DELETE a] with b unknown calls onContactsAdded([a]) and then
            // onContactsRemoved([a]).
            if ("ADD".equals(operation)) {
                added.add(getContact(id));
            } else if ("UPDATE".equals(operation)) {
                SimpleEntity contact = contactsById.get(id);
                if (contact != null) {
                    updated.add(contact);
                }
            } else if ("DELETE".equals(operation)) {
                SimpleEntity contact = contactsById.remove(id);
                if (contact != null) {
                    removed.add(contact);
                }
            }
        }
        // Only non-empty lists are reported, in the order added, updated, removed.
        if (listener != null) {
            if (!added.isEmpty()) {
                listener.onContactsAdded(added);
            }
            if (!updated.isEmpty()) {
                listener.onContactsUpdated(updated);
            }
            if (!removed.isEmpty()) {
                listener.onContactsRemoved(removed);
            }
        }
    }
}

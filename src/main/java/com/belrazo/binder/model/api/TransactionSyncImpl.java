/*
 * Keeps two server subscriptions for one transaction, each routed by its own random request id.
 * For steps only pushed updates matter; for references the first response answers a retrieveAll
 * call and later updates go to the init listener. Both the first response and the updates read and
 * write the references map, so an id seen in either path maps to a single object until a DELETE
 * removes it. unsubscribe drops both listeners and clears both ids but leaves the map as it is.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Tracks a transaction's steps and references and passes changes on to the listener given to
 * init. The references map keeps one Reference per id across calls, so later updates hand out
 * the same object again.
 */
public class TransactionSyncImpl implements ContentService {
    private static final String TAG = TransactionSyncImpl.class.getSimpleName();
    private final IsdkClient isdkClient;
    private Transaction transaction;
    /**
     * Filled by the first references response and by ADD updates, and emptied per id only by
     * DELETE updates; retrieveAll and unsubscribe leave it intact.
     */
    private Map<String, Reference> references;
    /**
     * Null when no steps subscription is active; unsubscribe checks it before unregistering.
     */
    private String stepsRequestId;
    /**
     * Null when no references subscription is active; replaced on each retrieveAll.
     */
    private String referencesRequestId;
    /**
     * Receives step and attachment change events; it is separate from the per-call callback that
     * retrieveAll takes.
     */
    private ContentService.ContentListener callback;

    public TransactionSyncImpl()
    {
        isdkClient = ClientProvider.getInstance();
        references = new HashMap<String, Reference>();
    }

    /**
     * Only stores the transaction and listener. It must run before subscribeSteps or retrieveAll, because
     * both read transaction ids.
     */
    @Override
    public void init(Transaction transaction, ContentService.ContentListener callback) {
        this.transaction = transaction;
        this.callback = callback;
    }

    // Subscribes to step changes of the transaction.
    @Override
    public void subscribeSteps() {
        // The listener is keyed by this id, and unsubscribe unregisters it by the same id.
        stepsRequestId = UUID.randomUUID().toString();
        // Registered before the request goes out, so the listener is already in place when updates
        // for this id come back.
        isdkClient.registerListener(stepsRequestId, new IsdkClient.ResponseListener()
        {
            @Override
            public void onResponse(ApiResponse apiResponse, String s) {}

            @Override
            public void onUpdate(ApiResponse apiResponse, String reqId) {
                handleStepsUpdate(apiResponse);
            }
        });

        // Like retrieveAll, this request sets the subscribe flag. The initial response is
        // ignored, and step changes are handled only in onUpdate.
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(stepsRequestId);
        req.setItemId(transaction.getItemId());
        req.setObjectId(transaction.getObjectId());
        req.setSubscribe(true);
        req.addParam("property", "steps");
        isdkClient.sendRequest(req);
    }

    @Override
    public void unsubscribe() {
        // Each id is checked on its own, so unsubscribe works with none, one or both subscriptions
        // active, and a second call does nothing.
        if (!org.apache.commons.lang3.StringUtils.isEmpty(stepsRequestId)) {
            isdkClient.unregisterListener(stepsRequestId);
            stepsRequestId = null;
        }
        if (!org.apache.commons.lang3.StringUtils.isEmpty(referencesRequestId)) {
            isdkClient.unregisterListener(referencesRequestId);
            referencesRequestId = null;
        }
    }

    /**
     * Turns one pushed steps update into at most three listener calls. Each Step is built fresh
     * from its id and the transaction's object id, with no cache, so a listener never gets the
     * same object twice. Items whose operation is not ADD, UPDATE or DELETE are dropped, and
     * non-success responses are ignored without a log.
     */
    private void handleStepsUpdate(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleFoldersUpdate(), no response content!");
            return;
        }

        ApiResponse.ResponseCode code = response.getCode();
        if (code == ApiResponse.ResponseCode.SUCCESS) {
            List<Transaction.Step> updatedArray = new ArrayList<Transaction.Step>();
            List<Transaction.Step> addedArray = new ArrayList<Transaction.Step>();
            List<Transaction.Step> deletedArray = new ArrayList<Transaction.Step>();
            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> values = data.getList("steps");
                if (values != null) {
                    for (JsonWrapper item : values) {
                        String id = item.getString("id");
                        Transaction.Step step = new Transaction.Step();
                        step.setItemId(id);
                        step.setObjectId(transaction.getObjectId());
                        String operation = item.getString("operation");
                        if ("ADD".equals(operation)) {
                            addedArray.add(step);
                        } else if ("UPDATE".equals(operation)) {
                            updatedArray.add(step);
                        } else if ("DELETE".equals(operation)) {
                            deletedArray.add(step);
                        }
                    }
                }
            }
            // Empty lists are skipped; for items ADD s1, DELETE s2 and MOVE s3 the listener gets
            // onItemsAdded([s1]) and then onItemsDeleted([s2]), and s3 is dropped.
            if (callback != null) {
                if (!addedArray.isEmpty()) {
                    callback.onItemsAdded(addedArray);
                }
                if (!updatedArray.isEmpty()) {
                    callback.onItemsUpdated(updatedArray);
                }
                if (!deletedArray.isEmpty()) {
                    callback.onItemsDeleted(deletedArray);
                }
            }
        }
    }

    @Override
    public void retrieveAll(final Callbacks.AsyncCallback<List<Reference>> callback) {
        // Dropping the earlier references listener first means only the newest call's callback
        // gets a first response, and only one listener passes updates to the init listener.
        unsubscribeReferences();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        // A new id on each call, so responses to an earlier request no longer match any listener.
        referencesRequestId = UUID.randomUUID().toString();
        // The first response carries the current list, later updates carry changes.
        isdkClient.registerListener(referencesRequestId, new IsdkClient.ResponseListener()
        {
            @Override
            public void onResponse(ApiResponse apiResponse, String s) {
                handleReferencesResponse(apiResponse, callback);
            }

            @Override
            public void onUpdate(ApiResponse apiResponse, String reqId) {
                handleReferencesUpdate(apiResponse);
            }
        });
        req.setRequestId(referencesRequestId);
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getItemId());
        req.setSubscribe(true);
        req.addParam("property", "transaction_references");
        Log.d(TAG, "subscribeReferences(), req={}", req);
        isdkClient.sendRequest(req);
    }

    /**
     * Every id in the list is cached, but only references whose getReferencedItems is non-empty go
     * into the result; for r1 with two files and r2 with none the result is [r1], while both stay
     * in the map. A null response returns without calling the callback.
     */
    private void handleReferencesResponse(ApiResponse response, Callbacks.AsyncCallback<List<Reference>> callback) {
        if (response == null) {
            Log.w(TAG, "handleReferencesResponse(), no response content!");
            return;
        }

        ApiResponse.ResponseCode code = response.getCode();
        if (code == ApiResponse.ResponseCode.SUCCESS) {
            List<Reference> attachments = new ArrayList<Reference>();
            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> values = data.getList("transaction_references");
                if (values != null) {
                    for (JsonWrapper referenceData : values) {
                        String id = referenceData.getString("id");
                        // An id already in the map keeps its object, so callers holding it from an
                        // earlier update see the same Reference.
                        Reference ref = references.get(id);
                        if (ref == null) {
                            ref = new Reference();
                            ref.setItemId(id);
                            ref.setObjectId(transaction.getObjectId());
                            references.put(id, ref);
                        }
                        List<EntityBase> files = ref.getReferencedItems();
                        if (files != null && !files.isEmpty()) {
                            attachments.add(ref);
                        }
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(attachments);
            }

        }
        else
        {
            // Errors go to this call's callback, not to the init listener.
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Applies a pushed change list to the references map. For ADD r1, UPDATE r9 (never cached) and
     * DELETE r1, the listener gets onAttachmentsAdded([r1]) and onAttachmentsDeleted([r1]); r9 is
     * dropped, and r1 ends up out of the map.
     */
    private void handleReferencesUpdate(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleReferencesUpdate(), no response content!");
            return;
        }

        ApiResponse.ResponseCode code = response.getCode();
        if (code == ApiResponse.ResponseCode.SUCCESS) {
            List<Reference> addedArray = new ArrayList<Reference>();
            List<Reference> updatedArray = new ArrayList<Reference>();
            List<Reference> deletedArray = new ArrayList<Reference>();
            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> values = data.getList("transaction_references");
                if (values != null) {
                    for (JsonWrapper item : values) {
                        String id = item.getString("id");
                        String operation = item.getString("operation");
                        if ("ADD".equals(operation)) {
                            // An ADD for an id already cached hands out the cached object, not a
                            // new one.
                            Reference ref = references.get(id);
                            if (ref == null) {
                                ref = new Reference();
                                ref.setItemId(id);
                                ref.setObjectId(transaction.getObjectId());
                                references.put(id, ref);
                            }
                            addedArray.add(ref);
                        } else if ("UPDATE".equals(operation)) {
                            // UPDATE and DELETE for ids never cached add nothing, so the listener
                            // only hears about references this instance already knows.
                            Reference ref = references.get(id);
                            if (ref != null) {
                                updatedArray.add(ref);
                            }
                        } else if ("DELETE".equals(operation)) {
                            Reference ref = references.remove(id);
                            if (ref != null) {
                                deletedArray.add(ref);
                            }
                        }
                    }
                }
            }

            // Here callback is the init listener, not the retrieveAll callback. Order is
            // added, updated, deleted.
            if (callback != null) {
                if (!addedArray.isEmpty()) {
                    callback.onAttachmentsAdded(addedArray);
                }
                if (!updatedArray.isEmpty()) {
                    callback.onAttachmentsUpdated(updatedArray);
                }
                if (!deletedArray.isEmpty()) {
                    callback.onAttachmentsDeleted(deletedArray);
                }
            }
        }
    }

    /**
     * Same check as unsubscribe but only for the references listener; the steps subscription stays
     * as it is.
     */
    private void unsubscribeReferences() {
        if (!org.apache.commons.lang3.StringUtils.isEmpty(referencesRequestId)) {
            isdkClient.unregisterListener(referencesRequestId);
            referencesRequestId = null;
        }
    }
}

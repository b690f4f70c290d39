/*
 * Client-side controller for a single flow item. It sends flow commands through the shared
 * IsdkClient and turns server replies and pushes into entity objects and listener calls. bind must
 * run first, because nearly every method reads the bound flow, and uploads read the Board2 that
 * bind builds. Each subscribe method registers a response listener under a fresh random request id
 * and then sends a subscribing request. The first reply goes to the AsyncCallback passed in, while
 * later pushes are sorted into added, updated and deleted groups for the listeners given to bind.
 * Per-kind maps keep one entity object per server id across replies and pushes, and clear() drops
 * every subscription.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.Callbacks.AsyncCallback;
import com.belrazo.binder.model.api.BinderContentService.ContentOptions;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Checklist;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.ReferenceFileList;
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.Team2;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.IsdkClient.RequestCallback;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the state of one bound flow at a time. Calling bind again replaces the flow and the
 * listeners, but it leaves the caches and any live subscription request ids as they are.
 */
public class FlowManager implements DocumentService {
    private static final String TAG = FlowManager.class.getSimpleName();

    /**
     * The shared client is fetched once, when the object is built. Every request, listener
     * registration and unregistration in this class goes through it.
     */
    private final IsdkClient client = ClientProvider.getInstance();
    private Flow flow;
    private DocumentEventListener callback;
    private FolderListener activityListener;
    private DocumentListener checklistListener;
    private PageListener checklistTaskListener;
    /**
     * Built by bind with its object id set to the flow title. It is the binder passed to the
     * upload id generator, the object id of upload requests, and the object id of the Reference
     * returned after an upload.
     */
    private Board2 uploadFlowItem;

    /**
     * Each id is null while that kind of data is not subscribed. The unsubscribe helpers act only
     * when the id is non-empty and reset it to null afterwards, so calling them twice is harmless.
     */
    private String boardFlowRequestId;
    private String activityRequestId;
    private String checklistRequestId;
    private String checklistTaskRequestId;
    private String templateRequestId;
    private String referenceRequestId;

    /**
     * Each cache is keyed by the server item id. An entry is created the first time the id appears
     * in a reply or an ADD push, and only a DELETE push removes it. Listeners therefore get the
     * same object instance for an id across calls, and clear() leaves the caches filled.
     */
    private Map<String, Feed> activityCache = new HashMap<String, Feed>();
    private Map<String, Binder2> checklistCache = new HashMap<String, Binder2>();
    private Map<String, Task> checklistTaskCache = new HashMap<String, Task>();
    private Map<String, Checklist> templateCache = new HashMap<String, Checklist>();
    private Map<String, ReferenceFileList> referenceCache = new HashMap<String, ReferenceFileList>();

    @Override
    public void bind(
            final Flow flow,
            final DocumentEventListener callback,
            final FolderListener activityCallback,
            final DocumentListener checklistCallback,
            final PageListener checklistTaskCallback) {
        // Only stores references here. No request is sent, so a subscribe call is still needed
        // before any reply or push arrives.
        this.flow = flow;
        // A fresh Board2 per bind keeps the upload target in step with the newly bound flow's
        // title.
        this.uploadFlowItem = new Board2();
        this.uploadFlowItem.setObjectId(flow.getTitle());
        this.callback = callback;
        this.activityListener = activityCallback;
        this.checklistListener = checklistCallback;
        this.checklistTaskListener = checklistTaskCallback;
    }

    @Override
    public void subscribeFlow(final AsyncCallback<Void> callback) {
        // A repeat subscription first sends UNSUBSCRIBE_BOARD_FLOW for the old id and drops its
        // listener, so at most one flow listener is registered at a time.
        unsubscribeFlow();
        boardFlowRequestId = UUID.randomUUID().toString();
        // The listener is keyed by the same random id that the request carries below. onResponse
        // handles the direct answer, and onUpdate handles every later push under that id.
        client.registerListener(boardFlowRequestId, new IsdkClient.ResponseListener() {
            public void onResponse(ApiResponse response, String requestId) {
                // The first reply only reports success or failure. Success completes with null,
                // and any other code passes the server's error code and message on.
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }

            public void onUpdate(ApiResponse response, String requestId) {
                // push event
                handleFlowEvents(response);
            }
        });
        // The subscription targets the flow by both its item id and its object id.
        // setSubscribe(true) is what makes the server keep sending pushes under this request id.
        ApiRequest req = new ApiRequest("SUBSCRIBE_BOARD_FLOW");
        req.setRequestId(boardFlowRequestId);
        req.setSubscribe(true);
        req.setItemId(flow.getItemId());
        req.setObjectId(flow.getObjectId());
        Log.i(TAG, "subscribe(), request={}", req);
        client.sendRequest(req);
    }

    @Override
    public void subscribeReferences(final AsyncCallback<List<ReferenceFileList>> callback) {
        Log.i(TAG, "subscribeReferences");
        // Only the local listener of an earlier reference subscription is dropped; no unsubscribe
        // request goes to the server.
        unsubscribeReferences();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        referenceRequestId = UUID.randomUUID().toString();
        client.registerListener(referenceRequestId, new IsdkClient.ResponseListener() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleReferencesResponse(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                handleReferencesUpdate(response);
            }
        });
        req.setRequestId(referenceRequestId);
        req.setObjectId(flow.getObjectId());
        req.setItemId(flow.getItemId());
        req.setSubscribe(true);
        // The "property" parameter picks the list to return. The reply and later pushes are both
        // read from the matching "references" key.
        req.addParam("property", "references");
        Log.i(TAG, "subscribeReferences(), req={}", req);
        client.sendRequest(req);
    }

    /**
     * Turns the first reply into a list for the caller. A null response returns without touching
     * the callback, and a non-success code goes to onError.
     */
    private void handleReferencesResponse(ApiResponse response,
                                          AsyncCallback<List<ReferenceFileList>> callback) {
        if (response == null) {
            Log.w(TAG, "handleReferencesResponse(), no response content!");
            return;
        }

        ApiResponse.ResponseCode code = response.getCode();
        if (code == ApiResponse.ResponseCode.SUCCESS) {
            List<ReferenceFileList> attachments = new ArrayList<ReferenceFileList>();
            JsonWrapper res = response.getData();
            if (res != null) {
                List<JsonWrapper> properties = res.getList("references");
                if (properties != null) {
                    // Every id in the reply is cached, but only lists whose reference files are
                    // non-null and non-empty are handed back. For example, with ids x (two files)
                    // and y (no files), both are cached and the callback gets [x].
                    for (JsonWrapper item : properties) {
                        String id = item.getString("id");
                        ReferenceFileList ref = referenceCache.get(id);
                        if (ref == null) {
                            ref = new ReferenceFileList();
                            ref.setItemId(id);
                            // New reference lists take the flow's object id, not the upload
                            // board's.
                            ref.setObjectId(flow.getObjectId());
                            referenceCache.put(id, ref);
                        }

                        List<EntityBase> files = ref.getReferenceFiles();
                        if (files != null && !files.isEmpty()) {
                            attachments.add(ref);
                        }
                    }
                }
            }

            // On success the callback is invoked even when the data or the "references" key is
            // missing; in that case it gets an empty list.
            if (callback != null) {
                callback.onCompleted(attachments);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Handles pushes for the reference subscription. A push with a non-success code is dropped
     * without any listener call.
     */
    private void handleReferencesUpdate(ApiResponse response) {
        // 2. server side push command
        if (response == null) {
            Log.w(TAG, "handleReferencesUpdate(), no response content!");
            return;
        }
        ApiResponse.ResponseCode code = response.getCode();
        if (code == ApiResponse.ResponseCode.SUCCESS) {
            List<ReferenceFileList> addedArray = new ArrayList<ReferenceFileList>();
            List<ReferenceFileList> updatedArray = new ArrayList<ReferenceFileList>();
            List<ReferenceFileList> deletedArray = new ArrayList<ReferenceFileList>();
            JsonWrapper res = response.getData();
            if (res != null) {
                List<JsonWrapper> properties = res.getList("references");
                if (properties != null) {
                    // Each item carries an "operation". An item with a missing or unknown
                    // operation is skipped. For example, [ADD a, UPDATE b where b is not cached,
                    // DELETE a] ends with added [a], updated [] and deleted [a], and a is no
                    // longer in the cache.
                    for (JsonWrapper item : properties) {
                        String id = item.getString("id");
                        String action = item.getString("operation");
                        if ("ADD".equals(action)) {
                            // 'add' action
                            ReferenceFileList ref = referenceCache.get(id);
                            // An ADD for an id that is already cached reuses the existing object
                            // instead of replacing it.
                            if (ref == null) {
                                ref = new ReferenceFileList();
                                ref.setItemId(id);
                                ref.setObjectId(flow.getObjectId());
                                referenceCache.put(id, ref);
                            }
                            addedArray.add(ref);
                        } else if ("UPDATE".equals(action)) {
                            // 'update' action
                            ReferenceFileList ref = referenceCache.get(id);
                            // An UPDATE is reported only for ids that are already cached. Updates
                            // to ids never seen before are dropped.
                            if (ref != null) {
                                updatedArray.add(ref);
                            }
                        } else if ("DELETE".equals(action)) {
                            // 'delete' action
                            ReferenceFileList ref = referenceCache.remove(id);
                            // The DELETE removes the id from the cache before reporting it. A
                            // delete for an unknown id produces nothing.
                            if (ref != null) {
                                deletedArray.add(ref);
                            }
                        }
                    }
                }
            }

            // This is the listener field set in bind, not the AsyncCallback passed to
            // subscribeReferences. Pushes are reported only through the bind listener, in the
            // order added, updated, deleted, and an empty group is skipped.
            if (callback != null) {
                if (!addedArray.isEmpty()) {
                    callback.onReferencesAdded(addedArray);
                }
                if (!updatedArray.isEmpty()) {
                    callback.onReferencesUpdated(updatedArray);
                }
                if (!deletedArray.isEmpty()) {
                    callback.onReferencesDeleted(deletedArray);
                }
            }
        }
    }

    @Override
    public void subscribeActivities(final AsyncCallback<List<Feed>> callback) {
        Log.i(TAG, "subscribeActivities");
        // Only the previous local listener is dropped here; the server is not told.
        unsubscribeActivities();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        activityRequestId = UUID.randomUUID().toString();
        // The first reply goes to handleActivitiesResponse with this call's callback. Pushes go to
        // handleActivitiesUpdate, which reports through the activity listener from bind.
        client.registerListener(activityRequestId, new IsdkClient.ResponseListener() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleActivitiesResponse(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                handleActivitiesUpdate(response);
            }
        });
        req.setRequestId(activityRequestId);
        req.setItemId(flow.getItemId());
        req.setObjectId(flow.getObjectId());
        req.setSubscribe(true);
        // Asks for the flow's "activities" property. The handlers read the list under the same
        // key.
        req.addParam("property", "activities");
        Log.i(TAG, "subscribeActivities(), req={}", req);
        client.sendRequest(req);
    }

    @Override
    public void subscribeChecklists(final AsyncCallback<List<Binder2>> callback) {
        Log.i(TAG, "subscribeChecklists");
        // Drops the previous checklist listener locally, so only the newest subscription receives
        // replies and pushes.
        unsubscribeChecklists();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        checklistRequestId = UUID.randomUUID().toString();
        // The first reply completes the AsyncCallback passed here. Pushes reach the checklist
        // listener given to bind.
        client.registerListener(checklistRequestId, new IsdkClient.ResponseListener() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleChecklistsResponse(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                handleChecklistsUpdate(response);
            }
        });
        req.setRequestId(checklistRequestId);
        req.setItemId(flow.getItemId());
        req.setObjectId(flow.getObjectId());
        req.setSubscribe(true);
        // Asks for the flow's "checklists" property, which both checklist handlers read back under
        // the same key.
        req.addParam("property", "checklists");
        Log.i(TAG, "subscribeChecklists(), req={}", req);
        client.sendRequest(req);
    }

    @Override
    public void subscribeChecklistTasks(Binder2 checklist, final AsyncCallback<List<Task>> callback) {
        Log.i(TAG, "subscribeChecklistTasks");
        // With no checklist the call only logs and returns. The callback is not invoked, and any
        // earlier task subscription stays registered.
        if (checklist == null) {
            Log.w(TAG, "subscribeChecklistTasks: <checklist> must not be null!");
            return;
        }
        // Only one checklist's tasks can be subscribed at a time. Subscribing to another checklist
        // drops the listener of the previous one.
        unsubscribeChecklistTasks();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        checklistTaskRequestId = UUID.randomUUID().toString();
        client.registerListener(checklistTaskRequestId, new IsdkClient.ResponseListener() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleChecklistTasksResponse(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                handleChecklistTasksUpdate(response);
            }
        });
        req.setRequestId(checklistTaskRequestId);
        // Unlike the other lists, this request targets the checklist's own item and object ids
        // rather than the flow's.
        req.setItemId(checklist.getItemId());
        req.setObjectId(checklist.getObjectId());
        req.setSubscribe(true);
        req.addParam("property", "checklist_tasks");
        Log.i(TAG, "subscribeChecklistTasks(), req={}", req);
        client.sendRequest(req);
    }

    @Override
    public void subscribeChecklistTemplates(final AsyncCallback<List<Checklist>> callback) {
        Log.i(TAG, "subscribeChecklistTemplates");
        // Drops the previous template listener locally before a new id is generated.
        unsubscribeTemplates();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        templateRequestId = UUID.randomUUID().toString();
        client.registerListener(templateRequestId, new IsdkClient.ResponseListener() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleTemplatesResponse(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                handleTemplatesUpdate(response);
            }
        });
        req.setRequestId(templateRequestId);
        // Templates are addressed by the flow title as the object id, and no item id is set. This
        // matches the object id given to templates created in the cache.
        req.setObjectId(flow.getTitle());
        req.setSubscribe(true);
        req.addParam("property", "checklist_templates");
        Log.i(TAG, "subscribeChecklistTemplates(), req={}", req);
        client.sendRequest(req);
    }

    @Override
    public void createChecklistTemplate(String name, String[] subTasks, final AsyncCallback<Void> callback) {
        Log.i(TAG, "createChecklistTemplate: name={}, subTasks={}", name, subTasks);
        ApiRequest req = new ApiRequest("CREATE_CHECKLIST_TEMPLATE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(flow.getTitle());
        // The name and the subtasks are sent only when present, so an empty name or an empty
        // subtask array leaves those parameters out. flow_item_id is always sent.
        if (StringUtils.isNotEmpty(name)) {
            req.addParam("name", name);
        }
        req.addParam("flow_item_id", flow.getItemId());
        if (subTasks != null && subTasks.length > 0) {
            req.addParam("subtasks", subTasks);
        }
        Log.i(TAG, "createChecklistTemplate: req={}", req);
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Applies a template push to templateCache with the same ADD, UPDATE and DELETE rules as the
     * other push handlers, keyed by "id" and read from "checklist_templates".
     */
    private void handleTemplatesUpdate(ApiResponse response) {
        // 2. server side push command
        if (response == null) {
            Log.w(TAG, "handleActivitiesUpdate(), no response content!");
            return;
        }

        ApiResponse.ResponseCode code = response.getCode();
        if (code == ApiResponse.ResponseCode.SUCCESS) {
            List<Checklist> addedArray = new ArrayList<Checklist>();
            List<Checklist> updatedArray = new ArrayList<Checklist>();
            List<Checklist> deletedArray = new ArrayList<Checklist>();
            JsonWrapper res = response.getData();
            if (res != null) {
                List<JsonWrapper> properties = res.getList("checklist_templates");
                if (properties != null) {
                    for (JsonWrapper item : properties) {
                        String id = item.getString("id");
                        String action = item.getString("operation");
                        if ("ADD".equals(action)) {
                            // 'add' action
                            Checklist template = templateCache.get(id);
                            if (template == null) {
                                template = new Checklist();
                                template.setItemId(id);
                                // Templates created from a push take the flow title as their
                                // object id, matching the subscription request.
                                template.setObjectId(flow.getTitle());
                                templateCache.put(id, template);
                            }
                            addedArray.add(template);
                        } else if ("UPDATE".equals(action)) {
                            // 'update' action
                            Checklist template = templateCache.get(id);
                            if (template != null) {
                                updatedArray.add(template);
                            }
                        } else if ("DELETE".equals(action)) {
                            // 'delete' action
                            Checklist template = templateCache.remove(id);
                            if (template != null) {
                                deletedArray.add(template);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the template list from the first reply, reusing cached objects so that later pushes
     * refer to the same instances.
     */
    private void handleTemplatesResponse(ApiResponse response,
                                         final AsyncCallback<List<Checklist>> callback) {
        // 1. handle the response
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }

        ApiResponse.ResponseCode code = response.getCode();
        if (code == ApiResponse.ResponseCode.SUCCESS) {
            List<Checklist> templates = new ArrayList<Checklist>();
            JsonWrapper res = response.getData();
            if (res != null) {
                List<JsonWrapper> properties = res.getList("checklist_templates");
                if (properties != null) {
                    // Duplicate ids in one reply map to the same cached object, so that object
                    // appears twice in the returned list.
                    for (JsonWrapper item : properties) {
                        String id = item.getString("id");
                        Checklist template = templateCache.get(id);
                        if (template == null) {
                            template = new Checklist();
                            template.setItemId(id);
                            template.setObjectId(flow.getTitle());
                            templateCache.put(id, template);
                        }
                        templates.add(template);
                    }
                }
            }

            // On success the callback always gets a list, which is empty when the data or the key
            // is missing.
            if (callback != null) {
                callback.onCompleted(templates);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Builds the activity list from the first reply. A null response returns without any callback,
     * and a non-success code goes to onError.
     */
    private void handleActivitiesResponse(ApiResponse response,
                                          final AsyncCallback<List<Feed>> callback) {
        // 1. handle the response
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }

        ApiResponse.ResponseCode code = response.getCode();
        if (code == ApiResponse.ResponseCode.SUCCESS) {
            List<Feed> activities = new ArrayList<Feed>();
            JsonWrapper res = response.getData();
            if (res != null) {
                List<JsonWrapper> properties = res.getList("activities");
                if (properties != null) {
                    for (JsonWrapper item : properties) {
                        String id = item.getString("id");
                        // A cached Feed is reused, so an activity object that is already held
                        // elsewhere keeps its identity when the list is fetched again.
                        Feed activity = activityCache.get(id);
                        if (activity == null) {
                            // not exist, create one
                            activity = new Feed();
                            activity.setItemId(id);
                            activity.setObjectId(flow.getObjectId());
                            activityCache.put(id, activity);
                        }
                        activities.add(activity);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(activities);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Sorts an activity push into added, updated and deleted groups and reports them to the
     * activity listener from bind. Pushes with a non-success code are ignored.
     */
    private void handleActivitiesUpdate(ApiResponse response) {
        // 2. server side push command
        if (response == null) {
            Log.w(TAG, "handleActivitiesUpdate(), no response content!");
            return;
        }

        ApiResponse.ResponseCode code = response.getCode();
        if (code == ApiResponse.ResponseCode.SUCCESS) {
            List<Feed> addedArray = new ArrayList<Feed>();
            List<Feed> updatedArray = new ArrayList<Feed>();
            List<Feed> deletedArray = new ArrayList<Feed>();
            JsonWrapper res = response.getData();
            if (res != null) {
                List<JsonWrapper> properties = res.getList("activities");
                if (properties != null) {
                    for (JsonWrapper item : properties) {
                        String id = item.getString("id");
                        String action = item.getString("operation");
                        if ("ADD".equals(action)) {
                            // 'add' action
                            Feed activity = activityCache.get(id);
                            // ADD creates the Feed only when the id is new; otherwise it reports
                            // the cached instance as added.
                            if (activity == null) {
                                activity = new Feed();
                                activity.setItemId(id);
                                activity.setObjectId(flow.getObjectId());
                                activityCache.put(id, activity);
                            }
                            addedArray.add(activity);
                        } else if ("UPDATE".equals(action)) {
                            // 'update' action
                            Feed activity = activityCache.get(id);
                            // UPDATE reports only ids that are already cached; unseen ids are
                            // dropped silently.
                            if (activity != null) {
                                updatedArray.add(activity);
                            }
                        } else if ("DELETE".equals(action)) {
                            // 'delete' action
                            Feed activity = activityCache.remove(id);
                            if (activity != null) {
                                deletedArray.add(activity);
                            }
                        }
                    }
                }
            }

            // Groups are delivered in the order added, updated, deleted, and an empty group
            // produces no call. Nothing is reported when no activity listener was bound.
            if (activityListener != null) {
                if (!addedArray.isEmpty()) {
                    activityListener.onActivitiesAdded(addedArray);
                }
                if (!updatedArray.isEmpty()) {
                    activityListener.onActivitiesUpdated(updatedArray);
                }
                if (!deletedArray.isEmpty()) {
                    activityListener.onActivitiesDeleted(deletedArray);
                }
            }
        }
    }

    /**
     * Builds the checklist list from the first reply, caching each id under the flow's object id.
     */
    private void handleChecklistsResponse(ApiResponse response,
                                          final AsyncCallback<List<Binder2>> callback) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }

        ApiResponse.ResponseCode code = response.getCode();
        if (code == ApiResponse.ResponseCode.SUCCESS) {
            List<Binder2> checklists = new ArrayList<Binder2>();
            JsonWrapper res = response.getData();
            if (res != null) {
                List<JsonWrapper> properties = res.getList("checklists");
                if (properties != null) {
                    // Each checklist id in the reply is looked up or created in checklistCache, so
                    // pushes that arrive later resolve to the same Binder2 objects.
                    for (JsonWrapper item : properties) {
                        String id = item.getString("id");
                        Binder2 checklist = checklistCache.get(id);
                        if (checklist == null) {
                            checklist = new Binder2();
                            checklist.setItemId(id);
                            checklist.setObjectId(flow.getObjectId());
                            checklistCache.put(id, checklist);
                        }
                        checklists.add(checklist);
                    }
                }
            }

            // On success the callback receives the list even when it is empty.
            if (callback != null) {
                callback.onCompleted(checklists);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Applies a checklist push to checklistCache and reports the changed checklists through the
     * checklist listener given to bind.
     */
    private void handleChecklistsUpdate(ApiResponse response) {
        // 2. server side push command
        if (response == null) {
            Log.w(TAG, "handleActivitiesUpdate(), no response content!");
            return;
        }

        ApiResponse.ResponseCode code = response.getCode();
        if (code == ApiResponse.ResponseCode.SUCCESS) {
            List<Binder2> addedArray = new ArrayList<Binder2>();
            List<Binder2> updatedArray = new ArrayList<Binder2>();
            List<Binder2> deletedArray = new ArrayList<Binder2>();
            JsonWrapper res = response.getData();
            if (res != null) {
                List<JsonWrapper> properties = res.getList("checklists");
                if (properties != null) {
                    for (JsonWrapper item : properties) {
                        String id = item.getString("id");
                        String action = item.getString("operation");
                        // ADD reuses or creates the cached Binder2, UPDATE needs an existing
                        // entry, and DELETE removes the entry and reports it only if it existed.
                        if ("ADD".equals(action)) {
                            // 'add' action
                            Binder2 checklist = checklistCache.get(id);
                            if (checklist == null) {
                                checklist = new Binder2();
                                checklist.setItemId(id);
                                checklist.setObjectId(flow.getObjectId());
                                checklistCache.put(id, checklist);
                            }
                            addedArray.add(checklist);
                        } else if ("UPDATE".equals(action)) {
                            // 'update' action
                            Binder2 checklist = checklistCache.get(id);
                            if (checklist != null) {
                                updatedArray.add(checklist);
                            }
                        } else if ("DELETE".equals(action)) {
                            // 'delete' action
                            Binder2 checklist = checklistCache.remove(id);
                            if (checklist != null) {
                                deletedArray.add(checklist);
                            }
                        }
                    }
                }
            }

            // The listener sees additions before updates and deletions. A batch that adds and then
            // deletes the same id therefore reports that object in both groups.
            if (checklistListener != null) {
                if (!addedArray.isEmpty()) {
                    checklistListener.onChecklistsAdded(addedArray);
                }
                if (!updatedArray.isEmpty()) {
                    checklistListener.onChecklistsUpdated(updatedArray);
                }
                if (!deletedArray.isEmpty()) {
                    checklistListener.onChecklistsDeleted(deletedArray);
                }
            }
        }
    }

    /**
     * Builds the task list from the first reply of a checklist-task subscription.
     */
    private void handleChecklistTasksResponse(ApiResponse response,
                                              final AsyncCallback<List<Task>> callback) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }

        ApiResponse.ResponseCode code = response.getCode();
        if (code == ApiResponse.ResponseCode.SUCCESS) {
            List<Task> tasks = new ArrayList<Task>();
            JsonWrapper res = response.getData();
            if (res != null) {
                List<JsonWrapper> properties = res.getList("checklist_tasks");
                if (properties != null) {
                    for (JsonWrapper item : properties) {
                        String id = item.getString("id");
                        Task task = checklistTaskCache.get(id);
                        if (task == null) {
                            task = new Task();
                            task.setItemId(id);
                            // Tasks created here get the flow's object id, not the object id of
                            // the checklist the subscription targeted.
                            task.setObjectId(flow.getObjectId());
                            checklistTaskCache.put(id, task);
                        }
                        tasks.add(task);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(tasks);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Applies a task push to checklistTaskCache and reports changed tasks through the task
     * listener given to bind. Pushes with a non-success code are ignored.
     */
    private void handleChecklistTasksUpdate(ApiResponse response) {
        // 2. server side push command
        if (response == null) {
            Log.w(TAG, "handleActivitiesUpdate(), no response content!");
            return;
        }

        ApiResponse.ResponseCode code = response.getCode();
        if (code == ApiResponse.ResponseCode.SUCCESS) {
            List<Task> addedArray = new ArrayList<Task>();
            List<Task> updatedArray = new ArrayList<Task>();
            List<Task> deletedArray = new ArrayList<Task>();
            JsonWrapper res = response.getData();
            if (res != null) {
                List<JsonWrapper> properties = res.getList("checklist_tasks");
                if (properties != null) {
                    for (JsonWrapper item : properties) {
                        String id = item.getString("id");
                        String action = item.getString("operation");
                        // The operation names are matched exactly and case-sensitively. An item
                        // whose operation is none of ADD, UPDATE or DELETE leaves the cache and
                        // the groups unchanged.
                        if ("ADD".equals(action)) {
                            // 'add' action
                            Task task = checklistTaskCache.get(id);
                            if (task == null) {
                                task = new Task();
                                task.setItemId(id);
                                task.setObjectId(flow.getObjectId());
                                checklistTaskCache.put(id, task);
                            }
                            addedArray.add(task);
                        } else if ("UPDATE".equals(action)) {
                            // 'update' action
                            Task task = checklistTaskCache.get(id);
                            if (task != null) {
                                updatedArray.add(task);
                            }
                        } else if ("DELETE".equals(action)) {
                            // 'delete' action
                            Task task = checklistTaskCache.remove(id);
                            if (task != null) {
                                deletedArray.add(task);
                            }
                        }
                    }
                }
            }

            // Empty groups are skipped, so a push that only deletes tasks triggers
            // onChecklistTasksDeleted alone.
            if (checklistTaskListener != null) {
                if (!addedArray.isEmpty()) {
                    checklistTaskListener.onChecklistTasksAdded(addedArray);
                }
                if (!updatedArray.isEmpty()) {
                    checklistTaskListener.onChecklistTasksUpdated(updatedArray);
                }
                if (!deletedArray.isEmpty()) {
                    checklistTaskListener.onChecklistTasksDeleted(deletedArray);
                }
            }
        }
    }

    @Override
    public void updateTextMessage(Message2 comment, String text, String rich,
                                  List<String> mentions, final AsyncCallback<Void> callback) {
        Log.i(TAG, "updateTextMessage: text={}, richText={}", text, rich);
        // A missing comment is reported as error 404 with no request sent.
        if (comment == null) {
            Log.w(TAG, "updateTextMessage: no comment object!");
            if (callback != null) {
                callback.onError(404, "No comment");
            }
            return;
        }

        ApiRequest req = new ApiRequest("UPDATE_FLOW_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        // The request addresses the comment by its own item id under the flow's object id.
        req.setItemId(comment.getItemId());
        req.setObjectId(flow.getObjectId());
        // Text and rich text are each sent only when non-empty, so passing null for one keeps that
        // part unchanged in the request.
        if (!StringUtils.isEmpty(text)) {
            req.addParam("text", text);
        }
        if (!StringUtils.isEmpty(rich)) {
            req.addParam("rich_text", rich);
        }
        if (mentions != null && !mentions.isEmpty()) {
            req.addParam("mentioned_user_ids", mentions);
        }
        // is_modified is sent as true on every edit, whatever the other parameters hold.
        req.addParam("is_modified", true);
        Log.i(TAG, "updateTextMessage: req={}", req);
        client.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void deleteTextMessage(Message2 comment, final AsyncCallback<Void> callback) {
        Log.i(TAG, "deleteTextMessage");
        // A null comment ends the call with error 404 before a request is built.
        if (comment == null) {
            Log.w(TAG, "deleteTextMessage: no comment object!");
            if (callback != null) {
                callback.onError(404, "No comment");
            }
            return;
        }

        ApiRequest req = new ApiRequest("DELETE_FLOW_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        // Unlike the edit request, deletion targets the flow item and names the comment through
        // comment_id.
        req.setItemId(flow.getItemId());
        req.setObjectId(flow.getObjectId());
        req.addParam("comment_id", comment.getItemId());
        Log.i(TAG, "deleteTextMessage: req={}", req);
        client.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void setBookmarked(boolean marked, final AsyncCallback<Void> callback) {
        Log.i(TAG, "setBookmarked: bookmarked={}", marked);
        // Sends the bookmark flag whatever the current state is. No local field changes, and the
        // result only completes or fails the callback.
        ApiRequest req = new ApiRequest("FLOW_BOOKMARK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getItemId());
        req.setObjectId(flow.getObjectId());
        req.addParam("is_bookmarked", marked);
        Log.i(TAG, "setBookmarked: req={}", req);
        client.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void setDueDate(long newTime, final AsyncCallback<Void> callback) {
        Log.i(TAG, "setDueDate: dueTime={}", newTime);
        // The due time is passed to the server unchanged, with no check on its value.
        ApiRequest req = new ApiRequest("FLOW_SET_DUE_DATE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getItemId());
        req.setObjectId(flow.getObjectId());
        req.addParam("due_time", newTime);
        Log.i(TAG, "setDueDate: req={}", req);
        client.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void makeTodo(
            boolean todo, String name, List<String> mentions, final AsyncCallback<Void> callback) {
        Log.i(TAG, "makeTodo: isTodo={}, name={}", todo, name);
        // Sets or clears the to-do state of the flow.
        ApiRequest req = new ApiRequest("BASIC_FLOW_REQUEST_SET_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getItemId());
        req.setObjectId(flow.getObjectId());
        req.addParam("is_todo", todo);
        if (todo && !StringUtils.isEmpty(name)) {
            req.addParam("name", name);
        } else if (todo) {
            throw new IllegalArgumentException("name must be specified!");
        }
        // Mentions are added only when the list is non-empty, in this method and in every other
        // method that takes mentions.
        if (mentions != null && !mentions.isEmpty()) {
            req.addParam("mentioned_user_ids", mentions);
        }
        Log.i(TAG, "makeTodo: req={}", req);
        client.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void updateFlow(String name, List<String> mentions, String note,
                           boolean marked, final AsyncCallback<Void> callback) {
        Log.i(TAG, "update: name={}, description={}, marked={}", name, note, marked);
        // Only a bound flow that is a to-do can be updated. Otherwise the callback gets error 500
        // and no request is sent.
        if (flow == null || !flow.isFlowTodo()) {
            if (callback != null) {
                callback.onError(500, "Invalid flow");
            }
            return;
        }

        ApiRequest req = new ApiRequest("FLOW_REQUEST_UPDATE_FLOW_INFO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getItemId());
        req.setObjectId(flow.getObjectId());
        // Only fields that differ from the bound flow are sent. For example, with flow name "Plan"
        // and note null, calling with name "Plan" and note "x" sends only note "x", plus is_marked
        // if marked differs from isMarked().
        if (!StringUtils.equals(name, flow.getName())) {
            req.addParam("name", name);
        }
        // Mentions are compared with nothing in the flow; a non-empty list is always added.
        if (mentions != null && !mentions.isEmpty()) {
            req.addParam("mentioned_user_ids", mentions);
        }
        if (!StringUtils.equals(note, flow.getNote())) {
            req.addParam("note", note);
        }
        if (marked != flow.isMarked()) {
            req.addParam("is_marked", marked);
        }
        Log.i(TAG, "makeTodo: req={}", req);
        client.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Creates a checklist and hands back a Binder2 built from the reply.
     */
    @Override
    public void createChecklist(
            String name, List<String> mentions, final AsyncCallback<Binder2> callback) {
        Log.i(TAG, "createCheckList: checklistName={}", name);
        // An empty name fails with error 404 before any request is built.
        if (StringUtils.isEmpty(name)) {
            Log.w(TAG, "createCheckList: <checklistName> must not be empty!");
            if (callback != null) {
                callback.onError(404, "No checklist name");
            }
            return;
        }
        ApiRequest req = new ApiRequest("CREATE_FLOW_CHECKLIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getItemId());
        req.setObjectId(flow.getObjectId());
        req.addParam("name", name);
        if (mentions != null && !mentions.isEmpty()) {
            req.addParam("mentioned_user_ids", mentions);
        }
        Log.i(TAG, "createCheckList: req={}", req);
        client.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    Binder2 checklist = null;
                    JsonWrapper res = response.getData();
                    if (res != null) {
                        // The returned Binder2 is not put into checklistCache. A later push or
                        // reply for the same id therefore yields a different object. When the
                        // reply has no data the callback gets null.
                        String id = res.getString("item_id");
                        checklist = new Binder2();
                        checklist.setItemId(id);
                        checklist.setObjectId(flow.getObjectId());
                    }
                    if (callback != null) {
                        callback.onCompleted(checklist);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void updateChecklist(
            Binder2 checklist, String name, List<String> mentions,
            final AsyncCallback<Void> callback) {
        Log.i(TAG, "updateChecklist: newChecklistName={}", name);
        if (checklist == null) {
            Log.w(TAG, "updateChecklist: <checklist> must not be null!");
            if (callback != null) {
                callback.onError(404, "No checklist");
            }
            return;
        }

        // An empty new name is refused with error 404.
        if (StringUtils.isEmpty(name)) {
            Log.w(TAG, "updateChecklist: <newChecklistName> must not be empty!");
            if (callback != null) {
                callback.onError(404, "No task name");
            }
            return;
        }
        // When the name check passes, the method completes the callback without sending a
        // request.
        if (StringUtils.equals(name, checklist.getName())) {
            Log.w(TAG, "updateChecklist: no changes, ignore it!");
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        ApiRequest req = new ApiRequest("UPDATE_FLOW_CHECKLIST");
        req.setRequestId(UUID.randomUUID().toString());
        // The checklist is addressed by its own item id under the flow's object id, and the name
        // is always sent.
        req.setItemId(checklist.getItemId());
        req.setObjectId(flow.getObjectId());
        req.addParam("name", name);
        if (mentions != null && !mentions.isEmpty()) {
            req.addParam("mentioned_user_ids", mentions);
        }
        Log.i(TAG, "updateChecklist: req={}", req);
        client.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void deleteChecklist(Binder2 checklist, final AsyncCallback<Void> callback) {
        Log.i(TAG, "deleteChecklist");
        // A missing checklist is reported as error 404 and nothing is sent.
        if (checklist == null) {
            Log.w(TAG, "deleteChecklist: <checklist> must not be null!");
            if (callback != null) {
                callback.onError(404, "No checklist");
            }
            return;
        }
        ApiRequest req = new ApiRequest("DELETE_FLOW_CHECKLIST");
        req.setRequestId(UUID.randomUUID().toString());
        // Deletion addresses the flow item and names the checklist through checklist_id.
        req.setItemId(flow.getItemId());
        req.setObjectId(flow.getObjectId());
        req.addParam("checklist_id", checklist.getItemId());
        Log.i(TAG, "deleteChecklist: req={}", req);
        client.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void createChecklistTask(Binder2 checklist, String name,
                                    List<String> mentions, final AsyncCallback<Void> callback) {
        Log.i(TAG, "createChecklistTask: taskName={}", name);
        // The checklist is checked before the name, so with both missing the callback gets "No
        // checklist".
        if (checklist == null) {
            Log.w(TAG, "createChecklistTask: <checklist> must not be null!");
            if (callback != null) {
                callback.onError(404, "No checklist");
            }
            return;
        }
        if (StringUtils.isEmpty(name)) {
            Log.w(TAG, "createChecklistTask: <taskName> must not be empty!");
            if (callback != null) {
                callback.onError(404, "No task name");
            }
            return;
        }
        ApiRequest req = new ApiRequest("CREATE_FLOW_CHECKLIST_TASK");
        req.setRequestId(UUID.randomUUID().toString());
        // The new task is created under the checklist's item id. The request is one-shot, and the
        // callback gets no task object.
        req.setItemId(checklist.getItemId());
        req.setObjectId(flow.getObjectId());
        req.addParam("name", name);
        if (mentions != null && !mentions.isEmpty()) {
            req.addParam("mentioned_user_ids", mentions);
        }
        Log.i(TAG, "createChecklistTask: req={}", req);
        client.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void updateChecklistTask(Task task, String name,
                                    List<String> mentions, boolean completed, final AsyncCallback<Void> callback) {
        Log.i(TAG, "updateChecklistTask: newTaskName={}", name);
        // A missing task fails with error 404 before any request is built.
        if (task == null) {
            Log.w(TAG, "updateChecklistTask: <checklistTask> must not be null!");
            if (callback != null) {
                callback.onError(404, "No checklist task");
            }
            return;
        }
        ApiRequest req = new ApiRequest("UPDATE_FLOW_CHECKLIST_TASK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(task.getItemId());
        req.setObjectId(flow.getObjectId());
        // The name is optional here and sent only when non-empty, but is_completed is always sent.
        // For example, ticking a task with name null sends only is_completed true, plus any
        // mentions.
        if (StringUtils.isNotEmpty(name)) {
            req.addParam("name", name);
        }
        if (mentions != null && !mentions.isEmpty()) {
            req.addParam("mentioned_user_ids", mentions);
        }
        req.addParam("is_completed", completed);
        Log.i(TAG, "updateChecklistTask: req={}", req);
        client.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void deleteChecklistTask(
            Binder2 checklist, Task task, final AsyncCallback<Void> callback) {
        // The checklist is checked first, then the task. Each null reports its own 404 message and
        // stops before sending.
        if (checklist == null) {
            Log.w(TAG, "deleteChecklistTask: <checklist> must not be null!");
            if (callback != null) {
                callback.onError(404, "No checklist");
            }
            return;
        }
        if (task == null) {
            Log.w(TAG, "deleteChecklistTask: <task> must not be null!");
            if (callback != null) {
                callback.onError(404, "No checklist task");
            }
            return;
        }
        ApiRequest req = new ApiRequest("DELETE_FLOW_CHECKLIST_TASK");
        req.setRequestId(UUID.randomUUID().toString());
        // The request addresses the checklist by item id and names the task through task_id.
        req.setItemId(checklist.getItemId());
        req.setObjectId(flow.getObjectId());
        req.addParam("task_id", task.getItemId());
        Log.i(TAG, "deleteChecklistTask: req={}", req);
        client.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Attaches existing files and pages to the flow by item id.
     */
    @Override
    public void createReferences(
            List<BinderFile> files, List<Page> pages, final AsyncCallback<Void> callback) {
        ApiRequest req = new ApiRequest("FLOW_CREATE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getItemId());
        req.setObjectId(flow.getObjectId());
        if (files != null && !files.isEmpty()) {
            List<String> fileIds = new ArrayList<String>();
            // Null entries are skipped, so a list holding only nulls still adds an empty "files"
            // parameter.
            for (BinderFile file : files) {
                if (file != null) {
                    fileIds.add(file.getItemId());
                }
            }
            req.addParam("files", fileIds);
        }
        // Pages follow the same rule as files. If both lists are null or empty, the request is
        // still sent with neither parameter.
        if (pages != null && !pages.isEmpty()) {
            List<String> pageIds = new ArrayList<String>();
            for (Page page : pages) {
                if (page != null) {
                    pageIds.add(page.getItemId());
                }
            }
            req.addParam("pages", pageIds);
        }
        Log.i(TAG, "createReferences: req={}", req);
        client.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void deleteReference(ReferenceFileList references, final AsyncCallback<Void> callback) {
        Log.i(TAG, "deleteReference");
        // A null reference list fails with error 404 and nothing is sent.
        if (references == null) {
            Log.w(TAG, "deleteReference: <reference> must not be null!");
            if (callback != null) {
                callback.onError(404, "No deleted file list");
            }
            return;
        }
        ApiRequest req = new ApiRequest("FLOW_DELETE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getItemId());
        req.setObjectId(flow.getObjectId());
        // The server takes an array of ids; here it always holds one element, the item id of the
        // given list.
        req.addParam("references", new String[]{references.getItemId()});
        Log.i(TAG, "deleteReference: req={}", req);
        client.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void uploadResourceFile(Folder2 parent, String filePath, String fileName,
                                    AsyncCallback<Reference> callback) {
        // The public form always uploads with isClip false, so attach_clip is sent as false.
        uploadResourceFile(parent, filePath, fileName, false, callback);
    }

    @Override
    public void setCompleted(boolean completed, final AsyncCallback<Void> callback) {
        // Only a to-do flow can be completed. Other flows get error 500 with no request.
        if (flow == null || !flow.isFlowTodo()) {
            if (callback != null) {
                callback.onError(500, "Invalid flow");
            }
            return;
        }

        ApiRequest req = new ApiRequest("FLOW_REQUEST_SET_COMPLETE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getItemId());
        req.setObjectId(flow.getObjectId());
        req.addParam("is_completed", completed);
        Log.i(TAG, "setCompleted: req={}", req);
        client.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Reuses the flow-info update command with only the marked flag.
     */
    @Override
    public void setFlagged(boolean marked, final AsyncCallback<Void> callback) {
        Log.i(TAG, "setFlagged: flagged={}", marked);
        ApiRequest req = new ApiRequest("FLOW_REQUEST_UPDATE_FLOW_INFO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getItemId());
        req.setObjectId(flow.getObjectId());
        // The flag is sent only when it differs from the bound flow's isMarked(). With an equal
        // value the request goes out with no parameters, and the callback still reflects the
        // server reply.
        if (marked != flow.isMarked()) {
            req.addParam("is_marked", marked);
        }
        Log.i(TAG, "setFlagged: req={}", req);
        client.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void setReminderMe(long newTime, final AsyncCallback<Void> callback) {
        // The reminder time is passed through as given, addressed to the flow's item and object
        // ids.
        ApiRequest req = new ApiRequest("FLOW_REQUEST_SET_REMINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getItemId());
        req.setObjectId(flow.getObjectId());
        req.addParam("reminder_time", newTime);
        Log.i(TAG, "setReminderMe(), req={}", req);
        client.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Assigns the flow to a contact, or clears the assignment when the contact is null.
     */
    @Override
    public void assignTo(Contact assignee, final AsyncCallback<Void> callback) {
        ApiRequest req = new ApiRequest("BOARD_REQUEST_ASSIGN_FLOW");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getItemId());
        req.setObjectId(flow.getObjectId());
        if (assignee != null) {
            // A Member that is an editor is sent only as assignee_team_id, taken from its group
            // name. Any other contact is sent as assignee_id, and a Team2 also adds
            // assignee_team_id from getGroupId2.
            if (assignee instanceof Member
                    && ((Member) assignee).isEditor()) {
                req.addParam("assignee_team_id", ((Member) assignee).getGroup().getName());
            } else {
                req.addParam("assignee_id", assignee.getItemId());
                if (assignee instanceof Team2) {
                    req.addParam("assignee_team_id", ((Team2) assignee).getGroupId2());
                }
            }
        } else {
            // A null assignee is expressed as the is_null option, with no assignee parameters.
            req.addOption("is_null", true);
        }
        Log.i(TAG, "assignTo(), req={}", req);
        client.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Uploads a local file as a flow attachment, in two steps: upload ids are generated locally,
     * then the file-transfer request is sent.
     */
    private void uploadResourceFile(
            Folder2 parent, String filePath, final String fileName,
            boolean isClip, final AsyncCallback<Reference> callback) {
        Log.i(TAG, "uploadResourceFile: path={}, fileName={}", filePath, fileName);
        // An empty path fails with error 404 before any upload id is generated.
        if (StringUtils.isEmpty(filePath)) {
            Log.w(TAG, "uploadResourceFile: no file path!");
            if (callback != null) {
                callback.onError(404, "no file path");
            }
            return;
        }

        // A fresh repository is created per upload, bound to uploadFlowItem. options.key and
        // options.value are read back after generateUploadFileFeed and sent as upload_id and upload_file_id.
        BinderContentService interactor = new FileCreationRepository();
        interactor.setBinder(uploadFlowItem);
        ContentOptions options = new ContentOptions();
        interactor.generateUploadFileFeed(options);
        Log.i(TAG, "uploadResourceFile(), uploadId={}, uploadFileId={}", options.key, options.value);
        // Both generated ids must be non-empty. If either is missing, the upload stops before a
        // request is built.
        if (StringUtils.isEmpty(options.key) || StringUtils.isEmpty(options.value)) {
            Log.w(TAG, "uploadResourceFile(), generate upload id failed.");
            return;
        }
        // create the request
        ApiRequest req = new ApiRequest("FLOW_UPLOAD_ATTACHMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getItemId());
        // The request pairs the flow's item id with the upload board's object id, which is the
        // flow title set in bind.
        req.setObjectId(uploadFlowItem.getObjectId());
        req.setFileTransfer(true);
        req.addParam("path", filePath);
        // A null file name is sent as an empty string, so the "name" parameter is always present.
        req.addParam("name", fileName == null ? "" : fileName);
        req.addParam("upload_id", options.key);
        req.addParam("upload_file_id", options.value);
        req.addOption("attach_clip", isClip);
        Log.i(TAG, "uploadResourceFile(), req={}", req);
        // send the request
        client.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                // 1. handle the response
                handleUploadResourceResponse(response, callback);
            }
        });
    }

    //==============================================================================================
    // Helper methods
    //==============================================================================================

    @Override
    public void clear() {
        // Tears down all six subscriptions. Only the flow subscription also sends an unsubscribe
        // request to the server, and the caches and bound listeners are kept.
        unsubscribeFlow();
        unsubscribeActivities();
        unsubscribeReferences();
        unsubscribeChecklists();
        unsubscribeChecklistTasks();
        unsubscribeTemplates();
    }

    /**
     * Maps flow push events to the bind listener. Pushes with a non-success code, with no data or
     * with no "event" key are ignored.
     */
    private void handleFlowEvents(ApiResponse response) {
        ApiResponse.ResponseCode code = response.getCode();
        if (code == ApiResponse.ResponseCode.SUCCESS) {
            JsonWrapper res = response.getData();
            if (res == null || !res.has("event")) {
                return;
            }
            List<JsonWrapper> events = res.getList("event");
            if (events != null) {
                // Events are handled in list order, one listener call per known event. A push with
                // two FLOW_UPDATED events therefore calls onFlowUpdated twice, and unknown event
                // names are skipped.
                for (JsonWrapper event : events) {
                    String eventName = event.getString("name");
                    if ("FLOW_UPDATED".equals(eventName)) {
                        if (callback != null) {
                            callback.onFlowUpdated();
                        }
                    } else if ("FLOW_DELETED".equals(eventName)) {
                        if (callback != null) {
                            callback.onFlowDeleted();
                        }
                    } else if ("FLOW_SET_BOOKMARK_UPDATE".equals(eventName)) {
                        if (callback != null) {
                            callback.onFlowUpdated();
                        }
                    } else if ("FLOW_TODO_UPDATED".equals(eventName)) {
                        if (callback != null) {
                            callback.onFlowTodoUpdated();
                        }
                    }
                }
            }
        }
    }

    /**
     * The only unsubscribe helper that informs the server. The request carries the flow's object
     * id and a new request id, not the subscription id.
     */
    private void unsubscribeFlow() {
        if (StringUtils.isNotEmpty(boardFlowRequestId)) {
            ApiRequest req = new ApiRequest("UNSUBSCRIBE_BOARD_FLOW");
            req.setObjectId(flow.getObjectId());
            req.setRequestId(UUID.randomUUID().toString());
            // 1. unsubscribe with the server first
            client.sendRequest(req, null);
            // 2. remove the local callback from cache
            client.unregisterListener(boardFlowRequestId);
            // Clearing the id makes a second call a no-op, which lets subscribeFlow and clear both
            // call this safely.
            boardFlowRequestId = null;
        }
    }

    private void unsubscribeActivities() {
        // Stops local delivery of activity replies and pushes by unregistering the listener, then
        // forgets the id.
        if (StringUtils.isNotEmpty(activityRequestId)) {
            client.unregisterListener(activityRequestId);
            activityRequestId = null;
        }
    }

    private void unsubscribeChecklists() {
        // Unregisters the checklist listener locally; the server is not told.
        if (StringUtils.isNotEmpty(checklistRequestId)) {
            client.unregisterListener(checklistRequestId);
            checklistRequestId = null;
        }
    }

    private void unsubscribeChecklistTasks() {
        // Unregisters only the most recent task subscription, since only one task request id is
        // kept.
        if (StringUtils.isNotEmpty(checklistTaskRequestId)) {
            client.unregisterListener(checklistTaskRequestId);
            checklistTaskRequestId = null;
        }
    }

    private void unsubscribeTemplates() {
        // Unregisters the template listener and resets its id so that the next subscribe starts
        // fresh.
        if (StringUtils.isNotEmpty(templateRequestId)) {
            client.unregisterListener(templateRequestId);
            templateRequestId = null;
        }
    }

    /**
     * Turns the upload reply into a Reference owned by the upload board's object id.
     */
    private void handleUploadResourceResponse(
            ApiResponse response, final AsyncCallback<Reference> callback) {
        ApiResponse.ResponseCode code = response.getCode();
        if (code == ApiResponse.ResponseCode.SUCCESS) {
            Reference page = null;
            JsonWrapper res = response.getData();
            if (res != null) {
                String id = res.getString("item_id");
                Log.d(TAG, "handleUploadResourceResponse(), id={}", id);
                // An empty or missing item_id leaves the Reference null, so a successful upload
                // can still complete with null.
                if (!StringUtils.isEmpty(id)) {
                    page = new Reference();
                    page.setItemId(id);
                    page.setObjectId(uploadFlowItem.getObjectId());
                }
            }
            if (callback != null) {
                callback.onCompleted(page);
            }
        } else if (code == ApiResponse.ResponseCode.ERROR) {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private void unsubscribeReferences() {
        // Unregisters the reference listener locally and clears the id. referenceCache keeps its
        // entries.
        if (!StringUtils.isEmpty(referenceRequestId)) {
            client.unregisterListener(referenceRequestId);
            referenceRequestId = null;
        }
    }

}

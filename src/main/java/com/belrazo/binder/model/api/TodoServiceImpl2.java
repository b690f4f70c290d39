package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.files.EntityFactory;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.ApiResponse.ResponseCode;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TodoServiceImpl2 implements TodoService2 {
    private static final String logTag = TodoServiceImpl2.class.getSimpleName();

    /**
     * Id under which subscribe registered its listener, null when no subscription is active, which
     * cancelSubscription relies on.
     */
    private String subscriptionId;

    private Board2 binder;
    /**
     * Receives pushed change batches; when it is null, changes still update the cache but nobody
     * is notified.
     */
    private TodoListener listener;

    private Map<String, TodoItem> todoCache = new HashMap<String, TodoItem>();

    private IsdkClient client = ClientProvider.getInstance();

    @Override
    public void setListener(Board2 binder, TodoListener listener) {
        this.binder = binder;
        this.listener = listener;
    }

    @Override
    public void detach() {
        // Unregistering comes first so no further updates are routed here; with listener cleared,
        // handleTodoChanges then skips notification.
        cancelSubscription();

        this.listener = null;
    }

    @Override
    public void subscribe(final AsyncCallback<List<TodoItem>> st) {
        // Dropping any earlier subscription keeps at most one listener registered by this
        // instance.
        cancelSubscription();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");

        subscriptionId = UUID.randomUUID().toString();

        // The listener is registered before the request is sent, under the id that also becomes
        // the request id. onResponse handles the initial full list and onUpdate the later changes.
        client.registerListener(subscriptionId, new IsdkClient.ResponseListener() {
            @Override
            public void onResponse(ApiResponse rc, String requestId) {
                handleTodoList(rc, st);
            }

            @Override
            public void onUpdate(ApiResponse rc, String requestId) {
                handleTodoChanges(rc);
            }
        });

        req.setRequestId(subscriptionId);

        req.setObjectId(binder.getObjectId());
        // Marks the request as a subscription, the one difference from the one-shot read in
        // retrieveAllTodos besides the callback.
        req.setSubscribe(true);
        req.addParam("property", "todos");

        Log.i(logTag, "subscribe(), req={}", req);
        client.sendRequest(req);
    }

    @Override
    public void retrieveAllTodos(final Callback<List<TodoItem>> st) {
        // This is a one-shot read. It fills the same cache as subscribe but does not register for
        // updates.
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");

        req.setRequestId(UUID.randomUUID().toString());

        req.setObjectId(binder.getObjectId());
        req.addParam("property", "todos");

        Log.i(logTag, "retrieveAllTodoList(), req={}", req);
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse rc, String requestId) {
                handleTodoList(rc, st);
            }
        });
    }

    @Override
    @Deprecated
    public void createTodo(String name, String note, List<String> mention_userids, final Callback<TodoItem2> st) {
        // Empty titles are rejected before any request is built, while the note and mentioned
        // users are optional and left out when empty.
        if (StringUtils.isEmpty((CharSequence) name)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }

        ApiRequest req = new ApiRequest("CREATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        req.addParam("name", name);
        if (!StringUtils.isEmpty((CharSequence) note)) {
            req.addParam("note", note);
        }

        if (mention_userids != null && !mention_userids.isEmpty()) {
            req.addParam("mentioned_user_ids", mention_userids);
        }

        Log.i(logTag, "createTodo(), req={}", req);
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse rc, String requestId) {
                ResponseCode code = rc.getCode();
                if (code == ResponseCode.SUCCESS) {
                    TodoItem2 todo = null;

                    JsonWrapper data = rc.getData();
                    if (data != null) {
                        String todo_id = data.getString("todo_id");

                        todo = new TodoItem2();
                        todo.setItemId(todo_id);
                        todo.setObjectId(binder.getObjectId());
                    }

                    if (st != null)
                        st.onCompleted(todo);
                } else {
                    if (st != null)
                        st.onError(rc.getErrorCode(), rc.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void moveTodo(TodoItem todo, TodoItem todo_b4, final Callback<Void> st) {
        if (todo == null) {
            Log.w(logTag, "moveTodo(), <todo> cannot be null");
            return;
        }

        ApiRequest req = new ApiRequest("BOARD_REORDER_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        req.addParam("src_todo", todo.getItemId());
        // before_todo is sent only when one is given, so without it the request carries src_todo
        // alone.
        if (todo_b4 != null) {
            req.addParam("before_todo", todo_b4.getItemId());
        }

        Log.i(logTag, "moveTodo(), req={}", req);
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse rc, String requestId) {
                ResponseCode code = rc.getCode();
                if (code == ResponseCode.SUCCESS) {
                    if (st != null)
                        st.onCompleted(null);
                } else {
                    if (st != null)
                        st.onError(rc.getErrorCode(), rc.getErrorMessage());
                }
            }
        });
    }

    /**
     * Shared by subscribe and retrieveAllTodos. Ids are read as a string array under "data"; when
     * the array is absent, st gets an empty list.
     */
    private void handleTodoList(ApiResponse rc, AsyncCallback<List<TodoItem>> st) {
        // A failure goes to st.onError and leaves the cache untouched.
        ResponseCode code = rc.getCode();
        if (code == ResponseCode.SUCCESS) {
            List<TodoItem> todos = new ArrayList<TodoItem>();

            // Example: ids ["a","b"] with "a" cached return the cached a plus a new b, and b is
            // added to the cache.
            String[] ids = rc.getStringArray("data");
            if (ids != null) {
                for (String oid : ids) {
                    TodoItem todo = todoCache.get(oid);
                    if (todo == null) {
                        String todoType = client.getStringProperty(binder.getObjectId(), oid, "todo_type");
                        todo = EntityFactory.createEntityForType(todoType);
                        todo.setItemId(oid);
                        todo.setObjectId(binder.getObjectId());

                        todoCache.put(oid, todo);
                    }
                    todos.add(todo);
                }
            }

            if (st != null) {
                st.onCompleted(todos);
            }
        } else {
            if (st != null) {
                st.onError(rc.getErrorCode(), rc.getErrorMessage());
            }
        }
    }

    private void handleTodoChanges(ApiResponse rc) {
        ResponseCode code = rc.getCode();
        if (code == ResponseCode.SUCCESS) {
            // Batch lists stay null until first needed, so an empty update or a non-success code
            // produces no listener calls.
            List<TodoItem> updatedArray = null;
            List<TodoItem> addedArray = null;
            List<TodoItem> deletedArray = null;

            JsonWrapper data = rc.getData();
            if (data != null) {
                List<JsonWrapper> todos = data.getList("todos");
                if (todos != null) {
                    for (JsonWrapper o : todos) {
                        String oid = o.getString("id");
                        // The type is read before the operation is known, but only the ADD branch
                        // uses it, when the id is not yet cached.
                        String todoType = client.getStringProperty(binder.getObjectId(), oid, "todo_type");
                        String op = o.getString("operation");
                        if ("ADD".equals(op)) {
                            TodoItem t = todoCache.get(oid);
                            if (t == null) {
                                t = EntityFactory.createEntityForType(todoType);
                                t.setItemId(oid);
                                t.setObjectId(binder.getObjectId());

                                todoCache.put(oid, t);
                            }
                            if (addedArray == null) {
                                addedArray = new ArrayList<TodoItem>();
                            }
                            addedArray.add(t);
                        } else if ("UPDATE".equals(op)) {
                            TodoItem t = todoCache.get(oid);
                            if (t != null) {
                                if (updatedArray == null) {
                                    updatedArray = new ArrayList<TodoItem>();
                                }
                                updatedArray.add(t);
                            }
                        } else if ("DELETE".equals(op)) {
                            TodoItem t = todoCache.remove(oid);
                            if (t != null) {
                                if (deletedArray == null) {
                                    deletedArray = new ArrayList<TodoItem>();
                                }
                                deletedArray.add(t);
                            }
                        }
                    }
                }
            }

            // Batches go out in the order added, updated, deleted, each only if non-empty.
            // Example: ADD x (uncached) and DELETE y (cached) create and cache x, remove y, then
            // call onTodosAdded([x]) and onTodosDeleted([y]).
            if (listener != null) {
                if (addedArray != null && !addedArray.isEmpty()) {
                    listener.onTodosAdded(addedArray);
                }
                if (updatedArray != null && !updatedArray.isEmpty()) {
                    listener.onTodosUpdated(updatedArray);
                }
                if (deletedArray != null && !deletedArray.isEmpty()) {
                    listener.onTodosDeleted(deletedArray);
                }
            }
        }
    }

    /**
     * Does nothing when no subscription is active; otherwise it unregisters and clears the id, so
     * a repeated call is a no-op.
     */
    private void cancelSubscription() {
        if (!StringUtils.isEmpty((CharSequence) subscriptionId)) {
            client.unregisterListener(subscriptionId);
            subscriptionId = null;
        }
    }
}

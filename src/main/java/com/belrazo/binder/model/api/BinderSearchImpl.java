/*
 * Searches binders, contacts, teams and org members for a keyword and reports results through
 * Callbacks.AsyncCallback. Binder search is a paged SEARCH_BOARD request scoped to the client's
 * user id, and each hit becomes a Board cached by id, so repeated searches return the same
 * instance for the same binder. Entity and team search instead fetch a whole collection from
 * another interactor and filter it locally with containsKeyword, a case-insensitive substring
 * test. Member search is handed whole to the org unit service.
 */
package com.belrazo.binder.model.api;

import android.text.TextUtils;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Participant;
import com.belrazo.binder.model.entity.SimpleEntity;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BinderSearchImpl implements FeedQueryRepository {

    private final static String TAG = BinderSearchImpl.class.getSimpleName();
    private IsdkClient sdk;
    /**
     * Boards from earlier searches, keyed by item id and kept for the life of this object.
     */
    private Map<String, Board> userBinders;

    public BinderSearchImpl() {
        sdk = ClientProvider.getInstance();
        userBinders = new HashMap<>();
    }

    @Override
    public void searchBinders(String keyword, int from, int size, final com.belrazo.binder.model.api.Callbacks.AsyncCallback<List<Board>> callback) {
        ApiRequest req = new ApiRequest("SEARCH_BOARD");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);

        // The request's object id is the client's user id, so the search runs against that user's
        // binders.
        String userId = sdk.getUserId();
        req.setObjectId(userId);

        req.addParam("keyword", keyword);
        // from and size go to the server unchanged as from_index and size, so paging is done by
        // the caller.
        req.addParam("from_index", from);
        req.addParam("size", size);
        Log.i(TAG, "searchBinders(), req={}", req);

        sdk.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String request) {
                handleSearchResponse(response, callback);
            }
        });
    }

    @Override
    public void searchEntities(final String keyword, final Callbacks.AsyncCallback<List<SimpleEntity>> callback) {
        // A new contacts interactor is created and initialized for each call, and its subscribe
        // result is filtered here. An empty or null keyword makes containsKeyword false for every
        // field, so the result is an empty list.
        UserContactsInteractor interactor = new UserContactsInteractorImpl();
        interactor.init(sdk, null);
        interactor.subscribe(new Callbacks.Callback() {
            @Override
            public void onCompleted(Object response) {
                filterResults((Collection<SimpleEntity>) response);
            }

            public void filterResults(Collection<SimpleEntity> response) {
                List<SimpleEntity> result = new ArrayList<>();
                if (response != null) {
                    for (SimpleEntity entity : response) {
                        // An entity is kept when the keyword is a case-insensitive substring of
                        // any of these fields; keyword "ann" matches display name "Joanna".
                        if (containsKeyword(entity.getName(), keyword) ||
                                containsKeyword(entity.getDisplayName(), keyword) ||
                                containsKeyword(entity.getEmail(), keyword) ||
                                containsKeyword(entity.getFirstName(), keyword) ||
                                containsKeyword(entity.getLastName(), keyword) ||
                                containsKeyword(entity.getPhoneNumber(), keyword) ||
                                containsKeyword(entity.getTitle(), keyword)) {
                            result.add(entity);
                        }
                    }
                }

                if (callback != null) {
                    callback.onCompleted(result);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void searchTeams(final String keyword, final Callbacks.AsyncCallback<List<Group>> callback) {
        BinderService2 interactor = new UserTeamsInteractorImpl();
        interactor.fetchGroups(new Callbacks.Callback() {
            @Override
            public void onCompleted(Object response) {
                filterResults((Collection<Group>) response);
            }

            public void filterResults(Collection<Group> response) {
                List<Group> result = new ArrayList<>();
                if (response != null) {
                    for (Group group : response) {
                        // Only groups whose type is 10 are kept, and only when their name contains
                        // the keyword.
                        if (group.getType() == 10 && containsKeyword(group.getName(), keyword)) {
                            result.add(group);
                        }
                    }
                }

                if (callback != null) {
                    callback.onCompleted(result);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void searchContacts(String keyword, Callbacks.AsyncCallback<List<Participant>> callback) {
        // The callback is handed straight through, so results and errors come from
        // searchGroupMembers unchanged.
        OrgUnitService interactor = new OrgUnitServiceImpl();
        interactor.searchGroupMembers(null, keyword, 0, 200, callback);
    }

    /**
     * A non-success code goes to onError. Success with no data or no "boards" list gives an empty
     * list rather than an error.
     */
    private void handleSearchResponse(ApiResponse response, Callbacks.AsyncCallback<List<Board>> callback) {
        ApiResponse.ResponseCode code = response.getCode();
        if (code == ApiResponse.ResponseCode.SUCCESS) {
            List<Board> result = new ArrayList<>();
            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> binders = data.getList("boards");
                if (binders != null) {
                    for (JsonWrapper boardData : binders) {
                        String id = boardData.getString("id");
                        Board userBinder = userBinders.get(id);
                        // A Board is created only for an id not seen before; its item id and user
                        // object id are set once, at creation.
                        if (userBinder == null) {
                            userBinder = new Board();
                            userBinder.setItemId(id);
                            userBinder.setObjectId(sdk.getUserId());
                            userBinders.put(id, userBinder);
                        }
                        result.add(userBinder);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(result);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    //is keyword is substring of source?
    private boolean containsKeyword(final String src, String keyword) {
        boolean found = false;
        // TextUtils.isEmpty is true for null and "", so either a missing source or a missing
        // keyword gives false.
        if (!TextUtils.isEmpty(src) && !TextUtils.isEmpty(keyword)) {
            // Both sides are lowercased before indexOf; "Report" with keyword "PORT" gives index
            // 2, so the result is true.
            String lowerCaseSrcString = src.toLowerCase();
            int idx = lowerCaseSrcString.indexOf(keyword.toLowerCase());
            if (idx != -1) {
                found = true;
            }
        }
        return found;
    }

}

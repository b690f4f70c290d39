package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.ApiResponse.ResponseCode;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SearchServiceImpl implements SearchService {
    private static final String logTag = SearchServiceImpl.class.getSimpleName();

    /**
     * Obtained once per instance from ClientProvider, and every request of this service goes
     * through it.
     */
    private IsdkClient client = ClientProvider.getInstance();

    @Override
    public <T extends EntityBase> void searchBinder(String searchKey, T binderObject, SearchCallback cb) {
        // Default window: results start at index 0 and number at most 100, sent as from_index and
        // size.
        searchBinder(searchKey, binderObject, 0, 100, cb);
    }

    public <T extends EntityBase> void searchBinder(String searchKey, T binderObject, int offset, int limit, SearchCallback cb) {
        String binderId = null;
        // Board exposes its id through getBoardId while Board2 uses the generic object id, so
        // binderId stays null for any other EntityBase subtype.
        if (binderObject instanceof Board) {
            binderId = ((Board) binderObject).getBoardId();
        } else if (binderObject instanceof Board2) {
            binderId = binderObject.getObjectId();
        }

        // Without an id no request is sent and cb is never called, so the caller receives neither
        // results nor an error.
        if (StringUtils.isEmpty((CharSequence) binderId)) {
            Log.w(logTag, "search(), no object!");
            return;
        }
        // A final copy lets the anonymous callback capture the id and stamp it on every result
        // entity.
        final String M_binderId = binderId;

        ApiRequest req = new ApiRequest("SEARCH_BOARD_CONTENT");
        // Every call uses a new random request id, so two searches never share one.
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(M_binderId);
        req.addParam("keyword", searchKey);
        req.addParam("from_index", offset);
        req.addParam("size", limit);

        Log.i(logTag, "search(), req={}", req);
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse rc, String requestId) {
                ResponseCode code = rc.getCode();
                if (code == ResponseCode.SUCCESS) {
                    // All four lists are created up front, so on success cb receives non-null
                    // lists, each empty where the data or its section is missing.
                    List<Feed> feedResults = new ArrayList<Feed>();
                    List<Page> pageResults = new ArrayList<Page>();
                    List<TodoItem2> todoResults = new ArrayList<TodoItem2>();
                    List<BinderFile> filesResults = new ArrayList<BinderFile>();

                    JsonWrapper data = rc.getData();
                    if (data != null) {

                        // Each section is read on its own, and a missing key skips only that kind.
                        // Example: data holding two feed ids and no "pages" key yields two Feeds
                        // and an empty page list.
                        List<JsonWrapper> feeds = data.getList("feeds");
                        if (feeds != null) {
                            for (JsonWrapper o : feeds) {
                                String fid = o.getString("id");
                                Feed f = new Feed();
                                f.setItemId(fid);
                                f.setObjectId(M_binderId);

                                feedResults.add(f);
                            }
                        }

                        List<JsonWrapper> pages = data.getList("pages");
                        if (pages != null) {
                            for (JsonWrapper o : pages) {
                                String pid = o.getString("id");
                                Page f = new Page();
                                f.setItemId(pid);
                                f.setObjectId(M_binderId);

                                pageResults.add(f);
                            }
                        }

                        List<JsonWrapper> files = data.getList("files");
                        if (files != null) {
                            for (JsonWrapper o : files) {
                                String fid = o.getString("id");
                                BinderFile f = new BinderFile();
                                f.setItemId(fid);
                                f.setObjectId(M_binderId);

                                filesResults.add(f);
                            }
                        }

                        List<JsonWrapper> todos = data.getList("todos");
                        if (todos != null) {
                            for (JsonWrapper o : todos) {
                                String tid = o.getString("id");
                                TodoItem2 t = new TodoItem2();
                                t.setItemId(tid);
                                t.setObjectId(M_binderId);

                                todoResults.add(t);
                            }
                        }
                    }
                    if (cb != null) {
                        // Echoes searchKey so the receiver can match the results to the query that
                        // produced them.
                        cb.onSearchResults(feedResults, pageResults, filesResults, todoResults, searchKey);
                    }
                } else {
                    // Any non-success code goes to onSearchError with the server's error code and
                    // message.
                    if (cb != null)
                        cb.onSearchError(rc.getErrorCode(), rc.getErrorMessage());
                }
            }
        });
    }
}

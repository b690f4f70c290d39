/*
 * Declares board operations whose results arrive through Callbacks.AsyncCallback, most with a Void
 * result; only fetchBoardData delivers data, as a JsonWrapper, and isInitialized is the one
 * synchronous query.
 */
package com.belrazo.binder.model.api;

import com.belrazo.isdk.protocol.JsonWrapper;

public interface BoardApi extends Callbacks {

    void createBoard(String type, String name, String extId, String des, AsyncCallback<Void> callback);

    void createBoardWithOwner(String type, String name, String extId, String des, String extUId, String uid, AsyncCallback<Void> callback);

    void removeBoard(String id, AsyncCallback<Void> callback);

    void archiveBoard(String id, AsyncCallback<Void> callback);

    void fetchBoardData(AsyncCallback<JsonWrapper> callback);

    void renameBoard(String id, String name, AsyncCallback<Void> callback);

    void updateBoardSettings(String json, String id, AsyncCallback<Void> callback);

    void updateBoardOwner(String uid, String id, AsyncCallback<Void> callback);

    boolean isInitialized();
}

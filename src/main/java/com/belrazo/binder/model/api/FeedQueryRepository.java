package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Participant;
import com.belrazo.binder.model.entity.SimpleEntity;

import java.util.List;

public interface FeedQueryRepository extends Callbacks{
    /**
     * Of these lookups, only fetchBoards pages its results, by offset and limit. The others return
     * every match for the query.
     */
    void fetchBoards(String query, int offset, int limit, Callback<List<Board>> callback);
    void fetchSimpleEntities(String query, Callback<List<SimpleEntity>> callback);

    void fetchGroups(String query, Callback<List<Group>> callback);

    void fetchParticipants(String query, Callback<List<Participant>> callback);
}

package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Participant;
import com.belrazo.binder.model.entity.SimpleEntity;

import java.util.List;

public interface FeedQueryRepository extends Callbacks{
    /**
     * Of these lookups, only searchBinders pages its results, by from and size. The others return
     * every match for the query.
     */
    void searchBinders(String keyword, int from, int size, AsyncCallback<List<Board>> callback);
    void searchEntities(String keyword, AsyncCallback<List<SimpleEntity>> callback);

    void searchTeams(String keyword, AsyncCallback<List<Group>> callback);

    void searchContacts(String keyword, AsyncCallback<List<Participant>> callback);
}

/*
 * Finds a Board by id, checking an in-memory map first and otherwise asking BinderApi to fetch it.
 * The fetched value passes from the callback through an AtomicReference and is read as soon as
 * fetchBinder returns. Only non-null results are stored, and the error callback does nothing, so
 * the result stays null and nothing is cached.
 */
package com.belrazo.binder.ui.highlights;

import com.belrazo.binder.model.api.BinderApi;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.util.UrlUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class BinderCacheImpl implements BinderCache {

    private BinderApi repository = new BinderApiImpl();

    private Map<String, Board> binderCache = new HashMap<>();

    @Override
    public Board findBinder(String id) {
        Board result = null;
        // Ids that UrlUtils.isEmpty reports as empty return null without any lookup.
        if (!UrlUtils.isEmpty(id)) {
            result = binderCache.get(id);
            if (result == null && repository != null) {
                AtomicReference<Board> binder = new AtomicReference<>();
                repository.fetchBinder(id, new Callbacks.AsyncCallback<Board>() {
                    @Override
                    public void onCompleted(Board response) {
                        setResult(response);
                    }

                    public void setResult(Board response) {
                        binder.set(response);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {

                    }
                });
                result = binder.get();
                // Null results are not cached, so a later call for the same id tries the fetch
                // again.
                if (result != null) {
                    binderCache.put(id, result);
                }
            }
        }
        return result;
    }

    @Override
    public void clearCache() {
        // After clearing, every lookup goes back to the fetch path.
        binderCache.clear();
    }
}

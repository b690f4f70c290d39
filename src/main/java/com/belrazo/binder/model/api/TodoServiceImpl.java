/*
 * Gathers the to-do items assigned to the current user from every binder the binder store returns.
 * reset creates the BinderApiImpl store, and fetchTodos reads it, so reset must run before the
 * first fetch. The fetch copies the binders, sorts them newest first, skips null binders and those
 * with status 10, and appends each remaining binder's assign-to-me to-dos in that order. The
 * combined list goes to onCompleted, and a store error goes to onError unchanged.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.ThumbnailItem;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.TodoItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TodoServiceImpl implements TodoService
{
    private static final String TAG = TodoServiceImpl.class.getSimpleName();

    /**
     * Stays null until reset runs; each later reset replaces it with a new store.
     */
    private BinderApi binderStore;

    // newest binders first
    private Comparator<Board> timeComparator = new Comparator<Board>()
    {
        @Override
        public int compare(Board arg0, Board arg1)
        {
            return compareBinders(arg0, arg1);
        }

        public int compareBinders(Board arg1, Board arg2)
        {
            long ltime = getSortTime(arg1);
            long rtime = getSortTime(arg2);
            // Sorts by descending time. For example, times 200 and 100 give -1, so the binder at
            // 200 comes first, and equal times give 0, which keeps their original order because
            // Collections.sort is stable.
            return ltime == rtime ? 0 : (ltime > rtime ? -1 : 1);
        }
    };
    
    @Override
    public void reset()
    {
        binderStore = new BinderApiImpl();
    }

    @Override
    public void fetchTodos(final AsyncCallback<List<TodoItem>> callback)
    {
        binderStore.retrieveBinders(true, new Callback() {
            @Override
            public void onCompleted(Object response) {
                // The store's callback is untyped, so the response is cast to a Collection of
                // Board here.
                handleBinders((Collection)response);
            }

            public void handleBinders(Collection<Board> response)
            {
                // A null response still produces an empty list and a call to onCompleted, never an
                // error.
                List<TodoItem> todoList = new ArrayList<TodoItem>();
                if (response != null)
                {
                    // The binders are sorted in a copy, so the collection handed over by the store
                    // is left unchanged.
                    List<Board> binderList = new ArrayList<Board>(response);
                    Collections.sort(binderList, timeComparator);

                    for (Board userBinder : binderList)
                    {
                        if (userBinder != null){
                            // Binders with status 10 add no to-dos.
                            if (userBinder.getStatus() != 10)
                            {
                                ThumbnailItem innerBinder = userBinder.getBinder();
                                if (innerBinder != null)
                                {
                                    List<TodoItem> myTodoList = innerBinder.getAssignToMeTodos();
                                    if (myTodoList != null && !myTodoList.isEmpty())
                                    {
                                        todoList.addAll(myTodoList);
                                    }
                                }
                            }
                        }
                    }
                }
                if (callback != null){ callback.onCompleted(todoList);}
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null){ callback.onError(errorCode, message); }
            }
        });
    }

    // falls back to the inner binder's time when no feed timestamp is set
    private long getSortTime(Board binder)
    {
        // A null binder counts as time 0, which sorts it after every binder with a positive time.
        if (binder == null)
        {
            return 0;
        }
        long timestamp = binder.getLastFeedTimestamp();
        // Any timestamp of 0 or less falls back to the inner binder's thumbnail time. For example,
        // a feed timestamp of 0 with a thumbnail time of 150 sorts as 150.
        if ( timestamp <= 0 && binder.getBinder() != null)
        {
            timestamp = binder.getBinder().getThumbnailTime();
        }
        return timestamp;
    }
}

/*
 * Feeds hand-built push responses straight into FavoriteFeedManager and MentionFeedFetcher and
 * records which listener methods fire. This checks how ids and the order of operations decide each
 * call: unknown ids are dropped, and repeats collapse. It also checks that two requests which
 * cannot be sent answer synchronously, one with an error and one with a refusal. Finally it drives
 * BinderApiImpl's timeline through create, rename and delete using the shared server. push builds
 * the response shape the managers read, and binder supplies a Board2 carrying nothing but an
 * object id.
 */
package com.belrazo.binder.model.api;

import static com.belrazo.binder.TestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.protocol.ApiResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How the model's list managers turn pushed ADD/UPDATE/DELETE changes into listener calls (the
 * timeline's through the server stand-in), and the early answers of requests that cannot be sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListChangeRulesTest {

    /**
     * Arguments are read in id/operation pairs. For example, push("favorites", "f1", "ADD") gives
     * data {favorites=[{id=f1, operation=ADD}]}. An odd count throws
     * ArrayIndexOutOfBoundsException at i + 1.
     */
    private static ApiResponse push(String list, String... idsAndOperations) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = 0; i < idsAndOperations.length; i += 2) {
            Map<String, Object> item = new HashMap<>();
            item.put("id", idsAndOperations[i]);
            item.put("operation", idsAndOperations[i + 1]);
            items.add(item);
        }
        Map<String, Object> data = new HashMap<>();
        data.put(list, items);
        return new ApiResponse(ApiResponse.ResponseCode.SUCCESS, 0, null, data, false);
    }

    /**
     * A Board2 with only its object id set, enough to key subscriptions and to reach
     * BinderManager's early answer.
     */
    private static Board2 binder(String id) {
        Board2 binder = new Board2();
        binder.setObjectId(id);
        return binder;
    }

    /**
     * Keeps each kind of callback in its own list, so tests can compare feed instances across
     * adds, updates and deletes.
     */
    static class FavoritesListener implements FolderService.ChangeListener {
        final List<Feed> added = new ArrayList<>();
        final List<Feed> updated = new ArrayList<>();
        final List<Feed> deleted = new ArrayList<>();

        @Override
        public void onFeedsAdded(List<Feed> items) {
            added.addAll(items);
        }

        @Override
        public void onFeedsUpdated(List<Feed> items) {
            updated.addAll(items);
        }

        @Override
        public void onFeedsDeleted(List<Feed> items) {
            deleted.addAll(items);
        }
    }

    /**
     * Logs each call as one ordered trace of verb plus id. Only item 0 is read, so each call must
     * carry at least one feed; an empty list would throw.
     */
    static class MentionsListener implements MemberService.MemberListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onItemsLoaded(List<Feed> items) {
            calls.add("loaded " + items.get(0).getItemId());
        }

        @Override
        public void onItemsUpdated(List<Feed> items) {
            calls.add("updated " + items.get(0).getItemId());
        }

        @Override
        public void onItemsRemoved(List<Feed> items) {
            calls.add("removed " + items.get(0).getItemId());
        }
    }

    @Test
    public void favoritesPushesKeepOneFeedPerIdAndDropUnknownIds() {
        FavoriteFeedManager favorites = new FavoriteFeedManager();
        FavoritesListener listener = new FavoritesListener();
        // Feeds built from this subscription carry the subscribed binder's object id, as the B1
        // check below shows.
        favorites.subscribeChanges(binder("B1"), listener);

        // Two ADDs of new ids produce two added feeds.
        favorites.handleFeedsEvent(push("favorites", "f1", "ADD", "f2", "ADD"));
        assertEquals(2, listener.added.size());
        assertEquals("B1", listener.added.get(0).getObjectId());

        // f1 is known, so its update reuses the feed added earlier (assertSame). f9 was never
        // added, so it is dropped and only one update arrives.
        favorites.handleFeedsEvent(push("favorites", "f1", "UPDATE", "f9", "UPDATE"));
        assertEquals(1, listener.updated.size());
        assertSame(listener.added.get(0), listener.updated.get(0));

        // After f2's first DELETE it is unknown. The UPDATE that follows is dropped and the repeat
        // DELETE finds nothing, so f2 is deleted once and the update count stays at 1.
        favorites.handleFeedsEvent(push("favorites", "f2", "DELETE", "f2", "UPDATE", "f2", "DELETE"));
        assertEquals(Arrays.asList(listener.added.get(1)), listener.deleted);
        assertEquals(1, listener.updated.size());
    }

    @Test
    public void mentionPushesReachTheMemberListenerInOrder() {
        MentionFeedFetcher mentions = new MentionFeedFetcher();
        MentionsListener listener = new MentionsListener();
        mentions.addListener(binder("B2"), listener);

        // The DELETE of m1 before any ADD causes no call. ADD then maps to onItemsLoaded and
        // UPDATE to onItemsUpdated, in push order.
        mentions.handleFeedsEvent(push("mentionmes", "m1", "DELETE", "m1", "ADD", "m1", "UPDATE"));
        assertEquals(Arrays.asList("loaded m1", "updated m1"), listener.calls);

        // Now that m1 is known, a DELETE reaches onItemsRemoved as the third entry.
        mentions.handleFeedsEvent(push("mentionmes", "m1", "DELETE"));
        assertEquals("removed m1", listener.calls.get(2));
    }

    @Test
    public void requestsThatCannotBeSentAnswerAtOnce() {
        // A one-element array, so the anonymous callback can write the code back.
        final int[] error = {0};
        // The assertion follows with no waiting, so the error has to be delivered synchronously
        // inside this call.
        new BinderManager(binder("B3")).fetchOwnerCap(new Callbacks.Callback<Map<String, Object>>() {
            @Override
            public void onCompleted(Map<String, Object> response) {
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                error[0] = errorCode;
            }
        });
        // A binder without an owner has no org group whose caps could be read.
        assertEquals(404, error[0]);

        // Slot 0 records that onResult ran. Slot 1 starts true, so reading false proves the
        // callback set it rather than leaving it untouched. The guard keeps only the first answer.
        final boolean[] answered = {false, true};
        // An empty InviteesVO is refused at once: allowed is false and no outsiders are returned.
        new BinderApiImpl().checkExternalMembers(new InviteesVO(), new BinderApi.ExternalMembersCallback() {
            @Override
            public void onResult(boolean allowed, InviteesVO outsiders) {
                if (!answered[0]) {
                    answered[0] = true;
                    answered[1] = allowed;
                    assertNull(outsiders);
                }
            }
        });
        assertTrue(answered[0]);
        assertFalse(answered[1]);
    }

    @Test
    public void timelinePushesAddedRenamedAndRemovedConversations() {
        // The timeline belongs to the signed-up user, who has no conversations yet.
        signUp("u");
        BinderApiImpl timeline = new BinderApiImpl();
        final List<Board> added = new ArrayList<>();
        final List<Board> updated = new ArrayList<>();
        final List<Board> deleted = new ArrayList<>();
        // The listener is set before subscribe, so every later push reaches it.
        timeline.setListener(new BinderApi.BinderListener() {
            @Override
            public void onBindersAdded(List<Board> binders) {
                added.addAll(binders);
            }

            @Override
            public void onBindersUpdated(List<Board> binders) {
                updated.addAll(binders);
            }

            @Override
            public void onBindersDeleted(List<Board> binders) {
                deleted.addAll(binders);
            }
        });
        Answer<Collection<Board>> first = new Answer<>();
        // A new user's timeline answers with an empty collection.
        timeline.subscribe(false, first);
        assertTrue(first.get().isEmpty());

        Answer<Board> created = new Answer<>();
        // Creating a binder pushes one ADD whose Board has the same item id as the Board returned
        // to the caller.
        timeline.createBinder("Trip", created);
        Board board = created.get();
        assertEquals(1, added.size());
        assertEquals(board.getItemId(), added.get(0).getItemId());

        Answer<Void> renamed = new Answer<>();
        // The rename goes through a separate BinderManager on the board's binder. It still reaches
        // the timeline listener as an update carrying the new name.
        new BinderManager(board.getBinder()).renameBinder("Holiday", renamed);
        renamed.get();
        assertEquals(1, updated.size());
        assertEquals("Holiday", updated.get(0).getName());

        Answer<Void> removed = new Answer<>();
        // Deleting or leaving pushes a DELETE for the same item id. Afterwards the returned
        // board's name is null, and the collection from the first answer is empty.
        timeline.deleteOrLeaveBinder(board, removed);
        removed.get();
        assertEquals(board.getItemId(), deleted.get(0).getItemId());
        assertNull(board.getName());
        assertTrue(first.value.isEmpty());
        // Unsubscribing at the end stops further timeline pushes for this listener.
        timeline.unsubscribe();
    }
}

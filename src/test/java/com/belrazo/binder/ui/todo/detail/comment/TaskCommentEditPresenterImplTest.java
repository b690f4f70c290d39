/*
 * Tests TaskCommentEditPresenterImpl with no server: createNoteUpdater is overridden to return a
 * dynamic BinderModel proxy that captures the callback given to updateNote and records whether
 * release was called. Each test calls updateNote, then fails or completes the captured callback by
 * hand, so the order of view calls is fully under the test's control.
 */
package com.belrazo.binder.ui.todo.detail.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.belrazo.binder.model.api.BinderModel;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.TodoItem2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Saving a task note: the editor closes only on success, and a detached view gets no calls. */
@RunWith(RobolectricTestRunner.class)
public class TaskCommentEditPresenterImplTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * Set only when the presenter calls updateNote on the proxy; null before that.
     */
    private Callbacks.AsyncCallback<Void> pending;
    private boolean updaterReleased;

    private final TaskCommentEditView view = new TaskCommentEditView() {
        @Override
        public void close() {
            calls.add("close");
        }

        @Override
        public void showProgress() {
            calls.add("showProgress");
        }

        @Override
        public void hideProgress() {
            calls.add("hideProgress");
        }

        @Override
        public void showError(String message) {
            calls.add("error:" + message);
        }
    };

    private TaskCommentEditPresenterImpl presenter;

    @SuppressWarnings("unchecked")
    @Before
    public void setUp() {
        // The handler takes args[1] of updateNote as the callback, flags release, and returns null
        // for every method.
        final BinderModel updater = (BinderModel) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BinderModel.class}, (proxy, method, args) -> {
                    if (method.getName().equals("updateNote")) {
                        pending = (Callbacks.AsyncCallback<Void>) args[1];
                    } else if (method.getName().equals("release")) {
                        updaterReleased = true;
                    }
                    return null;
                });
        // The anonymous subclass swaps in the proxy through the package-visible factory method,
        // which the test can reach from the same package.
        presenter = new TaskCommentEditPresenterImpl() {
            @Override
            BinderModel createNoteUpdater() {
                return updater;
            }
        };
        presenter.initialize(new TodoItem2());
        presenter.attachView(view);
    }

    @Test
    public void failedSaveShowsTheServerMessageAndKeepsTheEditorOpen() {
        presenter.updateNote("note");
        // The callback is captured without idling, so updateNote reaches the model synchronously.
        assertNotNull(pending);
        pending.onError(403, "No permission");
        // The progress is hidden before the error, and no close follows, so the editor stays open.
        assertEquals(java.util.Arrays.asList("showProgress", "hideProgress", "error:No permission"), calls);
    }

    @Test
    public void savedNoteClosesTheEditor() {
        presenter.updateNote("note");
        pending.onCompleted(null);
        // On success close comes after hideProgress.
        assertEquals(java.util.Arrays.asList("showProgress", "hideProgress", "close"), calls);
    }

    @Test
    public void answerAfterReleaseReachesNoView() {
        presenter.updateNote("note");
        // Releasing the presenter also releases the updater it created.
        presenter.release();
        assertEquals(true, updaterReleased);
        pending.onError(500, "late");
        pending.onCompleted(null);
        // Only the showProgress from before the release is logged, so neither late answer reaches
        // the detached view.
        assertEquals(java.util.Arrays.asList("showProgress"), calls);
    }
}

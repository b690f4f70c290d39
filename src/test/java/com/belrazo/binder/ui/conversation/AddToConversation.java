/*
 * Wraps an opened conversation for the add-file tests. It keeps the conversation's Board, the
 * screen showing it and that screen's BinderFragment, and calls the fragment's add-file entry
 * point as the chat panel would. The first open overload signs up a new user and creates the
 * conversation; the second reuses the signed-in user and opens the conversation from the timeline
 * after starting the app. add looks for the started activity first on the screen and then on the
 * application, and fileNames reads the board's files back.
 */
package com.belrazo.binder.ui.conversation;

import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.openConversation;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.TestSupport;
import com.belrazo.binder.model.entity.Board;

import java.util.List;

/**
 * For the tests of the add-file actions: a conversation opened from the timeline, the chat's
 * add-file panel actions, and the files the server then holds.
 */
public class AddToConversation {
    public final Board board;
    public final Activity screen;
    public final BinderFragment fragment;

    private AddToConversation(Board board, Activity screen) {
        this.board = board;
        this.screen = screen;
        this.fragment = fragment(screen, BinderFragment.class);
        // The constructor fails at once if the screen holds no BinderFragment, so tap never calls
        // into a null fragment.
        assertNotNull(fragment);
    }

    /** A new user's conversation of that name, opened. */
    public static AddToConversation open(String name) throws Exception {
        signUp("add");
        return open(createConversation(name));
    }

    /** A conversation of the signed-in user, opened from the timeline. */
    public static AddToConversation open(Board board) throws Exception {
        return new AddToConversation(board, openConversation(startApp(), board.getName()));
    }

    /** Taps an action of the chat's add-file panel. */
    public void tap(int actionId) {
        Bundle extras = new Bundle();
        // REQUEST_FROM set to CHAT marks the request as coming from the chat panel; the second
        // argument of onAddFile is passed as null.
        extras.putString("REQUEST_FROM", "CHAT");
        fragment.onAddFile(actionId, null, extras);
        // idle(0) runs queued main-looper work, so any activity the action starts is recorded
        // before callers look for it.
        idle(0);
    }

    /** Taps an action of the add-file panel; returns the intent of the activity it starts, by class. */
    public Intent add(int actionId, Class<?> started) {
        tap(actionId);
        // The screen is searched first, then the application, which the null entry stands for.
        // Each while loop drains every started intent, so non-matching intents are consumed along
        // the way.
        for (Activity from : new Activity[]{screen, null}) {
            Intent intent;
            while ((intent = from != null ? shadowOf(from).getNextStartedActivity()
                    : shadowOf(screen.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(started.getName())) {
                    return intent;
                }
            }
        }
        // Fails when neither source started an activity of the requested class.
        throw new AssertionError("not started: " + started.getSimpleName());
    }

    public List<String> fileNames() {
        // Reads the file names for this wrapper's board through TestSupport, each time it is
        // called.
        return TestSupport.fileNames(board);
    }
}

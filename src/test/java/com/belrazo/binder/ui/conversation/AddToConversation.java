package com.belrazo.binder.ui.conversation;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.belrazo.binder.StartTest;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.FileFolderManager;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;

import java.util.ArrayList;
import java.util.List;

/**
 * For the tests of the add-file actions: a signed-up user's conversation opened from the
 * timeline, the chat's add-file panel actions, and the files the server then holds.
 */
public class AddToConversation {
    public Board board;
    public Activity screen;
    public BinderFragment fragment;

    public static AddToConversation open(String name) throws Exception {
        AddToConversation c = new AddToConversation();
        StartTest.signUpThroughServer("add" + System.nanoTime() + "@example.com", "secret123");
        c.board = StartTest.createConversation(name);
        Activity main = StartTest.startApp();
        StartTest.conversations(main).performItemClick(null, 0, 0);
        StartTest.idle(0);
        c.screen = StartTest.next(main, BinderActivity.class);
        StartTest.idle(1000);
        c.fragment = StartTest.fragment(((FragmentActivity) c.screen).getSupportFragmentManager(), BinderFragment.class);
        assertNotNull(c.fragment);
        return c;
    }

    /** Taps an action of the chat's add-file panel; returns the activity it starts, by class. */
    public Intent add(int actionId, Class<?> started) {
        Bundle extras = new Bundle();
        extras.putString("REQUEST_FROM", "CHAT");
        fragment.onAddFile(actionId, null, extras);
        StartTest.idle(0);
        for (Activity from : new Activity[]{screen, null}) {
            Intent intent;
            while ((intent = from != null ? shadowOf(from).getNextStartedActivity()
                    : shadowOf(screen.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(started.getName())) {
                    return intent;
                }
            }
        }
        throw new AssertionError("not started: " + started.getSimpleName());
    }

    /** Lets background work (uploads, fetches) finish and its answers arrive. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(20);
            StartTest.idle(100);
        }
    }

    /** The names of the files at the top of the conversation, as the server holds them. */
    public List<String> fileNames() {
        FileFolderManager files = new FileFolderManager();
        files.init(board.getBinder(), null, null);
        final List<String> names = new ArrayList<>();
        files.subscribeFolder(null, new Callbacks.Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> list) {
                for (BinderFile f : list) {
                    names.add(f.getFileName());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                throw new AssertionError("files: " + errorCode);
            }
        });
        StartTest.idle(100);
        files.clear();
        return names;
    }
}

/*
 * Two entry points capture screens rather than check behaviour. The JUnit method opens the
 * loopback HTTP server for the whole run and hands a directory to the private `show`. That method
 * drives the app through TestSupport: first the launcher path to the login screen, then an account
 * made through the API side, then a login on that same login screen. Each step writes the window
 * to an image and text pair via `save`. The Robolectric config fixes a 360×740 dp xhdpi screen, so
 * the images come out the same size on every run.
 */
package com.belrazo.binder;

import android.app.Activity;

import com.belrazo.binder.ui.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the program as Android does (the application from the manifest, then the launcher
 * activity and what it opens) and writes the first screen the user sees, the login screen, to
 * target/start-screen.png (its views with their place and size, and any faults, to
 * target/start-screen.txt); then a user signed up through the server stand-in logs in there, and
 * the conversation list is written to
 * target/start-conversations.png and .txt. The server's HTTP side (the version check) is served on
 * this machine's loopback (ServerHttpSide), where the setting belrazo.server points the app. Not a
 * test: run it with -Dtest=ShowStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class ShowStart {

    @Test
    public void show() throws Exception {
        // The try-with-resources sets belrazo.server before the app starts. It also restores the
        // earlier setting even when a step throws.
        try (ServerHttpSide server = new ServerHttpSide()) {
            show(new File("target"));
        }
    }

    private static void show(File dir) throws Exception {
        // The login screen is saved before any account exists, so the image is what a first-time
        // user sees.
        Activity login = TestSupport.startApp();
        save(login, new File(dir, "start-screen"));

        // a user signed up through the server stand-in logs in on that screen
        String email = TestSupport.signUp("ann");
        // The conversation is made while the new account is signed in, so the list saved later is
        // not empty.
        TestSupport.createConversation("First conversation");
        // Signing out again makes the login form, not the API, the path that reaches the
        // conversation list.
        TestSupport.signOut();
        // The form is opened on the login activity captured at the start; no new launch happens in
        // between.
        TestSupport.logIn(TestSupport.loginForm(login), email, TestSupport.PASSWORD);
        // `next` picks MainActivity out of the intents the login activity started after the
        // accepted login.
        Activity main = TestSupport.next(login, MainActivity.class);
        // Advancing the main looper by 1000 ms lets the list's posted loading run before the
        // picture is taken.
        TestSupport.idle(1000);
        save(main, new File(dir, "start-conversations"));
    }

    private static void save(Activity activity, File file) throws Exception {
        // The decor view is the window's root, so the capture includes everything the activity
        // draws.
        Screens.save(activity.getWindow().getDecorView(), file);
        System.out.println(activity.getClass().getSimpleName() + " written to " + file.getAbsolutePath() + ".png and .txt");
    }
}

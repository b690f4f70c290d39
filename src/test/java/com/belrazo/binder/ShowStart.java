package com.belrazo.binder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.ui.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * Starts the program as Android does (the application from the manifest, then the launcher
 * activity and what it opens) and writes the first screen the user sees, the login screen, to
 * target/start-screen.png (its view tree to target/start-screen.txt); then a user signed up
 * through the server stand-in logs in there, and the conversation list is written to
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
        try (ServerHttpSide server = new ServerHttpSide()) {
            show(new File("target"));
        }
    }

    private static void show(File dir) throws Exception {
        Activity login = TestSupport.startApp();
        save(login, new File(dir, "start-screen"));

        // a user signed up through the server stand-in logs in on that screen
        String email = TestSupport.signUp("ann");
        TestSupport.createConversation("First conversation");
        TestSupport.signOut();
        TestSupport.logIn(TestSupport.loginForm(login), email, TestSupport.PASSWORD);
        Activity main = TestSupport.next(login, MainActivity.class);
        TestSupport.idle(1000);
        save(main, new File(dir, "start-conversations"));
    }

    /** Writes the activity's screen to file.png and its view tree to file.txt. */
    private static void save(Activity activity, File file) throws Exception {
        file.getParentFile().mkdirs();
        View root = activity.getWindow().getDecorView();
        try (PrintWriter out = new PrintWriter(file.getPath() + ".txt", "UTF-8")) {
            out.println(activity.getClass().getName());
            write(out, root, "");
        }
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream png = new FileOutputStream(file.getPath() + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println(activity.getClass().getSimpleName() + " written to " + file.getAbsolutePath() + ".png and .txt");
    }

    private static void write(PrintWriter out, View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? " #" + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                write(out, ((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

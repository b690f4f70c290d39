/*
 * Serves screen tests in two ways. tap settles the layout by drawing, checks that the view is
 * shown and inside the window, then sends a real down and up at its middle through the root view.
 * Its waits let lists react as on a device, and it asserts that the touch pressed the view, an
 * ancestor or a descendant. faults draws the window once into a bitmap and walks the visible
 * views, testing each clickable leaf, text or image for size, place, cover, background and visible
 * text. save writes the same tree, its faults and the picture to files.
 */
package com.belrazo.binder;

import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen as a user meets it: controls tapped with real touches at their middle, and the faults
 * that keep a user from a control or its text (0 px, off the window, covered by another view, a
 * blank button, text that does not show against its background).
 */
public final class Screens {

    private Screens() {
    }

    /** Touches the middle of the view, as a finger does; fails when the touch cannot reach it. */
    public static void tap(View view) {
        // Touching through the root runs the whole window's dispatch, so a view lying in front of
        // the target would take the touch instead.
        View root = view.getRootView();
        settle(root);
        assertTrue("not shown: " + name(view), view.isShown());
        String fault = placeFault(view, root);
        assertTrue(fault, fault == null);
        // Window coordinates, the space the root dispatches in: a 100x40 view at (20, 300) is
        // touched at (70, 320).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // held past the tap timeout, after which a list marks the touched row pressed
        TestSupport.idle(ViewConfiguration.getTapTimeout() + 50);
        // Checked while the finger is still down, because the pressed state clears once ACTION_UP
        // is handled.
        assertTrue("the touch does not reach " + name(view), pressed(view));
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // a list row shows itself pressed for a moment before its click
        TestSupport.idle(ViewConfiguration.getPressedStateDuration() + 50);
    }

    /** The view took the touch, or (a row's text) the row or list that holds it did. */
    private static boolean pressed(View view) {
        // Ancestors first: the text inside a list row is not pressed itself, but its row is.
        for (ViewParent v = view.getParent(); v instanceof View; v = v.getParent()) {
            if (((View) v).isPressed()) {
                return true;
            }
        }
        // Then the view and its descendants, for a container whose child took the touch.
        return anyPressed(view);
    }

    private static boolean anyPressed(View view) {
        if (view.isPressed()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (anyPressed(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Why a shown view cannot be met (0 px, off the window), or null. */
    static String placeFault(View view, View root) {
        // Size is tested first, so a 0 px view reports that rather than a position.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return "0 px: " + name(view) + " " + view.getWidth() + "x" + view.getHeight();
        }
        Rect r = rect(view);
        // A view inside a scrolling container may lie outside the window and still be scrolled
        // into reach, so only its size is checked.
        if (scrolls(view)) {
            return null;
        }
        // With the test's 360 by 740 dp at xhdpi, the window is 720x1480 px, so a view spanning x
        // from 700 to 760 is off the window.
        if (r.left < 0 || r.top < 0 || r.right > root.getWidth() || r.bottom > root.getHeight()) {
            return "off the window: " + name(view) + " " + r.toShortString() + " in " + root.getWidth() + "x" + root.getHeight();
        }
        return null;
    }

    /** The faults of the screen the root shows, one line each. */
    public static List<String> faults(View root) {
        // Settling before drawing keeps the picture and the view positions in agreement.
        settle(root);
        Bitmap picture = draw(root);
        List<String> faults = new ArrayList<>();
        collect(root, root, picture, faults);
        return faults;
    }

    private static void collect(View view, View root, Bitmap picture, List<String> faults) {
        // Views that are invisible or gone are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only clickable leaves count as controls; clickable containers such as list rows are
        // judged through their children.
        boolean control = view.isClickable() && !(view instanceof ViewGroup);
        boolean text = view instanceof TextView && ((TextView) view).getText().length() > 0;
        boolean image = view instanceof ImageView && ((ImageView) view).getDrawable() != null;
        if (control || text || image) {
            String fault = placeFault(view, root);
            if (fault == null && control) {
                View top = hit(root, view);
                // A control counts as covered only when a different clickable view, not nested
                // with it, is topmost at its middle; a parent or child taking the hit is accepted.
                if (top != null && top != view && !isAncestor(view, top) && !isAncestor(top, view)) {
                    fault = "covered: " + name(view) + " under " + name(top);
                }
            }
            // A clickable leaf with no text, no image, no edit field and no background draws
            // nothing a user could find.
            if (fault == null && control && !text && !image && !(view instanceof EditText) && view.getBackground() == null) {
                fault = "blank control: " + name(view);
            }
            // Text whose whole box is one colour drew nothing visible, such as white text on
            // white. Text inside scrolling containers is skipped because it may lie off the
            // picture.
            if (fault == null && text && !scrolls(view) && uniform(picture, rect(view))) {
                fault = "text does not show: " + name(view) + " \"" + ((TextView) view).getText() + "\"";
            }
            if (fault != null) {
                faults.add(fault);
            }
        }
        // Children are visited in order, so faults appear in tree order, each parent before its
        // children.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), root, picture, faults);
            }
        }
    }

    /** The topmost clickable view under the middle of the view. */
    private static View hit(View root, View view) {
        Rect r = rect(view);
        return hit(root, r.centerX(), r.centerY());
    }

    private static View hit(View view, int x, int y) {
        if (view.getVisibility() != View.VISIBLE || !rect(view).contains(x, y)) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Later children draw on top, so they are searched first, and the first hit wins.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = hit(group.getChildAt(i), x, y);
                if (found != null) {
                    return found;
                }
            }
        }
        // A view that is not clickable gives null, letting the search go on to the siblings
        // beneath it and then to its parent.
        return view.isClickable() || view.isLongClickable() ? view : null;
    }

    private static boolean isAncestor(View ancestor, View view) {
        for (ViewParent p = view.getParent(); p instanceof View; p = p.getParent()) {
            if (p == ancestor) {
                return true;
            }
        }
        return false;
    }

    private static boolean scrolls(View view) {
        for (ViewParent p = view.getParent(); p instanceof View; p = p.getParent()) {
            // Support-library types are matched by name suffix, so any class whose name ends that
            // way counts, whatever its package.
            if (p instanceof ScrollView || p instanceof HorizontalScrollView || p instanceof AbsListView
                    || p.getClass().getName().endsWith("RecyclerView") || p.getClass().getName().endsWith("ViewPager")
                    || p.getClass().getName().endsWith("NestedScrollView")) {
                return true;
            }
        }
        return false;
    }

    private static Rect rect(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** All pixels of the part of the rect on the picture are one colour. */
    private static boolean uniform(Bitmap picture, Rect r) {
        // intersect clips r to the picture in place. A rect wholly outside the picture gives
        // false, so it is never reported as uniform.
        if (!r.intersect(0, 0, picture.getWidth(), picture.getHeight())) {
            return false;
        }
        // Every pixel is compared with the top-left one: a 200x40 box scans up to 8000 pixels and
        // stops at the first that differs.
        int first = picture.getPixel(r.left, r.top);
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.left; x < r.right; x++) {
                if (picture.getPixel(x, y) != first) {
                    return false;
                }
            }
        }
        return true;
    }

    static String name(View view) {
        String id = "";
        // A view without an id, whose id is NO_ID (-1), gets the bare class name.
        if (view.getId() > 0) {
            try {
                id = "#" + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException generated) {
                id = "#" + view.getId();
            }
        }
        return view.getClass().getSimpleName() + id;
    }

    /** Draws frames as a device does, so that a pager a tap has moved comes to rest. */
    private static void settle(View root) {
        // Two draws with a short idle between let animations and pagers started by the first frame
        // come to rest.
        draw(root);
        TestSupport.idle(50);
        draw(root);
    }

    private static Bitmap draw(View root) {
        // The bitmap is at least 1x1, since createBitmap rejects a zero size, as a root not yet
        // laid out would give.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        return picture;
    }

    /** Writes the screen to file.png, and its views with their place and size, and its faults, to file.txt. */
    public static void save(View root, File file) throws Exception {
        // file is a base name, to which .txt and .png are appended.
        file.getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(file.getPath() + ".txt", "UTF-8")) {
            write(out, root, "");
            for (String fault : faults(root)) {
                out.println("FAULT " + fault);
            }
        }
        try (FileOutputStream png = new FileOutputStream(file.getPath() + ".png")) {
            draw(root).compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    private static void write(PrintWriter out, View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // One line per visible view, indented two spaces per tree level: its name, its window rect
        // and any text.
        out.println(indent + name(view) + " " + rect(view).toShortString() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                write(out, ((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

/*
 * Opens a whiteboard file of a new conversation in PagerActivity and drives the PageViewFragment
 * tagged "PageView" with clicks and synthetic MotionEvents. It covers annotation mode, picking a
 * tool on the PageActionPanel, strokes with undo, redo and Done, long presses that add position
 * comments, and mentions in the comment input. Helpers read stored elements and position comments
 * back through PageManager. pageOf and markers walk the view tree to the current page's
 * ImagePageContainer and its PositionCommentLayer. Each UI step is followed by idle so posted work
 * finishes before the next assertion, and open is reused by SignFlowTest.
 */
package com.belrazo.binder.ui.pageview;

import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.whiteboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.TestSupport;
import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.api.PageManager;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.ui.annotation.model.AnnotationInfo;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/**
 * Viewing a file of a conversation in the page viewer (PagerActivity), against the server
 * stand-in: its pages load into the pager, the action panel annotates with the tools on its bar,
 * and a long press leaves a position comment on the page.
 */
@RunWith(RobolectricTestRunner.class)
public class PageViewerTest {

    /**
     * Opens the viewer as ActivityNavigator does for a file.
     */
    static PageViewFragment open(Board2 binder, BinderFile file) {
        // setup() takes the activity through create, start and resume; idle then lets the pages
        // load before the fragment is looked up by its tag.
        PagerActivity activity = Robolectric.buildActivity(PagerActivity.class,
                PagerActivity.getPageIntent(RuntimeEnvironment.getApplication(), binder, file)).setup().get();
        idle(500);
        return (PageViewFragment) activity.getSupportFragmentManager().findFragmentByTag("PageView");
    }

    private Board2 binder;
    private BinderFile file;

    @Before
    public void fileToView() {
        // Each test starts with a signed-up user who has a conversation "Plans" holding one
        // whiteboard file.
        signUp("viewer");
        binder = createConversation("Plans").getBinder();
        file = whiteboard(binder, "Sketch");
    }

    @Test
    public void showsTheFilesPageAndAnnotatesWithTheToolbarTools() {
        PageViewFragment viewer = open(binder, file);
        // The whiteboard has one page, so the adapter counts one and the current entity is that
        // first page.
        assertEquals(1, viewer.pageAdapter.getCount());
        assertEquals(file.getFirstPage(), viewer.getCurrentEntity());
        assertNotNull(viewer.getCurrentFragment());

        PageActionPanel panel = (PageActionPanel) viewer.getView().findViewById(R.id.MX_PageDetail_ActionPanel);
        View annotate = viewer.getView().findViewById(R.id.btn_annotation);
        assertEquals(View.VISIBLE, annotate.getVisibility());
        annotate.performClick();
        idle(500);
        assertTrue(panel.isAnnotating());
        // The first tool kept on the bar draws at first (the line, by default).
        assertEquals(AnnotationInfo.Line, viewer.getCurrentFragment().getAnnotationTool());

        // Picking the pen on the bar hands it to the page.
        for (Map.Entry<Integer, AnnotationInfo> tool : panel.annotationToolMap.entrySet()) {
            if (tool.getValue() == AnnotationInfo.Points) {
                panel.findViewById(tool.getKey()).performClick();
            }
        }
        idle(500);
        assertEquals(AnnotationInfo.Points, viewer.getCurrentFragment().getAnnotationTool());

        // Done leaves annotation mode and sets the page's tool back to None.
        viewer.getView().findViewById(R.id.btn_annotation_done).performClick();
        idle(500);
        assertFalse(panel.isAnnotating());
        assertEquals(AnnotationInfo.None, viewer.getCurrentFragment().getAnnotationTool());
    }

    /** Edit on a file, as ActivityNavigator opens it from the chat, opens the file's first page. */
    @Test
    public void editOnAFileOpensItsFirstPage() {
        PagerActivity activity = Robolectric.buildActivity(PagerActivity.class,
                PagerActivity.getWebDocEditIntent(RuntimeEnvironment.getApplication(), binder, file, false)).setup().get();
        idle(500);
        PageViewFragment viewer = (PageViewFragment) activity.getSupportFragmentManager().findFragmentByTag("PageView");
        assertEquals(file.getFirstPage(), viewer.getCurrentEntity());
    }

    @Test
    public void aLongPressLeavesAPositionCommentOnThePage() {
        PageViewFragment viewer = open(binder, file);
        Page page = (Page) viewer.getCurrentEntity();
        assertEquals(0, page.getPositionCommentsCount());

        // The page reports the press in page coordinates; the comment input opens there.
        viewer.onPointSelected(120f, 80f);
        View input = viewer.getView().findViewById(R.id.layout_position_comments_layout);
        assertEquals(View.VISIBLE, input.getVisibility());
        TextView text = (TextView) viewer.getView().findViewById(R.id.et_input_position);
        text.setText("Move this up");
        // Sending from the keyboard action posts the comment; the input then hides and the page's
        // comment count rises to one.
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle(500);

        assertEquals(View.GONE, input.getVisibility());
        assertEquals(1, page.getPositionCommentsCount());
    }

    /**
     * Counts the page's stored elements with a fresh PageManager; subscribeElements delivers the
     * list to the Answer, and get reads it.
     */
    private static int elements(Page page) {
        PageManager elements = new PageManager();
        elements.init(page, null);
        Answer<List<SvgTag>> list = new Answer<>();
        elements.subscribeElements(list);
        return list.get().size();
    }

    @Test
    public void aStrokeDrawnOnThePageIsSavedAndUndoTakesItBack() {
        PageViewFragment viewer = open(binder, file);
        viewer.getView().findViewById(R.id.btn_annotation).performClick();
        idle(500);
        View page = viewer.getView().findViewById(R.id.annotation_view);
        // annotation_view sits inside the page container, so climbing the parents reaches the
        // ImagePageContainer that takes the touches.
        while (!(page instanceof ImagePageContainer)) {
            page = (View) page.getParent();
        }
        long t = SystemClock.uptimeMillis();
        // A down, move and up at rising times draw one stroke with the tool that is active when
        // annotating starts.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 50, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 90, 80, 0));
        idle(500);
        assertEquals(1, elements((Page) viewer.getCurrentEntity()));

        // Undo also removes the stroke from what is stored, so the element count drops back to
        // zero.
        viewer.getView().findViewById(R.id.btn_annotation_undo).performClick();
        idle(500);
        assertEquals(0, elements((Page) viewer.getCurrentEntity()));
    }

    /**
     * Draws one stroke from (from, from) through ((from+to)/2, from+10) to (to, to); for 20 and 90
     * that is (20,20), (55,30), (90,90).
     */
    private static void stroke(View page, int from, int to) {
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, from, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, from + 10, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, to, 0));
        idle(500);
    }

    /** Holds a finger on the page until the long press is read, then types the comment and sends it. */
    private static void longPressAndComment(PageViewFragment viewer, View page, float x, float y, String text) {
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling a second with the finger down lets the long press be read before the up event
        // arrives.
        idle(1000);
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
        assertEquals(View.VISIBLE, viewer.getView().findViewById(R.id.layout_position_comments_layout).getVisibility());
        TextView input = (TextView) viewer.getView().findViewById(R.id.et_input_position);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle(500);
    }

    /**
     * Two strokes, an undo and Done keep one stroke on the server; then, with drawing finished,
     * long presses open the comment input: an empty comment is refused, two others are kept.
     */
    @Test
    public void afterDrawingLongPressesAddPositionComments() {
        PageViewFragment viewer = open(binder, file);
        viewer.getView().findViewById(R.id.btn_annotation).performClick();
        idle(500);
        View page = pageOf(viewer);
        stroke(page, 20, 90);
        stroke(page, 100, 160);
        // Two strokes and one undo leave one stroke, and Done keeps it, so one element is stored.
        viewer.getView().findViewById(R.id.btn_annotation_undo).performClick();
        idle(500);
        viewer.getView().findViewById(R.id.btn_annotation_done).performClick();
        idle(500);
        Page shown = (Page) viewer.getCurrentEntity();
        assertEquals(1, elements(shown));

        // An empty text is refused: the input stays visible and nothing is stored.
        // hidePositionComments closes the input before the next press.
        longPressAndComment(viewer, page, 120, 80, "");
        View input = viewer.getView().findViewById(R.id.layout_position_comments_layout);
        assertEquals("an empty comment keeps the input open", View.VISIBLE, input.getVisibility());
        assertEquals(0, shown.getPositionCommentsCount());
        viewer.hidePositionComments();
        longPressAndComment(viewer, page, 120, 80, "Move this up");
        longPressAndComment(viewer, page, 200, 300, "And this left");
        assertEquals(View.GONE, input.getVisibility());
        assertEquals(2, shown.getPositionCommentsCount());

        // Each marker is drawn where its press was, and the server holds each position.
        ViewGroup annotations = (ViewGroup) pageOf(viewer).findViewById(R.id.annotation_view);
        // The marker layer is the PositionCommentLayer among the annotation view's children; its
        // children are the markers in the order of the presses.
        ViewGroup markers = null;
        for (int i = 0; i < annotations.getChildCount(); i++) {
            if (annotations.getChildAt(i) instanceof PositionCommentLayer) {
                markers = (ViewGroup) annotations.getChildAt(i);
            }
        }
        int[][] pressed = {{120, 80}, {200, 300}};
        for (int i = 0; i < 2; i++) {
            View marker = markers.getChildAt(i);
            // Each marker's centre (left plus half its width, top plus half its height) must be
            // within 2 pixels of its press; the first one centres at about (120, 80).
            assertEquals(pressed[i][0], marker.getLeft() + marker.getWidth() / 2, 2);
            assertEquals(pressed[i][1], marker.getTop() + marker.getHeight() / 2, 2);
        }
        PageManager comments = new PageManager();
        comments.init(shown, null);
        Answer<List<PositionComment>> held = new Answer<>();
        comments.loadPositionComments(held);
        // The stored coordinates are not compared with the press values. The test checks only that
        // the first is positive and that the second lies further right, as 200 does of 120.
        assertTrue(held.get().get(0).getX() > 0 && held.get().get(0).getY() > 0);
        assertTrue(held.get().get(1).getX() > held.get().get(0).getX());
    }

    /** The page shown (the pager also holds its neighbours' pages). */
    private static View pageOf(PageViewFragment viewer) {
        // The search starts from getCurrentFragment's view rather than the viewer's, so it finds
        // the annotation_view of the page on screen.
        View page = viewer.getCurrentFragment().getView().findViewById(R.id.annotation_view);
        while (!(page instanceof ImagePageContainer)) {
            page = (View) page.getParent();
        }
        return page;
    }

    /**
     * The second file of the conversation, opened by a tap on its picture in the chat, takes two
     * pen strokes; after an undo, a redo and Done the server holds both.
     */
    @Test
    public void aFileOpenedFromItsChatRowTakesTwoStrokes() throws Exception {
        // A second whiteboard, "Layout", means the chat holds two file rows and the tap has to
        // pick the right one.
        whiteboard(binder, "Layout");
        ChatFragment chat = TestSupport.fragment(TestSupport.openConversation(TestSupport.startApp(), "Plans"), ChatFragment.class);
        ListView list = (ListView) chat.getView().findViewById(R.id.lv_chat_content_list);
        Activity screen = chat.getActivity();
        // Drains the activities started while the conversation opened, so the next one found
        // afterwards is the one the tap starts.
        while (shadowOf(screen).getNextStartedActivity() != null) {
        }
        // Rows are matched by file name; the matching row's view is built with getView and its
        // picture is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof DecoratedFeed && ((DecoratedFeed) row).getFeed().getFile() != null
                    && "Layout".equals(((DecoratedFeed) row).getFeed().getFile().getFileName())) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.iv_pic_src).performClick();
            }
        }
        idle(0);
        PagerActivity opened = (PagerActivity) TestSupport.next(screen, PagerActivity.class);
        idle(500);
        PageViewFragment viewer = (PageViewFragment) opened.getSupportFragmentManager().findFragmentByTag("PageView");
        viewer.getView().findViewById(R.id.btn_annotation).performClick();
        idle(500);
        PageActionPanel panel = (PageActionPanel) viewer.getView().findViewById(R.id.MX_PageDetail_ActionPanel);
        for (Map.Entry<Integer, AnnotationInfo> tool : panel.annotationToolMap.entrySet()) {
            if (tool.getValue() == AnnotationInfo.Points) {
                panel.findViewById(tool.getKey()).performClick();
            }
        }
        idle(500);
        assertEquals(AnnotationInfo.Points, viewer.getCurrentFragment().getAnnotationTool());
        View page = pageOf(viewer);
        stroke(page, 20, 90);
        stroke(page, 100, 160);
        // Undo and then redo bring the second stroke back, so after Done two elements are stored.
        viewer.getView().findViewById(R.id.btn_annotation_undo).performClick();
        idle(500);
        viewer.getView().findViewById(R.id.btn_annotation_redo).performClick();
        idle(500);
        viewer.getView().findViewById(R.id.btn_annotation_done).performClick();
        idle(500);
        assertEquals(2, elements((Page) viewer.getCurrentEntity()));
    }

    /** In a position comment, "@bo" offers only the members whose name starts so (Bob, not Carl). */
    @Test
    public void typingAMentionInAPositionCommentOffersOnlyTheMatchingMembers() throws Exception {
        // nanoTime keeps both addresses new on every run.
        String bob = "bob" + System.nanoTime() + "@example.com";
        String carl = "carl" + System.nanoTime() + "@example.com";
        signUp(bob, "Bob", "Stone");
        signUp(carl, "Carl", "Moss");
        signUp("viewer");
        Board board = createConversation("Review");
        TestSupport.addMember(board, bob);
        TestSupport.addMember(board, carl);
        PageViewFragment viewer = open(board.getBinder(), whiteboard(board.getBinder(), "Draft"));
        View page = pageOf(viewer);
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 120, 80, 0));
        idle(1000);
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 120, 80, 0));
        idle(0);
        AutoCompleteTextView input = (AutoCompleteTextView) viewer.getView().findViewById(R.id.et_input_position);
        // settle lets the mention filtering run; "@bo" matches one of the two added members.
        input.setText("Ask @bo");
        TestSupport.settle();
        assertEquals(1, input.getAdapter().getCount());
        assertEquals("Bob Stone", NameUtils.getDisplayName((Contact) input.getAdapter().getItem(0)));
    }

    /** After one marker was dragged, a tap on another (the finger trembles a pixel) opens its comment. */
    @Test
    public void aTapOnAMarkerAfterDraggingAnotherOpensItsComment() {
        PageViewFragment viewer = open(binder, file);
        View page = pageOf(viewer);
        longPressAndComment(viewer, page, 120, 80, "Move this up");
        longPressAndComment(viewer, page, 200, 300, "And this left");
        // touch(view, 10, 30, 50) puts the finger down at (10,10), moves it to (30,10) and
        // (50,10), and lifts it at (50,10), dragging the first marker.
        touch(markers(viewer).getChildAt(0), 10, 30, 50);
        Activity screen = viewer.getActivity();
        // Drains whatever the drag started, so the assertion below sees only what the tap starts.
        while (shadowOf(screen).getNextStartedActivity() != null) {
        }
        // touch(view, 10, 11) puts the finger down at (10,10), moves it one pixel to (11,10) and
        // lifts it there; this must still count as a tap and start an activity.
        touch(markers(viewer).getChildAt(1), 10, 11);
        assertNotNull(shadowOf(screen).getNextStartedActivity());
    }

    /** A finger put down on the view at (at[0], at[0]), moved along the diagonal and lifted. */
    private static void touch(View view, int... at) {
        // Events are 20 ms apart: move i comes at t+20i and the up at t+20 times the argument
        // count. The y coordinate stays at[0] throughout.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[0], 0));
        for (int i = 1; i < at.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, at[i], at[0], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * at.length, MotionEvent.ACTION_UP, at[at.length - 1], at[0], 0));
        idle(500);
    }

    private static ViewGroup markers(PageViewFragment viewer) {
        ViewGroup annotations = (ViewGroup) pageOf(viewer).findViewById(R.id.annotation_view);
        for (int i = 0; i < annotations.getChildCount(); i++) {
            if (annotations.getChildAt(i) instanceof PositionCommentLayer) {
                return (ViewGroup) annotations.getChildAt(i);
            }
        }
        // Returns null when the annotation view has no marker layer.
        return null;
    }
}

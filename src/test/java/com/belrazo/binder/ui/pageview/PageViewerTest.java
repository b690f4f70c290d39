package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.FileCreationRepository;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.annotation.model.AnnotationInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

/**
 * Viewing a file of a conversation in the page viewer (PagerActivity), against the server
 * stand-in: its pages load into the pager, the action panel annotates with the tools on its bar,
 * and a long press leaves a position comment on the page.
 */
@RunWith(RobolectricTestRunner.class)
public class PageViewerTest {

    static class Result<T> implements Callbacks.Callback<T> {
        T value;
        int errorCode;
        boolean done;

        @Override
        public void onCompleted(T response) {
            value = response;
            done = true;
        }

        @Override
        public void onError(int code, String msg) {
            errorCode = code;
            done = true;
        }

        T get() {
            idle();
            assertTrue("no answer", done);
            assertEquals("error " + errorCode, 0, errorCode);
            return value;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Signs a new user up and in, and gives them a conversation with one whiteboard file.
     */
    static BinderFile fileInNewBinder(Board2[] binderOut) {
        String email = "viewer" + System.nanoTime() + "@example.com";
        AuthService auth = new AuthService();
        Result<Void> registered = new Result<>();
        auth.register2(email, null, "Ann", "Lee", "secret123", "UTC", registered);
        registered.get();
        Result<Void> loggedIn = new Result<>();
        auth.loginWithEmail2(email, "secret123", loggedIn);
        loggedIn.get();
        Result<Board> created = new Result<>();
        new BinderApiImpl().createBinder2("Plans", created);
        Board2 binder = created.get().getBinder();
        binderOut[0] = binder;
        FileCreationRepository files = new FileCreationRepository();
        files.setBinder(binder);
        Result<BinderFile> whiteboard = new Result<>();
        files.loadPageRange(null, 0, 0, "Sketch", false, whiteboard);
        return whiteboard.get();
    }

    /**
     * Opens the viewer as ActivityNavigator does for a file.
     */
    static PageViewFragment open(Board2 binder, BinderFile file) {
        PagerActivity activity = Robolectric.buildActivity(PagerActivity.class,
                PagerActivity.getPageIntent(RuntimeEnvironment.getApplication(), binder, file)).setup().get();
        idle();
        return (PageViewFragment) activity.getSupportFragmentManager().findFragmentByTag("PageView");
    }

    private final Board2[] binder = new Board2[1];
    private BinderFile file;

    @Before
    public void fileToView() {
        file = fileInNewBinder(binder);
    }

    @Test
    public void showsTheFilesPageAndAnnotatesWithTheToolbarTools() {
        PageViewFragment viewer = open(binder[0], file);
        assertEquals(1, viewer.pageAdapter.getCount());
        assertEquals(file.getFirstPage(), viewer.getCurrentEntity());
        assertNotNull(viewer.getCurrentFragment());

        PageActionPanel panel = (PageActionPanel) viewer.getView().findViewById(R.id.MX_PageDetail_ActionPanel);
        View annotate = viewer.getView().findViewById(R.id.btn_annotation);
        assertEquals(View.VISIBLE, annotate.getVisibility());
        annotate.performClick();
        idle();
        assertTrue(panel.isAnnotating());
        // The first tool kept on the bar draws at first (the line, by default).
        assertEquals(AnnotationInfo.Line, viewer.getCurrentFragment().getAnnotationTool());

        // Picking the pen on the bar hands it to the page.
        for (Map.Entry<Integer, AnnotationInfo> tool : panel.annotationToolMap.entrySet()) {
            if (tool.getValue() == AnnotationInfo.Points) {
                panel.findViewById(tool.getKey()).performClick();
            }
        }
        idle();
        assertEquals(AnnotationInfo.Points, viewer.getCurrentFragment().getAnnotationTool());

        viewer.getView().findViewById(R.id.btn_annotation_done).performClick();
        idle();
        assertFalse(panel.isAnnotating());
        assertEquals(AnnotationInfo.None, viewer.getCurrentFragment().getAnnotationTool());
    }

    @Test
    public void aLongPressLeavesAPositionCommentOnThePage() {
        PageViewFragment viewer = open(binder[0], file);
        Page page = (Page) viewer.getCurrentEntity();
        assertEquals(0, page.getPositionCommentsCount());

        // The page reports the press in page coordinates; the comment input opens there.
        viewer.onPointSelected(120f, 80f);
        View input = viewer.getView().findViewById(R.id.layout_position_comments_layout);
        assertEquals(View.VISIBLE, input.getVisibility());
        TextView text = (TextView) viewer.getView().findViewById(R.id.et_input_position);
        text.setText("Move this up");
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();

        assertEquals(View.GONE, input.getVisibility());
        assertEquals(1, page.getPositionCommentsCount());
    }
}

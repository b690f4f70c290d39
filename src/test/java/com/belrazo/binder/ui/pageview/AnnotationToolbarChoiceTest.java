/*
 * Checks that a tool list saved through AnnotationToolManagerImpl reaches two toolbar presenters:
 * one already attached to a view, and one created afterwards. A minimal view records the list each
 * presenter hands to setActiveTools. ids filters that list by each tool's active flag, keeping the
 * list's order.
 */
package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.belrazo.binder.ui.pageview.annotation.tools.AnnotationTool;
import com.belrazo.binder.ui.pageview.annotation.tools.AnnotationToolManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The annotation toolbar: a tool choice the user saves reaches the open toolbar at once, and a
 * toolbar opened later shows the chosen tools first, in their order, then the others.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationToolbarChoiceTest {

    /**
     * Keeps only the last list it was handed, so the assertions see the presenter's latest state.
     */
    private static class ToolbarView implements AnnotationToolsView {
        List<AnnotationTool> shown;

        @Override
        public void setActiveTools(List<AnnotationTool> tools) {
            shown = tools;
        }
    }

    private static List<Integer> ids(List<AnnotationTool> tools, boolean active) {
        List<Integer> out = new ArrayList<>();
        for (AnnotationTool t : tools) {
            if (t.isActive() == active) out.add(t.getId());
        }
        return out;
    }

    @Test
    public void savedChoiceReachesOpenAndLaterToolbars() {
        Context context = RuntimeEnvironment.application;
        AnnotationToolsPresenterImpl open = new AnnotationToolsPresenterImpl();
        open.initialize(context);
        ToolbarView openView = new ToolbarView();
        open.attachView(openView);
        // Before anything is saved, the open toolbar has eight active tools.
        assertEquals(8, ids(openView.shown, true).size());

        AnnotationToolManagerImpl settings = new AnnotationToolManagerImpl();
        settings.init(context);
        settings.saveTools(Arrays.asList(new AnnotationTool(5, true), new AnnotationTool(11, false),
                new AnnotationTool(3, true)));
        // The saved choice reaches the open view only after the main looper runs, so the view is
        // checked after idling it.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(5, 3), ids(openView.shown, true));

        AnnotationToolsPresenterImpl later = new AnnotationToolsPresenterImpl();
        later.initialize(context);
        ToolbarView laterView = new ToolbarView();
        later.attachView(laterView);
        // Tool 11 was saved inactive, so it stays in the list but switched off; the later toolbar
        // lists eleven tools with 5 first.
        assertEquals(Arrays.asList(5, 3), ids(laterView.shown, true));
        assertEquals(5, laterView.shown.get(0).getId());
        assertEquals(11, laterView.shown.size());
        open.detachView();
        later.detachView();
    }
}

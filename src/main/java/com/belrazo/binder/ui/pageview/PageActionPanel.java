/*
 * Drives the bottom bar and annotation tool bar from a few flags. onFinishInflate finds the
 * optional views and wires their clicks. The tools presenter supplies the tool list through
 * setActiveTools, and rebuildTools turns it into generated buttons registered in
 * annotationToolMap. The annotating flag decides, through refreshPanel, which of undo, redo, more,
 * done and edit show. annotationAvailable, editEnabled, the tools config and toolButtonsShown
 * together decide whether the annotation button and laser toggle show, via showAnnotationButtons
 * and setToolsVisible. toolbarsShown and signActive decide whether the bottom bar shows, via
 * refreshToolbar.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.annotation.model.AnnotationColors;
import com.belrazo.binder.ui.annotation.model.AnnotationInfo;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.pageview.annotation.tools.AnnotationTool;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import it.sephiroth.android.library.widget.HListView;

/**
 * Base of the page action panels (PageDetailActionPanel, LiveSharingActionPanel). It holds the
 * bottom bar with the annotation button, the laser pointer toggle and the edit button, and the
 * annotation tool bar: the tools the user keeps on it (AnnotationToolsPresenter), undo, redo, the
 * tools screen and done. Clicks go to the PageViewListener set with setOnActionPanelEventListener.
 * It also keeps the clip recording state (isRecording, isPaused) that the
 * subclasses' clip controls read. Every view is looked up by id and may be missing from a
 * subclass's layout.
 */
public class PageActionPanel extends LinearLayout implements View.OnClickListener, AnnotationToolsView {
    private static final String TAG = PageActionPanel.class.getSimpleName();

    /**
     * Tool ids of AnnotationTool (the ToolsFragment list) and what they draw: pen, text,
     * rectangle, arrow, eraser, highlight pen, speech bubble, image, oval, line, select.
     */
    private static final AnnotationInfo[] TOOL_INFOS = {AnnotationInfo.Points, AnnotationInfo.Text,
            AnnotationInfo.Rect, AnnotationInfo.ArrowLine, AnnotationInfo.Eraser, AnnotationInfo.Highlight,
            AnnotationInfo.AudioBubble, AnnotationInfo.Image, AnnotationInfo.Ellipse, AnnotationInfo.Line,
            AnnotationInfo.Select};
    /**
     * Indexed by the same tool id as TOOL_INFOS, so the two arrays must keep the same order.
     * rebuildTools bounds ids by TOOL_INFOS.length only, so a shorter icon array would throw.
     */
    private static final int[] TOOL_ICONS = {R.drawable.annotation_pen, R.drawable.annotation_text,
            R.drawable.annotation_rect, R.drawable.annotation_arrow, R.drawable.annotation_eraser,
            R.drawable.annotation_highlight, R.drawable.annotation_text_speech_bubble, R.drawable.annotation_image,
            R.drawable.annotation_oval, R.drawable.annotation_line, R.drawable.annotation_selecttool};

    /**
     * Null until setOnActionPanelEventListener runs; every call through it is guarded.
     */
    protected PageViewListener pageViewListener;
    /**
     * The bottom bar's ViewFlipper: child 0 is the toolbar, child 1 the clip controls.
     */
    protected View flipper;
    protected View bottomBar;
    protected ImageView annotationButton;
    /**
     * The laser pointer toggle.
     */
    protected CompoundButton modeToggle;
    /**
     * Message 1 is the delayed status refresh that setStatusUpdatesEnabled(true) schedules.
     */
    protected Handler handler;
    /**
     * View id of each tool button (and of the laser toggle) to the tool it selects.
     */
    public final Map<Integer, AnnotationInfo> annotationToolMap = new HashMap<>();

    /**
     * Null until setCallback. refreshPanel then clears the annotation button's colour filter
     * instead of tinting it.
     */
    private PageControl callback;
    /**
     * Created in onFinishInflate, initialised there, then attached and detached with the window.
     */
    private AnnotationToolsPresenter toolsPresenter;
    private ViewGroup toolsBar;
    private View undoButton;
    private View redoButton;
    private View moreButton;
    private View editButton;
    private View doneButton;
    private HListView pageThumbListView;
    /**
     * The generated tool buttons, in the order they sit at the front of toolsBar, ahead of the
     * bar's own children.
     */
    private final List<View> toolButtons = new ArrayList<>();
    /**
     * The last list passed to setActiveTools, kept so setAnnotationToolsConfig can rebuild the bar
     * from it.
     */
    private List<AnnotationTool> activeTools;

    /**
     * -1: every tool; 0: no tool and no laser; otherwise tool id n needs bit n + 1, as in
     * ToolsFragment.
     */
    private int annotationConfig = -1;
    /**
     * Holds a generated view id, not a tool id, and View.NO_ID when nothing is picked. It outlives
     * exitAnnotation, so the next start reuses it.
     */
    private int selectedToolId = View.NO_ID;
    private boolean annotating;
    private boolean annotationAvailable;
    private boolean laserAvailable;
    /**
     * Starts true; only setEditEnabled changes it.
     */
    private boolean editEnabled = true;
    private boolean moreButtonVisible = true;
    private boolean toolButtonsShown = true;
    /**
     * The user's choice to show the bars. refreshToolbar combines it with signActive for the
     * bottom bar.
     */
    private boolean toolbarsShown = true;
    private boolean toolsChanged;
    /**
     * Set only by updateClipButtons and cleared by exitClipMode; enterClipMode leaves it alone.
     * While it is true the edit button is hidden.
     */
    private boolean clipMode;
    private boolean recording;
    private boolean paused;
    private boolean statusUpdatesEnabled;
    private boolean signActive;
    private boolean newPositionComment;

    /**
     * A size of 0 or less and a colour of 0 count as unset: applyToolStyle then sends nothing for
     * that value.
     */
    private int penSize;
    private int penColor;
    private int highlightSize;
    private int highlightColor;
    private int arrowSize;
    private int arrowColor;

    public PageActionPanel(Context context) {
        super(context);
        // Every constructor runs init, so handler exists before onDetachedFromWindow touches it.
        init();
    }

    public PageActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PageActionPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Handles only message 1, and only while status updates are enabled. Anything else
                // returns false so the Handler passes it on.
                if (msg.what == 1 && statusUpdatesEnabled) {
                    refreshPanel();
                    refreshPagination();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        flipper = findViewById(R.id.panel_flipper);
        bottomBar = findViewById(R.id.panel_bottom_bar);
        annotationButton = (ImageView) findViewById(R.id.btn_annotation);
        modeToggle = (CompoundButton) findViewById(R.id.btn_laser_pointer);
        toolsBar = (ViewGroup) findViewById(R.id.annotation_tools_bar);
        undoButton = findViewById(R.id.btn_annotation_undo);
        redoButton = findViewById(R.id.btn_annotation_redo);
        moreButton = findViewById(R.id.btn_annotation_more);
        editButton = findViewById(R.id.btn_edit_page);
        doneButton = findViewById(R.id.btn_annotation_done);
        pageThumbListView = (HListView) findViewById(R.id.page_thumb_list);
        // Any of these may be missing from a subclass layout, hence the null checks. Tool buttons
        // get their click listener in rebuildTools instead.
        View[] buttons = {annotationButton, undoButton, redoButton, moreButton, editButton, doneButton};
        for (View button : buttons) {
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        if (modeToggle != null) {
            // The laser entry is keyed by the toggle's own id. rebuildTools removes only tool
            // button ids, so this entry survives rebuilds.
            annotationToolMap.put(modeToggle.getId(), AnnotationInfo.LaserPointer);
            // setChecked(false) calls from setToolsVisible and reset also reach this listener when
            // they change the state, so the listener hears the laser turned off.
            modeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (pageViewListener != null) {
                        pageViewListener.onLaserPointerClicked(buttonView, isChecked);
                    }
                }
            });
        }
        toolsPresenter = new AnnotationToolsPresenterImpl();
        toolsPresenter.initialize(getContext());
        if (toolsBar != null) {
            toolsBar.setVisibility(GONE);
        }
        // Starts with the annotation button hidden and the laser toggle hidden and unchecked,
        // until availability is set.
        setToolsVisible(false, false);
        // With annotating still false this hides undo, redo, more and done, and the edit button,
        // since no listener is set yet.
        refreshPanel();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (toolsPresenter != null) {
            // Tool buttons appear only through setActiveTools, which refresh feeds with the
            // presenter's tools.
            toolsPresenter.attachView(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops any pending status refresh so it cannot run on a panel that has left the window.
        handler.removeMessages(1);
        if (toolsPresenter != null) {
            toolsPresenter.detachView();
        }
        super.onDetachedFromWindow();
    }

    public void setOnActionPanelEventListener(PageViewListener listener) {
        this.pageViewListener = listener;
        // Called again because the edit button's visibility asks the listener isWebNotePage.
        refreshPanel();
    }

    /**
     * The screen hosting the pages; its branding colour marks the annotation button while
     * annotating.
     */
    public void setCallback(PageControl callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The annotation, done and edit buttons work without a listener. Every branch after the
        // null check needs one, so with no listener a tool click only logs and the tool stays
        // unmarked.
        if (v == annotationButton) {
            toggleAnnotation();
        } else if (v == doneButton) {
            exitAnnotation();
        } else if (v == editButton) {
            if (pageViewListener != null) {
                pageViewListener.onEditClicked();
            }
        } else if (pageViewListener == null) {
            Log.w(TAG, "onClick: no listener");
        } else if (v == undoButton) {
            pageViewListener.onUndoClicked(v);
        } else if (v == redoButton) {
            pageViewListener.onRedoClicked(v);
        } else if (v == moreButton) {
            pageViewListener.onMoreToolsClicked(v);
        } else if (annotationToolMap.containsKey(id)) {
            selectTool(id, true);
        }
    }

    // ---- annotation ----

    /**
     * Starts annotating with the tool picked last (the first one at first), or ends it.
     */
    protected void toggleAnnotation() {
        if (annotating) {
            exitAnnotation();
        } else if (annotationAvailable && editEnabled) {
            // Example: bar of pen and text, nothing picked yet, so pen's generated id becomes the
            // selection.
            if (selectedToolId == View.NO_ID && !toolButtons.isEmpty()) {
                selectedToolId = toolButtons.get(0).getId();
            }
            annotating = true;
            if (toolsBar != null) {
                // Annotating with hidden bars keeps the tool bar hidden until toggleToolbars shows
                // them again.
                toolsBar.setVisibility(toolbarsShown ? VISIBLE : GONE);
            }
            // With an empty tool bar annotating still turns on, but the listener gets no start
            // call.
            if (pageViewListener != null && selectedToolId != View.NO_ID) {
                pageViewListener.onAnnotationStarted(selectedToolId);
            }
            applyToolStyle(selectedToolId);
            markSelectedTool();
            refreshPanel();
        }
    }

    public void exitAnnotation() {
        // Does nothing when not annotating, so onPageUnloaded is sent once per session.
        if (annotating) {
            annotating = false;
            if (toolsBar != null) {
                toolsBar.setVisibility(GONE);
            }
            if (pageViewListener != null) {
                pageViewListener.onPageUnloaded();
            }
            refreshPanel();
        }
    }

    public boolean isAnnotating() {
        return annotating;
    }

    /**
     * Hands the current tool and its style to the listener again, e.g. for a page shown since.
     */
    protected void refreshAnnotation() {
        if (annotating && selectedToolId != View.NO_ID && pageViewListener != null) {
            pageViewListener.onAnnotationToolSelected(selectedToolId);
            applyToolStyle(selectedToolId);
        }
    }

    private void selectTool(int viewId, boolean notify) {
        // With notify false only the buttons' selected state changes. The listener hears nothing
        // and no style is sent.
        selectedToolId = viewId;
        markSelectedTool();
        if (annotating && notify && pageViewListener != null) {
            pageViewListener.onAnnotationToolSelected(viewId);
            applyToolStyle(viewId);
        }
    }

    private void markSelectedTool() {
        for (View button : toolButtons) {
            // Outside annotation every button is unselected, even the remembered one.
            button.setSelected(annotating && button.getId() == selectedToolId);
        }
    }

    /**
     * Pens, highlighter and shapes start with the default size and colour set for their kind.
     */
    private void applyToolStyle(int viewId) {
        AnnotationInfo info = annotationToolMap.get(viewId);
        if (info == null || pageViewListener == null) {
            return;
        }
        int size;
        int color;
        // Example: Highlight with highlightSize 12 and highlightColor 0 sends only
        // onStrokeSizeChanged(viewId, 12). Text, eraser, image, speech bubble, select and laser
        // return before any call.
        switch (info) {
            case Highlight:
                size = highlightSize;
                color = highlightColor;
                break;
            case ArrowLine:
            case Line:
                size = arrowSize;
                color = arrowColor;
                break;
            case Points:
            case Rect:
            case Ellipse:
                size = penSize;
                color = penColor;
                break;
            default:
                return;
        }
        if (size > 0) {
            pageViewListener.onStrokeSizeChanged(viewId, size);
        }
        if (color != 0) {
            pageViewListener.onColorPicked(color);
        }
    }

    /**
     * Puts a button on the tool bar for each active tool the config allows, in list order.
     */
    @Override
    public void setActiveTools(List<AnnotationTool> tools) {
        activeTools = tools;
        toolsChanged = true;
        rebuildTools();
    }

    private void rebuildTools() {
        if (toolsBar == null) {
            return;
        }
        // Old buttons and their map entries go first, so the map never holds ids of views no
        // longer on the bar.
        for (View button : toolButtons) {
            toolsBar.removeView(button);
            annotationToolMap.remove(button.getId());
        }
        toolButtons.clear();
        int selectedInfo = -1;
        if (activeTools != null) {
            for (AnnotationTool tool : activeTools) {
                int toolId = tool.getId();
                // Skips inactive tools, ids outside 0 to 10 and tools the config forbids, so a
                // list of only those leaves an empty bar.
                if (!tool.isActive() || toolId < 0 || toolId >= TOOL_INFOS.length || !isToolAllowed(toolId)) {
                    continue;
                }
                ImageButton button = new ImageButton(getContext());
                // Each button gets a fresh unique id, which is its key in annotationToolMap.
                button.setId(View.generateViewId());
                button.setImageResource(TOOL_ICONS[toolId]);
                button.setContentDescription(TOOL_INFOS[toolId].name());
                button.setOnClickListener(this);
                // Inserting at toolButtons.size() keeps tool buttons in list order at the front,
                // before the undo, redo and other children of the bar.
                toolsBar.addView(button, toolButtons.size());
                toolButtons.add(button);
                annotationToolMap.put(button.getId(), TOOL_INFOS[toolId]);
            }
        }
        // The tool picked before stays picked when it is still on the bar.
        AnnotationInfo previous = annotationToolMap.get(selectedToolId);
        selectedToolId = View.NO_ID;
        for (View button : toolButtons) {
            if (annotationToolMap.get(button.getId()) == previous) {
                selectedToolId = button.getId();
            }
        }
        // An empty bar leaves NO_ID, which toggleAnnotation and refreshAnnotation treat as no
        // tool.
        if (selectedToolId == View.NO_ID && !toolButtons.isEmpty()) {
            selectedToolId = toolButtons.get(0).getId();
        }
        markSelectedTool();
    }

    private boolean isToolAllowed(int toolId) {
        // Example: config 6 (binary 110) allows tool 0, which needs bit 1, and tool 1, which needs
        // bit 2, but not tool 2, which needs bit 3 (value 8).
        return annotationConfig == -1 || (annotationConfig != 0 && (annotationConfig & (1 << (toolId + 1))) != 0);
    }

    public void setAnnotationToolsConfig(int config) {
        annotationConfig = config;
        rebuildTools();
        // Visibility is re-applied because a config of 0 also hides the laser toggle.
        showAnnotationButtons(annotationAvailable && editEnabled, laserAvailable);
    }

    protected boolean isLaserDisabled() {
        // Config 0 alone disables the laser; -1 and any other value leave it to showLaser.
        return annotationConfig == 0;
    }

    public void setAnnotationMoreButtonVisibility(boolean visible) {
        moreButtonVisible = visible;
        refreshPanel();
    }

    /**
     * Whether the page shown can be annotated and can show the laser pointer. Annotation that is
     * no longer available ends.
     */
    public void setAnnotationAvailable(boolean annotation, boolean laser) {
        annotationAvailable = annotation;
        laserAvailable = laser;
        // Turning availability or edit permission off ends an annotation in progress before the
        // buttons are hidden.
        if (!(annotation && editEnabled)) {
            exitAnnotation();
        }
        showAnnotationButtons(annotation && editEnabled, laser);
    }

    public void showAnnotationButtons(boolean bShown, boolean bWithLaserPoint) {
        // toolButtonsShown false hides both the annotation button and the laser toggle, whatever
        // the page allows.
        setToolsVisible(bShown && toolButtonsShown, bWithLaserPoint && toolButtonsShown);
    }

    public void setToolsVisible(boolean showAnnotation, boolean showLaser) {
        if (annotationButton != null) {
            annotationButton.setVisibility(showAnnotation ? VISIBLE : GONE);
        }
        if (modeToggle != null) {
            // A hidden or disabled laser is also unchecked, so it cannot stay on out of sight.
            modeToggle.setVisibility(showLaser && !isLaserDisabled() ? VISIBLE : GONE);
            if (!showLaser || isLaserDisabled()) {
                modeToggle.setChecked(false);
            }
        }
    }

    /**
     * Whether the user may change the page (annotate, edit a note).
     */
    public void setEditEnabled(boolean enabled) {
        editEnabled = enabled;
        // Losing edit permission ends annotation right away and sends onPageUnloaded.
        if (!enabled) {
            exitAnnotation();
        }
        showAnnotationButtons(annotationAvailable && enabled, laserAvailable);
        refreshPanel();
    }

    public void setDefaultPenSize(int size) {
        penSize = size;
    }

    public void setDefaultPenColor(int color) {
        penColor = color;
    }

    public void setDefaultHighlightSize(int size) {
        highlightSize = size;
    }

    public void setDefaultHighlightColor(int color) {
        highlightColor = color;
    }

    public void setDefaultArrowSize(int size) {
        arrowSize = size;
    }

    public void setDefaultArrowColor(int color) {
        arrowColor = color;
    }

    public void setUndoEnabled(boolean enabled) {
        if (undoButton != null) {
            undoButton.setEnabled(enabled);
        }
    }

    public void setRedoEnabled(boolean enabled) {
        if (redoButton != null) {
            redoButton.setEnabled(enabled);
        }
    }

    /**
     * The page reports the tool it draws with; the bar marks it without telling the listener.
     */
    public void setShapeDrawTool(AnnotationInfo shapeDrawStyle) {
        // Only the first button of that kind is marked. Nothing changes when no button draws that
        // kind.
        for (View button : toolButtons) {
            if (annotationToolMap.get(button.getId()) == shapeDrawStyle) {
                selectTool(button.getId(), false);
                return;
            }
        }
    }

    /**
     * Closes the tool bar; annotating goes on with the tool picked.
     */
    public void collapse() {
        // The annotating flag is untouched, so refreshToolbar shows the bar again while annotating
        // and the bars are shown.
        if (toolsBar != null) {
            toolsBar.setVisibility(GONE);
        }
    }

    /**
     * Reloads the tools kept on the bar and redraws the panel.
     */
    public void refresh() {
        if (toolsPresenter != null) {
            // Goes through setActiveTools, so needsRefresh reports true afterwards.
            setActiveTools(toolsPresenter.getAnnotationTools());
        }
        refreshPanel();
    }

    /**
     * Ends annotating and clears undo, redo and the laser pointer.
     */
    public void reset() {
        // Exits before clearing, so the listener gets onPageUnloaded first. Unchecking the laser
        // also notifies the listener when it was on.
        exitAnnotation();
        setUndoEnabled(false);
        setRedoEnabled(false);
        if (modeToggle != null) {
            modeToggle.setChecked(false);
        }
    }

    /**
     * True after the tool list changed until refreshAnnotationTools runs.
     */
    public boolean needsRefresh() {
        // Set by every setActiveTools call, including through refresh, and cleared only by
        // refreshAnnotationTools.
        return toolsChanged;
    }

    public void refreshAnnotationTools() {
        toolsChanged = false;
        refreshAnnotation();
    }

    public void refreshToolbar() {
        if (bottomBar != null) {
            // An active sign panel hides the bottom bar even when the bars are meant to be shown.
            bottomBar.setVisibility(toolbarsShown && !signActive ? VISIBLE : GONE);
        }
        // The tool bar is touched only while annotating, so outside annotation it stays hidden.
        if (toolsBar != null && annotating) {
            toolsBar.setVisibility(toolbarsShown ? VISIBLE : GONE);
        }
        refreshPagination();
    }

    /**
     * A tap on the page shows or hides the bars. With a sign panel the bars stay as they are.
     */
    public void toggleToolbars() {
        if (hasSignPanel()) {
            return;
        }
        toolbarsShown = !toolbarsShown;
        refreshToolbar();
        if (pageViewListener != null) {
            pageViewListener.onToolbarsVisibilityChanged(toolbarsShown);
        }
    }

    protected void hideToolbar() {
        // Only a real change is applied, so the listener hears at most one hide.
        if (toolbarsShown) {
            toolbarsShown = false;
            refreshToolbar();
            if (pageViewListener != null) {
                pageViewListener.onToolbarsVisibilityChanged(false);
            }
        }
    }

    /**
     * The bottom bar gives way to the position comment input; while it is hidden that way a new
     * position comment is pending.
     */
    public void setBottomBarVisible(boolean visible) {
        // Hiding marks a position comment as pending, and showing clears the mark.
        newPositionComment = !visible;
        if (bottomBar != null) {
            bottomBar.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public boolean hasNewPositionComment() {
        return newPositionComment;
    }

    /**
     * Locks the bottom bar's buttons while a menu of the screen is open.
     */
    public void setNavigationEnabled(boolean enabled) {
        // Without a bottom bar, the whole panel and all its children are locked.
        setEnabled(bottomBar != null ? bottomBar : this, enabled);
    }

    /**
     * Recurses through every descendant, since disabling a ViewGroup alone leaves its children
     * enabled.
     */
    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    public HListView getPageThumbListView() {
        return pageThumbListView;
    }

    /**
     * Edit (of a web note) shows for regular files the user may change, when the listener says
     * the page is one, outside annotation and clips.
     */
    protected void refreshPanel() {
        // Example: a regular web note page with editing allowed, not annotating and not in clip
        // mode shows Edit. Starting annotation hides it and shows undo, redo, done and, if
        // allowed, more.
        boolean showEdit = isRegularFile() && editEnabled && !annotating && !clipMode
                && pageViewListener != null && pageViewListener.isWebNotePage();
        if (editButton != null) {
            editButton.setVisibility(showEdit ? VISIBLE : GONE);
        }
        if (undoButton != null) {
            undoButton.setVisibility(annotating ? VISIBLE : GONE);
        }
        if (redoButton != null) {
            redoButton.setVisibility(annotating ? VISIBLE : GONE);
        }
        if (moreButton != null) {
            moreButton.setVisibility(annotating && moreButtonVisible ? VISIBLE : GONE);
        }
        if (doneButton != null) {
            doneButton.setVisibility(annotating ? VISIBLE : GONE);
        }
        if (annotationButton != null) {
            // Activated follows annotating. The branding tint is applied only while annotating
            // with a callback set.
            annotationButton.setActivated(annotating);
            if (annotating && callback != null) {
                annotationButton.setColorFilter(callback.getBrandingColor());
            } else {
                annotationButton.clearColorFilter();
            }
        }
    }

    /**
     * The base panel has no pagination view; subclasses place theirs here.
     */
    protected void refreshPagination() {
    }

    protected boolean isRegularFile() {
        return true;
    }

    protected boolean hasSignPanel() {
        return false;
    }

    // ---- signing ----

    /**
     * Whether the viewer is signing: the sign panel is active or AnnotationColors is in a sign
     * mode.
     */
    public boolean isSigning() {
        // Any non-zero AnnotationColors mode counts as signing even when the sign panel is not
        // active.
        return signActive || AnnotationColors.getInstance().getMode() != 0;
    }

    protected boolean isSignActive() {
        return signActive;
    }

    protected void setSignActive(boolean active) {
        signActive = active;
        // The bottom bar's visibility depends on signActive, so it is refreshed at once.
        refreshToolbar();
    }

    /**
     * The panel's sign button, when it has one.
     */
    public View getSignButton() {
        return null;
    }

    /**
     * Hides the sign button while a sign menu is open; it keeps its place as the menu's anchor.
     */
    public void hideSignButtons() {
        View signButton = getSignButton();
        if (signButton != null) {
            // INVISIBLE keeps the button's space, so a menu anchored to it stays in place.
            signButton.setVisibility(INVISIBLE);
        }
    }

    public void resetSignButtons() {
        View signButton = getSignButton();
        if (signButton != null) {
            signButton.setVisibility(VISIBLE);
            signButton.setActivated(false);
        }
    }

    // ---- clip recording ----

    /**
     * Whether a clip is being recorded.
     */
    protected boolean isRecording() {
        return recording;
    }

    /**
     * Whether the recording is paused.
     */
    protected boolean isPaused() {
        return paused;
    }

    public void enterClipMode() {
        // clipMode is left as it is. updateClipButtons sets it when the clip controls come up.
        recording = true;
        paused = false;
        setStatusUpdatesEnabled(true);
        refreshPanel();
    }

    public void exitClipMode() {
        recording = false;
        paused = false;
        clipMode = false;
        setStatusUpdatesEnabled(false);
        refreshPanel();
    }

    public void onPanelPaused() {
        // Pausing stops status updates; onPanelResumed turns them on again.
        paused = true;
        setStatusUpdatesEnabled(false);
    }

    public void onPanelResumed() {
        paused = false;
        setStatusUpdatesEnabled(true);
    }

    /**
     * clipShown: the clip controls are up; toolButtonsShown: the toolbar's annotation buttons may
     * show.
     */
    protected void updateClipButtons(boolean clipShown, boolean toolButtonsShown) {
        // Visibility is re-applied because toolButtonsShown gates the annotation button and the
        // laser toggle.
        clipMode = clipShown;
        this.toolButtonsShown = toolButtonsShown;
        showAnnotationButtons(annotationAvailable && editEnabled, laserAvailable);
        refreshPanel();
    }

    /**
     * The clip controls need the bars on screen.
     */
    protected void updateClipLayout() {
        // Forces the bars on without telling the listener, unlike toggleToolbars and hideToolbar.
        toolbarsShown = true;
        if (bottomBar != null) {
            bottomBar.setVisibility(VISIBLE);
        }
        if (flipper != null) {
            flipper.setVisibility(VISIBLE);
        }
        requestLayout();
    }

    /**
     * While a recording runs the panel refreshes its state a moment after each change.
     */
    public void setStatusUpdatesEnabled(boolean enabled) {
        statusUpdatesEnabled = enabled;
    }

    public void showClipSizeAlert(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Back ends annotating first.
     *
     * @return true when back was used here
     */
    public boolean handleBackPressed() {
        // Back outside annotation returns false and is left to the caller.
        if (annotating) {
            exitAnnotation();
            return true;
        }
        return false;
    }
}

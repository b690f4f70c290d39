/*
 * Screen that lists annotation tools with an on/off switch per row and saves the switched-on ones.
 * The presenter loads tools from its model when the view is attached and hands them back through
 * showTools, where they are filtered by the optional "extra_annotation_config" bitmask before
 * filling the adapter. Tapping a row flips that tool's active flag; Done collects the active
 * tools, asks the presenter to save them and finishes the activity.
 */
package com.belrazo.binder.ui.pageview.annotation.tools;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseListFragment;
import com.belrazo.binder.ui.common.ObjectListAdapter;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lists the annotation tools and lets the user switch each one on or off.
 *
 */
public class ToolsFragment extends BaseListFragment
        implements View.OnClickListener, ActionBarListenerProvider, ToolsView {

    protected ToolsAdapter adapter;

    private ToolsPresenter presenter;

    /**
     * Bitmask read from the arguments: -1 means no filtering, 0 hides every tool, and otherwise
     * bit id + 1 has to be set for a tool to be listed.
     */
    private int annotationConfig = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments has to return a bundle here, since containsKey is called on it directly.
        Bundle bundle = getArguments();

        if (bundle.containsKey("extra_annotation_config")) {
            annotationConfig = bundle.getInt("extra_annotation_config", -1);
        }

        // The presenter is created and its model initialised here, before onViewCreated attaches
        // the view and triggers loading.
        presenter = new ToolsPresenterImpl();
        presenter.initModel(getContext());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_right_text:
                submitTools();
                break;

            default:
                break;
        }
    }

    /**
     * Keeps only the tools whose switch is on, in list order; an empty list is still saved, and
     * then the activity closes.
     */
    private void submitTools() {
        List<AnnotationTool> tools = new ArrayList<>();
        int count = adapter.getCount();
        for (int i = 0; i < count; ++i) {
            AnnotationTool tool = adapter.getItem(i);
            if (tool != null && tool.isActive()) {
                tools.add(tool);
            }
        }

        if (presenter != null) {
            presenter.saveTools(tools);
        }
        ActivityUtils.finishActivity(getActivity());
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {

            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Annotation_Tools);
                actionbar.hideLeftSwitcher();
                actionbar.setRightText(R.string.Done);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tools, container, false);
        return rootView;
    }

    /**
     * The adapter has to be set up before attachView, because the presenter calls showTools
     * synchronously from attachView and showTools ignores the tools while adapter is null.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupAdapter();
        super.getListView().setAdapter(adapter);

        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Detaching before the view is torn down stops the presenter from calling back into a
     * destroyed list.
     */
    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.release();
            presenter = null;
        }

        super.onDestroy();
    }

    /**
     * Appends the filtered tools to the adapter; a null or empty result, such as with config 0,
     * leaves the list unchanged.
     */
    @Override
    public void showTools(List<AnnotationTool> tools) {
        if (adapter != null) {
            tools = filterTools(tools);
            if (tools == null || tools.isEmpty()) {
                return;
            }
            adapter.addAll(tools);
        }
    }

    /**
     * Flips the tapped tool's active flag in place and refreshes the rows so the switch reflects
     * it; nothing is saved until Done.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (adapter != null) {
            AnnotationTool item = adapter.getItem(position);
            if (item != null) {
                boolean active = item.isActive();
                item.setActive(!active);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Can be overridden to supply a different adapter; it runs before the adapter is set on the
     * list.
     */
    protected void setupAdapter() {
        adapter = new ToolsAdapter(getActivity());
    }

    /**
     * Works on the list it is given and removes entries through its iterator. For a tool with id 2
     * the mask is 1 << 3 = 8, so it stays only when annotationConfig has bit 3 set; config 0x0C
     * keeps ids 1 and 2 and drops the rest. When config is -1 or the list is null or empty, the
     * input is returned unchanged.
     */
    private List<AnnotationTool> filterTools(List<AnnotationTool> tools) {
        if (tools != null && !tools.isEmpty() && (annotationConfig != -1)) {
            if (annotationConfig == 0) {// Clear All tools
                tools = null;
            } else {
                for (Iterator<AnnotationTool> it = tools.iterator(); it.hasNext();) {
                    AnnotationTool tool = it.next();
                    for (int i = 1; i < 12; i++) {
                        int id = tool.getId();
                        int mask = 1 << (id + 1);
                        if ((annotationConfig & mask) == 0) {
                            it.remove();
                            break;
                        }
                    }

                }
            }
        }
        return tools;
    }

    private static class ToolsAdapter extends ObjectListAdapter<AnnotationTool> {

        public ToolsAdapter(Context context) {
            super(context);
        }

        /**
         * Uses the tool's id as the item id.
         */
        @Override
        public long getItemId(int position) {
            AnnotationTool cell = super.getItem(position);
            return cell.getId();
        }

        @Override
        protected void bindView(View view, Context context, int type) {
            // Here we have already build the view, so cast the view to
            // be the viewHolder
            ViewHolder holder = (ViewHolder)view.getTag();
            // Set the item on each of the views in the viewHolder.
            AnnotationTool item = super.getItem(type);
            holder.bindItem(item);
        }

        /**
         * Inflates one row and caches its child views in a ViewHolder stored as the view's tag,
         * which bindView reads back.
         */
        @Override
        protected View createViewFromResource(Context context, int position, ViewGroup parent, int type) {
            // Create a view from the resources, and make a viewHolder to store
            // references to the icon, label and switch of the row.

            View view = LayoutInflater.from(context).inflate(R.layout.row_app, null);
            ViewHolder holder = new ViewHolder(view);

            // put the viewHolder into the view for later use
            view.setTag(holder);

            return view;
        }

        private static class ViewHolder {
            public ImageView iconView;
            public TextView labelView;
            public SwitchCompat toggleView;

            public ViewHolder(View row) {
                iconView = (ImageView)row.findViewById(R.id.icon);
                labelView = (TextView)row.findViewById(R.id.text);
                toggleView = (SwitchCompat)row.findViewById(R.id.switch_app_state);
            }

            /**
             * Picks icon and label by tool id; an id outside 0 to 10 sets both to resource 0, and
             * the switch always shows the tool's active flag.
             */
            public void bindItem(AnnotationTool item) {
                int id = item.getId();
                switch (id) {
                    case 0:
                        iconView.setImageResource(R.drawable.annotation_pen);
                        labelView.setText(R.string.Pen);
                        break;
                    case 2:
                        iconView.setImageResource(R.drawable.annotation_rect);
                        labelView.setText(R.string.Rectangle);
                        break;
                    case 3:
                        iconView.setImageResource(R.drawable.annotation_arrow);
                        labelView.setText(R.string.Arrow);
                        break;
                    case 4:
                        iconView.setImageResource(R.drawable.annotation_eraser);
                        labelView.setText(R.string.Eraser);
                        break;
                    case 5:
                        iconView.setImageResource(R.drawable.annotation_highlight);
                        labelView.setText(R.string.Highlight_Pen);
                        break;
                    case 1:
                        iconView.setImageResource(R.drawable.annotation_text);
                        labelView.setText(R.string.Text);
                        break;
                    case 6:
                        iconView.setImageResource(R.drawable.annotation_text_speech_bubble);
                        labelView.setText(R.string.Speech_Bubbles);
                        break;
                    case 7:
                        iconView.setImageResource(R.drawable.annotation_image);
                        labelView.setText(R.string.Image);
                        break;
                    case 8:
                        iconView.setImageResource(R.drawable.annotation_oval);
                        labelView.setText(R.string.Oval);
                        break;
                    case 9:
                        iconView.setImageResource(R.drawable.annotation_line);
                        labelView.setText(R.string.Line);
                        break;
                    case 10:
                        iconView.setImageResource(R.drawable.annotation_selecttool);
                        labelView.setText(R.string.Select_Tool);
                        break;
                    default:
                        iconView.setImageResource(0);
                        labelView.setText(0);
                        break;
                }
                toggleView.setChecked(item.isActive());
            }
        }
    }
}

/*
 * Supplies annotation tools to a view and keeps the view in step with the "annotation_tools"
 * preferences file. initialize creates and initialises the tool manager, then registers for
 * preference changes. attachView then pushes the manager's tools to the view at once. Later writes
 * to the "ids" key are parsed into a fresh tool list and pushed straight to the attached view,
 * without going through the manager. initialize must run before attachView or getAnnotationTools,
 * because both read the manager.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrazo.binder.ui.pageview.annotation.tools.AnnotationTool;
import com.belrazo.binder.ui.pageview.annotation.tools.AnnotationToolManagerImpl;
import com.belrazo.binder.ui.pageview.annotation.tools.ToolsModel;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AnnotationToolsPresenterImpl implements SharedPreferences.OnSharedPreferenceChangeListener, AnnotationToolsPresenter {
    private static final String TAG = AnnotationToolsPresenterImpl.class.getSimpleName();
    /**
     * Null before initialize and again after release.
     */
    private ToolsModel toolManager;
    private Context context;
    private AnnotationToolsView view;

    @Override
    public void initialize(Context context) {
        this.context = context;
        this.toolManager = new AnnotationToolManagerImpl();
        this.toolManager.init(context);
        SharedPreferences pref = this.context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
        if (pref != null) {
            pref.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void release() {
        if (this.toolManager != null) {
            this.toolManager.reset();
            this.toolManager = null;
        }

    }

    @Override
    public void attachView(AnnotationToolsView view) {
        this.view = view;
        List<AnnotationTool> entries = this.toolManager.getTools();
        this.view.setActiveTools(entries);
    }

    @Override
    public void detachView() {
        this.view = null;
        SharedPreferences pref = context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
        if (pref != null) {
            pref.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Runs for every changed key in the "annotation_tools" file, but only "ids" is acted on.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "onSharedPreferenceChanged(), key={}", key);
        if ("ids".equals(key)) {
            List<AnnotationTool> entries = new ArrayList<>();
            // An absent or empty value gives an empty list, and that list is still pushed, which
            // clears the view's active tools.
            String content = sharedPreferences.getString(key, "");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty((CharSequence) content)) {
                // Example: "3;7" gives tools 3 and 7, each created with true. split drops trailing
                // empty parts, so "3;7;" gives the same result. Every part must parse as an int,
                // or Integer.valueOf throws NumberFormatException.
                String[] arrIds = content.split(";");
                if (arrIds != null && arrIds.length > 0) {
                    for (String id : arrIds) {
                        AnnotationTool entry = new AnnotationTool(Integer.valueOf(id), true);
                        entries.add(entry);
                    }
                }
            }
            // Changes that arrive while no view is attached are dropped, not stored.
            if (view != null) {
                view.setActiveTools(entries);
            }
        }
    }

    @Override
    public List<AnnotationTool> getAnnotationTools() {
        return this.toolManager.getTools();
    }

}

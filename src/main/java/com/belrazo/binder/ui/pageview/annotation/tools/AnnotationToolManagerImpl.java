/*
 * Stores the user's toolbar choice as one string of ids and rebuilds the full tool list from it.
 * getTools puts the saved active ids first, then every other id in ALL_TOOLS as inactive, and
 * saveTools writes back only the active ones in list order. init must run before either call.
 * Without it, getTools falls back to the defaults and saveTools writes nothing.
 */
package com.belrazo.binder.ui.pageview.annotation.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps which annotation tools are on the toolbar, in the "annotation_tools" preferences: key
 * "ids" holds the ids of the active tools, separated by ';', in toolbar order. Until the user
 * chooses, the default tools are active.
 */
public class AnnotationToolManagerImpl implements ToolsModel {
    static final String PREFS = "annotation_tools";
    static final String KEY_IDS = "ids";
    /**
     * The tools in toolbar order, the first eight active by default.
     */
    static final List<Integer> ALL_TOOLS = Arrays.asList(9, 8, 4, 5, 3, 2, 0, 1, 6, 7, 10);
    /**
     * With this value, ids 9, 8, 4, 5, 3, 2, 0 and 1 start active, and 6, 7 and 10 start inactive.
     */
    static final int DEFAULT_ACTIVE = 8;

    private SharedPreferences prefs;

    @Override
    public void init(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The active tools in their saved order, then the inactive ones.
     */
    @Override
    public List<AnnotationTool> getTools() {
        List<Integer> activeIds = new ArrayList<>();
        String saved = prefs != null ? prefs.getString(KEY_IDS, null) : null;
        // A missing key means the user has never chosen, so the defaults apply. An empty string
        // means the user chose no tools, so none are active.
        if (saved == null) {
            activeIds.addAll(ALL_TOOLS.subList(0, DEFAULT_ACTIVE));
        } else if (!saved.isEmpty()) {
            for (String id : saved.split(";")) {
                try {
                    // Any number that parses becomes an active tool, whether or not ALL_TOOLS
                    // lists it.
                    activeIds.add(Integer.valueOf(id));
                } catch (NumberFormatException e) {
                    // an unknown entry is skipped
                }
            }
        }
        List<AnnotationTool> tools = new ArrayList<>();
        for (Integer id : activeIds) {
            tools.add(new AnnotationTool(id, true));
        }
        // For example, a saved value of "4;9" gives 4 and 9 active, then 8, 5, 3, 2, 0, 1, 6, 7
        // and 10 inactive.
        for (Integer id : ALL_TOOLS) {
            if (!activeIds.contains(id)) {
                tools.add(new AnnotationTool(id, false));
            }
        }
        return tools;
    }

    /**
     * Saves the active tools of the list in its order.
     */
    @Override
    public void saveTools(List<AnnotationTool> tools) {
        StringBuilder ids = new StringBuilder();
        if (tools != null) {
            for (AnnotationTool tool : tools) {
                if (tool.isActive()) {
                    // The separator goes only between ids, so two active tools 4 and 9 save as
                    // "4;9".
                    if (ids.length() > 0) {
                        ids.append(';');
                    }
                    ids.append(tool.getId());
                }
            }
        }
        if (prefs != null) {
            // apply writes in the background. A null list, or one with no active tools, saves an
            // empty string, which means none rather than the defaults.
            prefs.edit().putString(KEY_IDS, ids.toString()).apply();
        }
    }

    /**
     * Lets go of the preferences; init loads them again. The saved choice stays.
     */
    @Override
    public void reset() {
        prefs = null;
    }
}

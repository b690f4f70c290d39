/*
 * Drawing tool of the presented page. Callers pick a tool, a colour and a stroke, and the
 * ToolListener reports the chosen tool and whether undo and redo are possible.
 */
package com.belrazo.meetsdk;

/**
 * The drawing tool of the presented page.
 */
public interface ToolProvider {

    enum ToolType {
        None,
        LaserPointer,
        Annotation
    }

    interface ToolListener {
        void onToolSelected(ToolProvider provider, ToolType tool);

        void onUndoStatusChanged(ToolProvider provider, boolean isEnabled);

        void onRedoStatusChanged(ToolProvider provider, boolean isEnabled);
    }

    void setTool(ToolType tool);

    void setColor(int color);

    void setStrokeSize(float strokeSize);

    void setToolListener(ToolListener listener);
}

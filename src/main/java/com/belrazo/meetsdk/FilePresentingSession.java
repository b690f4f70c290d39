/*
 * Interface of file presenting; the listener learns when presenting stops, and drawing goes
 * through the ToolProvider.
 */
package com.belrazo.meetsdk;

/**
 * The file presenting of a meet: the presenter shows pages of files, the others follow.
 */
public interface FilePresentingSession {

    interface FilePresentingListener {
        void onFilePresentingStopped(FilePresentingSession session);
    }

    ToolProvider getToolProvider();
}

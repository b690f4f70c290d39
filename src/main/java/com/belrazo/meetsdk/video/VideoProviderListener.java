/*
 * Holds LeftListener, which VideoProvider calls with itself as the session that was left.
 */
package com.belrazo.meetsdk.video;

import com.belrazo.meetsdk.VideoSession;

public class VideoProviderListener {

    /**
     * The video was left, by the user or by the engine.
     */
    public interface LeftListener {
        void onVideoLeft(VideoSession session);
    }
}

/*
 * Owns at most one MediaPlayer, created per message and released on every stop, completion or
 * error. playFeed always stops the current message first, so player and playingFeed change
 * together, and setState pushes each change to the feed's widget and the listener. onCompletion
 * stops before reporting, so the listener can start the next feed from inside onPlayCompleted.
 */
package com.belrazo.binder.ui.flow;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.ui.base.CommentItemState;
import com.belrazo.binder.ui.vo.AudioState;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.util.Log;

import java.io.IOException;

/**
 * Plays the voice message of one feed at a time. The feed's audio state follows the playback
 * (PLAYING, then NORMAL), and the listener is asked to redraw the feed on each change and told
 * when a message played to its end, so it can go on with the next one.
 */
public class FlowController implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = FlowController.class.getSimpleName();

    public interface FlowListener {
        /**
         * The feed's audio state changed; its row has to be drawn again.
         */
        void updateFeedItem(DecoratedFeed feed);

        void onPlayCompleted(DecoratedFeed feed);
    }

    /**
     * May be null; every call into it is guarded.
     */
    private final FlowListener listener;
    private MediaPlayer player;
    /**
     * Non-null exactly while a message plays; isActive and the same-feed toggle both test it.
     */
    private DecoratedFeed playingFeed;
    private DecoratedFeed editingFeed;

    public FlowController(FlowListener listener) {
        this.listener = listener;
    }

    /**
     * Whether a message is playing.
     */
    public boolean isActive() {
        return playingFeed != null;
    }

    /**
     * Plays the feed's voice message, stopping the one playing; playing the same feed again
     * stops it.
     */
    public void playFeed(DecoratedFeed feed) {
        if (feed == null) {
            return;
        }
        // Checked before stop clears playingFeed, so tapping the playing feed only stops it.
        boolean same = feed == playingFeed;
        stop();
        if (same) {
            return;
        }
        String source = sourceOf(feed);
        if (TextUtils.isEmpty(source)) {
            Log.w(TAG, "playFeed: no audio for the feed");
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // prepare() is the synchronous form, so playback has started by the time playFeed
            // returns.
            player.setDataSource(source);
            player.prepare();
            player.start();
        } catch (IOException | IllegalStateException e) {
            Log.e(TAG, "playFeed: " + e.getMessage());
            releasePlayer();
            return;
        }
        playingFeed = feed;
        setState(feed, AudioState.PLAYING);
    }

    static String sourceOf(DecoratedFeed feed) {
        Resource res = feed.getFeed() != null ? feed.getFeed().getResource() : null;
        if (res == null) {
            return null;
        }
        // Prefers the content path and falls back to the URL, which may itself be empty; playFeed
        // then logs and returns.
        return !TextUtils.isEmpty(res.getContentPath()) ? res.getContentPath() : res.getUrl();
    }

    private void setState(DecoratedFeed feed, AudioState state) {
        CommentItemState widget = feed.getCommentWidget();
        if (widget != null) {
            widget.setState(state);
        }
        if (listener != null) {
            listener.updateFeedItem(feed);
        }
    }

    /**
     * Stops the message playing, if any.
     */
    public void stop() {
        // Keeps the feed before clearing the field so its row can still be set back to NORMAL and
        // redrawn.
        DecoratedFeed feed = playingFeed;
        releasePlayer();
        playingFeed = null;
        if (feed != null) {
            setState(feed, AudioState.NORMAL);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            try {
                // stop can throw when the player never reached a prepared or started state, and
                // release still runs afterwards.
                player.stop();
            } catch (IllegalStateException e) {
                // not started
            }
            player.release();
            player = null;
        }
    }

    public boolean isEditing(DecoratedFeed feed) {
        return feed != null && feed == editingFeed;
    }

    public void stopEditing() {
        editingFeed = null;
    }

    public void release() {
        stop();
        editingFeed = null;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Captured before stop clears it, so the listener is told only after the feed is back to
        // NORMAL.
        DecoratedFeed feed = playingFeed;
        stop();
        if (feed != null && listener != null) {
            listener.onPlayCompleted(feed);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "playback error " + what);
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, and onPlayCompleted is never sent after an error.
        return true;
    }
}

/*
 * Holds the audio-player state for one comment message: its AudioState, playback duration and
 * progress, plus the fixed Message2 that supplies the media length.
 */
package com.belrazo.binder.ui.base;

import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.ui.vo.AudioState;

/**
 * Class for saving the audio player state.
 */

public class CommentItemState {
    private AudioState state;
    private final Message2 comment;
    private float duration;
    private int progress;

    private CommentItemState(Message2 comment) {
        this.comment = comment;
    }

    public static <T> CommentItemState newInstance(Message2 comment) {
        return new CommentItemState(comment);
    }

    public AudioState getState() {
        return state;
    }

    public void setState(AudioState state) {
        this.state = state;
        // Moving to NORMAL resets progress to 0, while every other state keeps the current
        // progress.
        if(state==AudioState.NORMAL)
            setProgress(0);
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getCommentTime() {
        // Gives -1 when the state was built with a null comment; otherwise gives the message's
        // media duration.
        return comment != null ? comment.getMediaDuration() : -1;
    }
}

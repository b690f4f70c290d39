/*
 * Wraps one comment message with its audio playback state, duration and progress for the comment
 * list. Instances come only from create, and two items are equal, and hash alike, exactly when
 * their comment messages are equal, so state, duration and progress never affect equality.
 */
package com.belrazo.binder.ui.pageview.comment;

import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.ui.vo.AudioState;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Data Object represent all rich comments type
 *
 */
public class CommentItem {

    private Message2 comment;   // original comment
    private float duration;
    private AudioState state;
    private int progress;

    /**
     * Private so that every item is built through create with its comment attached.
     */
    private CommentItem() {
    }

    public static CommentItem create(Message2 comment) {
        CommentItem ret = new CommentItem();
        ret.setComment(comment);
        return ret;
    }

    public Message2 getComment() {
        return comment;
    }

    private void setComment(Message2 comment) {
        this.comment = comment;
    }

    public AudioState getState() {
        return state;
    }

    public void setState(AudioState state) {
        this.state = state;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public int getProgress() { return progress; }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Returns the message's media duration, or 0 when no comment is set; this is separate from the
     * duration field that callers set.
     */
    public long getCommentTime() {
        //analysis the item information from the comment
        if (comment != null) {
            return comment.getMediaDuration();
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CommentItem that = (CommentItem)o;

        return new EqualsBuilder().append(comment, that.comment).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(comment).toHashCode();
    }
}

/*
 * Adds a comment's index and x/y position to Message2; each is stored as a long and narrowed to
 * int with a plain cast.
 */
package com.belrazo.binder.model.entity;

public class PositionComment extends Message2 {

    public int getPositionCommentIndex() {
        return (int) super.getLong("position_comment_index");
    }

    public int getX() {
        return (int) super.getLong("x");
    }

    public int getY() {
        return (int) super.getLong("y");
    }
}

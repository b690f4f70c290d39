/*
 * Derives display strings and flags from a Message2 comment. getCommentText prefers the rich text
 * and falls back to the plain text, while getPlainText reads only the plain text; isEmpty builds
 * on getCommentText.
 */
package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Message2;

public class CommentUtils {
    public static String getCommentText(Message2 comment) {
        String displayedText = "";
        if (!TextUtils.isEmpty(comment.getRichText())) {
            displayedText = comment.getRichText();
        } else {
            displayedText = comment.getText();
        }

        // Both sources may be empty or null, so this turns either case into "" and callers never
        // need a null check.
        if (TextUtils.isEmpty(displayedText))
            displayedText = "";

        return displayedText;
    }

    public static String getPlainText(Message2 comment) {
        String plainText = comment.getText();
        if (TextUtils.isEmpty(plainText))
            plainText = "";

        return plainText;
    }

    /**
     * True for a missing comment and for one whose text, rich or plain, is empty.
     */
    public static boolean isEmpty(Message2 comment) {
        return comment == null || TextUtils.isEmpty(getCommentText(comment));
    }

    public static boolean isAudioComment(Message2 comment) {
        return comment != null && comment.hasMedia();
    }
}

/*
 * Holds the pieces of parsed BBCode text. Token.toText joins their plain text back into one
 * string, skipping a null list, null tokens and null text, so a null or empty list gives an empty
 * string.
 */
package com.belrazo.binder.ui.bbcode;

import java.util.List;

/**
 * Pieces of a BBCode text.
 */
public class BBCodeParser {

    /**
     * One piece of the text, with its tags taken off
     */
    public static class Token {
        public final String text;

        public Token(String text) {
            this.text = text;
        }

        /**
         * The plain text of the tokens, one after the other
         */
        public static String toText(List<Token> tokens) {
            StringBuilder sb = new StringBuilder();
            if (tokens != null) {
                for (Token token : tokens) {
                    if (token != null && token.text != null) {
                        sb.append(token.text);
                    }
                }
            }
            return sb.toString();
        }
    }
}

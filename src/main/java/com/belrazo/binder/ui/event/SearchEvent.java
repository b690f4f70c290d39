/*
 * Carries one keyword from whoever posts a search to its subscribers; the keyword can't change
 * once built.
 */
package com.belrazo.binder.ui.event;

/**
 * Posted on {@link EventBus} to start a global search for a keyword.
 */
public class SearchEvent {
    private final String keyword;

    public SearchEvent(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }
}

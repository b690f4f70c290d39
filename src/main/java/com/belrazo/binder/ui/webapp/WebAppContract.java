/*
 * Defines the contract between web-app views and their presenter, plus the immutable launch data
 * (internal flag, url, title, from) that the presenter carries.
 */
package com.belrazo.binder.ui.webapp;

public interface WebAppContract {

    final class ViewData {
        final boolean isInternalUrl;
        final String url;
        final String title;
        final String from;

        public ViewData(boolean isInternalUrl, String url, String title, String from) {
            this.isInternalUrl = isInternalUrl;
            this.url = url;
            this.title = title;
            this.from = from;
        }

        /**
         * Leaves from null, which makes WebAppFragment hide the back control.
         */
        ViewData(boolean isInternalUrl, String url, String title) {
            this(isInternalUrl, url, title, null);
        }

        public String getTitle() { return title; }
        public String getUrl() { return url; }
        public String getFrom() { return from; }
        public boolean isInternalUrl() { return isInternalUrl; }
    }

    interface View2 {
        void openNewUrl(String url, String title);
        void setPresenter(WebAppContract.Presenter presenter);
    }

    /**
     * In WebAppPresenter, getMessageHandler returns null until attachView runs.
     */
    interface Presenter {
        ViewData getViewData();
        String getUserId();
        String getToken();
        JsMessageHandler getMessageHandler();
    }
}

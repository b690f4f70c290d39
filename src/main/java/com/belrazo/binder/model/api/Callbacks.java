package com.belrazo.binder.model.api;

public interface Callbacks {

    /**
     * Each request reports either onCompleted with its result or onError with a code and message.
     */
    public interface AsyncCallback<T> {
        void onCompleted(T response);

        void onError(int errorCode, String errorMsg);
    }

}

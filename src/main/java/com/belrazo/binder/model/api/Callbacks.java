package com.belrazo.binder.model.api;

public interface Callbacks {

    /**
     * Each request reports either onCompleted with its result or onError with a code and message.
     */
    public interface AsyncCallback<T> {
        void onCompleted(T response);

        void onError(int errorCode, String errorMsg);
    }

    /**
     * The name most callers use for an AsyncCallback; being one, it can go wherever an
     * AsyncCallback is taken.
     */
    public interface Callback<T> extends AsyncCallback<T> {
    }

}

/*
 * Declares a set of hooks that mirror a Fragment's lifecycle, so another module can take the
 * presenter and each lifecycle event, with the fragment passed in on every event call.
 */
package com.belrazo.binder.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Help interface to pass the fragment callback methods to other modules
 */
public interface FragmentCallbacks<T extends BasePresenter, V extends Fragment> {
    void setPresenter(T presenter);

    void onAttach(V fragment);

    void onActivityResult(V fragment, int requestCode, int resultCode, Intent data);

    void onCreate(V fragment, Bundle savedInstanceState);

    void onViewCreated(V fragment, View view, Bundle savedInstanceState);

    void onResume(V fragment);

    void onDestroy(V fragment);

    void onDetach(V fragment);
}

package com.belrazo.binder.ui.base;

import android.support.v4.app.DialogFragment;

/**
 * Base of the dialog screens.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * Content that handles back itself
     */
    public interface DialogListener {
        /**
         * @return true when the press was consumed
         */
        boolean onBackPressed();
    }
}

/*
 * Full-screen editor activity that hosts one WEditorFragment under the tag "WEditorFragment" and
 * guards the back key against losing unsaved edits. onBackPressed asks the fragment to recompute
 * its dirty flag. A clean editor is closed and the activity exits, while a dirty one brings up a
 * confirmation dialog. That dialog's tag "discard_changes_confirm" routes its button callbacks
 * back here.
 */
package com.belrazo.binder.ui.webnote;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.util.Log;

public class WebNoteActivity extends MXStackActivity {
    private static final String TAG = WebNoteActivity.class.getSimpleName();

    @Override
    protected boolean isForceFullscreen() {
        return true;
    }

    @Override
    protected boolean isEditorActivity() {
        return true;
    }

    /**
     * The editor is kept under the tag that onBackPressed and the dialog look it up by.
     */
    @Override
    protected void initPrimaryFragment(Bundle savedInstanceState) {
        // On recreation the fragment manager restores the existing editor, so adding it again
        // would put a second one under the same tag.
        if (savedInstanceState == null) {
            super.addFragment(Fragment.instantiate(this, WEditorFragment.class.getName(),
                    getIntent().getBundleExtra("primary_fragment_args")), "WEditorFragment");
        }
    }

    @Override
    public void onBackPressed() {
        KeyboardUtils.setKeyboardState(true, this);
        WEditorFragment weFragment = (WEditorFragment)findFragmentByTag("WEditorFragment");
        if (weFragment != null) {
            // The dirty flag is read right after checkDirty, so the check runs again on every back
            // press.
            weFragment.checkDirty();
            if (weFragment.dirty) {
                Log.d(TAG, "The editor is dirty.");
                AlertDialogFragment.DialogBuilder mBuilder = new AlertDialogFragment.DialogBuilder(this);
                String str = BinderAppDelegate.getBrandedString(R.string.discard_changes_confirm);
                mBuilder.setMessage(str);
                mBuilder.setPositiveButton(R.string.YES, this);
                mBuilder.setNegativeButton(R.string.Cancel, this);
                // Returning here keeps the activity open; the choice arrives later through
                // onDialogPositiveClick or onDialogNegativeClick with this tag.
                super.showDialogFragment(mBuilder.create(), "discard_changes_confirm");
                return;
            } else {
                weFragment.close();
            }
        }
        // Reached when the editor is clean or absent; the keyboard state is set to false before
        // exiting, as on the confirmed-discard path.
        KeyboardUtils.setKeyboardState(false, this);
        exitWithoutCheck();
    }

    // Exit anyway
    public void exitWithoutCheck() {
        super.onBackPressed();
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("discard_changes_confirm".equals(tag)) {
            // Discarding exits first and only then closes the editor, if it is still found by its
            // tag.
            exitWithoutCheck();
            KeyboardUtils.setKeyboardState(false, this);
            WEditorFragment weFragment = (WEditorFragment)findFragmentByTag("WEditorFragment");
            if (weFragment != null) {
                weFragment.close();
            }
        }
    }

    @Override
    public void onDialogNegativeClick(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        // Cancel leaves the editor open with its changes; only the keyboard state is reset.
        if ("discard_changes_confirm".equals(tag)) {
            KeyboardUtils.setKeyboardState(false, this);
        }
    }
}

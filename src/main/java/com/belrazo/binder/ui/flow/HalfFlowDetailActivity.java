/*
 * Shows a flow detail screen that closes when its blank area is tapped and leaves with no
 * transition animation. On API 26 only, each resume checks a write-settings flag kept by
 * KeyboardUtils. If the flag is off, the user is sent to the system screen for this app's
 * write-settings permission, or the flag is turned on when permission is already granted. An OK
 * result from that screen also turns the flag on. onStop turns it off again when permission is
 * granted, unless a resume found it already on.
 */
package com.belrazo.binder.ui.flow;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.KeyboardUtils;

public class HalfFlowDetailActivity extends MXStackActivity {

    /**
     * Matches the startActivityForResult call in shouldClearEditTextFocus to the result checked in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 1000;

    private View blankSpace;
    /**
     * Set to false only when resume finds the write-settings flag on, and never set back, so
     * onStop leaves the flag alone for the rest of this instance.
     */
    private boolean restoreOnStop = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        blankSpace = findViewById(R.id.blank_space);
        // The blank area is shown and acts as a dismiss target: tapping it finishes the activity.
        blankSpace.setVisibility(View.VISIBLE);
        blankSpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        shouldClearEditTextFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Zero for both animations turns off the enter and exit transition for this pause.
        overridePendingTransition(0, 0);
    }

    @Override
    protected boolean needsApi26Workaround() {
        // Forces the workaround on API 26 exactly; every other version defers to the base class.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            return true;
        }
        return super.needsApi26Workaround();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result turns the flag on; any other result leaves it off, so the next resume
        // opens the settings screen again.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS && resultCode == RESULT_OK) {
            KeyboardUtils.setWriteSettingsEnabled(this, true);
        }
    }

    /**
     * Does not touch focus: on API 26 it asks for the write-settings permission or records that it
     * is granted.
     */
    private void shouldClearEditTextFocus() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            // The flag check comes first, so the permission screen is skipped once the flag is on.
            if (!KeyboardUtils.isWriteSettingsEnabled(this)) {
                if (!Settings.System.canWrite(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                } else {
                    KeyboardUtils.setWriteSettingsEnabled(this, true);
                }
            } else {
                restoreOnStop = false;
            }
        }
    }

    @Override
    protected void onStop() {
        // Clears the flag only on API 26, with write permission granted, and only if resume did
        // not find the flag already on.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O
                && Settings.System.canWrite(this)
                && restoreOnStop) {
            KeyboardUtils.setWriteSettingsEnabled(this, false);
        }
        super.onStop();
    }
}

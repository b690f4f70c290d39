/*
 * A trampoline activity whose only job is to end the app's task: start launches it on a fresh,
 * cleared task, and onCreate finishes it at once.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Closes the app: started on a cleared task (ActivityNavigator.navigateToExit), it finishes at
 * once and so leaves no screen of the app behind.
 */
public class ExitActivity extends Activity {

    public static void start(Context context) {
        Intent intent = new Intent(context, ExitActivity.class);
        // CLEAR_TASK works only together with NEW_TASK; the two remove every activity in the task
        // before this one starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }
}

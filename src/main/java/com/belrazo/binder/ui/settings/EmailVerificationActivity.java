/*
 * Opens the e-mail verification screen through MXStackActivity, passing the fragment class name
 * and the caller's bundle as two intent extras.
 */
package com.belrazo.binder.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * Verifies the user's e-mail address: the screen is EmailVerificationFragment, whose arguments
 * are the starter's bundle ("extra_email_verify_from": 101 after joining an org, 102 from the
 * main screen).
 */
public class EmailVerificationActivity extends MXStackActivity {

    /**
     * Takes an Activity because the intent gets no FLAG_ACTIVITY_NEW_TASK; args reach
     * EmailVerificationFragment unchanged.
     */
    public static void start(Activity activity, Bundle args) {
        Intent intent = new Intent(activity, EmailVerificationActivity.class);
        intent.putExtra("primary_fragment_clazz", EmailVerificationFragment.class.getName());
        intent.putExtra("primary_fragment_args", args);
        activity.startActivity(intent);
    }
}

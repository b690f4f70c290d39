/*
 * Drives the speech-bubble editor end to end under Robolectric, for a signed-up user. A plain
 * FragmentActivity launches BubbleEditFragment for a result through ActivityUtils, and the host
 * activity is built from the intent that launch recorded. The test then taps the editor's arrow
 * buttons, confirms, and reads the edited BubbleTagData back from the host's result.
 */
package com.belrazo.binder.ui.pageview.annotation.bubble;

import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.belrazo.binder.R;
import com.belrazo.binder.Screens;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.ActivityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The speech bubble editor, opened as a page's new bubble opens it (request 203).
 */
@RunWith(RobolectricTestRunner.class)
public class BubbleEditScreenTest {

    @Test
    public void theArrowsChangeTheBubbleShape() throws Exception {
        signUp("bubble");
        shadowOf(RuntimeEnvironment.application).grantPermissions(Manifest.permission.BLUETOOTH);
        FragmentActivity from = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Bundle args = new Bundle();
        BubbleTagData bubble = new BubbleTagData(true);
        bubble.o = 0xFF000000;
        bubble.p = 30;
        args.putParcelable("BubbleTagData", bubble);
        ActivityUtils.launchFragmentForResultWithTag(from, null, 203, ActivityNavigator.getActivityClass(8),
                BubbleEditFragment.class.getName(), args, BubbleEditFragment.class.getName());
        // Robolectric only records the started intent, so the editor comes up only when an
        // activity of the class the launch named is built from that intent.
        Intent started = shadowOf(from).getNextStartedActivity();
        FragmentActivity host = (FragmentActivity) Robolectric.buildActivity(
                ActivityNavigator.getActivityClass(8), started).setup().get();
        idle(0);

        // Right, right, left is a net move of one step to the right from the starting shape, and
        // the result has to show that net move rather than the number of taps.
        Screens.tap(host.findViewById(R.id.btn_right));
        Screens.tap(host.findViewById(R.id.btn_right));
        Screens.tap(host.findViewById(R.id.btn_left));
        idle(0);
        // Confirming ends the editor with RESULT_OK and puts the edited bubble in the result
        // intent, under the same BubbleTagData key it was passed in with.
        Screens.tap(host.findViewById(R.id.btn_right_text));
        idle(0);

        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        BubbleTagData done = shadowOf(host).getResultIntent().getParcelableExtra("BubbleTagData");
        assertEquals(1, done.d);
        assertEquals(R.drawable.speech_bubble_2_noaudio, done.c);
    }
}

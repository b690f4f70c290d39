package com.belrazo.binder.ui.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The chat's share-tips bubble: shown while the flag reads its default true, hidden once its
 * dismissal stores false, and shown again after sign-up removes the flag.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedPrefsUtilsTest {
    @Test
    public void tipsFlagIsStoredAndRearmed() {
        Context context = RuntimeEnvironment.application;
        String key = "sharing_content_tips";
        assertEquals(true, SharedPrefsUtils.get(context, key, true));
        SharedPrefsUtils.put(context, key, false);
        assertEquals(false, SharedPrefsUtils.get(context, key, true));
        SharedPrefsUtils.removeValue(context, key);
        assertEquals(true, SharedPrefsUtils.get(context, key, true));
    }
}

package com.belrazo.binder.ui.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.util.Log;

public class FragmentUtils {
    private static final String TAG = FragmentUtils.class.getSimpleName();

    private FragmentUtils() {
    }

    /**
     * Replace contents of one container view identified by resource id.
     *
     * @param fm
     *            The FragmentManager to use.
     * @param frag
     *            Fragment instance to replace the container.
     * @param args
     *            Arguments for the fragment, set by {@link Fragment#setArguments}.
     * @param tag
     *            Optional tag to later find the fragment with
     *            {@link FragmentManager#findFragmentByTag}.
     * @param containerViewId
     *            Resource id of the container whose contents should be replaced.
     */
    public static void replaceFragmentById(FragmentManager fm, Fragment frag, Bundle args, String tag,
            int containerViewId) {
        if (fm == null) {
            Log.e(TAG, "replaceFragmentById(), fm = null");
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();

        if (null != frag && null != args) {
            frag.setArguments(args);
        }
        ft.replace(containerViewId, frag, tag);
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /**
     * Return the Fragment with the given tag.
     *
     * @param fm
     *            The FragmentManager to use.
     * @param tag
     *            The tag of the Fragment to retrieve.
     *
     * @return The Fragment with the given tag, or <code>null</code> if no fragment with
     *         this tag could be found, or if it is not a Fragment.
     */
    public static Fragment findFragmentByTag(FragmentManager fm, String tag) {
        // An empty or null tag returns null without querying fm.
        if (null != fm && !TextUtils.isEmpty(tag)) {
            return fm.findFragmentByTag(tag);
        }
        return null;
    }

    public static Fragment findFragmentById(FragmentManager fm, int id) {
        // fm must be non-null; there is no check here.
        return fm.findFragmentById(id);
    }

    /**
     * Adds into layout_content_container through addFragment with no animation; existing fragments
     * are left in place.
     */
    public static void addFragment(FragmentManager fm, Fragment frag, Bundle args, String tag) {
        addFragment(fm, frag, args, tag, R.id.layout_content_container);
    }

    public static void addFragment(FragmentManager fm, Fragment frag, Bundle args, String tag,
            int containerViewId) {
        addFragmentWithAnimation(fm, frag, args, tag, containerViewId, 0);
    }

    public static void addFragmentNoTag(FragmentManager fm, Fragment frag, Bundle args,
            int containerViewId) {
        addFragment(fm, frag, args, null, containerViewId);
    }

    /**
     * Passes a null tag, which selects the two-argument call in addFragmentWithAnimation.
     */
    public static void addFragmentNoArgs(FragmentManager fm, Fragment frag, int containerViewId) {
        addFragmentNoTag(fm, frag, null, containerViewId);
    }

    /**
     * Does nothing when no fragment has this id.
     */
    public static void removeFragmentById(FragmentManager fm, int id) {
        Fragment fragment = findFragmentById(fm, id);
        if (null != fragment) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            ft.commitAllowingStateLoss();
        }
    }

    public static void removeFragmentByTag(FragmentManager fm, String tag) {
        Fragment fragment = findFragmentByTag(fm, tag);
        if (null != fragment) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            ft.commit();
        }
    }

    /**
     * frag must be non-null whenever args is given. An enterAnim of 0 or less skips custom
     * animations, and no exit animation is ever set.
     */
    public static void addFragmentWithAnimation(FragmentManager fm, Fragment frag, Bundle args, String tag,
            int containerViewId, int enterAnim) {
        if (fm == null) {
            Log.e(TAG, "addFragmentById(), fm = null");
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();

        if (enterAnim > 0) {
            ft.setCustomAnimations(enterAnim, 0);
        }
        if (null != args) {
            frag.setArguments(args);
        }

        if (tag == null) {
            ft.add(containerViewId, frag);
        } else {
            ft.add(containerViewId, frag, tag);
        }
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    public static void showFragmentWithAnimation(FragmentManager fm, Fragment frag, int enterAnim) {
        if (fm == null) {
            Log.e(TAG, "showFragmentWithAnimation(), fm = null");
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();

        if (enterAnim > 0) {
            // Only an enter animation; the exit slot is 0.
            ft.setCustomAnimations(enterAnim, 0);
        }

        ft.show(frag);
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    public static void hideFragmentWithAnimation(FragmentManager fm, Fragment frag, int exitAnim) {
        if (fm == null) {
            Log.e(TAG, "hideFragmentWithAnimation(), fm = null");
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();

        if (exitAnim > 0) {
            // Only an exit animation; the enter slot is 0.
            ft.setCustomAnimations(0, exitAnim);
        }

        ft.hide(frag);
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }
}

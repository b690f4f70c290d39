/*
 * Static helpers for Android screens and messages; the class has only static methods and a private
 * constructor. Toast calls meet in show, which keeps one static toast so each new message cancels
 * the last. Most intent openers meet in start, which drops a null context and logs instead of
 * throwing when no activity matches. Fragment screens go either through createFragmentIntent,
 * which puts the fragment name and args into a host activity's extras, or through addFragment,
 * which pushes a fragment into the current activity's layout_stack container. A context that is
 * not an activity needs FLAG_ACTIVITY_NEW_TASK to start one, so every intent built here adds it in
 * that case.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.belrazo.binder.R;
import com.belrazo.binder.lifecycle.ForegroundTracker;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.FragmentStateHelper;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Helpers for toasts, the soft keyboard, sizes, and for opening and closing screens. A screen is
 * a fragment hosted by a stack activity: the activity gets the fragment class name in
 * "primary_fragment_clazz" and its arguments in "primary_fragment_args". Several names lead to
 * the same helper, as the screens call them.
 */
public class ActivityUtils {
    private static final String TAG = ActivityUtils.class.getSimpleName();

    /**
     * The toast shown last, so a new one replaces it and cancelToast can take it away
     */
    private static Toast toast;

    /**
     * No instances; every helper is called on the class.
     */
    private ActivityUtils() {
    }

    // ---- toasts and alerts

    public static void showToast(Context context, int resId) {
        if (context != null) {
            // A null context is dropped here because getString needs it.
            showToast(context, context.getString(resId));
        }
    }

    public static void showToast(Context context, String message) {
        show(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * A toast shown for long when longDuration is set
     */
    public static void showTip(Context context, String message, boolean longDuration) {
        show(context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    private static void show(Context context, CharSequence message, int duration) {
        // Null or empty text shows nothing and leaves the current toast up.
        if (context == null || TextUtils.isEmpty(message)) {
            return;
        }
        // The previous toast is cancelled first, so rapid calls show only the latest message
        // instead of queuing one after another.
        cancelToast();
        // The application context keeps the static field from holding on to an activity after it
        // is gone.
        toast = Toast.makeText(context.getApplicationContext(), message, duration);
        toast.show();
    }

    public static void cancelToast() {
        // Nulling the field makes a second cancel do nothing.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * The short, info, message and error variants below all end in the same short toast and differ
     * only in name.
     */
    public static void showShortToast(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showShortToast(Context context, String message) {
        showToast(context, message);
    }

    public static void showInfoToast(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showInfoToast(Context context, String message) {
        showToast(context, message);
    }

    public static void showMessage(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showMessage(Context context, String message) {
        showToast(context, message);
    }

    public static void showErrorToast(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showNetworkError(Context context) {
        showToast(context, R.string.There_is_a_problem_connecting_to_the_network_Please_check_your_network_connectivity_and_try_again);
    }

    public static void showErrorDialog(Context context) {
        showAlert(context, R.string.Something_went_wrong_Please_try_again);
    }

    public static void showErrorAlert(Context context) {
        showAlert(context, R.string.Something_went_wrong_Please_try_again);
    }

    public static void showCallFailedDialog(Context context) {
        showAlert(context, R.string.Unable_to_make_the_call_Please_try_again_later);
    }

    /**
     * A null context shows nothing, since the message string cannot be loaded without it.
     */
    private static void showAlert(Context context, int messageId) {
        if (context != null) {
            MXAlertDialog.showAlert(context, context.getString(messageId), R.string.OK, null);
        }
    }

    // ---- closing screens

    /**
     * Hides the keyboard and finishes the activity, unless it is finishing already.
     */
    public static void finishActivity(Activity activity) {
        // The finishing check keeps a second call from hiding the keyboard and finishing again;
        // the keyboard is hidden before finish.
        if (activity != null && !activity.isFinishing()) {
            hideKeyboard(activity);
            activity.finish();
        }
    }

    /**
     * closeActivity, finish and dismiss are other names for finishActivity.
     */
    public static void closeActivity(Activity activity) {
        finishActivity(activity);
    }

    public static void finish(Activity activity) {
        finishActivity(activity);
    }

    public static void dismiss(Activity activity) {
        finishActivity(activity);
    }

    public static void setActivityResult(Activity activity, int resultCode, Intent data) {
        if (activity != null) {
            activity.setResult(resultCode, data);
        }
    }

    /**
     * Sets the result and finishes the activity.
     */
    public static void finishWithResult(Activity activity, int resultCode, Intent data) {
        // The result is set before finish, so the activity that started this one receives it.
        setActivityResult(activity, resultCode, data);
        finishActivity(activity);
    }

    /**
     * Builds the activity again, so it shows new settings such as the language.
     */
    public static void refreshActivity(Activity activity) {
        if (activity != null) {
            activity.recreate();
        }
    }

    /**
     * Pops every entry off the activity's back stack.
     */
    public static void clearBackStack(FragmentActivity activity) {
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            // Popping after state is saved throws, so nothing is popped then, and an empty stack
            // needs no work. A null name with POP_BACK_STACK_INCLUSIVE pops every entry.
            if (fm.getBackStackEntryCount() > 0 && !fm.isStateSaved()) {
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    // ---- soft keyboard

    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            View view = activity.getCurrentFocus();
            // With no focused view, the decor view's window token is used instead, so the keyboard
            // can still be hidden.
            hideKeyboard(activity, view != null ? view : activity.getWindow().getDecorView());
        }
    }

    public static void hideKeyboard(Context context, View view) {
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Flags 0 hide the keyboard however it was shown, not only when it was shown
                // implicitly.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Hides the keyboard from the resumed activity's window, when a field takes text.
     */
    public static void hideKeyboard() {
        // Uses the application context, so it works when the caller has no activity at hand.
        InputMethodManager imm = (InputMethodManager) BinderAppDelegate.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isAcceptingText()) {
            // The tracker may report no activity, and hideKeyboard(Activity) ignores null.
            hideKeyboard(ForegroundTracker.getInstance().getCurrentActivity());
        }
    }

    /**
     * hideSoftKeyboard and both hideSoftInput forms are other names for hideKeyboard.
     */
    public static void hideSoftKeyboard(Context context, View view) {
        hideKeyboard(context, view);
    }

    public static void hideSoftInput(Context context, View view) {
        hideKeyboard(context, view);
    }

    public static void hideSoftInput(Activity activity) {
        hideKeyboard(activity);
    }

    public static void showKeyboard(Context context, View view) {
        if (context != null && view != null) {
            // The view takes focus first, because showSoftInput opens the keyboard for the focused
            // view.
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // SHOW_IMPLICIT marks the request as one the user did not explicitly make.
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Shows the keyboard for the field after the delay, once its window can take it.
     */
    public static void showKeyboardDelayed(final EditText editText, final Activity activity, long delayMillis) {
        if (editText != null) {
            // Posted on the field's own message queue, so it runs on the UI thread after
            // delayMillis; a null field does nothing, and a null activity is dropped later by
            // showKeyboard.
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard(activity, editText);
                }
            }, delayMillis);
        }
    }

    /**
     * Shows the keyboard for the view when it is hidden and hides it when shown.
     */
    public static void toggleKeyboard(Context context, View view) {
        if (context != null && view != null) {
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // toggleSoftInput flips the keyboard's current state without looking at the view;
                // the view gets focus first so typed text goes to it.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }
    }

    // ---- sizes

    public static float getDensity(Context context) {
        // The density is the scale from dp to pixels, e.g. 2.0 means 2 pixels per dp.
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * dp to whole pixels, rounded; e.g. 10 dp at density 1.5 gives 15.
     */
    public static int dpToPx(Context context, float dp) {
        // Math.round takes halves up, e.g. 1.5 dp at density 1.0 gives 2.
        return Math.round(dp * getDensity(context));
    }

    /**
     * dipToPixel and dipToPixels are other names for dpToPx.
     */
    public static int dipToPixel(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dipToPixels(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /**
     * Size of the display in pixels
     */
    public static class ScreenSize {
        public final int width;
        public final int height;

        ScreenSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static ScreenSize getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills metrics from the default display of the activity's window manager; the two pixel
        // sizes are copied into a ScreenSize.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new ScreenSize(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Height of the status bar in pixels, or 0 when the system does not tell it
     */
    public static int getStatusBarHeight(Activity activity) {
        // getIdentifier returns 0 when the framework has no such dimen, which the next line turns
        // into a height of 0.
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
    }

    // ---- starting screens

    /**
     * Intent for activityClass hosting the fragment named fragmentName with args. A context that
     * is not an activity starts it in a new task.
     */
    private static Intent createFragmentIntent(Context context, Class<?> activityClass, String fragmentName, Bundle args) {
        Intent intent = new Intent(context, activityClass);
        // An empty or null name adds no extra, so the host activity sees no fragment class.
        if (!TextUtils.isEmpty(fragmentName)) {
            intent.putExtra("primary_fragment_clazz", fragmentName);
        }
        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }
        // Starting from a service or the application context needs a new task, or startActivity
        // throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private static void start(Context context, Intent intent) {
        if (context == null) {
            return;
        }
        // ActivityNotFoundException is logged rather than thrown, so when no app matches, the
        // caller stays where it was.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "start(), no activity for {}", intent);
        }
    }

    /**
     * Opens the fragment named fragmentName with args in activityClass.
     */
    public static void startFragment(Context context, Class<?> activityClass, String fragmentName, Bundle args) {
        start(context, createFragmentIntent(context, activityClass, fragmentName, args));
    }

    /**
     * The tag is the caller's; the stack activity keeps its first fragment under its own tag.
     */
    public static void startFragment(Context context, Class<?> activityClass, String fragmentName, Bundle args, String tag) {
        // The tag is dropped; this form and the other tag-taking forms below start the same intent
        // as the plain form.
        startFragment(context, activityClass, fragmentName, args);
    }

    /**
     * The fragment class is passed by name, so fragmentClass must not be null.
     */
    public static void startFragment(Context context, Class<?> activityClass, Class<? extends Fragment> fragmentClass, Bundle args) {
        startFragment(context, activityClass, fragmentClass.getName(), args);
    }

    /**
     * The forms from here to showFragmentWithTag are other names: each ends in startFragment, or
     * in the fullscreen startFragmentActivity when it takes a fullscreen flag.
     */
    public static void startActivity(Context context, Class<?> activityClass, String fragmentName, Bundle args) {
        startFragment(context, activityClass, fragmentName, args);
    }

    public static void startActivity(Context context, Class<?> activityClass, Class<? extends Fragment> fragmentClass, Bundle args) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void startStackActivity(Context context, Class<?> activityClass, Class<? extends Fragment> fragmentClass, Bundle args) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void startStackActivityWithTag(Context context, Class<?> activityClass, String fragmentName, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentName, args);
    }

    public static void startFragmentActivity(Context context, Class<?> activityClass, String fragmentName, Bundle args) {
        startFragment(context, activityClass, fragmentName, args);
    }

    public static void startFragmentActivity(Context context, Class<?> activityClass, String fragmentName, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentName, args);
    }

    /**
     * With fullscreen set, a stack activity on a tablet fills the screen instead of floating.
     */
    public static void startFragmentActivity(Context context, Class<?> activityClass, String fragmentName, Bundle args, boolean fullscreen) {
        Intent intent = createFragmentIntent(context, activityClass, fragmentName, args);
        // The extra is set whether fullscreen is true or false.
        intent.putExtra("force_fullscreen", fullscreen);
        start(context, intent);
    }

    public static void startFragmentActivityWithTag(Context context, Class<?> activityClass, String fragmentName, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentName, args);
    }

    public static void startFragmentActivityWithClass(Context context, Class<?> activityClass, Class<? extends Fragment> fragmentClass, Bundle args) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void startFragmentInActivity(Context context, Class<?> activityClass, String fragmentName, Bundle args) {
        startFragment(context, activityClass, fragmentName, args);
    }

    public static void startFragmentInActivity(Context context, Class<?> activityClass, String fragmentName, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentName, args);
    }

    public static void startFragmentWithTag(Context context, Class<?> activityClass, String fragmentName, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentName, args);
    }

    public static void startFragmentWithTag(Context context, Class<?> activityClass, String fragmentName, Bundle args, String tag, boolean fullscreen) {
        // The tag is dropped and the fullscreen flag is kept.
        startFragmentActivity(context, activityClass, fragmentName, args, fullscreen);
    }

    public static void startFragmentWithOptions(Context context, Class<?> activityClass, String fragmentName, Bundle args, Bundle options) {
        if (context != null) {
            // Calls startActivity directly with options, so a missing activity throws to the
            // caller instead of being logged.
            context.startActivity(createFragmentIntent(context, activityClass, fragmentName, args), options);
        }
    }

    public static void startActivityWithArgs(Context context, Class<?> activityClass, Class<? extends Fragment> fragmentClass, Bundle args) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void launchFragmentWithTag(Context context, Class<?> activityClass, String fragmentName, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentName, args);
    }

    public static void openFragment(Context context, Class<?> activityClass, String fragmentName, Bundle args) {
        startFragment(context, activityClass, fragmentName, args);
    }

    public static void openFragmentInActivity(Context context, Class<?> activityClass, String fragmentName, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentName, args);
    }

    public static void openFragmentForResult(Context context, Class<?> activityClass, String fragmentName, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentName, args);
    }

    public static void showFragment(Context context, Class<?> activityClass, String fragmentName, Bundle args) {
        startFragment(context, activityClass, fragmentName, args);
    }

    public static void showFragment(Context context, Class<?> activityClass, String fragmentName, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentName, args);
    }

    public static void showFragmentWithTag(Context context, Class<?> activityClass, String fragmentName, Bundle args, String tag, boolean fullscreen) {
        startFragmentActivity(context, activityClass, fragmentName, args, fullscreen);
    }

    /**
     * Starts the activity with no extras.
     */
    public static void startActivity(Context context, Class<?> activityClass) {
        startActivity(context, activityClass, (Bundle) null);
    }

    /**
     * Starts the activity with args as its extras.
     */
    public static void startActivity(Context context, Class<?> activityClass, Bundle args) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, activityClass);
        if (args != null) {
            // Args become plain extras, not the primary_fragment_args bundle, so this form suits
            // activities that read their own extras.
            intent.putExtras(args);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        start(context, intent);
    }

    public static void startActivityWithArgs(Context context, Class<?> activityClass, Bundle args) {
        startActivity(context, activityClass, args);
    }

    // ---- starting screens for a result

    /**
     * Opens the fragment in activityClass; the result comes back to target's onActivityResult, or
     * to the activity when there is no target.
     */
    public static void startFragmentForResult(Context context, Fragment target, int requestCode, Class<?> activityClass,
                                              String fragmentName, Bundle args) {
        // A target fragment is tried first so that its onActivityResult gets the request code,
        // then an activity context; any other context only logs, since a result needs an activity
        // to come back to.
        Intent intent = createFragmentIntent(context, activityClass, fragmentName, args);
        try {
            if (target != null) {
                target.startActivityForResult(intent, requestCode);
            } else if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                Log.w(TAG, "startFragmentForResult(), no activity to get the result, fragment={}", fragmentName);
            }
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "startFragmentForResult(), no activity for {}", intent);
        }
    }

    public static void startFragmentForResult(Context context, Fragment target, int requestCode, Class<?> activityClass,
                                              String fragmentName, Bundle args, String tag) {
        // The tag-taking and renamed forms below all call the full form and drop the tag.
        startFragmentForResult(context, target, requestCode, activityClass, fragmentName, args);
    }

    public static void startFragmentForResult(Activity activity, int requestCode, Class<?> activityClass,
                                              String fragmentName, Bundle args) {
        // The Activity forms pass no target, so the activity itself receives the result.
        startFragmentForResult(activity, null, requestCode, activityClass, fragmentName, args);
    }

    public static void startFragmentForResultWithTag(Activity activity, int requestCode, Class<?> activityClass,
                                                     String fragmentName, Bundle args, String tag) {
        startFragmentForResult(activity, null, requestCode, activityClass, fragmentName, args);
    }

    public static void startFragmentActivityForResult(Context context, Fragment target, int requestCode, Class<?> activityClass,
                                                      String fragmentName, Bundle args, String tag) {
        startFragmentForResult(context, target, requestCode, activityClass, fragmentName, args);
    }

    public static void startStackActivityForResult(Context context, Fragment target, int requestCode, Class<?> activityClass,
                                                   String fragmentName, Bundle args) {
        startFragmentForResult(context, target, requestCode, activityClass, fragmentName, args);
    }

    public static void startActivityForResult(Context context, Fragment target, int requestCode, Class<?> activityClass,
                                              String fragmentName, Bundle args) {
        startFragmentForResult(context, target, requestCode, activityClass, fragmentName, args);
    }

    public static void startForResult(Context context, Fragment target, int requestCode, Class<?> activityClass,
                                      String fragmentName, Bundle args) {
        startFragmentForResult(context, target, requestCode, activityClass, fragmentName, args);
    }

    public static void launchFragmentForResult(Context context, Fragment target, int requestCode, Class<?> activityClass,
                                               String fragmentName, Bundle args) {
        startFragmentForResult(context, target, requestCode, activityClass, fragmentName, args);
    }

    public static void launchFragmentForResultWithTag(Context context, Fragment target, int requestCode, Class<?> activityClass,
                                                      String fragmentName, Bundle args, String tag) {
        startFragmentForResult(context, target, requestCode, activityClass, fragmentName, args);
    }

    public static void openFragmentForResult(Context context, Fragment target, int requestCode, Class<?> activityClass,
                                             String fragmentName, Bundle args) {
        startFragmentForResult(context, target, requestCode, activityClass, fragmentName, args);
    }

    // ---- pushing a fragment on the activity's stack

    /**
     * Pushes the fragment, with args, on top of the activity's stack in R.id.layout_stack; with
     * addToBackStack, back pops it again.
     */
    public static void addFragment(FragmentActivity activity, Fragment fragment, Bundle args, boolean addToBackStack, String tag) {
        if (activity == null || fragment == null) {
            return;
        }
        // Args replace the fragment's arguments only when given; with null args the fragment keeps
        // the ones it has.
        if (args != null) {
            fragment.setArguments(args);
        }
        hideKeyboard(activity);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // add, not replace, so the fragments below stay in the container under the new one.
        ft.add(R.id.layout_stack, fragment, tag);
        if (addToBackStack) {
            // The back stack entry is named by the tag, which may be null.
            ft.addToBackStack(tag);
        }
        // commitAllowingStateLoss lets this run after state is saved, where commit would throw;
        // the push may then be lost if the activity is restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * The forms below are other names for addFragment; those without a tag pass null.
     */
    public static void addFragment(FragmentActivity activity, Fragment fragment, Bundle args, boolean addToBackStack) {
        addFragment(activity, fragment, args, addToBackStack, null);
    }

    public static void startFragment(FragmentActivity activity, Fragment fragment, Bundle args, boolean addToBackStack, String tag) {
        addFragment(activity, fragment, args, addToBackStack, tag);
    }

    public static void navigateToFragment(FragmentActivity activity, Fragment fragment, Bundle args, boolean addToBackStack) {
        addFragment(activity, fragment, args, addToBackStack, null);
    }

    public static void showFragment(FragmentActivity activity, Fragment fragment, Bundle args, boolean addToBackStack) {
        addFragment(activity, fragment, args, addToBackStack, null);
    }

    public static void showFragment(FragmentActivity activity, Fragment fragment, Bundle args, boolean addToBackStack, String tag) {
        addFragment(activity, fragment, args, addToBackStack, tag);
    }

    public static void showFragmentWithTag(FragmentActivity activity, Fragment fragment, Bundle args, boolean addToBackStack, String tag) {
        addFragment(activity, fragment, args, addToBackStack, tag);
    }

    /**
     * Makes a fragment of the class and pushes it like addFragment.
     */
    public static void openFragment(FragmentActivity activity, Class<? extends Fragment> fragmentClass, Bundle args,
                                    boolean addToBackStack, String tag) {
        if (activity != null) {
            // Fragment.instantiate builds the fragment through its public no-argument constructor;
            // addFragment then sets its args.
            addFragment(activity, Fragment.instantiate(activity, fragmentClass.getName()), args, addToBackStack, tag);
        }
    }

    public static void showFragment(FragmentActivity activity, Class<? extends Fragment> fragmentClass, Bundle args,
                                    boolean addToBackStack, String tag) {
        openFragment(activity, fragmentClass, args, addToBackStack, tag);
    }

    public static void startFragmentActivity(FragmentActivity activity, Class<? extends Fragment> fragmentClass, Bundle args,
                                             boolean addToBackStack, String tag) {
        openFragment(activity, fragmentClass, args, addToBackStack, tag);
    }

    // ---- links, files and media

    public static void openUrl(Context context, String url) {
        if (context != null && !TextUtils.isEmpty(url)) {
            // FragmentStateHelper builds the browser intent; a null context or an empty url opens
            // nothing.
            Intent intent = FragmentStateHelper.createBrowserIntent(context, url);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            start(context, intent);
        }
    }

    public static void openUrl(Context context, URL url) {
        if (url != null) {
            // A null URL opens nothing; otherwise its string form is opened.
            openUrl(context, url.toString());
        }
    }

    /**
     * The title is not shown by the browser.
     */
    public static void openUrl(Context context, String title, String url) {
        openUrl(context, url);
    }

    /**
     * Opens the content with an app that shows its type, which gets read access to it.
     */
    public static void openFile(Context context, Uri uri) {
        if (context == null || uri == null) {
            return;
        }
        // The resolver's type comes first; when it knows none, the type is guessed from the
        // extension in the uri string, e.g. "report.pdf" gives "application/pdf", and it may still
        // be null.
        String type = context.getContentResolver().getType(uri);
        if (type == null) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        view(context, uri, type);
    }

    public static void playAudio(Context context, Uri uri) {
        view(context, uri, "audio/*");
    }

    public static void playVideo(Context context, Uri uri) {
        view(context, uri, "video/*");
    }

    public static void playRecording(Context context, String url) {
        if (!TextUtils.isEmpty(url)) {
            playVideo(context, Uri.parse(url));
        }
    }

    private static void view(Context context, Uri uri, String type) {
        if (context == null || uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setData clears any type, so each branch sets just what it has.
        if (type != null) {
            intent.setDataAndType(uri, type);
        } else {
            intent.setData(uri);
        }
        // The read grant lets the receiving app read content uris from this app, such as the one
        // openImage makes.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        start(context, intent);
    }

    /**
     * Opens the picture the view shows in an image viewer, through a copy in the cache folder.
     */
    public static void openImage(Context context, ImageView imageView) {
        if (context == null || imageView == null) {
            return;
        }
        Drawable drawable = imageView.getDrawable();
        // Only a bitmap-backed drawable with a bitmap can be written out; anything else opens
        // nothing.
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            return;
        }
        // A timestamped name gives each call its own file in the cache folder.
        File file = new File(context.getCacheDir(), "preview_" + System.currentTimeMillis() + ".jpg");
        // try-with-resources closes the stream before the viewer is started; the bitmap is written
        // as JPEG at quality 90.
        try (FileOutputStream out = new FileOutputStream(file)) {
            ((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "openImage(), cannot write {}", file, e);
            // A failed write opens nothing.
            return;
        }
        // FileUriUtils turns the cache file into the uri handed to the viewer with read access.
        view(context, FileUriUtils.getUriForFile(context, file), "image/*");
    }

    /**
     * Whether some app can handle the intent
     */
    public static boolean hasActivityFor(Context context, Intent intent) {
        // resolveActivity returns null when no app matches; the intent must not be null.
        return context != null && intent.resolveActivity(context.getPackageManager()) != null;
    }

    // ---- app state

    public static boolean isSdCardMounted(Context context) {
        // The context is not used; only external storage state counts, and a read-only mount gives
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloads need storage the app can write to.
     */
    public static boolean canDownload(Context context) {
        return isSdCardMounted(context);
    }

    /**
     * isDownloadAllowed and canDownload both come down to the storage check.
     */
    public static boolean isDownloadAllowed(Context context) {
        return canDownload(context);
    }

    public static boolean isAppInBackground(Context context) {
        // Reads the app-wide foreground flag; the context is not used.
        return !BinderAppDelegate.isInForeground();
    }

    /**
     * Brings the meet in progress back to the front.
     */
    public static void returnToMeet() {
        ActivityNavigator.navigateToLiveMeetTask();
    }

    /**
     * Shows the timeline of binders.
     */
    public static void showInbox(Context context) {
        ActivityNavigator.navigateToTimeline(context, null);
    }
}

/*
 * Device-wide helpers with no state of their own: each method reads the context's configuration, a
 * system service, the package manager or the app's preferences when called and returns at once.
 * Many public names are aliases of one shared helper, so changing the helper changes every alias.
 * Showing and hiding the keyboard, opening URLs and dp conversion are passed on to ActivityUtils.
 * The popup menus at the end share addMenuItem and createPopup and report taps through each item's
 * view id.
 */
package com.belrazo.binder.ui.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.PrefUtils;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Device helpers: the screen kind, the soft keyboard and window flags, permissions, the network,
 * date formats, tinting and small bitmaps, and the option menus built from id-to-string tables.
 * Several names lead to the same helper, as the screens call them.
 */
public class KeyboardUtils {
    private static final String TAG = KeyboardUtils.class.getSimpleName();

    private KeyboardUtils() {
    }

    // ---- screen kind

    /**
     * A tablet is a device whose configuration reports a large or extra large screen.
     */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits of screenLayout; LARGE and XLARGE are the two highest
        // sizes, so >= covers both, while a NORMAL phone screen gives false.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isTabletLayout(Context context) {
        return isTablet(context);
    }

    public static boolean isLargeScreen(Context context) {
        return isTablet(context);
    }

    /**
     * Tablets show a second pane beside the list.
     */
    public static boolean hasRightPane(Context context) {
        return isTablet(context);
    }

    public static boolean isPhone(Context context) {
        return !isTablet(context);
    }

    /**
     * Width and height of the display in pixels
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The sizes follow the current orientation, so width and height swap when the device
        // turns.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static boolean isRtl(Context context) {
        // The layout direction comes from the configuration, which derives it from the locale.
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean hasHardwareKeyboard(Context context) {
        // Any keyboard type but none counts, e.g. KEYBOARD_QWERTY or KEYBOARD_12KEY.
        return context.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
    }

    /**
     * A context that can still show UI: an activity that is not going away, or any other context.
     */
    public static boolean isActivityValid(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // A finishing activity is not destroyed yet, so both checks are needed to keep new UI
            // off a closing screen.
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        // A non-activity context such as the application counts as valid whenever it is not null;
        // null gives false.
        return context != null;
    }

    // ---- soft keyboard and window

    public static void hideKeyboard(Context context, View view) {
        ActivityUtils.hideKeyboard(context, view);
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            hideKeyboard(view.getContext(), view);
        }
    }

    public static void hideSoftKeyboard(View view) {
        hideKeyboard(view);
    }

    public static void hideSoftKeyboard(Context context, View view) {
        hideKeyboard(context, view);
    }

    public static void showKeyboard(Context context, View view) {
        ActivityUtils.showKeyboard(context, view);
    }

    /**
     * Shows the keyboard with the window, or keeps it hidden.
     */
    public static void setSoftInputVisible(boolean visible, Activity activity) {
        if (activity == null) {
            return;
        }
        // The ALWAYS states fix the keyboard each time the window gains focus; the calls below act
        // on the window as it is now.
        activity.getWindow().setSoftInputMode(visible ? WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                : WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View focus = activity.getCurrentFocus();
        if (visible) {
            // The focused view may be null when nothing has focus; it is passed on to
            // ActivityUtils as it is.
            ActivityUtils.showKeyboard(activity, focus);
        } else {
            ActivityUtils.hideKeyboard(activity);
        }
    }

    /**
     * The fragment's window resizes for the keyboard and starts with it hidden.
     */
    public static void setupKeyboard(Fragment fragment) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            // ADJUST_RESIZE shrinks the window above the keyboard instead of panning it, and
            // STATE_HIDDEN keeps the keyboard closed when the screen opens; this replaces any soft
            // input mode set before.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    public static void registerFragment(Fragment fragment) {
        setupKeyboard(fragment);
    }

    /**
     * Keeps the screen on while keepOn is set, e.g. during recording or playback.
     */
    public static void setKeepScreenOn(boolean keepOn, Activity activity) {
        if (activity == null) {
            return;
        }
        if (keepOn) {
            // The flag holds only while this window is shown; clearing it lets the screen time out
            // again.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static void setKeyboardVisible(boolean keepOn, Activity activity) {
        setKeepScreenOn(keepOn, activity);
    }

    public static void setLocked(boolean keepOn, Activity activity) {
        setKeepScreenOn(keepOn, activity);
    }

    /**
     * Holds the screen in its current orientation, so the activity is not built again while the
     * camera or a check is running; false lets it turn again.
     */
    public static void setOrientationLocked(boolean locked, Activity activity) {
        if (activity != null) {
            // SCREEN_ORIENTATION_LOCKED keeps whatever orientation the screen has now; UNSPECIFIED
            // hands the choice back to the system.
            activity.setRequestedOrientation(locked ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED
                    : android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public static void setCameraPending(boolean locked, Activity activity) {
        setOrientationLocked(locked, activity);
    }

    public static void setCaptureInProgress(boolean locked, Activity activity) {
        setOrientationLocked(locked, activity);
    }

    public static void setKeyboardState(boolean locked, Activity activity) {
        setOrientationLocked(locked, activity);
    }

    /**
     * Dims the window, e.g. to 0.5 behind a popup menu and back to 1 when it closes.
     */
    public static void setBackgroundAlpha(Activity activity, float alpha) {
        if (activity != null) {
            // The attributes must be set back on the window for the change to take effect.
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            // Alpha runs from 0, transparent, to 1, opaque, and applies to the whole window.
            lp.alpha = alpha;
            activity.getWindow().setAttributes(lp);
        }
    }

    /**
     * The app's stored flag for changing system settings, off until set
     */
    public static boolean isWriteSettingsEnabled(Context context) {
        // Read from the app's own preferences, not from the system's grant, so it can differ from
        // what the system allows.
        return PrefUtils.getBoolean("write_settings_enabled", false);
    }

    public static void setWriteSettingsEnabled(Context context, boolean enabled) {
        PrefUtils.putBoolean("write_settings_enabled", enabled);
    }

    // ---- network

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null without a default network, which reads as not connected.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean checkNetworkConnection(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isWifiConnected() {
        // Uses the application context, so it can be called where no context is at hand.
        ConnectivityManager cm = (ConnectivityManager) BinderAppDelegate.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // Only a connected active network of Wi-Fi type counts; e.g. mobile data as the active
        // network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Large originals are fetched on their own only over Wi-Fi.
     */
    public static boolean isLargeDownloadAllowed() {
        return isWifiConnected();
    }

    public static boolean isLargeImageAllowed() {
        return isWifiConnected();
    }

    // ---- permissions

    /**
     * Runtime permissions exist from Android 6.0.
     */
    public static boolean canRequestPermissions() {
        // Below M permissions are granted at install, so there is nothing to request at run time.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasPermission(Context context, String permission) {
        // Before M this reports the install-time grant, so it is true for every permission the app
        // declares.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPermissionMissing(Context context, String permission) {
        return !hasPermission(context, permission);
    }

    public static boolean needsPermission(Context context, String permission) {
        return !hasPermission(context, permission);
    }

    public static boolean needRequestPermission(Context context, String permission) {
        return !hasPermission(context, permission);
    }

    public static boolean shouldRequestPermission(Context context, String permission) {
        return !hasPermission(context, permission);
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * True when the permission is granted; otherwise the fragment asks for it under requestCode
     * and false is returned.
     */
    private static boolean checkPermission(Context context, Fragment fragment, String permission, int requestCode) {
        // With a null context nothing is asked and false is returned; with the permission already
        // granted true is returned without touching fragment.
        if (context == null || hasPermission(context, permission)) {
            return context != null;
        }
        // The answer arrives later in the fragment's onRequestPermissionsResult under requestCode;
        // false here only means not granted yet.
        fragment.requestPermissions(new String[]{permission}, requestCode);
        return false;
    }

    /**
     * Calls over the internet need the microphone.
     */
    public static boolean checkCallPermissions(Context context, Fragment fragment, int requestCode) {
        return checkPermission(context, fragment, Manifest.permission.RECORD_AUDIO, requestCode);
    }

    /**
     * Dialling a phone number needs the phone.
     */
    public static boolean checkPhonePermission(Context context, Fragment fragment, int requestCode) {
        return checkPermission(context, fragment, Manifest.permission.CALL_PHONE, requestCode);
    }

    /**
     * Asks at once for every dangerous permission the app declares and does not have yet.
     */
    public static void requestAllPermissions(Activity activity) {
        List<String> missing = new ArrayList<>();
        try {
            PackageManager pm = activity.getPackageManager();
            // GET_PERMISSIONS fills requestedPermissions with the uses-permission entries of the
            // manifest.
            PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    // getPermissionInfo throws NameNotFoundException for a permission the device
                    // does not know, which ends the whole loop; the permissions gathered so far
                    // are still requested.
                    PermissionInfo pi = pm.getPermissionInfo(permission, 0);
                    // PROTECTION_MASK_BASE strips the flag bits so only the base level is
                    // compared; normal and signature permissions are never asked for.
                    if ((pi.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS
                            && !hasPermission(activity, permission)) {
                        missing.add(permission);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "requestAllPermissions(), {}", e.getMessage());
        }
        if (!missing.isEmpty()) {
            // The request code is fixed at 0, so the result reaches the activity's
            // onRequestPermissionsResult under 0.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 0);
        }
    }

    /**
     * Drawing over other apps needs a grant from Android 6.0.
     */
    public static boolean isOverlayPermissionRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean canDrawOverlays(Context context) {
        // Below M the answer is true without asking Settings, which has no canDrawOverlays there.
        return !isOverlayPermissionRequired() || Settings.canDrawOverlays(context);
    }

    // ---- phone and sound

    /**
     * A phone call of the system is going on.
     */
    public static boolean isInPhoneCall(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // MODE_IN_CALL is the telephony call mode; a VoIP call in MODE_IN_COMMUNICATION gives
        // false.
        return am != null && am.getMode() == AudioManager.MODE_IN_CALL;
    }

    public static boolean isInSystemCall(Context context) {
        return isInPhoneCall(context);
    }

    public static boolean isPhoneCallActive(Context context) {
        return isInPhoneCall(context);
    }

    /**
     * The ringer plays sounds.
     */
    public static boolean isSoundMode(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Vibrate and silent both give false.
        return am != null && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    public static boolean isSoundEnabled(Context context) {
        return isSoundMode(context);
    }

    public static boolean isRingtoneEnabled(Context context) {
        return isSoundMode(context);
    }

    /**
     * The ringer is set to vibrate.
     */
    public static boolean isVibrateMode(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am != null && am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
    }

    /**
     * The ringer is not silent, so a call may vibrate.
     */
    public static boolean isVibrateEnabled(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Normal and vibrate both give true; only silent gives false.
        return am != null && am.getRingerMode() != AudioManager.RINGER_MODE_SILENT;
    }

    // ---- app and process

    /**
     * Whether this runs in the app's ":remote" service process
     */
    public static boolean isRemoteService(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The process is found by this process's pid; with no match, e.g. an empty list, the
        // answer is false.
        if (am != null && am.getRunningAppProcesses() != null) {
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    // E.g. a process named "<package>:remote" gives true, while the main process
                    // "<package>" gives false.
                    return info.processName != null && info.processName.endsWith(":remote");
                }
            }
        }
        return false;
    }

    public static String getAppVersion(Context context) {
        try {
            // versionName can be null when none is set; the empty string is only for a missing
            // package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        return ActivityUtils.hasActivityFor(context, intent);
    }

    public static void openAppMarket(Context context, String packageName) {
        // The market scheme opens an installed store app; NEW_TASK lets a non-activity context
        // start it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without an app for the market scheme the same listing is opened as a web URL through
            // ActivityUtils.openUrl.
            ActivityUtils.openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    /**
     * Global search is off when every kind of search is switched off.
     */
    public static boolean isGlobalSearchDisabled(Context context) {
        android.content.res.Resources res = context.getResources();
        // Any one of the five flags being true keeps global search on; e.g. only
        // enable_search_file true still gives false here.
        return !(res.getBoolean(R.bool.enable_search_feed) || res.getBoolean(R.bool.enable_search_file)
                || res.getBoolean(R.bool.enable_search_member) || res.getBoolean(R.bool.enable_search_page)
                || res.getBoolean(R.bool.enable_search_todo));
    }

    /**
     * Path of the file the picker returned in data
     */
    public static String getPathFromIntent(Context context, Intent data) {
        // A picked file arrives in getData; a result with items only in ClipData, or no result,
        // gives null.
        return data != null && data.getData() != null ? FileUriUtils.getFilePath(context, data.getData()) : null;
    }

    // ---- dates and times

    /**
     * DateUtils flag for 24-hour or 12-hour time, as the user set
     */
    public static int getTimeFormatFlag(Context context) {
        // Follows the device's 24-hour setting, e.g. 13:00 shows as "13:00" or as "1:00 PM".
        return DateFormat.is24HourFormat(context) ? DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_12HOUR;
    }

    public static int getTimeFormatFlags(Context context) {
        return getTimeFormatFlag(context);
    }

    public static int getDateFlags(Context context) {
        return getTimeFormatFlag(context);
    }

    /**
     * Date with the year, e.g. "Mar 5, 2019"
     */
    public static String formatDate(Context context, long time) {
        // Formatted in the device's locale and time zone, so the text differs from the example
        // outside US English.
        return DateUtils.formatDateTime(context, time,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
    }

    public static String formatDate(long time) {
        return formatDate(BinderAppDelegate.getContext(), time);
    }

    public static String formatDueDate(long time) {
        return formatDate(time);
    }

    /**
     * Date with the year and the time
     */
    public static String formatDateTime(Context context, long time) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_TIME | getTimeFormatFlag(context));
    }

    public static String formatReminderTime(long time) {
        return formatDateTime(BinderAppDelegate.getContext(), time);
    }

    /**
     * "hh:mm:ss", e.g. 1, 2, 3 gives "01:02:03"
     */
    public static String formatElapsed(long hours, long minutes, long seconds) {
        // Locale.US keeps ASCII digits whatever the device language; values over 99 just widen,
        // e.g. 100 hours gives "100:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * A length in milliseconds as "m:ss", or "h:mm:ss" from an hour on
     */
    public static String formatDuration(long millis) {
        // Milliseconds are cut to whole seconds before formatting, e.g. 61999 ms is formatted as
        // 61 s.
        return DateUtils.formatElapsedTime(millis / 1000);
    }

    /**
     * English short name of a Calendar weekday, e.g. Calendar.MONDAY gives "Mon"
     */
    public static String getWeekdayString(int dayOfWeek) {
        // The array is indexed by Calendar's day numbers, 1 for SUNDAY to 7 for SATURDAY; index 0
        // is unused, and values outside 0 to 7 throw ArrayIndexOutOfBoundsException.
        return new DateFormatSymbols(Locale.ENGLISH).getShortWeekdays()[dayOfWeek];
    }

    // ---- drawables and bitmaps

    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            // The tint acts on the drawable passed in, so a drawable that shares its state with
            // others changes wherever it is used unless it was mutated before.
            DrawableCompat.setTint(drawable, color);
        }
    }

    public static void tintDrawable(Drawable drawable, ColorStateList colors) {
        if (drawable != null) {
            DrawableCompat.setTintList(drawable, colors);
        }
    }

    public static void tint(Drawable drawable, int color) {
        tintDrawable(drawable, color);
    }

    public static void tint(Drawable drawable, ColorStateList colors) {
        tintDrawable(drawable, colors);
    }

    public static void setTintList(Drawable drawable, ColorStateList colors) {
        tintDrawable(drawable, colors);
    }

    /**
     * Shows pressed while pressed and normal otherwise.
     */
    public static StateListDrawable createStateDrawable(Drawable normal, Drawable pressed) {
        StateListDrawable drawable = new StateListDrawable();
        // States are matched in the order added, so pressed must come before the empty set, which
        // matches any state.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    public static ColorStateList createColorStateList(int normal, int pressed) {
        // Same order rule: pressed first, then the empty set as default; the colours line up with
        // the state sets by index.
        return new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{pressed, normal});
    }

    public static ColorStateList createStateColorList(Context context, int normal, int pressed) {
        return createColorStateList(normal, pressed);
    }

    /**
     * Draws the drawable at its own size, or 1 x 1 when it has none
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // A BitmapDrawable gives its own bitmap back, not a copy, so recycling the result also
            // empties the drawable.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Colour drawables report -1 for their intrinsic size, hence the floor of 1.
        int w = Math.max(drawable.getIntrinsicWidth(), 1);
        int h = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // setBounds overwrites any bounds the drawable had, which matters when the same drawable
        // is also shown in a view.
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Decodes base64 image data, with or without a "data:image/...;base64," prefix.
     */
    public static Bitmap decodeBase64(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        // The search is for "base64," itself, so any prefix ending in it is dropped; e.g.
        // "data:image/png;base64,AAA" leaves "AAA".
        int comma = data.indexOf("base64,");
        String encoded = comma >= 0 ? data.substring(comma + "base64,".length()) : data;
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        // decodeByteArray gives null for bytes that form no image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static void saveBitmap(Bitmap bitmap, File file) {
        if (bitmap == null || file == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // Always PNG at 100, whatever the file's extension; ImageUtils.saveBitmap picks the
            // format from the name instead.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmap(), cannot write {}", file, e);
        }
    }

    public static void saveBitmap(Bitmap bitmap, String path) {
        if (path != null) {
            saveBitmap(bitmap, new File(path));
        }
    }

    /**
     * Copies the raw resource to folder/fileName in the app's files.
     *
     * @return the path of the copy, or null when it cannot be written
     */
    public static String copyRawResourceToFile(Context context, int resId, String fileName, String folder) {
        File dir = new File(context.getFilesDir(), folder);
        // A folder that already exists is reused; failing to make it gives null before any copy.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // An existing file of that name is overwritten.
        File file = new File(dir, fileName);
        try (InputStream in = context.getResources().openRawResource(resId);
             OutputStream out = new FileOutputStream(file)) {
            // Copied in 8 KB chunks, so a large raw resource is never held in memory whole.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e(TAG, "copyRawResourceToFile(), {}", e.getMessage());
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Lets go of the images a view and its children show, before the view is dropped.
     */
    public static void recycleView(View view) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recurses into every nested group, so images at any depth are let go.
            for (int i = 0; i < group.getChildCount(); i++) {
                recycleView(group.getChildAt(i));
            }
        }
    }

    /**
     * GIFs are told by their extension.
     */
    public static boolean isGif(String path) {
        // Only the ending is checked, so a GIF under another extension is missed and any file
        // named .gif is taken as one whatever it holds.
        return path != null && path.toLowerCase(Locale.ENGLISH).endsWith(".gif");
    }

    /**
     * A GIF is sent as it is, since making it smaller would stop its animation.
     */
    public static boolean needsOriginal(String path) {
        return isGif(path);
    }

    // ---- option menus

    /**
     * Adapter for an option list: one row per entry, showing the string resource of the value.
     * getItemId gives the entry's key, which tells the caller which option was picked.
     */
    public static ArrayAdapter<String> createAdapter(Context context, final SparseIntArray items) {
        return createItemAdapter(context, items, 0);
    }

    /**
     * As createAdapter, with the rows indented by paddingDp more at the start.
     */
    public static ArrayAdapter<String> createItemAdapter(Context context, final SparseIntArray items, final int paddingDp) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Labels follow the SparseIntArray's order, which is ascending by key, so the option
            // ids decide the row order.
            labels.add(context.getString(items.valueAt(i)));
        }
        return new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels) {
            @Override
            public long getItemId(int position) {
                // The position equals the index into items because the labels were built in the
                // same order; adding or removing rows through the adapter would make the two drift
                // apart.
                return items.keyAt(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Only freshly inflated rows get the extra padding; a reused convertView already
                // has it, and adding it again would grow the indent on every reuse.
                if (paddingDp > 0 && convertView == null) {
                    int extra = ActivityUtils.dpToPx(getContext(), paddingDp);
                    // Start and end are relative, so the indent moves to the right side in a
                    // right-to-left layout.
                    ViewCompat.setPaddingRelative(view, extra + ViewCompat.getPaddingStart(view), view.getPaddingTop(),
                            ViewCompat.getPaddingEnd(view), view.getPaddingBottom());
                }
                return view;
            }
        };
    }

    private static TextView addMenuItem(LinearLayout menu, int id, int textId, View.OnClickListener listener) {
        // Inflating against the menu without attaching gives the row layout params of the menu's
        // type before addView.
        TextView item = (TextView) LayoutInflater.from(menu.getContext())
                .inflate(android.R.layout.simple_list_item_1, menu, false);
        item.setId(id);
        item.setText(textId);
        item.setOnClickListener(listener);
        menu.addView(item);
        return item;
    }

    private static PopupWindow createPopup(LinearLayout menu) {
        // Being focusable lets the popup take key events such as back and, with
        // setOutsideTouchable, close on a touch outside.
        PopupWindow popup = new PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(ContextCompat.getDrawable(menu.getContext(), android.R.drawable.dialog_holo_light_frame));
        popup.setOutsideTouchable(true);
        return popup;
    }

    /**
     * Menu of the meet actions shown; a tap goes to listener with the item's id
     * (R.id.item_meet_now, R.id.item_schedule_meet or R.id.item_join_meet).
     */
    public static PopupWindow createMoreMenu(Activity activity, boolean meetNow, boolean scheduleMeet,
                                             boolean joinMeet, View.OnClickListener listener) {
        LinearLayout menu = new LinearLayout(activity);
        menu.setOrientation(LinearLayout.VERTICAL);
        // Only the requested items are added, always in the order now, schedule, join; with all
        // three false the popup is empty.
        if (meetNow) {
            addMenuItem(menu, R.id.item_meet_now, R.string.Meet_Now, listener);
        }
        if (scheduleMeet) {
            addMenuItem(menu, R.id.item_schedule_meet, R.string.Schedule, listener);
        }
        if (joinMeet) {
            addMenuItem(menu, R.id.item_join_meet, R.string.Join_Meet, listener);
        }
        return createPopup(menu);
    }

    /**
     * Choices for leaving a document the user has yet to sign: close and sign later, close and
     * decline, or cancel. A tap goes to listener with the item's id.
     */
    public static PopupWindow createSignPopup(Activity activity, View.OnClickListener listener) {
        LinearLayout menu = new LinearLayout(activity);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setGravity(Gravity.CENTER_HORIZONTAL);
        addMenuItem(menu, R.id.btn_close_and_sign_later, R.string.Close_and_sign_later, listener);
        addMenuItem(menu, R.id.btn_close_and_decline_to_sign, R.string.Close_and_decline_to_sign, listener);
        addMenuItem(menu, R.id.btn_cancel, R.string.Cancel, listener);
        PopupWindow popup = createPopup(menu);
        // Full width, unlike the meet menu, which wraps its content.
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        return popup;
    }
}

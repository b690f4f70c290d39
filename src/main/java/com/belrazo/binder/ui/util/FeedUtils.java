/*
 * Plan-limit checks read the current user's cap JSON afresh on every call through getUserCap, turn
 * one member of it into a limit or a flag, and compare the caller's count, size, time or duration
 * with it; the count and size checks may also show an alert as a side effect. Error codes map to
 * string resources in messageOf, which showError, isKnownError and handleJoinError all share, so a
 * code added there gets a message and counts as known at once. Nothing is cached, so every answer
 * reflects the property as it is at call time.
 */
package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.sdk.common.EventListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.List;

/**
 * Checks against the limits of the user's plan, and the messages for errors of known codes. The
 * limits are the "user_cap" property of the user object, a JSON object kept up to date by
 * UserCapManager; inside a meet it holds the caps fetched with the meet's session key. A limit of
 * 0 or a missing one means no limit, and a feature the caps do not mention is allowed.
 */
public class FeedUtils {

    /**
     * Network failure
     */
    private static final int ERROR_NETWORK = 3000;
    /**
     * Codes mapped to messages in messageOf; 404 and 406 share the join-failed message.
     */
    private static final int ERROR_NOT_FOUND = 404;
    private static final int ERROR_NOT_ACCEPTABLE = 406;
    private static final int ERROR_LOCKED = 403;
    /**
     * The meet has reached its participant limit
     */
    private static final int ERROR_MAX_PARTICIPANTS = 413;
    /**
     * Shares the participant-limit message with ERROR_MAX_PARTICIPANTS, and both count as silent
     * errors.
     */
    private static final int ERROR_MAX_VIEWERS = 130;
    private static final int ERROR_MEET_NOT_STARTED = 60010;
    private static final int ERROR_MEET_ENDED = 60020;

    private FeedUtils() {
    }

    // ---- plan limits

    private static JSONObject getUserCap() {
        // When no client or no user id is available the caps string stays null and the empty
        // object is returned, so every limit reads as none and every flag as allowed.
        IsdkClient client = ClientProvider.getInstance();
        String caps = client != null && client.getUserId() != null
                ? client.getStringProperty(client.getUserId(), "", "user_cap") : null;
        if (!TextUtils.isEmpty(caps)) {
            try {
                // Parsed on every call, so a changed cap shows at the next check with no cache to
                // clear.
                return new JSONObject(caps);
            } catch (JSONException e) {
                // Not a JSON object: no caps are known.
            }
        }
        // An empty object makes optLong give 0, meaning no limit, and optBoolean give true,
        // meaning allowed.
        return new JSONObject();
    }

    private static long capLimit(String name) {
        // Negative values are clamped to 0, so a negative cap also means no limit; e.g. -5 gives
        // 0.
        return Math.max(getUserCap().optLong(name, 0), 0);
    }

    private static boolean capAllows(String name) {
        // A missing flag gives true, so a feature is turned off only when the caps say so.
        return getUserCap().optBoolean(name, true);
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * How far back, in seconds, the user may read a binder's history
     */
    public static long getBoardHistoryMax() {
        return capLimit("board_history_max");
    }

    /**
     * Feeds older than this time (ms) are beyond the user's history, or 0 when every feed may be
     * read. E.g. a limit of 86400 s at 10:00 gives 10:00 the day before.
     */
    public static long getHistoryLimitTime() {
        long max = getBoardHistoryMax();
        // The cap is in seconds and the clock in milliseconds, hence the factor 1000.
        return max > 0 ? getCurrentTime() - max * 1000 : 0;
    }

    /**
     * Whether the feed lies beyond the user's history. If so, the listener hears of the limit in
     * days.
     */
    public static boolean isBeyondPermission(Feed feed, EventListener<Long> listener) {
        long limitTime = getHistoryLimitTime();
        // A feed without a timestamp (0 or less) is never treated as beyond the limit, and no feed
        // is when there is no limit.
        if (feed != null && limitTime > 0 && feed.getTimestamp() > 0 && feed.getTimestamp() < limitTime) {
            if (listener != null) {
                // Integer division drops part days: a limit of 129600 s, one and a half days, is
                // reported as 1.
                listener.onEvent(getBoardHistoryMax() / 86400);
            }
            return true;
        }
        return false;
    }

    public static long getBoardUsersMax() {
        return capLimit("board_users_max");
    }

    public static long getSessionUserMax() {
        return capLimit("session_users_max");
    }

    /**
     * Longest meet (ms) for an attendee
     */
    public static long getMeetDuration() {
        return capLimit("meet_duration_max");
    }

    /**
     * Longest meet (ms) for the host
     */
    public static long getHostMeetDuration() {
        return capLimit("host_meet_duration_max");
    }

    /**
     * Whether a meet of this length (ms) is longer than the host may hold
     */
    public static boolean isInvalidDuration(long duration) {
        long max = getHostMeetDuration();
        // A duration equal to the cap is still allowed; e.g. a cap of 3600000 allows exactly one
        // hour but not a millisecond more.
        return max > 0 && duration > max;
    }

    /**
     * Whether count members are more than a binder may have; with showAlert the user is told.
     */
    public static boolean isOverMemberLimit(boolean showAlert, int count) {
        return isOverLimit(getBoardUsersMax(), showAlert, count);
    }

    /**
     * Whether count invitees are more than a meet may have; with showAlert the user is told.
     */
    public static boolean isInviteeLimitExceeded(boolean showAlert, int count) {
        return isOverLimit(getSessionUserMax(), showAlert, count);
    }

    private static boolean isOverLimit(long max, boolean showAlert, int count) {
        // A count equal to max passes; e.g. max 10 with 11 is over, with 10 it is not. Member and
        // invitee checks both alert with the participant-limit message.
        boolean over = max > 0 && count > max;
        if (over && showAlert) {
            showError(ERROR_MAX_PARTICIPANTS);
        }
        return over;
    }

    public static boolean isTelephonyPackageEnabled() {
        return capAllows("enable_meet_telephony");
    }

    public static boolean isVoIPPackageEnabled() {
        return capAllows("enable_meet_voip");
    }

    public static boolean isRecordingPackageEnabled() {
        return capAllows("enable_meet_recording");
    }

    // ---- files

    /**
     * A path that is empty or names no file
     */
    public static boolean isEmpty(String path) {
        // A path that names an existing directory also counts as not empty here.
        return TextUtils.isEmpty(path) || !new File(path).exists();
    }

    public static boolean isEmpty(List<String> paths) {
        return paths == null || paths.isEmpty();
    }

    public static boolean isInvalidFilePath(String path) {
        return isEmpty(path);
    }

    /**
     * Whether the file is larger than the user may upload; if so the user is told.
     */
    public static boolean isOverSizeLimit(String path) {
        // File.length gives 0 for a file that does not exist, so a missing file is never over the
        // limit.
        return !TextUtils.isEmpty(path) && isOverSizeLimit(new File(path).length());
    }

    /**
     * Whether the files together are larger than the user may upload; if so the user is told.
     */
    public static boolean isOverSizeLimit(List<String> paths) {
        long total = 0;
        if (paths != null) {
            for (String path : paths) {
                // Empty entries add nothing; the alert, if any, is for the sum of all files, not
                // for a single one.
                if (!TextUtils.isEmpty(path)) {
                    total += new File(path).length();
                }
            }
        }
        return isOverSizeLimit(total);
    }

    private static boolean isOverSizeLimit(long size) {
        // With no cap set the size is compared with nothing and no alert is shown.
        long max = capLimit("upload_file_size_max");
        boolean over = max > 0 && size > max;
        if (over) {
            BinderAppDelegate.getInstance().showFileSizeAlert();
        }
        return over;
    }

    // ---- errors

    /**
     * Message of an error code the user is told about, or 0
     */
    private static int messageOf(int code) {
        // Returning 0 for other codes is what lets isKnownError and showError tell them apart, as
        // 0 is no valid resource id.
        switch (code) {
            case ERROR_NETWORK:
                return R.string.There_is_a_problem_connecting_to_the_network_Please_check_your_network_connectivity_and_try_again;
            case ERROR_NOT_FOUND:
            case ERROR_NOT_ACCEPTABLE:
                return R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again;
            case ERROR_LOCKED:
                return R.string.meet_is_locked;
            case ERROR_MAX_PARTICIPANTS:
            case ERROR_MAX_VIEWERS:
                return R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo;
            case ERROR_MEET_NOT_STARTED:
                return R.string.The_Meet_has_not_started;
            case ERROR_MEET_ENDED:
                return R.string.Meet_ended;
            default:
                return 0;
        }
    }

    /**
     * Whether the code has a message of its own, shown by showError
     */
    public static boolean isKnownError(int code) {
        return messageOf(code) != 0;
    }

    /**
     * Limit errors, which the limit checks report themselves
     */
    public static boolean isSilentError(int code) {
        // Both codes also have a message in messageOf, so showError would still display one for
        // them.
        return code == ERROR_MAX_PARTICIPANTS || code == ERROR_MAX_VIEWERS;
    }

    /**
     * Shows the message of a known code; other codes are left to the caller.
     */
    public static void showError(int code) {
        int messageId = messageOf(code);
        if (messageId != 0) {
            MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(),
                    BinderAppDelegate.getBrandedString(messageId), null);
        }
    }

    /**
     * Tells the user why joining the meet failed.
     *
     * @return whether the code was a known one
     */
    public static boolean handleJoinError(String meetId, int code) {
        // The message is shown first; the return value then tells the caller whether it must still
        // handle the failure itself, e.g. 500 shows nothing and gives false.
        showError(code);
        return isKnownError(code);
    }
}

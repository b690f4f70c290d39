/*
 * A singleton holding at most one SessionCoreImpl. open and openAnonymous both lead to openSession
 * and wrap the caller's possibly null callback in one that is never null. openSession stores the
 * session before joining, marks it valid once the join completes, and releases it when the join
 * fails or the session finishes. release clears the field only if it still holds that same core,
 * and it always cleans the core up.
 */
package com.belrazo.meetsdk.session;

import android.app.Application;
import android.text.TextUtils;

import com.belrazo.isdk.IsdkClient;
import com.belrazo.meetsdk.ActionCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetErrorSource;
import com.belrazo.meetsdk.error.ErrorCodes;
import com.belrazo.util.Log;

/**
 * Opens meet sessions and holds the one that is open. There is at most one: a session stays
 * current until it finishes (left, ended or timed out) or the user logs out.
 */
public class SessionFactory {
    private static final String TAG = SessionFactory.class.getSimpleName();
    private static final SessionFactory instance = new SessionFactory();

    private SessionCoreImpl session;

    public static SessionFactory getInstance() {
        return instance;
    }

    /**
     * The open session, or null.
     */
    public SessionCoreImpl getSession() {
        return session;
    }

    /**
     * Starts a meet, or joins the one named by config.sessionId, as the logged-in user. The
     * callback gets the session once it is joined; on failure the session is released.
     */
    public void open(Application application, String domainUrl, IsdkClient client,
                     SessionCore.SessionConfig config, MeetErrorSource.SessionEventsListener listener,
                     final ActionCallback<SessionCoreImpl> callback) {
        // The wrapper lets openSession call its callback without null checks.
        openSession(application, domainUrl, client, config, listener, new ActionCallback<SessionCoreImpl>() {
            @Override
            public void onCompleted(SessionCoreImpl response) {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * Joins a meet without an account. Only joining is possible: config.sessionId must be set,
     * else the callback fails with 2.
     */
    public void openAnonymous(Application application, String domainUrl, IsdkClient client,
                              SessionCore.SessionConfig config, MeetErrorSource.SessionEventsListener listener,
                              final ActionCallback<MeetErrorSource> callback) {
        // Checked before anything is created, so a rejected anonymous join leaves any open session
        // untouched.
        if (config == null || TextUtils.isEmpty(config.sessionId)) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(2));
            }
            return;
        }
        // The SessionCoreImpl reaches the caller typed as a MeetErrorSource.
        openSession(application, domainUrl, client, config, listener, new ActionCallback<SessionCoreImpl>() {
            @Override
            public void onCompleted(SessionCoreImpl response) {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    private void openSession(Application application, String domainUrl, IsdkClient client,
                             SessionCore.SessionConfig config, MeetErrorSource.SessionEventsListener listener,
                             final ActionCallback<SessionCoreImpl> callback) {
        // A second session is refused while one is open.
        if (session != null) {
            // Fails with 258 and leaves the open session as it is. This callback is never null,
            // because both public entry points wrap theirs.
            callback.onFailed(ErrorCodes.create(258));
            return;
        }
        final SessionCoreImpl core = new SessionCoreImpl(application, client, domainUrl);
        // The listener is set before the join starts, so a session that finishes even during the
        // join still gets released.
        core.setStateListener(new SessionCore.StateListener() {
            @Override
            public void onFinished() {
                release(core);
            }

            @Override
            public void onFinishFailed(SessionCore.SessionEndInfo info, int code, String message) {
                Log.w(TAG, "session {} did not finish cleanly: code={} message={}", info.sessionId, code, message);
                release(core);
            }
        });
        // Stored before joinSession, so a second open while this join is pending is refused with
        // 258.
        session = core;
        core.joinSession(config, new ActionCallback<String>() {
            @Override
            public void onCompleted(String sessionKey) {
                Log.i(TAG, "session opened: {}", sessionKey);
                // A session is marked valid only after the join has completed.
                core.setSessionValid(true);
                callback.onCompleted(core);
            }

            @Override
            public void onFailed(MeetError error) {
                Log.w(TAG, "open session failed: {}", error);
                // The session is released before the caller hears of the failure, so the callback
                // already sees getSession() return null and can try again.
                release(core);
                callback.onFailed(error);
            }
        }, listener);
    }

    /**
     * Releases the open session, if any; used when the user logs out.
     */
    public void closeSession() {
        // Reads the field once and passes that core to release, which clears it.
        SessionCoreImpl core = session;
        if (core != null) {
            release(core);
        }
    }

    private void release(SessionCoreImpl core) {
        // The identity check keeps a late finish from an old core away from a newer one. For
        // example, A fails to join and is released, B opens, and A's onFinished then leaves B
        // current while still running A's cleanup.
        if (session == core) {
            session = null;
        }
        core.cleanup();
    }
}

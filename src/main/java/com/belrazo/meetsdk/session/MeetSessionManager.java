/*
 * A singleton that receives login and logout. Login is only logged; logout closes whatever session
 * SessionFactory holds.
 */
package com.belrazo.meetsdk.session;

import com.belrazo.util.Log;

/**
 * Ties the meet sessions to the login of the user: a session cannot outlive the user who opened
 * it.
 */
public class MeetSessionManager {
    private static final String TAG = MeetSessionManager.class.getSimpleName();
    private static final MeetSessionManager instance = new MeetSessionManager();

    public static MeetSessionManager getInstance() {
        return instance;
    }

    public void onLogin() {
        Log.i(TAG, "onLogin");
    }

    /**
     * Releases the open session of the user who logged out.
     */
    public void onLogout() {
        Log.i(TAG, "onLogout");
        // closeSession does nothing when no session is open.
        SessionFactory.getInstance().closeSession();
    }
}

/*
 * Keeps one process-wide session provider that loads the "mxtp" native library, then joins and
 * leaves a session through native calls and keeps the joined state in a flag. releaseInstance
 * leaves the session before it drops the instance.
 */
package com.belrazo.mxtp;

public class TPProvider {

	private static TPProvider g_Inst = null;
	private boolean mIsJoin = false;
	private static boolean gIsLoaded = false;
	
	public static void loadSharedLibrary() {
		// Loads only while no instance exists and nothing is loaded yet, so repeated
		// createInstance calls load the library at most once.
		if (g_Inst == null && !gIsLoaded) {
			System.loadLibrary("mxtp");
			gIsLoaded = true;
		}
	}

	public static boolean createInstance() {
		loadSharedLibrary();
		if (g_Inst == null) {
			g_Inst = new TPProvider();
		}
		return true;
	}

	public static TPProvider getInstance() {
		return g_Inst;
	}

	public static void releaseInstance() {
		if (g_Inst != null) {
			g_Inst.leaveSession();
		}
		g_Inst = null;
	}

	public boolean isJoined() {
		return mIsJoin;
	}

	public void joinSession(TPConfig aConfig, String nativeLibPath) {
		// The joined flag follows what NJoinSession returns.
		this.mIsJoin = NJoinSession(aConfig, null, nativeLibPath);
	}

	public void leaveSession() {
		NLeaveSession();
		// The flag is cleared whatever NLeaveSession returns.
		this.mIsJoin = false;
	}

	private native boolean NJoinSession( TPConfig aTPConfig, NetworkProxy aProxy, String nativeLibPath);
	
	private native boolean NLeaveSession();
}

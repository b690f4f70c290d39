/*
 * Keeps one process-wide AppSession, created on first use by getInstance, that holds session flags
 * and the callbacks other screens register. Almost every static method goes through getInstance,
 * so a setter such as setRouter stores into the same object that a later getter reads. Getters
 * return null until the matching field is set. openBinder passes requests to the stored router,
 * and updateMessage and markMessagesRead track whether the latest pushed message is still unread.
 * isInMeeting and isReleaseBuild read state held outside this class rather than fields here.
 */
package com.belrazo.binder.feature;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.home.HomePresenter;
import com.belrazo.binder.ui.meet.MeetManager;

/**
 * Session wide listeners and flags.
 */
public class AppSession {
    private final static String TAG = AppSession.class.getSimpleName();
    /**
     * Null until the first getInstance call; every static accessor reads and writes this one
     * object.
     */
    protected static AppSession instance;
    /**
     * All of these flags start false except flagA, which the constructor sets true. Only
     * invisible, hiddenE, hiddenF and hiddenG have setters in this class.
     */
    private boolean invisible;
    private boolean enterpriseAccount;
    private boolean hiddenE;
    private boolean hiddenF;
    private boolean hiddenG;
    private boolean copyrightHidden;
    private boolean restricted;
    private boolean flagZ;
    private boolean flagA;
    /**
     * Each callback field starts null, and the getters pass that null straight to callers, who
     * have to check for it before invoking.
     */
    private BaseImageView baseImageListener;
    private PageAdapter pageAdapter;
    private View.OnClickListener onClickListener;
    private View.OnClickListener secondaryClickListener;
    private PageView pageView;
    private FolderListener folderListener;
    private ResultCallback resultCallback;
    private StringListener stringListener;
    private ProgressListener progressListener;
    private ErrorHandler errorHandler;
    private PagerParams pagerParams;
    private ProfileCallback profileCallback;
    private BinderFolderInfo binderFolder;
    private BundleListener bundleListener;
    private LifecycleListener lifecycleListener;
    /**
     * Starts at SYSTEM, the last TextSize constant, rather than one of the fixed sizes.
     */
    private TextSize textSize = TextSize.SYSTEM;
    private BinderRouter router;
    private ExitListener exitListener;
    private MeetLimitListener meetLimitListener;
    private HistoryCallback historyCallback;
    private VideoStatusListener videoStatusListener;
    private LocationProvider locationProvider;
    private MeetExpiryListener meetExpiryListener;
    private LayoutChangeListener layoutChangeListener;
    private SettingsHandler settingsHandler;
    private MeetInviteHandler meetInviteHandler;
    private MeetListener meetListener;
    private HomePresenter homePresenter;
    /**
     * Only the most recent message is kept; each updateMessage call overwrites both it and its
     * time.
     */
    private String lastMessage;
    private long lastMessageTime;
    /**
     * Starts true, so a fresh session has nothing unread until updateMessage runs.
     */
    private boolean messagesRead = true;

    /**
     * Creates the session on the first call and returns that same object on every later call.
     */
    public static AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    /**
     * Sets flagA to true; the other three assignments match Java's defaults of false and null.
     */
    protected AppSession() {
        flagZ = false;
        flagA = true;
        secondaryClickListener = null;
        bundleListener = null;
    }

    public static boolean isRestricted() {
        return getInstance().restricted;
    }

    public static void setBaseImageListener(BaseImageView listener) {
        getInstance().baseImageListener = listener;
    }

    public static BaseImageView getBaseImageListener() {
        return getInstance().baseImageListener;
    }

    public static PageAdapter getPageAdapter() {
        return getInstance().pageAdapter;
    }

    public static ProfileCallback getProfileCallback() {
        return getInstance().profileCallback;
    }

    public static ErrorHandler getErrorHandler() {
        return getInstance().errorHandler;
    }

    public static View.OnClickListener getOnClickListener() {
        return getInstance().onClickListener;
    }

    /**
     * The first call stores the PagerParams singleton in this session, and later calls return that
     * stored object. It is the same object FeatureFlags reaches through PagerParams.getInstance().
     */
    public static PagerParams getPagerParams() {
        if (getInstance().pagerParams == null) {
            getInstance().pagerParams = PagerParams.getInstance();
        }
        return getInstance().pagerParams;
    }

    public static PageView getPageView() {
        return getInstance().pageView;
    }

    public static void setPageView(PageView callback) {
        getInstance().pageView = callback;
    }

    public static StringListener getStringListener() {
        return getInstance().stringListener;
    }

    public static ResultCallback getResultCallback() {
        return getInstance().resultCallback;
    }

    public static FolderListener getFolderListener() {
        return getInstance().folderListener;
    }

    public static ProgressListener getProgressListener() {
        return getInstance().progressListener;
    }

    public static boolean isInvisible() {
        return getInstance().invisible;
    }

    public static void setInvisible(boolean invisible) {
        getInstance().invisible = invisible;
    }

    public static boolean isEnterpriseAccount() {
        return getInstance().enterpriseAccount;
    }

    public static boolean isHiddenE() {
        return getInstance().hiddenE;
    }

    public static void setHiddenE(boolean hidden) {
        getInstance().hiddenE = hidden;
    }

    public static void setHiddenG(boolean hidden) {
        getInstance().hiddenG = hidden;
    }

    public static boolean isHiddenF() {
        return getInstance().hiddenF;
    }

    public static void setHiddenF(boolean hidden) {
        getInstance().hiddenF = hidden;
    }

    public static boolean isCopyrightHidden() {
        return getInstance().copyrightHidden;
    }

    /**
     * Each call builds a new BinderFolderInfo pairing the board with the folder, replacing
     * whatever pair was stored before.
     */
    public static void setCurrentFolder(Board2 binderObject, Folder2 folder) {
        getInstance().binderFolder = new BinderFolderInfo(binderObject, folder);
    }

    public static BundleListener getBundleListener() {
        return getInstance().bundleListener;
    }

    public static LifecycleListener getLifecycleListener() {
        return getInstance().lifecycleListener;
    }

    /**
     * The screen that opens binders; MainActivity registers itself while it exists.
     */
    public static void setRouter(BinderRouter router) {
        getInstance().router = router;
    }

    public static BinderRouter getRouter() {
        return getInstance().router;
    }

    public static void setExitListener(ExitListener listener) {
        getInstance().exitListener = listener;
    }

    public static void setMeetLimitListener(MeetLimitListener listener) {
        getInstance().meetLimitListener = listener;
    }

    public static HistoryCallback getHistoryCallback() {
        return getInstance().historyCallback;
    }

    public static VideoStatusListener getVideoStatusListener() {
        return getInstance().videoStatusListener;
    }

    public static LocationProvider getLocationProvider() {
        return getInstance().locationProvider;
    }

    public static MeetExpiryListener getMeetExpiryListener() {
        return getInstance().meetExpiryListener;
    }

    public static LayoutChangeListener getLayoutChangeListener() {
        return getInstance().layoutChangeListener;
    }

    public static SettingsHandler getSettingsHandler() {
        return getInstance().settingsHandler;
    }

    public static MeetInviteHandler getMeetInviteHandler() {
        return getInstance().meetInviteHandler;
    }

    public static MeetListener getMeetListener() {
        return getInstance().meetListener;
    }

    public static HomePresenter getHomePresenter() {
        return getInstance().homePresenter;
    }

    /**
     * Delegates to MeetManager; this class keeps no meeting state of its own.
     */
    public static boolean isInMeeting() {
        return MeetManager.isMeetInProgress();
    }

    /**
     * A build counts as a release build when the application is not debuggable.
     */
    public static boolean isReleaseBuild() {
        // Masks the application flags with FLAG_DEBUGGABLE. A nonzero result means the app is
        // debuggable, so this returns false; a zero result returns true.
        return (BinderAppDelegate.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /**
     * Hands the binder to the registered router. Without a router nothing opens.
     */
    public void openBinder(String binderId, Bundle args) {
        // Reads the router field at call time, so requests go to whichever router setRouter stored
        // last. This is an instance method, so callers reach it through getInstance().
        if (router != null) {
            router.onBinderOpenRequest(binderId, args);
        }
    }

    /**
     * Keeps the latest pushed message and marks it unread.
     */
    public void updateMessage(String message, long time) {
        lastMessage = message;
        lastMessageTime = time;
        // Any new message resets the read state, even if an earlier message was already marked
        // read.
        messagesRead = false;
    }

    public void markMessagesRead() {
        // Only flips the flag; lastMessage and lastMessageTime keep their values.
        messagesRead = true;
    }

    /**
     * Pairs a board with a folder. Its fields have package access, so only code in this package
     * can read them.
     */
    public static class BinderFolderInfo {
        public BinderFolderInfo(Board2 mBinder, Folder2 mFolder) {
            binder = mBinder;
            folder = mFolder;
        }

        Board2 binder;
        Folder2 folder;
    }

    public enum TextSize {SMALL, NORMAL, LARGE, EXTRALARGE, SYSTEM}

    public interface ExitListener {
        void onExit();
    }

    public interface HistoryCallback {
        void onHistoryBeyondPermission(long historyTime);
    }

    public interface VideoStatusListener {
        void onVideoJoined();

        void onVideoLeft();
    }

    public interface LocationProvider {
        void openLocation(String binderId, Bundle args);
    }

    public interface MeetExpiryListener {
        /**
         * Both callbacks identify the meet by its session key.
         */
        void onMeetWillExpire(String sessionKey, long remainTime, long duration);

        void onMeetExpired(String sessionKey, long duration);
    }

    public interface LayoutChangeListener {
        void onContentLayoutChanged(int top, int screenY);
    }

    public interface SettingsHandler {
        void openBinderSettings(String binderId);
    }

    public interface MeetInviteHandler {
        void reinvite(String meetId, String meetUrl, Bundle args);
    }

    public interface MeetListener {
        void onMeetEnded(String meetViewUrl);
    }
}

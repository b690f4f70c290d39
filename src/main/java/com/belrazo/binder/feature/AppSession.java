package com.belrazo.binder.feature;

import android.view.View;

import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Folder2;

/**
 * Session wide listeners and flags.
 */
public class AppSession {
    private final static String TAG = AppSession.class.getSimpleName();
    /**
     * Protected, so a subclass can place its own instance here before the first access.
     */
    protected static AppSession instance;
    private boolean invisible;
    private boolean featureD;
    private boolean hiddenE;
    private boolean hiddenF;
    private boolean hiddenG;
    private boolean hiddenH;
    private boolean flagQ;
    private boolean flagZ;
    private boolean flagA;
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
    private TextSize textSize = TextSize.SYSTEM;

    /**
     * Every static accessor goes through here, so the shared session is created on the first call
     * to any of them.
     */
    protected static AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    /**
     * flagA starts true. Every other flag starts false, and textSize starts as SYSTEM.
     */
    protected AppSession() {
        flagZ = false;
        flagA = true;
        secondaryClickListener = null;
        bundleListener = null;
    }

    public static boolean isFlagQ() {
        return getInstance().flagQ;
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
     * Caches the shared PagerParams on first call. That singleton is never replaced, so this
     * returns the same object as PagerParams.getInstance().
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

    public static boolean isFeatureD() {
        return getInstance().featureD;
    }

    public static boolean isHiddenE() {
        return getInstance().hiddenE;
    }

    public static void setHiddenE(boolean invisible) {
        getInstance().hiddenE = invisible;
    }

    public static void setHiddenG(boolean invisible) {
        getInstance().hiddenG = invisible;
    }

    public static boolean isHiddenF() {
        return getInstance().hiddenF;
    }

    public static void setHiddenF(boolean invisible) {
        getInstance().hiddenF = invisible;
    }

    public static boolean isHiddenH() {
        return getInstance().hiddenH;
    }

    /**
     * Each call replaces the stored pair with a new holder, and null arguments are stored as
     * given.
     */
    public static void setBinderFolder(Board2 binderObject, Folder2 folder) {
        getInstance().binderFolder = new BinderFolderInfo(binderObject, folder);
    }

    public static BundleListener getBundleListener() {
        return getInstance().bundleListener;
    }

    public static LifecycleListener getLifecycleListener() {
        return getInstance().lifecycleListener;
    }

    /**
     * Fields are package-private and set only by the constructor.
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
}

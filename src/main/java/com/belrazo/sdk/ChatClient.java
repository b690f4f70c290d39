package com.belrazo.sdk;

import android.app.Application;
import android.content.Context;

import com.belrazo.binder.lifecycle.ForegroundTracker;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.AuditLogListener;
import com.belrazo.binder.model.api.AuditLogManager;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.app.ProviderHolder;
import com.belrazo.binder.ui.common.AppLifecycleRegistry;
import com.belrazo.binder.ui.common.LocaleManager;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.location.map.MapHelperProvider;
import com.belrazo.binder.ui.location.map.MapPageFactory;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.page.PageViewFactoryHolder;
import com.belrazo.binder.ui.util.CameraIntentHelper;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.IsdkConfig;
import com.belrazo.meetsdk.ActionCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.sdk.chat.model.AuditEvent;
import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.SDKBizServerFactory;
import com.belrazo.sdk.common.SDKVersionFactoryImpl;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.MyProfileImpl;
import com.belrazo.sdk.common.model.MyProfile;
import com.belrazo.util.Log;

/**
 * ChatClient actually works as a factory to provide {@link ChatClientDelegate} instance to access
 * server-side resources on behalf of user identity.
 */
public class ChatClient {
    /**
     * Static method initializes the SDK. It should be called in the {@code Application.onCreate()}
     * method, before calling any other methods of the SDK.
     *
     * @param application the application object
     */
    public static void initialize(Application application) {
        // Call this before any other SDK method; later steps such as FeatureFlags and
        // AppLifecycleRegistry read the same application object.
        Log.i(TAG, "initialize() called with: application = {}", application);
        BinderAppDelegate.getInstance().setApplication(application);
        // The camera file provider authority is the host app's package name, so the host must
        // declare a provider with that authority.
        CameraIntentHelper.fileProviderAuthority = application.getPackageName();

        // set MapComponent provider
        BinderAppDelegate.getInstance().setUiFactory(new MapHelperProvider());
        PageViewFactoryHolder.setFactory(new MapPageFactory());
        FeatureFlags.getInstance().init(application);

        // init AppLifecycleRegistry for lifecycle callbacks
        AppLifecycleRegistry.init(application);

        // The foreground tracker is only set up outside the remote service process.
        if (KeyboardUtils.isRemoteService(application)) {
            Log.w(TAG, "MXClient, is remoteService");
        } else {
            ForegroundTracker.getInstance().setApplication(application);
            ForegroundTracker.getInstance().registerCallbacks();
        }
    }

    /**
     * Checks if there is a user linked currently.
     *
     * @return true means a user is linked, otherwise not
     */
    public static boolean isLinked() {
        Log.w(TAG, "isLinked() called with isdk initialized:"
                + BinderAppDelegate.getInstance().isInternalSdkInitialized());
        boolean ret = getCoreSdk().isLoggedIn();
        Log.i(TAG, "isLinked() returned: " + ret);
        return ret;
    }

    /**
     * Unlink current user, release resources and caches created during the time of linking
     * process.
     *
     * @param apiCallback the callback
     */
    public static void unlink(final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "unlink() called with: apiCallback = {}", apiCallback);

        // Unsubscribe audit logs before logging out.
        AuditLogManager.getInstance().unsubscribe();

        // An active meeting is checked before logging out. Both the success and failure paths
        // continue to logout, so a meeting error never blocks unlinking.
        if (MeetManager.isMeetInProgress()) {
            Log.w(TAG, "cleanup: meet session is not null and end it now.");
            final ActionCallback<Void> checkMeetCallback = new ActionCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    logoutCurrentUser(apiCallback);
                }

                @Override
                public void onFailed(MeetError meetError) {
                    logoutCurrentUser(apiCallback);
                }
            };
            MeetManager.getInstance().leaveOrEndMeet(checkMeetCallback);
        } else {
            logoutCurrentUser(apiCallback);
        }
    }

    /**
     * Gets the version string of current SDK.
     *
     * @return the version
     */
    public static String getVersion() {
        Log.i(TAG, "getVersion() called");
        String version = "5.0.28";
        Log.i(TAG, "getVersion() returned: " + version);
        return version;
    }

    /**
     * This method should be called before employing {@link #linkWithAccessToken(String, ApiCallback)} or
     * {@link #linkWithUniqueId(String, String, String, String, ApiCallback)} for linking to the
     * cloud server.
     *
     * @param baseDomain  The base domain of the cloud server.
     * @param httpsDomain The HTTPS domain of the cloud server.
     * @param wssDomain   The WebSocket domain of the cloud server.
     * @param config      The cert config for self-signed certificate.
     */
    public static void setupDomain(String baseDomain, String httpsDomain, String wssDomain, LinkConfig config) {
        ChatClientDelegateImpl.getInstance().setLinkConfig(config);
        initCoreSdk(baseDomain, httpsDomain, wssDomain, config);
    }

    /**
     * Login with the access token of a user identity. Note, should call
     * {@link #setupDomain(String, String, String, LinkConfig)} method before calling this method.
     *
     * @param accessToken   The access token of a user identity.
     * @param apiCallback   The callback.
     * @throws IllegalStateException if {@link #setupDomain(String, String, String, LinkConfig)}
     *                               has not been invoked before
     */
    public static void linkWithAccessToken(final String accessToken, final ApiCallback<ChatClientDelegate> apiCallback) {
        Log.i(TAG, "linkWithAccessToken() called");

        // Throws IllegalStateException before any network work if setupDomain() was never called.
        checkDomainSet();

        // make sure internal SDK is initialized.
        initCoreSdk(ChatClientDelegateImpl.getInstance().getBaseDomain(),
                ChatClientDelegateImpl.getInstance().getHttpsDomain(),
                ChatClientDelegateImpl.getInstance().getWssDomain(),
                ChatClientDelegateImpl.getInstance().getLinkConfig());
        // A user who is already linked is unlinked first. On success this method runs again from
        // the start, which repeats the domain check and core init. If logout fails, the new login
        // is never attempted and the caller gets the converted logout error.
        if (isLinked()) {
            Log.i(TAG, "linkWithAccessToken(), but should logout current user.");
            unlink(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "linkWithAccessToken(), logout current user done!");
                    linkWithAccessToken(accessToken, apiCallback);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.i(TAG, "linkWithAccessToken(), logout current user failed with errorCode={}, errMsg={}!", errCode, errMsg);
                    // The code is converted before the message, because the message is looked up
                    // from the converted code.
                    errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                    errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                    apiCallback.onError(errCode, errMsg);
                }
            });
        } else {
            // Link with access token.
            InteractorFactory.getInstance().makeLoginInteractor().loginWithAccessToken(accessToken, new Callbacks.AsyncCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "linkWithAccessToken: success");

                    // This must run after login succeeds and before the caller is notified. It
                    // reads the profile and calls getClientDelegate(), which returns null while no
                    // user is linked.
                    registerAuditListener();

                    apiCallback.onCompleted(ChatClientDelegateImpl.getInstance());
                }

                @Override
                public void onError(int errorCode, String errStr) {
                    // The raw server code is logged first, then converted to an SDK code for the
                    // caller.
                    Log.e(TAG, "linkWithAccessToken: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errStr);
                    errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    errStr = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                    apiCallback.onError(errorCode, errStr);
                }
            });
        }
    }

    /**
     * Login with the uniqueId of a user whose corresponding organization is an SSO
     * organization with the corresponding credential. Note, should call
     * {@link #setupDomain(String, String, String, LinkConfig)} method before calling this method.
     *
     * @param uniqueId      The unique id of the user.
     * @param clientId      The client id of the corresponding organization.
     * @param clientSecret  The client secret of the corresponding organization.
     * @param groupId       The id of the corresponding organization.
     * @param apiCallback   The callback.
     * @throws IllegalStateException if {@link #setupDomain(String, String, String, LinkConfig)}
     *                               has not been invoked before
     */
    public static void linkWithUniqueId(final String uniqueId,
                                        final String clientId,
                                        final String clientSecret,
                                        final String groupId,
                                        final ApiCallback<ChatClientDelegate> apiCallback) {
        Log.i(TAG, "linkWithUniqueId() called");

        checkDomainSet();

        // make sure internal SDK is initialized.
        initCoreSdk(ChatClientDelegateImpl.getInstance().getBaseDomain(),
                ChatClientDelegateImpl.getInstance().getHttpsDomain(),
                ChatClientDelegateImpl.getInstance().getWssDomain(),
                ChatClientDelegateImpl.getInstance().getLinkConfig());
        // Same relink flow as linkWithAccessToken. If logout fails, the caller gets only the
        // logout error.
        if (isLinked()) {
            Log.i(TAG, "linkWithUniqueId(), but should logout current user.");
            unlink(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "linkWithUniqueId(), logout current user done!");
                    linkWithUniqueId(uniqueId, clientId, clientSecret, groupId, apiCallback);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.i(TAG, "linkWithUniqueId(), logout current user failed with errorCode={}, errMsg={}!", errCode, errMsg);
                    errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                    errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                    apiCallback.onError(errCode, errMsg);
                }
            });
        } else {
            // Link with unique id.
            InteractorFactory.getInstance().makeLoginInteractor().loginWithOrgId(clientId, clientSecret, groupId, uniqueId, new Callbacks.AsyncCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "linkWithUniqueId: success");

                    // Registered before the caller's callback so audit events for this session can
                    // already reach the delegate.
                    registerAuditListener();

                    apiCallback.onCompleted(ChatClientDelegateImpl.getInstance());
                }

                @Override
                public void onError(int errorCode, String errStr) {
                    Log.e(TAG, "linkWithUniqueId: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errStr);
                    errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    errStr = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                    apiCallback.onError(errorCode, errStr);
                }
            });
        }
    }

    /**
     * Gets the chat client delegate related to currently linked user.
     *
     * @return the delegate instance, or {@code null} if there is no user linked before
     */
    public static ChatClientDelegate getClientDelegate() {
        // Returns null whenever isLinked() is false, so callers must null-check before use.
        Log.i(TAG, "getChatClient() called");
        ChatClientDelegateImpl ret = null;
        if (isLinked()) {
            ret = ChatClientDelegateImpl.getInstance();
            Log.i(TAG, "getChatClient() returned: " + ret);
        } else {
            Log.e(TAG, "getChatClient() returned: null");
        }
        return ret;
    }

    /**
     * If the hosted app supports multiple languages, you can call this method to set language.
     *
     * @param language The name of language.
     */
    public static void setLanguage(Context context, String language) {
        LocaleManager.setLocale(context, language, null);
    }

    /**
     * If the hosted app supports multiple languages, you can call this method to set language.
     *
     * @param language The name of language.
     * @param country The name of country.
     */
    public static void setLanguage(Context context, String language, String country) {
        LocaleManager.setLocale(context, language, country);
    }

    /**
     * Get the profile of current user. It will return {@code null} if there is no user linked
     * before. Caller should call this method after
     * {@link ChatClient#linkWithAccessToken(String, ApiCallback)} method linking a user successfully.
     * @return info object
     */
    public static MyProfile getMyProfile() {
        Log.i(TAG, "getMyProfile() called");
        MyProfileImpl ret = null;
        // Returns null when no user is linked. Otherwise a new MyProfileImpl is built from the
        // current settings on every call.
        if (!isLinked()) {
            Log.e(TAG, "getMyProfile() returned: null");
        } else {
            BinderService binder = InteractorFactory.getInstance().makeMyProfileInteractor();
            Contact user = binder.getCurrentUser();
            Log.i(TAG, "getMyProfile() returned: " + user);
            ret = new MyProfileImpl(user);
        }
        return ret;
    }

    /***************************** Private methods here *************************************/
    private static IsdkClient getCoreSdk() {
        return ClientProvider.getInstance();
    }

    /**
     * Reads the user's unique id and org id once, at registration. Events are tagged with these
     * ids even if settings change later.
     */
    private static void registerAuditListener() {
        final String currentUserUniqueId = MyProfileInteractorImpl.getInstance().getCurrentUser().getUniqueId();
        final String currentUserOrgId = MyProfileInteractorImpl.getInstance().getCurrentUser().getGroupId();

        // Captured once. If it was null at registration, every later event is dropped.
        ChatClientDelegateImpl chatClientDelegate = (ChatClientDelegateImpl) getClientDelegate();
        // Register audit log listener
        AuditLogManager auditLogInteractor = AuditLogManager.getInstance();
        auditLogInteractor.setCallback(new AuditLogListener.AuditLogCallback() {
            @Override
            public void onLogEvent(AuditLogListener.AuditLogEvent auditEvent) {
                // Events are dropped when no audit listener is set at the moment they arrive. They
                // are not queued for a listener set later.
                if (auditEvent != null) {
                    if (chatClientDelegate != null && chatClientDelegate.getAuditEventListener() != null) {
                        AuditEvent event = new AuditEvent(currentUserOrgId, currentUserUniqueId,
                                auditEvent.binderId, auditEvent.feedId, auditEvent.actionId, auditEvent.extraData);
                        chatClientDelegate.getAuditEventListener().onEvent(event);
                    }
                }
            }
        });
        // Subscribing comes after the handler is installed, so early events are not delivered with
        // no handler in place.
        auditLogInteractor.subscribe();
    }

    /**
     * Shared by unlink(). On error the local state is left in place, while the audit unsubscribe
     * done by the caller is not undone.
     */
    private static void logoutCurrentUser(final ApiCallback<Void> apiCallback) {
        BinderService interactor = InteractorFactory.getInstance().makeMyProfileInteractor();
        interactor.logout(new Callbacks.AsyncCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "unlink: success");
                // Local cleanup runs before the caller hears of success, so the caller sees a
                // fully unlinked client.
                ChatClientInternal.cleanup();

                apiCallback.onCompleted(null);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "unlink: onError() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Initializes the internal SDK and updates the server domains when they changed.
     */
    private static void initCoreSdk(String baseDomain,
                                    String httpsDomain, String wssDomain,
                                    LinkConfig linkConfig) {
        Log.i(TAG, "initCoreSdk() called. baseDomain={}, httpsDomain={}, wssDomain={}, linkConfig={}",
                baseDomain, httpsDomain, wssDomain, linkConfig);

        // True only when a new domain is given that differs from the stored one. Only then are the
        // stored domains and the server factory replaced.
        final boolean isDomainChanged; // Check if domain changed?
        isDomainChanged = (!org.apache.commons.lang3.StringUtils.isEmpty(baseDomain)
                && !org.apache.commons.lang3.StringUtils.equals(baseDomain, ChatClientDelegateImpl.getInstance().getBaseDomain()))
                || (!org.apache.commons.lang3.StringUtils.isEmpty(httpsDomain) && !org.apache.commons.lang3.StringUtils.isEmpty(wssDomain)
                && (!org.apache.commons.lang3.StringUtils.equals(httpsDomain, ChatClientDelegateImpl.getInstance().getHttpsDomain())
                || !org.apache.commons.lang3.StringUtils.equals(wssDomain, ChatClientDelegateImpl.getInstance().getWssDomain())));

        Context context = BinderAppDelegate.getContext();
        // The app data folder is created on every call, whether or not the domains changed.
        BinderAppDelegate.getInstance().createAppDataFolder(context);

        Log.i(TAG, "initCoreSdk: domain changed={}", isDomainChanged);
        if (isDomainChanged) {
            // The same test as the factory choice below decides between base domain and HTTPS/WSS
            // pair. Keep the two in step so the stored domains match the factory.
            if (!org.apache.commons.lang3.StringUtils.isEmpty(baseDomain)) {
                ChatClientDelegateImpl.getInstance().setBaseDomain(baseDomain);
            } else {
                ChatClientDelegateImpl.getInstance().setDomain(httpsDomain, wssDomain);
            }
            final ProviderHolder bizFactory = !org.apache.commons.lang3.StringUtils.isEmpty(baseDomain)
                    ? new SDKBizServerFactory(baseDomain)
                    : new SDKBizServerFactory(httpsDomain, wssDomain);
            BinderAppDelegate.getInstance().setBizServerFactory(bizFactory);
        }
        // The version factory is reset on every call, even when the domains are unchanged.
        BinderAppDelegate.getInstance().setVersionFactory(new SDKVersionFactoryImpl());

        // In the remote service process only the domains and factories are updated; the app
        // delegate and internal SDK are not initialized.
        if (!KeyboardUtils.isRemoteService(context)) {
            BinderAppDelegate.getInstance().initialize();

            IsdkConfig isdkConfig = null;
            // With no LinkConfig a null config is passed, so default certificate handling applies.
            if (linkConfig != null) {
                isdkConfig = new IsdkConfig();
                isdkConfig.certCommonName = linkConfig.getCertCommonName();
                isdkConfig.certOrganization = linkConfig.getCertOrganization();
                isdkConfig.ignoreBadCert = linkConfig.isIgnoreBadCert();
            }

            BinderAppDelegate.getInstance().initInternalSdkWithCert(isdkConfig);

            Log.i(TAG, "initCoreSdk() ended");
        }
    }

    private static void checkDomainSet() {
        // check domain
        String baseDomain = ChatClientDelegateImpl.getInstance().getBaseDomain();
        String httpsDomain = ChatClientDelegateImpl.getInstance().getHttpsDomain();
        String wssDomain = ChatClientDelegateImpl.getInstance().getWssDomain();
        // Throws only when all three stored domains fail the check; any one passing lets linking
        // proceed.
        if (org.apache.commons.lang3.StringUtils.isEmpty(baseDomain)
                && org.apache.commons.lang3.StringUtils.isEmpty(httpsDomain) && org.apache.commons.lang3.StringUtils.isEmpty(wssDomain)) {
            throw new IllegalStateException("Please call setupDomain() first!");
        }
    }

    private static final String TAG = "ChatClient";
}

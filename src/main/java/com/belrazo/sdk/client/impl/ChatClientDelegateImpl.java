/*
 * Single process-wide implementation of ChatClientDelegate, reached through getInstance. Most
 * factory methods build a fresh Impl object on each call. The meet session controller is reused
 * when one is already registered, and the notification and appearance managers are created lazily
 * once and then shared. It also holds the domain settings: setBaseDomain and setDomain restart the
 * remote service when a value changes and a usable context exists. getNotificationManager copies
 * the current domains into the notification manager each time it is fetched.
 */
package com.belrazo.sdk.client.impl;

import android.content.Context;

import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.sdk.LinkConfig;
import com.belrazo.sdk.appearance.AppearanceManager;
import com.belrazo.sdk.appearance.impl.AppearanceManagerImpl;
import com.belrazo.sdk.chat.controller.ChatController;
import com.belrazo.sdk.chat.controller.ChatSearchController;
import com.belrazo.sdk.chat.controller.FileController;
import com.belrazo.sdk.chat.controller.GlobalSearchController;
import com.belrazo.sdk.chat.controller.MentionsController;
import com.belrazo.sdk.chat.controller.MyFavoritesController;
import com.belrazo.sdk.chat.controller.MyTodosController;
import com.belrazo.sdk.chat.controller.TodoController;
import com.belrazo.sdk.chat.impl.CategoryRepoImpl;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatRepoImpl;
import com.belrazo.sdk.chat.impl.ChatSearchControllerImpl;
import com.belrazo.sdk.chat.impl.FileControllerImpl;
import com.belrazo.sdk.chat.impl.FileRepoImpl;
import com.belrazo.sdk.chat.impl.FolderRepoImpl;
import com.belrazo.sdk.chat.impl.GlobalSearchControllerImpl;
import com.belrazo.sdk.chat.impl.MentionsControllerImpl;
import com.belrazo.sdk.chat.impl.MyFavoritesControllerImpl;
import com.belrazo.sdk.chat.impl.MyTodoRepoImpl;
import com.belrazo.sdk.chat.impl.MyTodosControllerImpl;
import com.belrazo.sdk.chat.impl.SignFileRepoImpl;
import com.belrazo.sdk.chat.impl.TodoControllerImpl;
import com.belrazo.sdk.chat.impl.TodoRepoImpl;
import com.belrazo.sdk.chat.model.AuditEvent;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.File;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.chat.repo.CategoryRepo;
import com.belrazo.sdk.chat.repo.ChatRepo;
import com.belrazo.sdk.chat.repo.FileRepo;
import com.belrazo.sdk.chat.repo.FolderRepo;
import com.belrazo.sdk.chat.repo.MyTodoRepo;
import com.belrazo.sdk.chat.repo.SignFileRepo;
import com.belrazo.sdk.chat.repo.TodoRepo;
import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.NotificationManagerImpl;
import com.belrazo.sdk.common.impl.UserRepoImpl;
import com.belrazo.sdk.common.repo.UserRepo;
import com.belrazo.sdk.meet.controller.MeetRingController;
import com.belrazo.sdk.meet.controller.MeetSessionController;
import com.belrazo.sdk.meet.impl.MeetRepoImpl;
import com.belrazo.sdk.meet.impl.MeetRingControllerImpl;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk.meet.repo.MeetRepo;
import com.belrazo.sdk.notification.NotificationManager;

import org.apache.commons.lang3.StringUtils;

public class ChatClientDelegateImpl implements ChatClientDelegate {

    final public static String TAG = ChatClientDelegateImpl.class.getSimpleName();

    /**
     * Created eagerly when the class loads; the constructor is private, so getInstance is the only
     * way to reach it.
     */
    private final static ChatClientDelegateImpl instance = new ChatClientDelegateImpl();

    /**
     * Created lazily inside getNotificationManager under the class lock, then kept for later
     * calls.
     */
    private NotificationManagerImpl notificationManager;

    /**
     * Set by setAuditCallback and read by getAuditEventListener; it stays null until set.
     */
    private EventListener<AuditEvent> auditEventListener;

    private AppearanceManagerImpl appearanceManager;

    private LinkConfig linkConfig;

    /**
     * When it is non-empty it takes priority over httpsDomain and wssDomain in
     * getNotificationManager.
     */
    private String baseDomain;

    private String httpsDomain;

    private String wssDomain;

    private ChatClientDelegateImpl() {
    }

    public static ChatClientDelegateImpl getInstance() {
        return instance;
    }

    @Override
    public ChatRepo createChatRepo() {
        // Each call returns a new repo, so any caller that needs shared state must keep its own
        // reference.
        return new ChatRepoImpl();
    }

    @Override
    public CategoryRepo createCategoryRepo()
    {
        return new CategoryRepoImpl();
    }

    @Override
    public FileRepo createFileRepo(Chat chat)
    {
        return new FileRepoImpl(chat);
    }

    @Override
    public FolderRepo createFolderRepo(Chat chat)
    {
        return new FolderRepoImpl(chat);
    }

    @Override
    public MyTodoRepo createMyTodoRepo() {
        return new MyTodoRepoImpl();
    }

    @Override
    public TodoRepo createTodoRepo(Chat chat)
    {
        return new TodoRepoImpl(chat);
    }

    @Override
    public MeetRepo createMeetRepo()
    {
        return new MeetRepoImpl();
    }

    @Override
    public SignFileRepo createSignFileRepo(Chat chat)
    {
        return new SignFileRepoImpl(chat);
    }

    @Override
    public UserRepo createUserRepo() {
        return new UserRepoImpl();
    }

    @Override
    public ChatController createChatController(Chat chat)
    {
        return new ChatControllerImpl(chat);
    }

    @Override
    public TodoController createTodoController(Todo todo)
    {
        return new TodoControllerImpl(todo);
    }

    @Override
    public GlobalSearchController createGlobalSearchController()
    {
        return new GlobalSearchControllerImpl();
    }

    @Override
    public ChatSearchController createChatSearchController(Chat chat)
    {
        return new ChatSearchControllerImpl(chat);
    }

    @Override
    public FileController createFileController(File file)
    {
        return new FileControllerImpl(file);
    }

    @Override
    public MeetSessionController createMeetSessionController(MeetSession meetSession)
    {
        // Looks up an object stored under the current meet session key with the name
        // MeetSessionController and casts it to the Impl type. If one is found, checkup runs on it
        // and it is returned, and the meetSession argument is ignored. Otherwise a new controller
        // is built for meetSession.
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl)ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionKey(),
                "MeetSessionController");
        if(controller != null )
            controller.checkup();
        else
            controller = new MeetSessionControllerImpl(meetSession);

        return controller;
    }

    @Override
    public NotificationManager getNotificationManager()
    {
        // Locks on the class so that concurrent callers cannot create two managers or interleave
        // domain pushes; getAppearanceManager uses the same lock.
        synchronized (ChatClientDelegateImpl.class) {
            if (notificationManager == null)
                notificationManager = new NotificationManagerImpl();
            // A non-empty baseDomain wins: it is pushed only when it differs from the manager's,
            // and the https/wss pair is not checked. When baseDomain is null or empty and either
            // domain differs, setDomain sends both. For example, an empty baseDomain with a
            // changed httpsDomain and the same wssDomain calls setDomain with both values.
            if (!StringUtils.isEmpty(getBaseDomain())) {
                if (!StringUtils.equals(notificationManager.getBaseDomain(), getBaseDomain()))
                    notificationManager.setBaseDomain(getBaseDomain());
            }
            else if (!StringUtils.equals(notificationManager.getHttpsDomain(), httpsDomain) || !StringUtils.equals(notificationManager.getWssDomain(), wssDomain)) {
                notificationManager.setDomain(httpsDomain, wssDomain);
            }
        }

        return notificationManager;
    }

    /**
     * Unlike the notification and appearance managers, these get methods return a new controller
     * on each call.
     */
    @Override
    public MentionsController getMentionsController() {
        return new MentionsControllerImpl();
    }

    @Override
    public MyFavoritesController getMyFavoritesController() {
        return new MyFavoritesControllerImpl();
    }

    @Override
    public MyTodosController getMyTodosController() {
        return new MyTodosControllerImpl();
    }

    @Override
    public MeetRingController createMeetRingController() {
        return new MeetRingControllerImpl();
    }

    @Override
    public void setAuditCallback(EventListener<AuditEvent> auditEventListener) {
        // Replaces any earlier listener; passing null clears it.
        this.auditEventListener = auditEventListener;
    }

    @Override
    public AppearanceManager getAppearanceManager() {

        // Under the same class lock as getNotificationManager, the first caller creates the shared
        // instance and every later caller receives that one.
        synchronized (ChatClientDelegateImpl.class) {
            if (appearanceManager == null)
                appearanceManager = new AppearanceManagerImpl();
            return appearanceManager;
        }

    }

    public EventListener<AuditEvent> getAuditEventListener() {
        return auditEventListener;
    }

    public String getBaseDomain() {
        return baseDomain;
    }

    public void setBaseDomain(String domain) {

        // The && checks the context first, so domain is only dereferenced when the context is
        // usable, and in that case it must be non-null. A null stored baseDomain compares as
        // unequal, so the first real domain triggers a restart. The field is updated whether or
        // not a restart ran.
        if (isContextUsable(BinderAppDelegate.getContext()) && !domain.equals(baseDomain)) {
            // Only the base-domain argument carries a value here, while setDomain fills the last
            // two instead.
            BinderAppDelegate.startRemoteService(BinderAppDelegate.getContext(), null, domain, null, null);
        }
        baseDomain = domain;
    }

    public String getHttpsDomain() {
        return httpsDomain;
    }

    public String getWssDomain() {
        return wssDomain;
    }

    public void setDomain(String httpsDomain, String wssDomain) {

        // A restart runs when either domain differs from the stored one. With a usable context,
        // both arguments must be non-null because equals is called on them. The stored pair is
        // updated even when no restart happens.
        if (isContextUsable(BinderAppDelegate.getContext()) && (!httpsDomain.equals(this.httpsDomain) || !wssDomain.equals(this.wssDomain))) {
            BinderAppDelegate.startRemoteService(BinderAppDelegate.getContext(), null, null, httpsDomain, wssDomain);
        }
        this.httpsDomain = httpsDomain;
        this.wssDomain = wssDomain;
    }

    public LinkConfig getLinkConfig() {
        return linkConfig;
    }

    public void setLinkConfig(LinkConfig linkConfig) {
        this.linkConfig = linkConfig;
    }

    private boolean isContextUsable(Context context)
    {
        // Usability is decided by KeyboardUtils.isActivityValid; both callers pass
        // BinderAppDelegate.getContext().
        return KeyboardUtils.isActivityValid(context);
    }
}

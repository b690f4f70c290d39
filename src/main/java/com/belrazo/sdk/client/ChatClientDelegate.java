package com.belrazo.sdk.client;

import com.belrazo.sdk.appearance.AppearanceManager;
import com.belrazo.sdk.chat.controller.ChatController;
import com.belrazo.sdk.chat.controller.ChatSearchController;
import com.belrazo.sdk.chat.controller.FileController;
import com.belrazo.sdk.chat.controller.GlobalSearchController;
import com.belrazo.sdk.chat.controller.MentionsController;
import com.belrazo.sdk.chat.controller.MyFavoritesController;
import com.belrazo.sdk.chat.controller.MyTodosController;
import com.belrazo.sdk.chat.controller.TodoController;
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
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.repo.UserRepo;
import com.belrazo.sdk.meet.controller.MeetRingController;
import com.belrazo.sdk.meet.controller.MeetSessionController;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk.meet.repo.MeetRepo;
import com.belrazo.sdk.notification.NotificationManager;

public interface ChatClientDelegate {
    public ChatRepo createChatRepo();

    public CategoryRepo createCategoryRepo();

    public FileRepo createFileRepo(Chat chat);

    public FolderRepo createFolderRepo(Chat chat);

    public MyTodoRepo createMyTodoRepo();

    public TodoRepo createTodoRepo(Chat chat);

    public MeetRepo createMeetRepo();

    public SignFileRepo createSignFileRepo(Chat chat);

    public UserRepo createUserRepo();

    public ChatController createChatController(Chat chat);

    public TodoController createTodoController(Todo todo);

    public ChatSearchController createChatSearchController(Chat chat);

    public GlobalSearchController createGlobalSearchController();

    public FileController createFileController(File file);

    /**
     * In the shown implementation, the result may be a controller that is already registered
     * rather than one built for the given session.
     */
    public MeetSessionController createMeetSessionController(MeetSession meetSession);

    public NotificationManager getNotificationManager();

    public AppearanceManager getAppearanceManager();

    public MentionsController getMentionsController();

    public MyFavoritesController getMyFavoritesController();

    public MyTodosController getMyTodosController();

    public MeetRingController createMeetRingController();

    /**
     * Takes the listener that receives AuditEvent records; the implementation keeps only one at a
     * time.
     */
    public void setAuditCallback(EventListener<AuditEvent> auditEventListener);
}

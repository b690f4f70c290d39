/*
 * Central place where SDK classes obtain the model-layer services they call. A single process-wide
 * factory is reached through getInstance. Most make methods construct a fresh service on each
 * call, so callers never share its state. The cached ones are built on first request, and two more
 * methods hand back whatever another class's getInstance returns.
 */
package com.belrazo.sdk.common.impl;

import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.BinderApi;
import com.belrazo.binder.model.api.BinderApi2;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.BinderContentService;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderModel;
import com.belrazo.binder.model.api.BinderModelImpl;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.BinderService2;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.AuthApi;
import com.belrazo.binder.model.api.DocumentService;
import com.belrazo.binder.model.api.FileCreationRepository;
import com.belrazo.binder.model.api.FileFolderManager;
import com.belrazo.binder.model.api.FlowManager;
import com.belrazo.binder.model.api.MeetManager;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.api.SignatureService;
import com.belrazo.binder.model.api.TodoService;
import com.belrazo.binder.model.api.TodoService2;
import com.belrazo.binder.model.api.TodoServiceImpl;
import com.belrazo.binder.model.api.TodoServiceImpl2;
import com.belrazo.binder.model.api.UserCallLogsInteractor;
import com.belrazo.binder.model.api.UserCallLogsInteractorImpl;
import com.belrazo.binder.model.api.UserCapInteractor;
import com.belrazo.binder.model.api.UserCapManager;
import com.belrazo.binder.model.api.UserCategoriesInteractor;
import com.belrazo.binder.model.api.UserCategoriesInteractorImpl;
import com.belrazo.binder.model.api.UserContactsInteractor;
import com.belrazo.binder.model.api.UserContactsInteractorImpl;
import com.belrazo.binder.model.api.UserService;
import com.belrazo.binder.model.api.UserServiceImpl;
import com.belrazo.binder.model.api.UserTeamsInteractorImpl;

/**
 * Factory for the interactors; the categories, call logs and login interactors are cached.
 */
public class InteractorFactory {
    /**
     * Volatile so that a thread seeing a non-null instance outside the lock also sees a fully
     * constructed factory.
     */
    private static volatile InteractorFactory instance = null;

    /**
     * Each cached interactor is created on the first call of its make method and reused for the
     * life of the factory.
     */
    private UserCategoriesInteractor userCategoriesInteractor;
    private AuthService loginInteractor;
    private UserCallLogsInteractorImpl userCallLogsInteractor;

    /**
     * Get the instance of the InteractorFactory
     *
     * @return the instance of the InteractorFactory
     */
    public static InteractorFactory getInstance() {
        // The unlocked check skips synchronization once the factory exists; the second check
        // inside the lock stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (InteractorFactory.class) {
                if (instance == null) {
                    instance = new InteractorFactory();
                }
            }
        }
        return instance;
    }

    /**
     * Make a BinderApi object
     */
    public BinderApi makeUserBindersInteractor() {
        return new BinderApiImpl();
    }

    /**
     * Make a TodoService object
     */
    public TodoService makeMyTodoListInteractor() {
        return new TodoServiceImpl();
    }

    /**
     * Make a BinderModel object
     */
    public BinderModel makeTodoProfileInteractor() {
        return new BinderModelImpl();
    }

    /**
     * Make a BinderApi2 object
     */
    public BinderApi2 makeUserMeetsInteractor() {
        // The meets interactor is a new MeetManager, exposed only through BinderApi2.
        return new MeetManager();
    }

    /**
     * Make a BinderService3 object
     */
    public BinderService3 makeBinderInteractor() {
        return new BinderManager();
    }

    /**
     * Make a TodoService2 object
     */
    public TodoService2 makeBinderTodoListInteractor() {
        return new TodoServiceImpl2();
    }

    /**
     * Make a UserCategoriesInteractor object
     */
    public UserCategoriesInteractor makeUserCategoriesInteractor() {
        // Later calls return the same interactor, so any state it holds is shared by every caller
        // of this method.
        if (userCategoriesInteractor == null) {
            userCategoriesInteractor = new UserCategoriesInteractorImpl();
        }
        return userCategoriesInteractor;
    }

    /**
     * Make a UserCallLogsInteractor object
     */
    public UserCallLogsInteractor makeUserCallLogsInteractor() {
        // The field keeps the concrete UserCallLogsInteractorImpl type, but callers only receive
        // it as the UserCallLogsInteractor interface.
        if (userCallLogsInteractor == null) {
            userCallLogsInteractor = new UserCallLogsInteractorImpl();
        }
        return userCallLogsInteractor;
    }

    /**
     * Make a SignatureService object
     */
    public SignatureService makeBinderFileFolderInteractor() {
        // Makes a new FileFolderManager on each call, handed out through the SignatureService
        // type.
        return new FileFolderManager();
    }

    /**
     * Make a UserContactsInteractor object
     */
    public UserContactsInteractor makeUserContactsInteractor() {
        return new UserContactsInteractorImpl();
    }

    /**
     * Make a BinderService2 object
     */
    public BinderService2 makeUserTeamsInteractor() {
        return new UserTeamsInteractorImpl();
    }


    /**
     * Returns the cached AuthService through its AuthApi type. Repeated calls return the same
     * object.
     */
    public AuthApi makeLoginInteractor() {
        if (loginInteractor == null) {
            loginInteractor = new AuthService();
        }
        return loginInteractor;
    }

    /**
     * The object is not constructed here but comes from MyProfileInteractorImpl.getInstance();
     * MyProfileImpl calls this method once per instance in its constructor.
     */
    public BinderService makeMyProfileInteractor() {
        return MyProfileInteractorImpl.getInstance();
    }

    public UserService makeMemberProfileInteractor() {
        return new UserServiceImpl();
    }

    /**
     * Delegates to UserCapManager.getInstance() instead of creating a new object.
     */
    public UserCapInteractor makeUserCapInteractor() {
        return UserCapManager.getInstance();
    }

    /**
     * Each call yields a new FileCreationRepository, which MethodWrapper.importFileToChat
     * configures with a board before uploading.
     */
    public BinderContentService makeFileImportInteractor() {
        return new FileCreationRepository();
    }

    public DocumentService makeBinderFlowInteractor() {
        return new FlowManager();
    }
}

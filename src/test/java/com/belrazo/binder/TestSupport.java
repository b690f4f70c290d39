package com.belrazo.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderModelImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.FeedService;
import com.belrazo.binder.model.api.FeedServiceImpl;
import com.belrazo.binder.model.api.FileCreationRepository;
import com.belrazo.binder.model.api.FileFolderManager;
import com.belrazo.binder.model.api.MeetManager;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.api.TodoServiceImpl2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.conversation.BinderActivity;
import com.belrazo.binder.ui.member.RowItem;
import com.belrazo.binder.ui.settings.MoreFragment;
import com.belrazo.binder.ui.timeline.TimelineFragment;
import com.belrazo.isdk.protocol.ApiRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The steps the tests share: users, conversations and their content set up through the server
 * stand-in, and the app driven through its screens as a user drives it. The client outlives a
 * test, so each sign-up first signs out whoever an earlier test left signed in.
 */
public final class TestSupport {
    public static final String PASSWORD = "secret123";

    private TestSupport() {
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets background work (uploads, fetches) finish and its answers arrive. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(20);
            idle(100);
        }
    }

    public static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The answer to one request; get() waits for it and fails on an error. */
    public static class Answer<T> implements Callbacks.Callback<T> {
        public T value;
        public int errorCode;
        public boolean done;

        @Override
        public void onCompleted(T response) {
            value = response;
            done = true;
        }

        @Override
        public void onError(int code, String msg) {
            errorCode = code;
            done = true;
        }

        public T get() {
            idle(0);
            for (int i = 0; i < 20 && !done; i++) {
                idle(100);
            }
            assertTrue("no answer", done);
            assertEquals("error " + errorCode, 0, errorCode);
            return value;
        }
    }

    /** Records the calls a view gets: their names in order, and the arguments of each name's last call. */
    public static class Calls implements InvocationHandler {
        public final List<String> names = new ArrayList<>();
        public final Map<String, Object[]> last = new HashMap<>();

        public <T> T view(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        /** The last argument of the last call of that name. */
        @SuppressWarnings("unchecked")
        public <T> T arg(String call) {
            Object[] args = last.get(call);
            return (T) args[args.length - 1];
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            names.add(method.getName());
            last.put(method.getName(), args);
            Class<?> type = method.getReturnType();
            return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
        }
    }

    // --- users, set up through the server stand-in

    /** Signs out whoever is signed in; the home screen then drops the user's profile (event 170). */
    public static void signOut() {
        if (ClientProvider.getInstance().isLoggedIn()) {
            ClientProvider.getInstance().sendRequest(new ApiRequest("LOGOUT"));
            idle(0);
        }
        MyProfileInteractorImpl.getInstance().release();
    }

    /** Signs up the address (the server signs a new account in at once). */
    public static void signUp(String email, String firstName, String lastName) {
        signOut();
        Answer<Void> registered = new Answer<>();
        new AuthService().register(email, null, firstName, lastName, PASSWORD, "UTC", registered);
        registered.get();
    }

    /** Signs up Ann Lee under a new address that starts with name; returns the address. */
    public static String signUp(String name) {
        String email = name + System.nanoTime() + "@example.com";
        signUp(email, "Ann", "Lee");
        return email;
    }

    public static void logIn(String email) {
        signOut();
        Answer<Void> in = new Answer<>();
        new AuthService().loginWithEmail(email, PASSWORD, in);
        in.get();
    }

    /**
     * Signs the address in on the user's own device: the one client signs in as them without
     * signing out whoever was signed in, whose device keeps its push service.
     */
    public static void logInOnOwnDevice(String email) {
        Answer<Void> in = new Answer<>();
        new AuthService().loginWithEmail(email, PASSWORD, in);
        in.get();
    }

    /** Makes the signed-in user's business org of that name; returns its id. */
    public static String newOrg(String name) {
        Answer<Void> made = new Answer<>();
        MyProfileInteractorImpl.getInstance().createOrg(name, "business", made);
        made.get();
        return MyProfileInteractorImpl.getInstance().getOrgId();
    }

    /** The signed-in admin invites the address to their org. */
    public static void inviteToOrg(String email) {
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(Collections.singletonList(email));
        Answer<Void> invited = new Answer<>();
        MyProfileInteractorImpl.getInstance().inviteOrgMembers(invitees, invited);
        invited.get();
    }

    /** The signed-in user accepts the invitation to the org. */
    public static void joinOrg(String orgId) {
        Answer<Void> joined = new Answer<>();
        MyProfileInteractorImpl.getInstance().acceptOrgInvitation(orgId, joined);
        joined.get();
    }

    // --- conversations and their content

    public static Board createConversation(String name) {
        Answer<Board> created = new Answer<>();
        new BinderApiImpl().createBinder(name, created);
        idle(1000);
        return created.get();
    }

    /** Adds the address to the conversation as a member. */
    public static void addMember(Board board, String email) {
        invite(board, email, true);
    }

    /** Invites the address to the conversation; they are a member once they accept. */
    public static void invite(Board board, String email) {
        invite(board, email, false);
    }

    private static void invite(Board board, String email, boolean directly) {
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(new ArrayList<>(Collections.singletonList(email)));
        Answer<Void> invited = new Answer<>();
        new BinderManager(board.getBinder()).inviteMembers(invitees, 200, null, false, directly, invited);
        invited.get();
    }

    /** Posts a text message in the conversation; returns it as the conversation's feeds list it. */
    public static Feed post(Board board, String text) {
        final List<Feed> added = new ArrayList<>();
        FeedServiceImpl feeds = new FeedServiceImpl();
        feeds.init(board.getBinder(), new FeedService.FeedListener() {
            @Override
            public void onFeedsAdded(List<Feed> list) {
                added.addAll(list);
            }

            @Override
            public void onFeedsUpdated(List<Feed> list) {
            }

            @Override
            public void onFeedsDeleted(List<Feed> list) {
            }
        });
        Answer<Collection<Feed>> initial = new Answer<>();
        feeds.subscribeAllFeeds(initial);
        initial.get();
        Answer<Void> sent = new Answer<>();
        feeds.sendTextMessage(text, null, null, sent);
        sent.get();
        return added.get(added.size() - 1);
    }

    /** A whiteboard file made in the conversation. */
    public static BinderFile whiteboard(Board2 binder, String name) {
        FileCreationRepository files = new FileCreationRepository();
        files.setBinder(binder);
        Answer<BinderFile> made = new Answer<>();
        files.createWhiteboardFile(null, 0, 0, name, false, made);
        return made.get();
    }

    /** The names of the files at the top of the conversation, as the server holds them. */
    public static List<String> fileNames(Board board) {
        FileFolderManager files = new FileFolderManager();
        files.init(board.getBinder(), null, null);
        Answer<List<BinderFile>> list = new Answer<>();
        files.subscribeFolder(null, list);
        List<String> names = new ArrayList<>();
        for (BinderFile f : list.get()) {
            names.add(f.getFileName());
        }
        files.clear();
        return names;
    }

    public static TodoItem2 createTodo(Board2 binder, String name) {
        TodoServiceImpl2 todos = new TodoServiceImpl2();
        todos.setListener(binder, null);
        Answer<TodoItem2> created = new Answer<>();
        todos.createTodo(name, null, null, created);
        return created.get();
    }

    /** The conversation's to-dos, as the server holds them. */
    public static List<TodoItem> todos(Board2 binder) {
        TodoServiceImpl2 todos = new TodoServiceImpl2();
        todos.setListener(binder, null);
        Answer<List<TodoItem>> all = new Answer<>();
        todos.retrieveAllTodos(all);
        return all.get();
    }

    public static void assign(TodoItem2 todo, Member member) {
        BinderModelImpl model = new BinderModelImpl();
        model.init(todo, null);
        Answer<Void> assigned = new Answer<>();
        model.assignTodo(member, assigned);
        assigned.get();
    }

    /** The signed-in user's meets. */
    public static List<Board> meets() {
        Answer<Collection<Board>> meets = new Answer<>();
        new MeetManager().listMeets(meets);
        return new ArrayList<>(meets.get());
    }

    // --- the app, driven through its screens

    /** Builds the activity an intent names, as the system would. */
    public static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle(0);
        return activity;
    }

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * Does Android's part for the services the app asked to stop and to start since the last call:
     * the stops first (a sign-out comes before the next sign-in), then the starts, each delivered to
     * the running instance or a new one; an intent service handles its intent and ends.
     */
    public static void runServices() throws Exception {
        ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
        // a service an earlier test left running ran in that test's application
        services.values().removeIf(s -> s.get().getApplication() != RuntimeEnvironment.getApplication());
        for (Intent stop; (stop = android.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(stop.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        for (Intent start; (start = android.getNextStartedService()) != null; idle(0)) {
            Class<? extends Service> cls = Class.forName(start.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService(cls.asSubclass(IntentService.class), start).create().handleIntent().destroy();
            } else {
                if (!services.containsKey(cls.getName())) {
                    services.put(cls.getName(), Robolectric.buildService(cls, start).create());
                }
                services.get(cls.getName()).withIntent(start).startCommand(0, 1);
            }
        }
    }

    /** Starts the launcher activity and follows what it starts, up to the first screen that stays. */
    public static Activity startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        while (activity.isFinishing()) {
            activity = launch(shadowOf(activity).getNextStartedActivity());
        }
        return activity;
    }

    /** The next activity the given one started, of the given class. */
    public static Activity next(Activity from, Class<?> expected) throws Exception {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(expected.getName())) {
                return launch(intent);
            }
        }
        throw new AssertionError("not started: " + expected.getSimpleName());
    }

    /** Types into one of the login screens' fields. */
    public static void type(View root, int fieldId, String text) {
        ((EditText) root.findViewById(fieldId).findViewById(R.id.mx_edittext_content)).setText(text);
        idle(0);
    }

    public static void click(View root, int id) {
        View view = root.findViewById(id);
        assertTrue("enabled " + view, view.isEnabled());
        view.performClick();
        idle(0);
    }

    public static void confirm(Activity activity, String tag) {
        confirm(((FragmentActivity) activity).getSupportFragmentManager(), tag);
    }

    public static void confirm(FragmentManager fm, String tag) {
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
    }

    public static <T extends Fragment> T fragment(Activity activity, Class<T> cls) {
        return fragment(((FragmentActivity) activity).getSupportFragmentManager(), cls);
    }

    public static <T extends Fragment> T fragment(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
            T child = f.isAdded() ? fragment(f.getChildFragmentManager(), cls) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Shows the fragment in a new activity, as a screen that hosts it would. */
    public static <T extends Fragment> T show(T fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** The login screen's e-mail form, opened. */
    public static View loginForm(Activity login) {
        click(login.getWindow().getDecorView(), R.id.btn_login);
        return ((FragmentActivity) login).getSupportFragmentManager().findFragmentById(R.id.login_fragment).getView();
    }

    public static void logIn(View form, String email, String password) {
        type(form, R.id.login_email, email);
        type(form, R.id.login_password, password);
        click(form, R.id.login_button);
        idle(1000);
    }

    public static ListView conversations(Activity main) {
        TimelineFragment timeline = fragment(main, TimelineFragment.class);
        assertNotNull(timeline);
        return (ListView) timeline.getView().findViewById(android.R.id.list);
    }

    /** Taps the conversation's row on the timeline; returns the conversation screen it opens. */
    public static Activity openConversation(Activity main, String name) throws Exception {
        ListView list = conversations(main);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Board && name.equals(((Board) row).getName())) {
                list.performItemClick(null, i, i);
                idle(0);
                Activity screen = next(main, BinderActivity.class);
                idle(1000);
                return screen;
            }
        }
        throw new AssertionError("not listed: " + name);
    }

    /** Picks an item of the context menu of the timeline's first row. */
    public static void pickFromFirstRowMenu(Activity main, int itemId) {
        RoboMenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        };
        item.setGroupId(16);
        fragment(main, TimelineFragment.class).onContextItemSelected(item);
        idle(0);
    }

    public static void showTab(Activity main, int position) {
        ((ViewPager) main.findViewById(R.id.tabContent)).setCurrentItem(position);
        idle(0);
    }

    /** Shows a tab the home screen added, by the position its tag ends with. */
    public static void showTab(Activity main, Fragment tab) {
        String tag = tab.getTag();
        showTab(main, Integer.parseInt(tag.substring(tag.lastIndexOf(':') + 1)));
    }

    /** Taps the More tab's row of that id; returns the row. */
    public static RowItem tapMoreRow(Activity main, int rowId) {
        showTab(main, 4);
        ListView rows = (ListView) fragment(main, MoreFragment.class).getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            if (row instanceof RowItem && ((RowItem) row).getId() == rowId) {
                rows.performItemClick(null, i, i);
                idle(0);
                return (RowItem) row;
            }
        }
        throw new AssertionError("no row " + rowId);
    }

    /** The signed-in user calls the user of that id, in that meet or (null) a new one; the call's session. */
    public static com.belrazo.sdk2.meet.CallSession startCall(Board meet, String calleeId) {
        com.belrazo.binder.model.entity.Contact peer = new com.belrazo.binder.model.entity.Contact();
        peer.setObjectId(calleeId);
        peer.setItemId("");
        final com.belrazo.sdk2.meet.CallSession[] session = new com.belrazo.sdk2.meet.CallSession[1];
        com.belrazo.binder.ui.meet.MeetManager.getInstance().startAudioCall(meet,
                new com.belrazo.sdk.common.impl.UserImpl(peer),
                new com.belrazo.sdk.common.ApiCallback<com.belrazo.sdk2.meet.CallSession>() {
                    @Override
                    public void onCompleted(com.belrazo.sdk2.meet.CallSession result) {
                        session[0] = result;
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                    }
                });
        idle(1000);
        return session[0];
    }
}

/*
 * Runs Robolectric tests of bots in a conversation against a local HTTP server that the app's
 * server address is pointed at. setUp starts that server on a free loopback port, queues every
 * POST it receives, and swaps the app-wide server provider for one whose URL is the local server
 * while every other setting still comes from the provider it replaced. tearDown puts the saved
 * provider back and stops the server, so each test runs between those two steps. Helpers sign up a
 * user whose org has a bot, add the bot to a board, and dig the action button out of the last
 * drawn chat row. Tests press buttons and poll the queue to see what was posted.
 */
package com.belrazo.binder.ui.bot;

import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.createTodo;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.getString;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.launch;
import static com.belrazo.binder.TestSupport.newOrg;
import static com.belrazo.binder.TestSupport.next;
import static com.belrazo.binder.TestSupport.openConversation;
import static com.belrazo.binder.TestSupport.pickFromFirstRowMenu;
import static com.belrazo.binder.TestSupport.settle;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.AppInfo;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.app.ProviderHolder;
import com.belrazo.binder.ui.bbcode.BbCodeStateButton;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.conversation.settings.BinderSettingsFragment;
import com.belrazo.binder.ui.flow.todo2.TodoDetailFragment;
import com.belrazo.binder.ui.member.BotAdapter;
import com.belrazo.binder.ui.member.ParticipantAdapter;
import com.belrazo.isdk.IsdkClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Bots in a binder: the org's bot is added from the settings' bot picker, its message shows a
 * button, and pressing it posts the button back to the server (here a local HTTP server).
 */
@RunWith(RobolectricTestRunner.class)
public class BotTest {

    /** What the server at the app's address received: path, cookie and body of each post. */
    private final BlockingQueue<String[]> posts = new ArrayBlockingQueue<>(10);
    /**
     * Created again for each test in setUp; it receives the app's posts and is stopped in
     * tearDown.
     */
    private HttpServer callbacks;
    /**
     * The provider holder in place before setUp, kept so tearDown can restore it on the app-wide
     * delegate.
     */
    private ProviderHolder servers;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick any free port, and a backlog of 0 uses the system default.
        callbacks = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every request path, so a post to any callback path under the
        // board reaches this handler.
        callbacks.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = exchange.getRequestBody();
                // The request body is read byte by byte until end of stream (-1) for every method,
                // but only POSTs are recorded below.
                for (int b; (b = in.read()) != -1; ) {
                    body.write(b);
                }
                if ("POST".equals(exchange.getRequestMethod())) {
                    // Each entry holds the path, the first Cookie header (null when there is none)
                    // and the body as UTF-8. add throws IllegalStateException once the queue's 10
                    // slots are full.
                    posts.add(new String[]{exchange.getRequestURI().getPath(),
                            exchange.getRequestHeaders().getFirst("Cookie"), body.toString("UTF-8")});
                }
                // A length of -1 sends status 200 with no response body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        // Requests are handled off the test thread, which is why the tests poll the queue with a
        // timeout instead of reading it at once.
        callbacks.start();
        // the app's server address setting points at this machine
        final String local = "http://127.0.0.1:" + callbacks.getAddress().getPort();
        final BinderAppDelegate delegate = BinderAppDelegate.getInstance();
        servers = delegate.getBizServerFactory();
        // Captured once here; every method of the wrapper except getServerUrl forwards to this
        // provider.
        final AppInfo app = servers.getProvider();
        // Replaces the holder on the singleton delegate; each getProvider call builds a new
        // AppInfo whose server URL is the local server.
        delegate.setBizServerFactory(new ProviderHolder() {
            @Override
            public AppInfo getProvider() {
                return new AppInfo() {
                    public String getServerUrl() {
                        return local;
                    }

                    public String getWssDomain() {
                        return app.getWssDomain();
                    }

                    public String getName() {
                        return app.getName();
                    }

                    public int getClientVersion() {
                        return app.getClientVersion();
                    }

                    public boolean isForceUpgrade() {
                        return app.isForceUpgrade();
                    }

                    public String getDownloadUrl() {
                        return app.getDownloadUrl();
                    }

                    public String getApkFileName() {
                        return app.getApkFileName();
                    }

                    public String getChangeLog() {
                        return app.getChangeLog();
                    }
                };
            }
        });
    }

    @After
    public void tearDown() {
        // Without this the singleton would keep returning the local URL after the server is
        // stopped.
        BinderAppDelegate.getInstance().setBizServerFactory(servers);
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        callbacks.stop(0);
    }

    /** A user of the org "Acme", whose server admin registered the bot "Weather"; returns the bot's id. */
    private static String orgWithBot() {
        signUp("bot");
        // The returned id is passed on as a user id, both when the bot is invited and when
        // messages are posted as it.
        return ClientProvider.getInstance().addOrgBot(newOrg("Acme"), "Weather");
    }

    /** Adds the bot to the conversation as its editor. */
    private static void addBot(Board board, String bot) {
        // The bot is invited by its user id; get() on the Answer used as the callback holds the
        // helper until the invite has answered.
        InviteesVO invitees = new InviteesVO();
        invitees.setUserIds(Collections.singletonList(bot));
        Answer<Void> added = new Answer<>();
        new BinderManager(board.getBinder()).inviteMembers(invitees, 200, null, false, true, added);
        added.get();
    }

    private static ViewGroup bots(Activity settings) {
        // Fails the test at once when the settings screen holds no settings fragment; the returned
        // section's rows carry BotViewHolder tags.
        BinderSettingsFragment fragment = fragment(settings, BinderSettingsFragment.class);
        assertNotNull(fragment);
        return (ViewGroup) fragment.getView().findViewById(R.id.layout_bots);
    }

    /**
     * Depth-first search: the row itself is checked first, then its children in index order, and
     * the first button found wins; null when none is found.
     */
    private static BbCodeStateButton button(View row) {
        if (row instanceof BbCodeStateButton) {
            return (BbCodeStateButton) row;
        }
        // For a view that is not a group the loop condition fails at once, so leaves fall through
        // to null without a cast.
        for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++) {
            BbCodeStateButton b = button(((ViewGroup) row).getChildAt(i));
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /** The button of the chat's last message, drawn as the list draws it. */
    private static BbCodeStateButton lastButton(ChatFragment chat) {
        // The header wrapper's count includes header rows, so the wrapped adapter is used and
        // count - 1 is the last chat row. Passing a null convertView builds a fresh row view.
        ListView list = (ListView) chat.getView().findViewById(R.id.lv_chat_content_list);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        return button(rows.getView(rows.getCount() - 1, null, list));
    }

    @Test
    public void aBotAddedFromThePickerPostsAMessageWhoseButtonPostsBack() throws Exception {
        String bot = orgWithBot();
        Board board = createConversation("Trip");
        Activity main = startApp();

        // settings, bot section: the "+" row opens the picker, which lists the org's bots
        pickFromFirstRowMenu(main, 4);
        Activity settings = next(main, MXStackActivity.class);
        ViewGroup bots = bots(settings);
        // The first row of the bot section must be the add row, checked by identity against the
        // adapter's addBotItem.
        View add = bots.getChildAt(0);
        assertTrue(((BotAdapter.BotViewHolder) add.getTag()).member == BotAdapter.addBotItem);
        add.performClick();
        idle(0);
        // getNextStartedActivity takes the picker intent off the shadow's queue of started
        // activities; its extra names the fragment the stack screen hosts.
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(BotSelectorFragment.class.getName(), pick.getStringExtra("primary_fragment_clazz"));
        Activity picker = launch(pick);
        BotSelectorFragment selector = fragment(picker, BotSelectorFragment.class);
        idle(0);
        ListView choices = selector.getListView();
        assertEquals("Weather", choices.getAdapter().getItem(0));
        // The choice is checked before the right-hand bar button confirms the pick and finishes
        // the picker.
        choices.setItemChecked(0, true);
        click(picker.getWindow().getDecorView(), R.id.btn_right_text);
        assertTrue(picker.isFinishing());
        // Robolectric does not pass a finished activity's result back on its own; receiveResult
        // hands the picker's code and intent to the settings screen as the answer to the pick
        // intent.
        shadowOf(settings).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle(1000);
        // the bot is a member now and listed in the bot section
        assertEquals(2, bots.getChildCount());
        assertEquals("Weather", ((BotAdapter.BotViewHolder) bots.getChildAt(1).getTag()).member.getDisplayName());

        // the bot's server posts a message with a button; it shows in the chat
        ClientProvider.getInstance().postBotMessage(board.getBoardId(), bot,
                "Book the hotel? [button=book-42 type=\"bot_postback\" reply_message=\"Yes, book it\"]Yes[/button]");
        ChatFragment chat = fragment(openConversation(main, "Trip"), ChatFragment.class);
        BbCodeStateButton yes = lastButton(chat);
        assertEquals("Yes", yes.getText().toString());

        // pressing it posts the button back to the binder's callback address
        yes.performClick();
        // Waits up to 10 seconds for the server thread to record a post; null means nothing
        // arrived.
        String[] post = posts.poll(10, TimeUnit.SECONDS);
        assertNotNull("no postback", post);
        // The path itself is the failure message, so a wrong path shows in the report.
        assertTrue(post[0], post[0].startsWith("/board/" + board.getBoardId() + "/callback/"));
        IsdkClient client = ClientProvider.getInstance();
        // The cookie must carry c_user with the signed-in user's id.
        assertTrue(post[1], post[1].contains("c_user=" + client.getUserId()));
        JSONObject sent = new JSONObject(post[2]);
        assertEquals("bot_postback", sent.getString("type"));
        assertEquals(board.getBoardId(), sent.getString("binderId"));
        assertEquals("book-42", sent.getJSONObject("event").getJSONObject("postback").getString("payload"));
        assertEquals("Yes, book it", sent.getJSONObject("event").getJSONObject("postback").getString("text"));

        // once the bot is removed from the binder its message's button posts nothing and says so
        Member weather = ((BotAdapter.BotViewHolder) bots.getChildAt(1).getTag()).member;
        BinderManager manager = new BinderManager();
        // The manager is bound to the board by id before removing the member; both calls pass no
        // callback.
        manager.subscribeBinderById(board.getBoardId(), null);
        manager.removeMember(weather, null);
        idle(0);
        // The same button view, built before the removal, is pressed again.
        yes.performClick();
        // Polls at most 50 times, 20 ms apart with an idle each time, so about one second at most
        // for the toast to show.
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertEquals(getString(R.string.warning_bot_unistalled), ShadowToast.getTextOfLatestToast());
        // A one-second wait with nothing queued shows the second press sent no post.
        assertNull(posts.poll(1, TimeUnit.SECONDS));
    }

    /** The Link button of a bot's message opens the bot's page with the token the server made for the user. */
    @Test
    public void aBotsLinkButtonOpensItsPage() throws Exception {
        String bot = orgWithBot();
        Board board = createConversation("Trip");
        addBot(board, bot);
        ClientProvider.getInstance().postBotMessage(board.getBoardId(), bot,
                "Link your account [button=link type=\"bot_account_link\"]Link[/button]");
        ChatFragment chat = fragment(openConversation(startApp(), "Trip"), ChatFragment.class);
        Activity screen = chat.getActivity();
        // Empty loop: drains activities started while opening the chat, so the next one read comes
        // from the button press.
        while (shadowOf(screen).getNextStartedActivity() != null) {
        }

        lastButton(chat).performClick();
        idle(1000);
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertNotNull("nothing opened", page);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The query is cleared before comparing, so only the server URL and the bot's account-link
        // path are checked; the server URL is the local one set in setUp.
        assertEquals(servers.getProvider().getServerUrl() + "/bots/" + bot + "/account_link",
                page.getData().buildUpon().clearQuery().build().toString());
        // The token must be present; its value is not checked.
        assertNotNull(page.getData().getQueryParameter("token"));
    }

    /** A to-do's screen draws each name it offers to mention in a comment, the binder's bot among them. */
    @Test
    public void aToDoOffersTheBotToMention() throws Exception {
        String bot = orgWithBot();
        Board board = createConversation("Trip");
        addBot(board, bot);
        createTodo(board.getBinder(), "Book hotel");
        Activity conversation = openConversation(startApp(), "Trip");
        ChatFragment chat = fragment(conversation, ChatFragment.class);
        ListView list = (ListView) chat.getView().findViewById(R.id.lv_chat_content_list);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Drains earlier started activities so the one read after the tap is the to-do screen.
        while (shadowOf(conversation).getNextStartedActivity() != null) {
        }
        // The last chat row is the to-do just created; its container is tapped to open it.
        rows.getView(rows.getCount() - 1, null, list).findViewById(R.id.layout_todo_container).performClick();
        idle(0);
        Activity todo = launch(shadowOf(conversation).getNextStartedActivity());
        settle();

        ParticipantAdapter mentions = fragment(todo, TodoDetailFragment.class).getParticipantAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < mentions.getCount(); i++) {
            // Each mention row is built fresh with the window's decor view as parent so its title
            // text can be read.
            View row = mentions.getView(i, null, (ViewGroup) todo.getWindow().getDecorView());
            names.add(((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        }
        // The whole list of names is the failure message.
        assertTrue(names.toString(), names.contains("Weather"));
    }
}

// Stand-in for the maker's client SDK and its server (which cannot be had): the in-process server.
// It runs each request against the object store through a table of handlers (one class per
// domain), answers it, and then pushes the changes to the live subscriptions.
package com.belrazo.isdk.server;

import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Server {

    interface Handler {
        void handle(Call c);
    }

    interface Query {
        List<Store.Item> run();
    }

    /** A live subscription; pushes go to its callback or to the listener of its request id. */
    abstract static class Sub {
        final String requestId;
        final IsdkClient.RequestCallback cb;
        final String objectId;

        Sub(Call c, String objectId) {
            this.requestId = c.req.getRequestId();
            this.cb = c.cb;
            this.objectId = objectId;
        }
    }

    /** Pushes {key: [{id, operation: ADD|UPDATE|DELETE, ...}]} as the query's result changes. */
    static final class ListSub extends Sub {
        final String key;
        final Query query;
        final Map<String, Long> known = new LinkedHashMap<>();

        ListSub(Call c, String objectId, String key, Query query) {
            super(c, objectId);
            this.key = key;
            this.query = query;
        }
    }

    /** Pushes {event: [{name, ...}]} for the store events of an object (or of one item in it). */
    static final class EventSub extends Sub {
        final String itemId;
        final ApiResponse.ResponseCode code;

        EventSub(Call c, String objectId, String itemId, ApiResponse.ResponseCode code) {
            super(c, objectId);
            this.itemId = itemId;
            this.code = code;
        }
    }

    final IsdkClient client;
    final Store st = new Store();
    final Views views = new Views(this, st);
    private final Map<String, Handler> handlers = new HashMap<>();
    /** RETRIEVE_LIST handlers by the "property" (list name) they answer. */
    private final Map<String, Handler> lists = new HashMap<>();
    private final Map<String, Sub> subs = new LinkedHashMap<>();
    /** Sign-in data, kept apart from the store so that no property read can reach it. */
    final Map<String, String> userByEmail = new HashMap<>();
    final Map<String, String> passwordByUser = new HashMap<>();
    final Map<String, String> userByToken = new HashMap<>();
    final Map<String, String> codeByEmail = new HashMap<>();
    /** Ids handed out by GET_UPLOAD_FEED_ID: feed id to the id of the comment or file it will carry. */
    final Map<String, String> reservedIds = new HashMap<>();
    private String userId;
    /**
     * The user a guest (no one signed in) who joined a meet by its key is known as, until a user
     * signs in: a user of its own (no account to sign in to) under the name given, a member of
     * that meet.
     */
    String guestUser;
    private String sessionKey;
    /** The user this device (the client) takes pushes for: who was signed in when its push service registered. */
    private String pushUser;
    private int minimumClientVersion;
    /** The address the client reaches this server at (SdkConfig.httpsDomain); the server's pages are under it. */
    String domain;

    public Server(IsdkClient client) {
        this.client = client;
        st.views = views;
        on("RETRIEVE_LIST", c -> {
            // The lists of a folder, a file and a signature (files, pages, signees, fields), a
            // board's and a team's members (and a transaction's steps) are read from what the client
            // holds and answered at once: the entity getters (Board2.getMembers, Group.getMembers,
            // Transaction.getSteps too) fill the list they return from this answer, and the page
            // viewer relies on the order. So are the user's meets (the calendar builds its days from
            // the answer as its request returns, CalendarPresenter.attachView) and a reference's
            // files (Reference.getReferencedItems, ReferenceFileList.getReferenceFiles), a feed's
            // effected users (Feed.getEffectedUsers) and a board's tags (Board.hasCallFlag).
            c.inline = java.util.Arrays.asList("files", "pages", "signee", "elements", "users", "steps", "group_users", "meets",
                    "reference_files", "effected_users", "tags").contains(c.str("property"));
            Handler h = lists.get(c.str("property"));
            if (h == null) {
                c.fail(400, "unsupported list " + c.str("property"));
            }
            h.handle(c);
        });
        AccountHandlers.register(this);
        BoardHandlers.register(this);
        ContentHandlers.register(this);
        FlowHandlers.register(this);
        MeetHandlers.register(this);
    }

    void on(String type, Handler h) {
        handlers.put(type, h);
    }

    void onList(String property, Handler h) {
        lists.put(property, h);
    }

    Handler handler(String type) {
        return handlers.get(type);
    }

    public synchronized ApiResponse handle(ApiRequest req, IsdkClient.RequestCallback cb) {
        Call c = new Call(this, req, cb);
        Handler h = handlers.get(req.getType());
        try {
            if (h == null) {
                c.fail(400, "unsupported request " + req.getType());
            }
            h.handle(c);
            if (!c.answered) {
                c.ok();
            }
        } catch (Call.Fail f) {
            c.answered = true;
            reply(c, ApiResponse.ResponseCode.ERROR, f.code, f.getMessage(), f.data);
        } catch (RuntimeException e) {
            // A request the handler cannot make sense of is answered as a server error.
            client.log(IsdkClient.LogLevel.ERROR, req.getType() + " failed: " + e);
            reply(c, ApiResponse.ResponseCode.ERROR, 500, "server error", null);
        }
        flush();
        return c.ack;
    }

    void reply(Call c, ApiResponse.ResponseCode code, int errorCode, String message, Object data) {
        client.deliver(c.req.getRequestId(), c.cb, new ApiResponse(code, errorCode, message, data, false), c.inline);
    }

    void push(Sub s, ApiResponse.ResponseCode code, Object data) {
        client.deliver(s.requestId, s.cb, new ApiResponse(code, 0, null, data, false), false);
    }

    // ---- session ----

    public synchronized String getUserId() {
        return userId;
    }

    /** The caller: the signed-in user, or, with no one signed in, the guest's user. */
    String userId() {
        return userId != null ? userId : guestUser;
    }

    public synchronized String getCallerId() {
        return userId();
    }

    public synchronized String getSessionKey() {
        return sessionKey;
    }

    /** The mail service is off: the verification code it would have mailed to the address, or null. */
    public synchronized String getMailedCode(String email) {
        return email == null ? null : codeByEmail.get(email.toLowerCase(java.util.Locale.US));
    }

    /** The mail service is off: the link last mailed to the address (an invitation), or null. */
    public synchronized String getMailedLink(String email) {
        String link = null;
        for (Store.Item m : st.all("outbox")) {
            Object to = m.props.get("emails");
            if (m.str("link") != null && to instanceof List && ((List<?>) to).contains(email)) {
                link = m.str("link");
            }
        }
        return link;
    }

    /**
     * The single sign-on page (server + "/ssologin?...&target=..."): once the identity provider
     * knows the user (here by the account's e-mail and password), it sends the browser back to the
     * target with the user's id and a token issued for that user. Null when it refuses.
     */
    public synchronized String ssoLogin(String target, String email, String password) {
        String id = email == null ? null : userByEmail.get(email.trim().toLowerCase(java.util.Locale.US));
        if (id == null || password == null || !password.equals(passwordByUser.get(id))) {
            return null;
        }
        String token = Store.newId("T") + Long.toHexString(java.util.concurrent.ThreadLocalRandom.current().nextLong());
        userByToken.put(token, id);
        return target + "?c_user=" + id + "&token=" + token;
    }

    public synchronized void setMinimumClientVersion(int version) {
        minimumClientVersion = version;
    }

    public synchronized void setDomain(String domain) {
        this.domain = domain;
    }

    // ---- what the server's administrator and the bots' servers do (no request of the app does) ----

    /** Registers a bot of the org (a user of type 100 in its group_bot_users); returns its user id. */
    public synchronized String addOrgBot(String orgId, String name) {
        String id = AccountHandlers.addOrgBot(this, orgId, name);
        flush();
        return id;
    }

    /** The org's admin sets up a team of the org (a unit of its directory) with these members; returns its id. */
    public synchronized String addOrgTeam(String orgId, String name, List<String> userIds) {
        String id = AccountHandlers.addOrgTeam(this, orgId, name, userIds);
        flush();
        return id;
    }

    /**
     * The bot's server posts a message (BBCode, buttons included) into a board the bot was added
     * to, with the view token it was given there; returns the feed id.
     */
    public synchronized String postBotMessage(String boardId, String botUserId, String richText) {
        String id = BoardHandlers.botMessage(this, boardId, botUserId, richText).itemId;
        flush();
        return id;
    }

    /**
     * The org's PBX administrator gives the user an extension: the SIP configuration (JSON:
     * SipDomain, SipVoicemail (the voice mail number) ...) and the extension registered on the PBX.
     */
    public synchronized void setSipConfiguration(String userId, String sipConfigJson) {
        Store.Item user = st.get(userId, "");
        if (user == null) {
            throw new IllegalArgumentException("no user " + userId);
        }
        st.put(user, "sip_configuration", sipConfigJson);
        st.put(user, "is_sip_registered", sipConfigJson != null);
        st.emit(userId, "", Call.data("name", "USER_LOCAL_UPDATED"));
        flush();
    }

    /** The org's PBX records a voice mail for the user: one more unread message in their mailbox. */
    public synchronized void leaveVoiceMail(String userId) {
        Store.Item user = st.get(userId, "");
        if (user == null) {
            throw new IllegalArgumentException("no user " + userId);
        }
        st.put(user, "sip_unread_voice_mail_count", user.num("sip_unread_voice_mail_count") + 1);
        st.put(user, "sip_has_unread_voice_mail", true);
        st.emit(userId, "", Call.data("name", "USER_LOCAL_UPDATED"));
        flush();
    }

    /** The org's PBX puts a phone call through to the user (see AccountHandlers.callIn); returns the log id. */
    public synchronized String callIn(String userId, String sipAddress, String firstName) {
        String id = AccountHandlers.callIn(this, userId, sipAddress, firstName).itemId;
        flush();
        return id;
    }

    /** An integration starts a transaction in a board (see FlowHandlers.transaction); returns its id. */
    public synchronized String addTransaction(String boardId, String creatorUserId, String title, String content,
                                              List<String> assigneeUserIds, String actions) {
        String id = FlowHandlers.transaction(this, boardId, creatorUserId, title, content, assigneeUserIds, actions).itemId;
        flush();
        return id;
    }

    /**
     * The meet's audio server (this machine: the audio engine runs in process) reports a stream:
     * the roster with that SSRC shows whether it is in VoIP and muted (MeetHandlers.audioStream).
     */
    public synchronized void audioStream(long ssrc, boolean inVoip, boolean muted) {
        MeetHandlers.audioStream(this, ssrc, inVoip, muted);
        flush();
    }

    /** Turns a setting of the org on or off (e.g. has_app_subscription, has_app_portal). */
    public synchronized void setOrgFlag(String orgId, String flag, boolean on) {
        Store.Item org = st.get(orgId, "");
        if (org == null) {
            throw new IllegalArgumentException("no org " + orgId);
        }
        st.put(org, flag, on);
        flush();
    }

    /** Publishes an app and subscribes the user to it (the user's subscription_apps); returns its id. */
    public synchronized String addSubscriptionApp(String userId, String name) {
        Store.Item user = st.get(userId, "");
        if (user == null) {
            throw new IllegalArgumentException("no user " + userId);
        }
        Store.Item app = st.create(Store.newId("A"), "", "app", null);
        app.props.put("name", name);
        app.props.put("is_active", true);
        List<Object> apps = user.props.get("subscription_apps") instanceof List
                ? new ArrayList<Object>((List<?>) user.props.get("subscription_apps")) : new ArrayList<Object>();
        apps.add(app.objectId);
        st.put(user, "subscription_apps", apps);
        flush();
        return app.objectId;
    }

    /** Detail code 10 (the client must upgrade) when the version in its user agent is too low. */
    private int detailCode() {
        String[] agent = client.getUserAgent() == null ? new String[0] : client.getUserAgent().split("/");
        try {
            return agent.length > 2 && Integer.parseInt(agent[2]) < minimumClientVersion ? 10 : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    void startSession(String user) {
        userId = user;
        guestUser = null;
        sessionKey = Store.newId("S");
        client.notifyUserState(IsdkClient.UserState.ONLINE, detailCode());
        // The app is told of each org that invited the user and waits for an answer (join or
        // decline); an org the user is a member of already is no news.
        for (Store.Item gu : st.all("group_users")) {
            if (user.equals(gu.str("user_id")) && gu.num("status") == Views.INVITED) {
                client.notifyUserGroup(gu.objectId, String.valueOf(st.read(gu.objectId, "", "name")));
            }
        }
    }

    public synchronized void endSession() {
        if (userId != null) {
            userId = null;
            sessionKey = null;
            subs.clear();
            client.notifyUserState(IsdkClient.UserState.NONE, 0);
        }
    }

    // ---- pushes to the members' devices ----

    /** The device's push service registers it for the signed-in user, or drops its registration. */
    public synchronized void registerPush(boolean on) {
        pushUser = on ? userId : null;
    }

    /** Whether the user has a registered device (there is one device here: the client's). */
    boolean hasDevice(String user) {
        return user != null && user.equals(pushUser);
    }

    /** Pushes the extras (key, value, ...) to the user's device, with the user's id. */
    void push(String user, Object... kv) {
        Map<String, String> data = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            data.put(String.valueOf(kv[i]), String.valueOf(kv[i + 1]));
        }
        data.put("user_id", user);
        client.push(data);
    }

    // ---- subscriptions ----

    /** Registers a list subscription and returns the current list, which it then follows. */
    List<Store.Item> subscribe(ListSub s) {
        List<Store.Item> now = s.query.run();
        for (Store.Item it : now) {
            s.known.put(it.itemId, st.version(it));
        }
        subs.put(s.requestId, s);
        return now;
    }

    void subscribe(EventSub s) {
        subs.put(s.requestId, s);
    }

    public synchronized void unsubscribe(String requestId) {
        subs.remove(requestId);
    }

    /** Ends every subscription of the given object made with one of the given request types. */
    void unsubscribeObject(String objectId, Class<?> kind, String itemId) {
        Iterator<Sub> it = subs.values().iterator();
        while (it.hasNext()) {
            Sub s = it.next();
            if (kind.isInstance(s) && objectId != null && objectId.equals(s.objectId)
                    && (itemId == null || !(s instanceof EventSub) || itemId.equals(((EventSub) s).itemId))) {
                it.remove();
            }
        }
    }

    boolean isSubscribed(String objectId) {
        for (Sub s : subs.values()) {
            if (s instanceof EventSub && objectId.equals(s.objectId)) {
                return true;
            }
        }
        return false;
    }

    private void flush() {
        for (Sub s : new ArrayList<>(subs.values())) {
            if (s instanceof ListSub) {
                flushList((ListSub) s);
            }
        }
        List<Store.Event> events = new ArrayList<>(st.events);
        st.events.clear();
        for (Sub s : new ArrayList<>(subs.values())) {
            if (!(s instanceof EventSub)) {
                continue;
            }
            EventSub es = (EventSub) s;
            List<Object> mine = new ArrayList<>();
            for (Store.Event e : events) {
                if (e.objectId.equals(es.objectId) && (es.itemId == null || es.itemId.equals(e.itemId))) {
                    mine.add(e.body);
                }
            }
            if (!mine.isEmpty()) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("event", mine);
                push(es, es.code, data);
            }
        }
    }

    private void flushList(ListSub s) {
        List<Object> ops = new ArrayList<>();
        Map<String, Long> seen = new LinkedHashMap<>();
        for (Store.Item it : s.query.run()) {
            long v = st.version(it);
            seen.put(it.itemId, v);
            Long old = s.known.get(it.itemId);
            if (old == null) {
                ops.add(Call.entry(it, "ADD"));
            } else if (old != v) {
                ops.add(Call.entry(it, "UPDATE"));
            }
        }
        for (String id : s.known.keySet()) {
            if (!seen.containsKey(id)) {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("id", id);
                e.put("operation", "DELETE");
                ops.add(e);
            }
        }
        s.known.clear();
        s.known.putAll(seen);
        if (!ops.isEmpty()) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put(s.key, ops);
            push(s, ApiResponse.ResponseCode.SUCCESS, data);
        }
    }

    // ---- reads and predicates for the client ----

    public synchronized Object read(String objectId, String itemId, String name) {
        return objectId == null || name == null ? null : st.read(objectId, itemId == null ? "" : itemId, name);
    }

    public synchronized boolean isBoard(String boardId) {
        return boardId != null && st.get(boardId, "") != null && "board".equals(st.get(boardId, "").list);
    }

    public synchronized boolean isBoardSubscribed(String boardId) {
        return boardId != null && isSubscribed(boardId);
    }

    public synchronized boolean isDelegatedBoard(String boardId) {
        Store.Item m = boardId == null ? null : views.memberOf(boardId, userId);
        return m != null && m.flag("is_owner_delegate");
    }

    public synchronized boolean isBoardOwner(String boardId) {
        return boardId != null && userId != null && userId.equals(st.read(boardId, "", "owner_user"));
    }

    public synchronized void setDeviceToken(String token) {
        Store.Item me = userId == null ? null : st.get(userId, "");
        if (me != null) {
            me.props.put("device_token", token);
        }
    }
}

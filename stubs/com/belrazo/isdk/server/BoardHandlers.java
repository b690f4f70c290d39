// Stand-in for the maker's client SDK and its server (which cannot be had): boards and
// conversations, the timeline, members and invitations, board settings and tags, the waiting
// room, board subscriptions and search.
package com.belrazo.isdk.server;

import com.belrazo.isdk.protocol.ApiResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class BoardHandlers {
    static final int FEED_CREATED = 100;
    static final int FEED_RENAMED = 101;
    static final int FEED_JOINED = 500;
    static final int FEED_LEFT = 501;
    static final int FEED_INVITED = 502;
    static final int FEED_DECLINED = 503;
    static final int FEED_REMOVED = 505;
    static final int FEED_ROLE = 506;
    static final int VIEWER = 100;
    /** The member (and user) type of bots. */
    static final int BOT = 100;

    private BoardHandlers() {
    }

    // ---- shared operations ----

    static Store.Item createBoard(Call c, String name, boolean conversation) {
        String me = c.me();
        Store.Item b = c.st.create(Store.newId("B"), "", "board", null);
        b.props.put("name", name);
        b.props.put("owner_user", me);
        b.props.put("isconversation", conversation);
        b.props.put("is_owner_delegate_enabled", true);
        addMember(c.s, b.objectId, me, Views.JOINED, Views.OWNER);
        feed(c, b.objectId, FEED_CREATED);
        return b;
    }

    /** A member entry in the board and the member's own user board (its timeline entry). */
    static Store.Item addMember(Server s, String boardId, String userId, int status, int access) {
        Store.Item m = s.views.memberOf(boardId, userId);
        if (m == null) {
            m = s.st.add(boardId, "users", null, "BU");
            m.props.put("user_id", userId);
            m.props.put("type", s.st.read(userId, "", "type") == null ? 0 : s.st.read(userId, "", "type"));
            m.refObject = userId;
            if (m.num("type") == BOT) {
                // a bot added to a board gets the view token it posts its messages there with
                m.props.put("view_token", AccountHandlers.newToken(s, "board_id", boardId, "user_id", userId,
                        "kind", "view").itemId);
            }
        }
        s.st.put(m, "status", status);
        s.st.put(m, "access_type", access);
        s.st.put(m, "is_owner", access == Views.OWNER);
        for (Store.Item other : s.st.list(boardId, "users", null)) {
            link(s, userId, other.str("user_id"));
            link(s, other.str("user_id"), userId);
        }
        if (s.views.userBoardOf(userId, boardId) == null) {
            Store.Item ub = s.st.add(userId, "boards", null, "UB");
            ub.props.put("board_id", boardId);
            ub.props.put("inner_board_id", boardId);
            ub.props.put("push_notification_level", 0);
            ub.refObject = boardId;
        }
        return m;
    }

    /** A message a bot's server posts into a board with its view token there (see Server.postBotMessage). */
    static Store.Item botMessage(Server s, String boardId, String botUserId, String richText) {
        Store.Item m = s.views.memberOf(boardId, botUserId);
        if (m == null || m.str("view_token") == null) {
            throw new IllegalStateException("the bot is not in board " + boardId);
        }
        Store.Item msg = s.st.add(boardId, "comments", null, "C");
        msg.props.put("text", richText);
        msg.props.put("rich_text", richText);
        msg.props.put("actor", m.itemId);
        Store.Item f = s.st.add(boardId, "feeds", null, "F");
        f.props.put("type", ContentHandlers.FEED_COMMENT);
        f.props.put("actor", m.itemId);
        f.props.put("actor_user", botUserId);
        f.props.put("timestamp", f.props.get("created_time"));
        f.props.put("feed_sequence", f.seq);
        f.props.put("is_server_feed", true);
        f.props.put("board_comment", msg.itemId);
        f.props.put("view_token", m.str("view_token"));
        msg.props.put("feed", f.itemId);
        boardEvent(s, boardId, "BOARD_UPDATED");
        return f;
    }

    /** Users who share a board are each other's contacts (item id = the other user's id). */
    private static void link(Server s, String userId, String other) {
        if (other != null && !other.equals(userId) && s.st.get(userId, other) == null) {
            Store.Item contact = s.st.create(userId, other, "contacts", null);
            contact.props.put("user_id", other);
            contact.refObject = other;
        }
    }

    static void removeMember(Server s, String boardId, Store.Item m) {
        String userId = m.str("user_id");
        s.st.delete(m);
        Store.Item ub = s.views.userBoardOf(userId, boardId);
        s.st.delete(ub);
    }

    /** A feed (board activity) by the signed-in user; kv are extra feed properties. */
    static Store.Item feed(Call c, String boardId, int type, Object... kv) {
        return feedWithId(c, boardId, null, type, kv);
    }

    /** A feed under an id the client reserved (GET_UPLOAD_FEED_ID), or a new id when null. */
    static Store.Item feedWithId(Call c, String boardId, String feedId, int type, Object... kv) {
        Store.Item f = feedId == null || c.st.get(boardId, feedId) != null ? c.st.add(boardId, "feeds", null, "F")
                : c.st.create(boardId, feedId, "feeds", null);
        Store.Item self = c.s.views.memberOf(boardId, c.s.userId());
        f.props.put("type", type);
        f.props.put("actor", self == null ? null : self.itemId);
        f.props.put("actor_user", c.s.userId());
        f.props.put("timestamp", f.props.get("created_time"));
        f.props.put("feed_sequence", f.seq);
        f.props.put("is_server_feed", true);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                f.props.put(String.valueOf(kv[i]), kv[i + 1]);
            }
        }
        if (f.props.get("actor") == null) {
            f.props.remove("actor");
        }
        return f;
    }

    static void boardEvent(Server s, String boardId, String name, Object... kv) {
        Map<String, Object> e = Call.data(kv);
        e.put("name", name);
        s.st.emit(boardId, "", e);
    }

    /** The users named by the invitee parameters (e-mails get accounts as needed). */
    static List<String> invitees(Call c) {
        Set<String> out = new LinkedHashSet<>(c.strs("user_ids"));
        List<String> emails = new ArrayList<>(c.strs("emails"));
        emails.addAll(c.strs("email"));
        for (String email : emails) {
            out.add(AccountHandlers.userFor(c.s, email, true).objectId);
        }
        List<String> unique = new ArrayList<>(c.strs("unique_ids"));
        for (Map<String, Object> cross : c.maps("cross_org_unique_ids")) {
            Object ids = cross.get("unique_ids");
            if (ids instanceof List) {
                for (Object o : (List<?>) ids) {
                    unique.add(String.valueOf(o));
                }
            }
        }
        for (Store.Item u : c.st.all("user")) {
            if (u.str("unique_id") != null && unique.contains(u.str("unique_id"))) {
                out.add(u.objectId);
            }
        }
        for (String team : c.strs("team_ids")) {
            for (Store.Item gu : c.st.list(team, "group_users", null)) {
                out.add(gu.str("user_id"));
            }
        }
        out.remove(c.s.userId());
        return new ArrayList<>(out);
    }

    static Store.Item myUserBoard(Call c, String boardId) {
        Store.Item ub = c.s.views.userBoardOf(c.me(), boardId);
        if (ub == null) {
            c.fail(404, "board not in timeline");
        }
        return ub;
    }

    static Set<String> memberUsers(Server s, String boardId) {
        Set<String> out = new HashSet<>();
        for (Store.Item m : s.st.list(boardId, "users", null)) {
            out.add(m.str("user_id"));
        }
        return out;
    }

    /** The user's boards, optionally without meets, in timeline order (latest change first). */
    static List<Store.Item> timeline(Server s, String userId, boolean exceptMeet) {
        List<Store.Item> out = new ArrayList<>();
        for (Store.Item ub : s.st.list(userId, "boards", null)) {
            Store.Item b = s.st.get(ub.str("board_id"), "");
            if (b != null && !(exceptMeet && b.flag("is_meet"))) {
                out.add(ub);
            }
        }
        return out;
    }

    static void inviteAll(Call c, String boardId, List<String> users, int access, boolean directly) {
        List<String> added = new ArrayList<>();
        Store.Item b = c.st.get(boardId, "");
        for (String u : users) {
            Store.Item m = c.s.views.memberOf(boardId, u);
            if (m == null || m.num("status") != Views.JOINED) {
                added.add(addMember(c.s, boardId, u, directly ? Views.JOINED : Views.INVITED, access).itemId);
                Store.Item t = AccountHandlers.newToken(c.s, "board_id", boardId, "user_id", u, "kind", "invitation",
                        "inviter", c.s.userId(), "email", c.st.read(u, "", "email"));
                if (!directly) {
                    // The invitation mail (the mail service is off: it is kept in the outbox).
                    Store.Item mail = c.st.add(c.me(), "outbox", null, "M");
                    mail.props.put("emails", Call.one(t.str("email")));
                    mail.props.put("link", "belrazo://invitation?action=join&token=" + t.itemId);
                }
                if (b.flag("is_meet") && c.s.hasDevice(u)) {
                    // a meet invitation reaches the invitee's device with the meet's session
                    c.s.push(u, "action_loc_key", "MIA", "board_id", boardId, "board_name", b.str("name"),
                            "session_key", b.str("meet_session_key"), "arg1", Views.fullName(c.st.get(c.me(), "")));
                }
            }
        }
        if (!added.isEmpty()) {
            feed(c, boardId, FEED_INVITED, "effected_users", added);
            boardEvent(c.s, boardId, "BOARD_UPDATED");
        }
    }

    static void register(final Server s) {
        s.on("CREATE_BOARD", c -> {
            Store.Item b = createBoard(c, c.str("name") == null ? "" : c.str("name"), false);
            b.props.put("is_restricted", c.bool("is_restricted"));
            c.ok(Call.data("id", myUserBoard(c, b.objectId).itemId, "board_id", b.objectId));
        });
        s.on("CREATE_CONVERSATION", c -> {
            List<String> users = invitees(c);
            Store.Item b = createBoard(c, "", true);
            inviteAll(c, b.objectId, users, Views.EDITOR, true);
            c.ok(Call.data("id", myUserBoard(c, b.objectId).itemId, "board_id", b.objectId));
        });
        s.on("GET_CONVERSATION", c -> {
            Set<String> want = new HashSet<>(invitees(c));
            want.add(c.me());
            List<Store.Item> found = new ArrayList<>();
            for (Store.Item ub : timeline(s, c.me(), true)) {
                String boardId = ub.str("board_id");
                if (Boolean.TRUE.equals(s.st.read(boardId, "", "isconversation")) && memberUsers(s, boardId).equals(want)) {
                    found.add(ub);
                }
            }
            c.ok(Call.data("boards", Call.entries(found)));
        });
        s.on("GET_SIMILAR_BOARD", c -> {
            List<String> want = invitees(c);
            List<Store.Item> found = new ArrayList<>();
            for (Store.Item ub : timeline(s, c.me(), true)) {
                if (memberUsers(s, ub.str("board_id")).containsAll(want)) {
                    found.add(ub);
                }
            }
            c.ok(Call.data("boards", Call.entries(found)));
        });
        s.on("GET_BOARD", c -> {
            Store.Item ub = myUserBoard(c, c.need("id"));
            c.ok(Call.data("boards", Call.entries(list(ub))));
        });
        // The user's board entry and (unsubscribed) timeline are read from what the client holds
        // and answered at once: the SDK facade reads them as its request returns
        // (UserBinderUtils.getUserBinder, getAllUserBinders).
        s.on("USER_QUERY_USERBOARD_BY_BOARD_ID", c -> {
            c.inline = true;
            c.ok(Call.data("id", myUserBoard(c, c.need("id")).itemId));
        });
        s.on("RETRIEVE_TIMELINE_V1", c -> {
            c.inline = !c.req.getFlag("subscribe");
            final String me = c.me();
            final boolean exceptMeet = "except_meet".equals(c.req.getFilter());
            c.list(me, "boards", false, () -> timeline(s, me, exceptMeet));
        });
        s.onList("boards", c -> c.list(c.obj(), "boards", false, () -> s.st.list(c.obj(), "boards", null)));
        s.on("DELETE_BOARD", c -> {
            String boardId = c.str("object_id") != null ? c.str("object_id") : c.obj();
            Store.Item b = c.board(boardId);
            Store.Item self = c.self(boardId);
            if (c.me().equals(b.str("owner_user"))) {
                for (Store.Item m : s.st.list(boardId, "users", null)) {
                    removeMember(s, boardId, m);
                }
                boardEvent(s, boardId, "BOARD_DELETED");
                s.st.delete(b);
            } else if (self != null) {
                feed(c, boardId, FEED_LEFT);
                removeMember(s, boardId, self);
                boardEvent(s, boardId, "BOARD_UPDATED");
            }
            c.ok(Call.data("has_board_owner_delegate", false));
        });
        s.on("DUPLICATE_BOARD", c -> {
            // The request is sent to the user object; the board to copy comes as "id".
            Store.Item from = c.board(c.has("id") ? c.str("id") : c.obj());
            Store.Item b = createBoard(c, c.str("name") != null ? c.str("name") : from.str("name"), false);
            b.props.put("description", from.str("description"));
            for (Store.Item f : s.st.list(from.objectId, "files", null)) {
                ContentHandlers.copyFile(c, f, b.objectId, null);
            }
            c.ok(Call.data("id", myUserBoard(c, b.objectId).itemId));
        });
        s.on("UPDATE_BOARD", c -> {
            Store.Item b = c.board();
            if (c.has("name") && !c.str("name").equals(b.str("name"))) {
                s.st.put(b, "name", c.str("name"));
                feed(c, b.objectId, FEED_RENAMED, "title", c.str("name"));
                boardEvent(s, b.objectId, "BOARD_NAME_UPDATED");
            }
            boolean changed = false;
            for (Map.Entry<String, Object> e : c.req.getParams().entrySet()) {
                if (!"name".equals(e.getKey())) {
                    s.st.put(b, e.getKey(), Call.plain(e.getValue()));
                    changed = true;
                }
            }
            if (changed) {
                boardEvent(s, b.objectId, "BOARD_UPDATED");
            }
        });
        s.on("UPLOAD_BOARD_COVER", c -> {
            Store.Item b = c.board();
            s.st.put(b, "cover_path", c.need("cover_path"));
            s.st.put(b, "cover_name", c.str("cover_name"));
            s.st.put(b, "has_cover", true);
            s.st.put(b, "thumbnail", s.st.now());
            boardEvent(s, b.objectId, "BOARD_THUMBNAIL_UPDATED");
        });
        Server.Handler answer = c -> {
            String boardId = c.str("id") != null ? c.str("id") : c.obj();
            c.me();
            Store.Item m = c.self(boardId);
            if (m == null) {
                c.fail(404, "no invitation");
            }
            if ("ACCEPT_BOARD".equals(c.req.getType())) {
                s.st.put(m, "status", Views.JOINED);
                feed(c, boardId, FEED_JOINED);
            } else {
                feed(c, boardId, FEED_DECLINED);
                removeMember(s, boardId, m);
            }
            boardEvent(s, boardId, "BOARD_UPDATED");
        };
        s.on("ACCEPT_BOARD", answer);
        s.on("DECLINE_BOARD", answer);
        s.on("FAVORITE_BOARD", c -> s.st.put(c.itemIn(c.me(), c.item()), "is_favorite", true));
        s.on("UNFAVORITE_BOARD", c -> s.st.put(c.itemIn(c.me(), c.item()), "is_favorite", false));
        s.on("USER_CLEAR_USERBOARD_UNREAD_BADGE", c -> {
            Store.Item ub = c.itemIn(c.me(), c.need("userboard_id"));
            Store.Item last = s.views.lastFeed(ub.str("board_id"));
            s.st.put(ub, "read_sequence", last == null ? 0L : last.seq);
            s.st.put(ub, "accessed_time", s.st.now());
        });
        s.on("UPDATE_NOTIFICATION_LEVEL", c ->
                s.st.put(c.itemIn(c.me(), c.item()), "push_notification_level", c.num("push_notification_level")));
        s.on("DELETE_USERBOARD", c -> {
            Store.Item ub = c.itemIn(c.me(), c.need("userboard_id"));
            Store.Item m = s.views.memberOf(ub.str("board_id"), c.me());
            if (m != null) {
                s.st.delete(m);
            }
            s.st.delete(ub);
        });
        s.on("BOARD_INVITE", c -> {
            Store.Item b = c.board();
            int access = c.has("access_type") ? (int) c.num("access_type") : Views.EDITOR;
            inviteAll(c, b.objectId, invitees(c), access, c.bool("invite_directly"));
        });
        s.on("BOARD_EXPEL_USER", c -> {
            Store.Item b = c.board();
            String who = c.need("user_id");
            Store.Item m = s.st.get(b.objectId, who) != null ? s.st.get(b.objectId, who) : s.views.memberOf(b.objectId, who);
            if (m == null || !"users".equals(m.list)) {
                c.fail(404, "member not found");
            }
            feed(c, b.objectId, FEED_REMOVED, "effected_users", Call.one(m.itemId));
            removeMember(s, b.objectId, m);
            boardEvent(s, b.objectId, "BOARD_UPDATED");
        });
        s.on("BOARD_SET_OWNER", c -> {
            Store.Item b = c.board();
            Store.Item m = c.itemIn(b.objectId, c.need("boarduser_id"));
            Store.Item old = s.views.memberOf(b.objectId, b.str("owner_user"));
            if (old != null) {
                s.st.put(old, "access_type", Views.EDITOR);
                s.st.put(old, "is_owner", false);
            }
            s.st.put(m, "access_type", Views.OWNER);
            s.st.put(m, "is_owner", true);
            s.st.put(b, "owner_user", m.str("user_id"));
            boardEvent(s, b.objectId, "BOARD_UPDATED");
        });
        s.on("BOARD_SET_OWNER_DELEGATE", c -> {
            c.board();
            s.st.put(c.item("users"), "is_owner_delegate", c.bool("is_owner_delegate"));
        });
        s.on("BOARD_SET_OWNER_DELEGATE_OPTION", c ->
                s.st.put(c.board(), "is_owner_delegate_enabled", c.bool("is_owner_delegate_enabled")));
        s.on("BOARD_UPDATE_USER", c -> {
            c.board();
            Store.Item m = c.item("users");
            s.st.put(m, "access_type", c.num("access_type"));
            feed(c, c.obj(), FEED_ROLE, "effected_users", Call.one(m.itemId), "access_type", c.num("access_type"));
        });
        s.on("CONVERSATION_CHECK_USER_ISRESTRICT", c -> {
            Object org = s.st.read(c.me(), "", "org_id");
            List<String> emails = new ArrayList<>();
            List<String> userIds = new ArrayList<>();
            for (String u : invitees(c)) {
                if (org != null && AccountHandlers.orgMember(s, String.valueOf(org), u) == null) {
                    userIds.add(u);
                    emails.add(String.valueOf(s.st.read(u, "", "email")));
                }
            }
            if (!userIds.isEmpty()) {
                throw new Call.Fail(403, "restricted users", Call.data("emails", emails, "user_ids", userIds));
            }
        });
        s.on("BOARD_SEND_TYPING_INDICATION", c -> {
            c.board();
            boardEvent(s, c.obj(), "BOARD_USER_IS_TYPING", "boarduser_id", c.self(c.obj()).itemId,
                    "timestamp", s.st.now());
        });
        s.on("SUBSCRIBE_BOARD", c -> {
            Store.Item b = c.board();
            Store.Item ub = s.views.userBoardOf(s.userId(), b.objectId);
            if (ub != null) {
                s.st.put(ub, "accessed_time", s.st.now());
            }
            c.events(b.objectId, "", ApiResponse.ResponseCode.PENDING, Call.data("state", "BOARD_STATE_READY"));
            c.progress(Call.data("state", b.flag("is_meet_started") && !b.flag("is_meet_ended")
                    ? "MEET_STATE_UPTODATE" : "BOARD_STATE_UPTODATE"));
        });
        Server.Handler unsubscribe = c -> s.unsubscribe(c.req.getRequestId());
        for (String t : new String[]{"UNSUBSCRIBE_BOARD", "UNSUBSCRIBE_BOARD_FLOW", "UNSUBSCRIBE_BOARD_PAGE",
                "UNSUBSCRIBE_USER", "UNSUBSCRIBE_USER_AUDIT_LOG", "UNSUBSCRIBE_MEET_JOIN_STATUS",
                "UNSUBSCRIBE_PERSONAL_MEET_ROOM"}) {
            s.on(t, unsubscribe);
        }
        s.onList("users", c -> {
            c.board();
            c.list(c.obj(), "users", false, () -> s.st.list(c.obj(), "users", null));
        });
        s.onList("contacts", c -> c.list(c.me(), "contacts", false, () -> s.st.list(s.userId(), "contacts", null)));
        s.onList("tags", c -> c.list(c.obj(), "tags", false, () -> s.st.list(c.obj(), "tags", null)));
        Server.Handler tags = c -> {
            Store.Item b = c.board();
            for (Map<String, Object> tag : c.maps("tags")) {
                String name = String.valueOf(tag.get("key"));
                Store.Item t = null;
                for (Store.Item x : s.st.list(b.objectId, "tags", null)) {
                    t = name.equals(x.str("key")) ? x : t;
                }
                if (t != null && "BOARD_CREATE_TAG".equals(c.req.getType())) {
                    c.fail(409, "tag exists: " + name);
                }
                if (t == null) {
                    t = s.st.add(b.objectId, "tags", null, "G");
                    t.props.put("key", name);
                }
                s.st.put(t, "value", tag.get("value"));
            }
            boardEvent(s, b.objectId, "BOARD_UPDATED");
        };
        s.on("BOARD_CREATE_TAG", tags);
        s.on("BOARD_CREATE_OR_UPDATE_TAG", tags);
        waitingRoom(s);
        s.on("BOARD_GET_BOTS", c -> {
            c.board();
            List<Object> bots = new ArrayList<>();
            for (Store.Item m : s.st.list(c.obj(), "users", null)) {
                if (m.num("type") == 100) {
                    bots.add(Call.data("id", m.itemId, "name", s.st.read(c.obj(), m.itemId, "name"),
                            "url", s.st.read(c.obj(), m.itemId, "url")));
                }
            }
            c.ok(Call.data("bots", bots));
        });
        s.on("FEED_GET_READ_STATUS", c -> {
            c.board();
            Store.Item f = c.item("feeds");
            List<Object> members = new ArrayList<>();
            for (Store.Item m : s.views.activeMembers(c.obj())) {
                Store.Item ub = s.views.userBoardOf(m.str("user_id"), c.obj());
                if (ub != null && ub.num("read_sequence") >= f.seq) {
                    members.add(Call.data("boarduser_id", m.itemId, "timestamp", String.valueOf(ub.num("accessed_time")),
                            "is_exact_time", true));
                }
            }
            c.ok(Call.data("members", members));
        });
        s.on("QUERY_OBJECT_BY_SEQUENCE", c -> {
            c.board();
            for (String list : new String[]{c.str("type"), "feeds", "todos", "files", "pages", "signatures", "transactions"}) {
                for (Store.Item it : list == null ? new ArrayList<Store.Item>() : s.st.list(c.obj(), list, null)) {
                    if (String.valueOf(it.seq).equals(c.str("sequence"))) {
                        c.ok(Call.data("item_id", it.itemId));
                        return;
                    }
                }
            }
            c.fail(404, "no object with sequence " + c.str("sequence"));
        });
        s.on("SEARCH_BOARD", c -> {
            String kw = AccountHandlers.lower(c.str("keyword"));
            List<Store.Item> found = new ArrayList<>();
            for (Store.Item ub : timeline(s, c.me(), false)) {
                if (AccountHandlers.lower(String.valueOf(s.st.read(c.me(), ub.itemId, "name"))).contains(kw)) {
                    found.add(ub);
                }
            }
            c.ok(Call.data("boards", Call.entries(page(c, found))));
        });
        s.on("SEARCH_BOARD_CONTENT", c -> {
            c.board();
            String kw = AccountHandlers.lower(c.str("keyword"));
            c.ok(Call.data("feeds", Call.entries(page(c, match(s, c.obj(), "feeds", kw, "text"))),
                    "files", Call.entries(page(c, match(s, c.obj(), "files", kw, "name"))),
                    "pages", Call.entries(page(c, match(s, c.obj(), "pages", kw, "name"))),
                    "todos", Call.entries(page(c, match(s, c.obj(), "todos", kw, "name", "note")))));
        });
    }

    private static List<Store.Item> list(Store.Item it) {
        List<Store.Item> l = new ArrayList<>();
        l.add(it);
        return l;
    }

    private static List<Store.Item> page(Call c, List<Store.Item> all) {
        int from = (int) Math.min(c.num("from_index"), all.size());
        int size = c.has("size") ? (int) c.num("size") : all.size();
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    /** Items of a list whose text properties contain the keyword (feeds match their comment's). */
    private static List<Store.Item> match(Server s, String boardId, String list, String kw, String... props) {
        List<Store.Item> out = new ArrayList<>();
        for (Store.Item it : s.st.list(boardId, list, null)) {
            String text = "";
            for (String p : props) {
                text += " " + s.st.read(boardId, it.itemId, p);
            }
            if (it.str("board_comment") != null) {
                text += " " + s.st.read(boardId, it.str("board_comment"), "text");
            }
            if (!kw.isEmpty() && AccountHandlers.lower(text).contains(kw)) {
                out.add(it);
            }
        }
        return out;
    }

    private static void waitingRoom(final Server s) {
        s.onList("waiting_users", c -> c.list(c.obj(), "waiting_users", false, () -> s.st.list(c.obj(), "waiting_users", null)));
        s.on("CREATE_WAITING_USER", c -> {
            Store.Item b = c.itemIn(c.obj(), "");
            Store.Item w = s.st.add(b.objectId, "waiting_users", null, "W");
            w.props.put("name", c.str("name"));
            w.props.put("user_id", s.userId());
            // a knock waits for the host's answer (ApprovalStatus.pending); the app reads waiting_room_status
            w.props.put("waiting_room_status", 10L);
            c.ok(Call.data("id", w.itemId));
        });
        s.on("UPDATE_WAITING_USER", c -> {
            Store.Item b = c.board();
            Store.Item w = c.item("waiting_users");
            // the app sends the approval's name (none, pending, approved, denied) and reads its value
            int named = Arrays.asList("none", "pending", "approved", "denied").indexOf(c.str("waiting_user_status"));
            long status = named < 0 ? c.num("waiting_user_status") : 10L * named;
            s.st.put(w, "waiting_room_status", status);
            if (status == 20 && w.str("user_id") != null) {
                addMember(s, b.objectId, w.str("user_id"), Views.JOINED, VIEWER);
            }
        });
        s.on("DELETE_WAITING_USER", c -> {
            for (String id : c.strs("waiting_users")) {
                s.st.delete(c.itemIn(c.obj(), id));
            }
        });
    }
}

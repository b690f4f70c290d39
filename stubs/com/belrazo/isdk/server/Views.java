// Stand-in for the maker's client SDK and its server (which cannot be had): properties the server
// derives from stored data (counts, the signed-in user's own entries, latest feed, ...).
package com.belrazo.isdk.server;

import java.util.ArrayList;
import java.util.List;

final class Views {
    // A member's status, as the app reads it: 0 joined, 10 invited.
    static final int INVITED = 10;
    static final int JOINED = 0;
    // An org member's status, as the app reads it (Participant): 10 invited, 30 joined.
    static final int ORG_JOINED = 30;
    static final int OWNER = 300;
    static final int EDITOR = 200;

    private final Server server;
    private final Store st;

    Views(Server server, Store st) {
        this.server = server;
        this.st = st;
    }

    Object compute(Store.Item it, String prop) {
        switch (it.list) {
            case "user":
                return user(it, prop);
            case "boards":
                return userBoard(it, prop);
            case "board":
                return board(it, prop);
            case "users":
                return member(it, prop);
            case "todos":
                // a to-do is itself a to-do flow
                return "comment_count".equals(prop) ? it.num("total_comments")
                        : "flow_is_todo".equals(prop) ? Boolean.TRUE
                        : "binder_id".equals(prop) || "board_id".equals(prop) ? it.objectId : null;
            case "files":
            case "signatures":
                return file(it, prop);
            case "signee":
                return signee(it, prop);
            case "pages":
                return "binder_id".equals(prop) ? it.objectId
                        : "file".equals(prop) ? it.parent
                        : "comments_count".equals(prop) || "position_comments_count".equals(prop)
                        ? Integer.valueOf(st.list(it.objectId, "page_position_comments", it.itemId).size())
                        : "elements_count".equals(prop) ? Integer.valueOf(st.list(it.objectId, "elements", it.itemId).size()) : null;
            case "feeds":
                return feed(it, prop);
            case "group_users":
                // an org's member entry (invited or joined) names its org
                return "group_id".equals(prop) ? it.objectId
                        : "group_name".equals(prop) ? st.read(it.objectId, "", "name") : null;
            case "rosters":
                return "is_owner".equals(prop) && it.str("user_id") != null
                        ? it.str("user_id").equals(st.read(it.objectId, "", "owner_user"))
                        : "is_myself".equals(prop) && it.str("user_id") == null ? (Object) MeetHandlers.isMine(server, it) : null;
            default:
                return null;
        }
    }

    private Object user(Store.Item it, String prop) {
        switch (prop) {
            case "name":
                return fullName(it);
            case "is_myself":
                return it.objectId.equals(server.userId());
            case "user_id":
                return it.objectId;
            case "user_cap":
                // the limits of the user's plan (FeedUtils): none are set here
                return "{}";
            case "group_id":
            case "group_name":
                // a user in no org has an empty org, not none (Contact.getGroupName compares it)
                return "";
            default:
                return null;
        }
    }

    static String fullName(Store.Item user) {
        String f = user.str("first_name");
        String l = user.str("last_name");
        String n = ((f == null ? "" : f) + " " + (l == null ? "" : l)).trim();
        return n.isEmpty() ? user.str("email") : n;
    }

    private Object userBoard(Store.Item ub, String prop) {
        String boardId = ub.str("board_id");
        if (boardId == null) {
            return null;
        }
        switch (prop) {
            case "status":
            case "access_type": {
                Store.Item m = memberOf(boardId, ub.objectId);
                return m == null ? null : m.props.get(prop);
            }
            case "is_owner":
                return ub.objectId.equals(st.read(boardId, "", "owner_user"));
            case "total_members":
                return (long) activeMembers(boardId).size();
            case "total_todos":
                return (long) st.list(boardId, "todos", null).size();
            case "total_open_todos": {
                long n = 0;
                for (Store.Item t : st.list(boardId, "todos", null)) {
                    n += t.flag("is_completed") ? 0 : 1;
                }
                return n;
            }
            case "feed_unread_count": {
                long n = 0;
                for (Store.Item f : st.list(boardId, "feeds", null)) {
                    if (f.seq > ub.num("read_sequence") && !ub.objectId.equals(f.str("actor_user"))) {
                        n++;
                    }
                }
                return n;
            }
            case "last_feed_timestamp": {
                Store.Item f = lastFeed(boardId);
                return f == null ? null : f.props.get("created_time");
            }
            case "board_total_signatures":
                return (long) st.list(boardId, "signatures", null).size();
            case "user_board_waiting_signatures": {
                long n = 0;
                for (Store.Item s : st.list(boardId, "signatures", null)) {
                    for (Store.Item signee : st.list(boardId, "signee", s.itemId)) {
                        if (ub.objectId.equals(signee.str("user_id")) && !signee.flag("is_submitted")) {
                            n++;
                        }
                    }
                }
                return n;
            }
            default:
                return null;
        }
    }

    private Object board(Store.Item b, String prop) {
        String me = server.userId();
        switch (prop) {
            case "members_count":
                return (long) activeMembers(b.objectId).size();
            case "owner": {
                Store.Item m = memberOf(b.objectId, b.str("owner_user"));
                return m == null ? null : m.itemId;
            }
            case "self_member":
            case "self_board_user": {
                Store.Item m = memberOf(b.objectId, me);
                return m == null ? null : m.itemId;
            }
            case "access_type": {
                Store.Item m = memberOf(b.objectId, me);
                return m == null ? null : m.props.get("access_type");
            }
            case "user_board": {
                Store.Item ub = userBoardOf(me, b.objectId);
                return ub == null ? null : ub.itemId;
            }
            case "last_feed": {
                Store.Item f = lastFeed(b.objectId);
                return f == null ? null : f.itemId;
            }
            case "total_size": {
                long n = 0;
                for (Store.Item f : st.list(b.objectId, "files", null)) {
                    n += f.num("size");
                }
                return n;
            }
            case "assign_to_me_todo":
            case "assign_to_me_todo_count": {
                List<Store.Item> mine = new ArrayList<>();
                Store.Item m = memberOf(b.objectId, me);
                for (Store.Item t : st.list(b.objectId, "todos", null)) {
                    if (m != null && m.itemId.equals(t.str("assignee")) && !t.flag("is_completed")) {
                        mine.add(t);
                    }
                }
                // the open to-dos assigned to the user: their ids, or how many there are
                return "assign_to_me_todo".equals(prop) ? Call.ids(mine) : (Object) (long) mine.size();
            }
            case "pending_delegate_feed_count":
                return (long) st.list(b.objectId, "delegate_feeds", null).size();
            case "email_address":
                // the address mail to the binder is posted through (the settings' e-mail row)
                return b.objectId.toLowerCase() + "@binders.example.com";
            default:
                return null;
        }
    }

    /** A chat message's feed (not a to-do's). */
    private static boolean isMessage(Store.Item f) {
        return f.num("type") == ContentHandlers.FEED_COMMENT && f.str("board_comment") != null && f.str("todo") == null;
    }

    private Object feed(Store.Item f, String prop) {
        switch (prop) {
            case "board_id":
                return f.objectId;
            case "board_name":
                return st.read(f.objectId, "", "name");
            case "flow":
                // A to-do feed's flow is its to-do; it stays readable (is_deleted) once deleted.
                // A message is a flow of its own (its feed); a reply belongs to the message's flow.
                if (f.str("todo") != null || !isMessage(f)) {
                    return f.str("todo");
                }
                return f.str("original_comment") == null ? f.itemId : st.read(f.objectId, f.str("original_comment"), "feed");
            case "is_flow_reply":
                return isMessage(f) && f.str("original_comment") != null ? Boolean.TRUE : null;
            case "base_object_type":
                // read when the feed is a message's flow
                return isMessage(f) ? Long.valueOf(10) : null;
            case "base_object":
                return isMessage(f) ? f.str("board_comment") : null;
            case "total_comments": {
                long replies = 0;
                for (Store.Item r : st.list(f.objectId, "feeds", null)) {
                    replies += isMessage(f) && f.str("board_comment").equals(r.str("original_comment")) ? 1 : 0;
                }
                return isMessage(f) ? Long.valueOf(replies) : null;
            }
            case "is_meet_feed":
                // a feed about a meet (scheduled, rescheduled, ...)
                return f.str("meet_board") != null;
            case "meet": {
                // the meet as the viewer's own entry of it (none when not invited: the feed's topic shows)
                Store.Item ub = f.str("meet_board") == null ? null : userBoardOf(server.userId(), f.str("meet_board"));
                return ub == null ? null : ub.itemId;
            }
            case "is_todo_feed":
                // a feed about a to-do (made, changed, assigned, commented on)
                return f.str("todo") != null;
            case "pages_count":
                return f.str("file") == null ? null : (long) st.list(f.objectId, "pages", f.str("file")).size();
            case "view_tokens_token": {
                // a bot's message carries its view token while the bot is still in the board
                Store.Item bot = f.str("view_token") == null ? null : st.get(f.objectId, f.str("actor"));
                return bot != null && f.str("view_token").equals(bot.str("view_token")) ? f.str("view_token") : null;
            }
            case "current_user_id":
                return server.userId();
            case "current_user_token":
                return server.userId() == null ? null : st.read(server.userId(), "", "current_user_token");
            case "feed_original_signature_file":
                // the signature file itself, as the chat's sign rows open it
                return f.str("feed_signature_file");
            case "feed_signature_signee": {
                // a signature feed names the signee it is about: the actor's own, else the first to sign
                String sig = f.str("feed_signature_file");
                Store.Item first = null;
                for (Store.Item signee : sig == null ? new ArrayList<Store.Item>() : st.list(f.objectId, "signee", sig)) {
                    if (signee.str("user_id") != null && signee.str("user_id").equals(f.str("actor_user"))) {
                        return signee.itemId;
                    }
                    first = first == null || signee.num("order_number") < first.num("order_number") ? signee : first;
                }
                return first == null ? null : first.itemId;
            }
            case "has_signature_access": {
                String sig = f.str("feed_signature_file");
                if (sig == null) {
                    return null;
                }
                String me = server.userId();
                Store.Item creator = st.get(f.objectId, String.valueOf(st.read(f.objectId, sig, "creator")));
                boolean access = creator != null && me != null && me.equals(creator.str("user_id"));
                for (Store.Item signee : st.list(f.objectId, "signee", sig)) {
                    access |= me != null && me.equals(signee.str("user_id"));
                }
                return access;
            }
            default:
                return null;
        }
    }

    private Object member(Store.Item m, String prop) {
        switch (prop) {
            case "is_myself":
                return m.str("user_id") != null && m.str("user_id").equals(server.userId());
            case "name": {
                Store.Item u = st.get(m.str("user_id"), "");
                return u == null ? m.str("email") : fullName(u);
            }
            case "board_user_group_id":
                return m.str("user_id") == null ? null : st.read(m.str("user_id"), "", "group_id");
            default:
                return null;
        }
    }

    private Object file(Store.Item f, String prop) {
        List<Store.Item> pages = st.list(f.objectId, "pages", f.itemId);
        switch (prop) {
            case "page_count":
                return (long) pages.size();
            case "first_page":
                return pages.isEmpty() ? null : pages.get(0).itemId;
            case "board_id":
                return f.objectId;
            case "is_server_file":
                return Boolean.TRUE;
            case "base_object_type":
                // a sign file is a flow of its own (its item is the flow), of sign files' type
                return "signatures".equals(f.list) ? Long.valueOf(50) : null;
            case "base_object":
                return "signatures".equals(f.list) ? f.itemId : null;
            case "my_signee":
                for (Store.Item signee : st.list(f.objectId, "signee", f.itemId)) {
                    if (signee.str("user_id") != null && signee.str("user_id").equals(server.userId())) {
                        return signee.itemId;
                    }
                }
                return null;
            default:
                return null;
        }
    }

    /** A signee's fields: the signature file's page elements assigned to it. */
    private Object signee(Store.Item signee, String prop) {
        if ("current_signature".equals(prop)) {
            // a signee names the signature file it belongs to
            return signee.parent;
        }
        if (!"elements_count".equals(prop) && !"submitted_elements_count".equals(prop)) {
            return null;
        }
        long count = 0;
        for (Store.Item page : st.list(signee.objectId, "pages", signee.parent)) {
            for (Store.Item e : st.list(signee.objectId, "elements", page.itemId)) {
                if (signee.itemId.equals(e.str("element_signature_signee"))
                        && ("elements_count".equals(prop) || e.flag("is_signed"))) {
                    count++;
                }
            }
        }
        return count;
    }

    List<Store.Item> activeMembers(String boardId) {
        List<Store.Item> out = new ArrayList<>();
        for (Store.Item m : st.list(boardId, "users", null)) {
            if (m.num("status") == JOINED) {
                out.add(m);
            }
        }
        return out;
    }

    Store.Item memberOf(String boardId, String userId) {
        if (userId == null) {
            return null;
        }
        for (Store.Item m : st.list(boardId, "users", null)) {
            if (userId.equals(m.str("user_id"))) {
                return m;
            }
        }
        return null;
    }

    Store.Item userBoardOf(String userId, String boardId) {
        if (userId == null) {
            return null;
        }
        for (Store.Item ub : st.list(userId, "boards", null)) {
            if (boardId.equals(ub.str("board_id"))) {
                return ub;
            }
        }
        return null;
    }

    Store.Item lastFeed(String boardId) {
        List<Store.Item> feeds = st.list(boardId, "feeds", null);
        return feeds.isEmpty() ? null : feeds.get(feeds.size() - 1);
    }
}

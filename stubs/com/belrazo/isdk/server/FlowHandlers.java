// Stand-in for the maker's client SDK and its server (which cannot be had): to-dos and their flows
// (completion, reminders, due dates, assignees, bookmarks, references, checklists and templates),
// flow comments and subscriptions, transactions and the user's flows.
package com.belrazo.isdk.server;

import com.belrazo.isdk.protocol.ApiResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class FlowHandlers {
    static final int FEED_TODO = 600;
    static final int FEED_TODO_UPDATED = 602;
    static final int FEED_TODO_DELETED = 603;
    static final int FEED_TODO_ASSIGNED = 604;
    static final int FEED_TODO_COMMENT = 605;
    static final int FEED_TODO_ATTACHMENT = 606;
    static final int FEED_TODO_COMPLETED = 608;
    static final int FEED_TODO_REOPENED = 609;
    static final int FEED_TRANSACTION = 1220;

    private FlowHandlers() {
    }

    static void flowEvent(Server s, Store.Item flow, String name) {
        s.st.touch(flow);
        s.st.emit(flow.objectId, flow.itemId, Call.data("name", name));
    }

    /** A file or page attached to a to-do is told in the chat, as the to-do's attachment (a flow's has no feed here). */
    static void todoAttachmentFeed(Call c, Store.Item flow, Store.Item ref) {
        if ("todos".equals(flow.list)) {
            BoardHandlers.feed(c, c.obj(), FEED_TODO_ATTACHMENT, "todo", flow.itemId, "todo_reference", ref.itemId);
        }
    }

    /** The property listing an item's attachments: a to-do reads todo_references (TodoItem2), a flow references. */
    private static String refsKey(Store.Item flow) {
        return "todos".equals(flow.list) ? "todo_references" : "references";
    }

    /** The board's to-dos in their order (order_number, then creation). */
    static List<Store.Item> todos(Server s, String boardId) {
        List<Store.Item> out = s.st.list(boardId, "todos", null);
        Collections.sort(out, new Comparator<Store.Item>() {
            @Override
            public int compare(Store.Item a, Store.Item b) {
                return Long.compare(a.num("order_number"), b.num("order_number"));
            }
        });
        return out;
    }

    static Store.Item createTodo(Call c, String boardId, String name, String note) {
        Store.Item self = c.self(boardId);
        Store.Item t = c.st.add(boardId, "todos", null, "TD");
        t.props.put("name", name);
        t.props.put("note", note);
        t.props.put("creator", self == null ? null : self.itemId);
        t.props.put("is_completed", false);
        t.props.put("is_marked", false);
        t.props.put("todo_type", "old_todo");
        t.props.put("order_number", t.seq);
        t.props.put("mentioned_user_ids", c.strs("mentioned_user_ids"));
        BoardHandlers.feed(c, boardId, FEED_TODO, "todo", t.itemId, "mentioned_user_ids", c.strs("mentioned_user_ids"));
        return t;
    }

    private static void setFlow(Server s, Call c, String prop, Object value, String event, int feedType) {
        c.board();
        Store.Item flow = c.itemIn(c.obj(), c.item());
        s.st.put(flow, prop, value);
        flowEvent(s, flow, event);
        if (feedType > 0) {
            BoardHandlers.feed(c, c.obj(), feedType, "todo", flow.itemId);
        }
    }

    static void register(final Server s) {
        s.on("CREATE_TODO", c -> {
            c.board();
            Store.Item t = createTodo(c, c.obj(), c.need("name"), c.str("note"));
            c.ok(Call.data("todo_id", t.itemId));
        });
        s.onList("todos", c -> {
            c.board();
            c.list(c.obj(), "todos", true, () -> todos(s, c.obj()));
        });
        s.on("BOARD_REORDER_TODO", c -> {
            c.board();
            Store.Item moved = c.itemIn(c.obj(), c.need("src_todo"));
            List<Store.Item> order = todos(s, c.obj());
            order.remove(moved);
            Store.Item before = c.has("before_todo") ? c.itemIn(c.obj(), c.str("before_todo")) : null;
            int at = before == null ? order.size() : order.indexOf(before);
            order.add(at < 0 ? order.size() : at, moved);
            long n = 1;
            for (Store.Item t : order) {
                if (t.num("order_number") != n) {
                    s.st.put(t, "order_number", n);
                }
                n++;
            }
        });
        s.on("PURE_FLOW_REQUEST_DELETE", c -> {
            c.board();
            Store.Item t = c.itemIn(c.obj(), c.need("item_id"));
            s.st.delete(t);
            flowEvent(s, t, "FLOW_DELETED");
            BoardHandlers.feed(c, c.obj(), FEED_TODO_DELETED, "todo", t.itemId);
        });
        s.on("BASIC_FLOW_REQUEST_SET_TODO", c -> {
            c.board();
            Store.Item flow = c.itemIn(c.obj(), c.item());
            if (c.bool("is_todo") && !"todos".equals(flow.list)) {
                Store.Item t = createTodo(c, c.obj(), c.str("name") != null ? c.str("name") : String.valueOf(
                        s.st.read(c.obj(), String.valueOf(flow.str("board_comment")), "text")), null);
                t.props.put("todo_type", "flow_todo");
                t.props.put("base_object", flow.itemId);
                s.st.put(flow, "todo", t.itemId);
            }
            s.st.put(flow, "flow_is_todo", c.bool("is_todo"));
            flowEvent(s, flow, "FLOW_TODO_UPDATED");
        });
        s.on("FLOW_REQUEST_SET_COMPLETE", c -> setFlow(s, c, "is_completed", c.bool("is_completed"), "FLOW_UPDATED",
                c.bool("is_completed") ? FEED_TODO_COMPLETED : FEED_TODO_REOPENED));
        s.on("FLOW_REQUEST_SET_REMINDER", c -> setFlow(s, c, "my_reminder_time", c.num("reminder_time"), "FLOW_UPDATED", 0));
        s.on("FLOW_SET_DUE_DATE", c -> setFlow(s, c, "due_date", c.num("due_time"), "FLOW_UPDATED", FEED_TODO_UPDATED));
        s.on("FLOW_BOOKMARK", c -> setFlow(s, c, "is_bookmarked", c.bool("is_bookmarked"), "FLOW_SET_BOOKMARK_UPDATE", 0));
        s.on("FLOW_REQUEST_UPDATE_FLOW_INFO", c -> {
            c.board();
            Store.Item flow = c.itemIn(c.obj(), c.item());
            for (String k : new String[]{"name", "note", "is_marked"}) {
                if (c.has(k)) {
                    s.st.put(flow, k, c.raw(k));
                }
            }
            if (c.has("mentioned_user_ids")) {
                s.st.put(flow, "mentioned_user_ids", c.strs("mentioned_user_ids"));
            }
            flowEvent(s, flow, "FLOW_UPDATED");
            BoardHandlers.feed(c, c.obj(), FEED_TODO_UPDATED, "todo", flow.itemId);
        });
        s.on("BOARD_REQUEST_ASSIGN_FLOW", c -> {
            c.board();
            Store.Item flow = c.itemIn(c.obj(), c.item());
            String assignee = c.bool("is_null") ? null : c.str("assignee_id");
            if (assignee != null && s.st.get(c.obj(), assignee) == null) {
                Store.Item m = s.views.memberOf(c.obj(), assignee);
                if (m == null) {
                    c.fail(404, "assignee is not a member");
                }
                assignee = m.itemId;
            }
            s.st.put(flow, "assignee", assignee);
            s.st.put(flow, "assignee_team", c.bool("is_null") ? null : c.str("assignee_team_id"));
            flowEvent(s, flow, "FLOW_UPDATED");
            BoardHandlers.feed(c, c.obj(), FEED_TODO_ASSIGNED, "todo", flow.itemId,
                    "effected_users", assignee == null ? null : Call.one(assignee));
        });
        s.on("FLOW_CREATE_REFERENCE", c -> {
            c.board();
            Store.Item flow = c.itemIn(c.obj(), c.item());
            for (String kind : new String[]{"files", "pages"}) {
                for (String id : c.strs(kind)) {
                    Store.Item ref = s.st.add(c.obj(), "references", flow.itemId, "RF");
                    ref.props.put(kind.substring(0, kind.length() - 1), c.itemIn(c.obj(), id).itemId);
                    ref.props.put("type", kind);
                    todoAttachmentFeed(c, flow, ref);
                }
            }
            s.st.put(flow, refsKey(flow), Call.ids(s.st.list(c.obj(), "references", flow.itemId)));
            flowEvent(s, flow, "FLOW_UPDATED");
        });
        s.on("FLOW_DELETE_REFERENCE", c -> {
            c.board();
            Store.Item flow = c.itemIn(c.obj(), c.item());
            for (String id : c.strs("references")) {
                s.st.delete(c.itemIn(c.obj(), id));
            }
            s.st.put(flow, refsKey(flow), Call.ids(s.st.list(c.obj(), "references", flow.itemId)));
            flowEvent(s, flow, "FLOW_UPDATED");
        });
        s.onList("references", c -> c.list(c.obj(), "references", false, () -> s.st.list(c.obj(), "references", c.item())));
        checklists(s);
        s.on("CREATE_FLOW_COMMENT", c -> {
            c.board();
            Store.Item flow = c.itemIn(c.obj(), c.item());
            Store.Item m = ContentHandlers.comment(c, c.obj(), null, "comments", null, FEED_TODO_COMMENT);
            s.st.put(m, "flow", flow.itemId);
            s.st.put(c.st.get(c.obj(), m.str("feed")), "todo", flow.itemId);
            s.st.put(c.st.get(c.obj(), m.str("feed")), "todo_comment", m.itemId);
            s.st.put(flow, "total_comments", flow.num("total_comments") + 1);
            flowEvent(s, flow, "FLOW_UPDATED");
            c.ok(Call.data("id", m.itemId, "feed_id", m.str("feed")));
        });
        s.on("UPDATE_FLOW_COMMENT", c -> {
            c.board();
            Store.Item m = c.itemIn(c.obj(), c.item());
            for (String k : new String[]{"text", "rich_text"}) {
                if (c.has(k)) {
                    s.st.put(m, k, c.str(k));
                }
            }
            s.st.put(m, "mentioned_user_ids", c.strs("mentioned_user_ids"));
            s.st.put(m, "is_modified", c.bool("is_modified"));
            ContentHandlers.touchFeed(s, m);
        });
        s.on("DELETE_FLOW_COMMENT", c -> {
            c.board();
            Store.Item flow = c.itemIn(c.obj(), c.item());
            Store.Item m = c.itemIn(c.obj(), c.need("comment_id"));
            s.st.delete(m);
            if (m.str("feed") != null) {
                s.st.delete(s.st.get(c.obj(), m.str("feed")));
            }
            flowEvent(s, flow, "FLOW_UPDATED");
        });
        s.on("SUBSCRIBE_BOARD_FLOW", c -> {
            c.board();
            c.itemIn(c.obj(), c.item());
            c.events(c.obj(), c.item(), ApiResponse.ResponseCode.SUCCESS, null);
        });
        s.on("GET_FLOW_FROM_ITEMOBJECT", c -> {
            c.board();
            Store.Item it = c.itemIn(c.obj(), c.need("item_id"));
            String flow = it.str("todo") != null ? it.str("todo") : it.str("feed") != null ? it.str("feed") : it.itemId;
            c.ok(Call.data("flow_id", flow));
        });
        s.on("BOARD_REQUEST_COPY_FLOW", c -> {
            c.board();
            Store.Item from = c.itemIn(c.obj(), c.need("flow_id"));
            String to = c.need("to_board_id");
            c.board(to);
            Store.Item t = createTodo(c, to, from.str("name"), from.str("note"));
            c.ok(Call.data("flow_id", t.itemId));
        });
        s.on("DISMISS_USER_FLOW", c -> s.st.delete(c.itemIn(c.me(), c.need("flow_id"))));
        s.onList("user_flows", c -> c.list(c.obj(), "user_flows", false, () -> s.st.list(c.obj(), "user_flows", null)));
        s.onList("activities", c -> c.list(c.obj(), "activities", false, () -> {
            List<Store.Item> out = new ArrayList<>();
            for (Store.Item f : s.st.list(c.obj(), "feeds", null)) {
                if (c.item() != null && (c.item().equals(f.str("todo")) || c.item().equals(f.str("board_comment"))
                        || f.str("original_comment") != null && c.item().equals(s.st.read(c.obj(), f.itemId, "flow")))) {
                    out.add(f);
                }
            }
            return out;
        }));
        s.onList("transactions", c -> c.list(c.obj(), "transactions", false, () -> s.st.list(c.obj(), "transactions", null)));
        s.onList("steps", c -> c.list(c.obj(), "steps", false, () -> s.st.list(c.obj(), "steps", c.item())));
        s.onList("transaction_references", c -> c.list(c.obj(), "transaction_references", false,
                () -> s.st.list(c.obj(), "transaction_references", c.item())));
    }

    /**
     * A transaction an integration starts in a board: one step per assignee (user id), in order,
     * each with the same action buttons (a JSON array of {id, text, payload, feed_msg}). The
     * transaction is its own flow (base object type 80).
     */
    static Store.Item transaction(Server s, String boardId, String creatorUserId, String title, String content,
                                  List<String> assigneeUserIds, String actions) {
        Store.Item creator = s.views.memberOf(boardId, creatorUserId);
        if (creator == null) {
            throw new IllegalArgumentException("the creator is not in board " + boardId);
        }
        Store.Item t = s.st.add(boardId, "transactions", null, "TX");
        t.props.put("title", title);
        t.props.put("content", content);
        t.props.put("creator", creator.itemId);
        t.props.put("is_active", true);
        t.props.put("base_object_type", 80);
        t.props.put("base_object", t.itemId);
        t.props.put("board_id", boardId);
        int order = 1;
        for (String user : assigneeUserIds) {
            Store.Item m = s.views.memberOf(boardId, user);
            if (m == null) {
                throw new IllegalArgumentException("an assignee is not in board " + boardId);
            }
            Store.Item step = s.st.add(boardId, "steps", t.itemId, "TS");
            step.props.put("assignee", m.itemId);
            step.props.put("order_number", order++);
            step.props.put("actions", actions);
        }
        // the board's chat tells of the new transaction
        Store.Item f = s.st.add(boardId, "feeds", null, "F");
        f.props.put("type", FEED_TRANSACTION);
        f.props.put("actor", creator.itemId);
        f.props.put("actor_user", creatorUserId);
        f.props.put("timestamp", f.props.get("created_time"));
        f.props.put("feed_sequence", f.seq);
        f.props.put("is_server_feed", true);
        f.props.put("transaction", t.itemId);
        BoardHandlers.boardEvent(s, boardId, "BOARD_UPDATED");
        return t;
    }

    private static void checklists(final Server s) {
        s.on("CREATE_FLOW_CHECKLIST", c -> {
            c.board();
            Store.Item flow = c.itemIn(c.obj(), c.item());
            Store.Item cl = s.st.add(c.obj(), "checklists", flow.itemId, "CL");
            cl.props.put("name", c.need("name"));
            cl.props.put("mentioned_user_ids", c.strs("mentioned_user_ids"));
            s.st.put(flow, "checklist_count", (long) s.st.list(c.obj(), "checklists", flow.itemId).size());
            s.st.put(flow, "last_checklist", cl.itemId);
            flowEvent(s, flow, "FLOW_UPDATED");
            c.ok(Call.data("item_id", cl.itemId));
        });
        s.on("UPDATE_FLOW_CHECKLIST", c -> {
            c.board();
            Store.Item cl = c.item("checklists");
            s.st.put(cl, "name", c.need("name"));
            s.st.put(cl, "mentioned_user_ids", c.strs("mentioned_user_ids"));
            flowEvent(s, c.itemIn(c.obj(), cl.parent), "FLOW_UPDATED");
        });
        s.on("DELETE_FLOW_CHECKLIST", c -> {
            c.board();
            Store.Item flow = c.itemIn(c.obj(), c.item());
            s.st.delete(c.itemIn(c.obj(), c.need("checklist_id")));
            s.st.put(flow, "checklist_count", (long) s.st.list(c.obj(), "checklists", flow.itemId).size());
            flowEvent(s, flow, "FLOW_UPDATED");
        });
        s.on("CREATE_FLOW_CHECKLIST_TASK", c -> {
            c.board();
            Store.Item cl = c.item("checklists");
            Store.Item task = s.st.add(c.obj(), "checklist_tasks", cl.itemId, "CT");
            task.props.put("name", c.need("name"));
            task.props.put("is_completed", false);
            task.props.put("mentioned_user_ids", c.strs("mentioned_user_ids"));
            countTasks(s, cl);
            c.ok(Call.data("item_id", task.itemId));
        });
        s.on("UPDATE_FLOW_CHECKLIST_TASK", c -> {
            c.board();
            Store.Item task = c.item("checklist_tasks");
            for (String k : new String[]{"name", "is_completed"}) {
                if (c.has(k)) {
                    s.st.put(task, k, c.raw(k));
                }
            }
            countTasks(s, c.itemIn(c.obj(), task.parent));
        });
        s.on("DELETE_FLOW_CHECKLIST_TASK", c -> {
            c.board();
            Store.Item cl = c.item("checklists");
            s.st.delete(c.itemIn(c.obj(), c.need("task_id")));
            countTasks(s, cl);
        });
        s.on("CREATE_CHECKLIST_TEMPLATE", c -> {
            String owner = c.obj() != null ? c.obj() : c.me();
            Store.Item t = s.st.add(owner, "checklist_templates", null, "CX");
            t.props.put("name", c.need("name"));
            t.props.put("flow_item_id", c.str("flow_item_id"));
            t.props.put("subtasks", c.raw("subtasks"));
            c.ok(Call.data("checklist_templates", Call.one(Call.entry(t, "ADD")), "id", t.itemId));
        });
        s.onList("checklists", c -> c.list(c.obj(), "checklists", false, () -> s.st.list(c.obj(), "checklists", c.item())));
        s.onList("checklist_tasks", c -> c.list(c.obj(), "checklist_tasks", false,
                () -> s.st.list(c.obj(), "checklist_tasks", c.item())));
        s.onList("checklist_templates", c -> c.list(c.obj(), "checklist_templates", false,
                () -> s.st.list(c.obj(), "checklist_templates", null)));
    }

    private static void countTasks(Server s, Store.Item checklist) {
        long total = 0;
        long done = 0;
        for (Store.Item t : s.st.list(checklist.objectId, "checklist_tasks", checklist.itemId)) {
            total++;
            done += t.flag("is_completed") ? 1 : 0;
        }
        s.st.put(checklist, "tasks", total);
        Store.Item flow = s.st.get(checklist.objectId, checklist.parent);
        if (flow != null) {
            s.st.put(flow, "total_actions", total);
            s.st.put(flow, "total_completed_actions", done);
            flowEvent(s, flow, "FLOW_UPDATED");
        }
    }
}

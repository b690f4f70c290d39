// Stand-in for the maker's client SDK and its server (which cannot be had): comments and feeds,
// favourites and mentions, folders, files and pages (uploads are stored and split into pages),
// page elements and position comments, e-signatures, and public links.
package com.belrazo.isdk.server;

import com.belrazo.isdk.protocol.ApiResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ContentHandlers {
    static final int FEED_COMMENT = 102;
    static final int FEED_FILE = 200;
    static final int FEED_FILE_DELETED = 250;
    static final int FEED_POSITION_COMMENT = 260;
    static final int FEED_FILE_RENAMED = 270;
    static final int FEED_FILE_MOVED = 272;
    static final int FEED_FOLDER = 700;
    static final int FEED_FOLDER_RENAMED = 701;
    static final int FEED_FOLDER_DELETED = 702;
    static final int FEED_SIGNATURE = 1200;
    // Signature file status, as the app reads it: 20 signing, 30 signed by all, 40 declined.
    static final int SIGN_DRAFT = 0;
    static final int SIGN_STARTED = 20;
    static final int SIGN_DECLINED = 40;
    static final int SIGN_COMPLETED = 30;

    private ContentHandlers() {
    }

    /** A comment and its feed; the feed takes the given id when the client reserved one. */
    static Store.Item comment(Call c, String boardId, String feedId, String list, String parent, int feedType) {
        Store.Item self = c.self(boardId);
        String reserved = feedId == null ? null : c.s.reservedIds.remove(feedId);
        Store.Item m = reserved != null && c.st.get(boardId, reserved) == null
                ? c.st.create(boardId, reserved, list, parent) : c.st.add(boardId, list, parent, "C");
        for (String k : new String[]{"text", "rich_text", "index_x", "index_y"}) {
            if (c.has(k)) {
                m.props.put(k.replace("index_", ""), c.raw(k));
            }
        }
        m.props.put("actor", self == null ? null : self.itemId);
        m.props.put("mentioned_user_ids", c.strs("mentioned_user_ids"));
        if (c.has("path")) {
            m.props.put("has_media", true);
            m.props.put("media_path", store(c.str("path"), m.itemId));
            m.props.put("media_duration", c.num("duration"));
        }
        if (parent != null) {
            m.props.put("page", parent);
        }
        Store.Item f = BoardHandlers.feedWithId(c, boardId, feedId, feedType, "board_comment", m.itemId,
                "mentioned_user_ids", c.strs("mentioned_user_ids"));
        for (String k : new String[]{"original_comment", "original_signature", "original_file", "original_session",
                "original_transaction"}) {
            if (c.has(k)) {
                f.props.put(k, c.str(k));
            }
        }
        if (parent != null) {
            f.props.put("page_position_comment", m.itemId);
            f.props.put("is_position_comment", true);
        }
        m.props.put("feed", f.itemId);
        if (parent == null) {
            // a new message reaches the other members' devices: its board, author and text, and
            // the member's unread count
            String author = c.s.userId();
            for (String u : BoardHandlers.memberUsers(c.s, boardId)) {
                if (c.s.hasDevice(u) && !u.equals(author)) {
                    Object unread = c.s.views.compute(c.s.views.userBoardOf(u, boardId), "feed_unread_count");
                    c.s.push(u, "action_loc_key", "BCA", "board_id", boardId, "board_name", c.st.read(boardId, "", "name"),
                            "body", Views.fullName(c.st.get(author, "")) + ": " + m.str("text"),
                            "board_feed_unread_count", unread);
                }
            }
        }
        return m;
    }

    /** Copies an uploaded file into the server's storage, as an upload would. */
    static String store(String path, String id) {
        if (path == null) {
            return null;
        }
        File src = new File(path);
        if (!src.isFile()) {
            return path;
        }
        File dir = new File(System.getProperty("java.io.tmpdir"), "isdk-server/" + id);
        dir.mkdirs();
        File dst = new File(dir, src.getName());
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            return path;
        }
        return dst.getAbsolutePath();
    }

    /** The number of pages of a stored file: a PDF's page objects, else one. */
    static int pageCount(String path) {
        if (path == null || !path.toLowerCase(Locale.US).endsWith(".pdf") || !new File(path).isFile()) {
            return 1;
        }
        try (InputStream in = new FileInputStream(path)) {
            byte[] all = new byte[(int) Math.min(new File(path).length(), 64L << 20)];
            int n = 0;
            for (int r; n < all.length && (r = in.read(all, n, all.length - n)) > 0; ) {
                n += r;
            }
            String text = new String(all, 0, n, StandardCharsets.ISO_8859_1);
            int count = 0;
            for (int i = text.indexOf("/Type"); i >= 0; i = text.indexOf("/Type", i + 5)) {
                String rest = text.substring(i + 5, Math.min(text.length(), i + 14)).trim();
                if (rest.startsWith("/Page") && !rest.startsWith("/Pages")) {
                    count++;
                }
            }
            return Math.max(1, count);
        } catch (IOException e) {
            return 1;
        }
    }

    /** A file (in a folder, "" for the top) with one page per page of its stored content. */
    static Store.Item createFile(Call c, String boardId, String fileId, String folder, String name, String path) {
        Store.Item f = fileId == null ? c.st.add(boardId, "files", folder, "FI")
                : c.st.create(boardId, fileId, "files", folder);
        String stored = store(path, f.itemId);
        Store.Item self = c.self(boardId);
        // a file sent without a name (a photo) is named after the uploaded file
        f.props.put("name", name != null && !name.isEmpty() ? name : path != null ? new File(path).getName() : "");
        f.props.put("creator", self == null ? null : self.itemId);
        f.props.put("parent", folder);
        if (stored != null) {
            Store.Item res = c.st.add(boardId, "resources", f.itemId, "R");
            res.props.put("name", f.str("name"));
            res.props.put("content_path", stored);
            res.props.put("content_length", new File(stored).length());
            res.props.put("content_type", c.str("type"));
            res.props.put("status", 30);
            f.props.put("original_resource", res.itemId);
            f.props.put("size", new File(stored).length());
        }
        int pages = pageCount(stored);
        for (int i = 0; i < pages; i++) {
            Store.Item p = c.st.add(boardId, "pages", f.itemId, "P");
            p.props.put("name", f.str("name"));
            p.props.put("page_type", c.str("type") == null ? 10 : pageType(c.str("type")));
            p.props.put("width", c.num("width"));
            p.props.put("height", c.num("height"));
            p.props.put("background_path", c.has("background_path") ? c.str("background_path") : stored);
            p.props.put("thumbnail_path", c.str("thumbnail_path"));
            p.props.put("original_resource", f.str("original_resource"));
            p.props.put("url", c.str("url"));
            if ("web".equals(c.str("type"))) {
                p.props.put("vector_path", stored);
                p.props.put("vector", stored);
            }
            p.props.put("creator", f.str("creator"));
            p.props.put("rotate", 0);
            p.props.put("is_server_page", true);
        }
        // ready (10) once its pages exist, as the app reads it (BinderFile.isReady)
        f.props.put("file_covert_status", pages > 0 ? 10 : 0);
        return f;
    }

    private static int pageType(String type) {
        switch (type) {
            case "whiteboard":
                return 0;
            // as the app reads them: 20 a web note (its html the page's vector), 60 a link,
            // 70 a video
            case "web":
                return 20;
            case "url":
                return 60;
            case "video":
            case "audio":
                return 70;
            case "geo_location":
                return 50;
            default:
                return 10;
        }
    }

    static Store.Item copyFile(Call c, Store.Item from, String toBoard, String toFolder) {
        Store.Item f = c.st.add(toBoard, from.list, toFolder == null ? "" : toFolder, "FI");
        f.props.putAll(from.props);
        f.props.put("id", f.itemId);
        f.props.put("parent", f.parent);
        f.props.put("sequence", f.seq);
        for (Store.Item p : c.st.list(from.objectId, "pages", from.itemId)) {
            Store.Item np = c.st.add(toBoard, "pages", f.itemId, "P");
            np.props.putAll(p.props);
            np.props.put("id", np.itemId);
            np.props.put("sequence", np.seq);
        }
        c.st.touch(f);
        return f;
    }

    static void register(final Server s) {
        feeds(s);
        files(s);
        pages(s);
        signatures(s);
    }

    private static void feeds(final Server s) {
        s.on("RETRIEVE_BOARD_FEEDS_V1", c -> {
            c.board();
            c.list(c.obj(), "feeds", true, () -> s.st.list(c.obj(), "feeds", null));
        });
        s.on("CREATE_COMMENT", c -> {
            c.board();
            Store.Item m = comment(c, c.obj(), null, "comments", null, FEED_COMMENT);
            c.ok(Call.data("comment_id", m.itemId, "feed_id", m.str("feed")));
        });
        s.on("UPLOAD_COMMENT", c -> {
            c.board();
            String feedId = c.str("upload_id");
            if (feedId != null && s.st.get(c.obj(), feedId) != null) {
                c.fail(409, "upload already done");
            }
            Store.Item m = comment(c, c.obj(), feedId, "comments", null, FEED_COMMENT);
            c.ok(Call.data("comment_id", m.itemId, "feed_id", m.str("feed")));
        });
        s.on("CREATE_INSTANT_COMMENT", c -> {
            String to = c.need("to_board_id");
            c.board(to);
            Store.Item m = comment(c, to, null, "comments", null, FEED_COMMENT);
            c.ok(Call.data("comment_id", m.itemId, "feed_id", m.str("feed")));
        });
        s.on("UPDATE_COMMENT", c -> {
            c.board();
            Store.Item m = c.itemIn(c.obj(), c.need("comment_id"));
            mine(c, m);
            for (String k : new String[]{"text", "rich_text"}) {
                if (c.has(k)) {
                    s.st.put(m, k, c.str(k));
                }
            }
            s.st.put(m, "mentioned_user_ids", c.strs("mentioned_user_ids"));
            s.st.put(m, "is_modified", c.bool("is_modified"));
            touchFeed(s, m);
        });
        s.on("DELETE_COMMENT", c -> {
            c.board();
            Store.Item m = c.itemIn(c.obj(), c.need("comment_id"));
            mine(c, m);
            s.st.put(m, "text", null);
            s.st.put(m, "rich_text", null);
            s.st.delete(m);
            Store.Item f = m.str("feed") == null ? null : s.st.get(c.obj(), m.str("feed"));
            s.st.delete(f);
        });
        s.on("FEED_SET_FAVORITE", c -> favorite(c, true));
        s.on("FEED_REMOVE_FAVORITE", c -> favorite(c, false));
        s.on("FEED_SET_STATUS", c -> {
            c.board();
            s.st.put(c.item("feeds"), "status", c.num("status"));
        });
        s.on("BOARD_DELETE_RESOURCE", c -> {
            c.board();
            Store.Item f = c.itemIn(c.obj(), c.need("feed_id"));
            if (f.str("resource") != null) {
                s.st.delete(s.st.get(c.obj(), f.str("resource")));
            }
            s.st.put(f, "resource", null);
        });
        s.on("BOARD_CREATE_WEBAPP_TOKEN", c -> {
            c.board();
            Store.Item f = c.item("feeds");
            Store.Item t = AccountHandlers.newToken(s, "board_id", c.obj(), "item_id", c.item(), "kind", "webapp",
                    "user_id", c.me());
            // the account-link page of the bot that posted the feed, on this server, with the token
            c.ok(Call.data("account_link_token", s.domain + "/bots/" + f.str("actor_user") + "/account_link?token=" + t.itemId));
        });
        s.on("GET_COMMENT_ROSTER", c -> {
            Store.Item m = c.itemIn(c.obj(), c.need("comment_id"));
            c.ok(Call.data("roster_id", m.str("actor"), "created_time", m.props.get("created_time")));
        });
        s.on("BOARD_COPY_RESOURCE", c -> {
            c.board();
            String to = c.str("to_board_id") != null ? c.str("to_board_id") : c.obj();
            c.board(to);
            Store.Item res = c.itemIn(c.obj(), c.need("resource_id"));
            Store.Item f = createFile(c, to, null, c.str("to_folder_id") == null ? "" : c.str("to_folder_id"),
                    res.str("name"), res.str("content_path"));
            BoardHandlers.feed(c, to, FEED_FILE, "file", f.itemId, "files", Call.one(f.itemId));
            c.ok(Call.data("id", f.itemId, "name", f.str("name")));
        });
        s.onList("delegate_feeds", c -> c.list(c.obj(), "delegate_feeds", false,
                () -> s.st.list(c.obj(), "delegate_feeds", null)));
        s.onList("favorites", c -> {
            final String obj = c.obj();
            c.list(obj, "favorites", false, () -> {
                List<Store.Item> out = new ArrayList<>();
                if (s.st.get(obj, "") != null && "user".equals(s.st.get(obj, "").list)) {
                    // The user's list, as mentions: one entry per favourite feed, which the app
                    // reads as a copy of the feed's board holding that feed as its last feed.
                    for (Store.Item ub : s.st.list(obj, "boards", null)) {
                        String b = ub.str("board_id");
                        for (Store.Item f : s.st.list(b, "feeds", null)) {
                            if (f.flag("is_favorite")) {
                                out.add(entry(s, obj, "favorites", b, f));
                            }
                        }
                    }
                    return out;
                }
                for (Store.Item f : s.st.list(obj, "feeds", null)) {
                    if (f.flag("is_favorite")) {
                        out.add(f);
                    }
                }
                return out;
            });
        });
        s.onList("mentionmes", c -> {
            final String obj = c.obj();
            final String me = c.me();
            c.list(obj, "mentionmes", false, () -> {
                List<Store.Item> out = new ArrayList<>();
                if (s.st.get(obj, "") != null && "user".equals(s.st.get(obj, "").list)) {
                    // The user's list: one entry per feed that mentions the user, read by the app
                    // as a copy of the feed's board holding that feed as its last feed.
                    for (Store.Item ub : s.st.list(obj, "boards", null)) {
                        String b = ub.str("board_id");
                        for (Store.Item f : s.st.list(b, "feeds", null)) {
                            Object ids = f.props.get("mentioned_user_ids");
                            if (ids instanceof List && ((List<?>) ids).contains(me)) {
                                out.add(entry(s, obj, "mentionmes", b, f));
                            }
                        }
                    }
                    return out;
                }
                for (Store.Item f : s.st.list(obj, "feeds", null)) {
                    Object ids = f.props.get("mentioned_user_ids");
                    if (ids instanceof List && ((List<?>) ids).contains(me)) {
                        out.add(f);
                    }
                }
                return out;
            });
        });
        s.onList("effected_users", c -> {
            Store.Item f = c.item("feeds");
            List<Object> users = new ArrayList<>();
            Object ids = f.props.get("effected_users");
            if (ids instanceof List) {
                for (Object id : (List<?>) ids) {
                    users.add(Call.data("id", id));
                }
            }
            c.ok(Call.data("effected_users", users));
        });
        s.onList("email_attachment_files", c -> c.list(c.obj(), "email_attachment_files", false,
                () -> s.st.list(c.obj(), "email_attachment_files", c.item())));
    }

    private static void mine(Call c, Store.Item m) {
        Store.Item self = c.self(m.objectId);
        if (self == null || !self.itemId.equals(m.str("actor"))) {
            c.fail(403, "not the author");
        }
    }

    static void touchFeed(Server s, Store.Item comment) {
        Store.Item f = comment.str("feed") == null ? null : s.st.get(comment.objectId, comment.str("feed"));
        if (f != null) {
            s.st.touch(f);
        }
    }

    /**
     * An entry of a user's favourites or mentions: it names a copy of the feed's board whose last
     * feed is that feed; the copy reads all else from the board and its items (Store.read), and
     * requests addressed to it reach the board (Call.obj). The entry follows the board's changes.
     */
    private static Store.Item entry(Server s, String userId, String list, String boardId, Store.Item feed) {
        String copyId = list + "-" + boardId + "-" + feed.itemId;
        if (s.st.get(copyId, "") == null) {
            Store.Item head = s.st.create(copyId, "", list, null);
            head.props.clear();
            head.props.put("last_feed", feed.itemId);
            head.refObject = boardId;
        }
        Store.Item entry = new Store.Item(userId, copyId, list);
        entry.refObject = boardId;
        return entry;
    }

    private static void favorite(Call c, boolean on) {
        c.board();
        Store.Item f = c.item("feeds");
        c.st.put(f, "is_favorite", on);
        c.st.put(f, "favorite_timestamp", on ? c.st.now() : null);
    }

    private static void files(final Server s) {
        s.on("GET_UPLOAD_FEED_ID", c -> {
            c.board();
            c.inline = true;
            String feedId = Store.newId("F");
            String fileId = Store.newId("C");
            s.reservedIds.put(feedId, fileId);
            c.ok(Call.data("upload_feed_id", feedId, "upload_file_id", fileId, "item_id", feedId, "file_id", fileId));
        });
        Server.Handler create = c -> {
            c.board();
            String folder = c.req.getParentId() == null ? "" : c.req.getParentId();
            String path = c.str("path") != null ? c.str("path") : c.str("original_path");
            String fileId = c.str("upload_file_id");
            if (fileId != null && s.st.get(c.obj(), fileId) != null) {
                fileId = null;
            }
            Store.Item f = createFile(c, c.obj(), fileId, folder, c.str("name"), path);
            if (c.has("tags")) {
                f.props.put("tags", c.raw("tags"));
            }
            c.ack = new ApiResponse(ApiResponse.ResponseCode.PENDING, 0, null, Call.data("file_id", f.itemId), false);
            long size = f.num("size");
            if (size > 0) {
                c.progress(Call.data("bytes", size, "total_bytes", size, "file_id", f.itemId));
            }
            if (!c.bool("supress_feed")) {
                BoardHandlers.feedWithId(c, c.obj(), c.str("upload_id"), FEED_FILE, "file", f.itemId,
                        "files", Call.one(f.itemId), "first_page", s.st.read(c.obj(), f.itemId, "first_page"),
                        "pages_count", s.st.read(c.obj(), f.itemId, "page_count"),
                        "folder", folder.isEmpty() ? null : folder, "resource", f.str("original_resource"));
            }
            c.ok(Call.data("file_id", f.itemId, "id", f.itemId));
        };
        s.on("CREATE_FILE", create);
        s.on("UPLOAD_ORIGINAL_FILE", create);
        s.on("FLOW_UPLOAD_ATTACHMENT", c -> {
            c.board();
            Store.Item flow = c.itemIn(c.obj(), c.item());
            Store.Item f = createFile(c, c.obj(), c.str("upload_file_id"), "", c.str("name"), c.str("path"));
            Store.Item ref = s.st.add(c.obj(), "references", flow.itemId, "RF");
            ref.props.put("file", f.itemId);
            FlowHandlers.todoAttachmentFeed(c, flow, ref);
            s.st.touch(flow);
            FlowHandlers.flowEvent(s, flow, "FLOW_UPDATED");
            c.ok(Call.data("event", Call.data("name", "FILE_UPLOAD", "upload_status", "DONE"), "name", f.str("name"),
                    "file_id", f.itemId));
        });
        s.on("CREATE_FOLDER", c -> {
            c.board();
            Store.Item folder = s.st.add(c.obj(), "folders", c.item() == null ? "" : c.item(), "FO");
            folder.props.put("name", c.need("name"));
            folder.props.put("parent", c.item());
            folder.props.put("folder_type", 0);
            BoardHandlers.feed(c, c.obj(), FEED_FOLDER, "folder", folder.itemId, "folder_name", c.str("name"));
            c.ok(Call.data("folder_id", folder.itemId));
        });
        s.on("UPDATE_FOLDER", c -> {
            c.board();
            Store.Item folder = c.item("folders");
            s.st.put(folder, "name", c.need("name"));
            BoardHandlers.feed(c, c.obj(), FEED_FOLDER_RENAMED, "folder", folder.itemId, "folder_name", c.str("name"));
        });
        s.on("DELETE_FOLDER", c -> {
            c.board();
            Store.Item folder = c.itemIn(c.obj(), c.str("folder_id") != null ? c.str("folder_id") : c.item());
            boolean children = !s.st.list(c.obj(), "files", folder.itemId).isEmpty()
                    || !s.st.list(c.obj(), "folders", folder.itemId).isEmpty();
            if (children && !c.bool("recursively")) {
                c.fail(409, "folder not empty");
            }
            deleteFolder(s, folder);
            BoardHandlers.feed(c, c.obj(), FEED_FOLDER_DELETED, "folder_name", folder.str("name"));
        });
        s.onList("folders", c -> {
            c.board();
            final String parent = c.item() == null ? "" : c.item();
            c.list(c.obj(), "folders", true, () -> s.st.list(c.obj(), "folders", parent));
        });
        s.onList("files", c -> {
            c.board();
            final String parent = c.item() == null ? "" : c.item();
            c.list(c.obj(), "files", true, () -> s.st.list(c.obj(), "files", parent));
        });
        s.onList("pages", c -> {
            // a feed's pages are those of the file it refers to
            Store.Item feed = c.item() == null ? null : s.st.get(c.obj(), c.item());
            final String parent = feed != null && "feeds".equals(feed.list) && feed.str("file") != null
                    ? feed.str("file") : c.item();
            c.list(c.obj(), "pages", false, () -> s.st.list(c.obj(), "pages", parent));
        });
        s.onList("entries", c -> c.list(c.obj(), "entries", false, () -> s.st.list(c.obj(), "entries", c.item())));
        // the files and pages one reference (the request's item) points at, as {id, type: FILE|PAGE}
        s.onList("reference_files", c -> {
            Store.Item ref = c.itemIn(c.obj(), c.item());
            List<Object> out = new ArrayList<>();
            for (String kind : new String[]{"file", "page"}) {
                if (ref.str(kind) != null) {
                    out.add(Call.data("id", ref.str(kind), "type", kind.toUpperCase(Locale.US)));
                }
            }
            c.ok(Call.data("reference_files", out));
        });
        s.on("DELETE_FILE", c -> {
            c.board();
            List<String> names = new ArrayList<>();
            for (String id : c.strs("files")) {
                Store.Item f = c.itemIn(c.obj(), id);
                names.add(f.str("name"));
                deleteFile(s, f);
            }
            BoardHandlers.feed(c, c.obj(), FEED_FILE_DELETED, "files_count", (long) names.size(), "file_name",
                    names.isEmpty() ? null : names.get(0));
        });
        s.on("CANCEL_UPLOAD_FILE", c -> {
            c.board();
            for (String id : c.strs("files")) {
                deleteFile(s, c.itemIn(c.obj(), id));
            }
        });
        Server.Handler rename = c -> {
            c.board();
            Store.Item f = c.itemIn(c.obj(), c.item());
            String name = c.str("new_name") != null ? c.str("new_name") : c.need("name");
            s.st.put(f, "name", name);
            BoardHandlers.feed(c, c.obj(), FEED_FILE_RENAMED, "file", f.itemId, "file_name", name);
        };
        s.on("FILE_PAGE", rename);
        s.on("UPDATE_BOARD_SIGNATURE", rename);
        Server.Handler copy = c -> {
            c.board();
            String to = c.str("to_board_id") != null ? c.str("to_board_id") : c.obj();
            c.board(to);
            List<Object> made = new ArrayList<>();
            boolean move = "BOARD_MOVE_FILE".equals(c.req.getType());
            for (String id : c.strs("files")) {
                Store.Item f = c.itemIn(c.obj(), id);
                if (move && to.equals(c.obj())) {
                    f.parent = c.str("to_folder_id") == null ? "" : c.str("to_folder_id");
                    s.st.put(f, "parent", f.parent);
                    made.add(Call.data("id", f.itemId));
                    continue;
                }
                Store.Item n = copyFile(c, f, to, c.str("to_folder_id"));
                made.add(Call.data("id", n.itemId));
                if (move) {
                    deleteFile(s, f);
                }
            }
            if (!c.bool("supress_feed")) {
                BoardHandlers.feed(c, to, move ? FEED_FILE_MOVED : FEED_FILE, "files", c.strs("files"));
            }
            c.ok(Call.data("files", made));
        };
        s.on("BOARD_COPY_FILE", copy);
        s.on("BOARD_MOVE_FILE", copy);
        s.on("BOARD_MERGE_FILE", c -> {
            c.board();
            Store.Item merged = s.st.add(c.obj(), "files", "", "FI");
            merged.props.put("name", c.need("new_file_name"));
            merged.props.put("parent", "");
            for (String id : c.strs("files")) {
                for (Store.Item p : s.st.list(c.obj(), "pages", c.itemIn(c.obj(), id).itemId)) {
                    copyPage(s, p, c.obj(), merged.itemId);
                }
            }
            BoardHandlers.feed(c, c.obj(), FEED_FILE, "file", merged.itemId, "files", Call.one(merged.itemId));
            c.ok(Call.data("id", merged.itemId));
        });
        s.on("BOARD_DELETE_PAEG", c -> {
            c.board();
            for (String id : c.strs("pages")) {
                Store.Item p = c.itemIn(c.obj(), id);
                s.st.delete(p);
                s.st.emit(c.obj(), p.itemId, Call.data("name", "PAGE_DELETED"));
            }
        });
        Server.Handler copyPages = c -> {
            c.board();
            String to = c.str("to_board_id") != null ? c.str("to_board_id") : c.obj();
            c.board(to);
            Store.Item f = s.st.add(to, "files", c.str("to_folder_id") == null ? "" : c.str("to_folder_id"), "FI");
            f.props.put("name", c.str("new_file_name") != null ? c.str("new_file_name") : "");
            f.props.put("parent", f.parent);
            for (String id : c.strs("pages")) {
                Store.Item p = c.itemIn(c.obj(), id);
                copyPage(s, p, to, f.itemId);
                if ("BOARD_MOVE_PAEG".equals(c.req.getType())) {
                    s.st.delete(p);
                }
            }
            BoardHandlers.feed(c, to, FEED_FILE, "file", f.itemId, "files", Call.one(f.itemId));
            c.ok(Call.data("id", f.itemId, "files", Call.one(Call.data("id", f.itemId))));
        };
        s.on("BOARD_COPY_PAGE", copyPages);
        s.on("BOARD_MOVE_PAEG", copyPages);
        Server.Handler publicUrl = c -> {
            c.board();
            List<Object> urls = new ArrayList<>();
            String download = null;
            for (String kind : new String[]{"folders", "files", "pages"}) {
                for (String id : c.strs(kind)) {
                    Store.Item it = c.itemIn(c.obj(), id);
                    Store.Item t = AccountHandlers.newToken(s, "board_id", c.obj(), "item_id", id, "kind", kind);
                    // a download takes the access token from the download url's last "&t="
                    download = download != null ? download : "belrazo://view?token=" + t.itemId + "&t=" + t.itemId;
                    // the app opens a shared file by the link's action and the file's sequence
                    Store.Item file = "pages".equals(kind) ? s.st.get(c.obj(), it.parent) : it;
                    urls.add(Call.data("id", id, "url", "belrazo://view?action=fileShare&token=" + t.itemId
                            + (file == null || "folders".equals(kind) ? "" : "&sequence=" + file.seq)));
                }
            }
            if (c.req.getType().startsWith("EMAIL")) {
                Store.Item m = s.st.add(c.me(), "outbox", null, "M");
                m.props.put("emails", c.strs("emails"));
                m.props.put("message", c.str("message"));
                m.props.put("links", urls);
            }
            c.ok(Call.data("urls", urls, "url", urls.isEmpty() ? null : ((Map<?, ?>) urls.get(0)).get("url"),
                    "download_url", download));
        };
        s.on("GET_PAGES_FILES_FOLDERS_PUBLIC_URL", publicUrl);
        s.on("EMAIL_PAGES_FILES_FOLDERS_PUBLIC_URL", publicUrl);
        s.on("GET_RESOURCE_PUBLIC_URL", c -> {
            c.board();
            c.itemIn(c.obj(), c.need("resource_id"));
            Store.Item t = AccountHandlers.newToken(s, "board_id", c.obj(), "item_id", c.str("resource_id"), "kind", "resource");
            String url = "belrazo://view?token=" + t.itemId;
            c.ok(Call.data("url", url, "download_url", url + "&t=" + t.itemId, "picture_url", url));
        });
        s.on("EMAIL_RESOURCE_PUBLIC_URL", c -> {
            c.board();
            c.itemIn(c.obj(), c.need("resource_id"));
            Store.Item m = s.st.add(c.me(), "outbox", null, "M");
            m.props.put("emails", c.strs("emails"));
            m.props.put("message", c.str("message"));
            m.props.put("resource_id", c.str("resource_id"));
        });
    }

    static void deleteFile(Server s, Store.Item f) {
        for (Store.Item p : s.st.list(f.objectId, "pages", f.itemId)) {
            s.st.delete(p);
        }
        s.st.delete(f);
    }

    private static void deleteFolder(Server s, Store.Item folder) {
        for (Store.Item f : s.st.list(folder.objectId, "files", folder.itemId)) {
            deleteFile(s, f);
        }
        for (Store.Item sub : s.st.list(folder.objectId, "folders", folder.itemId)) {
            deleteFolder(s, sub);
        }
        s.st.delete(folder);
    }

    private static Store.Item copyPage(Server s, Store.Item p, String toBoard, String toFile) {
        Store.Item np = s.st.add(toBoard, "pages", toFile, "P");
        np.props.putAll(p.props);
        np.props.put("id", np.itemId);
        np.props.put("sequence", np.seq);
        s.st.touch(np);
        return np;
    }

    private static void pages(final Server s) {
        s.on("SUBSCRIBE_BOARD_PAGE", c -> {
            c.board();
            c.item("pages");
            c.events(c.obj(), c.item(), ApiResponse.ResponseCode.SUCCESS, null);
        });
        s.on("UPDATE_PAGE", c -> {
            c.board();
            Store.Item p = c.item("pages");
            if (c.has("rotate")) {
                s.st.put(p, "rotate", c.num("rotate"));
            }
            if (c.has("new_name")) {
                s.st.put(p, "name", c.str("new_name"));
            }
            pageEvent(s, p, "PAGE_UPDATED");
        });
        s.on("UPDATE_PAGE_VECTOR", c -> {
            c.board();
            Store.Item p = c.item("pages");
            s.st.put(p, "vector_path", store(c.str("file_path"), p.itemId));
            s.st.put(p, "vector", p.str("vector_path"));
            pageEvent(s, p, "PAGE_VECTOR_UPDATED");
            if (c.bool("generate_feed")) {
                BoardHandlers.feed(c, c.obj(), 230, "file", p.parent, "first_page", p.itemId);
            }
        });
        s.on("REQUEST_PAGE_EDITOR_LOCK", c -> {
            c.board();
            Store.Item p = c.item("pages");
            String holder = p.str("editor");
            if (holder != null && !holder.equals(c.me())) {
                c.fail(409, "page is being edited by another member");
            }
            s.st.put(p, "editor", c.me());
        });
        s.on("REMOVE_PAGE_EDITOR_LOCK", c -> {
            c.board();
            Store.Item p = c.item("pages");
            if (c.me().equals(p.str("editor"))) {
                s.st.put(p, "editor", null);
            }
        });
        s.on("CREATE_PAGE_ELEMENT", c -> {
            c.board();
            Store.Item e = element(c, c.item("pages"), false);
            c.ok(Call.data("item_id", e.itemId));
        });
        s.on("UPDATE_PAGE_ELEMENT", c -> {
            c.board();
            Store.Item e = c.item("elements");
            updateElement(c, e);
            c.ok(Call.data("item_id", e.itemId));
        });
        Server.Handler deleteElements = c -> {
            c.board();
            Store.Item p = c.item("pages");
            for (String id : c.strs("elements")) {
                s.st.delete(c.itemIn(c.obj(), id));
            }
            pageEvent(s, p, "PAGE_UPDATED");
        };
        s.on("DELETE_PAGE_ELEMENT", deleteElements);
        s.on("DELETE_PAGE_SIGNATURE_ELEMENT", deleteElements);
        s.onList("elements", c -> c.list(c.obj(), "elements", false, () -> {
            Store.Item of = c.item() == null ? null : s.st.get(c.obj(), c.item());
            if (of == null || !"signee".equals(of.list)) {
                return s.st.list(c.obj(), "elements", c.item());
            }
            // a signee's fields, on the pages of its signature file
            List<Store.Item> mine = new ArrayList<>();
            for (Store.Item page : s.st.list(c.obj(), "pages", of.parent)) {
                for (Store.Item e : s.st.list(c.obj(), "elements", page.itemId)) {
                    if (of.itemId.equals(e.str("element_signature_signee"))) {
                        mine.add(e);
                    }
                }
            }
            return mine;
        }));
        s.onList("page_position_comments", c -> c.list(c.obj(), "page_position_comments", false,
                () -> s.st.list(c.obj(), "page_position_comments", c.item())));
        Server.Handler pageComment = c -> {
            c.board();
            Store.Item p = c.item("pages");
            Store.Item m = comment(c, c.obj(), null, "page_position_comments", p.itemId, FEED_POSITION_COMMENT);
            if (c.has("original_comment")) {
                m.props.put("original_comment", c.str("original_comment"));
            }
            m.props.put("position_comment_index", (long) s.st.list(c.obj(), "page_position_comments", p.itemId).size());
            pageEvent(s, p, "PAGE_UPDATED");
            c.ok(Call.data("comment_id", m.itemId));
        };
        s.on("CREATE_PAGE_COMMENT", pageComment);
        s.on("UPLOAD_PAGE_COMMENT", pageComment);
        s.on("UPDATE_PAGE_COMMENT", c -> {
            c.board();
            Store.Item m = c.item("page_position_comments");
            mine(c, m);
            for (String k : new String[]{"text", "index_x", "index_y"}) {
                if (c.has(k)) {
                    s.st.put(m, k.replace("index_", ""), c.raw(k));
                }
            }
            s.st.put(m, "mentioned_user_ids", c.strs("mentioned_user_ids"));
            s.st.put(m, "is_modified", c.bool("is_modified"));
            touchFeed(s, m);
        });
        s.on("DELETE_PAGE_COMMENT", c -> {
            c.board();
            Store.Item m = c.itemIn(c.obj(), c.need("comment_id"));
            mine(c, m);
            s.st.delete(m);
            Store.Item f = m.str("feed") == null ? null : s.st.get(c.obj(), m.str("feed"));
            s.st.delete(f);
        });
        s.on("CREATE_AND_START_DESKTOP_SHARING", c -> {
            c.board();
            Store.Item f = s.st.add(c.obj(), "files", "", "FI");
            f.props.put("name", "Desktop sharing");
            Store.Item p = s.st.add(c.obj(), "pages", f.itemId, "P");
            p.props.put("page_type", 70);
            p.props.put("name", "Desktop sharing");
            s.st.put(s.st.get(c.obj(), ""), "sharing_page", p.itemId);
            c.ok(Call.data("page_id", p.itemId));
        });
    }

    static void pageEvent(Server s, Store.Item page, String name) {
        s.st.touch(page);
        s.st.emit(page.objectId, page.itemId, Call.data("name", name));
    }

    private static Store.Item element(Call c, Store.Item page, boolean signature) {
        Store.Item e = c.st.add(page.objectId, "elements", page.itemId, "E");
        e.props.put("svg_tag_type", c.str("type"));
        e.props.put("is_signature", signature);
        e.props.put("creator", c.self(page.objectId) == null ? null : c.self(page.objectId).itemId);
        updateElement(c, e);
        return e;
    }

    private static void updateElement(Call c, Store.Item e) {
        if (c.has("svg_tag")) {
            c.st.put(e, "svg_tag", c.str("svg_tag"));
        }
        if (c.has("is_signed")) {
            c.st.put(e, "is_signed", c.bool("is_signed"));
            // a field signed or not changes its sign file (its signee's signed fields)
            Store.Item page = c.st.get(e.objectId, e.parent);
            Store.Item file = page == null ? null : c.st.get(e.objectId, page.parent);
            if (file != null) {
                c.st.touch(file);
            }
        }
        List<String> names = c.strs("resource_names");
        List<String> paths = c.strs("resource_paths");
        for (int i = 0; i < names.size() && i < paths.size(); i++) {
            c.st.put(e, names.get(i), store(paths.get(i), e.itemId));
        }
        Store.Item page = c.st.get(e.objectId, e.parent);
        if (page != null) {
            pageEvent(c.s, page, "PAGE_UPDATED");
        }
    }

    private static void signatures(final Server s) {
        s.onList("signatures", c -> {
            c.board();
            c.list(c.obj(), "signatures", false, () -> s.st.list(c.obj(), "signatures", null));
        });
        s.onList("signee", c -> c.list(c.obj(), "signee", false, () -> s.st.list(c.obj(), "signee", c.item())));
        s.on("CREATE_BOARD_SIGNATURE", c -> {
            c.board();
            Store.Item from = c.itemIn(c.obj(), c.need("original_file"));
            Store.Item sig = copyFile(c, from, c.obj(), null);
            // copyFile keeps the list of its source: re-file the copy as a signature file.
            Store.Item f = c.st.create(c.obj(), Store.newId("SF"), "signatures", "");
            f.props.putAll(sig.props);
            f.props.put("id", f.itemId);
            for (Store.Item p : s.st.list(c.obj(), "pages", sig.itemId)) {
                p.parent = f.itemId;
            }
            s.st.delete(sig);
            f.props.put("status", SIGN_DRAFT);
            f.props.put("creator", c.self(c.obj()).itemId);
            BoardHandlers.feed(c, c.obj(), FEED_SIGNATURE, "feed_signature_file", f.itemId);
            c.ok(Call.data("signature_id", f.itemId));
        });
        s.on("DELETE_BOARD_SIGNATURE", c -> {
            c.board();
            deleteFile(s, c.itemIn(c.obj(), c.need("signature_id")));
        });
        s.on("CREATE_SIGNATURE_SIGNEE", c -> {
            c.board();
            Store.Item sig = c.item("signatures");
            String user = c.str("user_id") != null ? c.str("user_id")
                    : AccountHandlers.userFor(s, c.need("email"), true).objectId;
            Store.Item m = s.views.memberOf(c.obj(), user);
            if (m == null) {
                m = BoardHandlers.addMember(s, c.obj(), user, Views.INVITED, Views.EDITOR);
            }
            Store.Item signee = s.st.add(c.obj(), "signee", sig.itemId, "SG");
            signee.props.put("user_id", user);
            signee.props.put("actor", m.itemId);
            signee.props.put("order_number", (long) s.st.list(c.obj(), "signee", sig.itemId).size());
            signee.props.put("is_submitted", false);
            s.st.touch(sig);
            c.ok(Call.data("signee_id", signee.itemId));
        });
        s.on("GET_SIGNEE", c -> {
            // looked up in what the client holds: PageManager reads the answer right away
            c.inline = true;
            c.board();
            Store.Item sig = c.item("signatures");
            String user = c.str("user_id");
            if (user == null && c.has("email")) {
                Store.Item u = AccountHandlers.userFor(s, c.str("email"), false);
                user = u == null ? null : u.objectId;
            }
            for (Store.Item signee : s.st.list(c.obj(), "signee", sig.itemId)) {
                if (signee.str("user_id").equals(user) || signee.str("actor").equals(c.str("user_id"))) {
                    c.ok(Call.data("signee_id", signee.itemId));
                    return;
                }
            }
            c.fail(404, "no such signee");
        });
        s.on("REORDER_SIGNATURE_SIGNEE", c -> {
            c.board();
            Store.Item sig = c.item("signatures");
            long n = 1;
            for (String id : c.strs("signees")) {
                s.st.put(c.itemIn(c.obj(), id), "order_number", n++);
            }
            s.st.touch(sig);
            c.ok(Call.data("state", "OK"));
        });
        s.on("START_SIGNATURE", c -> {
            c.board();
            Store.Item sig = c.item("signatures");
            if (s.st.list(c.obj(), "signee", sig.itemId).isEmpty()) {
                c.fail(400, "no signees");
            }
            s.st.put(sig, "status", SIGN_STARTED);
            BoardHandlers.feed(c, c.obj(), FEED_SIGNATURE, "feed_signature_file", sig.itemId);
        });
        s.on("SUBMIT_SIGNED_SIGNATURE_ELEMENTS", c -> {
            c.board();
            Store.Item sig = c.item("signatures");
            Store.Item mine = null;
            boolean all = true;
            for (Store.Item signee : s.st.list(c.obj(), "signee", sig.itemId)) {
                if (c.me().equals(signee.str("user_id"))) {
                    mine = signee;
                    s.st.put(signee, "is_submitted", true);
                }
                all &= signee.flag("is_submitted");
            }
            // A file the user signs at once ("sign now") goes from draft straight to signed.
            if (mine == null || (sig.num("status") != SIGN_STARTED && sig.num("status") != SIGN_DRAFT)) {
                c.fail(403, "not a signee of a started signature");
            }
            if (all) {
                s.st.put(sig, "status", SIGN_COMPLETED);
            }
            BoardHandlers.feed(c, c.obj(), FEED_SIGNATURE, "feed_signature_file", sig.itemId,
                    "feed_signature_signee", mine.itemId);
        });
        s.on("DECLINE_SIGNATURE_ELEMENTS", c -> {
            c.board();
            Store.Item sig = c.item("signatures");
            Store.Item mine = null;
            for (Store.Item signee : s.st.list(c.obj(), "signee", sig.itemId)) {
                mine = c.me().equals(signee.str("user_id")) ? signee : mine;
            }
            if (mine != null) {
                s.st.put(mine, "decline_message", c.str("message"));
            }
            s.st.put(sig, "status", SIGN_DECLINED);
            s.st.put(sig, "decline_message", c.str("message"));
            BoardHandlers.feed(c, c.obj(), FEED_SIGNATURE, "feed_signature_file", sig.itemId,
                    "feed_signature_signee", mine == null ? null : mine.itemId);
        });
        s.on("CREATE_PAGE_SIGNATURE_ELEMENT", c -> {
            c.board();
            Store.Item e = element(c, c.item("pages"), true);
            c.ok(Call.data("element_id", e.itemId, "item_id", e.itemId));
        });
        Server.Handler updateSig = c -> {
            c.board();
            updateElement(c, c.item("elements"));
        };
        s.on("UPDATE_PAGE_SIGNATURE_ELEMENT", updateSig);
        s.on("LOCAL_UPDATE_SIGNATURE_ELEMENT", c -> {
            c.inline = true;
            updateSig.handle(c);
        });
        s.on("UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE", c -> {
            c.board();
            Store.Item e = c.item("elements");
            s.st.put(e, c.need("resource_name"), store(c.str("resource_path"), e.itemId));
        });
        s.on("ASSIGN_PAGE_SIGNATURE_ELEMENT", c -> {
            c.board();
            Store.Item e = c.item("elements");
            s.st.put(e, "element_signature_signee", c.itemIn(c.obj(), c.need("signee_id")).itemId);
        });
        s.on("UNASSIGN_PAGE_SIGNATURE_ELEMENT", c -> {
            c.board();
            s.st.put(c.item("elements"), "element_signature_signee", null);
        });
    }
}

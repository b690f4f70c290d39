// Stand-in for the maker's client SDK and its server (which cannot be had): meets (schedule,
// update, list by time range, invite, find by meet key, personal rooms, the join-status roster;
// a guest, not signed in, joins a started meet by its key under a name).
// A started meet names this machine as its audio server (the audio engine runs in process).
// Video and recording belong to the media service, which is off: those requests fail as they do
// when that service is down.
package com.belrazo.isdk.server;

import com.belrazo.isdk.core.IcalParser;
import com.belrazo.isdk.protocol.ApiResponse;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

final class MeetHandlers {
    static final int FEED_MEET_SCHEDULED = 800;
    static final int FEED_MEET_RESCHEDULED = 801;
    static final int MEDIA_UNAVAILABLE = 503;
    private static final Random RANDOM = new Random();

    private MeetHandlers() {
    }

    static String newMeetKey(Server s) {
        while (true) {
            String key = String.format(Locale.US, "%09d", RANDOM.nextInt(1000000000));
            if (meetByKey(s, key) == null) {
                return key;
            }
        }
    }

    static Store.Item meetByKey(Server s, String key) {
        for (Store.Item b : s.st.all("board")) {
            if (key != null && key.equals(b.str("meet_session_key"))) {
                return b;
            }
        }
        return null;
    }

    private static void meetProps(Call c, Store.Item b) {
        for (String k : new String[]{"agenda", "scheduled_start_time", "scheduled_end_time", "rrule"}) {
            if (c.has(k)) {
                c.st.put(b, k.equals("agenda") ? "meet_agenda" : k, c.raw(k));
            }
        }
        if (c.has("topic")) {
            c.st.put(b, "meet_topic", c.str("topic"));
            c.st.put(b, "name", c.str("topic"));
        }
        if (c.has("auto_recording")) {
            c.st.put(b, "auto_recording", c.bool("auto_recording"));
        }
        if (c.has("original_board_id")) {
            String orig = c.str("original_board_id");
            c.st.put(b, "meet_original_board_id", orig.isEmpty() ? null : orig);
        }
        c.st.put(b, "is_recurring_meet", b.str("rrule") != null && !b.str("rrule").isEmpty());
    }

    /** True when a meet (or one occurrence of a recurring one) overlaps [from, to]. */
    static boolean inRange(Server s, Store.Item b, long from, long to) {
        if (from <= 0 && to <= 0) {
            return true;
        }
        long start = b.num("scheduled_start_time");
        long end = Math.max(start, b.num("scheduled_end_time"));
        String rrule = b.str("rrule");
        IcalParser ical = s.client.getIcalParser();
        if (rrule != null && !rrule.isEmpty() && ical != null) {
            long[] starts = ical.parseOccurrences(TimeZone.getDefault().getID(), rrule, start, from - (end - start), to);
            return starts != null && starts.length > 0;
        }
        if (rrule != null && !rrule.isEmpty()) {
            return start <= to;
        }
        return start <= to && end >= from;
    }

    static void register(final Server s) {
        s.on("SCHEDULE_MEET", c -> {
            c.me();
            if (c.num("scheduled_start_time") <= 0 || !c.has("topic")) {
                c.fail(400, "topic and start time are required");
            }
            if (c.has("scheduled_end_time") && c.num("scheduled_end_time") < c.num("scheduled_start_time")) {
                c.fail(400, "the meet ends before it starts");
            }
            Store.Item b = BoardHandlers.createBoard(c, c.str("topic"), false);
            b.props.put("is_meet", true);
            b.props.put("is_flexible", c.bool("is_flexible"));
            b.props.put("meet_session_key", newMeetKey(s));
            b.props.put("meet_url", "belrazo://meet?sessioncode=" + b.str("meet_session_key"));
            b.props.put("is_meet_started", false);
            b.props.put("is_meet_ended", false);
            meetProps(c, b);
            BoardHandlers.inviteAll(c, b.objectId, BoardHandlers.invitees(c), Views.EDITOR, false);
            String orig = b.str("meet_original_board_id");
            if (orig != null && s.st.get(orig, "") != null) {
                BoardHandlers.feed(c, orig, FEED_MEET_SCHEDULED, "meet_board", b.objectId, "meet_topic", c.str("topic"),
                        "meet_schedule_start_time", c.num("scheduled_start_time"),
                        "meet_schedule_end_time", c.num("scheduled_end_time"));
            }
            c.ok(Call.data("id", BoardHandlers.myUserBoard(c, b.objectId).itemId, "board_id", b.objectId,
                    "meet_session_key", b.str("meet_session_key")));
        });
        s.on("UPDATE_MEET", c -> {
            Store.Item b = c.board();
            if (!b.flag("is_meet")) {
                c.fail(400, "not a meet");
            }
            if (!c.me().equals(b.str("owner_user"))) {
                c.fail(403, "only the host can change the meet");
            }
            long start = b.num("scheduled_start_time");
            meetProps(c, b);
            BoardHandlers.feed(c, b.objectId, start != b.num("scheduled_start_time") ? FEED_MEET_RESCHEDULED
                    : FEED_MEET_SCHEDULED, "meet_board", b.objectId);
            BoardHandlers.boardEvent(s, b.objectId, "BOARD_UPDATED");
        });
        s.onList("meets", c -> {
            final String me = c.me();
            final long from = c.num("from_timestamp");
            final long to = c.num("to_timestamp");
            c.list(me, "meets", false, () -> {
                List<Store.Item> out = new ArrayList<>();
                for (Store.Item ub : s.st.list(me, "boards", null)) {
                    Store.Item b = s.st.get(ub.str("board_id"), "");
                    if (b != null && b.flag("is_meet") && inRange(s, b, from, to)) {
                        out.add(ub);
                    }
                }
                return out;
            });
        });
        s.on("MEET_INVITE", c -> {
            Store.Item b = c.board();
            List<String> users = BoardHandlers.invitees(c);
            BoardHandlers.inviteAll(c, b.objectId, users, Views.EDITOR, false);
            if (b.flag("is_meet_started")) {
                for (String u : users) {
                    Store.Item r = c.st.add(b.objectId, "rosters", null, "RO");
                    r.props.put("user_id", u);
                    r.props.put("isonline", false);
                    r.props.put("invite_response", 0);
                    r.refObject = u;
                }
            }
        });
        s.on("USER_QUERY_USERBOARD_BY_MEET_KEY", c -> {
            String me = c.me();
            Store.Item b = meetByKey(s, c.need("meet_key"));
            if (b == null) {
                c.fail(404, "no meet with this key");
            }
            if (s.views.userBoardOf(me, b.objectId) == null) {
                if (b.flag("is_meet_ended")) {
                    c.fail(410, "the meet has ended");
                }
                BoardHandlers.addMember(s, b.objectId, me, Views.JOINED, Views.EDITOR);
            }
            c.ok(Call.data("id", s.views.userBoardOf(me, b.objectId).itemId, "board_id", b.objectId));
        });
        s.on("CREATE_PERSONAL_ROOM", c -> {
            String me = c.me();
            Store.Item room = personalRoom(s, me);
            if (room == null) {
                room = BoardHandlers.createBoard(c, c.str("topic") != null ? c.str("topic") : "", false);
                room.props.put("is_meet", true);
                room.props.put("is_personal_room", true);
                room.props.put("is_flexible", c.bool("is_flexible"));
                room.props.put("meet_session_key", newMeetKey(s));
                room.props.put("meet_topic", room.str("name"));
                s.st.put(s.st.get(me, ""), "personal_room", room.objectId);
            }
            c.ok(Call.data("meet_session_key", room.str("meet_session_key"), "board_id", room.objectId));
        });
        s.on("GET_PERSONAL_ROOM_BY_ALIAS", c -> {
            for (Store.Item u : s.st.all("user")) {
                if (c.need("org_member_alias").equals(u.str("org_member_alias"))
                        && (!c.has("org_alias") || c.str("org_alias").equals(s.st.read(String.valueOf(u.str("org_id")), "", "alias"))
                        || u.str("org_id") == null)) {
                    Store.Item room = personalRoom(s, u.objectId);
                    if (room != null) {
                        c.ok(Call.data("board_id", room.objectId, "meet_session_key", room.str("meet_session_key")));
                        return;
                    }
                }
            }
            c.fail(404, "no personal room for this alias");
        });
        s.on("SUBSCRIBE_PERSONAL_MEET_ROOM", c -> {
            // anyone with the key may look the meet up, a guest too; any meet's key: the app tells
            // a personal room from others by the board it gets
            Store.Item room = meetByKey(s, c.need("meet_key"));
            if (room == null) {
                c.fail(404, "no meet with this key");
            }
            c.events(room.objectId, "", ApiResponse.ResponseCode.SUCCESS, Call.data("board_id", room.objectId));
        });
        s.on("SUBSCRIBE_MEET_JOIN_STATUS", c -> {
            final Store.Item b = meetByKey(s, c.need("meet_key"));
            if (b == null) {
                c.fail(404, "no meet with this key");
            }
            c.req.setSubscribe(true);
            c.list(b.objectId, "rosters", false, () -> present(s, b.objectId));
        });
        Server.Handler media = c -> {
            c.board();
            c.fail(MEDIA_UNAVAILABLE, "meet media service unavailable");
        };
        for (String t : new String[]{"MUTE_V2", "UNMUTE_V2", "MUTE_ALL_V2", "SET_RECORDING_STATE", "SET_MEET_VIDEO",
                "START_LIVE_STREAMING", "STOP_LIVE_STREAMING"}) {
            s.on(t, media);
        }
        session(s);
    }

    /** A stream's state from the audio server: the rosters of started meets with that SSRC follow it. */
    static void audioStream(Server s, long ssrc, boolean inVoip, boolean muted) {
        for (Store.Item b : s.st.all("board")) {
            for (Store.Item r : b.flag("is_meet_started") ? present(s, b.objectId) : new ArrayList<Store.Item>()) {
                if (r.num("ssrc") == ssrc && (r.flag("is_in_voip_session") != inVoip || r.flag("is_voip_muted") != muted)) {
                    s.st.put(r, "is_in_voip_session", inVoip);
                    s.st.put(r, "is_voip_muted", muted);
                }
            }
        }
    }

    /** The signed-in user's (or the guest's) roster (participant entry) in a meet, or null. */
    static Store.Item myRoster(Server s, String boardId) {
        for (Store.Item r : present(s, boardId)) {
            if (isMine(s, r)) {
                return r;
            }
        }
        return null;
    }

    /** The roster is the signed-in user's, or, with no one signed in, the guest's. */
    static boolean isMine(Server s, Store.Item r) {
        return s.userId() != null && s.userId().equals(r.str("user_id"));
    }

    /**
     * The rosters still in the meet. A roster that left stays on record (its properties can
     * still be read, as the client does while it leaves) and comes back if its user rejoins.
     */
    static List<Store.Item> present(Server s, String boardId) {
        List<Store.Item> out = new ArrayList<>();
        for (Store.Item r : s.st.list(boardId, "rosters", null)) {
            if (!r.flag("has_left")) {
                out.add(r);
            }
        }
        return out;
    }

    private static void leave(Server s, Store.Item r) {
        s.st.put(r, "has_left", true);
        s.st.put(r, "isonline", false);
    }

    /** The meet's rosters as a start or join answer carries them, the caller's own marked. */
    private static List<Object> rosters(Server s, Store.Item b) {
        List<Object> out = new ArrayList<>();
        for (Store.Item r : present(s, b.objectId)) {
            java.util.Map<String, Object> e = Call.entry(r, null);
            e.put("is_myself", isMine(s, r));
            out.add(e);
        }
        return out;
    }

    /**
     * Adds the caller's roster to the meet, the caller a member of its board. A guest (no one
     * signed in) becomes a user of its own, under the name given, as the server knows it from then on.
     */
    private static Store.Item enter(Call c, Store.Item b, boolean host) {
        String me = c.s.userId();
        if (me == null) {
            Store.Item guest = c.st.create(Store.newId("U"), "", "user", null);
            guest.props.put("first_name", c.str("name"));
            me = c.s.guestUser = guest.objectId;
        }
        if (s(c).views.memberOf(b.objectId, me) == null || s(c).views.memberOf(b.objectId, me).num("status") != Views.JOINED) {
            BoardHandlers.addMember(c.s, b.objectId, me, Views.JOINED, host ? Views.OWNER : Views.EDITOR);
        }
        Store.Item r = null;
        for (Store.Item old : c.st.list(b.objectId, "rosters", null)) {
            r = me != null && me.equals(old.str("user_id")) ? old : r;
        }
        // the entry made when the user was invited gives way: joining adds the user's roster
        if (r != null && r.props.get("ssrc") == null) {
            c.st.delete(r);
            r = null;
        }
        if (r == null) {
            r = c.st.add(b.objectId, "rosters", null, "RO");
            r.props.put("user_id", me);
            r.props.put("participant_number", (long) c.st.list(b.objectId, "rosters", null).size());
            // the SSRC the audio conference gives this roster's stream
            r.props.put("ssrc", (long) (r.itemId.hashCode() & 0x7fffffff));
            r.refObject = me;
        }
        c.st.put(r, "has_left", null);
        c.st.put(r, "isonline", true);
        c.st.put(r, "invite_response", 2);
        c.st.put(r, "is_host", host || r.flag("is_host"));
        c.st.put(r, "is_presenter", host || r.flag("is_presenter"));
        if (c.has("name")) {
            c.st.put(r, "name", c.str("name"));
        }
        return r;
    }

    private static Server s(Call c) {
        return c.s;
    }

    private static void start(Call c, Store.Item b) {
        c.st.put(b, "is_meet", true);
        c.st.put(b, "is_meet_started", true);
        c.st.put(b, "is_meet_ended", false);
        c.st.put(b, "meet_start_time", c.st.now());
        if (b.str("meet_session_key") == null) {
            c.st.put(b, "meet_session_key", newMeetKey(c.s));
        }
        String host = InetAddress.getLoopbackAddress().getHostName();
        c.st.put(b, "audio_conf_id", b.str("meet_session_key"));
        c.st.put(b, "audio_conf_token", Long.toHexString(RANDOM.nextLong()));
        c.st.put(b, "audio_conf_server_name", host);
        c.st.put(b, "audio_conf_address", host);
        c.st.put(b, "audio_conf_server_url", "https://" + host + "/audio");
        c.st.put(b, "audio_edge_servers", "[]");
        // no dial-in numbers: telephony is part of the media service, which is off
        c.st.put(b, "telephone_numbers", "[]");
    }

    private static void end(Server s, Store.Item b) {
        s.st.put(b, "is_meet_ended", true);
        s.st.put(b, "is_meet_started", false);
        s.st.put(b, "meet_end_time", s.st.now());
        for (String k : new String[]{"audio_conf_id", "audio_conf_token", "audio_conf_server_name",
                "audio_conf_address", "audio_conf_server_url", "audio_edge_servers"}) {
            s.st.put(b, k, null);
        }
        for (Store.Item r : present(s, b.objectId)) {
            leave(s, r);
        }
        BoardHandlers.boardEvent(s, b.objectId, "MEET_ENDED");
    }

    /** The addressed meet, started and with the signed-in user in it. */
    private static Store.Item live(Call c) {
        Store.Item b = c.board();
        if (!b.flag("is_meet_started") || myRoster(c.s, b.objectId) == null) {
            c.fail(409, "not in a started meet");
        }
        return b;
    }

    private static void requireHost(Call c, Store.Item b) {
        if (!myRoster(c.s, b.objectId).flag("is_host")) {
            c.fail(403, "only the host can do this");
        }
    }

    /** Moves a roster flag (host, presenter) to the given rosters. */
    private static void moveFlag(Call c, Store.Item b, String flag) {
        List<String> to = c.strs("roster_ids");
        if (to.isEmpty()) {
            c.fail(400, "missing parameter roster_ids");
        }
        for (String id : to) {
            c.itemIn(b.objectId, id);
        }
        for (Store.Item r : c.st.list(b.objectId, "rosters", null)) {
            if (r.flag(flag) != to.contains(r.itemId)) {
                c.st.put(r, flag, to.contains(r.itemId));
            }
        }
    }

    private static void session(final Server s) {
        s.on("START_MEET", c -> {
            c.me();
            Store.Item b;
            if (c.has("board_id")) {
                b = c.board(c.str("board_id"));
            } else {
                b = BoardHandlers.createBoard(c, c.str("topic") != null ? c.str("topic") : "", false);
                b.props.put("meet_topic", b.str("name"));
                b.props.put("is_flexible", true);
                b.props.put("scheduled_start_time", s.st.now());
                if (c.has("original_board_id")) {
                    b.props.put("meet_original_board_id", c.str("original_board_id"));
                }
            }
            if (b.flag("is_meet_started")) {
                c.fail(409, "the meet has already started");
            }
            start(c, b);
            s.st.put(b, "auto_recording", c.bool("auto_recording"));
            s.st.put(b, "call_mode", c.raw("call_mode"));
            enter(c, b, true);
            c.ok(Call.data("board_id", b.objectId, "meet_session_key", b.str("meet_session_key"),
                    "rosters", rosters(s, b)));
        });
        s.on("JOIN_MEET", c -> {
            // a guest (not signed in) joins a started meet by its key, under the name given
            Store.Item b = meetByKey(s, c.need("meet_key"));
            if (b == null) {
                c.fail(404, "no meet with this key");
            }
            if (b.flag("is_meet_ended")) {
                c.fail(410, "the meet has ended");
            }
            boolean member = s.views.memberOf(b.objectId, s.userId()) != null;
            if (b.flag("is_locked") && !member) {
                c.fail(403, "the meet is locked");
            }
            boolean host = false;
            if (!b.flag("is_meet_started")) {
                if (s.userId() == null || !b.flag("is_flexible") && !s.userId().equals(b.str("owner_user"))) {
                    c.fail(409, "the meet has not started");
                }
                start(c, b);
                host = true;
            }
            enter(c, b, host);
            c.ok(Call.data("board_id", b.objectId, "meet_session_key", b.str("meet_session_key"),
                    "rosters", rosters(s, b)));
        });
        s.on("LEAVE_MEET", c -> {
            Store.Item b = live(c);
            Store.Item r = myRoster(s, b.objectId);
            boolean wasHost = r.flag("is_host");
            leave(s, r);
            List<Store.Item> left = present(s, b.objectId);
            if (left.isEmpty()) {
                end(s, b);
            } else if (wasHost) {
                s.st.put(left.get(0), "is_host", true);
                BoardHandlers.boardEvent(s, b.objectId, "MEET_HOST_CHANGED");
            }
        });
        s.on("END_MEET", c -> {
            Store.Item b = live(c);
            requireHost(c, b);
            end(s, b);
        });
        Server.Handler lock = c -> {
            Store.Item b = live(c);
            requireHost(c, b);
            boolean on = "LOCK_MEET".equals(c.req.getType())
                    || "SET_MEET_LOCK_STATUS".equals(c.req.getType()) && c.num("status") != 0;
            s.st.put(b, "is_locked", on);
            BoardHandlers.boardEvent(s, b.objectId, "MEET_LOCK_STATUS_CHANGED");
        };
        for (String t : new String[]{"LOCK_MEET", "UNLOCK_MEET", "SET_MEET_LOCK_STATUS"}) {
            s.on(t, lock);
        }
        s.on("MEET_RAISE_HAND", c -> {
            Store.Item b = live(c);
            Store.Item r = myRoster(s, b.objectId);
            s.st.put(r, "is_hand_raised", !r.flag("is_hand_raised"));
        });
        s.on("SET_MEET_HOST", c -> {
            Store.Item b = live(c);
            requireHost(c, b);
            moveFlag(c, b, "is_host");
            BoardHandlers.boardEvent(s, b.objectId, "MEET_HOST_CHANGED");
        });
        s.on("SET_MEET_PRESENTER", c -> {
            Store.Item b = live(c);
            Store.Item me = myRoster(s, b.objectId);
            boolean self = c.strs("roster_ids").size() == 1 && c.strs("roster_ids").contains(me.itemId);
            if (!me.flag("is_host") && !(self && c.bool("grab_inflight"))) {
                c.fail(403, "only the host can choose the presenter");
            }
            moveFlag(c, b, "is_presenter");
            BoardHandlers.boardEvent(s, b.objectId, "MEET_PRESENTER_CHANGED");
        });
        s.on("UPDATE_MEET_ROSTER", c -> {
            live(c);
            s.st.touch(c.item("rosters"));
        });
        Server.Handler sharing = c -> {
            Store.Item b = live(c);
            if (!myRoster(s, b.objectId).flag("is_presenter")) {
                c.fail(403, "only the presenter can share");
            }
            String type = c.req.getType();
            boolean stop = "STOP_PAGE_SHARING".equals(type)
                    || "SET_DESKTOP_SHARE_STATUS".equals(type) && c.num("status") == 0;
            if (c.has("page_id")) {
                s.st.put(b, "sharing_page", c.itemIn(b.objectId, c.str("page_id")).itemId);
            }
            s.st.put(b, "is_page_sharing", !stop);
            BoardHandlers.boardEvent(s, b.objectId, stop ? "MEET_PAGE_SHARING_STOPPED" : "MEET_PAGE_SHARING_SWITCHED",
                    "page_id", b.str("sharing_page"));
        };
        for (String t : new String[]{"START_PAGE_SHARING", "STOP_PAGE_SHARING", "SWITCH_PAGE_SHARING",
                "SET_DESKTOP_SHARE_STATUS"}) {
            s.on(t, sharing);
        }
        s.on("SET_MEET_ROSTER_PERMISSION", c -> {
            Store.Item b = live(c);
            requireHost(c, b);
            Store.Item r = c.item("rosters");
            s.st.put(r, "has_permission", !r.flag("has_permission"));
        });
        // Sharing content in a meet: the content becomes a file of the meet board (with its
        // pages), and its first page is shared.
        Server.Handler share = c -> {
            Store.Item b = live(c);
            if (!myRoster(s, b.objectId).flag("is_presenter")) {
                c.fail(403, "only the presenter can share");
            }
            String type = c.req.getType();
            List<Store.Item> files = new ArrayList<>();
            if ("MEET_SHARE_BINDER_FILES".equals(type)) {
                String from = c.need("binder_id");
                c.board(from);
                for (String id : c.strs("file_ids")) {
                    files.add(ContentHandlers.copyFile(c, c.itemIn(from, id), b.objectId, null));
                }
            } else if ("MEET_SHARE_EXISTING_FILES".equals(type)) {
                files.addAll(s.st.list(b.objectId, "files", null));
            } else if ("MEET_SHARE_AGENT_FILE".equals(type)) {
                Store.Item entry = c.itemIn(c.need("agent_id"), c.need("entry_id"));
                files.add(ContentHandlers.createFile(c, b.objectId, null, "", entry.str("name"), entry.str("path")));
            } else {
                String name = c.str("name") != null ? c.str("name") : c.str("url");
                files.add(ContentHandlers.createFile(c, b.objectId, null, "", name, c.str("path")));
            }
            String page = null;
            for (Store.Item f : files) {
                List<Store.Item> pages = s.st.list(b.objectId, "pages", f.itemId);
                page = page == null && !pages.isEmpty() ? pages.get(0).itemId : page;
            }
            if (page == null) {
                c.fail(404, "nothing to share");
            }
            s.st.put(b, "sharing_page", page);
            s.st.put(b, "is_page_sharing", true);
            BoardHandlers.boardEvent(s, b.objectId, "MEET_PAGE_SHARING_SWITCHED", "page_id", page);
            c.ok(Call.data("page_id", page));
        };
        for (String t : new String[]{"MEET_SHARE_AGENT_FILE", "MEET_SHARE_BINDER_FILES", "MEET_SHARE_EXISTING_FILES",
                "MEET_SHARE_FILE", "MEET_SHARE_LOCATION", "MEET_SHARE_URL", "MEET_SHARE_VIDEO", "MEET_SHARE_WEB_NOTE",
                "MEET_SHARE_WHITEBOARD"}) {
            s.on(t, share);
        }
    }

    static Store.Item personalRoom(Server s, String userId) {
        Object id = s.st.read(userId, "", "personal_room");
        Store.Item room = id == null ? null : s.st.get(String.valueOf(id), "");
        return room != null && room.flag("is_personal_room") ? room : null;
    }
}

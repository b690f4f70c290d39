// Stand-in for the maker's client SDK and its server (which cannot be had): accounts, sign-up and
// sign-in, the user's profile and settings, organisations, contacts, properties and tokens.
package com.belrazo.isdk.server;

import com.belrazo.isdk.protocol.ApiResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

final class AccountHandlers {
    private static final int MIN_PASSWORD = 8;
    /**
     * The rights a new org gives its boards' members, as bits: 2 send, 3 add files, 4 delete what
     * others posted, 5 reply, 6 annotate, 7 sign, 8 invite, 9 manage, 10 copy, 11 share files,
     * 12 download, 13 interact. Owners have them all, editors all but deleting what others
     * posted, viewers download and interact.
     */
    private static final long OWNER_RIGHTS = ((1L << 14) - 1) & ~3L;
    private static final long EDITOR_RIGHTS = OWNER_RIGHTS & ~(1L << 4);
    private static final long VIEWER_RIGHTS = 1L << 12 | 1L << 13;
    private static final Random RANDOM = new Random();

    private AccountHandlers() {
    }

    /** The user of an e-mail address; invitees get an account without a password until sign-up. */
    static Store.Item userFor(Server s, String email, boolean create) {
        String key = email == null ? null : email.trim().toLowerCase(Locale.US);
        if (key == null || key.isEmpty()) {
            return null;
        }
        String id = s.userByEmail.get(key);
        if (id == null && create) {
            Store.Item u = s.st.create(Store.newId("U"), "", "user", null);
            u.props.put("email", key);
            u.props.put("type", 0);
            s.userByEmail.put(key, u.objectId);
            return u;
        }
        return id == null ? null : s.st.get(id, "");
    }

    private static String checkPassword(String pass) {
        if (pass == null || pass.length() < MIN_PASSWORD) {
            return "password must have at least " + MIN_PASSWORD + " characters";
        }
        for (char ch : pass.toCharArray()) {
            if (Character.isDigit(ch)) {
                return null;
            }
        }
        return "password must contain a digit";
    }

    private static void signIn(Call c, String userId) {
        Store.Item u = c.st.get(userId, "");
        String token = u.str("current_user_token");
        if (token == null) {
            token = Store.newId("T") + Long.toHexString(RANDOM.nextLong());
            u.props.put("current_user_token", token);
            c.s.userByToken.put(token, userId);
        }
        c.s.startSession(userId);
        c.ok();
    }

    static void register(final Server s) {
        s.on("GET_PASSWORD_RULE", c -> c.ok(Call.data("rule", Call.data("character", MIN_PASSWORD, "digit", 1))));
        s.on("LOOKUP_EMAIL_REGISTER_STATUS", c -> {
            Store.Item u = userFor(s, c.need("email"), false);
            // 0: unknown, 10: invited (no password yet), 20: registered
            c.ok(Call.data("register_status", u == null ? 0 : s.passwordByUser.containsKey(u.objectId) ? 20 : 10));
        });
        s.on("VERIFY_EMAIL", c -> {
            String email = c.need("email").toLowerCase(Locale.US);
            // The mail service is off: the code is kept for VERIFY_EMAIL_CODE and REGISTER only.
            s.codeByEmail.put(email, String.format(Locale.US, "%06d", RANDOM.nextInt(1000000)));
            c.ok();
        });
        s.on("VERIFY_EMAIL_CODE", c -> {
            String code = s.codeByEmail.get(c.need("email").toLowerCase(Locale.US));
            if (code == null || !code.equals(c.str("verification_code"))) {
                c.fail(400, "invalid verification code");
            }
            c.ok();
        });
        s.on("REGISTER", c -> {
            String email = c.need("email");
            Store.Item u = userFor(s, email, false);
            if (u != null && s.passwordByUser.containsKey(u.objectId)) {
                c.fail(409, "email already registered");
            }
            String problem = checkPassword(c.str("passcode"));
            if (problem != null) {
                c.fail(400, problem);
            }
            if (c.has("verification_code")) {
                String code = s.codeByEmail.get(email.toLowerCase(Locale.US));
                if (code == null || !code.equals(c.str("verification_code"))) {
                    c.fail(400, "invalid verification code");
                }
            }
            u = userFor(s, email, true);
            s.st.put(u, "first_name", c.str("first_name"));
            s.st.put(u, "last_name", c.str("last_name"));
            s.st.put(u, "timezone", c.str("timezone"));
            s.st.put(u, "is_email_verified", c.has("verification_code"));
            s.passwordByUser.put(u.objectId, c.str("passcode"));
            // A new account is signed in at once: the app opens the timeline after sign-up.
            signIn(c, u.objectId);
        });
        s.on("LOGIN", c -> {
            String type = c.str("type");
            String userId = null;
            if ("email".equals(type)) {
                Store.Item u = userFor(s, c.str("email"), false);
                String pass = u == null ? null : s.passwordByUser.get(u.objectId);
                userId = pass != null && pass.equals(c.str("password")) ? u.objectId : null;
            } else if ("token".equals(type)) {
                userId = c.str("token") == null ? null : s.userByToken.get(c.str("token"));
            } else if ("user_id".equals(type)) {
                String byToken = c.str("token") == null ? null : s.userByToken.get(c.str("token"));
                userId = byToken != null && byToken.equals(c.str("user_id")) ? byToken : null;
            }
            // Client-credential sign-in needs a registered client, and none is: it is refused.
            if (userId == null) {
                c.fail(401, "invalid credentials");
            }
            signIn(c, userId);
        });
        Server.Handler logout = c -> {
            c.ok();
            s.endSession();
        };
        s.on("LOGOUT", logout);
        s.on("LOGOUT_WITH_NOFITICATION", logout);
        s.on("CHANGE_PASSWORD", c -> {
            String me = c.me();
            if (!String.valueOf(s.passwordByUser.get(me)).equals(c.str("old_password"))) {
                c.fail(400, "wrong password");
            }
            String problem = checkPassword(c.str("new_password"));
            if (problem != null) {
                c.fail(400, problem);
            }
            s.passwordByUser.put(me, c.str("new_password"));
        });
        s.on("RESEND_VERIFY_EMAIL", c -> c.me());
        s.on("UPDATE_ME", c -> {
            Store.Item u = c.st.get(c.me(), "");
            for (Map.Entry<String, Object> e : c.req.getParams().entrySet()) {
                s.st.put(u, e.getKey(), e.getValue());
            }
            userEvent(s, "USER_LOCAL_UPDATED");
        });
        s.on("UPDATE_ME_EMAIL", c -> {
            Store.Item u = c.st.get(c.me(), "");
            String email = c.need("email").toLowerCase(Locale.US);
            if (s.userByEmail.containsKey(email)) {
                c.fail(409, "email already in use");
            }
            s.userByEmail.remove(u.str("email"));
            s.userByEmail.put(email, u.objectId);
            s.st.put(u, "email", email);
            s.st.put(u, "is_email_verified", false);
            userEvent(s, "USER_LOCAL_UPDATED");
        });
        profileResource(s, "UPDATE_ME_UPDATE_THUMBNAIL", "UPDATE_ME_CLEAR_THUMBNAIL", "picture",
                "thumbnail_path", "picture2x", "thumbnail2x_path", "picture4x", "thumbnail4x_path");
        profileResource(s, "UPDATE_ME_UPDATE_INITIALS", "UPDATE_ME_CLEAR_INITIALS", "initials", "initials");
        profileResource(s, "UPDATE_ME_UPDATE_SIGNATURE", "UPDATE_ME_CLEAR_SIGNATURE", "signature", "signature");
        s.on("USER_DELETE_SINGATURE", s.handler("UPDATE_ME_CLEAR_SIGNATURE"));
        s.on("USER_CREATE_TAG", c -> {
            String me = c.me();
            for (Map<String, Object> tag : c.maps("tags")) {
                setTag(s, me, String.valueOf(tag.get("key")), tag.get("value"));
            }
        });
        s.on("USER_UPDATE_TAG", c -> setTag(s, c.me(), c.need("key"), c.raw("value")));
        // Mail goes through a service that is off: the message is kept, nothing is sent.
        Server.Handler mail = c -> {
            Store.Item m = s.st.add(c.me(), "outbox", null, "M");
            m.props.putAll(c.req.getParams());
            m.props.put("type", c.req.getType());
        };
        s.on("USER_SEND_FEEDBACK", mail);
        s.on("USER_SEND_ABOUT_BUSINESS_PRO_EMAIL", mail);
        s.on("SUBSCRIBE_USER", c -> c.events(c.me(), "", ApiResponse.ResponseCode.SUCCESS, null));
        s.on("UNSUBSCRIBE_USER", c -> s.unsubscribeObject(c.me(), Server.EventSub.class, ""));
        s.on("SUBSCRIBE_USER_AUDIT_LOG", c -> {
            c.me();
            c.list(c.me(), "audit_log", false, () -> s.st.list(s.userId(), "audit_log", null));
        });
        s.on("UNSUBSCRIBE_USER_AUDIT_LOG", c -> s.unsubscribeObject(c.me(), Server.ListSub.class, null));
        s.on("READ_APP_RESOURCE", c -> c.fail(404, "resource service unavailable"));
        s.on("GET_PLAN_PACK_INFO", c -> {
            c.me();
            c.ok(Call.data("plan_pack_info", "{\"plan_code\":\"free\"}"));
        });
        s.on("RETRIEVE_PROPERTY", c -> {
            Map<String, Object> props = Call.data();
            for (String name : c.strs("properties")) {
                Object v = s.st.read(c.obj(), c.item() == null ? "" : c.item(), name);
                if (v instanceof String && s.st.read(c.obj(), c.item() == null ? "" : c.item(), name + "_path") != null) {
                    v = s.st.read(c.obj(), c.item() == null ? "" : c.item(), name + "_path");
                }
                if (v == null) {
                    c.fail(404, "no property " + name);
                }
                props.put(name, v);
            }
            c.ok(Call.data("properties", props));
        });
        s.on("GET_RESOURCE_PATH", c -> {
            Object v = s.st.read(c.obj(), c.item() == null ? "" : c.item(), c.need("resource_name"));
            if (v == null) {
                c.fail(404, "no resource " + c.str("resource_name"));
            }
            c.ok(Call.data("properties", Call.data("resource_path", v)));
        });
        categories(s);
        callLogs(s);
        organisations(s);
        tokens(s);
    }

    /** The user's call history, and the desktop agents (none run here) whose files can be imported. */
    private static void callLogs(final Server s) {
        s.onList("call_logs", c -> c.list(c.me(), "call_logs", false, () -> s.st.list(s.userId(), "call_logs", null)));
        s.on("USER_CREATE_CALL_LOG", c -> {
            Store.Item log = s.st.add(c.me(), "call_logs", null, "CG");
            for (Map.Entry<String, Object> e : c.req.getParams().entrySet()) {
                log.props.put(e.getKey(), Call.plain(e.getValue()));
            }
            log.props.put("start_time", s.st.now());
            // the log keeps the call's type and id under the names the app reads
            log.props.put("type", log.props.get("call_type"));
            log.props.put("call_id", log.itemId);
            c.ok(Call.data("id", log.itemId));
        });
        s.on("USER_UPDATE_CALL_LOG", c -> {
            Store.Item log = c.itemIn(c.me(), c.need("call_log_id"));
            for (Map.Entry<String, Object> e : c.req.getParams().entrySet()) {
                if (!"call_log_id".equals(e.getKey())) {
                    s.st.put(log, e.getKey(), Call.plain(e.getValue()));
                }
            }
        });
        s.on("USER_DELETE_CALL_LOG", c -> s.st.delete(c.itemIn(c.me(), c.need("call_log_id"))));
        s.onList("agents", c -> c.list(c.me(), "agents", false, () -> s.st.list(s.userId(), "agents", null)));
        s.on("IMPORT_DESKTOP_FILE", c -> {
            String me = c.me();
            Store.Item agent = c.itemIn(me, c.need("agent_id"));
            if (!agent.flag("is_online")) {
                c.fail(503, "the desktop agent is offline");
            }
            Store.Item entry = c.itemIn(agent.itemId, c.need("entry_id"));
            String board = c.need("board_id");
            c.board(board);
            Store.Item f = ContentHandlers.createFile(c, board, null, "", entry.str("name"), entry.str("path"));
            c.progress(Call.data("bytes", f.num("size"), "total_bytes", f.num("size")));
            c.ok(Call.data("file_id", f.itemId));
        });
    }

    /** The user's own board categories; a user board names its category in "category". */
    private static void categories(final Server s) {
        s.onList("categories", c -> c.list(c.me(), "categories", false, () -> s.st.list(s.userId(), "categories", null)));
        s.on("USER_CREATE_CATEGORY", c -> {
            String name = c.need("name");
            for (Store.Item x : s.st.list(c.me(), "categories", null)) {
                if (name.equals(x.str("name"))) {
                    c.fail(409, "category exists: " + name);
                }
            }
            Store.Item cat = s.st.add(c.me(), "categories", null, "CA");
            cat.props.put("name", name);
            // a category the user makes: not the default (0), meet (20) or shared (30) one
            cat.props.put("category_type", 10);
            c.ok(Call.data("id", cat.itemId));
        });
        s.on("USER_UPDATE_CATEGORY", c ->
                s.st.put(c.itemIn(c.me(), c.need("category_id")), "name", c.need("name")));
        s.on("USER_DELETE_CATEGORY", c -> {
            Store.Item cat = c.itemIn(c.me(), c.need("category_id"));
            for (Store.Item ub : s.st.list(c.me(), "boards", null)) {
                if (cat.itemId.equals(ub.str("category"))) {
                    s.st.put(ub, "category", null);
                }
            }
            s.st.delete(cat);
        });
        s.on("USER_ASSIGN_CATEGORY", c -> {
            Store.Item ub = c.itemIn(c.me(), c.need("userboard_id"));
            String cat = c.has("category_id") ? c.itemIn(c.me(), c.str("category_id")).itemId : null;
            s.st.put(ub, "category", cat);
        });
    }

    static void userEvent(Server s, String name) {
        s.st.emit(s.userId(), "", Call.data("name", name));
    }

    private static void setTag(Server s, String userId, String key, Object value) {
        for (Store.Item t : s.st.list(userId, "tags", null)) {
            if (key.equals(t.str("key"))) {
                s.st.put(t, "value", value);
                return;
            }
        }
        Store.Item t = s.st.add(userId, "tags", null, "G");
        t.props.put("key", key);
        t.props.put("value", value);
    }

    /** A set request copies params to properties (param→property pairs); the clear one drops them. */
    private static void profileResource(final Server s, String set, String clear, final String flag,
                                        final String... pairs) {
        s.on(set, c -> {
            Store.Item u = c.st.get(c.me(), "");
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                Object v = c.raw(pairs[i + 1]);
                s.st.put(u, pairs[i], v);
                s.st.put(u, pairs[i] + "_path", v);
            }
            if (pairs.length == 1) {
                s.st.put(u, pairs[0], c.raw(pairs[0]));
            }
            s.st.put(u, "has_" + flag, true);
            userEvent(s, "USER_LOCAL_UPDATED");
        });
        s.on(clear, c -> {
            Store.Item u = c.st.get(c.me(), "");
            for (int i = 0; i < pairs.length; i += 2) {
                s.st.put(u, pairs[i], null);
                s.st.put(u, pairs[i] + "_path", null);
            }
            s.st.put(u, "has_" + flag, false);
            userEvent(s, "USER_LOCAL_UPDATED");
        });
    }

    private static void organisations(final Server s) {
        s.on("CREATE_GROUP", c -> {
            String me = c.me();
            Store.Item org = s.st.create(Store.newId("O"), "", "org", null);
            org.props.put("name", c.need("name"));
            org.props.put("plan_code", c.str("plan_code"));
            org.props.put("board_owner_privileges", OWNER_RIGHTS);
            org.props.put("board_editor_privileges", EDITOR_RIGHTS);
            org.props.put("board_viewer_privileges", VIEWER_RIGHTS);
            joinOrg(s, org.objectId, me, true);
            c.ok(Call.data("id", org.objectId));
        });
        s.on("GROUP_ADD_MEMBER", c -> {
            String me = c.me();
            Store.Item org = c.itemIn(c.obj(), "");
            List<String> users = new ArrayList<>(c.strs("user_ids"));
            for (String email : c.strs("emails")) {
                users.add(userFor(s, email, true).objectId);
            }
            for (String u : users) {
                Store.Item gu = orgMember(s, org.objectId, u);
                if (gu == null) {
                    gu = s.st.add(org.objectId, "group_users", null, "GU");
                    gu.props.put("user_id", u);
                    gu.props.put("status", Views.INVITED);
                    gu.props.put("invited_by", me);
                    gu.refObject = u;
                }
                if (gu.num("status") == Views.INVITED) {
                    // The invitation mail (the mail service is off: it is kept in the outbox).
                    Store.Item t = newToken(s, "group_id", org.objectId, "group_user_id", gu.itemId, "kind", "org_invitation");
                    Store.Item mail = s.st.add(me, "outbox", null, "M");
                    mail.props.put("emails", Call.one(s.st.read(u, "", "email")));
                    mail.props.put("link", "belrazo://invitation?action=joinOrg&token=" + t.itemId);
                }
            }
        });
        Server.Handler answer = c -> {
            String me = c.me();
            String orgId = c.str("id") != null ? c.str("id") : c.obj();
            Store.Item gu = orgMember(s, orgId, me);
            if (gu == null) {
                c.fail(404, "no invitation");
            }
            if ("GROUP_ACCEPT".equals(c.req.getType())) {
                joinOrg(s, orgId, me, false);
            } else {
                s.st.delete(gu);
            }
        };
        s.on("GROUP_ACCEPT", answer);
        s.on("GROUP_DECLINE", answer);
        s.on("UPDATE_GROUP_MEMBER_ALIAS", c -> {
            Store.Item u = c.st.get(c.me(), "");
            s.st.put(u, "org_member_alias", c.need("alias"));
        });
        s.on("GET_ORG_GROUP_CAP", c -> {
            String orgId = c.str("group_id");
            Store.Item org = orgId == null ? null : s.st.get(orgId, "");
            Map<String, Object> cap = Call.data("has_sip", false, "has_branding", org != null,
                    "hide_belrazo_logo", false, "is_board_delegate_option_enabled", true,
                    "has_board_owner_delegate", true,
                    "board_owner_privileges", org == null ? 0 : org.num("board_owner_privileges"),
                    "board_editor_privileges", org == null ? 0 : org.num("board_editor_privileges"),
                    "board_viewer_privileges", org == null ? 0 : org.num("board_viewer_privileges"));
            c.ok(Call.data("group_cap", cap, "tags", new ArrayList<>()));
        });
        s.onList("teams", c -> c.list(c.me(), "teams", false, () -> s.st.list(s.userId(), "teams", null)));
        s.onList("group_users", c -> c.list(c.obj(), "group_users", false, () -> s.st.list(c.obj(), "group_users", null)));
        s.onList("group_bot_users", c -> c.list(c.obj(), "group_bot_users", false,
                () -> s.st.list(c.obj(), "group_bot_users", null)));
        s.onList("org_units", c -> c.list(c.obj(), "org_units", false,
                () -> s.st.list(c.obj(), "org_units", c.item())));
        s.on("SEARCH_ORG_MEMBER", c -> {
            String kw = lower(c.str("keyword"));
            // within a team of the org (a unit of its directory), only the team's members
            Store.Item unit = c.item() == null || c.item().isEmpty() ? null : c.item("org_units");
            List<Store.Item> found = new ArrayList<>();
            for (Store.Item gu : s.st.list(c.obj(), "group_users", null)) {
                Store.Item u = s.st.get(gu.str("user_id"), "");
                if (u != null && (unit == null || ((List<?>) unit.props.get("user_ids")).contains(u.objectId))
                        && (kw.isEmpty() || lower(Views.fullName(u)).contains(kw)
                        || lower(u.str("email")).contains(kw))) {
                    found.add(gu);
                }
            }
            int start = (int) c.num("start");
            int limit = c.has("limit") ? (int) c.num("limit") : found.size();
            found = found.subList(Math.min(start, found.size()), Math.min(found.size(), start + limit));
            c.ok(Call.data("group_users", Call.entries(found)));
        });
        s.on("SEARCH_ORG_UNIT", c -> {
            String kw = lower(c.str("keyword"));
            List<Store.Item> found = new ArrayList<>();
            for (Store.Item u : s.st.list(c.obj(), "org_units", null)) {
                if (lower(u.str("name")).contains(kw)) {
                    found.add(u);
                }
            }
            c.ok(Call.data("org_units", Call.entries(found)));
        });
        s.on("DELETE_CONTACT", c -> s.st.delete(c.itemIn(c.me(), c.need("contact_id"))));
        s.on("RETRIEVE_SHARED_BOARDS", c -> {
            String me = c.me();
            String other = c.need("user_id");
            List<Store.Item> shared = new ArrayList<>();
            for (Store.Item ub : s.st.list(me, "boards", null)) {
                if (s.views.memberOf(ub.str("board_id"), other) != null) {
                    shared.add(ub);
                }
            }
            c.ok(Call.data("boards", Call.entries(shared)));
        });
    }

    static Store.Item orgMember(Server s, String orgId, String userId) {
        for (Store.Item gu : s.st.list(orgId, "group_users", null)) {
            if (userId.equals(gu.str("user_id"))) {
                return gu;
            }
        }
        return null;
    }

    /**
     * A phone call from a number reaches the user through the org's PBX: it is logged in the
     * user's call_logs as an incoming phone call (type 20, category 20) that has just begun
     * (status 100), for the app to ring.
     */
    static Store.Item callIn(Server s, String userId, String sipAddress, String firstName) {
        if (s.st.get(userId, "") == null) {
            throw new IllegalArgumentException("no user " + userId);
        }
        Store.Item log = s.st.add(userId, "call_logs", null, "CG");
        log.props.put("type", 20);
        log.props.put("category", 20);
        log.props.put("status", 100);
        log.props.put("call_id", log.itemId);
        log.props.put("peer_sip_address", sipAddress);
        log.props.put("peer_first_name", firstName);
        log.props.put("start_time", s.st.now());
        return log;
    }

    /** A team of the org: a unit of its directory (org_units) that lists some of its members. */
    static String addOrgTeam(Server s, String orgId, String name, List<String> userIds) {
        if (s.st.get(orgId, "") == null) {
            throw new IllegalArgumentException("no org " + orgId);
        }
        for (String u : userIds) {
            if (orgMember(s, orgId, u) == null) {
                throw new IllegalArgumentException("not in the org: " + u);
            }
        }
        Store.Item unit = s.st.add(orgId, "org_units", null, "OU");
        unit.props.put("name", name);
        unit.props.put("user_ids", new ArrayList<Object>(userIds));
        return unit.itemId;
    }

    /** A bot of the org: a user of type 100 (no sign-in) listed in the org's group_bot_users. */
    static String addOrgBot(Server s, String orgId, String name) {
        if (s.st.get(orgId, "") == null) {
            throw new IllegalArgumentException("no org " + orgId);
        }
        Store.Item bot = s.st.create(Store.newId("U"), "", "user", null);
        bot.props.put("first_name", name);
        bot.props.put("type", 100);
        bot.props.put("org_id", orgId);
        bot.props.put("group_id", orgId);
        Store.Item gb = s.st.add(orgId, "group_bot_users", null, "GB");
        gb.props.put("user_id", bot.objectId);
        gb.refObject = bot.objectId;
        return bot.objectId;
    }

    private static void joinOrg(Server s, String orgId, String userId, boolean owner) {
        Store.Item gu = orgMember(s, orgId, userId);
        if (gu == null) {
            gu = s.st.add(orgId, "group_users", null, "GU");
            gu.props.put("user_id", userId);
            gu.refObject = userId;
        }
        s.st.put(gu, "status", Views.ORG_JOINED);
        s.st.put(gu, "is_owner", owner);
        Store.Item u = s.st.get(userId, "");
        s.st.put(u, "org_id", orgId);
        s.st.put(u, "group_id", orgId);
        s.st.put(u, "org_name", s.st.read(orgId, "", "name"));
        s.st.put(u, "group_name", s.st.read(orgId, "", "name"));
        s.st.put(u, "is_org_owner", owner);
        if (s.st.get(userId, orgId) == null) {
            Store.Item team = s.st.create(userId, orgId, "teams", null);
            team.refObject = orgId;
        }
        s.st.emit(userId, "", Call.data("name", "ORG_UPTODATE"));
    }

    /** Tokens handed out for boards and files (invitations, public links) and what they open. */
    private static void tokens(final Server s) {
        s.on("decode_invitation_token", c -> {
            Store.Item t = token(c, c.need("token"));
            c.ok(Call.data("decoded_data", Call.data("boardid", t.str("board_id"), "email", t.str("email"),
                    "type", t.str("kind"))));
        });
        s.on("QUERY_INVITE_INFO_BY_TOKEN", c -> {
            Store.Item t = token(c, c.need("token"));
            c.ok(Call.data("board_id", t.str("board_id"), "board_name", s.st.read(t.str("board_id"), "", "name"),
                    "inviter", t.str("inviter")));
        });
        s.on("ANONYMOUS_QUERY_GROUP_BY_TOKEN", c -> {
            Store.Item t = token(c, c.need("token"));
            c.ok(Call.data("group_id", t.str("group_id"), "group_user_id", t.str("group_user_id"),
                    "name", s.st.read(String.valueOf(t.str("group_id")), "", "name")));
        });
        s.on("READ_BOARD_BY_ACCESS_TOKEN", c -> {
            Store.Item t = token(c, c.need("access_token"));
            // A shared link is viewed in the board it was made in: that board is both the one the
            // link was made from (original) and the one its files are read through (access).
            c.ok(Call.data("original_board_id", t.str("board_id"), "access_board_id", t.str("board_id"),
                    "name", s.st.read(t.str("board_id"), "", "name")));
        });
        s.on("ANONYMOUS_QUERY_IS_SIGNATURE", c -> {
            String boardId = c.need("access_board_id");
            boolean sig = false;
            for (Store.Item f : s.st.list(boardId, "signatures", null)) {
                sig |= String.valueOf(f.seq).equals(c.str("sequence"));
            }
            c.ok(Call.data("is_signature", sig));
        });
        s.on("QUERY_ANONYMOUS_ACTOR", c -> {
            Store.Item m = s.views.memberOf(c.need("access_board_id"), c.me());
            if (m == null) {
                c.fail(404, "not a member");
            }
            c.ok(Call.data("actor_id", m.itemId));
        });
        s.on("QUERY_ANONYMOUS_FILE", c -> {
            for (Store.Item f : s.st.list(c.need("board_id"), "files", null)) {
                if (String.valueOf(f.seq).equals(c.str("file_sequence"))) {
                    c.ok(Call.data("file_id", f.itemId));
                    return;
                }
            }
            c.fail(404, "file not found");
        });
        s.on("COPY_FILE_FROM_BOARD", c -> {
            c.me();
            String from = c.need("access_board_id");
            String to = c.need("new_board_id");
            c.board(to);
            List<String> ids = new ArrayList<>();
            for (Store.Item f : s.st.list(from, "files", null)) {
                if (!c.has("sequence") || String.valueOf(f.seq).equals(c.str("sequence"))) {
                    ids.add(ContentHandlers.copyFile(c, f, to, null).itemId);
                }
            }
            c.ok(Call.data("file_clientUuid", ids.isEmpty() ? null : ids.get(0), "files", ids));
        });
    }

    static Store.Item token(Call c, String token) {
        Store.Item t = c.st.get("@tokens", token);
        if (t == null) {
            c.fail(404, "invalid token");
        }
        return t;
    }

    static Store.Item newToken(Server s, Object... kv) {
        Store.Item t = s.st.add("@tokens", "tokens", null, "K");
        for (int i = 0; i + 1 < kv.length; i += 2) {
            t.props.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        return t;
    }

    static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.US);
    }

    static List<String> list(String... v) {
        return new ArrayList<>(Arrays.asList(v));
    }
}

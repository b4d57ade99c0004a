/*
 * Stand-in for the family's house server (house.example; the code also names it
 * briefing-house.example, house-server.example, family.example and home-server.example):
 * password sign-in with the gw_session cookie, the Feed routes (state, taps, Kinni and its
 * controls and truck photo, the stories' lead photos without a session), the colony routes (daily
 * brief, hub taps, Keep ops), the family routes (recorder status, snapshot, record-now, camera
 * login, clip history, HVAC simulation, floor feeds, family pages) and the finance routes
 * (accounts, transactions).
 *
 * It keeps one household's data and state, and computes every answer from it and the request: a
 * tap removes what it names, a Keep add shows in the next daily, an unknown id gets an error.
 * Passwords: "hearth" for the family, "sam-hearth" for Sam (the only one who may Finish a task).
 * The camera login it hands out is the one Deercam.java checks.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public final class HouseServer {
    static final String FAMILY = "hearth", SAM = "sam-hearth";
    static final ZoneId ZONE = ZoneId.systemDefault();

    final long started = System.currentTimeMillis();
    final Map<String, Boolean> sessions = new HashMap<>();          // token -> may Finish
    final List<String> log = new ArrayList<>();                      // what happened, newest last
    int version = 1;                                                 // bumps on every change

    // Feed: deliveries of topics; news; Kinni controls.
    final List<Map<String, Object>> deliveries = new ArrayList<>();
    final Set<String> deleted = new HashSet<>(), tapIds = new HashSet<>();
    final List<Map<String, Object>> news = new ArrayList<>(), sources = new ArrayList<>();
    final List<Map<String, Object>> checks = new ArrayList<>();
    final byte[] truck = jpeg("KINNI TRUCK", new Color(0x4A6B3A), 160, 96);

    // Colony: to-dos by list, Keep, email, projects.
    final Map<String, List<Map<String, Object>>> todos = new LinkedHashMap<>();
    final List<Map<String, Object>> keep = new ArrayList<>(), notices = new ArrayList<>(), mail = new ArrayList<>();
    final Map<String, Integer> keepOps = new HashMap<>();            // op_id -> status it got
    int keepSeq = 3, noticeSeq;

    // Family: the recorder's clips by id, kept in time order; money.
    final TreeMap<String, Map<String, Object>> clips = new TreeMap<>();
    long recordingUntil;
    final List<Map<String, Object>> accounts = new ArrayList<>();
    final Map<String, String> groupTitles = new LinkedHashMap<>();
    final List<Map<String, Object>> spending = new ArrayList<>();    // {group, date, description, amount}

    HouseServer() {
        LocalDate today = LocalDate.now(ZONE);
        String brief = "brief-" + today;
        deliveries.add(obj("delivery_id", "task-ledger-6", "delivered_at", iso(started - 86_400_000L),
                "priority", "normal", "label", "AI TASKS", "tone", "white", "topics", list(
                        topic("t6-a", "Sort the garage photos", null, null))));
        deliveries.add(obj("delivery_id", "task-ledger-7", "delivered_at", iso(started - 3_600_000L),
                "priority", "normal", "label", "AI TASKS", "tone", "white", "topics", list(
                        topic("t7-a", "Draft the roof quote comparison", "Waiting on the third quote", null),
                        topic("t7-b", "Book the furnace service", null, null),
                        topic("t7-c", "Renew the fishing licences", null, "DONE"))));
        deliveries.add(obj("delivery_id", brief, "delivered_at", iso(started - 1_800_000L),
                "priority", "high", "label", "MORNING", "tone", "white", "topics", list(
                        story("b-roof", "The roofer can start Monday if you say yes today.",
                                "He needs a deposit. The other two quotes are higher.", "call", "roof"),
                        story("b-school", "School pictures are Thursday.", "Forms went home in the folder.", "high", "school"),
                        story("b-weather", "Frost tonight: cover the garden.", "Low of 29. Wind dies after dark.", "normal", null))));
        String[][] stories = {
                {"top", "Star Tribune", "Bridge on Highway 35 reopens a week early"},
                {"top", "AP", "Lawmakers agree on a winter heating aid bill"},
                {"packers", "Packers.com", "Packers sign a kicker before Sunday"},
                {"brewers", "Journal Sentinel", "Brewers pick up the option on their closer"},
                {"twincities", "Pioneer Press", "Light rail adds late trains on weekends"},
                {"riverfalls", "River Falls Journal", "Kinnickinnic cleanup draws 200 volunteers"},
                {"world", "Reuters", "Ports reopen after the storm"},
                {"outdoors", "Outdoor News", "Walleye limits change on the St. Croix"},
                {"crypto", "CoinDesk", "Bitcoin holds steady through the week"},
                {"business", "Bloomberg", "Grain prices climb on a smaller harvest"}};
        for (int i = 0; i < stories.length; i++) {
            news.add(obj("title", stories[i][2], "source", stories[i][1], "url", "https://news.example/"
                    + stories[i][0] + "/" + i, "published_at", iso(started - (i + 1) * 2_220_000L), "feed", stories[i][0],
                    "summary", stories[i][2] + ". More at " + stories[i][1] + ".",
                    // Every story but the last has a lead photo, served below without a session.
                    "image", i < stories.length - 1 ? "https://house.example/feed/photos/" + i + ".jpg" : null,
                    "optional", false, "filler", false));
            if (find(sources, "name", stories[i][1]) == null)
                sources.add(obj("feed", stories[i][0], "name", stories[i][1], "optional", false, "filler", false,
                        "paywall", stories[i][1].equals("Bloomberg")));
        }
        checks.add(obj("id", "oil", "text", "Check the oil", "done", false));
        checks.add(obj("id", "tires", "text", "Tire pressure 35 psi", "done", false));
        checks.add(obj("id", "hitch", "text", "Grease the hitch", "done", true));

        todos.put("needs_call", list(item("c-lease", "Sign the lease renewal",
                        "Due Friday. The landlord waits for it. It runs twelve months.", "roof"),
                item("c-roofer", "Pick a roofer", "Three quotes are in. The cheapest starts Monday.", "roof"),
                item("c-dentist", "Call the dentist back", "They moved Tuesday's cleaning.", null)));
        todos.put("decisions", list(item("d-camp", "Summer camp: one week or two?", "Sign-up closes on the 15th.", "school")));
        todos.put("loose_ends", list(item("l-library", "Return the library books", null, null),
                item("l-permit", "Pick up the burn permit", null, null)));
        keep.add(obj("item_id", "keep:1", "text", "Milk"));
        keep.add(obj("item_id", "keep:2", "text", "Furnace filter"));
        keep.add(obj("item_id", "keep:3", "text", "Birthday card for Ann", "tap", "reminder"));
        mail.add(obj("item_id", "m-invoice", "subject", "Invoice from Fairway Plumbing", "summary",
                "The bill for the water heater is $412. It is due in two weeks.", "from", "Fairway Plumbing",
                "received_at", iso(started - 5_400_000L), "why", "A bill to pay", "url",
                "https://mail.google.com/mail/u/0/#inbox/invoice", "tap", null, "tag", null));
        mail.add(obj("item_id", "m-coach", "subject", "Practice moved to Wednesday", "summary",
                "Practice moves to Wednesday at five. Bring water.", "from", "Coach Dahl",
                "received_at", iso(started - 9_000_000L), "why", "Changes your week", "url",
                "https://mail.google.com/mail/u/0/#inbox/coach", "tap", null, "tag", "school"));

        for (int d = 0; d < 3; d++) {
            ZonedDateTime day = ZonedDateTime.now(ZONE).minusDays(d).withHour(6 + 5 * d).withMinute(12);
            for (int k = 0; k < 2; k++) clip(day.plusMinutes(97L * k), 20 + 7 * k + d, "motion", d == 2 && k == 0);
        }

        groupTitles.put("household", "Household");
        groupTitles.put("cards", "Cards");
        accounts.add(obj("name", "Joint checking", "institution", "Fairway Bank", "type", "Checking",
                "group", "household", "opening", 4200.0, "balance_as_of", iso(started - 3_600_000L)));
        accounts.add(obj("name", "Savings", "institution", "Fairway Bank", "type", "Savings",
                "group", "household", "opening", 12650.0, "balance_as_of", iso(started - 3 * 86_400_000L)));
        accounts.add(obj("name", "Visa", "institution", "Northland Card", "type", "CreditCard",
                "group", "cards", "opening", -310.0, "balance_as_of", iso(started - 7_200_000L)));
        accounts.add(obj("name", "PayPal card", "institution", "PayPal", "type", "CreditCard",
                "group", "cards", "opening", -86.4, "balance_as_of", iso(started - 7_200_000L)));
        String[][] spends = {{"household", "Cub Foods", "84.12"}, {"household", "Paycheck", "-2150.00"},
                {"household", "Xcel Energy", "131.40"}, {"cards", "Holiday gas", "46.05"},
                {"cards", "Fleet Farm", "72.99"}, {"household", "River Falls water", "58.20"}};
        for (int i = 0; i < 24; i++) {
            String[] s = spends[i % spends.length];
            spending.add(obj("group", s[0], "date", today.minusDays(i * 2L).toString(), "description", s[1],
                    "amount", Double.parseDouble(s[2])));
        }
    }

    static void mount(HttpServer server) {
        HouseServer house = new HouseServer();
        for (String root : new String[] {"/login", "/feed/", "/colony/", "/family/", "/api/launcher/", "/finance"})
            Stubs.mount(server, root, house::handle);
    }

    void handle(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath(), method = x.getRequestMethod(), route = method + " " + path;
        Map<String, String> query = Stubs.form(x.getRequestURI().getRawQuery());
        byte[] raw = x.getRequestBody().readAllBytes();
        if (path.equals("/login")) { login(x, method, query, new String(raw, StandardCharsets.UTF_8)); return; }
        if (path.startsWith("/feed/photos/") && method.equals("GET")) { photo(x, "https://house.example" + path); return; }
        String token = Stubs.cookies(x).get("gw_session");
        Boolean admin;
        synchronized (this) { admin = token == null ? null : sessions.get(token); }
        if (admin == null) {
            // Pages bounce to the sign-in page; the API answers 401.
            if (!path.contains("/api/") && method.equals("GET")) {
                x.getResponseHeaders().add("Location", "/login?next=" + java.net.URLEncoder.encode(path, StandardCharsets.UTF_8));
                Stubs.reply(x, 303, "text/plain", new byte[0]);
            } else reply(x, 401, obj("error", "signed_out"));
            return;
        }
        Map<String, Object> body = raw.length == 0 ? new HashMap<>() : asMap(parse(new String(raw, StandardCharsets.UTF_8)));
        synchronized (this) {
            switch (route) {
                case "GET /feed/api/state" -> reply(x, 200, state());
                case "POST /feed/api/tap" -> feedTap(x, body, admin);
                case "GET /feed/api/kinni" -> reply(x, 200, kinni());
                case "GET /feed/api/kinni-controls" -> reply(x, 200, controls());
                case "POST /feed/api/kinni-controls/check" -> check(x, body);
                case "GET /feed/api/kinni-controls/truck" ->
                        reply(x, 200, obj("jpeg_b64", Base64.getEncoder().encodeToString(truck), "sha256", hex(sha256(truck))));
                case "GET /colony/api/daily" -> reply(x, 200, daily());
                case "POST /colony/api/hub/tap" -> hubTap(x, body);
                case "POST /colony/api/keep/op" -> keepOp(x, body);
                case "GET /family/api/security/status" -> reply(x, 200, status());
                case "GET /family/api/security/snapshot" -> Stubs.reply(x, 200, "image/jpeg",
                        jpeg("DEERCAM " + DateTimeFormatter.ofPattern("HH:mm:ss").format(ZonedDateTime.now(ZONE)),
                                new Color(0x2F3B2A), 320, 180));
                case "POST /family/api/security/record-now" -> recordNow(x);
                case "GET /family/api/security/camera-login" -> reply(x, 200, obj("user", Deercam.USER, "password", Deercam.PASSWORD));
                case "GET /family/api/security/clips" -> clipList(x);
                case "GET /family/api/house" -> reply(x, 200, obj("ok", true, "state", hvac()));
                case "GET /api/launcher/finance/accounts" -> reply(x, 200, obj("groups", moneyGroups(false)));
                case "GET /api/launcher/finance/transactions" -> transactions(x, query.get("group"));
                default -> other(x, method, path, body);
            }
        }
    }

    /** A story's lead photo: its title on a colour of its feed; 404 for an image no story names. */
    void photo(HttpExchange x, String url) throws IOException {
        Map<String, Object> story;
        synchronized (this) { story = find(news, "image", url); }
        if (story == null) { reply(x, 404, obj("error", "no_such_photo")); return; }
        Color back = new Color(Color.HSBtoRGB((str(story, "feed").hashCode() & 255) / 255f, 0.5f, 0.45f));
        Stubs.reply(x, 200, "image/jpeg", jpeg(str(story, "title"), back, 320, 180));
    }

    void other(HttpExchange x, String method, String path, Map<String, Object> body) throws IOException {
        java.util.regex.Matcher clip = java.util.regex.Pattern
                .compile("/family/api/security/clips/([A-Za-z0-9_.-]+?)(\\.jpg|\\.mp4|/keep)").matcher(path);
        java.util.regex.Matcher floor = java.util.regex.Pattern.compile("/family/api/floor/([a-z-]+)").matcher(path);
        if (clip.matches() && clips.containsKey(clip.group(1))) {
            Map<String, Object> c = clips.get(clip.group(1));
            switch (method + clip.group(2)) {
                case "GET.jpg" -> Stubs.reply(x, 200, "image/jpeg", jpeg(c.get("time") + " " + c.get("trigger"), new Color(0x3B3024), 160, 90));
                case "GET.mp4" -> Stubs.reply(x, 200, "video/mp4", mp4(c));
                case "POST/keep" -> {
                    if (!(body.get("keep") instanceof Boolean)) { reply(x, 400, obj("error", "keep must be true or false")); return; }
                    c.put("keep", body.get("keep"));
                    changed("clip " + c.get("id") + (Boolean.TRUE.equals(body.get("keep")) ? " kept" : " released"));
                    reply(x, 200, obj("ok", true, "id", c.get("id"), "keep", c.get("keep")));
                }
                default -> reply(x, 405, obj("error", "method"));
            }
        } else if (clip.matches()) {
            reply(x, 404, obj("error", "no_such_clip"));
        } else if (floor.matches() && method.equals("GET")) {
            floor(x, floor.group(1));
        } else if (method.equals("GET") && !path.contains("/api/")) {
            page(x, path);
        } else {
            reply(x, 404, obj("error", "no_route"));
        }
    }

    // ---- sign-in ----

    void login(HttpExchange x, String method, Map<String, String> query, String form) throws IOException {
        Map<String, String> fields = Stubs.form(form);
        String next = fields.getOrDefault("next", query.get("next"));
        if (next != null && (!next.startsWith("/") || next.startsWith("//"))) next = null;
        if (method.equals("GET")) { loginPage(x, next, null, 200); return; }
        String password = fields.get("password");
        if (!FAMILY.equals(password) && !SAM.equals(password)) {
            if (String.valueOf(x.getRequestHeaders().getFirst("Accept")).contains("json")) {
                reply(x, 401, obj("error", "wrong_password"));
            } else loginPage(x, next, "That password didn't work.", 401);
            return;
        }
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(Stubs.bytes(24));
        synchronized (this) { sessions.put(token, SAM.equals(password)); }
        // putAll keeps the name's case ("Set-Cookie", as servers send it); add would write
        // "Set-cookie", which the JVM's client, unlike Android's, doesn't find under the usual name.
        x.getResponseHeaders().putAll(Map.of("Set-Cookie", List.of("gw_session=" + token + "; Path=/; Secure; HttpOnly")));
        if (next != null) {
            x.getResponseHeaders().add("Location", next);
            Stubs.reply(x, 303, "text/plain", new byte[0]);
        } else reply(x, 200, obj("ok", true));
    }

    void loginPage(HttpExchange x, String next, String problem, int status) throws IOException {
        String action = "/login" + (next == null ? "" : "?next=" + java.net.URLEncoder.encode(next, StandardCharsets.UTF_8));
        Stubs.reply(x, status, "text/html; charset=utf-8", ("<!doctype html><meta name=viewport content='width=device-width'>"
                + "<title>House sign-in</title><form method=post action='" + action + "'>"
                + (problem == null ? "" : "<p>" + problem + "</p>")
                + "<input type=password name=password autofocus><button>Sign in</button></form>")
                .getBytes(StandardCharsets.UTF_8));
    }

    // ---- feed ----

    Map<String, Object> state() {
        long age = (System.currentTimeMillis() - started) / 1000 % 900;   // the news refreshes every 15 min
        return obj("generated_at", iso(System.currentTimeMillis()),
                "briefings", obj("error", null, "deliveries", deliveries),
                "news", obj("items", news, "optional_items", list(), "sources", sources, "age_s", age,
                        "failed_feeds", list(), "last_error", null, "stale", false));
    }

    void feedTap(HttpExchange x, Map<String, Object> b, boolean admin) throws IOException {
        String topicId = str(b, "topic_id"), deliveryId = str(b, "delivery_id"), choice = str(b, "choice"), tapId = str(b, "tap_id");
        if (tapId != null && tapIds.contains(tapId)) { reply(x, 200, obj("ok", true, "repeat", true)); return; }
        if (!List.of("white", "yellow", "red", "finish").contains(String.valueOf(choice)) || topicId == null) {
            reply(x, 400, obj("error", "bad_tap"));
            return;
        }
        Map<String, Object> delivery = find(deliveries, "delivery_id", deliveryId);
        if (delivery == null) { reply(x, 404, obj("error", "unknown_delivery")); return; }
        List<Map<String, Object>> topics = maps(delivery.get("topics"));
        Map<String, Object> topic = find(topics, "topic_id", topicId);
        boolean ledger = deliveryId.startsWith("task-ledger-");
        if (topic == null) {
            reply(x, deleted.contains(deliveryId + "|" + topicId) ? 409 : 404,
                    obj("error", deleted.contains(deliveryId + "|" + topicId) ? "deleted" : "unknown_topic"));
            return;
        }
        if (choice.equals("finish") && (!ledger || !admin)) {
            reply(x, 403, obj("error", ledger ? "admin_required" : "not_a_task"));
            return;
        }
        if (tapId != null) tapIds.add(tapId);
        if (ledger && choice.equals("red")) {
            topics.remove(topic);
            deleted.add(deliveryId + "|" + topicId);
        } else {
            topic.put("tap", obj("choice", choice));
            if (ledger && !choice.equals("yellow")) topic.put("status", "DONE");
        }
        changed("feed tap " + choice + " on " + topic.get("text"));
        reply(x, 200, obj("ok", true));
    }

    Map<String, Object> controls() {
        return obj("items", checks, "truck", obj("sha256", hex(sha256(truck))));
    }

    Map<String, Object> kinni() {
        List<Object> open = new ArrayList<>();
        for (Map<String, Object> c : checks) if (!Boolean.TRUE.equals(c.get("done"))) open.add(c.get("text"));
        return obj("summary", (checks.size() - open.size()) + " of " + checks.size() + " truck checks done.",
                "still_to_do", open);
    }

    void check(HttpExchange x, Map<String, Object> b) throws IOException {
        Map<String, Object> c = find(checks, "id", str(b, "item"));
        if (c == null || !(b.get("done") instanceof Boolean)) {
            reply(x, 400, obj("error", c == null ? "unknown_item" : "done must be true or false"));
            return;
        }
        c.put("done", b.get("done"));
        changed("Kinni: " + c.get("text") + (Boolean.TRUE.equals(b.get("done")) ? " done" : " not done"));
        reply(x, 200, controls());
    }

    // ---- colony ----

    Map<String, Object> daily() {
        String edition = "e" + version;
        Map<String, Object> t = obj("edition", edition, "error", null);
        t.putAll(todos);
        List<Object> topics = new ArrayList<>();
        Map<String, Object> brief = deliveries.get(deliveries.size() - 1);
        for (Map<String, Object> s : maps(brief.get("topics"))) {
            if (s.get("tap") != null) continue;
            topics.add(obj("topic_id", s.get("topic_id"), "delivery_id", brief.get("delivery_id"), "headline", s.get("text"),
                    "lines", list(s.get("detail")), "detail", s.get("detail"), "priority", s.get("priority"), "tag", s.get("tag")));
        }
        // A project waits on you while a call or decision tagged with it is open.
        List<Object> waiting = new ArrayList<>();
        for (String tag : new String[] {"roof", "school"}) {
            Map<String, Object> open = find(concat(todos.get("needs_call"), todos.get("decisions")), "tag", tag);
            if (open != null) waiting.add(obj("id", tag, "name", title(tag), "waiting_on", open.get("text")));
        }
        ZonedDateTime day = ZonedDateTime.now(ZONE).truncatedTo(ChronoUnit.DAYS);
        return obj("ok", true, "generated_at", iso(System.currentTimeMillis()),
                "counts", obj("email", mail.size(), "email_as_of", iso(System.currentTimeMillis())),
                "tags", obj("roof", obj("name", title("roof")), "school", obj("name", title("school"))),
                "todos", t,
                "keep_todos", obj("edition", edition, "error", null, "notices", notices, "items", keep),
                "email", obj("edition", edition, "error", null, "items", mail),
                "calendar", obj("error", null, "date", day.toLocalDate().toString(), "open_url", "https://calendar.google.com/",
                        "events", list(event("Trash day", day, day.plusDays(1), true),
                                event("School pickup", day.plusHours(15), day.plusHours(15).plusMinutes(30), false),
                                event("Dinner with Ann", day.plusHours(18).plusMinutes(30), day.plusHours(20), false))),
                "briefing", obj("error", null, "topics", topics),
                "projects_summary", obj("error", null, "waiting", waiting, "others", list(
                        obj("id", "garden", "name", "Garden", "status", "on track", "headline", "Seeds ordered"),
                        obj("id", "truck", "name", "Truck", "status", "on track", "headline", kinni().get("summary")))),
                "money", obj("error", null, "groups", moneyGroups(true)));
    }

    void hubTap(HttpExchange x, Map<String, Object> b) throws IOException {
        String id = str(b, "item_id"), choice = str(b, "choice");
        if (id == null || !List.of("white", "yellow", "red").contains(String.valueOf(choice))) {
            reply(x, 400, obj("error", "bad_tap"));
            return;
        }
        List<List<Map<String, Object>>> lists = new ArrayList<>(todos.values());
        lists.add(mail);
        lists.add(keep);
        lists.add(notices);
        for (List<Map<String, Object>> l : lists) {
            Map<String, Object> row = find(l, "item_id", id);
            if (row == null) row = find(l, "notice_id", id);
            if (row == null) continue;
            l.remove(row);
            changed("hub tap " + choice + " on " + row.getOrDefault("text", row.getOrDefault("subject", id)));
            reply(x, 200, obj("ok", true));
            return;
        }
        reply(x, 404, obj("error", "unknown_item"));
    }

    void keepOp(HttpExchange x, Map<String, Object> b) throws IOException {
        String op = str(b, "op"), opId = str(b, "op_id");
        if (opId == null || !opId.matches("[0-9a-f]{16,64}")) { reply(x, 400, obj("error", "A Keep change needs its op_id.")); return; }
        if (keepOps.containsKey(opId)) { reply(x, keepOps.get(opId), obj("ok", true, "repeat", true)); return; }
        if ("add".equals(op)) {
            String text = str(b, "text") == null ? "" : str(b, "text").strip().replaceAll("\\s+", " ");
            if (text.isEmpty() || text.length() > 200) {
                reply(x, 400, obj("error", text.isEmpty() ? "The to-do is empty." : "That to-do is too long."));
                return;
            }
            if (keep.stream().anyMatch(k -> text.equalsIgnoreCase(String.valueOf(k.get("text"))))) {
                notices.add(obj("notice_id", "notice:" + ++noticeSeq, "text",
                        "\u201C" + text + "\u201D is already on your Keep list, so it wasn't added again.", "outcome", "rejected"));
            } else keep.add(obj("item_id", "keep:" + ++keepSeq, "text", text));
            keepOps.put(opId, 200);
            changed("Keep add " + text);
            reply(x, 200, obj("ok", true));
        } else if ("check".equals(op)) {
            Map<String, Object> row = find(keep, "item_id", str(b, "item_id"));
            if (row == null) { reply(x, 409, obj("error", "That item is no longer on the Keep list.")); return; }
            keep.remove(row);
            keepOps.put(opId, 200);
            changed("Keep done " + row.get("text"));
            reply(x, 200, obj("ok", true));
        } else reply(x, 400, obj("error", "Keep can only add or check."));
    }

    // ---- security ----

    void clip(ZonedDateTime at, double seconds, String trigger, boolean kept) {
        String id = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(at) + "-" + trigger;
        clips.put(id, obj("id", id, "day", at.toLocalDate().toString(), "keep", kept, "thumb", true,
                "time", DateTimeFormatter.ofPattern("h:mm a", Locale.US).format(at), "duration", seconds, "trigger", trigger));
    }

    Map<String, Object> status() {
        long bytes = 0;
        int kept = 0;
        for (Map<String, Object> c : clips.values()) {
            bytes += (long) (((Number) c.get("duration")).doubleValue() * 750_000);
            if (Boolean.TRUE.equals(c.get("keep"))) kept++;
        }
        return obj("running", true, "paused", false, "mechanism", "onvif", "clips", clips.size(), "kept", kept,
                "clips_bytes", bytes, "disk_free", 250L * (1 << 30) - bytes,
                "recording", System.currentTimeMillis() < recordingUntil, "retention_days", 14);
    }

    void recordNow(HttpExchange x) throws IOException {
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        if (System.currentTimeMillis() >= recordingUntil) clip(now, 60, "manual", false);
        recordingUntil = System.currentTimeMillis() + 60_000;
        changed("record now");
        reply(x, 200, obj("ok", true, "until", iso(recordingUntil)));
    }

    void clipList(HttpExchange x) throws IOException {
        String etag = "\"clips-" + version + "\"";
        if (etag.equals(x.getRequestHeaders().getFirst("If-None-Match"))) {
            x.getResponseHeaders().add("ETag", etag);
            Stubs.reply(x, 304, "application/json", new byte[0]);
            return;
        }
        Map<String, List<Object>> days = new TreeMap<>(java.util.Comparator.reverseOrder());
        for (Map<String, Object> c : clips.descendingMap().values()) {
            Map<String, Object> shown = new LinkedHashMap<>(c);
            shown.remove("day");
            days.computeIfAbsent((String) c.get("day"), d -> new ArrayList<>()).add(shown);
        }
        List<Object> out = new ArrayList<>();
        days.forEach((day, list) -> out.add(obj("day", day, "clips", list)));
        x.getResponseHeaders().add("ETag", etag);
        reply(x, 200, obj("days", out));
    }

    /** A small ISO media file: the ftyp box, then the clip's facts in a free box. */
    static byte[] mp4(Map<String, Object> clip) {
        byte[] facts = json(clip).getBytes(StandardCharsets.UTF_8);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(24 + 8 + facts.length);
        b.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(512).put("isomiso2".getBytes(StandardCharsets.US_ASCII));
        b.putInt(8 + facts.length).put("free".getBytes(StandardCharsets.US_ASCII)).put(facts);
        return b.array();
    }

    /** The geothermal controller in simulation: zones drift around their set points. */
    Map<String, Object> hvac() {
        double t = (System.currentTimeMillis() - started) / 600_000.0;
        String[] names = {"Living room", "Kitchen", "Bedrooms", "Basement"};
        List<Object> zones = new ArrayList<>();
        int calling = 0;
        for (int i = 0; i < names.length; i++) {
            double temp = Math.round((68.5 + 1.6 * Math.sin(t + i * 1.7)) * 10) / 10.0;
            boolean heat = temp < 68;
            if (heat) calling++;
            zones.add(obj("label", names[i], "temp", temp, "heat_sp", 68, "cool_sp", 76, "calling", heat ? "heat" : "none"));
        }
        double swt = Math.round((44 - 2.0 * calling) * 10) / 10.0;
        return obj("backend", "sim", "mode", "heat", "compressor", calling > 0,
                "vfd", obj("run", calling > 0, "speed", calling > 0 ? 35 + 15 * calling : 0),
                "source", obj("swt", swt, "rwt", Math.round((swt - (calling > 0 ? 5.5 : 0.4)) * 10) / 10.0),
                "safety", obj("holds", calling > 2 ? list("min-off-time") : list(), "lockout", false),
                "alarms", list(), "zones", zones);
    }

    void floor(HttpExchange x, String name) throws IOException {
        String now = iso(System.currentTimeMillis());
        switch (name) {
            case "network-status" -> reply(x, 200, obj("generated_at", now, "devices", list(
                    obj("name", "house server", "up", true, "uptime_s", (System.currentTimeMillis() - started) / 1000),
                    obj("name", "deercam", "up", Deercam.listening, "recording", System.currentTimeMillis() < recordingUntil))));
            case "bot-feed" -> reply(x, 200, obj("generated_at", now, "events",
                    new ArrayList<>(log.subList(Math.max(0, log.size() - 20), log.size()))));
            case "crew-history" -> {
                List<Object> done = new ArrayList<>();
                for (Map<String, Object> d : deliveries)
                    for (Map<String, Object> s : maps(d.get("topics")))
                        if ("DONE".equals(s.get("status"))) done.add(obj("title", s.get("text"), "outcome", "done", "at", d.get("delivered_at")));
                reply(x, 200, obj("source", "house", "coverage", obj("from", deliveries.get(0).get("delivered_at"), "to", now),
                        "agents", obj("kane", done)));
            }
            default -> reply(x, 404, obj("error", "no_such_feed"));
        }
    }

    /** The family web pages, drawn from the same state. */
    void page(HttpExchange x, String path) throws IOException {
        StringBuilder html = new StringBuilder("<!doctype html><meta name=viewport content='width=device-width'><title>Family</title>");
        if (path.equals("/finance")) {
            for (Object g : moneyGroups(true)) html.append("<p>").append(asMap(g).get("title")).append(": $")
                    .append(String.format(Locale.US, "%.2f", ((Number) asMap(g).get("total")).doubleValue())).append("</p>");
        } else if (path.startsWith("/feed/")) {
            for (Map<String, Object> n : news) html.append("<p>").append(n.get("title")).append("</p>");
        } else if (path.startsWith("/colony/")) {
            for (List<Map<String, Object>> l : todos.values())
                for (Map<String, Object> t : l) html.append("<p>").append(t.get("text")).append("</p>");
        } else if (path.startsWith("/family/security")) {
            html.append("<p>Recorder running, ").append(clips.size()).append(" clips.</p><img src='/family/api/security/snapshot'>");
        } else {
            html.append("<h1>Family</h1><ul>");
            for (Map<String, Object> k : keep) html.append("<li>").append(k.get("text")).append("</li>");
            html.append("</ul>");
        }
        Stubs.reply(x, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- money ----

    /** Balances: each account's opening balance less what was spent since. */
    List<Object> moneyGroups(boolean totals) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, String> g : groupTitles.entrySet()) {
            List<Object> rows = new ArrayList<>();
            double total = 0;
            String oldest = null;
            for (Map<String, Object> a : accounts) {
                if (!g.getKey().equals(a.get("group"))) continue;
                double balance = (double) a.get("opening");
                if (a == firstOf(g.getKey()))
                    for (Map<String, Object> s : spending) if (g.getKey().equals(s.get("group"))) balance -= (double) s.get("amount");
                balance = Math.round(balance * 100) / 100.0;
                total += balance;
                String asOf = (String) a.get("balance_as_of");
                if (oldest == null || asOf.compareTo(oldest) < 0) oldest = asOf;
                Map<String, Object> row = new LinkedHashMap<>(a);
                row.remove("opening");
                row.put("balance", balance);
                row.put("read_at", asOf);
                rows.add(row);
            }
            out.add(totals ? obj("key", g.getKey(), "title", g.getValue(), "total", Math.round(total * 100) / 100.0, "as_of", oldest)
                    : obj("key", g.getKey(), "title", g.getValue(), "accounts", rows));
        }
        return out;
    }

    Map<String, Object> firstOf(String group) { return find(accounts, "group", group); }

    void transactions(HttpExchange x, String group) throws IOException {
        if (group == null || !groupTitles.containsKey(group)) { reply(x, 404, obj("error", "unknown_group")); return; }
        List<Object> rows = new ArrayList<>();
        String first = null, last = null;
        for (Map<String, Object> s : spending) {
            if (!group.equals(s.get("group"))) continue;
            rows.add(obj("date", s.get("date"), "description", s.get("description"), "amount", s.get("amount")));
            if (last == null) last = (String) s.get("date");
            first = (String) s.get("date");
        }
        reply(x, 200, obj("group", group, "first", first, "data_through", last, "transactions", rows));
    }

    // ---- data helpers ----

    void changed(String what) {
        version++;
        log.add(iso(System.currentTimeMillis()) + " " + what);
    }

    static String title(String tag) { return Character.toUpperCase(tag.charAt(0)) + tag.substring(1); }

    static Map<String, Object> topic(String id, String text, String blocker, String status) {
        return obj("topic_id", id, "text", text, "task", text, "blocker", blocker, "status", status);
    }

    static Map<String, Object> story(String id, String text, String detail, String priority, String tag) {
        return obj("topic_id", id, "text", text, "detail", detail, "priority", priority, "tag", tag);
    }

    static Map<String, Object> item(String id, String text, String detail, String tag) {
        return obj("item_id", id, "text", text, "detail", detail, "tag", tag);
    }

    static Map<String, Object> event(String title, ZonedDateTime start, ZonedDateTime end, boolean allDay) {
        return obj("title", title, "start", allDay ? start.toLocalDate().toString() : start.toOffsetDateTime().toString(),
                "end", allDay ? end.toLocalDate().toString() : end.toOffsetDateTime().toString(), "all_day", allDay,
                "location", null, "url", "https://calendar.google.com/calendar/r/day");
    }

    static List<Map<String, Object>> concat(List<Map<String, Object>> a, List<Map<String, Object>> b) {
        List<Map<String, Object>> out = new ArrayList<>(a);
        out.addAll(b);
        return out;
    }

    static Map<String, Object> find(List<Map<String, Object>> rows, String key, Object value) {
        for (Map<String, Object> r : rows) if (value != null && value.equals(r.get(key))) return r;
        return null;
    }

    static String iso(long ms) { return OffsetDateTime.ofInstant(Instant.ofEpochMilli(ms), ZONE).truncatedTo(ChronoUnit.SECONDS).toString(); }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SafeVarargs
    static <T> List<T> list(T... items) { return new ArrayList<>(List.of(items).stream().filter(i -> i != null).toList()); }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) { return o instanceof Map ? (Map<String, Object>) o : new HashMap<>(); }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> maps(Object o) { return (List<Map<String, Object>>) o; }

    static String str(Map<String, Object> m, String key) { return m.get(key) instanceof String s ? s : null; }

    static byte[] jpeg(String label, Color back, int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(back);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.drawString(label, 6, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(image, "jpg", out); } catch (IOException e) { throw new IllegalStateException(e); }
        return out.toByteArray();
    }

    static byte[] sha256(byte[] b) {
        try { return MessageDigest.getInstance("SHA-256").digest(b); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hex(byte[] b) { return HexFormat.of().formatHex(b); }

    // ---- HTTP helpers ----

    static void reply(HttpExchange x, int status, Map<String, Object> body) throws IOException {
        Stubs.reply(x, status, "application/json", json(body));
    }

    // ---- JSON ----

    static String json(Object v) {
        if (v == null) return "null";
        if (v instanceof String s) return Stubs.quote(s);
        if (v instanceof Map<?, ?> m) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> e : m.entrySet())
                out.append(out.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            return out.append('}').toString();
        }
        if (v instanceof List<?> l) {
            StringBuilder out = new StringBuilder("[");
            for (Object o : l) out.append(out.length() > 1 ? "," : "").append(json(o));
            return out.append(']').toString();
        }
        return String.valueOf(v);
    }

    /** Parses one JSON value: objects, arrays, strings, numbers (as Double), booleans, null. */
    static Object parse(String text) {
        int[] at = {0};
        Object v = value(text, at);
        skip(text, at);
        if (at[0] != text.length()) throw new IllegalArgumentException("trailing text");
        return v;
    }

    static Object value(String s, int[] at) {
        skip(s, at);
        char c = s.charAt(at[0]);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            at[0]++;
            skip(s, at);
            if (s.charAt(at[0]) == '}') { at[0]++; return m; }
            while (true) {
                skip(s, at);
                String key = (String) value(s, at);
                skip(s, at);
                if (s.charAt(at[0]++) != ':') throw new IllegalArgumentException("colon");
                m.put(key, value(s, at));
                skip(s, at);
                char end = s.charAt(at[0]++);
                if (end == '}') return m;
                if (end != ',') throw new IllegalArgumentException("comma");
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            at[0]++;
            skip(s, at);
            if (s.charAt(at[0]) == ']') { at[0]++; return l; }
            while (true) {
                l.add(value(s, at));
                skip(s, at);
                char end = s.charAt(at[0]++);
                if (end == ']') return l;
                if (end != ',') throw new IllegalArgumentException("comma");
            }
        }
        if (c == '"') {
            int start = ++at[0];
            for (; s.charAt(at[0]) != '"'; at[0]++) if (s.charAt(at[0]) == '\\') at[0]++;
            return Stubs.unescape(s.substring(start, at[0]++));
        }
        for (String word : new String[] {"true", "false", "null"}) {
            if (s.startsWith(word, at[0])) {
                at[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = at[0];
        while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) at[0]++;
        return Double.parseDouble(s.substring(start, at[0]));
    }

    static void skip(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++;
    }
}

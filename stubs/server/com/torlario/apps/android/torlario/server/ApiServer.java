// Replacement of the app's backend, for the start command and tests: an HTTP server on a free
// loopback port that serves the endpoints the app's api/executor classes call, on the data of a
// seed file (stubs/server/seed.json), with a session cookie.
package com.torlario.apps.android.torlario.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start with {@link #start(File)} or {@link #start(InputStream)}; point the app's "backend"
 * setting at {@link #getBaseUrl()}; {@link #stop()} when done.
 */
public final class ApiServer {
    static final int PAGE_SIZE = 10;
    private static final String COOKIE_NAME = "sid";

    private final HttpServer http_;
    private final ExecutorService executor_;
    private final String baseUrl_;
    private final State state_;
    private final Map<String, String> sessions_ = new HashMap<String, String>();  // sid -> user id
    private final Map<String, String> linkCodes_ = new HashMap<String, String>();  // code -> service id
    private final SecureRandom random_ = new SecureRandom();

    private ApiServer(InputStream seed) throws IOException {
        http_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        baseUrl_ = "http://127.0.0.1:" + http_.getAddress().getPort();
        @SuppressWarnings("unchecked")
        Map<String, Object> root = (Map<String, Object>) Json.parse(
                new String(seed.readAllBytes(), StandardCharsets.UTF_8));
        state_ = new State(root, baseUrl_);
        executor_ = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "api-server");
            thread.setDaemon(true);
            return thread;
        });
        http_.setExecutor(executor_);
        http_.createContext("/", this::handle);
        http_.start();
    }

    public static ApiServer start(File seed) throws IOException {
        try (InputStream in = new FileInputStream(seed)) {
            return new ApiServer(in);
        }
    }

    public static ApiServer start(InputStream seed) throws IOException {
        return new ApiServer(seed);
    }

    public String getBaseUrl() {
        return baseUrl_;
    }

    public void stop() {
        http_.stop(0);
        executor_.shutdownNow();
    }

    /** Ends every session, so the next request with an old cookie gets "Not Authenticated.". */
    public synchronized void expireSessions() {
        sessions_.clear();
    }

    /** The backend has finished setting up the user's account: the profile reads activated. */
    public synchronized void activate(String userId) {
        state_.users_.get(userId).activated_ = true;
    }

    /** Id of the user with that username or email, or null. */
    public synchronized String userId(String usernameOrEmail) {
        State.User user = findUser(usernameOrEmail);
        return user == null ? null : user.id_;
    }

    public synchronized Set<String> pushTokens(String userId) {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(state_.users_.get(userId).pushTokens_));
    }

    /**
     * The "data" the user would get for a GET of that path (with an optional query), as maps and
     * lists; the error's meta when the GET fails.
     */
    public synchronized Object read(String userId, String pathAndQuery) {
        int q = pathAndQuery.indexOf('?');
        Request request = new Request();
        request.method_ = "GET";
        request.path_ = q < 0 ? pathAndQuery : pathAndQuery.substring(0, q);
        request.query_ = parseForm(q < 0 ? null : pathAndQuery.substring(q + 1));
        request.headers_ = new Headers();
        request.body_ = new byte[0];
        request.user_ = state_.users_.get(userId);
        Reply reply = route(request);
        return Json.parse(Json.write(reply.status_ < 300 ? reply.data_ : reply.meta_));
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    private static final class Request {
        String method_, path_, sid_;
        List<String> seg_;
        Map<String, String> query_;
        Headers headers_;
        byte[] body_;
        State.User user_;

        String header(String name) {
            return headers_.getFirst(name);
        }
    }

    private static final class Reply {
        int status_ = 200;
        Object data_;
        Map<String, Object> meta_;
        Map<String, Object> pagination_;
        String setCookie_, location_;
        byte[] png_;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request();
            request.method_ = exchange.getRequestMethod();
            request.path_ = exchange.getRequestURI().getPath();
            request.query_ = parseForm(exchange.getRequestURI().getRawQuery());
            request.headers_ = exchange.getRequestHeaders();
            request.body_ = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                request.sid_ = sessionId(request.headers_.get("Cookie"));
                request.user_ = request.sid_ == null ? null : state_.users_.get(sessions_.get(request.sid_));
                reply = route(request);
            }
        } catch (IllegalArgumentException | ClassCastException e) {
            reply = error(400, "Request", "Bad request: " + e.getMessage());
        }
        Headers headers = exchange.getResponseHeaders();
        byte[] body;
        if (reply.png_ != null) {
            headers.set("Content-Type", "image/png");
            body = reply.png_;
        } else {
            headers.set("Content-Type", "application/json; charset=UTF-8");
            Map<String, Object> root = new LinkedHashMap<String, Object>();
            if (reply.meta_ != null) {
                root.put("meta", reply.meta_);
            } else {
                Map<String, Object> meta = new LinkedHashMap<String, Object>();
                meta.put("code", reply.status_);
                root.put("meta", meta);
                root.put("data", reply.data_);
                if (reply.pagination_ != null && !reply.pagination_.isEmpty()) {
                    root.put("pagination", reply.pagination_);
                }
            }
            body = Json.write(root).getBytes(StandardCharsets.UTF_8);
        }
        if (reply.setCookie_ != null) {
            headers.set("Set-Cookie", reply.setCookie_);
        }
        if (reply.location_ != null) {
            headers.set("Location", reply.location_);
        }
        exchange.sendResponseHeaders(reply.status_, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The request's session id: a live one when the cookies name several. */
    private String sessionId(List<String> cookieHeaders) {
        String sid = null;
        for (String header : cookieHeaders == null ? Collections.<String>emptyList() : cookieHeaders) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE_NAME) && (sid == null || sessions_.containsKey(kv[1]))) {
                    sid = kv[1];
                }
            }
        }
        return sid;
    }

    /** Bytes as UTF-8 when they are valid UTF-8, else as ISO-8859-1 (what StringEntity sends). */
    private static String text(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(decode(kv[0]), kv.length == 2 ? decode(kv[1]) : "");
        }
        return map;
    }

    private static String decode(String s) {
        String bytes = URLDecoder.decode(s, StandardCharsets.ISO_8859_1);
        return text(bytes.getBytes(StandardCharsets.ISO_8859_1));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> jsonBody(Request request) {
        Object body = Json.parse(text(request.body_));
        if (!(body instanceof Map)) {
            throw new IllegalArgumentException("JSON object expected");
        }
        return (Map<String, Object>) body;
    }

    private static Reply ok(int status, Object data) {
        Reply reply = new Reply();
        reply.status_ = status;
        reply.data_ = data;
        return reply;
    }

    private static Reply error(int code, String type, String message) {
        Reply reply = new Reply();
        reply.status_ = code;
        reply.meta_ = new LinkedHashMap<String, Object>();
        reply.meta_.put("code", code);
        reply.meta_.put("error_type", type);
        reply.meta_.put("error_message", message);
        return reply;
    }

    /** One page of the list, with absolute next (and previous) URLs for the same query. */
    private Reply page(Request request, List<?> all, boolean withPrevious) {
        String pageParam = request.query_.getOrDefault("page", "1").replaceAll("^(\\d*).*$", "$1");
        int page = pageParam.isEmpty() ? 1 : Math.max(1, Integer.parseInt(pageParam));
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        int to = Math.min(all.size(), from + PAGE_SIZE);
        Reply reply = ok(200, new ArrayList<Object>(all.subList(from, to)));
        reply.pagination_ = new LinkedHashMap<String, Object>();
        if (to < all.size()) {
            reply.pagination_.put("next", pageUrl(request, page + 1));
        }
        if (withPrevious && page > 1) {
            reply.pagination_.put("previous", pageUrl(request, page - 1));
        }
        return reply;
    }

    private String pageUrl(Request request, int page) {
        StringBuilder url = new StringBuilder(baseUrl_).append(request.path_).append('?');
        for (Map.Entry<String, String> param : request.query_.entrySet()) {
            if (!param.getKey().equals("page")) {
                url.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8)).append('&');
            }
        }
        return url.append("page=").append(page).toString();
    }

    private Reply signedIn(State.User user, String sid, int status, Request request) {
        if (sid == null) {
            byte[] bytes = new byte[16];
            random_.nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            sid = sb.toString();
            sessions_.put(sid, user.id_);
        }
        pushTokenHeaders(user, request);
        Reply reply = ok(status, state_.profile(user, true));
        reply.setCookie_ = COOKIE_NAME + "=" + sid + "; Path=/";
        return reply;
    }

    private static void pushTokenHeaders(State.User user, Request request) {
        String remove = request.header("x-remove-c2dm-token");
        if (remove != null) {
            user.pushTokens_.remove(remove);
        }
        String add = request.header("x-add-c2dm-token");
        if (add != null) {
            user.pushTokens_.add(add);
        }
    }

    private State.User findUser(String usernameOrEmail) {
        for (State.User user : state_.users_.values()) {
            if (usernameOrEmail != null && (usernameOrEmail.equalsIgnoreCase(user.username_)
                    || usernameOrEmail.equalsIgnoreCase(user.email_))) {
                return user;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Routes

    private Reply route(Request request) {
        List<String> seg = new ArrayList<String>();
        for (String s : request.path_.split("/")) {
            if (!s.isEmpty()) {
                seg.add(s);
            }
        }
        request.seg_ = seg;
        String method = request.method_;
        String root = seg.isEmpty() ? "" : seg.get(0);
        int n = seg.size();

        // Open to anyone: signing in and up, and the service's page the link flow starts on.
        if (method.equals("POST") && root.equals("sessions") && n == 1) {
            return signIn(request);
        }
        if (method.equals("POST") && root.equals("sessions") && n == 2 && seg.get(1).equals("facebook")) {
            return signInFacebook(request);
        }
        if (method.equals("POST") && root.equals("users") && n == 1) {
            return signUp(request);
        }
        if (method.equals("GET") && root.equals("services") && n == 3 && seg.get(2).equals("authorize")) {
            return authorize(seg.get(1));
        }

        State.User user = request.user_;
        if (user == null) {
            return error(401, "Authentication", "Not Authenticated.");
        }
        switch (root) {
            case "sessions":
                if (method.equals("DELETE") && n == 1) {
                    pushTokenHeaders(user, request);
                    sessions_.remove(request.sid_);
                    return ok(200, new LinkedHashMap<String, Object>());
                }
                break;
            case "users":
                if (method.equals("GET") && n == 2 && seg.get(1).equals("self")) {
                    if (request.sid_ == null) {
                        return ok(200, state_.profile(user, true));  // read() looking, no session
                    }
                    Reply reply = signedIn(user, request.sid_, 200, request);
                    user.lastSeen_ = State.itemNow();
                    return reply;
                }
                if (method.equals("GET") && n >= 2) {
                    return publicUser(request, state_.users_.get(seg.get(1)));
                }
                break;
            case "items":
                return items(request, user);
            case "collections":
                return collections(request, user);
            case "connections":
                return connections(request, user);
            case "services":
                if (method.equals("GET") && n == 1) {
                    List<Object> services = new ArrayList<Object>();
                    for (State.Service service : state_.services_.values()) {
                        services.add(state_.service(service));
                    }
                    return ok(200, services);
                }
                break;
            case "friends":
                if (method.equals("GET") && n == 1) {
                    List<Object> friends = new ArrayList<Object>();
                    for (String id : user.friends_) {
                        friends.add(state_.friend(state_.users_.get(id)));
                    }
                    return page(request, friends, false);
                }
                if (method.equals("GET") && n == 2 && seg.get(1).equals("facebook")) {
                    List<Object> friends = new ArrayList<Object>();
                    for (String[] friend : user.facebookFriends_) {
                        friends.add(state_.facebookFriend(friend));
                    }
                    return page(request, friends, false);
                }
                break;
            case "images":
                if (method.equals("GET") && n == 2) {
                    return image(request, seg.get(1));
                }
                break;
            default:
                break;
        }
        return error(404, "Request", "Not found: " + method + " " + request.path_);
    }

    private Reply signIn(Request request) {
        Map<String, String> form = parseForm(text(request.body_));
        State.User user = findUser(form.get("username"));
        if (user == null || user.password_ == null || !user.password_.equals(form.get("password"))) {
            return error(400, "Session", "Invalid username or password.");
        }
        return signedIn(user, null, 201, request);
    }

    private Reply signInFacebook(Request request) {
        Object token = jsonBody(request).get("token");
        if (!(token instanceof String) || ((String) token).isEmpty()) {
            return error(400, "Session", "Missing Facebook token.");
        }
        for (State.User user : state_.users_.values()) {
            if (token.equals(user.facebookToken_)) {
                return signedIn(user, null, 201, request);
            }
        }
        // First use of this Facebook account: it joins as a new user.
        State.User user = new State.User();
        user.id_ = state_.newId("u");
        user.facebookToken_ = (String) token;
        user.facebookId_ = "fb" + user.id_.substring(2);
        user.username_ = "facebook" + user.id_.substring(2);
        user.firstName_ = "Facebook";
        user.lastName_ = "User " + user.id_.substring(2);
        user.created_ = State.now();
        state_.users_.put(user.id_, user);
        return signedIn(user, null, 201, request);
    }

    private Reply signUp(Request request) {
        Map<String, String> form = parseForm(text(request.body_));
        for (String field : new String[] { "firstname", "lastname", "email", "username", "password" }) {
            if (form.getOrDefault(field, "").trim().isEmpty()) {
                return error(400, "User", "Missing " + field + ".");
            }
        }
        if (findUser(form.get("username")) != null || findUser(form.get("email")) != null) {
            return error(409, "User", "This username or email is already registered.");
        }
        State.User user = new State.User();
        user.id_ = state_.newId("u");
        user.firstName_ = form.get("firstname");
        user.lastName_ = form.get("lastname");
        user.email_ = form.get("email");
        user.username_ = form.get("username");
        user.password_ = form.get("password");
        user.created_ = State.now();
        state_.users_.put(user.id_, user);
        return signedIn(user, null, 201, request);
    }

    private Reply publicUser(Request request, State.User other) {
        List<String> seg = request.seg_;
        if (other == null) {
            return error(404, "User", "User not found.");
        }
        if (seg.size() == 2) {
            return ok(200, state_.profile(other, other == request.user_));
        }
        if (seg.size() == 3 && seg.get(2).equals("collections")) {
            List<Object> list = new ArrayList<Object>();
            for (State.Collection collection : state_.collectionsOf(other, true)) {
                list.add(state_.collection(collection, request.user_));
            }
            return page(request, list, false);
        }
        if (seg.size() == 3 && seg.get(2).equals("items")) {
            List<State.Item> shared = new ArrayList<State.Item>();
            for (State.Item item : state_.itemsOf(other)) {
                if (item.shared_ && !item.hidden_) {
                    shared.add(item);
                }
            }
            shared.sort((a, b) -> b.date_.compareTo(a.date_));
            List<Object> list = new ArrayList<Object>();
            for (State.Item item : shared) {
                list.add(state_.item(item, request.user_));
            }
            return page(request, list, true);
        }
        return error(404, "Request", "Not found: " + request.path_);
    }

    private Reply items(Request request, State.User user) {
        List<String> seg = request.seg_;
        String method = request.method_;
        if (method.equals("PUT") && seg.size() == 2) {
            State.Item item = state_.items_.get(seg.get(1));
            if (item == null || state_.ownerOf(item) != user) {
                return error(404, "Item", "Item not found.");
            }
            Map<String, Object> body = jsonBody(request);
            if (body.get("hidden") instanceof Boolean) {
                item.hidden_ = (Boolean) body.get("hidden");
            }
            if (body.get("shared") instanceof Boolean) {
                item.shared_ = (Boolean) body.get("shared");
            }
            return ok(200, state_.item(item, user));
        }
        if (!method.equals("GET") || seg.size() == 2 || seg.size() > 3
                || seg.size() == 3 && !seg.get(2).equals("content")) {
            return error(404, "Request", "Not found: " + method + " " + request.path_);
        }
        Map<String, String> query = request.query_;
        // GET /items/{id}/content: the items under that one, as ?path= does.
        String parent = seg.size() == 3 ? seg.get(1) : query.get("path");
        String q = query.get("q");
        String verb = query.get("verb");
        String connection = query.get("connection");
        List<String> kinds = query.containsKey("filter") ? Arrays.asList(query.get("filter").split(",")) : null;
        List<State.Item> found = new ArrayList<State.Item>();
        for (State.Item item : state_.itemsOf(user)) {
            if (item.hidden_
                    || verb != null && !verb.equals(item.verb_)
                    || connection != null && !connection.equals(item.connectionId_)
                    || kinds != null && !kinds.contains(item.kind_)
                    || parent != null && !hasParent(item, parent)
                    || q != null && !matches(item, q)) {
                continue;
            }
            found.add(item);
        }
        if ("name".equals(query.get("sort"))) {
            found.sort((a, b) -> a.name_.compareToIgnoreCase(b.name_));
        } else {
            found.sort((a, b) -> b.date_.compareTo(a.date_));
        }
        List<Object> list = new ArrayList<Object>();
        for (State.Item item : found) {
            list.add(state_.item(item, user));
        }
        return page(request, list, false);
    }

    private static boolean hasParent(State.Item item, String parent) {
        for (String path : item.paths_) {
            String[] split = path.split("/");
            if ((split.length <= 1 ? "" : split[split.length - 1]).equals(parent)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(State.Item item, String q) {
        String text = (item.name_ + " " + (item.description_ == null ? "" : item.description_)).toLowerCase();
        for (String word : q.trim().toLowerCase().split("\\s+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private Reply collections(Request request, State.User user) {
        List<String> seg = request.seg_;
        String method = request.method_;
        int n = seg.size();
        if (n == 1 && method.equals("GET")) {
            List<Object> list = new ArrayList<Object>();
            for (State.Collection collection : state_.collectionsOf(user, false)) {
                list.add(state_.collection(collection, user));
            }
            return page(request, list, false);
        }
        if (n == 1 && method.equals("POST")) {
            Map<String, Object> body = jsonBody(request);
            Object name = body.get("name");
            if (!(name instanceof String) || ((String) name).trim().isEmpty()) {
                return error(400, "Collection", "A collection needs a name.");
            }
            State.Collection collection = new State.Collection();
            collection.id_ = state_.newId("col");
            collection.userId_ = user.id_;
            collection.name_ = (String) name;
            collection.shared_ = isPublic(body.get("shared"));
            collection.created_ = State.now();
            collection.updated_ = collection.created_;
            state_.collections_.put(collection.id_, collection);
            return ok(201, state_.collection(collection, user));
        }
        if (n == 2 && method.equals("GET") && seg.get(1).equals("followed")) {
            List<Object> list = new ArrayList<Object>();
            for (State.Collection collection : state_.followedBy(user)) {
                list.add(state_.collection(collection, user));
            }
            return page(request, list, false);
        }
        if (n < 2 || n > 4 || n >= 3 && !seg.get(2).equals("items")) {
            return error(404, "Request", "Not found: " + method + " " + request.path_);
        }
        State.Collection collection = state_.collections_.get(seg.get(1));
        boolean own = collection != null && collection.userId_.equals(user.id_);
        if (collection == null || !own && !collection.shared_) {
            return error(404, "Collection", "Collection not found.");
        }
        if (n == 2 && method.equals("GET")) {
            return ok(200, state_.collection(collection, user));
        }
        if (n == 2 && method.equals("PUT")) {
            Map<String, Object> body = jsonBody(request);
            if (body.containsKey("followed")) {
                if (own) {
                    return error(400, "Collection", "You cannot follow your own collection.");
                }
                if (Boolean.TRUE.equals(body.get("followed"))) {
                    collection.followers_.add(user.id_);
                } else {
                    collection.followers_.remove(user.id_);
                }
            }
            if (body.containsKey("name") || body.containsKey("shared")) {
                if (!own) {
                    return error(403, "Collection", "Only the owner can change a collection.");
                }
                Object name = body.get("name");
                if (name instanceof String && !((String) name).trim().isEmpty()) {
                    collection.name_ = (String) name;
                }
                if (body.containsKey("shared")) {
                    collection.shared_ = isPublic(body.get("shared"));
                }
                collection.updated_ = State.now();
            }
            return ok(200, state_.collection(collection, user));
        }
        if (!method.equals("GET") && !own) {
            return error(403, "Collection", "Only the owner can change a collection.");
        }
        if (n == 2 && method.equals("DELETE")) {
            Map<String, Object> data = state_.collection(collection, user);
            state_.collections_.remove(collection.id_);
            return ok(200, data);
        }
        if (n == 3 && method.equals("GET")) {
            List<Object> list = new ArrayList<Object>();
            for (int i = collection.entries_.size() - 1; i >= 0; i--) {
                list.add(state_.entry(collection.entries_.get(i), user));
            }
            return page(request, list, false);
        }
        if (n == 3 && method.equals("POST")) {
            Object refs = jsonBody(request).get("items");
            if (!(refs instanceof List) || ((List<?>) refs).isEmpty()) {
                return error(400, "Collection", "No items given.");
            }
            for (Object ref : (List<?>) refs) {
                if (!state_.items_.containsKey(String.valueOf(ref))) {
                    return error(404, "Item", "Item not found.");
                }
            }
            String now = State.now();
            for (Object ref : (List<?>) refs) {
                boolean present = false;
                for (State.Entry entry : collection.entries_) {
                    present |= entry.ref_.equals(ref);
                }
                if (!present) {
                    State.Entry entry = new State.Entry();
                    entry.id_ = state_.newId("ci");
                    entry.ref_ = (String) ref;
                    entry.created_ = now;
                    entry.updated_ = now;
                    collection.entries_.add(entry);
                }
            }
            collection.updated_ = now;
            return ok(201, state_.collection(collection, user));
        }
        if (n == 4 && method.equals("DELETE")) {
            for (State.Entry entry : collection.entries_) {
                if (entry.id_.equals(seg.get(3))) {
                    Map<String, Object> data = state_.entry(entry, user);
                    collection.entries_.remove(entry);
                    collection.updated_ = State.now();
                    return ok(200, data);
                }
            }
            return error(404, "CollectionItem", "Collection item not found.");
        }
        return error(404, "Request", "Not found: " + method + " " + request.path_);
    }

    private static boolean isPublic(Object shared) {
        return Boolean.TRUE.equals(shared) || "public".equals(shared);
    }

    private Reply connections(Request request, State.User user) {
        List<String> seg = request.seg_;
        String method = request.method_;
        if (seg.size() == 1 && method.equals("GET")) {
            List<Object> list = new ArrayList<Object>();
            for (State.Connection connection : state_.connections_.values()) {
                if (connection.userId_.equals(user.id_)) {
                    list.add(state_.connection(connection));
                }
            }
            return ok(200, list);
        }
        if (seg.size() != 2) {
            return error(404, "Request", "Not found: " + method + " " + request.path_);
        }
        if (method.equals("GET") && seg.get(1).equals("link")) {
            return link(request, user);
        }
        State.Connection connection = state_.connections_.get(seg.get(1));
        if (connection == null || !connection.userId_.equals(user.id_)) {
            return error(404, "Connection", "Connection not found.");
        }
        if (method.equals("PUT")) {
            Object sharing = jsonBody(request).get("sharing");
            if (sharing instanceof Boolean) {
                connection.shared_ = (Boolean) sharing;
                connection.updated_ = State.now();
            }
            return ok(200, state_.connection(connection));
        }
        if (method.equals("DELETE")) {
            if (!connection.removable_) {
                return error(403, "Connection", "This connection cannot be removed.");
            }
            Map<String, Object> data = state_.connection(connection);
            for (State.Item item : state_.itemsOf(user)) {
                if (item.connectionId_.equals(connection.id_)) {
                    state_.removeItem(item);
                }
            }
            state_.connections_.remove(connection.id_);
            return ok(200, data);
        }
        return error(404, "Request", "Not found: " + method + " " + request.path_);
    }

    /**
     * Start of the link flow (the service's consent page): hands out a one-time code and
     * redirects to the callback on this host, which the app's web view returns to the app.
     */
    private Reply authorize(String serviceId) {
        if (!state_.services_.containsKey(serviceId)) {
            return error(404, "Service", "Service not found.");
        }
        String code = Long.toHexString(random_.nextLong() & Long.MAX_VALUE);
        linkCodes_.put(code, serviceId);
        String callback = baseUrl_ + "/connections/link?service=" + serviceId + "&code=" + code;
        Reply reply = ok(302, Collections.singletonMap("redirect", callback));
        reply.location_ = callback;
        return reply;
    }

    /** The link flow's callback: GET with the session cookie links the service to the user. */
    private Reply link(Request request, State.User user) {
        String serviceId = request.query_.get("service");
        String code = request.query_.get("code");
        if (code == null || serviceId == null || !serviceId.equals(linkCodes_.get(code))) {
            return error(400, "Connection", "Invalid or used link code.");
        }
        linkCodes_.remove(code);
        for (State.Connection connection : state_.connections_.values()) {
            if (connection.userId_.equals(user.id_) && connection.serviceId_.equals(serviceId)) {
                return ok(200, state_.connection(connection));
            }
        }
        State.Connection connection = new State.Connection();
        connection.id_ = state_.newId("conn");
        connection.userId_ = user.id_;
        connection.serviceId_ = serviceId;
        connection.name_ = state_.services_.get(serviceId).name_;
        connection.handle_ = user.username_;
        connection.created_ = State.now();
        connection.updated_ = connection.created_;
        connection.removable_ = true;
        state_.connections_.put(connection.id_, connection);
        return ok(201, state_.connection(connection));
    }

    private Reply image(Request request, String id) {
        int width = dimension(request.query_.get("width"));
        int height = dimension(request.query_.get("height"));
        if (width <= 0 || height <= 0) {
            return error(400, "Image", "width and height must be between 1 and 4096.");
        }
        Reply reply = new Reply();
        try {
            reply.png_ = Png.solid(width, height, Png.colourOf(id));
        } catch (IOException e) {
            return error(500, "Image", e.getMessage());
        }
        return reply;
    }

    private static int dimension(String value) {
        try {
            int v = Integer.parseInt(value);
            return v > 4096 ? -1 : v;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}

// Stand-in for the game's server, for tests and the local start; not the real service.
// It serves the config, auth, rest and plans endpoints from memory on 127.0.0.1.
// Settings and shoe actions of POST /api/plans:
//   battle_update_setting      {key: "alias" | "color" | "activityType", value}
//   battle_add_running_shoe    {brand, model}
//   battle_remove_running_shoe {runningShoeId}
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameServer {
    static final String ANON_KEY = "standin-anon-key";
    static final double CELL = 0.0005;
    static final double METERS_PER_DEGREE = 111320;
    static final double EARTH_RADIUS = 6371000;
    static final double MAX_SPEED = 12;
    static final double CLOSE_DISTANCE = 50;
    static final long MAX_CELLS_TO_TEST = 1_000_000;

    /** When true, sign-up returns a session at once. */
    public volatile boolean autoConfirm;
    /** Emails of the players who may review flagged runs. */
    public final Set<String> reviewers = ConcurrentHashMap.newKeySet();

    private final HttpServer http;
    private final Map<String, Player> playersByEmail = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final Map<String, Player> cellOwners = new LinkedHashMap<>();
    private final Map<String, Run> pendingRuns = new LinkedHashMap<>();
    private final Set<String> claimedRunIds = new HashSet<>();
    private int runCount;

    private static final class Player {
        final String id = UUID.randomUUID().toString();
        final String email;
        final String password;
        final String name;
        String alias = "";
        String color = "#8c40d9";
        String activityType = "running";
        final Set<String> sessionIds = new HashSet<>();
        final Map<String, JSONObject> shoes = new LinkedHashMap<>();

        Player(String email, String password, String name) {
            this.email = email;
            this.password = password;
            this.name = name;
        }

        String ownerName() {
            if (!alias.isEmpty()) return alias;
            if (!name.isEmpty()) return name;
            return localPart(email);
        }
    }

    private static final class Token {
        final Player player;
        final String access = UUID.randomUUID().toString();
        final String refresh = UUID.randomUUID().toString();

        Token(Player player) {
            this.player = player;
        }
    }

    private static final class Run {
        final String id = UUID.randomUUID().toString();
        Player player;
        String title;
        double distanceMeters;
        double durationSeconds;
        List<double[]> points;
        List<String> cells;
    }

    /** The outcome of laying a route on the grid. */
    private final class Enclosure {
        final List<String> cells = new ArrayList<>();
        double areaSqMeters;
        int capturedCount;
        int defendedCount;

        Enclosure(Player player, List<double[]> points) {
            int n = points.size();
            if (n < 3 || distance(points.get(0), points.get(n - 1)) > CLOSE_DISTANCE) return;
            double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
            double minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE, sumLat = 0;
            for (double[] p : points) {
                minLat = Math.min(minLat, p[0]);
                maxLat = Math.max(maxLat, p[0]);
                minLng = Math.min(minLng, p[1]);
                maxLng = Math.max(maxLng, p[1]);
                sumLat += p[0];
            }
            long firstRow = (long) Math.floor(minLat / CELL), lastRow = (long) Math.floor(maxLat / CELL);
            long firstCol = (long) Math.floor(minLng / CELL), lastCol = (long) Math.floor(maxLng / CELL);
            if ((lastRow - firstRow + 1) * (lastCol - firstCol + 1) > MAX_CELLS_TO_TEST) {
                throw new Fail(400, "The route is too large.");
            }
            for (long row = firstRow; row <= lastRow; row++) {
                for (long col = firstCol; col <= lastCol; col++) {
                    double lat = (row + 0.5) * CELL, lng = (col + 0.5) * CELL;
                    if (lat < minLat || lat > maxLat || lng < minLng || lng > maxLng) continue;
                    if (!inside(points, lat, lng)) continue;
                    String cellId = row + ":" + col;
                    cells.add(cellId);
                    Player owner = cellOwners.get(cellId);
                    if (owner == player) defendedCount++;
                    else if (owner != null) capturedCount++;
                }
            }
            double meanLat = sumLat / n, scaleX = METERS_PER_DEGREE * Math.cos(Math.toRadians(meanLat));
            double twiceArea = 0;
            for (int i = 0; i < n; i++) {
                double[] a = points.get(i), b = points.get((i + 1) % n);
                twiceArea += (a[1] * scaleX) * (b[0] * METERS_PER_DEGREE) - (b[1] * scaleX) * (a[0] * METERS_PER_DEGREE);
            }
            areaSqMeters = Math.abs(twiceArea) / 2;
        }
    }

    /** An error reply: the status and the text sent as {"error": text}. */
    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private GameServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
    }

    public static GameServer start() {
        try {
            GameServer server = new GameServer();
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("Could not start the stand-in server", e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // ---- HTTP plumbing

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String reply;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            Object result;
            synchronized (this) {
                result = route(exchange, body);
            }
            status = result == null ? 204 : 200;
            reply = result == null ? null : result.toString();
        } catch (Fail e) {
            status = e.status;
            reply = error(e.getMessage());
        } catch (JSONException e) {
            status = 400;
            reply = error("Bad JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            reply = error(e.toString());
        }
        if (reply == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String error(String text) {
        return new JSONObject(Map.of("error", text == null ? "Error" : text)).toString();
    }

    private Object route(HttpExchange exchange, JSONObject body) throws JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/auth/") || path.startsWith("/rest/")) {
            if (!ANON_KEY.equals(exchange.getRequestHeaders().getFirst("apikey"))) {
                throw new Fail(401, "Invalid API key");
            }
        }
        String call = method + " " + path;
        switch (call) {
            case "GET /api/config":
                return new JSONObject().put("supabaseUrl", baseUrl()).put("supabaseAnonKey", ANON_KEY);
            case "POST /auth/v1/signup":
                return signUp(body);
            case "POST /auth/v1/token":
                return token(query.getOrDefault("grant_type", ""), body);
            case "POST /auth/v1/logout": {
                // Ends only this access token and its refresh token; Supabase Auth's default
                // global scope ends every session of the user.
                Token token = accessTokens.remove(bearer(exchange));
                if (token != null) refreshTokens.remove(token.refresh);
                return null;
            }
            case "POST /rest/v1/rpc/create_private_session_for_self": {
                Player player = signedIn(exchange);
                String id = UUID.randomUUID().toString();
                player.sessionIds.add(id);
                return new JSONArray().put(new JSONObject().put("id", id));
            }
            case "GET /api/plans":
                return view(signedIn(exchange), query.getOrDefault("battleView", ""));
            case "POST /api/plans":
                return action(signedIn(exchange), body);
            default:
                throw new Fail(404, "Not found: " + call);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
    }

    private Player signedIn(HttpExchange exchange) {
        Token token = accessTokens.get(bearer(exchange));
        if (token == null) throw new Fail(401, "Not signed in or the session has ended.");
        return token.player;
    }

    private static String localPart(String email) {
        int at = email.indexOf('@');
        return at < 0 ? email : email.substring(0, at);
    }

    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key, "").trim();
    }

    // ---- Auth

    private JSONObject signUp(JSONObject body) throws JSONException {
        String email = text(body, "email");
        String password = body.isNull("password") ? "" : body.optString("password");
        // Any non-empty password is accepted; Supabase Auth by default requires at least six
        // characters.
        if (email.isEmpty() || password.isEmpty()) throw new Fail(400, "Email and password are required.");
        String key = email.toLowerCase(Locale.ROOT);
        if (playersByEmail.containsKey(key)) throw new Fail(422, "User already registered");
        JSONObject data = body.optJSONObject("data");
        Player player = new Player(email, password, data == null ? "" : text(data, "name"));
        playersByEmail.put(key, player);
        return autoConfirm ? session(player) : user(player);
    }

    private JSONObject token(String grantType, JSONObject body) throws JSONException {
        switch (grantType) {
            case "password": {
                Player player = playersByEmail.get(text(body, "email").toLowerCase(Locale.ROOT));
                String password = body.isNull("password") ? "" : body.optString("password");
                // A player who signed up while autoConfirm was off can still sign in here;
                // Supabase Auth with email confirmation on refuses such a login until the address
                // is confirmed.
                if (player == null || player.password == null || !player.password.equals(password)) {
                    throw new Fail(400, "Invalid login credentials");
                }
                return session(player);
            }
            case "refresh_token": {
                Token old = refreshTokens.remove(text(body, "refresh_token"));
                if (old == null) throw new Fail(400, "Invalid Refresh Token");
                return session(old.player);
            }
            case "id_token":
                return idTokenSession(body);
            default:
                throw new Fail(400, "Unsupported grant type: " + grantType);
        }
    }

    private JSONObject idTokenSession(JSONObject body) throws JSONException {
        String email;
        String expectedNonce;
        try {
            String[] parts = text(body, "id_token").split("\\.", -1);
            if (parts.length != 3) throw new IllegalArgumentException();
            // The payload is read without checking the token's signature, issuer or audience, and
            // no provider field is needed; Supabase Auth verifies the ID token against the
            // provider before using its email.
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            email = text(payload, "email");
            expectedNonce = text(payload, "nonce");
        } catch (IllegalArgumentException | JSONException e) {
            throw new Fail(400, "Invalid ID token");
        }
        if (email.isEmpty()) throw new Fail(400, "Invalid ID token");
        if (!sha256Hex(body.isNull("nonce") ? "" : body.optString("nonce")).equals(expectedNonce)) {
            throw new Fail(400, "Nonce mismatch");
        }
        String key = email.toLowerCase(Locale.ROOT);
        Player player = playersByEmail.get(key);
        if (player == null) {
            player = new Player(email, null, localPart(email));
            playersByEmail.put(key, player);
        }
        return session(player);
    }

    private static String sha256Hex(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject session(Player player) throws JSONException {
        Token token = new Token(player);
        accessTokens.put(token.access, token);
        refreshTokens.put(token.refresh, token);
        // The tokens are random UUIDs checked against memory and never expire, though expires_in
        // says 3600; Supabase Auth issues signed JWT access tokens that lapse after that many
        // seconds.
        return new JSONObject()
                .put("access_token", token.access)
                .put("refresh_token", token.refresh)
                .put("token_type", "bearer")
                .put("expires_in", 3600)
                .put("user", user(player));
    }

    private static JSONObject user(Player player) throws JSONException {
        return new JSONObject()
                .put("id", player.id)
                .put("email", player.email)
                .put("user_metadata", new JSONObject().put("name", player.name));
    }

    // ---- Views

    private JSONObject view(Player player, String battleView) throws JSONException {
        if (battleView.equals("reviews")) {
            requireReviewer(player);
            return new JSONObject().put("fairPlayReviews", reviews());
        }
        if (!battleView.equals("native")) throw new Fail(400, "Unknown battleView: " + battleView);
        JSONArray cells = new JSONArray();
        Map<Player, JSONObject> owners = new LinkedHashMap<>();
        for (Map.Entry<String, Player> entry : cellOwners.entrySet()) {
            Player owner = entry.getValue();
            String[] rowCol = entry.getKey().split(":");
            long row = Long.parseLong(rowCol[0]), col = Long.parseLong(rowCol[1]);
            cells.put(new JSONObject()
                    .put("cellId", entry.getKey())
                    .put("ownerUserId", owner.id)
                    .put("ownerName", owner.ownerName())
                    .put("ownerColor", owner.color)
                    .put("ownerActivityType", owner.activityType)
                    .put("minLat", row * CELL)
                    .put("maxLat", (row + 1) * CELL)
                    .put("minLng", col * CELL)
                    .put("maxLng", (col + 1) * CELL));
            JSONObject summary = owners.get(owner);
            if (summary == null) {
                summary = new JSONObject()
                        .put("userId", owner.id)
                        .put("ownerName", owner.ownerName())
                        .put("ownerColor", owner.color)
                        .put("claimedCells", 0)
                        .put("activityType", owner.activityType)
                        .put("ownedAreaSqMeters", 0.0);
                owners.put(owner, summary);
            }
            summary.put("claimedCells", summary.getInt("claimedCells") + 1);
            summary.put("ownedAreaSqMeters", summary.getDouble("ownedAreaSqMeters") + cellArea(row));
        }
        JSONArray shoes = new JSONArray();
        for (JSONObject shoe : player.shoes.values()) shoes.put(shoe);
        return new JSONObject()
                .put("battleAlias", player.alias)
                .put("battleColor", player.color)
                .put("battleActivityType", player.activityType)
                .put("runningShoes", shoes)
                .put("overview", new JSONObject()
                        .put("cells", cells)
                        .put("owners", new JSONArray(owners.values()))
                        .put("runCount", runCount));
    }

    private JSONArray reviews() throws JSONException {
        JSONArray list = new JSONArray();
        for (Run run : pendingRuns.values()) {
            JSONArray coordinates = new JSONArray();
            for (double[] p : run.points) coordinates.put(new JSONArray().put(p[1]).put(p[0]));
            list.put(new JSONObject()
                    .put("battleRunId", run.id)
                    .put("userName", run.player.ownerName())
                    .put("title", run.title)
                    .put("distanceMeters", run.distanceMeters)
                    .put("durationSeconds", run.durationSeconds)
                    .put("fairPlayScore", 35)
                    .put("fairPlayFlags", new JSONArray().put(new JSONObject()
                            .put("key", "implausible_speed")
                            .put("label", "Implausible speed")))
                    .put("routeGeoJson", new JSONObject()
                            .put("type", "LineString")
                            .put("coordinates", coordinates)));
        }
        return list;
    }

    private void requireReviewer(Player player) {
        for (String email : reviewers) {
            if (email.equalsIgnoreCase(player.email)) return;
        }
        throw new Fail(403, "Only reviewers may see fair-play reviews.");
    }

    // ---- Actions

    private JSONObject action(Player player, JSONObject body) throws JSONException {
        String action = text(body, "action");
        switch (action) {
            case "battle_preview_run": {
                requireSession(player, body);
                Enclosure enclosure = new Enclosure(player, points(body.optJSONObject("runSession")));
                return new JSONObject().put("preview", new JSONObject()
                        .put("canSave", !enclosure.cells.isEmpty())
                        .put("areaSqMeters", enclosure.areaSqMeters)
                        .put("claimedCellsCount", enclosure.cells.size())
                        .put("capturedCount", enclosure.capturedCount)
                        .put("defendedCount", enclosure.defendedCount));
            }
            case "battle_claim_run":
                return claim(player, body);
            case "battle_admin_fair_play_review":
                return review(player, body);
            case "privacy_request_account_deletion":
                if (!text(body, "confirmation").equals("RADERA")) throw new Fail(400, "Type RADERA to confirm.");
                deleteAccount(player);
                return new JSONObject();
            case "battle_update_setting":
                updateSetting(player, text(body, "key"), text(body, "value"));
                return new JSONObject();
            case "battle_add_running_shoe": {
                String brand = text(body, "brand"), model = text(body, "model");
                if (brand.isEmpty() || model.isEmpty()) throw new Fail(400, "Brand and model are required.");
                JSONObject shoe = new JSONObject()
                        .put("id", UUID.randomUUID().toString())
                        .put("brand", brand)
                        .put("model", model);
                player.shoes.put(shoe.getString("id"), shoe);
                return new JSONObject().put("runningShoe", shoe);
            }
            case "battle_remove_running_shoe":
                if (player.shoes.remove(text(body, "runningShoeId")) == null) throw new Fail(404, "Unknown running shoe.");
                return new JSONObject();
            default:
                throw new Fail(400, "Unknown action: " + action);
        }
    }

    private static void requireSession(Player player, JSONObject body) {
        if (!player.sessionIds.contains(text(body, "sessionId"))) throw new Fail(400, "Unknown session.");
    }

    private JSONObject claim(Player player, JSONObject body) throws JSONException {
        requireSession(player, body);
        JSONObject runSession = body.optJSONObject("runSession");
        if (runSession == null) throw new Fail(400, "runSession is required.");
        String runId = text(runSession, "id");
        if (!runId.isEmpty() && claimedRunIds.contains(runId)) throw new Fail(409, "This run is already saved.");
        String shoeId = text(body, "runningShoeId");
        if (!shoeId.isEmpty() && !player.shoes.containsKey(shoeId)) throw new Fail(400, "Unknown running shoe.");
        Run run = new Run();
        run.player = player;
        run.title = text(body, "title");
        run.distanceMeters = runSession.optDouble("distanceMeters", 0);
        run.durationSeconds = runSession.optDouble("durationSeconds", 0);
        run.points = points(runSession);
        Enclosure enclosure = new Enclosure(player, run.points);
        if (enclosure.cells.isEmpty()) throw new Fail(400, "The route does not enclose any area.");
        run.cells = enclosure.cells;
        if (!runId.isEmpty()) claimedRunIds.add(runId);
        if (averageSpeed(run) > MAX_SPEED) pendingRuns.put(run.id, run);
        else publish(run);
        return new JSONObject()
                .put("capturedCount", enclosure.capturedCount)
                .put("defendedCount", enclosure.defendedCount)
                .put("result", new JSONObject().put("capturedAreaSqMeters", enclosure.areaSqMeters));
    }

    private JSONObject review(Player player, JSONObject body) throws JSONException {
        requireReviewer(player);
        String decision = text(body, "decision");
        if (!decision.equals("approve") && !decision.equals("reject")) throw new Fail(400, "Unknown decision: " + decision);
        Run run = pendingRuns.remove(text(body, "battleRunId"));
        if (run == null) throw new Fail(404, "Unknown run.");
        if (decision.equals("approve")) publish(run);
        return new JSONObject().put("fairPlayReviews", reviews());
    }

    private void publish(Run run) {
        for (String cellId : run.cells) cellOwners.put(cellId, run.player);
        runCount++;
    }

    private void deleteAccount(Player player) {
        playersByEmail.values().remove(player);
        accessTokens.values().removeIf(token -> token.player == player);
        refreshTokens.values().removeIf(token -> token.player == player);
        cellOwners.values().removeIf(owner -> owner == player);
        pendingRuns.values().removeIf(run -> run.player == player);
    }

    private static void updateSetting(Player player, String key, String value) {
        switch (key) {
            case "alias":
                if (!value.isEmpty() && !value.matches("[\\p{L}\\p{N}_.-]{2,24}")) throw new Fail(400, "Invalid alias.");
                player.alias = value;
                break;
            case "color":
                if (!value.matches("#[0-9a-fA-F]{6}")) throw new Fail(400, "Invalid color.");
                player.color = value;
                break;
            case "activityType":
                if (!value.equals("walking") && !value.equals("running")) throw new Fail(400, "Invalid activity type.");
                player.activityType = value;
                break;
            default:
                throw new Fail(400, "Unknown setting: " + key);
        }
    }

    // ---- Geometry

    /** The run's points as {latitude, longitude, timestamp}. */
    private static List<double[]> points(JSONObject runSession) {
        List<double[]> points = new ArrayList<>();
        JSONArray array = runSession == null ? null : runSession.optJSONArray("points");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject p = array.optJSONObject(i);
            if (p == null) continue;
            points.add(new double[] {p.optDouble("latitude"), p.optDouble("longitude"), p.optDouble("timestamp", 0)});
        }
        points.removeIf(p -> Double.isNaN(p[0]) || Double.isNaN(p[1]));
        return points;
    }

    private static double averageSpeed(Run run) {
        if (run.durationSeconds > 0) return run.distanceMeters / run.durationSeconds;
        double meters = 0, seconds = 0;
        for (int i = 1; i < run.points.size(); i++) {
            double[] a = run.points.get(i - 1), b = run.points.get(i);
            meters += distance(a, b);
            seconds += b[2] - a[2];
        }
        return seconds > 0 ? meters / seconds : 0;
    }

    /** Haversine distance in metres between two {lat, lng} points. */
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Ray casting: whether (lat, lng) lies inside the polygon of {lat, lng} points. */
    private static boolean inside(List<double[]> polygon, double lat, double lng) {
        boolean in = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            double[] a = polygon.get(i), b = polygon.get(j);
            if ((a[0] > lat) != (b[0] > lat) && lng < (b[1] - a[1]) * (lat - a[0]) / (b[0] - a[0]) + a[1]) {
                in = !in;
            }
        }
        return in;
    }

    private static double cellArea(long row) {
        double side = CELL * METERS_PER_DEGREE;
        return side * side * Math.cos(Math.toRadians((row + 0.5) * CELL));
    }
}

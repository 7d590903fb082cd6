/*
 * Stand-in for the app's server (the real one can't be had): JDK HttpServer and Gson over stubs/localserver/server-data.json.
 * GET /hello: HelloResponse with a fresh key. GET /ticket/check?url=.. (header X-Key; unknown key 401): the ticket checked.
 * Ticket URL: http://127.0.0.1/ticket?lottery=<id>&draws=<n>[,<n>..]&lines=<main,main..>[+<bonus>][;<line>..]
 */
package localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;

public class LotteryServer {
    public static final String FILE = "stubs/localserver/server-data.json";
    static final int MAIN_SET = 1, BONUS_SET = 3, MAX_KEYS = 50;
    private static final Set<String> DATE_FIELDS = new HashSet<>(Arrays.asList("drawCountdown", "resultDate"));

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final JsonObject data;
    private final LinkedHashSet<String> keys = new LinkedHashSet<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    /** Loads the data file found by {@link #openData()}. */
    public LotteryServer() {
        this(openData());
    }

    /** Loads the data from the given JSON (closed afterwards); dates are turned into epoch ms here. */
    public LotteryServer(Reader data) {
        try (Reader r = data) {
            this.data = toEpoch(JsonParser.parseReader(r)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The data file {@value #FILE} under the working dir. */
    public static Reader openData() {
        Path p = Paths.get(FILE);
        try {
            if (Files.isRegularFile(p)) return Files.newBufferedReader(p, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        throw new IllegalStateException("No " + p.toAbsolutePath());
    }

    /** Binds 127.0.0.1:port (0 = a free port) and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/" */
    public synchronized String url() {
        if (server == null) throw new IllegalStateException("not started");
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        LotteryServer s = new LotteryServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(s.url());
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) send(ex, 404, error("not found"));
            else if ("/hello".equals(path)) send(ex, 200, hello());
            else if ("/ticket/check".equals(path)) checkTicket(ex, query(ex.getRequestURI().getRawQuery(), true));
            else send(ex, 404, error("not found"));
        } catch (RuntimeException e) {
            send(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    /** Splits a raw query; form-decodes (+ = space) when form is true, else only %XX escapes. */
    static Map<String, String> query(String raw, boolean form) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.putIfAbsent(decode(k, form), decode(v, form));
        }
        return m;
    }

    private static String decode(String s, boolean form) {
        return URLDecoder.decode(form ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    // ---- /hello ----

    private JsonObject hello() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder key = new StringBuilder();
        for (byte x : b) key.append(String.format("%02x", x));
        synchronized (keys) {
            keys.add(key.toString());
            while (keys.size() > MAX_KEYS) keys.remove(keys.iterator().next());
        }
        JsonObject o = new JsonObject();
        o.addProperty("key", key.toString());
        for (String f : new String[]{"general", "message", "bannerAds", "adMob", "lotteries"})
            o.add(f, data.has(f) ? data.get(f).deepCopy() : null);
        return o;
    }

    /** Returns a copy of the tree with ISO-8601 strings in date fields replaced by epoch ms. */
    private static JsonElement toEpoch(JsonElement e) {
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(toEpoch(x));
            return a;
        }
        if (!e.isJsonObject()) return e;
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
            JsonElement v = en.getValue();
            if (DATE_FIELDS.contains(en.getKey()) && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString())
                v = new JsonPrimitive(Instant.parse(v.getAsString()).toEpochMilli());
            o.add(en.getKey(), toEpoch(v));
        }
        return o;
    }

    // ---- /ticket/check ----

    private void checkTicket(HttpExchange ex, Map<String, String> q) throws IOException {
        String key = ex.getRequestHeaders().getFirst("X-Key");
        boolean known;
        synchronized (keys) {
            known = key != null && keys.contains(key);
        }
        if (!known) { send(ex, 401, error("unknown key")); return; }
        String url = q.get("url");
        Map<String, String> t;
        long lotteryId;
        List<Long> draws = new ArrayList<>();
        try {
            int qm = url.indexOf('?'), h = url.indexOf('#', Math.max(qm, 0));
            t = query(url.substring(qm + 1, h < 0 ? url.length() : h), false);
            lotteryId = Long.parseLong(t.get("lottery").trim());
            for (String d : t.get("draws").split(",")) draws.add(Long.parseLong(d.trim()));
            if (t.get("lines") == null || t.get("lines").isEmpty()) throw new IllegalArgumentException();
        } catch (Exception e) {
            send(ex, 400, error("malformed ticket url")); return;
        }
        JsonObject lottery = null;
        for (JsonElement l : arr(data, "lotteries"))
            if (l.getAsJsonObject().get("id").getAsLong() == lotteryId) lottery = l.getAsJsonObject();
        if (lottery == null) { send(ex, 404, error("unknown lottery")); return; }

        String[] lines = t.get("lines").split(";");
        JsonArray out = new JsonArray();
        for (long n : draws) {
            for (JsonElement r : arr(lottery, "results")) {
                JsonObject res = r.getAsJsonObject();
                if (res.get("drawNumber").isJsonNull() || res.get("drawNumber").getAsLong() != n) continue;
                JsonObject draw = new JsonObject();
                draw.addProperty("drawNumber", n);
                draw.add("resultDate", res.get("resultDate"));
                JsonArray ls = new JsonArray();
                for (int i = 0; i < lines.length; i++) ls.add(checkLine(i < 26 ? String.valueOf((char) ('A' + i)) : "L" + (i + 1), lines[i].trim(), res));
                draw.add("lines", ls);
                out.add(draw);
                break;
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("lotteryId", lotteryId);
        body.add("draws", out);
        send(ex, 200, body);
    }

    private static JsonArray arr(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private JsonObject checkLine(String name, String text, JsonObject result) {
        JsonObject line = new JsonObject();
        line.addProperty("name", name);
        if (!text.matches("\\d+(,\\d+)*([+ ]\\d+)?")) {
            JsonArray nonInt = new JsonArray();
            JsonObject v = new JsonObject();
            v.addProperty("value", text);
            nonInt.add(v);
            line.add("ballsInt", null);
            line.add("ballsNonInt", nonInt);
            line.addProperty("message", "Not a numeric line");
            line.addProperty("won", false);
            return line;
        }
        String[] parts = text.split("[+ ]", 2);
        List<String> drawnMain = new ArrayList<>(), drawnBonus = new ArrayList<>();
        for (JsonElement b : arr(result, "balls")) {
            JsonObject ball = b.getAsJsonObject();
            if (ball.get("value").isJsonNull()) continue;
            String v = norm(ball.get("value").getAsString());
            int id = ball.get("ballId").getAsInt();
            if (id == MAIN_SET) drawnMain.add(v); else if (id == BONUS_SET) drawnBonus.add(v);
        }
        JsonArray balls = new JsonArray();
        int main = 0, bonus = 0;
        for (String v : parts[0].split(",")) {
            boolean m = drawnMain.remove(norm(v));
            if (m) main++;
            balls.add(ball(MAIN_SET, norm(v), m));
        }
        if (parts.length > 1) {
            boolean m = drawnBonus.contains(norm(parts[1]));
            if (m) bonus++;
            balls.add(ball(BONUS_SET, norm(parts[1]), m));
        }
        JsonObject prize = null;
        for (JsonElement p : arr(result, "prizes")) {
            JsonObject po = p.getAsJsonObject();
            if (po.get("mainMatches").getAsInt() == main && po.get("bonusMatches").getAsInt() == bonus) prize = po;
        }
        String matched = main + (main == 1 ? " number" : " numbers") + (bonus > 0 ? " + Fireball" : "") + " matched";
        line.add("ballsInt", balls);
        line.add("ballsNonInt", null);
        line.addProperty("message", prize == null ? "No win" : matched + " \u2014 " + prizeText(prize));
        line.addProperty("won", prize != null);
        return line;
    }

    private static String norm(String v) {
        return v.trim().matches("\\d+") ? new BigInteger(v.trim()).toString() : v.trim();
    }

    private static JsonObject ball(int id, String value, boolean match) {
        JsonObject b = new JsonObject();
        b.addProperty("id", id);
        b.addProperty("value", value);
        b.addProperty("match", match);
        return b;
    }

    private static String prizeText(JsonObject p) {
        JsonElement amount = p.get("amount"), currency = p.get("currency"), specific = p.get("specificPrize");
        if (amount == null || amount.isJsonNull())
            return specific != null && !specific.isJsonNull() ? specific.getAsString() : "Prize";
        String num = String.format(Locale.US, "%,.2f", amount.getAsDouble()).replace(".00", "");
        String cur = currency == null || currency.isJsonNull() ? "" : currency.getAsString();
        return "USD".equals(cur) ? "$" + num : (num + " " + cur).trim();
    }
}

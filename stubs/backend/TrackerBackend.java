/*
 * TrackerBackend: a small replacement for the app's own tracking server, which cannot be had.
 * It answers login (register.php), data (fetch.php: req=access, req=linked, req=points), sharing
 * (link.php) and feedback (feedback.php). Every reply is computed from the request and from the
 * data loaded at start; state lives in memory and is never written back to the file.
 *
 * Run (Java 17 single-file launch, org.json 20240303 on the class path):
 *   java -cp json-20240303.jar stubs/backend/TrackerBackend.java <data.json> <keystore.p12> <storepass>
 * It serves HTTPS on 127.0.0.1:443 with the key entry of the PKCS12 key store and prints
 * "TrackerBackend ready" when listening. The host name is ignored; only the path counts.
 * Parameters come from the query string and the form body, merged.
 *
 * Data file (all times Unix seconds; a negative time means that many seconds before the
 * server started, so a sample stays current):
 *   {"accounts": [{"id": 1, "email": "...", "google_token": "..."}],
 *    "devices":  [{"id": 1, "account": 1, "hid": "...", "maker": "...", "model": "...", "label": "...",
 *                  "fcm": "...", "points": [[time, lat, lng, accuracy, speed, direction], ...]}],
 *    "links":    [{"from": accountId, "email": "linked e-mail", "time": ..., "unlinked": 0}],
 *    "sessions": [{"token": "...", "account": accountId, "device": deviceId}]}
 * A link lets the account owning "email" see the devices of account "from"; "unlinked": 1 means
 * that side has unlinked.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackerBackend {

    static final long START = now();
    static final Pattern EMAIL = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
    static JSONArray accounts, devices, links, sessions;
    static final List<JSONObject> feedbacks = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        JSONObject data = new JSONObject(Files.readString(Path.of(args[0])));
        accounts = data.getJSONArray("accounts");
        devices = data.getJSONArray("devices");
        links = data.getJSONArray("links");
        sessions = data.getJSONArray("sessions");
        for (JSONObject d : list(devices)) {
            List<JSONArray> points = new ArrayList<>();
            for (Object p : d.getJSONArray("points")) {
                ((JSONArray) p).put(0, absolute(((JSONArray) p).getLong(0)));
                points.add((JSONArray) p);
            }
            points.sort((a, b) -> Long.compare(a.getLong(0), b.getLong(0)));
            d.put("points", new JSONArray(points));
        }
        for (JSONObject l : list(links)) {
            l.put("time", absolute(l.getLong("time")));
        }

        char[] pass = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", TrackerBackend::handle);
        server.start();
        System.out.println("TrackerBackend ready");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = null;
        int status = 200;
        try {
            Map<String, String> p = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), p);
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            switch (exchange.getRequestURI().getPath()) {
                case "/register.php": reply = register(p); break;
                case "/fetch.php": reply = fetch(p); break;
                case "/link.php": reply = link(p); break;
                case "/feedback.php": reply = feedback(p); break;
                default: status = 404;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
        }
        byte[] body = reply == null ? ("HTTP " + status).getBytes(StandardCharsets.UTF_8)
                : reply.put("server_time", now()).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply == null ? "text/plain" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Splits a=b&c=d; a value that is not valid URL encoding is kept as it came. */
    static void parse(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
            }
            into.put(key, value);
        }
    }

    static JSONObject register(Map<String, String> p) {
        if (p.getOrDefault("res", "").isEmpty() || p.getOrDefault("sig", "").isEmpty()) {
            return error("LOGIN_FAILED");
        }
        String glk = p.getOrDefault("glk", "");
        JSONObject account = find(accounts, "google_token", glk);
        if (account == null) {
            account = new JSONObject().put("id", nextId(accounts)).put("email", "").put("google_token", glk);
            accounts.put(account);
        }
        String hid = p.getOrDefault("hid", "");
        JSONObject device = find(devices, "hid", hid);
        if (device == null) {
            device = new JSONObject().put("id", nextId(devices)).put("hid", hid).put("label", "").put("points", new JSONArray());
            devices.put(device);
        }
        device.put("account", account.getInt("id")).put("maker", p.getOrDefault("man", ""))
                .put("model", p.getOrDefault("mod", "")).put("fcm", p.getOrDefault("ggk", ""));
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        StringBuilder token = new StringBuilder();
        for (byte b : random) token.append(String.format("%02x", b));
        sessions.put(new JSONObject().put("token", token).put("account", account.getInt("id")).put("device", device.getInt("id")));
        return new JSONObject().put("ok", 1).put("ses", token.toString()).put("aid", account.getInt("id")).put("did", device.getInt("id"));
    }

    static JSONObject fetch(Map<String, String> p) {
        JSONObject session = find(sessions, "token", p.getOrDefault("tk", ""));
        if (session == null) return new JSONObject().put("error", new JSONArray().put("INVALID_TOKEN"));
        int me = session.getInt("account");
        String req = p.getOrDefault("req", "");
        if (req.equals("access")) {
            JSONArray my = new JSONArray(), shared = new JSONArray(), points = new JSONArray();
            List<JSONObject> seen = new ArrayList<>();
            for (JSONObject d : list(devices)) {
                if (d.getInt("account") == me) {
                    my.put(new JSONArray().put(d.getInt("id")).put(d.optString("maker")).put(d.optString("model")).put(d.optString("label")));
                    seen.add(d);
                }
            }
            for (JSONObject l : list(links)) {
                if (l.optInt("unlinked") == 0 && l.getString("email").equalsIgnoreCase(email(me)) && l.getInt("from") != me) {
                    for (JSONObject d : list(devices)) {
                        if (d.getInt("account") == l.getInt("from")) {
                            shared.put(new JSONArray().put(d.getInt("id")).put(d.optString("maker")).put(d.optString("model"))
                                    .put(email(l.getInt("from"))).put(l.getLong("time")).put(d.optString("label")));
                            seen.add(d);
                        }
                    }
                }
            }
            for (JSONObject d : seen) {
                JSONArray pts = d.getJSONArray("points");
                if (pts.length() > 0) {
                    JSONArray last = pts.getJSONArray(pts.length() - 1);
                    points.put(new JSONArray().put(d.getInt("id")).put(last.getLong(0)).put(last.get(1)).put(last.get(2)));
                }
            }
            return ok().put("data", new JSONObject().put("my", my).put("shared", shared).put("points", points));
        }
        if (req.equals("linked")) return ok().put("data", linkedRows(me));
        if (req.equals("points")) return points(p, session);
        return error("INVALID_REQUEST");
    }

    static JSONObject points(Map<String, String> p, JSONObject session) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        long from, to;
        try {
            from = format.parse(p.getOrDefault("fr", "")).getTime() / 1000;
        } catch (ParseException e) {
            return error("BAD_FROM");
        }
        try {
            to = format.parse(p.getOrDefault("to", "")).getTime() / 1000;
        } catch (ParseException e) {
            return error("BAD_TO");
        }
        if (from > to) return error("FROM_MORE_THAN_TO");
        JSONObject device;
        try {
            device = find(devices, "id", p.containsKey("dev") ? Integer.parseInt(p.get("dev")) : session.getInt("device"));
        } catch (NumberFormatException e) {
            device = null;
        }
        if (device == null) return error("INVALID_DEVICE");
        int me = session.getInt("account");
        boolean allowed = device.getInt("account") == me;
        for (JSONObject l : list(links)) {
            allowed |= l.getInt("from") == device.getInt("account") && l.optInt("unlinked") == 0
                    && l.getString("email").equalsIgnoreCase(email(me));
        }
        if (!allowed) return error("NOT_LINKED");

        JSONArray data = new JSONArray(), previousNext = new JSONArray();
        JSONArray pts = device.getJSONArray("points");
        Long previous = null, next = null;
        for (int i = 0; i < pts.length(); i++) {
            long time = pts.getJSONArray(i).getLong(0);
            if (time < from) previous = time;
            else if (time > to && next == null) next = time;
            else if (time <= to) data.put(pts.getJSONArray(i));
        }
        if (previous != null) previousNext.put(previous);
        if (next != null) previousNext.put(next);
        JSONObject reply = ok().put("data", data).put("ggk", device.optString("fcm")).put("previous_next", previousNext);
        if (pts.length() > 0) reply.put("last_active", pts.getJSONArray(pts.length() - 1).getLong(0));
        return reply;
    }

    static JSONObject link(Map<String, String> p) {
        JSONObject session = find(sessions, "token", p.getOrDefault("tk", ""));
        if (session == null) return new JSONObject().put("error", new JSONArray().put("INVALID_TOKEN"));
        int me = session.getInt("account");
        String mail = p.getOrDefault("mail", "").trim();
        if (mail.isEmpty()) return error("INVALID_REQUEST");
        JSONObject own = null;
        for (JSONObject l : list(links)) {
            if (l.getInt("from") == me && l.getString("email").equalsIgnoreCase(mail)) own = l;
        }
        if (p.getOrDefault("unlink", "").equals("1")) {
            JSONObject other = null;
            for (JSONObject l : list(links)) {
                JSONObject owner = find(accounts, "id", l.getInt("from"));
                if (owner != null && owner.optString("email").equalsIgnoreCase(mail) && l.getString("email").equalsIgnoreCase(email(me))) other = l;
            }
            if (own != null) {
                links.remove(list(links).indexOf(own));
            } else if (other != null && other.optInt("unlinked") == 0) {
                other.put("unlinked", 1);
            } else {
                return error("NOT_LINKED");
            }
        } else {
            if (!EMAIL.matcher(mail).find()) return error("INVALID_EMAIL");
            if (mail.equalsIgnoreCase(email(me))) return error("SELF_LINK");
            JSONObject target = null;
            for (JSONObject a : list(accounts)) {
                if (a.optString("email").equalsIgnoreCase(mail)) target = a;
            }
            if (target == null) return error("ACC_NOT_FOUND");
            if (own != null) return error("ALREADY_LINKED");
            links.put(new JSONObject().put("from", me).put("email", target.getString("email")).put("time", now()).put("unlinked", 0));
        }
        return ok().put("linked", linkedRows(me));
    }

    static JSONObject feedback(Map<String, String> p) {
        JSONObject session = find(sessions, "token", p.getOrDefault("tk", ""));
        if (session == null) return new JSONObject().put("error", new JSONArray().put("INVALID_TOKEN"));
        int account = session.getInt("account");
        String text = p.getOrDefault("feedback", "").trim();
        if (text.isEmpty()) return error("EMPTY_TEXT");
        int recent = 0;
        for (JSONObject f : feedbacks) {
            if (f.getInt("account") == account && f.getLong("time") > now() - 3600) recent++;
        }
        if (recent >= 5) return error("ERROR_TOO_MANY");
        feedbacks.add(new JSONObject().put("account", account).put("time", now()).put("text", text));
        System.out.println("Feedback from account " + account + ": " + text);
        return ok();
    }

    /** The e-mails that this account linked: [e-mail, time linked, 1 when that side unlinked]. */
    static JSONArray linkedRows(int account) {
        JSONArray rows = new JSONArray();
        for (JSONObject l : list(links)) {
            if (l.getInt("from") == account) {
                rows.put(new JSONArray().put(l.getString("email")).put(l.getLong("time")).put(l.optInt("unlinked")));
            }
        }
        return rows;
    }

    static String email(int account) {
        JSONObject a = find(accounts, "id", account);
        return a == null ? "" : a.optString("email");
    }

    static JSONObject find(JSONArray array, String key, Object value) {
        for (JSONObject o : list(array)) {
            if (String.valueOf(o.opt(key)).equals(String.valueOf(value))) return o;
        }
        return null;
    }

    static int nextId(JSONArray array) {
        int max = 0;
        for (JSONObject o : list(array)) max = Math.max(max, o.getInt("id"));
        return max + 1;
    }

    static List<JSONObject> list(JSONArray array) {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) result.add(array.getJSONObject(i));
        return result;
    }

    static JSONObject ok() {
        return new JSONObject().put("ok", 1);
    }

    static JSONObject error(String code) {
        return new JSONObject().put("ok", 0).put("error", new JSONArray().put(code));
    }

    static long absolute(long time) {
        return time < 0 ? START + time : time;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}

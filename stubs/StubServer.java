// StubServer: a local stand-in for the Anveo HTTP API (v1 SMS send, v2 DID.LIST/DID.UPDATE) and
// the push relay server (/v2/<action>), which can't be reached here. HTTPS on 127.0.0.1:443 with
// stubs/.tls/stub.p12 (from stubs/tls.sh); in-memory state loaded from stubs/accounts.txt;
// GET /stub/state dumps the state as JSON. Run from the repo root (or from inside stubs/):
//     java stubs/StubServer.java [serverFlags]
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.SSLContext;

@SuppressWarnings({"unchecked", "serial"})
public class StubServer {
    static final String TEXT = "text/plain; charset=utf-8", XML = "text/xml; charset=utf-8";
    static final String JSON = "application/json; charset=utf-8";
    static final Obj state = new Obj();

    record Reply(int status, String type, String body) {}

    static class Obj extends LinkedHashMap<String, Object> {}

    static class Query extends LinkedHashMap<String, List<String>> {
        String one(String name) {
            return containsKey(name) ? get(name).get(0) : null;
        }
    }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(Files.exists(Path.of("stubs", "accounts.txt")) ? "stubs" : ".");
        List<Object> accounts = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve("accounts.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 2 || f[0].startsWith("#")) continue;
            List<Object> dids = new ArrayList<>();
            for (int i = 2; i < f.length; i++) dids.add(obj("e164", f[i], "smsUrl", ""));
            accounts.add(obj("key", f[0], "account", f[1], "dids", dids));
        }
        state.putAll(obj("serverFlags", args.length > 0 ? args[0] : "", "accounts", accounts));
        for (String k : List.of("sms", "devices", "acks", "muids")) state.put(k, new ArrayList<>());

        System.setProperty("javax.net.ssl.keyStore", dir.resolve(".tls/stub.p12").toString());
        System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("StubServer listening on https://127.0.0.1:443 serverFlags=" + state.get("serverFlags"));
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            URI uri = ex.getRequestURI();
            Query q = new Query();
            for (String part : Objects.toString(uri.getRawQuery(), "").split("&")) {
                String[] kv = part.split("=", 2);
                if (part.isEmpty()) continue;
                q.computeIfAbsent(dec(kv[0]), k -> new ArrayList<>()).add(kv.length > 1 ? dec(kv[1]) : "");
            }
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            System.out.println(ex.getRequestMethod() + " " + uri.getPath() + " " + q);
            Reply r;
            synchronized (state) {
                r = route(ex.getRequestMethod(), uri.getPath(), q, body);
            }
            byte[] out = r.body().getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.status(), out.length);
            ex.getResponseBody().write(out);
        }
    }

    static Reply route(String method, String path, Query q, String body) {
        if (path.matches("/(api/v1|anveoApiTestV1)\\.asp")) return v1(path, q);
        if (path.matches("/(api/v2|anveoApiTestV2)\\.asp")) return v2(q);
        if (path.startsWith("/v2/")) return new Reply(200, JSON, write(relay(path.substring(4), q, body)));
        if (path.equals("/stub/state") && method.equals("GET")) return new Reply(200, JSON, write(state));
        return new Reply(404, TEXT, "not found\n");
    }

    static Reply v1(String path, Query q) {
        String key = q.one("apikey"), from = q.one("from"), to = q.one("destination"), text = q.one("message");
        Obj acct = find(state, "accounts", "key", key);
        if (acct == null || find(acct, "dids", "e164", from) == null) {
            return new Reply(403, TEXT, "result=error unknown key or foreign DID\n");
        }
        if (!"sms".equals(q.one("action")) || to == null || !to.matches("\\d+") || text == null || text.isEmpty()) {
            return new Reply(400, TEXT, "result=error bad input\n");
        }
        List<Object> sms = list(state, "sms");
        sms.add(obj("path", path, "key", key, "from", from, "destination", to, "message", text));
        return new Reply(200, TEXT, "result=success msgid=" + sms.size() + "\n");
    }

    static Reply v2(Query q) {
        Obj acct = find(state, "accounts", "key", q.one("userkey"));
        String action = q.one("action");
        if (acct == null) return xml("<ERROR>unknown userkey</ERROR>");
        if ("DID.LIST".equals(action)) {
            StringBuilder b = new StringBuilder("<DIDS>");
            for (Object o : list(acct, "dids")) {
                Obj d = (Obj) o;
                b.append("<DID E164=\"" + esc(d.get("e164")) + "\" ACCOUNT_NUMBER=\"" + esc(acct.get("account"))
                        + "\" SMS_URL=\"" + esc(d.get("smsUrl")) + "\"/>");
            }
            return xml(b + "</DIDS>");
        }
        if (!"DID.UPDATE".equals(action)) return xml("<ERROR>unknown action</ERROR>");
        Obj d = find(acct, "dids", "e164", q.one("param[FILTER.E164]"));
        String number = q.one("param[ACCOUNT_NUMBER]"), url = q.one("param[SMS_URL]");
        if (d == null) return xml("<ERROR>unknown DID</ERROR>");
        if (number != null && !number.equals(acct.get("account"))) return xml("<ERROR>wrong ACCOUNT_NUMBER</ERROR>");
        if (url == null) return xml("<ERROR>missing SMS_URL</ERROR>");
        d.put("smsUrl", url);
        return xml("<RESULT>SUCCESS</RESULT>");
    }

    static Reply xml(String inner) {
        return new Reply(200, XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><RESPONSE>" + inner + "</RESPONSE>");
    }

    static Obj relay(String action, Query q, String body) {
        String reg = q.one("registration_id");
        List<String> dids = q.getOrDefault("dids[]", List.of());
        Obj dev = find(state, "devices", "registrationId", reg);
        Obj ok = obj("status", "success");
        if (action.equals("registerFCM")) {
            if (reg == null) return error("missing registration_id");
            if (dev == null) list(state, "devices").add(dev = obj("registrationId", reg));
            String token = UUID.randomUUID().toString().replace("-", "");
            dev.putAll(obj("token", token, "dids", new ArrayList<>(dids), "push", false,
                    "registrations", (Long) dev.getOrDefault("registrations", 0L) + 1));
            return obj("status", "success", "token", token, "serverFlags", state.get("serverFlags"));
        }
        if (!action.matches("(en|dis)ablePushNotifications|AckMsgReceived|SyncMuid")) return error("unknown action");
        if (dev == null) return error("unknown device");
        if (action.endsWith("PushNotifications")) {
            if (!dids.isEmpty()) dev.put("dids", new ArrayList<>(dids));
            dev.put("push", action.startsWith("enable"));
            return ok;
        }
        List<Object> msgs;
        try {
            int[] p = {0};
            msgs = list(read(body, p), "msgs");
            if (skip(body, p) < body.length() || !msgs.stream().allMatch(m -> m instanceof Map)) {
                throw new IllegalArgumentException();
            }
        } catch (RuntimeException e) {
            return error("bad JSON body");
        }
        if (action.equals("AckMsgReceived")) {
            for (Object m : msgs) list(state, "acks").add(obj("registrationId", reg, "msg", m));
            return ok;
        }
        List<Object> out = new ArrayList<>(), muids = list(state, "muids");
        for (Object o : msgs) {
            Obj m = (Obj) o;
            String muid = String.valueOf(m.get("muid"));
            Object id = m.get("id"), did = m.get("did"), contact = m.get("contact");
            if (List.of("null", "0", "").contains(muid)) {
                long n = 1000 + muids.size();
                muids.add(obj("muid", n, "id", id, "did", did, "contact", contact));
                out.add(obj("newMuid", n, "id", id, "did", did, "contact", contact, "ts", m.get("ts")));
            } else {
                out.add(obj("muid", muid));
            }
        }
        ok.put("msgs", out);
        return ok;
    }

    static Obj error(String text) {
        return obj("status", "error", "error", text);
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static Obj obj(Object... kv) {
        Obj m = new Obj();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static List<Object> list(Object map, String key) {
        return (List<Object>) ((Obj) map).get(key);
    }

    static Obj find(Obj owner, String items, String key, Object value) {
        for (Object o : list(owner, items)) {
            if (value != null && value.equals(((Obj) o).get(key))) return (Obj) o;
        }
        return null;
    }

    static String esc(Object v) {
        return String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String write(Object v) {
        StringJoiner j = new StringJoiner(",", v instanceof Map ? "{" : "[", v instanceof Map ? "}" : "]");
        if (v instanceof Map<?, ?> m) {
            m.forEach((k, x) -> j.add(write(String.valueOf(k)) + ":" + write(x)));
        } else if (v instanceof List<?> l) {
            l.forEach(x -> j.add(write(x)));
        } else if (v instanceof String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
            }
            return b.append('"').toString();
        } else {
            return String.valueOf(v);
        }
        return j.toString();
    }

    // Minimal recursive-descent JSON reader (objects, arrays, strings, numbers, true/false/null);
    // p[0] is the read position.
    static Object read(String s, int[] p) {
        char c = s.charAt(skip(s, p));
        if (c == '{' || c == '[') {
            Obj m = new Obj();
            List<Object> l = new ArrayList<>();
            for (p[0]++; s.charAt(skip(s, p)) != (c == '{' ? '}' : ']'); p[0] += s.charAt(skip(s, p)) == ',' ? 1 : 0) {
                Object v = read(s, p);
                if (c == '[') {
                    l.add(v);
                } else if (v instanceof String k && s.charAt(skip(s, p)) == ':') {
                    p[0]++;
                    m.put(k, read(s, p));
                } else {
                    throw new IllegalArgumentException("bad JSON object");
                }
            }
            p[0]++;
            return c == '{' ? m : l;
        }
        StringBuilder b = new StringBuilder();
        if (c == '"') {
            for (c = s.charAt(++p[0]); c != '"'; c = s.charAt(++p[0])) {
                int k = c == '\\' ? "nrtbfu".indexOf(c = s.charAt(++p[0])) : -1;
                c = k == 5 ? (char) Integer.parseInt(s.substring(p[0] + 1, (p[0] += 4) + 1), 16) : c;
                b.append(k >= 0 && k < 5 ? "\n\r\t\b\f".charAt(k) : c);
            }
            p[0]++;
            return b.toString();
        }
        while (p[0] < s.length() && ",]} \t\r\n".indexOf(s.charAt(p[0])) < 0) b.append(s.charAt(p[0]++));
        String w = b.toString();
        return w.equals("null") ? null : w.matches("true|false") ? (Object) Boolean.valueOf(w) : new BigDecimal(w);
    }

    static int skip(String s, int[] p) {
        while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++;
        return p[0];
    }
}

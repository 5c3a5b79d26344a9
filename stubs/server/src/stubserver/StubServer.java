// Stand-in for the app's REST server: start-up, routing, token check, request/response helpers, files.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * In-memory server answering the app's calls on 127.0.0.1. State is loaded from a JSON data file at
 * every start; uploads go to a fresh temp folder served under DbContents/.
 */
public class StubServer {

    public static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final Gson GSON = new Gson();
    static final String[] TABLES = {"AppUsers", "States", "Districts", "Tehsils", "Finances", "Branches", "Records",
            "Confirmations", "VehiclePhotos", "DocumentPhotos", "BlackList", "PaymentMethods", "QRCodes",
            "AccountTransactions", "OTPs", "Subscriptions", "KYCs", "TempRecords", "VehicleDetailsViews", "Feedbacks"};

    enum Auth { NONE, USER, ADMIN }

    interface Handler { void handle(Req r) throws Exception; }

    record Route(Auth auth, Handler handler) { }

    /** Thrown by handlers to answer a status other than 200. */
    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    static Fail fail(int code, String message) { return new Fail(code, message); }

    final JsonObject firm;
    final Map<String, List<JsonObject>> db = new HashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Path files;
    private final Map<String, Route> routes = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService pool;

    // region ... start / stop ......................................................................
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data.json");
        start(port, data);
        System.out.println("Stub server listening on http://127.0.0.1:" + port + "/ (data " + data + ")");
    }

    public static StubServer start(int port, Path dataFile) throws IOException {
        return new StubServer(port, dataFile);
    }

    private StubServer(int port, Path dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        firm = data.getAsJsonObject("Firm");
        for (String t : TABLES) {
            List<JsonObject> rows = new ArrayList<>();
            JsonArray a = data.has(t) ? data.getAsJsonArray(t) : new JsonArray();
            for (JsonElement e : a) rows.add(e.getAsJsonObject());
            db.put(t, rows);
        }
        files = Files.createTempDirectory("stubserver");
        AccountApi.register(this);
        RecordApi.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::dispatch);
        http.start();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try (Stream<Path> s = Files.walk(files)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }
    // endregion

    // region ... routing ..........................................................................
    void route(String method, String path, Auth auth, Handler handler) {
        routes.put(method + " " + path, new Route(auth, handler));
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Req r = new Req(this, ex);
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            String method = ex.getRequestMethod();
            if (method.equals("GET") && path.startsWith("DbContents/")) {
                serveFile(r, path);
                return;
            }
            if (method.equals("GET") && path.equals("common/bank_details.html")) {
                r.send(200, "text/html; charset=utf-8", bankDetailsPage().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("api/Branches/GetBranches/")) {
                r.pathArg = path.substring("api/Branches/GetBranches/".length());
                path = "api/Branches/GetBranches";
            }
            Route route = routes.get(method + " " + path);
            if (route == null) throw fail(404, "Not found: " + method + " " + path);
            if (route.auth() != Auth.NONE) {
                r.user = userByToken(ex.getRequestHeaders().getFirst("Authorization"));
                if (r.user == null) throw fail(401, "Unauthorized");
                if (route.auth() == Auth.ADMIN && !bool(r.user, "IsAdmin")) throw fail(403, "Admins only");
            }
            route.handler().handle(r);
        } catch (Fail f) {
            r.send(f.code, "text/plain; charset=utf-8", f.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            r.send(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JsonObject userByToken(String header) {
        if (header == null) return null;
        String token = header.startsWith("Bearer ") ? header.substring(7).trim() : header.trim();
        Integer id = tokens.get(token);
        return id == null ? null : find("AppUsers", "AppUserId", id);
    }

    private void serveFile(Req r, String path) throws IOException {
        Path p = files.resolve(URLDecoder.decode(path, StandardCharsets.UTF_8)).normalize();
        if (!p.startsWith(files) || !Files.isRegularFile(p)) throw fail(404, "No such file");
        String name = p.getFileName().toString().toLowerCase();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".pdf") ? "application/pdf" : "image/jpeg";
        r.send(200, type, Files.readAllBytes(p));
    }

    private String bankDetailsPage() {
        JsonObject b = firm.getAsJsonObject("BankDetails");
        StringBuilder rows = new StringBuilder();
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            rows.append("<tr><th>").append(html(e.getKey())).append("</th><td>")
                    .append(html(e.getValue().getAsString())).append("</td></tr>\n");
        }
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Bank details</title></head><body>\n<h1>"
                + html(str(firm, "FirmName")) + "</h1>\n<p>Pay the bill to this account:</p>\n<table>\n" + rows
                + "</table>\n<p>" + html(str(firm, "Address")) + " - " + html(str(firm, "ContactNos")) + "</p>\n</body></html>\n";
    }

    static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    // endregion

    // region ... data helpers .....................................................................
    List<JsonObject> t(String table) { return db.get(table); }

    JsonObject find(String table, String key, Object value) {
        for (JsonObject o : t(table)) {
            if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsString().equals(String.valueOf(value))) return o;
        }
        return null;
    }

    List<JsonObject> where(String table, String key, Object value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : t(table)) {
            if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsString().equals(String.valueOf(value))) out.add(o);
        }
        return out;
    }

    int nextId(String table, String key) {
        int max = 0;
        for (JsonObject o : t(table)) max = Math.max(max, num(o, key));
        return max + 1;
    }

    static String str(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? null : o.get(k).getAsString();
    }

    static String strOr(JsonObject o, String k) {
        String s = str(o, k);
        return s == null ? "" : s;
    }

    static int num(JsonObject o, String k) {
        String s = str(o, k);
        try {
            return s == null ? 0 : (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            throw fail(400, "Invalid " + k);
        }
    }

    static double dbl(JsonObject o, String k) {
        String s = str(o, k);
        try {
            return s == null ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            throw fail(400, "Invalid " + k);
        }
    }

    static boolean bool(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean();
    }

    /** A new object with the given keys copied from o (missing keys left out). */
    static JsonObject pick(JsonObject o, String... keys) {
        JsonObject out = new JsonObject();
        for (String k : keys) if (o.has(k)) out.add(k, o.get(k).deepCopy());
        return out;
    }

    static String now() { return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(TS); }

    static LocalDate date(String s, String what) {
        try {
            return LocalDate.parse(s.trim().substring(0, 10));
        } catch (RuntimeException e) {
            throw fail(400, "Invalid " + what);
        }
    }

    static String newId() { return UUID.randomUUID().toString(); }

    static String fullName(JsonObject u) {
        StringBuilder b = new StringBuilder();
        for (String k : new String[]{"FirstName", "MiddleName", "LastName"}) {
            String s = str(u, k);
            if (s != null && !s.isEmpty()) b.append(b.length() > 0 ? " " : "").append(s);
        }
        return b.toString();
    }

    /** The subscription of the user covering today, or null. */
    JsonObject activeSubscription(int appUserId) {
        LocalDate today = LocalDate.now();
        for (JsonObject s : where("Subscriptions", "AppUserId", appUserId)) {
            if (!date(str(s, "FromDate"), "FromDate").isAfter(today) && !date(str(s, "ToDate"), "ToDate").isBefore(today)) return s;
        }
        return null;
    }

    /** Saves an uploaded part under folder (relative to DbContents' root) and answers the stored file name. */
    String save(Req.Part part, String folder) throws IOException {
        String ext = ".jpg";
        if (part.fileName() != null && part.fileName().lastIndexOf('.') > 0) {
            ext = part.fileName().substring(part.fileName().lastIndexOf('.')).toLowerCase().replaceAll("[^.a-z0-9]", "");
        }
        String name = UUID.randomUUID().toString().replace("-", "") + ext;
        Path dir = files.resolve(folder);
        Files.createDirectories(dir);
        Files.write(dir.resolve(name), part.data());
        return name;
    }
    // endregion

    // region ... request ..........................................................................
    /** One exchange: query, body, multipart parts, the signed user, and the answer. */
    static class Req {
        record Part(String fileName, byte[] data) {
            String text() { return new String(data, StandardCharsets.UTF_8); }
        }

        final HttpExchange ex;
        final Map<String, String> query = new LinkedHashMap<>();
        JsonObject user;
        String pathArg;
        private byte[] body;
        private Map<String, Part> parts;
        private boolean sent;

        Req(StubServer server, HttpExchange ex) {
            this.ex = ex;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int i = pair.indexOf('=');
                    String k = i < 0 ? pair : pair.substring(0, i);
                    String v = i < 0 ? "" : pair.substring(i + 1);
                    query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                }
            }
        }

        int userId() { return num(user, "AppUserId"); }

        String q(String k) { return query.get(k); }

        String qRequired(String k) {
            String v = query.get(k);
            if (v == null || v.trim().isEmpty()) throw fail(400, k + " is required");
            return v.trim();
        }

        int qInt(String k) {
            try {
                return Integer.parseInt(qRequired(k));
            } catch (NumberFormatException e) {
                throw fail(400, "Invalid " + k);
            }
        }

        byte[] body() throws IOException {
            if (body == null) {
                try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
            }
            return body;
        }

        JsonObject json() throws IOException {
            String s = new String(body(), StandardCharsets.UTF_8).trim();
            if (s.isEmpty()) return new JsonObject();
            try {
                return JsonParser.parseString(s).getAsJsonObject();
            } catch (RuntimeException e) {
                throw fail(400, "Body is not a JSON object");
            }
        }

        /** A multipart/form-data part by name, or null. */
        Part part(String name) throws IOException {
            if (parts == null) parts = parseMultipart();
            return parts.get(name);
        }

        String partText(String name) throws IOException {
            Part p = part(name);
            if (p == null || p.text().trim().isEmpty()) throw fail(400, name + " is required");
            return p.text().trim();
        }

        Part partFile(String name) throws IOException {
            Part p = part(name);
            if (p == null || p.data().length == 0) throw fail(400, name + " file is required");
            return p;
        }

        private Map<String, Part> parseMultipart() throws IOException {
            Map<String, Part> out = new HashMap<>();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            int bi = type == null ? -1 : type.indexOf("boundary=");
            if (bi < 0) throw fail(400, "Expected multipart/form-data");
            String boundary = type.substring(bi + 9).split(";")[0].trim().replace("\"", "");
            byte[] b = body();
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(b, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
                start += 2; // CRLF after the delimiter
                int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(b, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
                if (headEnd < 0 || next < 0) break;
                String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
                String name = headerParam(head, "name");
                if (name != null) {
                    byte[] data = java.util.Arrays.copyOfRange(b, headEnd + 4, next);
                    out.put(name, new Part(headerParam(head, "filename"), data));
                }
                pos = next + 2;
            }
            return out;
        }

        private static String headerParam(String head, String param) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + param + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] a, byte[] p, int from) {
            outer:
            for (int i = Math.max(0, from); i <= a.length - p.length; i++) {
                for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
                return i;
            }
            return -1;
        }

        void json(Object o) throws IOException {
            String s = o instanceof JsonElement ? o.toString() : GSON.toJson(o);
            send(200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        void text(String s) throws IOException {
            send(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        void send(int code, String type, byte[] bytes) throws IOException {
            if (sent) return;
            sent = true;
            ex.getResponseHeaders().set("Content-Type", type);
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            // One connection a request, so that no client keeps one to a server that has stopped.
            ex.getResponseHeaders().set("Connection", "close");
            ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) ex.getResponseBody().write(bytes);
        }
    }
    // endregion
}

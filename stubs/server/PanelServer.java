/*
 * PanelServer: a small working replacement of the panel's server, for development and tests only.
 * It is not the real server. Plain JDK (com.sun.net.httpserver), no other library, so it runs as
 *     java stubs/server/PanelServer.java [port] [dataDir] [storeDir]
 * (defaults 8080, stubs/server/data, a new temp dir) and also compiles with the app, where tests
 * start it in-process with PanelServer.start(0, dataDir, storeDir) and read getPort().
 *
 * What it serves comes from the data folder (stubs/server/data):
 *   members.json          panel members: e-mail, password (empty = e-mail alone registers),
 *                         provisioning id, candidate client identifiers, settings files, panel days
 *   settings/*.json       passive and survey settings templates, flat JSON objects
 *   definitions/ID.json   survey definitions
 *   images/ID.png         survey images
 *   appstrings.json       the app strings file
 *   legal/NAME.html       legal documents, their version in a JSON comment after </html>; a
 *                         settings value that is a path ("/legal/terms.html") is sent as a URL
 * What it is given is kept in the store folder: one JSON file per issued client key (its settings,
 * device facts, diary restarts, last time report) and the uploads under uploads/KEY/.
 *
 * Protocol (form-encoded POST bodies; JSON object answers; only 200 is success):
 *   POST /register            clientType, email + userKey | provId, clientIdentifier, device facts
 *                             -> {"result":"SUCCESSFUL","clientKey":K}
 *                              | {"result":"SELECT_CLIENT","title":T,"clientIdentifiers":[..]}
 *                              | {"result":"INVALID_CREDENTIALS"} | {"result":"INVALID_REQUEST"}
 *   POST /settings/passive    clientKey, revision -> the client's settings, or only {"revision":n}
 *   POST /settings/survey       when the client already has revision n; 404 for an unknown key
 *   GET  /definition?id=ID    -> {"id":ID,"definition":"<definition JSON text>"}
 *   GET  /images/ID.png       -> PNG bytes
 *   GET  /appstrings.json     -> the app strings file
 *   GET  /legal/NAME.html     -> a legal document
 *   POST /timesync/KEY        clientTime -> {"serverTime": epoch ms}
 *   POST /upload/KEY          name, payload -> {"stored": name}
 *   POST /diary/restart?clientKey=K   restarts the survey client's diary from today
 *   GET  /compliance/K        -> {"last_updated":..,"total_days":n,"valid_days":n}
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class PanelServer {

    private static final DateTimeFormatter PANEL_DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    private static final String SAFE_ID = "[A-Za-z0-9._-]+";

    private final HttpServer http;
    private final File dataDir;
    private final File clientsDir;
    private final File uploadsDir;
    private final Map<String, Object> membersFile;
    private final Map<String, Map<String, Object>> clients = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final boolean verbose;
    private int lastRevision;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        File store = args.length > 2 ? new File(args[2]) : Files.createTempDirectory("panelserver").toFile();
        PanelServer server = new PanelServer(port, data, store, true);
        System.out.println("PanelServer on port " + server.getPort() + ", data " + data + ", store " + store);
    }

    /**
     * Starts a server on the port (0 = any free port), answering from dataDir and keeping what it
     * receives in storeDir. Requests are handled one at a time on the server's own thread.
     */
    public static PanelServer start(int port, File dataDir, File storeDir) throws IOException {
        return new PanelServer(port, dataDir, storeDir, false);
    }

    private PanelServer(int port, File dataDir, File storeDir, boolean verbose) throws IOException {
        this.dataDir = dataDir;
        this.verbose = verbose;
        this.membersFile = asMap(Json.parse(readText(new File(dataDir, "members.json"))));
        this.clientsDir = new File(storeDir, "clients");
        this.uploadsDir = new File(storeDir, "uploads");
        clientsDir.mkdirs();
        uploadsDir.mkdirs();
        File[] stored = clientsDir.listFiles();
        if (stored != null) {
            for (File file : stored) {
                Map<String, Object> client = asMap(Json.parse(readText(file)));
                clients.put((String) client.get("key"), client);
                lastRevision = Math.max(lastRevision, intValue(settingsOf(client).get("revision")));
            }
        }
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // ---------------------------------------------------------------------------------------
    // Dispatch

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        try {
            status = route(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            status = send(exchange, 500, null, null);
        }
        if (verbose) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        }
        exchange.close();
    }

    private int route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = "POST".equals(method)
                ? parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                : new LinkedHashMap<>();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");

        if ("POST".equals(method)) {
            if (path.equals("/register")) {
                return sendJson(exchange, register(form));
            } else if (path.equals("/settings/passive") || path.equals("/settings/survey")) {
                String type = path.endsWith("passive") ? "PASSIVE" : "SURVEY";
                Map<String, Object> client = clientOfType(form.get("clientKey"), type);
                if (client == null) {
                    return send(exchange, 404, null, null);
                }
                return sendJson(exchange, settingsAnswer(client, intValue(form.get("revision")), base));
            } else if (path.startsWith("/timesync/")) {
                Map<String, Object> client = clients.get(path.substring("/timesync/".length()));
                if (client == null || form.get("clientTime") == null) {
                    return send(exchange, client == null ? 404 : 400, null, null);
                }
                return sendJson(exchange, timeSync(client, Long.parseLong(form.get("clientTime"))));
            } else if (path.startsWith("/upload/")) {
                Map<String, Object> client = clientOfType(path.substring("/upload/".length()), "PASSIVE");
                if (client == null || form.get("name") == null || form.get("payload") == null) {
                    return send(exchange, client == null ? 404 : 400, null, null);
                }
                return sendJson(exchange, storeUpload(client, form.get("name"), form.get("payload")));
            } else if (path.equals("/diary/restart")) {
                Map<String, Object> client = clientOfType(query.get("clientKey"), "SURVEY");
                if (client == null) {
                    return send(exchange, 404, null, null);
                }
                return sendJson(exchange, restartDiary(client));
            }
        } else if ("GET".equals(method)) {
            if (path.equals("/definition")) {
                String id = query.get("id");
                File file = dataFile("definitions", id, ".json");
                if (file == null) {
                    return send(exchange, 404, null, null);
                }
                Map<String, Object> answer = answer("id", id);
                answer.put("definition", readText(file));
                return sendJson(exchange, answer);
            } else if (path.startsWith("/images/") && path.endsWith(".png")) {
                File file = dataFile("images", path.substring("/images/".length(), path.length() - ".png".length()), ".png");
                return file == null ? send(exchange, 404, null, null)
                        : send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
            } else if (path.startsWith("/legal/") && path.endsWith(".html")) {
                File file = dataFile("legal", path.substring("/legal/".length(), path.length() - ".html".length()), ".html");
                return file == null ? send(exchange, 404, null, null)
                        : send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(file.toPath()));
            } else if (path.equals("/appstrings.json")) {
                return send(exchange, 200, "application/json",
                        Files.readAllBytes(new File(dataDir, "appstrings.json").toPath()));
            } else if (path.startsWith("/compliance/")) {
                Map<String, Object> client = clientOfType(path.substring("/compliance/".length()), "SURVEY");
                Map<String, Object> answer = new LinkedHashMap<>();
                if (client == null) {
                    answer.put("error", "unknown client");
                } else {
                    refreshCompliance(client);
                    Map<String, Object> settings = settingsOf(client);
                    answer.put("last_updated", settings.get("complianceLastUpdated"));
                    answer.put("total_days", settings.get("daysTotal"));
                    answer.put("valid_days", settings.get("compliantDays"));
                }
                return sendJson(exchange, answer);
            }
        }
        return send(exchange, 404, null, null);
    }

    // ---------------------------------------------------------------------------------------
    // Registration

    private Map<String, Object> register(Map<String, String> form) throws IOException {
        String type = form.get("clientType");
        String email = form.get("email");
        String provId = form.get("provId");
        boolean byEmail = !isEmpty(email);
        if (!("PASSIVE".equals(type) || "SURVEY".equals(type)) || (!byEmail && isEmpty(provId))) {
            return result("INVALID_REQUEST");
        }
        Map<String, Object> member = findMember(byEmail ? "email" : "provId", byEmail ? email : provId);
        if (member == null) {
            return result("INVALID_CREDENTIALS");
        }
        return "PASSIVE".equals(type) ? registerPassive(member, byEmail, form) : registerSurvey(member, form);
    }

    private Map<String, Object> registerPassive(Map<String, Object> member, boolean byEmail,
                                                Map<String, String> form) throws IOException {
        // The password is asked only of a login by e-mail, and only when the member has one.
        String password = stringValue(member.get("password"));
        if (byEmail && !password.isEmpty() && !password.equals(form.get("userKey"))) {
            return result("INVALID_CREDENTIALS");
        }

        List<Object> candidates = member.get("clients") instanceof List ? asList(member.get("clients")) : new ArrayList<>();
        String chosen = form.get("clientIdentifier");
        if (isEmpty(chosen)) {
            if (candidates.size() > 1) {
                Map<String, Object> answer = result("SELECT_CLIENT");
                answer.put("title", stringValue(membersFile.get("selectClientTitle")));
                answer.put("clientIdentifiers", candidates);
                return answer;
            }
            chosen = candidates.isEmpty() ? "" : (String) candidates.get(0);
        } else if (!candidates.contains(chosen)) {
            return result("INVALID_CREDENTIALS");
        }

        Map<String, Object> settings = loadSettings(stringValue(member.get("passiveSettings")));
        settings.put("displayName", stringValue(member.get("displayName")));
        settings.put("panelistId", stringValue(member.get("panelistId")));
        settings.put("revision", nextRevision());

        Map<String, Object> client = newClient("PASSIVE", member, form, settings);
        client.put("clientIdentifier", chosen);
        saveClient(client);
        return successful(client);
    }

    /**
     * A survey client is given only to a member whose device registered passively already: it is
     * linked to that passive client (the one of the same device, else the latest), whose uploads
     * count for its compliance. Its diary starts on the day of registration.
     */
    private Map<String, Object> registerSurvey(Map<String, Object> member, Map<String, String> form) throws IOException {
        Map<String, Object> passive = null;
        for (Map<String, Object> client : clients.values()) {
            if ("PASSIVE".equals(client.get("type")) && member.get("email").equals(client.get("member"))) {
                boolean better = passive == null
                        || sameDevice(client, form) && !sameDevice(passive, form)
                        || sameDevice(client, form) == sameDevice(passive, form)
                                && ((Number) client.get("registered")).longValue() > ((Number) passive.get("registered")).longValue();
                if (better) {
                    passive = client;
                }
            }
        }
        if (passive == null || isEmpty(stringValue(member.get("surveySettings")))) {
            return result("INVALID_CREDENTIALS");
        }

        Map<String, Object> client = newClient("SURVEY", member, form,
                loadSettings(stringValue(member.get("surveySettings"))));
        client.put("passiveClient", passive.get("key"));
        startDiary(client, member);
        refreshCompliance(client);
        saveClient(client);
        return successful(client);
    }

    private static boolean sameDevice(Map<String, Object> client, Map<String, String> form) {
        Object deviceId = asMap(client.get("device")).get("deviceId");
        return deviceId != null && deviceId.equals(form.get("deviceId"));
    }

    private Map<String, Object> findMember(String field, String value) {
        for (Object entry : asList(membersFile.get("members"))) {
            Map<String, Object> member = asMap(entry);
            String memberValue = stringValue(member.get(field));
            if ("email".equals(field) ? memberValue.equalsIgnoreCase(value.trim()) : memberValue.equals(value.trim())) {
                return member;
            }
        }
        return null;
    }

    private Map<String, Object> newClient(String type, Map<String, Object> member, Map<String, String> form,
                                          Map<String, Object> settings) {
        byte[] keyBytes = new byte[16];
        random.nextBytes(keyBytes);
        StringBuilder key = new StringBuilder();
        for (byte b : keyBytes) {
            key.append(String.format("%02x", b));
        }
        Map<String, Object> device = new LinkedHashMap<>(form);
        device.remove("userKey");

        Map<String, Object> client = new LinkedHashMap<>();
        client.put("key", key.toString());
        client.put("type", type);
        client.put("member", member.get("email"));
        client.put("registered", System.currentTimeMillis());
        client.put("device", device);
        client.put("settings", settings);
        clients.put(key.toString(), client);
        return client;
    }

    private static Map<String, Object> result(String name) {
        return answer("result", name);
    }

    private static Map<String, Object> successful(Map<String, Object> client) {
        Map<String, Object> answer = result("SUCCESSFUL");
        answer.put("clientKey", client.get("key"));
        return answer;
    }

    // ---------------------------------------------------------------------------------------
    // Settings, diary, compliance

    /**
     * A client that already holds the current revision gets only that revision; otherwise all of
     * its settings, the survey client's with the survey URLs of this server as the client reached it.
     */
    private Map<String, Object> settingsAnswer(Map<String, Object> client, int clientRevision, String base)
            throws IOException {
        if ("SURVEY".equals(client.get("type"))) {
            refreshCompliance(client);
        }
        Map<String, Object> settings = settingsOf(client);
        if (clientRevision == intValue(settings.get("revision"))) {
            return answer("revision", settings.get("revision"));
        }
        Map<String, Object> answer = new LinkedHashMap<>(settings);
        // A path in the settings (the legal documents' URLs) is a page of this server as the client reached it.
        answer.replaceAll((key, value) -> value instanceof String && ((String) value).startsWith("/") ? base + value : value);
        if ("SURVEY".equals(client.get("type"))) {
            answer.put("urlGetSurveyDefinition", base + "/definition");
            answer.put("urlGetSurveyImage", base + "/images/");
            answer.put("remoteDiaryRestartUrl", base + "/diary/restart");
        }
        return answer;
    }

    private Map<String, Object> restartDiary(Map<String, Object> client) throws IOException {
        if (!(client.get("diaryRestarts") instanceof List)) {
            client.put("diaryRestarts", new ArrayList<>());
        }
        asList(client.get("diaryRestarts")).add(System.currentTimeMillis());
        startDiary(client, findMember("email", (String) client.get("member")));
        refreshCompliance(client);
        saveClient(client);
        return answer("touchpointsStartDate", settingsOf(client).get("touchpointsStartDate"));
    }

    /**
     * The diary runs for the member's panel days (7 if not given), starting today.
     */
    private void startDiary(Map<String, Object> client, Map<String, Object> member) {
        int panelDays = member != null && member.get("panelDays") != null ? intValue(member.get("panelDays")) : 7;
        LocalDate today = LocalDate.now();
        Map<String, Object> settings = settingsOf(client);
        settings.put("touchpointsStartDate", today.format(PANEL_DATE));
        settings.put("touchpointsEndDate", today.plusDays(panelDays - 1).format(PANEL_DATE));
        settings.put("revision", nextRevision());
    }

    /**
     * Compliance of a survey client: the days of its diary, and those of them up to today on which
     * its passive client uploaded data. A change is stored as a new settings revision.
     */
    private void refreshCompliance(Map<String, Object> client) throws IOException {
        Map<String, Object> settings = settingsOf(client);
        LocalDate start = LocalDate.parse((String) settings.get("touchpointsStartDate"), PANEL_DATE);
        LocalDate end = LocalDate.parse((String) settings.get("touchpointsEndDate"), PANEL_DATE);
        TreeSet<LocalDate> validDays = new TreeSet<>();
        long lastUpload = 0;
        File[] uploads = new File(uploadsDir, stringValue(client.get("passiveClient"))).listFiles();
        if (uploads != null) {
            for (File upload : uploads) {
                long received = Long.parseLong(upload.getName().substring(0, upload.getName().indexOf('-')));
                LocalDate day = Instant.ofEpochMilli(received).atZone(ZoneId.systemDefault()).toLocalDate();
                if (!day.isBefore(start) && !day.isAfter(end)) {
                    validDays.add(day);
                    lastUpload = Math.max(lastUpload, received);
                }
            }
        }
        int totalDays = (int) ChronoUnit.DAYS.between(start, end) + 1;
        String lastUpdated = lastUpload == 0 ? "" : Instant.ofEpochMilli(lastUpload).truncatedTo(ChronoUnit.SECONDS).toString();

        if (intValue(settings.get("compliantDays")) != validDays.size() || intValue(settings.get("daysTotal")) != totalDays
                || !lastUpdated.equals(settings.get("complianceLastUpdated"))) {
            settings.put("compliantDays", validDays.size());
            settings.put("daysTotal", totalDays);
            settings.put("complianceLastUpdated", lastUpdated);
            settings.put("revision", nextRevision());
            saveClient(client);
        }
    }

    private Map<String, Object> timeSync(Map<String, Object> client, long clientTime) throws IOException {
        long serverTime = System.currentTimeMillis();
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("clientTime", clientTime);
        report.put("serverTime", serverTime);
        client.put("lastTimeReport", report);
        saveClient(client);
        return answer("serverTime", serverTime);
    }

    private Map<String, Object> storeUpload(Map<String, Object> client, String name, String payload) throws IOException {
        File dir = new File(uploadsDir, (String) client.get("key"));
        dir.mkdirs();
        String fileName = System.currentTimeMillis() + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        Files.write(new File(dir, fileName).toPath(), payload.getBytes(StandardCharsets.UTF_8));
        return answer("stored", name);
    }

    /**
     * Revisions only grow, across all clients and restarts of the server: the later of the clock
     * in seconds and the last one issued plus one.
     */
    private int nextRevision() {
        lastRevision = Math.max((int) (System.currentTimeMillis() / 1000), lastRevision + 1);
        return lastRevision;
    }

    private Map<String, Object> clientOfType(String key, String type) {
        Map<String, Object> client = key == null ? null : clients.get(key);
        return client != null && type.equals(client.get("type")) ? client : null;
    }

    private static Map<String, Object> settingsOf(Map<String, Object> client) {
        return asMap(client.get("settings"));
    }

    /**
     * The data folder's file folder/ID+extension, or null when the id is not a plain name or there
     * is no such file.
     */
    private File dataFile(String folder, String id, String extension) {
        File file = id != null && id.matches(SAFE_ID) ? new File(dataDir, folder + "/" + id + extension) : null;
        return file != null && file.isFile() ? file : null;
    }

    private Map<String, Object> loadSettings(String fileName) throws IOException {
        return asMap(Json.parse(readText(new File(dataDir, "settings/" + fileName))));
    }

    private void saveClient(Map<String, Object> client) throws IOException {
        Files.write(new File(clientsDir, client.get("key") + ".json").toPath(),
                Json.write(client).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------------------------------
    // HTTP and file helpers

    /**
     * A JSON answer that starts with the one entry; callers may add more.
     */
    private static Map<String, Object> answer(String key, Object value) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put(key, value);
        return answer;
    }

    private static int sendJson(HttpExchange exchange, Map<String, Object> answer) throws IOException {
        return send(exchange, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        return status;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String stringValue(Object o) {
        return o == null ? "" : o.toString();
    }

    private static int intValue(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return o == null ? 0 : Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object o) {
        return (List<Object>) o;
    }

    /**
     * Minimal JSON: objects become LinkedHashMaps, arrays ArrayLists, numbers Long or Double.
     */
    static final class Json {
        private final String text;
        private int pos;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skipSpace();
            if (json.pos != text.length()) {
                throw json.error("trailing text");
            }
            return value;
        }

        private Object value() {
            skipSpace();
            if (pos >= text.length()) {
                throw error("unexpected end");
            }
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                skipSpace();
                if (peek('}')) {
                    return map;
                }
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    map.put(key, value());
                    skipSpace();
                } while (peek(','));
                expect('}');
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                skipSpace();
                if (peek(']')) {
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (peek(','));
                expect(']');
                return list;
            } else if (c == '"') {
                return string();
            } else if (text.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            } else if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            } else if (text.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            String number = text.substring(start, pos);
            if (number.isEmpty()) {
                throw error("unexpected character");
            }
            return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= text.length()) {
                    throw error("unterminated string");
                }
                char c = text.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                } else if (c == '\\') {
                    char e = text.charAt(pos++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private boolean peek(char c) {
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) {
                throw error("expected " + c);
            }
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + pos);
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(sb, value);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object value) {
            if (value instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    writeString(sb, entry.getKey().toString());
                    sb.append(':');
                    write(sb, entry.getValue());
                }
                sb.append('}');
            } else if (value instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object item : (List<?>) value) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(sb, item);
                }
                sb.append(']');
            } else if (value instanceof Number || value instanceof Boolean) {
                sb.append(value);
            } else if (value == null) {
                sb.append("null");
            } else {
                writeString(sb, value.toString());
            }
        }

        private static void writeString(StringBuilder sb, String s) {
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c == '\n') {
                    sb.append("\\n");
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}

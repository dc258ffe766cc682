/*
 * Stand-in for the web portal's import API (https://service-host.example/rest-api/import),
 * written for this project from the client code (PostLogEntriesLogic, AbstractPostLogic,
 * the VO classes). Plain sign-in check against one configured user and password; no real accounts.
 *
 * Serves HTTPS (com.sun.net.httpserver.HttpsServer, key and self-signed certificate from a key
 * store). Only POST /rest-api/import is served; other paths 404, other methods 405.
 *
 * Rules, in this order:
 *  1. Authorization must be preemptive HTTP Basic with the configured user and password,
 *     otherwise 401 (WWW-Authenticate: Basic).
 *  2. The body must be a JSON object whose "logEntrys" is an array of objects
 *     (VOImport: locale, logEntrys, timezone), otherwise 400 with a VOErrorResponse body
 *     {"errorMessage":..,"mapErrors":{..}}. "logEntrys": [] is fine.
 *  3. Per entry, one line at most (type 1 = error, entry not imported):
 *     - no localIdentifier (missing, null or blank)                     -> error
 *     - no datum (missing, null or not an integer)                      -> error
 *     - sportart given but sporteinheitMinuten not a positive multiple of 15 -> error
 *     - localIdentifier already held for this user (earlier request or earlier in this one)
 *       -> type 0 warning, the held entry is kept, the new one dropped
 *     - otherwise the entry is kept for the user, no line.
 *  4. Answer 200 {"responseLines":[{"type":..,"text":".."}]}, application/json; charset=UTF-8.
 *     Any unexpected failure answers 500 with a VOErrorResponse body.
 * Request bodies with Content-Encoding are not decoded; replies are never gzipped.
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalServer {

    public static final String PATH = "/rest-api/import";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpsServer server;
    private final String user;
    private final String password;
    /** user -> (localIdentifier -> entry as posted), in arrival order. */
    private final Map<String, Map<String, JsonNode>> imported = new HashMap<>();

    private PortalServer(HttpsServer server, String user, String password) {
        this.server = server;
        this.user = user;
        this.password = password;
    }

    public static PortalServer start(String host, int port, File keyStore, char[] keyStorePassword,
            String user, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance(keyStore, keyStorePassword); // JKS or PKCS12
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, keyStorePassword);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(host, port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        PortalServer portal = new PortalServer(https, user, password);
        https.createContext("/", portal::handle);
        https.start();
        return portal;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** localIdentifiers held for the user, in the order they were imported. */
    public synchronized List<String> importedIdentifiers(String forUser) {
        return new ArrayList<>(imported.getOrDefault(forUser, Map.of()).keySet());
    }

    /** The entry held for the user under that localIdentifier, or null. */
    public synchronized JsonNode importedEntry(String forUser, String localIdentifier) {
        return imported.getOrDefault(forUser, Map.of()).get(localIdentifier);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!PATH.equals(ex.getRequestURI().getPath())) {
                sendError(ex, 404, "Nicht gefunden: " + ex.getRequestURI().getPath());
            } else if (!"POST".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "POST");
                sendError(ex, 405, "Methode nicht erlaubt: " + ex.getRequestMethod());
            } else if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"rest-api\"");
                sendError(ex, 401, "Benutzername oder Passwort falsch.");
            } else {
                JsonNode body;
                try {
                    body = MAPPER.readTree(ex.getRequestBody().readAllBytes());
                } catch (IOException e) {
                    body = null;
                }
                JsonNode entries = body == null || !body.isObject() ? null : body.get("logEntrys");
                boolean readable = entries != null && entries.isArray();
                for (int i = 0; readable && i < entries.size(); i++) {
                    readable = entries.get(i).isObject();
                }
                if (!readable) {
                    sendError(ex, 400, "Die Anfrage konnte nicht als Import gelesen werden.");
                    return;
                }
                ObjectNode answer = MAPPER.createObjectNode();
                importEntries(user, entries, answer.putArray("responseLines"));
                send(ex, 200, answer);
            }
        } catch (Exception e) {
            try {
                sendError(ex, 500, "Interner Fehler: " + e); // fails if headers are already out
            } catch (IOException ignored) {
                // nothing more to tell the client
            }
        } finally {
            ex.close();
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        try {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                    StandardCharsets.ISO_8859_1);
            return pair.equals(user + ":" + password);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private synchronized void importEntries(String forUser, JsonNode entries, ArrayNode lines) {
        Map<String, JsonNode> held = imported.computeIfAbsent(forUser, k -> new LinkedHashMap<>());
        int position = 0;
        for (JsonNode e : entries) {
            position++;
            JsonNode id = e.get("localIdentifier");
            JsonNode datum = e.get("datum");
            JsonNode sportart = e.get("sportart");
            JsonNode minuten = e.get("sporteinheitMinuten");
            String name = id == null || id.isNull() ? null : id.asText();
            if (name == null || name.isBlank()) {
                line(lines, 1, "Eintrag Nr. " + position + " der Anfrage hat keinen localIdentifier"
                        + " und wurde nicht importiert.");
            } else if (datum == null || !datum.canConvertToExactIntegral()) {
                line(lines, 1, "Eintrag " + name + " hat kein Datum und wurde nicht importiert.");
            } else if (sportart != null && !sportart.isNull() && !quarterHours(minuten)) {
                String dauer = minuten == null || minuten.isNull() ? "ohne Dauer" : minuten + " Minuten";
                line(lines, 1, "Eintrag " + name + ": die Sporteinheit (" + dauer + ") ist kein positives"
                        + " Vielfaches von 15 Minuten; der Eintrag wurde nicht importiert.");
            } else if (held.containsKey(name)) {
                line(lines, 0, "Eintrag " + name + " wurde bereits importiert und nicht erneut übernommen.");
            } else {
                held.put(name, e);
            }
        }
    }

    private static boolean quarterHours(JsonNode minuten) {
        return minuten != null && minuten.canConvertToExactIntegral()
                && minuten.asLong() > 0 && minuten.asLong() % 15 == 0;
    }

    private static void line(ArrayNode lines, int type, String text) {
        lines.addObject().put("type", type).put("text", text);
    }

    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        ObjectNode body = MAPPER.createObjectNode().put("errorMessage", message);
        body.putObject("mapErrors");
        send(ex, status, body);
    }

    private static void send(HttpExchange ex, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Args: port, key store, key store password, user, password [, bind address (127.0.0.1)]. */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(arg(args, 0, "443"));
        File keyStore = new File(arg(args, 1, "target/portal.p12"));
        PortalServer portal = start(arg(args, 5, "127.0.0.1"), port, keyStore,
                arg(args, 2, "changeit").toCharArray(), arg(args, 3, "demo"), arg(args, 4, "demo"));
        System.out.println("Portal stand-in: https://service-host.example:" + portal.port() + PATH
                + " (key store " + keyStore + ")");
    }

    private static String arg(String[] args, int i, String fallback) {
        return args.length > i ? args[i] : fallback;
    }
}

/*
 * Stand-in for the catalogue web service (http://webservice.medservice.example:8080/) that the app's
 * Communication class syncs its insulin, sport and OAD lists from. Written for this project from the
 * client code (Communication and the *Response parsers); it serves a small catalogue held in
 * stubs/server/catalogue.xml. Answers are pretty-printed XML, with a line break between adjacent tags.
 *
 * A plain ServerSocket (one request per connection) is used instead of com.sun.net.httpserver: the
 * client requests "//longactinglistwithlocale", which that server reads as an authority with an empty
 * path and rejects with 404 before any handler runs.
 */
package stubserver;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;
import org.xml.sax.helpers.DefaultHandler;

public final class CatalogueServer {
    private static final String XML = "application/xml; charset=UTF-8", TEXT = "text/plain; charset=UTF-8";

    private record Oad(String name, String dosierungen, String einheitDosierung, String einheitEinnahme,
            int typ, int apptype) {}
    private record Lang(List<String> longActing, List<String> shortActing, List<String> sports, List<Oad> oads) {}
    @SuppressWarnings("serial")
    private static final class HttpError extends Exception {
        final int status;
        final String allow;
        HttpError(int status, String message, String allow) {
            super(message);
            this.status = status;
            this.allow = allow;
        }
        HttpError(int status, String message) { this(status, message, null); }
    }

    private final Map<String, Lang> languages = new HashMap<>();
    private final Map<String, Boolean> showDiabetesConnect = new HashMap<>();
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> daemon(new Thread(r, "catalogue-http")));
    private final ServerSocket socket = new ServerSocket();
    private final Thread acceptor = daemon(new Thread(this::acceptLoop, "catalogue-acceptor"));

    private CatalogueServer(File catalogue) throws IOException {
        Element root = parseXml(new FileInputStream(catalogue)).getDocumentElement();
        for (Element l : elements(root, "language")) {
            List<Oad> oads = new ArrayList<>();
            for (Element o : elements(l, "oad")) {
                oads.add(new Oad(required(o.getTextContent()), required(o.getAttribute("dosierungen")),
                        required(o.getAttribute("einheitDosierung")), required(o.getAttribute("einheitEinnahme")),
                        number(o.getAttribute("typ")), number(o.getAttribute("apptype"))));
            }
            languages.put(l.getAttribute("code").trim().toLowerCase(Locale.ROOT),
                    new Lang(names(l, "longActing"), names(l, "shortActing"), names(l, "sport"), oads));
        }
        for (Element c : elements(root, "config")) {
            showDiabetesConnect.put(c.getAttribute("country").trim().toUpperCase(Locale.ROOT),
                    Boolean.parseBoolean(c.getAttribute("showDiabetesConnect").trim()));
        }
    }

    public static CatalogueServer start(String host, int port, File catalogue) throws IOException {
        CatalogueServer server = new CatalogueServer(catalogue);
        try {
            server.socket.setReuseAddress(true);
            server.socket.bind(new InetSocketAddress(host, port));
        } catch (IOException e) {
            server.stop();
            throw e;
        }
        server.acceptor.start();
        return server;
    }

    /** Closes the port; when this returns, new connections are refused. */
    public void stop() {
        try {
            socket.close();
            acceptor.join(2000); // the listening socket is only released once accept() has returned
        } catch (IOException ignored) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        workers.shutdownNow();
    }

    /** The bound port (useful when started with port 0). */
    public int port() { return socket.getLocalPort(); }

    /** How many requests arrived for a path, e.g. "/longactinglistwithlocale" or "/getConfigV2/DE". */
    public int requests(String path) {
        AtomicInteger n = counts.get(normalize(path));
        return n == null ? 0 : n.get();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File file = new File(args.length > 1 ? args[1] : "stubs/server/catalogue.xml");
        CatalogueServer server = start("127.0.0.1", port, file);
        System.out.println("Catalogue stand-in serving " + file + " on http://127.0.0.1:" + server.port() + "/");
        server.acceptor.join();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                workers.execute(() -> serve(s));
            } catch (IOException | RejectedExecutionException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            s.setSoTimeout(10_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null) return;
            String[] parts = requestLine.split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
            }
            try {
                if (parts.length != 3) throw new HttpError(400, "malformed request line");
                if (headers.containsKey("transfer-encoding")) throw new HttpError(411, "send a Content-Length");
                int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
                if (length < 0 || length > 65536) throw new HttpError(413, "body too large");
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                }
                byte[] body = in.readNBytes(length);
                String path = normalize(parts[1]);
                counts.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
                respond(out, 200, XML, handle(parts[0], path, body).replace("><", ">\n<"), null);
            } catch (HttpError e) {
                respond(out, e.status, TEXT, e.getMessage() + "\n", e.allow);
            } catch (RuntimeException e) {
                respond(out, e instanceof NumberFormatException ? 400 : 500, TEXT, e + "\n", null);
            }
        } catch (IOException ignored) {
            // client went away or timed out
        }
    }

    private String handle(String method, String path, byte[] body) throws HttpError {
        if (path.startsWith("/getConfigV2/") && path.indexOf('/', 13) < 0) {
            if (!method.equals("GET")) throw new HttpError(405, "use GET", "GET");
            boolean show = showDiabetesConnect.getOrDefault(path.substring(13).toUpperCase(Locale.ROOT), false);
            return "<deviceConfig><showDiabetesConnect>" + show + "</showDiabetesConnect></deviceConfig>";
        }
        if (!List.of("/longactinglistwithlocale", "/shortactinglistwithlocale", "/sportslistwithlocale",
                "/getoadwithlocalev2").contains(path)) throw new HttpError(404, "not found: " + path);
        if (!method.equals("POST")) throw new HttpError(405, "use POST", "POST");
        Element command;
        try {
            command = parseXml(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (IOException e) {
            throw new HttpError(400, "missing or malformed <command> body");
        }
        if (!command.getTagName().equals("command")) throw new HttpError(400, "expected a <command> body");
        String locale = field(command, "locale");
        if (locale == null) throw new HttpError(400, "missing <locale>");
        Lang lang = languages.get(locale.split("[_-]")[0].toLowerCase(Locale.ROOT));
        if (lang == null) throw new HttpError(404, "no catalogue for locale '" + locale + "'");
        switch (path) {
            case "/longactinglistwithlocale": return list("insulins", "longActingInsuline", lang.longActing());
            case "/shortactinglistwithlocale": return list("insulins", "shortActingInsuline", lang.shortActing());
            case "/sportslistwithlocale": return list("sports", "sport", lang.sports());
            default:
                String apptype = field(command, "apptype");
                if (apptype == null || !apptype.matches("-?\\d{1,9}")) {
                    throw new HttpError(400, "missing or non-numeric <apptype>");
                }
                StringBuilder sb = new StringBuilder("<oads>");
                for (int i = 0; i < lang.oads().size(); i++) {
                    Oad o = lang.oads().get(i);
                    if (o.apptype() != Integer.parseInt(apptype)) continue;
                    sb.append("<oad><id>").append(i + 1).append("</id><name>").append(escape(o.name()))
                            .append("</name><dosierungen>").append(escape(o.dosierungen()))
                            .append("</dosierungen><einheitDosierung>").append(escape(o.einheitDosierung()))
                            .append("</einheitDosierung><einheitEinnahme>").append(escape(o.einheitEinnahme()))
                            .append("</einheitEinnahme><typ>").append(o.typ()).append("</typ></oad>");
                }
                return sb.append("</oads>").toString();
        }
    }

    private static String list(String root, String item, List<String> names) {
        StringBuilder sb = new StringBuilder("<").append(root).append('>');
        for (int i = 0; i < names.size(); i++) {
            sb.append('<').append(item).append("><id>").append(i + 1).append("</id><name>")
                    .append(escape(names.get(i))).append("</name></").append(item).append('>');
        }
        return sb.append("</").append(root).append('>').toString();
    }

    private static void respond(OutputStream out, int status, String type, String body, String allow)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String reason = switch (status) {
            case 200 -> "OK"; case 400 -> "Bad Request"; case 404 -> "Not Found"; case 405 -> "Method Not Allowed";
            case 411 -> "Length Required"; case 413 -> "Payload Too Large"; default -> "Internal Server Error";
        };
        String head = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + bytes.length + (allow == null ? "" : "\r\nAllow: " + allow)
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    /** Request target -> path: drops the query and collapses repeated slashes ("//x" -> "/x"). */
    private static String normalize(String target) {
        int query = target.indexOf('?');
        return (query < 0 ? target : target.substring(0, query)).replaceAll("/{2,}", "/");
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) return sb.length() == 0 ? null : sb.toString();
            if (sb.length() > 8192) throw new IOException("header line too long");
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    private static Document parseXml(InputStream in) throws IOException {
        try (in) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = f.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler()); // throw on fatal errors, print nothing
            return builder.parse(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) result.add((Element) nodes.item(i));
        return result;
    }

    private static List<String> names(Element parent, String tag) throws IOException {
        List<String> result = new ArrayList<>();
        for (Element e : elements(parent, tag)) result.add(required(e.getTextContent()));
        return result;
    }

    /** Empty values would be empty elements, which leave a NOT NULL column of the app unset. */
    private static String required(String value) throws IOException {
        if (value == null || value.isBlank()) throw new IOException("catalogue: empty name or field");
        return value.trim();
    }

    private static int number(String value) throws IOException {
        try {
            return Integer.parseInt(required(value));
        } catch (NumberFormatException e) {
            throw new IOException("catalogue: not an integer: " + value);
        }
    }

    private static String field(Element command, String tag) {
        List<Element> found = elements(command, tag);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Thread daemon(Thread t) {
        t.setDaemon(true);
        return t;
    }
}

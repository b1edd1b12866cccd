/*
 * Stand-in for the app's update server (which can't be had): a small HTTP server, plain Java with
 * the JDK's com.sun.net.httpserver. It answers the SOAP operations findVersion and
 * findCammerVersion that utils.WebwerviceClient calls, from the releases listed in a folder's
 * releases.txt, serves those release files for download, and answers the ping path
 * (WebserviceServer.imgPingUrl()).
 *
 * Paths (the ones WebserviceServer builds on carkit.update.host):
 *   POST /service/services/Service   SOAP 1.x call; the answer's <return> holds the ClientVersion
 *                                    JSON of the newest release newer than old_version for that
 *                                    type and client, or is empty
 *   GET|HEAD /service/images/        ping: 200
 *   GET /service/images/<file>       a file of the releases folder
 *
 * releases.txt: one release a line, fields separated by '|', '#' starts a comment:
 *   operation|type (type_code or camera_type)|client_id|version|file in the folder|notes, ';'-separated
 *
 * Start: java -cp <test classes> updateserver.UpdateServer <port> <releases dir>
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class UpdateServer {
    static final String SOAP_PATH = "/service/services/Service";
    static final String IMAGES_PATH = "/service/images/";
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final Pattern DIGITS = Pattern.compile("\\d+");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File releases;

    private UpdateServer(int port, File releases) throws IOException {
        this.releases = releases;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(SOAP_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                soap(exchange);
            }
        });
        server.createContext(IMAGES_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                images(exchange);
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on the loopback address; port 0 picks a free one. */
    public static UpdateServer start(int port, File releases) throws IOException {
        return new UpdateServer(port, releases);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the carkit.update.host setting: host:port. */
    public String getHost() {
        return server.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void soap(HttpExchange exchange) throws IOException {
        Element call;
        Map<String, String> args = new HashMap<String, String>();
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new IllegalArgumentException("SOAP calls are POSTed");
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Element body = child(request.getDocumentElement(), "Body");
            call = body == null ? null : child(body, null);
            if (call == null) {
                throw new IllegalArgumentException("no call in the Body");
            }
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    args.put(n.getLocalName(), n.getTextContent());
                }
            }
        } catch (Exception e) {
            fault(exchange, "Client", "bad request: " + e.getMessage());
            return;
        }
        String operation = call.getLocalName();
        String type;
        if ("findVersion".equals(operation)) {
            type = args.get("type_code");
        } else if ("findCammerVersion".equals(operation)) {
            type = args.get("camera_type");
        } else {
            fault(exchange, "Client", "unknown operation " + operation);
            return;
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        String answer = findRelease(operation, type, args.get("client_id"), args.get("old_version"),
                "http://" + (host != null ? host : getHost()) + IMAGES_PATH);
        send(exchange, 200, "text/xml;charset=utf-8", envelope(
                "<ns:" + operation + "Response xmlns:ns=\"" + escape(call.getNamespaceURI()) + "\">"
                        + "<return>" + escape(answer) + "</return>"
                        + "</ns:" + operation + "Response>"));
    }

    /** The ClientVersion JSON of the newest release newer than oldVersion, or "" when none is. */
    private String findRelease(String operation, String type, String client, String oldVersion,
                               String filesUrl) throws IOException {
        String[] best = null;
        for (String line : readIndex()) {
            String[] f = line.split("\\|", 6);
            if (f.length == 6 && f[0].equals(operation) && f[1].equals(type) && f[2].equals(client)
                    && compareVersions(f[3], oldVersion == null ? "" : oldVersion) > 0
                    && (best == null || compareVersions(f[3], best[3]) > 0)) {
                best = f;
            }
        }
        if (best == null) {
            return "";
        }
        return "{\"version\":\"" + json(best[3]) + "\",\"description\":\"" + json(best[5])
                + "\",\"version_url\":\"" + json(filesUrl + best[4]) + "\"}";
    }

    private List<String> readIndex() throws IOException {
        List<String> lines = new ArrayList<String>();
        for (String line : Files.readAllLines(new File(releases, "releases.txt").toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    /** Compares versions by the numbers they hold, in order: V2.4.1_B20230511 -> 2, 4, 1, 20230511. */
    static int compareVersions(String a, String b) {
        Matcher ma = DIGITS.matcher(a);
        Matcher mb = DIGITS.matcher(b);
        while (true) {
            boolean hasA = ma.find();
            boolean hasB = mb.find();
            if (!hasA || !hasB) {
                return hasA ? 1 : (hasB ? -1 : 0);
            }
            String x = ma.group().replaceFirst("^0+(?=.)", "");
            String y = mb.group().replaceFirst("^0+(?=.)", "");
            int c = x.length() != y.length() ? x.length() - y.length() : x.compareTo(y);
            if (c != 0) {
                return c;
            }
        }
    }

    private void images(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String name = exchange.getRequestURI().getPath().substring(IMAGES_PATH.length());
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            send(exchange, 405, "text/plain", "method not allowed");
        } else if (name.isEmpty()) {
            send(exchange, 200, "text/plain", "update server");
        } else {
            File file = new File(releases, name);
            if (name.contains("/") || name.startsWith(".") || !file.isFile()) {
                send(exchange, 404, "text/plain", "not found");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            if ("HEAD".equals(method)) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            OutputStream out = exchange.getResponseBody();
            Files.copy(file.toPath(), out);
            out.close();
        }
    }

    private void fault(HttpExchange exchange, String code, String message) throws IOException {
        send(exchange, 500, "text/xml;charset=utf-8", envelope("<soap:Fault><faultcode>soap:" + code
                + "</faultcode><faultstring>" + escape(message) + "</faultstring></soap:Fault>"));
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        exchange.close();
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + ENV
                + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    /** The first element child named localName, or the first element child when localName is null. */
    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java -cp <test classes> updateserver.UpdateServer <port> <releases dir>");
            System.exit(2);
        }
        UpdateServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Update server on http://" + server.getHost() + "/ with the releases of "
                + new File(args[1]).getAbsolutePath() + "; run the app with -Dcarkit.update.host="
                + server.getHost());
    }
}

// Stands in for the subtitle search service: its XML-RPC API at api.subtitle-search.example (LogIn,
// SearchSubtitles, LogOut, handled by the xmlrpc-server library) and its gzipped downloads at
// dl.subtitle-search.example/<fileName>.gz. Answers from a folder of subtitle files with an
// index.txt, one line per file: fileName TAB movieName TAB season TAB episode TAB videoHash TAB videoSize
// (empty fields allowed).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

/**
 * Serves the XML-RPC calls through an Apache XML-RPC stream server whose handler mapping sends
 * every method name to call. Downloads are served by gzipping the named file as it is sent. Login
 * tokens are kept in memory for as long as this object lives, and NetworkStub keeps one object per
 * folder so that they last across requests.
 */
public class SubtitleSearchStub implements HttpHandler {

    private final File dir;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final XmlRpcStreamServer server = new XmlRpcStreamServer() {};

    public SubtitleSearchStub(File dir) {
        this.dir = dir;
        server.setHandlerMapping(method -> request -> call(method, request));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (exchange.getRequestHeaders().getFirst("Host").startsWith("dl.")) {
                download(exchange);
            } else {
                xmlRpc(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private void xmlRpc(HttpExchange exchange) throws IOException {
        XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
        config.setEncoding("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        try {
            server.execute(config, new ServerStreamConnection() {
                public InputStream newInputStream() {
                    return exchange.getRequestBody();
                }

                public OutputStream newOutputStream() throws IOException {
                    exchange.sendResponseHeaders(200, 0);
                    return exchange.getResponseBody();
                }

                public void close() {
                }
            });
        } catch (XmlRpcException e) {
            throw new IOException(e);
        }
    }

    private Object call(String method, XmlRpcRequest request) throws XmlRpcException {
        Map<String, Object> answer = new HashMap<>();
        answer.put("status", "200 OK");
        switch (method) {
            case "LogIn":
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                answer.put("token", token);
                break;
            case "LogOut":
                tokens.remove(request.getParameter(0));
                break;
            case "SearchSubtitles":
                // Of the three methods, only SearchSubtitles checks the token; LogOut removes
                // whatever token it is given without checking it.
                if (!tokens.contains(request.getParameter(0))) {
                    answer.put("status", "401 Unauthorized");
                    break;
                }
                Object limit = (request.getParameterCount() > 2 ? (Map<?, ?>) request.getParameter(2)
                        : Collections.emptyMap()).get("limit");
                try {
                    answer.put("data", search((Object[]) request.getParameter(1), limit instanceof Integer ? (Integer) limit : 500));
                } catch (IOException e) {
                    throw new XmlRpcException("cannot read the index", e);
                }
                break;
            default:
                throw new XmlRpcException("no such method: " + method);
        }
        return answer;
    }

    /** Index entries matching any of the criteria, as result structs; false when none does. */
    private Object search(Object[] criteria, int limit) throws IOException {
        List<Object> found = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, "index.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] fields = (line + "\t\t\t\t\t").split("\t", -1);
            if (fields[0].isEmpty() || found.size() >= limit) {
                continue;
            }
            for (Object criterion : criteria) {
                if (!matches((Map<?, ?>) criterion, fields)) {
                    continue;
                }
                Map<String, Object> result = new HashMap<>();
                result.put("SubFileName", fields[0]);
                result.put("SubSize", String.valueOf(new File(dir, fields[0]).length()));
                result.put("SubDownloadLink", "http://dl.subtitle-search.example/"
                        + URLEncoder.encode(fields[0], "UTF-8").replace("+", "%20") + ".gz");
                found.add(result);
                break;
            }
        }
        return found.isEmpty() ? Boolean.FALSE : found.toArray();
    }

    /** By video hash and size, or by query (equal to, inside or containing the movie name) and, when given, season and episode. */
    private static boolean matches(Map<?, ?> criterion, String[] fields) {
        // Keys other than moviehash, moviebytesize, query, season and episode are not read here,
        // so any further filters a caller sends have no effect on the results.
        if (criterion.get("moviehash") != null) {
            return fields[4].equalsIgnoreCase((String) criterion.get("moviehash")) && fields[5].equals(String.valueOf(criterion.get("moviebytesize")));
        }
        String query = Objects.toString(criterion.get("query"), "").trim().toLowerCase();
        String name = fields[1].trim().toLowerCase();
        return !query.isEmpty() && !name.isEmpty() && (name.contains(query) || query.contains(name))
                && (criterion.get("season") == null || fields[2].trim().equals(String.valueOf(criterion.get("season")).trim()))
                && (criterion.get("episode") == null || fields[3].trim().equals(String.valueOf(criterion.get("episode")).trim()));
    }

    /** Serves dir/&lt;fileName&gt; gzipped for the path &lt;fileName&gt;.gz. */
    private void download(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(dir, path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.gz$", ""));
        if (!path.endsWith(".gz") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
            Files.copy(file.toPath(), out);
        }
    }
}

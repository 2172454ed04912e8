// Stand-in for the network: one HTTP server on 127.0.0.1 answering, from files under Host.webDir, the hosts the
// app asks (www.youtube.com, www.subtitle-source.example, www.videoapps.example and the subtitle search service).
// The JVM's http proxy properties point the app's http traffic at it; requests come in proxy form.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs one HTTP server on a free loopback port and points the JVM's http proxy properties at it,
 * so the app's plain http requests arrive in proxy form with a full URI. handle picks an answer by
 * host plus path and reads it from a file under Host.webDir, or hands the request to the subtitle
 * search stub. When it has no matching file, the reply is 404.
 */
public class NetworkStub {

    private static HttpServer server;
    /** One subtitle search service per folder, so its logins last across requests. */
    private static final Map<File, SubtitleSearchStub> subtitleSearch = new ConcurrentHashMap<>();

    /** Starts the server once and points http.proxyHost/http.proxyPort at it. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", NetworkStub::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        if (host.endsWith("subtitle-search.example")) {
            subtitleSearch.computeIfAbsent(Host.subtitleDir, SubtitleSearchStub::new).handle(exchange);
            return;
        }
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        byte[] body = null;
        switch (host + uri.getPath()) {
            case "www.youtube.com/get_video_info":
                body = videoInfo(query.get("video_id"));
                break;
            case "www.youtube.com/api/timedtext":
                body = read(new File(Host.webDir, "youtube/" + query.get("v") + "/captions.ttml"));
                break;
            case "www.subtitle-source.example/yt/getSubTitle.php":
                body = read(new File(Host.webDir, "subtitle-source/" + query.get("vid") + ".ttml"));
                body = body != null ? body : new byte[0];
                break;
            case "www.videoapps.example/yt/getvideo.php":
                body = read(new File(Host.webDir, "videoapps/" + query.get("videoid") + ".mp4"));
                break;
        }
        // A length of -1 tells the JDK server that no body follows. So the empty answer given for
        // a missing subtitle-source file comes back as 200 with no content.
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null && body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private static byte[] read(File file) throws IOException {
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /**
     * The get_video_info answer for a video: player_response JSON with the streams of
     * youtube/ID/streams.txt (label TAB url per line) and, when youtube/ID/captions.ttml exists, an
     * English caption track served from it.
     */
    private static byte[] videoInfo(String id) throws IOException {
        File dir = new File(Host.webDir, "youtube/" + id);
        if (!dir.isDirectory()) {
            return null;
        }
        try {
            JSONArray formats = new JSONArray();
            for (String line : Files.readAllLines(new File(dir, "streams.txt").toPath())) {
                String[] stream = line.split("\t");
                formats.put(new JSONObject().put("qualityLabel", stream[0]).put("url", stream[1]));
            }
            JSONArray tracks = new JSONArray();
            if (new File(dir, "captions.ttml").isFile()) {
                tracks.put(new JSONObject().put("languageCode", "en")
                        .put("baseUrl", "http://www.youtube.com/api/timedtext?v=" + URLEncoder.encode(id, "UTF-8") + "&lang=en"));
            }
            JSONObject player = new JSONObject()
                    .put("streamingData", new JSONObject().put("formats", formats))
                    .put("captions", new JSONObject().put("playerCaptionsTracklistRenderer",
                            new JSONObject().put("captionTracks", tracks)));
            return ("status=ok&player_response=" + URLEncoder.encode(player.toString(), "UTF-8")).getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}

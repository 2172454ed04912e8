/*
 * Wraps an XML-RPC client that is set to one fixed server address. connect must run first: it
 * stores the session token that search and disconnect send as their first parameter. All three
 * search methods fill a criteria map and go through search, which turns the response's data array
 * into SubtitleInfo objects. hash and download are static and need no session.
 */
package com.ixlavio.SubTrans.subtitle;

import org.apache.commons.io.IOUtils;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Client of the XML-RPC subtitle search service: log in, search by video file hash or by name,
 * log out, and download a gzipped subtitle.
 */
public class SubtitleClient {

    private static final String SERVER_URL = "http://api.subtitle-search.example/xml-rpc";

    private final XmlRpcClient client = new XmlRpcClient();
    private String token;

    public SubtitleClient() {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            config.setServerURL(new URL(SERVER_URL));
        } catch (MalformedURLException e) {
            // A malformed constant is raised as an unchecked exception, so the constructor
            // declares no checked one.
            throw new IllegalStateException(e);
        }
        client.setConfig(config);
    }

    /** Logs in anonymously and keeps the session token. */
    public void connect() throws XmlRpcException {
        // Sends an empty user name and password. If the response has no "token" key, token is null
        // and later calls send null.
        token = (String) ((Map<?, ?>) client.execute("LogIn", new Object[]{"", "", "en", "SubTrans"})).get("token");
    }

    public void disconnect() throws XmlRpcException {
        // token is left set after logging out.
        client.execute("LogOut", new Object[]{token});
    }

    /** Searches English subtitles for the video at path by its hash and size. */
    public List<SubtitleInfo> searchByFile(String path) throws IOException, XmlRpcException {
        Map<String, Object> criteria = new HashMap<>();
        criteria.put("sublanguageid", "eng");
        criteria.put("moviehash", hash(path));
        // The size is sent as a decimal string.
        criteria.put("moviebytesize", String.valueOf(new File(path).length()));
        // Passing null options makes search send only the token and the criteria.
        return search(criteria, null);
    }

    public List<SubtitleInfo> searchMovie(String name, String limit, String lang) throws XmlRpcException {
        return searchEpisode(name, null, null, limit, lang);
    }

    public List<SubtitleInfo> searchEpisode(String name, String season, String episode, String limit, String lang)
            throws XmlRpcException {
        Map<String, Object> criteria = new HashMap<>();
        criteria.put("query", name);
        criteria.put("sublanguageid", lang);
        if (season != null) {
            criteria.put("season", season);
        }
        if (episode != null) {
            criteria.put("episode", episode);
        }
        Map<String, Object> options = new HashMap<>();
        // A limit that is not an integer throws NumberFormatException before any call is made.
        options.put("limit", Integer.parseInt(limit));
        return search(criteria, options);
    }

    private List<SubtitleInfo> search(Map<String, Object> criteria, Map<String, Object> options)
            throws XmlRpcException {
        // The criteria map is wrapped in an array, as a list of one set of criteria.
        Object[] params = options == null ? new Object[]{token, new Object[]{criteria}}
                : new Object[]{token, new Object[]{criteria}, options};
        Object data = ((Map<?, ?>) client.execute("SearchSubtitles", params)).get("data");
        List<SubtitleInfo> infos = new ArrayList<>();
        // When data is anything other than an array, the result is an empty list.
        if (data instanceof Object[]) {
            for (Object item : (Object[]) data) {
                Map<?, ?> result = (Map<?, ?>) item;
                SubtitleInfo info = new SubtitleInfo();
                // Each value is cast to String, so a value of another type throws
                // ClassCastException.
                info.subFileName = (String) result.get("SubFileName");
                info.subSize = (String) result.get("SubSize");
                info.downloadLink = (String) result.get("SubDownloadLink");
                infos.add(info);
            }
        }
        return infos;
    }

    /**
     * The service's 64-bit hash: the file size plus the sums of the first and the last 64 KiB read
     * as little-endian longs, overflow ignored, as 16 lowercase hex digits.
     */
    static String hash(String path) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            long size = file.length();
            // For files under 64 KiB both chunks cover the whole file. A 102400-byte file is read
            // at offsets 0 and 36864, so the two chunks overlap.
            long chunk = Math.min(65536, size);
            long hash = size;
            for (long start : new long[]{0, size - chunk}) {
                LongBuffer longs = file.getChannel().map(FileChannel.MapMode.READ_ONLY, start, chunk)
                        .order(ByteOrder.LITTLE_ENDIAN).asLongBuffer();
                while (longs.hasRemaining()) {
                    hash += longs.get();
                }
            }
            // A negative sum is printed as its two's-complement bits, zero-padded to 16 digits.
            return String.format("%016x", hash);
        }
    }

    /** Fetches the gzipped subtitle at url and writes it unpacked to path; false on any I/O failure. */
    public static boolean download(URL url, String path) {
        // The GZIP header is read before the output file is opened, so a response that is not
        // gzipped fails without creating the file.
        try (InputStream in = new GZIPInputStream(url.openStream()); OutputStream out = new FileOutputStream(path)) {
            IOUtils.copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}

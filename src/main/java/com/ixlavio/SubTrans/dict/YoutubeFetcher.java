/*
 * Fetches the stream list of a YouTube video. fetch sends an asynchronous GET to get_video_info on
 * a shared OkHttpClient. The response's player_response JSON is read with VideoInfoParser, and
 * each entry of streamingData.formats becomes a stream. The result, or a network or JSON failure
 * wrapped in an Error, is posted to the main thread through the handler.
 */
package com.ixlavio.SubTrans.dict;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the stream list of a YouTube video off the main thread and answers on the main thread.
 */
public class YoutubeFetcher {

    /**
     * Shared by every fetcher, so its connections and threads are reused.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final String videoId;
    /**
     * OkHttp calls back on its own threads, and this handler moves the answer to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public YoutubeFetcher(String videoId) {
        this.videoId = videoId;
    }

    public void fetch(final YoutubeCallback callback) {
        Request request = new Request.Builder()
                .url("http://www.youtube.com/get_video_info?video_id=" + videoId).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final YoutubeResult result = new YoutubeResult();
                    // The body is parsed whatever the HTTP status; a body without player_response
                    // throws a JSONException and ends in onError.
                    JSONArray formats = VideoInfoParser.playerResponse(response.body().string())
                            .getJSONObject("streamingData").getJSONArray("formats");
                    for (int i = 0; i < formats.length(); i++) {
                        JSONObject format = formats.getJSONObject(i);
                        YoutubeResult.YoutubeStream stream = new YoutubeResult.YoutubeStream();
                        // An empty string when the format has no qualityLabel.
                        stream.label = format.optString("qualityLabel");
                        // A format without url throws, which fails the whole fetch instead of
                        // skipping that stream.
                        stream.url = format.getString("url");
                        result.streams.add(stream);
                    }
                    // Posted only after the loop finishes, so the callback never sees a partial
                    // list.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                } catch (JSONException e) {
                    fail(callback, e);
                }
            }
        });
    }

    private void fail(final YoutubeCallback callback, final Exception cause) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any failure reaches the caller as an Error wrapping the original exception.
                callback.onError(new Error(cause));
            }
        });
    }

    public interface YoutubeCallback {
        void onResult(YoutubeResult result);

        void onError(Error error);
    }

    /** The video's streams in the order get_video_info lists them. */
    public static class YoutubeResult {
        public ArrayList<YoutubeStream> streams = new ArrayList<>();

        public static class YoutubeStream {
            /** The quality, such as "360p". */
            public String label;
            public String url;
        }
    }
}

package com.ixlavio.SubTrans.dict;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads YouTube's get_video_info answer: a url-encoded form whose player_response field holds
 * the video's streams and caption tracks as JSON.
 */
public final class VideoInfoParser {

    /** The player_response JSON of a get_video_info body. */
    static JSONObject playerResponse(String body) throws JSONException {
        // The leading "?" turns the form body into a query, so Uri splits and decodes its fields.
        String json = Uri.parse("?" + body).getQueryParameter("player_response");
        if (json == null) {
            // A missing field is raised as JSONException, so callers handle it together with
            // malformed JSON.
            throw new JSONException("no player_response");
        }
        return new JSONObject(json);
    }

    /** The address of the English caption track in TTML, or null when there is none. */
    public static String parse(String body) {
        try {
            JSONArray tracks = playerResponse(body).getJSONObject("captions")
                    .getJSONObject("playerCaptionsTracklistRenderer").getJSONArray("captionTracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // Only the exact code "en" matches, and the first such track wins. optString gives
                // "" when the key is absent.
                if ("en".equals(track.optString("languageCode"))) {
                    String url = track.getString("baseUrl");
                    // Adds fmt with "&" or "?", depending on whether baseUrl already has a query.
                    return url + (url.contains("?") ? "&" : "?") + "fmt=ttml";
                }
            }
        } catch (JSONException e) {
            // Any missing key or malformed JSON ends in null.
            e.printStackTrace();
        }
        return null;
    }
}
